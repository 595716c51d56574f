/*
 * Waits until the TCP engine accepts a connection, sends one framed echo request, and checks the
 * Output of the framed reply. It then checks that the server closes the connection after that one
 * reply.
 */
package kr.co.solledor.sasapi.engine;

import static org.junit.Assert.*;

import java.net.Socket;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

import kr.co.solledor.sasapi.TestScripts;
import kr.co.solledor.sasapi.engine.listener.TcpListener;

/** The TCP engine: TcpListener.main on 12345 in a background thread, a framed request through SASEngineTestClient. */
public class TcpListenerTest {

	@Test
	public void framedRequestGetsTheReply() throws Exception {
		TestScripts.start();
		Thread server = new Thread(() -> TcpListener.main(new String[0]));
		// A daemon thread does not keep the JVM alive if TcpListener.main never returns.
		server.setDaemon(true);
		server.start();
		Socket socket = null;
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket("127.0.0.1", 12345);
			} catch (Exception notYet) {
				// Up to 200 attempts are made, 50 ms apart, about ten seconds in all.
				assertTrue("TcpListener did not start", i < 200);
				Thread.sleep(50);
			}
		}
		try (Socket s = socket) {
			s.setSoTimeout(30000);
			SASEngineTestClient.send(s.getOutputStream(), "{\"Module\":\"sample\",\"Class\":\"Sample\",\"Job\":\"Echo\",\"Input\":\"tcp echo\"}".getBytes());
			JSONObject reply = (JSONObject) new JSONParser().parse(new String(SASEngineTestClient.recv(s.getInputStream())));
			JSONObject output = (JSONObject) reply.get("Output");
			assertEquals("00000000", output.get("ErrorCode"));
			assertEquals("tcp echo", ((JSONObject) output.get("Result")).get("Input"));
			s.setSoTimeout(5000);
			// read returns -1 only once the server closes its end. The 5 s timeout turns a server
			// that keeps the connection open into a failure rather than a hang.
			assertEquals(-1, s.getInputStream().read());
		}
	}
}
