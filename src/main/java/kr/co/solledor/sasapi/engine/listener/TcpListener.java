package kr.co.solledor.sasapi.engine.listener;

import java.net.ServerSocket;
import java.net.Socket;

import kr.co.solledor.sasapi.SASManager;
import kr.co.solledor.sasapi.engine.task.SASEngineTask;

/**
 * The TCP engine: accepts on port 12345 and hands each connection to its own SASEngineTask.
 */
public class TcpListener {

	public static void main(String[] args) {
		try {
			String isDebugMode = System.getProperty("debug.mode");

			/* Debug Mode */
			if (isDebugMode != null && isDebugMode.compareToIgnoreCase("true") == 0) {
				SASManager.setDebugMode(true);
			}

			SASManager.initInstance();

			ServerSocket server = new ServerSocket(12345);
			System.out.println("Ready...");
			while (true) {
				Socket socket = server.accept();
				new SASEngineTask(socket).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
