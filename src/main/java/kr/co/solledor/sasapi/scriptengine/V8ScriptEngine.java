/*
 * Runs module scripts on a J2V8 runtime with the same entry function and parallel-config globals
 * that ScriptEngine uses. Each engine creates its runtime and binds httpRequest, SASSessions and
 * console as globals. loadScript evaluates a module into the runtime, and runScript then calls
 * sasRun with the request text. The no-argument instance owns a fresh HttpManager and root
 * SASSessions. The map-based instance shares those two objects with another engine and does not
 * release the sessions. setObject exposes a Java object's public methods as JavaScript functions,
 * and call resolves each function call by method name and argument count.
 */
package kr.co.solledor.sasapi.scriptengine;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.utils.V8ObjectUtils;

import kr.co.solledor.sasapi.SASRunSetResultListener;
import kr.co.solledor.sasapi.SASRunStatusChangedListener;
import kr.co.solledor.sasapi.common.SASException;
import kr.co.solledor.sasapi.common.SASSessions;
import kr.co.solledor.sasapi.http.HttpManager;
import kr.co.solledor.sasapi.script.ScriptManager;

/**
 * The same script contract as ScriptEngine, on J2V8 (Android only). Java objects reach the scripts
 * as objects whose functions call the public methods of the same name and argument count.
 */
public class V8ScriptEngine {
	/**
	 * J2V8 runtimes may only be used from the thread that created them, so each engine is bound to
	 * its constructing thread.
	 */
	private V8 runtime = null;
	/**
	 * These initialisers run before either constructor; the map-based constructor then replaces
	 * httpRequest and sessions with the shared objects.
	 */
	private HttpManager httpRequest = new HttpManager();
	private SASSessions sessions = new SASSessions();
	/**
	 * Records the id of the thread that constructs the engine.
	 */
	private long sasLoggerId = Thread.currentThread().getId();
	private boolean clone = false;

	private V8ScriptEngine() {
		runtime = V8.createV8Runtime();
		sessions.setRoot(true);
		setObject(httpRequest, "httpRequest");
		setObject(sessions, "SASSessions");
		setObject(new Console(), "console");
	}

	public static V8ScriptEngine getInstance() throws SASException {
		return new V8ScriptEngine();
	}

	/** An engine that shares the "httpRequest" and "SASSessions" that the map hands on, as ScriptEngine's does. */
	private V8ScriptEngine(HashMap<String, Object> infor) {
		// Each clone gets its own runtime; only the HttpManager and SASSessions objects are
		// shared.
		runtime = V8.createV8Runtime();
		httpRequest = (HttpManager) infor.get("httpRequest");
		sessions = (SASSessions) infor.get("SASSessions");
		// Makes release skip sessions.release, leaving the shared sessions to the engine that owns
		// them.
		clone = true;
		setObject(httpRequest, "httpRequest");
		setObject(sessions, "SASSessions");
		setObject(new Console(), "console");
	}

	public static V8ScriptEngine getInstance(HashMap<String, Object> infor) throws SASException {
		return new V8ScriptEngine(infor);
	}

	public long getSasLoggerId() {
		return sasLoggerId;
	}

	public SASSessions getSASSessions() {
		return sessions;
	}

	public void setDisconnected(boolean disconnected) {
		httpRequest.setDisconnected(disconnected);
	}

	public void release() {
		if (!clone) sessions.release();
		runtime.release(false);
	}

	public void setObject(final Object value, String name) {
		// A String becomes a plain JavaScript string global rather than a wrapped object.
		if (value instanceof String) {
			runtime.add(name, (String) value);
			return;
		}
		V8Object object = new V8Object(runtime);
		// getMethods lists public methods, including inherited ones. Object's own methods are
		// skipped so that wait or hashCode are not exposed. Overloads register the same name more
		// than once, but every callback resolves by name in call.
		for (final Method method : value.getClass().getMethods()) {
			if (method.getDeclaringClass() == Object.class) continue;
			object.registerJavaMethod(new JavaCallback() {
				public Object invoke(V8Object receiver, V8Array parameters) {
					// V8ObjectUtils.toList turns the script arguments into Java values before
					// dispatch.
					return call(value, method.getName(), V8ObjectUtils.toList(parameters));
				}
			}, method.getName());
		}
		runtime.add(name, object);
		// Releases only the Java-side handle; the global added just above keeps the JavaScript
		// object alive.
		object.release();
	}

	private static Object call(Object target, String name, List<? super Object> args) {
		// Tries each public method with the called name in the order getMethods returns them, and
		// invokes the first whose parameters fit.
		for (Method method : target.getClass().getMethods()) {
			if (!method.getName().equals(name)) continue;
			Class<?>[] types = method.getParameterTypes();
			try {
				method.setAccessible(true); // a public method of a class that is not public, such as an anonymous listener
				Object result;
				// A method whose only parameter is varargs receives every script argument packed
				// into one array, whatever their count.
				if (method.isVarArgs() && types.length == 1) {
					result = method.invoke(target, new Object[] { args.toArray() });
				} else if (types.length == args.size()) {
					Object[] values = args.toArray();
					for (int i = 0; i < types.length; i++) {
						// JavaScript numbers may arrive as Double, so int and long parameters are
						// narrowed: 3.0 becomes 3, and 2.7 becomes 2.
						if ((types[i] == int.class || types[i] == Integer.class) && values[i] instanceof Number) values[i] = ((Number) values[i]).intValue();
						else if ((types[i] == long.class || types[i] == Long.class) && values[i] instanceof Number) values[i] = ((Number) values[i]).longValue();
					}
					result = method.invoke(target, values);
				} else {
					// An argument-count mismatch moves on to the next method with the same name.
					continue;
				}
				// Any other result type reaches the script as its String.valueOf text; a
				// JSONArray, for example, arrives as its JSON text.
				return result == null || result instanceof String || result instanceof Number || result instanceof Boolean ? result : String.valueOf(result);
			} catch (Exception e) {
				// Reflection failures, including an exception thrown by the invoked method, reach
				// the script as a RuntimeException.
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException("No method " + name + " with " + args.size() + " arguments");
	}

	public void addSASRunStatusChangedListener(SASRunStatusChangedListener listener) {
		setObject(listener, "SASRunStatusChangedListener");
	}

	public void addSASRunSetResultListener(SASRunSetResultListener listener) {
		setObject(listener, "SASRunSetResultListener");
	}

	public void loadScript(String module) throws Exception {
		// The script runs in the runtime's global scope, so modules loaded one after another share
		// globals, and a later definition of sasRun replaces an earlier one.
		runtime.executeVoidScript(ScriptManager.getInstance().getScript(module, "GET"), module, 0);
	}

	public String runScript(String module, String input) throws Exception {
		// Fails before creating any V8 handle when the loaded scripts define no global sasRun
		// function.
		if (runtime.getType(ScriptEngine.ENTRY_FUNCTION) != V8.V8_FUNCTION) throw new SASException("", "No " + ScriptEngine.ENTRY_FUNCTION + " in module [" + module + "]");
		V8Array parameters = new V8Array(runtime).push(input);
		try {
			Object result = runtime.executeFunction(ScriptEngine.ENTRY_FUNCTION, parameters);
			if (result instanceof V8Object) {
				V8Object object = (V8Object) result;
				// An object reply is turned into text by JavaScript's JSON.stringify; for example,
				// a reply of {a:1} gives {"a":1}.
				result = runtime.getObject("JSON").executeJSFunction("stringify", object);
				object.release();
			}
			return String.valueOf(result);
		} finally {
			// The argument array is a native handle, so it is released even when sasRun throws.
			parameters.release();
		}
	}

	public JSONArray getParallelConfig() {
		// Returns null unless the global SAS_PARALLEL is a JavaScript array.
		if (runtime.getType(ScriptEngine.PARALLEL_CONFIG) != V8.V8_ARRAY) return null;
		V8Array config = runtime.getArray(ScriptEngine.PARALLEL_CONFIG);
		JSONArray parallel = new JSONArray();
		// Each entry object converts to a Map whose Module, Class and Job keys are copied into a
		// JSONObject.
		for (Object entry : V8ObjectUtils.toList(config)) {
			JSONObject job = new JSONObject();
			job.putAll((Map) entry);
			parallel.add(job);
		}
		config.release();
		return parallel;
	}
}
