/*
 * Starts an HTTP or HTTPS server that hands every request to HttpTask. main reads the debug.mode,
 * debug.port and http.mode system properties and initialises SASManager. It then fetches the key
 * data through ScriptManager into the static keyData field and starts run() on a new thread. run()
 * builds a TLS context from that data, serves on a cached thread pool, and polls the volatile
 * stopped flag until stop() is called. keyData and httpMode are static and must be set before
 * start(); main refuses to start when no key data was fetched.
 */
package kr.co.solledor.sasapi.engine.listener;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import kr.co.solledor.sasapi.SASManager;
import kr.co.solledor.sasapi.common.Logger;
import kr.co.solledor.sasapi.common.SASEnvironment;
import kr.co.solledor.sasapi.common.SASException;
import kr.co.solledor.sasapi.engine.task.HttpTask;
import kr.co.solledor.sasapi.script.ScriptManager;
import kr.co.solledor.sasapi.util.Base64;
import kr.co.solledor.sasapi.util.StringUtil;

public class HttpListener implements Runnable {
	private int port = 0;
	/**
	 * Volatile so that a stop() call from another thread is seen by the polling loop in run().
	 */
	private volatile boolean stopped = false;
	private String keyPath = "sas/SASKey";
	private static String keyData = null;
	private static boolean httpMode = false;

	public HttpListener(int port) {
		this.port = port;
	}

	/**
	 * Returns true at once; binding and TLS setup happen on the new thread, so failures there are
	 * only printed and never reach the caller.
	 */
	public boolean start() {
		stopped = false;
		new Thread(this).start();
		return true;
	}

	/**
	 * Only raises the flag; run() notices it within about 50 ms and then shuts the server down.
	 */
	public boolean stop() {
		stopped = true;
		return true;
	}

	public void run() {
		try {
			/* show version */
			System.out.println("----------------------------------");
			System.out.println("------  iSASService v" + SASEnvironment.getString("_SAS_CONFIG_VERSION") + "  ------");
			System.out.println("----------------------------------");

			/* 키데이터 처리 */
			if(keyData.contains("\n")) {
				// Line breaks are removed from the fetched text before it is Base64-decoded, and
				// the stripped value is written back into the static field.
				keyData = keyData.replace("\n", "");
			}
			// The same char array unlocks the keystore and its private keys in kmf.init below.
			char[] password = Base64.decodeString("d2DxZ0AbvYNoRt==").toCharArray();
			
			KeyStore ksKeys = KeyStore.getInstance("JKS");
			ksKeys.load(new ByteArrayInputStream(Base64.decode(keyData)), password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ksKeys, password);
			
			// The same decoded bytes are loaded a second time, so one keystore supplies both the
			// server keys and the trust anchors.
			KeyStore ksServer = KeyStore.getInstance("JKS");
			ksServer.load(new ByteArrayInputStream(Base64.decode(keyData)), password);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
			tmf.init(ksServer);

			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			
			HttpServer server = null;
			// The SSL context above is built in both modes, so valid key data is needed even when
			// plain HTTP is served.
			if(httpMode) {
				// The second argument is the connection backlog.
				server = HttpServer.create(new InetSocketAddress(port), 50);
			} else {
				server = HttpsServer.create(new InetSocketAddress(port), 50);			
				((HttpsServer) server).setHttpsConfigurator(new SslParametersConfigurator(sslContext));
			}
			// The "/" context matches every request path, so one HttpTask handles all requests.
			server.createContext("/", new HttpTask());
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			System.out.println("Ready...");

			while (!stopped) {
				try {
					Thread.sleep(50);
				} catch (Exception ign) {
				}
			}

			// Waits up to 60 seconds for open exchanges to finish before closing.
			server.stop(60);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		try {
			System.setProperty("file.encoding", "UTF-8");

			String isDebugMode = System.getProperty("debug.mode");
			String debugPort = System.getProperty("debug.port");
			String isHttpMode = System.getProperty("http.mode");
			// Default port; it is replaced only when debug.port parses as an int, and a
			// non-numeric value leaves 35751.
			int port = 35751;

			/* Debug Mode */
			if (isDebugMode != null && isDebugMode.compareToIgnoreCase("true") == 0) {
				SASManager.setDebugMode(true);
			}

			/* Debug Port */
			if (!StringUtil.isNull(debugPort)) {
				try {
					port = Integer.parseInt(debugPort);
				} catch (Exception ign) {
				}
			}

			/* HTTP Mode */
			if (isHttpMode != null && isHttpMode.compareToIgnoreCase("true") == 0) {
				httpMode = true;
			}
			
			SASManager.setCryptoMode(false);
			SASManager.initInstance();
			
			/* HttpService Run */
			HttpListener listener = new HttpListener(port);
			ScriptManager sm = ScriptManager.getInstance();
			String keyData = null;
			// The key is read only when updateScript succeeds; otherwise keyData stays null and
			// the throw below aborts startup.
			if (sm.updateScript(listener.keyPath)) {
				keyData = sm.getScript(listener.keyPath, "GET");
			}
			
			// Assigns the static field through the instance, so run() on any listener sees this
			// value.
			listener.keyData = keyData;
			
			if(keyData == null) {
				throw new SASException("", "SASKey no update : HttpListener start Failed.");
			}

			listener.start();
		} catch (Exception ign) {
			// Any startup failure logs a hint to check the firewall and prints the stack trace;
			// the listener is not started.
			Logger.log("방화벽을 확인 하시기 바랍니다.");
			ign.printStackTrace();
		}		
	}

}
