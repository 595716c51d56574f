/*
 * SASManager runs JSON requests through a script engine and reports the answers to listeners. The
 * static v8Mode flag chooses between the Rhino-backed ScriptEngine and V8ScriptEngine.
 * initInstance must succeed before getInstance will build an instance, and each instance gets its
 * own engine. In queued mode, initEngine starts a worker thread that runs run(): it creates the
 * engine, then pulls "taskId|json" strings from inputQueue and applies any objects held in
 * pendingObjects before each task. In non-queued mode, the engine is created on the caller's
 * thread and executeScript answers directly. The modes, proxy, trust store, thread pool and task
 * counters are static, so every instance shares them.
 */
package kr.co.solledor.sasapi;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.co.solledor.sasapi.common.Logger;
import kr.co.solledor.sasapi.common.SASEnvironment;
import kr.co.solledor.sasapi.common.SASException;
import kr.co.solledor.sasapi.common.SASLoggerListener;
import kr.co.solledor.sasapi.common.SASSessions;
import kr.co.solledor.sasapi.crypt.SASCryptInterface;
import kr.co.solledor.sasapi.crypt.SASSecurData;
import kr.co.solledor.sasapi.crypt.customcipher.SASAlgorithm;
import kr.co.solledor.sasapi.http.HttpManager;
import kr.co.solledor.sasapi.script.ConnectionFailedException;
import kr.co.solledor.sasapi.script.ScriptManager;
import kr.co.solledor.sasapi.script.ScriptNotFoundException;
import kr.co.solledor.sasapi.scriptengine.Console;
import kr.co.solledor.sasapi.scriptengine.ScriptEngine;
import kr.co.solledor.sasapi.scriptengine.V8ScriptEngine;
import kr.co.solledor.sasapi.util.Base64;
import kr.co.solledor.sasapi.util.MultiLang;
import kr.co.solledor.sasapi.util.Queue;
import kr.co.solledor.sasapi.util.StringUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The class is a Runnable so that initEngine can hand the instance itself to the worker thread as
 * that thread's body.
 */
public class SASManager implements Runnable  {

	
	/**
	 * initInstance sets this once, and getInstance throws until it has been set.
	 */
	private static boolean initialized = false;
	
	/**
	 * This is the stack size in bytes passed to the Thread constructor for each worker, about 1 MB
	 * by default; a change affects only workers started afterwards.
	 */
	private static long threadStackSize = 1000000;
	
	private SASRunCompletedListener completedListener = null;
	private SASRunStatusChangedListener statusChangedListener = null;
	private SASRunSetResultListener setResultListener = null;
    private SASCryptInterface resultCrypt = null;
	
	SASLoggerListener loggerListener = null;

	/**
	 * setObject stores objects here while queued, and the worker binds them under this map's lock
	 * before its next task and then clears the map, so the binding happens on the worker's thread.
	 */
	private HashMap pendingObjects = null;	

	ScriptEngine scriptEngine = null;
	private V8ScriptEngine v8ScriptEngine = null;

	private Thread thread = null;
	
	/**
	 * Each entry is either "taskId|json" or the empty string, which release puts here to end the
	 * worker loop.
	 */
	private Queue inputQueue = null;
	
	private static boolean cryptoMode = true;
	
	private static boolean v8Mode = false;
	
	private static Proxy proxy = null;
	
	private static java.security.KeyStore trustedKeyStore = null;
	
	static Context context = null; 

	/**
	 * initEngine overwrites this with the mode passed to getInstance.
	 */
	private boolean queued = true;
	private long loggerId = 0;
	
	/**
	 * asyncRun creates this shared pool lazily with threadMaxCount threads, so setThreadMaxCount
	 * only affects a pool created after the call.
	 */
	private static ExecutorService threadPool = null;
	private static int threadMaxCount = 32;
	
	private SASSessions sessions = null;
	
	private HashMap session = null;
	
	/**
	 * dispatchResult compares these static counters on its abort path, and both handleError and
	 * dispatchResult reset them to zero.
	 */
	static int activeTasks = 0;
	static int pendingTasks = 0;
	
	/**
	 * cancel and reStart push this flag into the engine, and executeScript pushes it again before
	 * each script run.
	 */
	boolean disconnected = false;
	
	private static boolean loggerMode = false;	
	
	private SASManager() {}

	/**
	 * The method is synchronized and guarded by the flag, so a second call returns at once; the
	 * ScriptManager endpoint is chosen from the devel.mode and local.ip system properties.
	 */
	public static synchronized void initInstance() throws SASException {
		if (initialized) return;
		
		String devel = System.getProperty("devel.mode");
		String localip = System.getProperty("local.ip");
		// When devel.mode equals "true" (ignoring case), a non-empty local.ip is used as the
		// endpoint; without local.ip a fixed development endpoint is used, and in every other case
		// the production endpoint is used.
		if (devel != null && devel.compareToIgnoreCase("true") == 0 && !StringUtil.isNull(localip)){
			ScriptManager.initInstance(localip, "YOUR_APP_ID", "A");
		} else if (devel != null && devel.compareToIgnoreCase("true") == 0) {
			ScriptManager.initInstance("203.0.113.10:443:80", "YOUR_APP_ID", "A");
		} else {
			ScriptManager.initInstance("service.example:443:80", "YOUR_APP_ID", "A");
		}
		
		initialized = true;
		
	}	

	public static SASManager getInstance() throws SASException {
		return getInstance(true);
	}
	
	/**
	 * Every call builds a fresh instance with its own engine; with queued true, initEngine also
	 * starts a dedicated worker thread for that instance.
	 */
	public static SASManager getInstance(boolean queued) throws SASException {
		
		if (!initialized) throw new SASException("", "SASManager is not initialized.");
		
		SASManager instance = new SASManager();
		instance.initEngine(queued);

		return instance;
	}
	
	/**
	 * Once this is set, executeScript answers with 8000F102 and loads no script until reStart
	 * clears the flag.
	 */
	public void cancel() {
		disconnected = true;
		if(v8Mode) {
			v8ScriptEngine.setDisconnected(disconnected);
		} else {
			scriptEngine.setDisconnected(disconnected);
		}
	}	

	public void reStart() {
		disconnected = false;
		if(v8Mode) {
			v8ScriptEngine.setDisconnected(disconnected);
		} else {
			scriptEngine.setDisconnected(disconnected);
		}
	}	
	
	/**
	 * Zero or a negative value is raised to 1, so the pool always gets at least one thread.
	 */
	public static void setThreadMaxCount(int maxCount) {
		if (maxCount <= 0) maxCount = 1;
		threadMaxCount = maxCount;
	}

	public static void setThreadStackSize(long stackSize) {
		threadStackSize = stackSize;
	}
	
	/**
	 * The context must not be null; its package name is recorded as _SAS_CONFIG_APPNAME, which the
	 * error log report later reads.
	 */
	public static void setContext(Context context) {
		SASManager.context = context; 
		SASEnvironment.setString("_SAS_CONFIG_APPNAME", SASManager.context.getPackageName());
	}
	
	public static void setCryptoMode(boolean mode) {
		cryptoMode = mode;
	}
	
	public static void setDebugMode(boolean mode) {
		Logger.setDebugMode(mode);
		Console.setDebugMode(mode);
	}
	
	public static void setLoggerMode(boolean mode) {
		Logger.setLoggerMode(mode);
		Console.setLoggerMode(mode);
		loggerMode = mode;
	}
	
	public static void setV8Mode(boolean mode) {
		v8Mode = mode;
	}

	public static Boolean getV8Mode() {
		if(v8Mode) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean getCryptoMode() {
		return cryptoMode;
	}
	
	public static Context getContext() {
		return context;
	}
	
	/**
	 * If getInstance fails, the field is left unchanged; if only load fails, the field holds a
	 * store that was never loaded. Failures are printed and never thrown.
	 */
	public static void initKeyStore(String keyStoreType) {
		try {
			trustedKeyStore = java.security.KeyStore.getInstance(keyStoreType);
			trustedKeyStore.load(null, null);
		} catch (java.io.IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The Base64 text is decoded to DER bytes and parsed as an X.509 certificate, using a
	 * CertificateFactory type taken from SASAlgorithm; the certificate is then stored under its
	 * subject name.
	 */
	public static void addTrustedCertificateAuthority(String derCert) {
		try {
			CertificateFactory cf = CertificateFactory.getInstance(SASAlgorithm.getName("SAS_AL_000"));

			X509Certificate cert = null;

			InputStream in = new ByteArrayInputStream(Base64.decode(derCert));
			try {
				cert = (X509Certificate) cf.generateCertificate(in);
			} finally {
				in.close();
			}
			
			String keyStoreType = java.security.KeyStore.getDefaultType();
			// When the platform setting is _SAS_CONFIG_PLATFORM_ANDROID, AndroidKeyStore is used
			// in place of the JVM default type.
			if ( SASEnvironment.getString("_SAS_CONFIG_PLATFORM").equals("_SAS_CONFIG_PLATFORM_ANDROID")) {
				keyStoreType = "AndroidKeyStore";
			}
			
			// A missing store, or one with no entries such as a fresh store from initKeyStore, is
			// replaced by a new store of the chosen type before the entry is added.
			if (trustedKeyStore == null || trustedKeyStore.size() == 0) {
				trustedKeyStore = java.security.KeyStore.getInstance(keyStoreType);
				trustedKeyStore.load(null, null);
			}

			// The subject DN is the alias, so a second certificate with the same subject replaces
			// the first.
			trustedKeyStore.setCertificateEntry(cert.getSubjectX500Principal().getName(), cert);
			
		} catch (java.security.cert.CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static KeyStore getTrustedCertificateAuthority() {
		return trustedKeyStore;
	}

	public void setResultCrypt(SASCryptInterface resultCrypt){
		this.resultCrypt = resultCrypt;
	}
	
	/**
	 * In queued mode the empty string ends the worker loop, and run's finally block releases that
	 * worker's engine; otherwise the engine is released here on the caller's thread.
	 */
	public void release() throws SASException {
		if (queued) {
			inputQueue.put("");
		} else {
			if(v8Mode) {
				v8ScriptEngine.release();
			} else {
				scriptEngine.release();
			}
		}
	}
	
	/**
	 * While queued, the object is only recorded; it reaches the engine when the worker picks up
	 * its next task.
	 */
	public void setObject(Object value, String name) {
		if (queued) {
			synchronized(pendingObjects) {
				pendingObjects.put(name, value);
			}
		} else {
			if(v8Mode) {
				v8ScriptEngine.setObject(value, name);
			} else {
				scriptEngine.setObject(value, name);
			}
		}
	}
	

	/**
	 * The engine is created on this thread, and initEngine polls the engine field until it becomes
	 * non-null or this thread has died.
	 */
	public void run() {
		
		
		try {
			if (v8Mode) {
				v8ScriptEngine = V8ScriptEngine.getInstance();
				loggerId = v8ScriptEngine.getSasLoggerId();
				sessions = v8ScriptEngine.getSASSessions();
			} else {
				scriptEngine = ScriptEngine.getInstance();
				loggerId = scriptEngine.getSasLoggerId();
				sessions = scriptEngine.getSASSessions();
			}
		} catch (Exception e) {
			Logger.err(e.getMessage());
			e.printStackTrace();
		}
		
		// When engine creation failed, returning here ends the thread, which also ends
		// initEngine's wait loop.
		if(v8Mode) {
			if (v8ScriptEngine == null) return;
		} else {
			if (scriptEngine == null) return;
		}
		// This worker's own engine: after handleError the fields hold the next worker's.
		ScriptEngine ownEngine = scriptEngine;
		V8ScriptEngine ownV8Engine = v8ScriptEngine;
		
		String task = null;
		String inString = "";
		int taskId = 0;

		try {
			while (true) {
				taskId = 0;
				inString = "";

				try {
					task = (String)inputQueue.pull();
					// A null or empty entry is the stop signal put by release or handleError.
					if (task == null || task.length() == 0) break;

					synchronized(pendingObjects) {
						if (pendingObjects.size() > 0) {
							Iterator it = pendingObjects.keySet().iterator();
							while(it.hasNext()) {
								String key = (String)it.next();
								if (v8Mode) {
									v8ScriptEngine.setObject(pendingObjects.get(key), key);
								} else {
									scriptEngine.setObject(pendingObjects.get(key), key);
								}
							}

							pendingObjects.clear();
						}
					}

					// The task is split at its first '|': for "7|{\"Module\":\"m\"}", taskId is 7
					// and inString is the JSON text. The sessions root flag is set before every
					// task.
					taskId = Integer.parseInt(task.substring(0, task.indexOf("|")));		
					sessions.setRoot(true);
					inString = task.substring(task.indexOf("|") + 1);
					notifyResult(taskId, executeScript(inString));

				} catch (Throwable e) {
					e.printStackTrace();
					
					handleError(taskId, inString);
					
					break;
				}
			}
		} finally {
			// The finally block releases the engine captured at the start of this worker, never
			// the replacement that handleError stored in the fields.
			StringUtil.clearString(inString);
			StringUtil.clearString(task);

			if(v8Mode) {
				ownV8Engine.release();
			} else {
				ownEngine.release();
			}
		}
	}

	/**
	 * The reply is the failed request with Output set to error 8000F107; if the request was not
	 * JSON, the reply is the empty object "{}". After notifying, initEngine(true) replaces the
	 * queue, pendingObjects, thread and engine fields with a fresh worker's.
	 */
	final void handleError(int taskId, String inputString) {
		JSONObject jsonOutput = new JSONObject();
		JSONParser jsonParser = new JSONParser();
	
		try {
			JSONObject output = new JSONObject();
			jsonOutput = (JSONObject) jsonParser.parse(inputString);
			output.put("ErrorCode", "8000F107");
			output.put("ErrorMessage", "해당 모듈 실행 중 애플리케이션 에러가 발생하였습니다.");
			jsonOutput.put("Output", output);
		
			// The queue is swapped only when tasks are still waiting, and those waiting tasks are
			// not run by this worker.
			if (inputQueue.size() != 0) {
				inputQueue = new Queue("inputQueue");
			}
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		try {
			release();
		} catch (SASException e1) {
			e1.printStackTrace();
		} finally {
			if (threadPool != null && (!threadPool.isTerminated() || !threadPool.isShutdown())) {
				try {
					threadPool.shutdown();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					threadPool.shutdownNow();
				}
			}
		}

		thread = null;
		activeTasks = 0;
		pendingTasks = 0;
	
		// jsonOutput is either the parsed request with its Output added or, when parsing failed,
		// an empty JSONObject.
		notifyResult(taskId, jsonOutput.toJSONString());
	
		try {
			initEngine(true);
		} catch (SASException e) {
			e.printStackTrace();
		}

	}

	/**
	 * In non-queued mode this returns the JSON answer directly. When queued, it returns "" and the
	 * answer arrives later through completedListener under the same taskId.
	 */
	public String run(int taskId, String inString) throws SASException {
		if( v8ScriptEngine == null && scriptEngine == null) throw new SASException("", "ScriptEngine is not initialized."); 
		
		try {
			if (!queued) {
				return executeScript(inString);
			} else {
				inputQueue.put(taskId + "|" + inString);
				return "";
			}
		} finally {
			StringUtil.clearString(inString);
		}
	}

	/**
	 * In v8 mode this always delegates to run. Otherwise a request whose Module, Class and Job all
	 * equal one entry of the engine's parallel config goes to the shared pool. For example,
	 * {"Module":"A","Class":"B","Job":"C"} with a config entry holding the same three values is
	 * submitted as a ScriptRunTask; any other request goes through run.
	 */
	public void asyncRun(int taskId, String inString) throws SASException {
		if( v8ScriptEngine == null && scriptEngine == null) throw new SASException("", "ScriptEngine is not initialized.");
		
		if (v8Mode) {
			run(taskId, inString);
		} else {
			boolean useParallel = false;
			JSONObject jsonInput = parseJson(inString);
			
			if (jsonInput != null) {
				String module = (String) jsonInput.get("Module");
				String clazzName = (String) jsonInput.get("Class");
				String jobName = (String) jsonInput.get("Job");
				JSONArray parallel = null;
				if(v8Mode) {
					parallel = v8ScriptEngine.getParallelConfig();
				} else {
					parallel = scriptEngine.getParallelConfig();
				}

				
				if ( parallel != null && ! parallel.isEmpty()) {
					for(int i = 0; i <  parallel.size(); i++) {
				   		JSONObject parallelObject = (JSONObject) parallel.get(i);
	
					   	if (((String) parallelObject.get("Module")).equals(module) && ((String) parallelObject.get("Class")).equals(clazzName) && ((String) parallelObject.get("Job")).equals(jobName)) {
					   		useParallel = true;		
					   		break;
					   	}
					   }
				}
			}
			
			if ( useParallel) {
			    // The pool check, the task's count and the submit are one step against dispatchResult,
			    // which shuts the pool down when every task has answered; a shut-down pool is replaced at once.
			    synchronized (SASManager.class) {
			        if (threadPool == null || threadPool.isShutdown()) {
			            threadPool = Executors.newFixedThreadPool(threadMaxCount);
			        }
			        try {
			             threadPool.submit(new ScriptRunTask(this, taskId, inString));
			        } catch (Exception e) {
			           e.printStackTrace();
			        }
			    }
			} else {
				run(taskId, inString);
			}
		}
	}

	/**
	 * Invalid JSON, or a root that is not an object (the resulting ClassCastException is also
	 * caught), yields null.
	 */
	private static JSONObject parseJson(String jsonStr) {
		JSONObject jsonInput;
		JSONParser jsonParser = new JSONParser();
		
		try {
			jsonInput = (JSONObject) jsonParser.parse(jsonStr);
		} catch (Exception e) {
			jsonInput = null;
		}    
		
		return jsonInput;
	}
	
	/**
	 * Only one listener is held, so a later call replaces the earlier one.
	 */
	public void addSASRunCompletedListener(SASRunCompletedListener listener) {
		completedListener = listener;
	}

	/**
	 * The listener is forwarded to the engine at once, so the engine must already exist; in queued
	 * mode initEngine has already waited for it.
	 */
	public void addSASRunStatusChangedListener(SASRunStatusChangedListener listener) {
		statusChangedListener = listener;
		if(v8Mode) {
			v8ScriptEngine.addSASRunStatusChangedListener(statusChangedListener);
		} else {
			scriptEngine.addSASRunStatusChangedListener(statusChangedListener);
		}
	}
	
	/**
	 * In logger mode the listener is registered with both Logger and Console. Otherwise debug
	 * logging starts for this engine's loggerId, and dispatchResult sends Logger.getDebug output
	 * to the listener after each non-aborted result when no resultCrypt is set.
	 */
	public void addSASLoggerListener(SASLoggerListener listener) {
		if (loggerMode) {
			Logger.addLoggerListener(listener);
			Console.addLoggerListener(listener);
		} else {
			Logger.startLogger(loggerId);
			loggerListener = listener;
		}
	}
	
	public void addSASRunSetResultListener(SASRunSetResultListener listener) {
		setResultListener = listener;
		if (v8Mode) {
			v8ScriptEngine.addSASRunSetResultListener(setResultListener);
		}else {
			scriptEngine.addSASRunSetResultListener(setResultListener);
		}
	}

	/**
	 * Unless os.name followed by java.specification.vendor contains "Android", the static v8Mode
	 * is forced off, which affects every instance.
	 */
	private boolean initEngine(boolean queued) throws SASException {
		this.queued = queued;
		
		if ((System.getProperty("os.name") + System.getProperty("java.specification.vendor")).contains("Android")) {
			// Android v8 Engine
		} else {
			v8Mode = false;
		}
		
		if (v8Mode) {
			Logger.log("Java ScriptEngine load [J2V8]");
		} else {
			Logger.log("Java ScriptEngine load [Rhino]");
		}
		
		
		if (this.queued) {
			inputQueue = new Queue("inputQueue");
			pendingObjects = new HashMap();
			thread = new Thread(null, this, "SASManager", threadStackSize);
			thread.start();
			
			// The caller is polled every 10 ms until the worker has stored its engine or has
			// stopped; the method returns true in either case.
			while(true) {
				try {
					Thread.sleep(10);
				} catch (Exception e) {}
				
				if(v8Mode) {
					if (v8ScriptEngine != null || ! thread.isAlive()) break;
				} else {
					if (scriptEngine != null || ! thread.isAlive()) break;
				}
			}

			return true;
		} else {
			// Non-queued setup clears the shared proxy, so a proxy set earlier is dropped for all
			// instances.
			try {
				if (proxy != null) {
					proxy = null;
				}
				
				if(v8Mode) {
					v8ScriptEngine = V8ScriptEngine.getInstance();
				} else {
					scriptEngine = ScriptEngine.getInstance();
				}

			} catch (Exception e) {
				Logger.err(e.getMessage());
				e.printStackTrace();
			}
			
			if(v8Mode) {
				if (v8ScriptEngine == null ) return false;
			} else {
				if (scriptEngine == null ) return false;
			}
		}
		
		return true;
	}

	
	/**
	 * The ErrorLang field selects the language of error messages. When the text is not JSON, a
	 * fixed 80000001 reply is returned, with the language guessed from a "/JPN/" or "/ENG/"
	 * marker. Checks for other failures run in order and each later one overrides an earlier one:
	 * Android without a context gives 80000002, a blank module or one containing a space gives
	 * 80000001, and disconnected gives 8000F102. A request that is both disconnected and blank
	 * therefore answers 8000F102.
	 */
	private String executeScript(String inString) {
		String outString = "";
		JSONObject inputData = null;
		JSONParser jsonParser = new JSONParser();
		String error = null;
		String errorLang = "";
		
		try {
			inputData = (JSONObject) jsonParser.parse(inString);
			errorLang = (String)inputData.get("ErrorLang");
			StringUtil.clearString(inString);
			// From here on, inString holds the re-serialized JSON of the parsed request.
			inString = inputData.toString();
		} catch (Exception e) {
			Logger.err("inString이 Json형식이 아닙니다. [" + inString + "]");
			inputData = null;

			if (inString.indexOf("/JPN/") >= 0 )
				errorLang = "JPN";
			else if (inString.indexOf("/ENG/") >= 0 )
				errorLang = "ENG";			
		}
		
		if(inputData == null) {
			return "{\n"
					+ "\"Output\": {\n"
					+ "      \"ErrorCode\": \"80000001\",\n"
					+ "      \"ErrorMessage\": \"" + MultiLang.getErrorMessage("80000001", errorLang) + "\"\n"
					+ "   }\n"
					+ "}";
		}
		
		if( context == null && SASEnvironment.getString("_SAS_CONFIG_PLATFORM").equals("_SAS_CONFIG_PLATFORM_ANDROID") ) {
			error = "80000002";
		}
		
		String module = (String) inputData.get("Module");
		Logger.log("sasapi - Module : " + module);

		if (StringUtil.isNull(module)) {
			error = "80000001";
		} else {
			module = module.trim();
		}
		
		if (module != null && module.indexOf(" ") >= 0) {
			error = "80000001";
		}
		
		if(disconnected) {
			error = "8000F102";
		}
		
		Throwable runScriptException = null;

		try {
			// The script is loaded and run only when none of the checks above set an error code.
			if (StringUtil.isNull(error)) {
				if (v8Mode) {
					v8ScriptEngine.loadScript(module);
					v8ScriptEngine.setDisconnected(disconnected);
					outString = v8ScriptEngine.runScript(module, inString);
				} else {
					scriptEngine.loadScript(module);
					scriptEngine.setDisconnected(disconnected);
					outString = scriptEngine.runScript(module, inString);
				}
			}
		} catch (ScriptNotFoundException e) {
			error = "8000F103";
			
		} catch (ConnectionFailedException e) {
			error = "80001000";
			
		} catch (Exception e) {
			runScriptException = e;
			e.printStackTrace();
			error = "8000F104";
		}

		// The error reply echoes the request with an Output holding the code and a localized
		// message, and the Input field masked as "****".
		if (!StringUtil.isNull(error)) {
			JSONObject errorOut = new JSONObject();
			errorOut.put("ErrorCode", error);
			errorOut.put("ErrorMessage", MultiLang.getErrorMessage(error, errorLang));
			inputData.put("Output",errorOut);
			
			inputData.put("Input","****");
			
			// Only the generic catch sets 8000F104, so runScriptException is set on this path. The stack
			// trace text refines the code: Rhino frames give 8000F105 and "updateScript error"
			// gives 8000F106.
			if ( "8000F104".equals(error) ) {
				String strStackTrace = null;
				StringWriter sw = new StringWriter(); 
				
				if (runScriptException != null) {
					runScriptException.printStackTrace(new PrintWriter(sw));
					strStackTrace = sw.toString();
				}
				
				if (strStackTrace.contains("org.mozilla.javascript")) {
					errorOut.put("ErrorCode", "8000F105");
				} else if(strStackTrace.contains("updateScript error")) {
					errorOut.put("ErrorCode", "8000F106");
				}else {
					errorOut.put("ErrorCode", "8000F104");
				}
				errorOut.put("E_StackTrace", strStackTrace);
				
				/*
				 * Exception Stacktrace 로깅 코드
				 */
				if (!StringUtil.isNull(inString) && !errorOut.isEmpty() ) {
					
					// The report posts the MD5 hash of the request text as dvcID, plus the
					// platform, app name, library version, Module, Class, Job, error code and
					// stack trace, each URL-encoded as UTF-8 form fields.
					HttpManager httpManager;
					
					try {
						
						JSONParser parser = new JSONParser();
						JSONObject stacktraceInput = (JSONObject)parser.parse(inString);
						
						// URL 생성
						String dvcID = ""; 
						String appName = "";
						String pltfName = "" ;
						String libVrs = "";
						String scrtName = "";
						String clsName = "";
						String jobName = "";
						String errCode = "";
						String logData = "";
						String customField = "";
						
						String url = "https://service.example:8443/jsp/ins_errlog.jsp";
						httpManager = new HttpManager();
						
						dvcID = httpManager.URLEncodeAll(StringUtil.Hash("MD5", inString), "UTF-8");
						pltfName = httpManager.URLEncodeAll(SASEnvironment.getString("_SAS_CONFIG_PLATFORM"), "UTF-8");
						appName = httpManager.URLEncodeAll(SASEnvironment.getString("_SAS_CONFIG_APPNAME"), "UTF-8");
						libVrs = httpManager.URLEncodeAll(SASEnvironment.getString("_SAS_CONFIG_VERSION"), "UTF-8");
						scrtName = httpManager.URLEncodeAll((String) stacktraceInput.get("Module"), "UTF-8");
						clsName = httpManager.URLEncodeAll((String) stacktraceInput.get("Class"), "UTF-8");
						jobName = httpManager.URLEncodeAll((String) stacktraceInput.get("Job"), "UTF-8");
						errCode = httpManager.URLEncodeAll((String) errorOut.get("ErrorCode"), "UTF-8");
						logData = httpManager.URLEncodeAll((String) errorOut.get("E_StackTrace"), "UTF-8");
						customField = httpManager.URLEncodeAll("ExceptionStackTrace", "UTF-8");
						
						// POST Parameter 생성
						String	param = "dvcID=" + dvcID;
						param += "&appName=" + appName;
						param += "&pltfName=" + pltfName;
						param += "&libVrs=" + libVrs;
						param += "&scrtName=" + scrtName;
						param += "&clsName=" + clsName;
						param += "&jobName=" + jobName;
						param += "&errCode=" + errCode;
						param += "&logData=" + logData;
						param += "&customField=" + customField;
						
						// API 호출
						httpManager.post(url, param);
						
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					} catch (org.json.simple.parser.ParseException e) {
						e.printStackTrace();
					}
						
				}
		
			}
			
			// On every error path this reply replaces anything the script produced.
			outString = inputData.toJSONString();
		}

		return outString;
	}

	/**
	 * This is the normal result path, which never takes the abort branch of dispatchResult.
	 */
	public void notifyResult(int taskId, String outString) {
		dispatchResult(taskId, outString, false);
	}

	/**
	 * With resultCrypt set, Output.Result must be a JSON object; its text is encrypted and
	 * replaces it. A reply that is not JSON, or that lacks Output or Result, is delivered
	 * unchanged. The debug log goes to loggerListener only in the branch without resultCrypt.
	 */
	final void dispatchResult(int taskId, String outString, boolean abort) {
		if(completedListener != null) {
            if(resultCrypt != null) {
                JSONParser jsonParser = new JSONParser();
                JSONObject outputData = null;
                try {
                    outputData = (JSONObject) jsonParser.parse(outString);
                } catch (Exception e) {
                    Logger.err("outString이 Json형식이 아닙니다. [" + outString + "]");
                    outputData = null;
                }
                if(outputData == null || !outputData.containsKey("Output")) {
                    completedListener.onSASRunCompleted(taskId, outString);
                    return;
                } else {
					JSONObject target = (JSONObject) outputData.get("Output");
					if(!target.containsKey("Result")){
						completedListener.onSASRunCompleted(taskId, outString);
						return;
					}

					JSONObject result = (JSONObject) target.get("Result");
					target.put("Result",resultCrypt.encrypt(result.toString()));

					outputData.put("Output",target);

					completedListener.onSASRunCompleted(taskId,outputData.toJSONString());
                }

            } else {
				if (loggerListener != null && !abort) {
					loggerListener.onSASLogger(Logger.getDebug(loggerId));
				}

				completedListener.onSASRunCompleted(taskId, outString);
            }
		}
		
		// When abort is set and both counters are equal, they are reset and the pool is shut down;
		// the next asyncRun that needs the pool creates a new one.
		if(abort && activeTasks == pendingTasks){
			
			activeTasks = 0;
			pendingTasks = 0;

			try {
				threadPool.shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				threadPool.shutdownNow();
			}
			
		}
	}
	
	/**
	 * The proxy is static, and the default Authenticator and the javax.net.ssl trust store
	 * properties apply process-wide; each is set only when its argument is non-empty.
	 */
	public void setProxy(String host, int port, String userId, String password, String trustStore, String trustStorePassword) {
		
		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
		
		if (!StringUtil.isNull(userId) && !StringUtil.isNull(password)) {
			ProxyAuthenticator authenticator = new ProxyAuthenticator(userId, password);
			Authenticator.setDefault(authenticator);
		}
		
		if (!StringUtil.isNull(trustStore)) {
			System.setProperty("javax.net.ssl.trustStore", trustStore);
		}
		
		if (!StringUtil.isNull(trustStorePassword)) {
			System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
		}

	}

	public static Proxy getProxy() {
		return proxy;
	}
	
	/**
	 * The key is stored statically in SASSecurData, so it applies to every instance, not just this
	 * one.
	 */
	public void setSecureKey(String secureKey) {
		SASSecurData.setSecureKey(secureKey);
	}
	
	/**
	 * The map is only stored here and handed back by getSession.
	 */
	public void setSession(HashMap value) {
		session = value;
	}
	
	public HashMap getSession() {
		return session;
	}
	
	/**
	 * These setters write user and device details into SASEnvironment under fixed _SAS_CONFIG_
	 * keys.
	 */
	public static void setUserDeviceName(String value) {
		SASEnvironment.setString("_SAS_CONFIG_USER_DEVICE_NAME", value);
	}
	
	public static void setUserOSVersion(String value) {
		SASEnvironment.setString("_SAS_CONFIG_USER_OS_VERSION", value);
	}
	
	public static void setUserAppVersion(String value) {
		SASEnvironment.setString("_SAS_CONFIG_USER_APP_VERSION", value);
	}
	
	public static void setUserInfo(String value) {
		SASEnvironment.setString("_SAS_CONFIG_USER_INFO", value);
	}
}
