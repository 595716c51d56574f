package kr.co.solledor.sasapi;

import java.io.File;

import kr.co.solledor.sasapi.stubs.ScriptServer;

/** Starts the script server stand-in on stubs/modules once per JVM, and SASManager against it. */
public final class TestScripts {
	private static ScriptServer server = null;

	public static synchronized int start() throws Exception {
		if (server == null) {
			server = new ScriptServer(new File("stubs/modules"), 0);
			server.start();
			System.setProperty("devel.mode", "true");
			System.setProperty("local.ip", "127.0.0.1:" + server.port());
			SASManager.initInstance();
		}
		return server.port();
	}

	/** Stops the stand-in; restart() serves again on the same port. */
	public static synchronized void stop() throws Exception {
		server.stop();
	}

	public static synchronized void restart() throws Exception {
		server = new ScriptServer(new File("stubs/modules"), server.port());
		server.start();
	}
}
