/*
 * Drives SASManager end to end against the script server that TestScripts starts. Requests are
 * built as JSON by request, and replies are read through output, code and resultOf.
 * getInstance(false) runs a request directly and returns its reply. getInstance() queues it,
 * returns an empty string, and delivers status, result, log and completion through listeners,
 * which the tests collect in blocking queues polled with a ten-second limit. Each test that takes
 * a manager releases it once done.
 */
package kr.co.solledor.sasapi;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kr.co.solledor.sasapi.crypt.SeedPublic;
import kr.co.solledor.sasapi.engine.task.SASTask;

public class SASManagerTest {

	@BeforeClass
	public static void init() throws Exception {
		TestScripts.start();
	}

	static String request(String module, String job, String input) {
		// Input is pasted in unescaped, so the values used here must not hold quotes or
		// backslashes.
		return "{\"Module\":\"" + module + "\",\"Class\":\"Sample\",\"Job\":\"" + job + "\",\"Input\":\"" + input + "\"}";
	}

	static JSONObject output(String reply) throws Exception {
		// resultOf assumes Result is a JSON object, which setObjectAndResultCrypt shows no longer
		// holds once a result crypt is set.
		return (JSONObject) ((JSONObject) new JSONParser().parse(reply)).get("Output");
	}

	static String code(String reply) throws Exception {
		return (String) output(reply).get("ErrorCode");
	}

	static String resultOf(String reply, String key) throws Exception {
		return (String) ((JSONObject) output(reply).get("Result")).get(key);
	}

	@Test
	public void directRunAnswersTheModule() throws Exception {
		// false selects the direct mode, in which run returns the reply itself.
		SASManager manager = SASManager.getInstance(false);
		String reply = manager.run(1, request("sample", "Echo", "hello"));
		assertEquals("00000000", code(reply));
		assertEquals("hello", resultOf(reply, "Input"));
		manager.release();
	}

	@Test
	public void queuedRunReportsToEveryListener() throws Exception {
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		SASManager.setDebugMode(true);
		try {
			SASManager manager = SASManager.getInstance();
			manager.addSASRunCompletedListener((id, result) -> events.add("completed " + id + " " + result));
			manager.addSASRunStatusChangedListener((id, status) -> events.add("status " + status));
			manager.addSASRunSetResultListener((id, result) -> events.add("set " + result));
			manager.addSASLoggerListener(log -> events.add("log " + log));
			// In queued mode run returns an empty string at once. The reply comes only through the
			// listeners, in the order the polls below expect: status, set result, log, completion.
			assertEquals("", manager.run(7, request("sample", "Echo", "queued")));

			assertEquals("status 50", events.poll(10, TimeUnit.SECONDS));
			assertTrue(events.poll(10, TimeUnit.SECONDS).startsWith("set {\"Input\":\"queued\""));
			String log = events.poll(10, TimeUnit.SECONDS);
			// Debug mode is switched on above for this test and off again in the finally block.
			assertTrue(log, log.startsWith("log ") && log.contains("console.log : [sample Echo]"));
			String completed = events.poll(10, TimeUnit.SECONDS);
			assertTrue(completed.startsWith("completed 7 "));
			// "completed 7 " is 12 characters, so substring(12) leaves the raw reply JSON.
			assertEquals("queued", resultOf(completed.substring(12), "Input"));
			manager.release();
		} finally {
			SASManager.setDebugMode(false);
		}
	}

	@Test
	public void errorReplies() throws Exception {
		SASManager manager = SASManager.getInstance(false);
		// Text that is not JSON and a module name with a space both give the same code.
		assertEquals("80000001", code(manager.run(0, "not json")));
		assertEquals("80000001", code(manager.run(0, request("sam ple", "Echo", "x"))));
		assertEquals("8000F103", code(manager.run(0, request("nosuchmodule", "Echo", "x"))));
		String failed = manager.run(0, request("sample", "Fail", "x"));
		assertEquals("8000F105", code(failed));
		// The failing job's reply masks Input as four asterisks rather than echoing it.
		assertEquals("****", ((JSONObject) new JSONParser().parse(failed)).get("Input"));

		manager.cancel();
		// After cancel, a run is refused with this code; reStart lets the next one through.
		assertEquals("8000F102", code(manager.run(0, request("sample", "Echo", "x"))));
		manager.reStart();
		assertEquals("00000000", code(manager.run(0, request("sample", "Echo", "x"))));
		manager.release();

		// A fresh engine has no sasRun when the module defines none: a Java exception.
		SASManager plain = SASManager.getInstance(false);
		assertEquals("8000F104", code(plain.run(0, request("plain", "Echo", "x"))));
		plain.release();
	}

	@Test
	public void scriptServerFailures() throws Exception {
		int port = TestScripts.start();
		SASManager manager = SASManager.getInstance(false);
		// Stopping the server keeps its port number, so the raw socket below can bind the same
		// address and restart can serve there again.
		TestScripts.stop();
		try {
			assertEquals("80001000", code(manager.run(0, request("nothere1", "Echo", "x"))));

			// A server that answers with a message the client cannot read.
			try (ServerSocket garbage = new ServerSocket()) {
				garbage.setReuseAddress(true);
				garbage.bind(new InetSocketAddress("127.0.0.1", port));
				Thread t = new Thread(() -> {
					try (Socket s = garbage.accept()) {
						// Reads whatever the client sends in one read, answers once and closes;
						// accept serves a single connection.
						s.getInputStream().read(new byte[4096]);
						s.getOutputStream().write("00000101".getBytes());
					} catch (Exception ignored) {
					}
				});
				t.start();
				assertEquals("8000F106", code(manager.run(0, request("nothere2", "Echo", "x"))));
				t.join();
			}
		} finally {
			// restart runs even when an assertion fails, so later tests still find the server.
			TestScripts.restart();
		}
		manager.release();
	}

	@Test
	public void handleErrorAnswers8000F107InQueuedMode() throws Exception {
		final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
		final int[] calls = { 0 };
		SASManager manager = SASManager.getInstance();
		manager.addSASRunCompletedListener((id, result) -> {
			replies.add(result);
			// Only the first call throws. The test then expects a second reply with code 8000F107,
			// which this listener takes without throwing.
			if (calls[0]++ == 0) throw new IllegalStateException("listener failure");
		});
		// Keeps the engine of the worker that is about to fail, so the test can check after the
		// restart that only its sessions were released.
		kr.co.solledor.sasapi.scriptengine.ScriptEngine first = manager.scriptEngine;
		manager.run(3, request("sample", "Echo", "x"));
		assertEquals("00000000", code(replies.poll(10, TimeUnit.SECONDS)));
		assertEquals("8000F107", code(replies.poll(10, TimeUnit.SECONDS)));
		// handleError answers before it starts a new worker, which then answers again.
		Thread.sleep(500);
		// The old worker released its own engine, not the new worker's.
		assertFalse(first.getSASSessions().isRoot());
		assertTrue(manager.scriptEngine.getSASSessions().isRoot());
		manager.run(4, request("sample", "Echo", "again"));
		assertEquals("again", resultOf(replies.poll(10, TimeUnit.SECONDS), "Input"));
		manager.release();
	}

	@Test
	public void setObjectAndResultCrypt() throws Exception {
		final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
		SASManager manager = SASManager.getInstance();
		SeedPublic seed = new SeedPublic();
		seed.driveKeyFromByteArray("0123456789".getBytes());
		seed.setBinaryMode(SeedPublic.BASE64_MODE);
		// The seed object is exposed under the name Crypto, and the result carries a Crypto field
		// that seed.dec must turn back into the input.
		manager.setObject(seed, "Crypto");
		// The result crypt wraps the Result text, so Result comes back as a string and not as a
		// JSON object.
		manager.setResultCrypt(text -> "enc:" + text);
		manager.addSASRunCompletedListener((id, result) -> replies.add(result));
		manager.run(1, request("sample", "Echo", "secret"));

		String result = (String) output(replies.poll(10, TimeUnit.SECONDS)).get("Result");
		assertTrue(result.startsWith("enc:"));
		JSONObject plain = (JSONObject) new JSONParser().parse(result.substring(4));
		assertEquals("secret", plain.get("Input"));
		assertEquals("secret", seed.dec((String) plain.get("Crypto")));
		manager.release();
	}

	@Test
	public void asyncRunSharesCookiesAndSessionsWithItsClone() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
			byte[] body = ("cookie=" + cookie).getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
		try {
			SASManager manager = SASManager.getInstance();
			manager.addSASRunCompletedListener((id, result) -> replies.add(id + " " + result));
			manager.asyncRun(1, request("sample", "Get", url));
			// substring(2) drops the id "1 ". The first Get sends no cookie, and the server's
			// Set-Cookie is kept for later calls.
			assertEquals("cookie=null", resultOf(replies.poll(10, TimeUnit.SECONDS).substring(2), "Body"));
			manager.asyncRun(2, request("sample", "SetSession", "shared"));
			replies.poll(10, TimeUnit.SECONDS);

			// Parallel runs in a clone of the engine, yet its reply must still carry the cookie
			// and the session set by earlier calls on the original.
			manager.asyncRun(3, request("sample", "Parallel", url));
			String reply = replies.poll(10, TimeUnit.SECONDS);
			assertTrue(reply.startsWith("3 "));
			assertEquals("cookie=sid=abc", resultOf(reply.substring(2), "Body"));
			assertEquals("shared", resultOf(reply.substring(2), "Session"));
			manager.release();
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void backToBackAsyncRunsAllGetTheirReplies() throws Exception {
		final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
		SASManager manager = SASManager.getInstance();
		manager.addSASRunCompletedListener((id, result) -> replies.add(id + " " + result));
		// The first call's reply is only checked for arriving before the loop starts.
		manager.asyncRun(0, request("sample", "Echo", "load"));
		assertNotNull(replies.poll(10, TimeUnit.SECONDS));
		for (int i = 1; i <= 30; i++) {
			// Each Parallel call points at loopback port 1 and must still produce a reply tagged
			// with its own id before the next one is sent.
			manager.asyncRun(i, request("sample", "Parallel", "http://127.0.0.1:1/"));
			String reply = replies.poll(10, TimeUnit.SECONDS);
			assertNotNull("no reply to call " + i, reply);
			assertTrue(reply.startsWith(i + " "));
		}
		// A request without Class or Input must still be answered.
		manager.asyncRun(31, "{\"Module\":\"sample\",\"Job\":\"Echo\"}");
		assertTrue(replies.poll(10, TimeUnit.SECONDS).startsWith("31 "));
		manager.release();
	}

	@Test
	public void sasTaskRunReturnsTheReply() throws Exception {
		assertEquals("task", resultOf(SASTask.run("sid", request("sample", "Echo", "task")), "Input"));
	}
}
