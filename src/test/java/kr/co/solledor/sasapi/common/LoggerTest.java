/*
 * Exercises Logger's capture modes in order: startDebug/endDebug capture, listeners under logger
 * mode, per-thread capture through startLogger and getDebug, and encrypted upload of a capture.
 * The second test posts a capture to a local HTTP server. It then recovers the session key with
 * the RSA private key and decrypts the log through endDebugWithDec.
 */
package kr.co.solledor.sasapi.common;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kr.co.solledor.sasapi.LocalHttp;
import kr.co.solledor.sasapi.util.Bytes;

public class LoggerTest {
	/**
	 * reset runs before and after each test and returns every static Logger setting to off. It
	 * uses reflection on the private retainDebug flag so that state from startLogger does not
	 * carry into the next test.
	 */
	@Before
	@After
	public void reset() throws Exception {
		Logger.setDebugMode(false);
		Logger.setLoggerMode(false);
		Logger.addLoggerListener(null);
		Field f = Logger.class.getDeclaredField("retainDebug"); // set for good by startLogger
		f.setAccessible(true);
		f.set(null, false);
	}

	@Test
	public void captureListenersAndLoggerIds() {
		Logger.log("not kept");
		Logger.startDebug();
		assertTrue(Logger.isLogging());
		Logger.log("one");
		Logger.err("two");
		Logger.doDebug("three");
		String s = Logger.endDebug();
		// Log and error lines are tagged with their channel and bracketed, while doDebug text ends
		// the line without brackets.
		assertTrue(s, s.contains("sasapi.log : [one]\n") && s.contains("sasapi.err : [two]\n") && s.endsWith(" three\n"));
		assertFalse(s.contains("not kept"));
		assertFalse(Logger.isLogging());

		List<String> heard = new ArrayList<String>();
		Logger.addLoggerListener(heard::add);
		Logger.log("unheard");
		// The listener hears nothing until logger mode is on. After that, error lines are not
		// passed to it, and lines logged during a startDebug capture go to the capture instead, so
		// heard stays at one entry.
		Logger.setLoggerMode(true);
		Logger.log("heard");
		Logger.err("errors are not passed on");
		Logger.startDebug();
		Logger.log("captured instead");
		Logger.endDebug();
		assertEquals(1, heard.size());
		assertTrue(heard.get(0), heard.get(0).endsWith(" sasapi.log : [heard]"));

		long tid = Thread.currentThread().getId();
		Logger.startLogger(tid); // only in debug mode
		assertFalse(Logger.isLogging());
		Logger.setDebugMode(true);
		Logger.startLogger(tid);
		assertEquals("", Logger.getDebug(-1)); // an id started while debug was off
		Logger.log("for the listener");
		// getDebug returns the text captured for that thread id and then clears it, so the next
		// call gives an empty string.
		String d = Logger.getDebug(tid);
		assertTrue(d, d.contains("sasapi.log : [for the listener]"));
		assertEquals("", Logger.getDebug(tid));
		assertEquals(1, heard.size());
		Logger.log("again");
		assertTrue(Logger.endDebug().contains("[again]"));
		// After startLogger has run in debug mode, endDebug returns the capture but logging stays
		// on.
		assertTrue(Logger.isLogging()); // retained for the next getDebug
	}

	@Test
	public void encryptedUploadAndDecryption() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(kp.getPublic().getEncoded())
				+ "\n-----END PUBLIC KEY-----";
		try (LocalHttp srv = new LocalHttp((x, r) -> new Object[] { 200, "ok" })) {
			Logger.startDebug();
			Logger.log("secret trace");
			// endDebugWithEnc POSTs a form body of sasId followed by logData. logData holds
			// URL-encoded JSON with sk, the RSA-encrypted session key, and encLogMsg.
			Logger.endDebugWithEnc(pem, srv.url("/log"), "sasId=A1");
			assertFalse(Logger.isLogging());

			LocalHttp.Req r = srv.last();
			assertEquals("POST", r.method);
			String body = new String(r.body, "UTF-8");
			assertTrue(body, body.startsWith("sasId=A1&logData="));
			JSONObject js = (JSONObject) new JSONParser()
					.parse(URLDecoder.decode(body.substring(body.indexOf("&logData=") + 9), "UTF-8"));

			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, kp.getPrivate());
			byte[] k = rsa.doFinal(Base64.getDecoder().decode((String) js.get("sk")));
			// The session key must be 16 lowercase ASCII letters.
			assertTrue(new String(k).matches("[a-z]{16}"));
			String log = Logger.endDebugWithDec(Bytes.bytesToHexString(k),
					Bytes.bytesToHexString("PLACEHOLDER_IV16".getBytes()), (String) js.get("encLogMsg"));
			assertTrue(log, log.contains("sasapi.log : [secret trace]\n"));
			// A key other than the one sent makes endDebugWithDec return null rather than throw.
			assertNull(Logger.endDebugWithDec(Bytes.bytesToHexString(new byte[16]),
					Bytes.bytesToHexString("PLACEHOLDER_IV16".getBytes()), (String) js.get("encLogMsg")));
		}
	}
}
