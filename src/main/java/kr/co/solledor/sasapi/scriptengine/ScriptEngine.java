package kr.co.solledor.sasapi.scriptengine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import kr.co.solledor.sasapi.SASRunSetResultListener;
import kr.co.solledor.sasapi.SASRunStatusChangedListener;
import kr.co.solledor.sasapi.common.SASException;
import kr.co.solledor.sasapi.common.SASSessions;
import kr.co.solledor.sasapi.http.HttpManager;
import kr.co.solledor.sasapi.script.ScriptManager;

/**
 * Runs module scripts on Rhino. A module defines the entry function sasRun(input), which gets the
 * request JSON text and returns the reply (text, or an object that is turned into JSON). A module
 * may list its parallel jobs in the global SAS_PARALLEL as [{"Module", "Class", "Job"}, ...].
 */
public class ScriptEngine {
	public static final String ENTRY_FUNCTION = "sasRun";
	public static final String PARALLEL_CONFIG = "SAS_PARALLEL";

	private ScriptableObject scope = null;
	private HttpManager httpRequest = null;
	private SASSessions sessions = null;
	private long sasLoggerId = 0;
	private boolean clone = false;

	private ScriptEngine(HttpManager httpRequest, SASSessions sessions, boolean clone) {
		this.httpRequest = httpRequest;
		this.sessions = sessions;
		this.clone = clone;
		this.sasLoggerId = Thread.currentThread().getId();

		Context cx = contextEnter();
		scope = cx.initStandardObjects();
		setObject(httpRequest, "httpRequest");
		setObject(sessions, "SASSessions");
		setObject(new Console(), "console");
	}

	/** A fresh engine with its own HttpManager and SASSessions, entered on the calling thread. */
	public static ScriptEngine getInstance() throws SASException {
		SASSessions sessions = new SASSessions();
		sessions.setRoot(true);
		return new ScriptEngine(new HttpManager(), sessions, false);
	}

	/** An engine that shares the "httpRequest" and "SASSessions" that the map hands on. */
	public static ScriptEngine getInstance(HashMap<String, Object> infor) throws SASException {
		return new ScriptEngine((HttpManager) infor.get("httpRequest"), (SASSessions) infor.get("SASSessions"), true);
	}

	public static Context contextEnter() {
		Context cx = Context.enter();
		cx.setLanguageVersion(Context.VERSION_ES6);
		return cx;
	}

	public long getSasLoggerId() {
		return sasLoggerId;
	}

	public SASSessions getSASSessions() {
		return sessions;
	}

	public HttpManager getHttpRequest() {
		return httpRequest;
	}

	public void setDisconnected(boolean disconnected) {
		httpRequest.setDisconnected(disconnected);
	}

	public void release() {
		if (!clone) sessions.release();
		if (Context.getCurrentContext() != null) Context.exit();
	}

	public void setObject(Object value, String name) {
		contextEnter();
		try {
			ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope));
		} finally {
			Context.exit();
		}
	}

	public void addSASRunStatusChangedListener(SASRunStatusChangedListener listener) {
		setObject(listener, "SASRunStatusChangedListener");
	}

	public void addSASRunSetResultListener(SASRunSetResultListener listener) {
		setObject(listener, "SASRunSetResultListener");
	}

	public void loadScript(String module) throws Exception {
		String script = ScriptManager.getInstance().getScript(module, "GET");
		Context cx = contextEnter();
		try {
			cx.evaluateString(scope, script, module, 1, null);
		} finally {
			Context.exit();
		}
	}

	public String runScript(String module, String input) throws Exception {
		Object entry = ScriptableObject.getProperty(scope, ENTRY_FUNCTION);
		if (!(entry instanceof Function)) throw new SASException("", "No " + ENTRY_FUNCTION + " in module [" + module + "]");

		Context cx = contextEnter();
		try {
			Object result = ((Function) entry).call(cx, scope, scope, new Object[] { input });
			if (result instanceof Scriptable) result = NativeJSON.stringify(cx, scope, result, null, null);
			return Context.toString(result);
		} finally {
			Context.exit();
		}
	}

	/** The SAS_PARALLEL entries of the loaded scripts, or null where there are none. */
	public JSONArray getParallelConfig() {
		Object config = ScriptableObject.getProperty(scope, PARALLEL_CONFIG);
		if (!(config instanceof List)) return null;

		JSONArray parallel = new JSONArray();
		for (Object entry : (List) config) {
			JSONObject job = new JSONObject();
			job.putAll((Map) entry);
			parallel.add(job);
		}
		return parallel;
	}
}
