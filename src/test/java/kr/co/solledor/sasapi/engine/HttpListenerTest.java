/*
 * Exercises the SAS request endpoints end to end over three loopback servers: HttpListener in
 * HTTPS mode, HttpListener in plain HTTP mode, and a JDK HttpServer wrapping HttpTaskSingle. start
 * prepares the certificate tree, the script server and all three servers once for the class, and
 * stop deletes the tree. Every test goes through send, which call, scrap and the JSON helpers
 * wrap, and then reads ErrorCode or Result from the reply. Session and local-data state live in
 * the servers and are shared by all tests, so each test makes its own random key, token or
 * session.
 */
package kr.co.solledor.sasapi.engine;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kr.co.solledor.sasapi.SASManager;
import kr.co.solledor.sasapi.TestScripts;
import kr.co.solledor.sasapi.cert.NpkiTree;
import kr.co.solledor.sasapi.common.Logger;
import kr.co.solledor.sasapi.common.SASEnvironment;
import kr.co.solledor.sasapi.crypt.SeedPublic;
import kr.co.solledor.sasapi.engine.listener.HttpListener;
import kr.co.solledor.sasapi.engine.task.HttpTaskSingle;

/**
 * iSASService through HttpListener.main against the script server stand-in: one HTTPS server, then (httpMode is
 * static and only ever set to true) a second main call with -Dhttp.mode=true on another port. The NPKI tree lives
 * under /home/sastest-<random>/NPKI, made before SASEnvironment loads; where another test class of the JVM loaded
 * SASEnvironment earlier, the folder is appended to _SAS_CONFIG_LOCATION_OF_CERTIFICATE.
 */
public class HttpListenerTest {
	/**
	 * ECHO is a script request for the sample module; echo fills in Job and Input, and the Echo
	 * job's Result carries the Input back.
	 */
	static final String PASSWORD = "pw-1234!", ECHO = "{\"Module\":\"sample\",\"Class\":\"Sample\",\"Job\":\"%s\",\"Input\":\"%s\"}";
	/**
	 * This factory accepts any server certificate, so HTTPS connections to the listener succeed
	 * whatever certificate it presents.
	 */
	static SSLSocketFactory trustAll;
	static File home;
	static NpkiTree tree;
	static String https, http, single;
	static HttpServer singleServer;

	@BeforeClass
	public static void start() throws Exception {
		// A random eight-character suffix gives each run its own folder, which stop removes again.
		home = new File("/home/sastest-" + UUID.randomUUID().toString().substring(0, 8));
		tree = NpkiTree.make(new File(home, "NPKI"), PASSWORD, NpkiTree.SEED_SHA1, "yessign", home.getName());
		String loc = SASEnvironment.getString(SASEnvironment.LOCATIONOFCERTIFICATE);
		// The contains check keeps the folder from being appended a second time when the location
		// list already holds it.
		if (!loc.contains(home.getPath() + "/NPKI/")) {
			SASEnvironment.setString(SASEnvironment.LOCATIONOFCERTIFICATE, loc + ";" + home.getPath() + "/NPKI/");
		}
		TestScripts.start();
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Every check method returns without throwing, so any certificate chain passes.
		ssl.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) {}
			public void checkServerTrusted(X509Certificate[] c, String a) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		} }, null);
		trustAll = ssl.getSocketFactory();
		https = "https://127.0.0.1:" + startListener(false) + "/";
		http = "http://127.0.0.1:" + startListener(true) + "/";
		// Port 0 lets the system choose a free port, which is read back below to build the URL.
		singleServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		singleServer.createContext("/", new HttpTaskSingle());
		singleServer.start();
		single = "http://127.0.0.1:" + singleServer.getAddress().getPort() + "/";
	}

	static int startListener(boolean httpMode) throws Exception {
		int port;
		// Binding port 0 and closing the socket again yields a port number that was free a moment
		// ago; HttpListener.main reads it from debug.port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		System.setProperty("debug.port", String.valueOf(port));
		System.setProperty("http.mode", String.valueOf(httpMode));
		HttpListener.main(new String[0]);
		// main returns before the server is certain to accept connections. Connecting is therefore
		// retried 200 times, 50 ms apart, about ten seconds in all, before the listener is
		// declared not started.
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return port;
			} catch (Exception notYet) {
				Thread.sleep(50);
			}
		}
		throw new AssertionError("HttpListener did not start on " + port);
	}

	@AfterClass
	public static void stop() throws Exception {
		singleServer.stop(0);
		System.clearProperty("debug.port");
		System.clearProperty("http.mode");
		SASManager.setCryptoMode(true);
		// Reverse path order puts every file ahead of its parent folder, so each folder is already
		// empty when it is deleted.
		Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
	}

	/** GET url (post null) or POST the body; the reply text, or "HTTP n" when the status is not 200. */
	static byte[] send(String url, String post) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Only HTTPS connections get the permissive socket factory; plain HTTP connections need
		// none.
		if (c instanceof HttpsURLConnection) ((HttpsURLConnection) c).setSSLSocketFactory(trustAll);
		if (post != null) {
			c.setDoOutput(true);
			// Writing a body turns the request into a POST; with no body the connection stays a
			// GET.
			c.getOutputStream().write(post.getBytes("UTF-8"));
		}
		// The status is checked before reading because getInputStream throws for error statuses
		// such as 404.
		if (c.getResponseCode() != 200) return ("HTTP " + c.getResponseCode()).getBytes();
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/** path "SCRAP" etc.; data sent as ?data= by GET or as data= by POST. */
	static String call(String base, String path, String data, boolean post) throws Exception {
		// With no data the query is empty, so a GET ends in a bare "?" and a POST sends an empty
		// body.
		String q = data == null ? "" : "data=" + URLEncoder.encode(data, "UTF-8");
		return new String(post ? send(base + path, q) : send(base + path + "?" + q, null), "UTF-8");
	}

	static JSONObject json(String text) throws Exception {
		return (JSONObject) new JSONParser().parse(text);
	}

	static JSONObject result(String text) throws Exception {
		return (JSONObject) json(text).get("Result");
	}

	static String code(String text) throws Exception {
		return (String) json(text).get("ErrorCode");
	}

	static String scrap(String base, String extra, String... requests) throws Exception {
		// extra is pasted right before InputList, so a non-empty extra must end with a comma, as
		// each caller's does.
		return call(base, "SCRAP", "{" + extra + "\"InputList\":[" + String.join(",", requests) + "]}", true);
	}

	static String echo(String job, String input) {
		return String.format(ECHO, job, input);
	}

	/** the Output of entry i of a ResultList */
	static JSONObject out(Object resultList, int i) {
		return (JSONObject) ((JSONObject) ((JSONArray) resultList).get(i)).get("Output");
	}

	static SeedPublic seed(String randomBytes) {
		SeedPublic seed = new SeedPublic();
		// The key comes from the decoded random bytes, and Base64 mode with this prefix lets enc
		// and dec here pair with the text the server sends and accepts.
		seed.driveKeyFromByteArray(java.util.Base64.getDecoder().decode(randomBytes));
		seed.setBinaryMode(SeedPublic.BASE64_MODE);
		seed.setPrefix("|SASAPI_Encrypt|");
		return seed;
	}

	static String randomBytes() {
		byte[] b = new byte[16];
		// Each call makes a new 16-byte key, so one test's encrypted replies cannot be read with
		// another test's key.
		new SecureRandom().nextBytes(b);
		return java.util.Base64.getEncoder().encodeToString(b);
	}

	@Test
	public void aliveVersionJpegAnd404() throws Exception {
		for (String base : new String[] { https, http, single }) {
			// All three servers must answer ALIVE, VERSION and an unknown path in the same way.
			assertEquals("true", result(call(base, "ALIVE", null, false)).get("Alive"));
			String v = call(base, "VERSION", "x", true);
			assertEquals(SASEnvironment.getString("_SAS_CONFIG_VERSION"), result(v).get("Version"));
			assertEquals("HTTP 404", call(base, "NOPE", null, false));
		}
		// Only the two listeners are asked for ALIVE.jpg, and the reply must decode as an image
		// one pixel wide.
		for (String base : new String[] { https, http }) {
			BufferedImage jpg = ImageIO.read(new ByteArrayInputStream(send(base + "ALIVE.jpg", null)));
			assertEquals(1, jpg.getWidth());
		}
		String jsonp = new String(send(https + "ALIVE?callback=my.cb&data=x", null), "UTF-8");
		assertTrue(jsonp, jsonp.startsWith("my.cb({") && jsonp.endsWith("});"));
		// Offsets 6 and 2 strip "my.cb(" and the closing ");" to leave the JSON.
		assertEquals("true", result(jsonp.substring(6, jsonp.length() - 2)).get("Alive"));
		// The callback "my cb" holds a space, and its reply is parsed as bare JSON, so this
		// callback does not wrap the output.
		assertEquals("true", result(new String(send(https + "ALIVE?callback=my%20cb", null), "UTF-8")).get("Alive"));
	}

	@Test
	public void certListHasTheTree() throws Exception {
		for (String base : new String[] { https, http, single }) {
			JSONObject found = null;
			for (Object o : (JSONArray) result(call(base, "CERTLIST", null, false)).get("CertList")) {
				// The list may hold other certificates, so the entry whose RDN equals the tree's
				// is the one kept.
				if (tree.rdn.equals(((JSONObject) o).get("RDN"))) found = (JSONObject) o;
			}
			assertNotNull(base, found);
			// SerialNo is the serial number in lowercase hexadecimal, as BigInteger.toString(16)
			// writes it.
			assertEquals(tree.cert.getSerialNumber().toString(16), found.get("SerialNo"));
			assertEquals(tree.cn, found.get("User"));
		}
	}

	@Test
	public void verifyPassword() throws Exception {
		// The 16-character RandomByte serves as a 16-byte AES key, and both key texts in the reply
		// are encrypted under it.
		String key = "0123456789abcdef", req = "{\"RDN\":\"" + tree.rdn + "\",\"RandomByte\":\"" + key + "\",\"Password\":\"";
		JSONObject ok = json(call(https, "VERIFYPASSWORD", req + PASSWORD + "\"}", true));
		assertEquals("00000000", ok.get("ErrorCode"));
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
		java.util.Base64.Decoder b64 = java.util.Base64.getDecoder();
		// PubKey decrypts to the certificate's Base64 text; PriKey decrypts to Base64 that decodes
		// to the exact bytes of the key file.
		assertEquals(tree.certBase64(), new String(aes.doFinal(b64.decode((String) ok.get("PubKey")))));
		assertArrayEquals(tree.keyFile, b64.decode(aes.doFinal(b64.decode((String) ok.get("PriKey")))));
		// Each remaining request isolates one failure with its own code: wrong password, unknown
		// RDN, empty RDN, empty password and unparsable JSON. These requests are spread across
		// both ports and both methods.
		assertEquals("80004041", code(call(http, "VERIFYPASSWORD", req + "wrong\"}", false)));
		assertEquals("80004100", code(call(https, "VERIFYPASSWORD", "{\"RDN\":\"cn=none,ou=x,o=y,c=kr\",\"Password\":\"p\"}", true)));
		assertEquals("80004000", code(call(https, "VERIFYPASSWORD", "{\"RDN\":\"\",\"Password\":\"p\"}", false)));
		assertEquals("80004040", code(call(https, "VERIFYPASSWORD", req + "\"}", true)));
		assertEquals("80000001", code(call(https, "VERIFYPASSWORD", "{x", true)));
	}

	@Test
	public void scrapInputListTransAndJsonp() throws Exception {
		for (String base : new String[] { https, http, single }) {
			JSONObject r = result(scrap(base, "", echo("Echo", "a"), echo("Echo", "b")));
			// Entry 1 of ResultList belongs to the second request, so the list order follows
			// InputList.
			assertEquals("b", ((JSONObject) out(r.get("ResultList"), 1).get("Result")).get("Input"));
			assertEquals("80000001", code(call(base, "SCRAP", "{bad", true)));
		}
		// This body is raw JSON rather than data=..., and it is still read. With Trans set to
		// Fail, the list stops at the failing entry, so the third request is not listed.
		String raw = "{\"Trans\":\"Fail\",\"InputList\":[" + echo("Echo", "a") + "," + echo("Fail", "b") + "," + echo("Echo", "c") + "]}";
		JSONArray list = (JSONArray) result(new String(send(https + "SCRAP", raw), "UTF-8")).get("ResultList");
		assertEquals(2, list.size());
		assertEquals("00000000", out(list, 0).get("ErrorCode"));
		assertNotEquals("00000000", out(list, 1).get("ErrorCode"));
		String jsonp = new String(send(http + "SCRAP?callback=cb&data=" + URLEncoder.encode("{\"InputList\":[" + echo("Echo", "j") + "]}", "UTF-8"), null), "UTF-8");
		assertTrue(jsonp, jsonp.startsWith("cb({") && jsonp.endsWith("});"));
		// Offsets 3 and 2 strip "cb(" and the closing ");".
		assertEquals("j", ((JSONObject) out(result(jsonp.substring(3, jsonp.length() - 2)).get("ResultList"), 0).get("Result")).get("Input"));
	}

	@Test
	public void scrapSessionsAndRandomBytes() throws Exception {
		String rb = randomBytes();
		// Dsnc S opens a session. Because random-bytes is given, the whole ResultList comes back
		// as one encrypted string, which is decrypted with the same key and then parsed.
		JSONObject first = result(scrap(https, "\"Dsnc\":\"S\",\"random-bytes\":\"" + rb + "\",", echo("Echo", "one")));
		String id = (String) first.get("SAS_SessinID");
		JSONObject r0 = (JSONObject) out(new JSONParser().parse(seed(rb).dec((String) first.get("ResultList"))), 0).get("Result");
		assertEquals("one", r0.get("Input"));
		// A later call naming the session gets a plain ResultList, whose Result holds Crypto: the
		// Input encrypted under the session's key.
		assertEquals("two", seed(rb).dec((String) ((JSONObject) out(result(scrap(https, "\"Dsnc\":\"S\",\"SAS_SessinID\":\"" + id + "\",", echo("Echo", "two")))
				.get("ResultList"), 0).get("Result")).get("Crypto")));
		JSONObject end = result(scrap(https, "\"Dsnc\":\"E\",\"SAS_SessinID\":\"" + id + "\",", echo("Echo", "x")));
		// Dsnc E ends the session and returns an empty id; the old id is then refused with
		// 8000F104.
		assertEquals("", end.get("SAS_SessinID"));
		assertEquals("8000F104", code(scrap(https, "\"SAS_SessinID\":\"" + id + "\",", echo("Echo", "x"))));
		// Without a session, the Result has no Crypto field.
		assertNull(((JSONObject) out(result(scrap(https, "", echo("Echo", "x"))).get("ResultList"), 0).get("Result")).get("Crypto"));
		String rb2 = randomBytes();
		assertEquals("s", ((JSONObject) out(new JSONParser().parse(seed(rb2).dec((String) result(scrap(single, "\"random-bytes\":\"" + rb2 + "\",", echo("Echo", "s")))
				.get("ResultList"))), 0).get("Result")).get("Input"));
		// Random bytes that are not valid Base64 also give 8000F104, and a non-numeric ProxyPort
		// gives 80001011.
		assertEquals("8000F104", code(scrap(https, "\"random-bytes\":\"@@@\",", echo("Echo", "x"))));
		assertEquals("80001011", code(scrap(https, "\"ProxyHost\":\"127.0.0.1\",\"ProxyPort\":\"none\",", echo("Echo", "x"))));
	}

	@Test
	public void clearEndsSessions() throws Exception {
		String id = (String) result(scrap(https, "\"Dsnc\":\"S\",", echo("Echo", "a"))).get("SAS_SessinID");
		// CLEAR works by GET on one port and by POST on the other, and it drops every session, so
		// the id opened above is refused.
		assertEquals("SAS Session All Clear Success!", json(call(http, "CLEAR", null, false)).get("ErrorMessage"));
		assertEquals("SAS Session All Clear Success!", json(call(https, "CLEAR", null, true)).get("ErrorMessage"));
		assertEquals("8000F104", code(scrap(https, "\"SAS_SessinID\":\"" + id + "\",", echo("Echo", "b"))));
	}

	@Test
	public void localData() throws Exception {
		// The nanoTime suffix gives a token that no earlier call has used.
		String token = "t" + System.nanoTime(), t = "\"Token\":\"" + token + "\"";
		assertEquals("00000000", code(call(https, "LOCALDATA", "{\"Job\":\"SET\"," + t + ",\"Data\":\"값 1\"}", true)));
		// Job is matched without regard to case: SET above, get here.
		assertEquals("값 1", result(call(http, "LOCALDATA", "{\"Job\":\"get\"," + t + "}", false)).get("Data"));
		String rb = randomBytes(), r = ",\"random-bytes\":\"" + rb + "\"}";
		// With random-bytes, the Data is sent encrypted and stored decrypted. GET with the key
		// returns it encrypted again, while GET without the key returns plain text.
		assertEquals("00000000", code(call(http, "LOCALDATA", "{\"Job\":\"SET\"," + t + ",\"Data\":\"" + seed(rb).enc("비밀") + "\"" + r, true)));
		assertEquals("비밀", seed(rb).dec((String) result(call(https, "LOCALDATA", "{\"Job\":\"GET\"," + t + r, false)).get("Data")));
		assertEquals("비밀", result(call(https, "LOCALDATA", "{\"Job\":\"GET\"," + t + "}", true)).get("Data"));
		assertEquals("00000000", code(call(https, "LOCALDATA", "{\"Job\":\"CLEAR\"," + t + "}", true)));
		// A second CLEAR of the same token fails with 80001010, and a GET after the clear gives
		// 80001006.
		assertEquals("80001010", code(call(https, "LOCALDATA", "{\"Job\":\"CLEAR\"," + t + "}", true)));
		assertEquals("80001006", code(call(https, "LOCALDATA", "{\"Job\":\"GET\"," + t + "}", true)));
		// Missing Job, unknown Job, missing Token and SET without Data each get their own code.
		assertEquals("80001001", code(call(https, "LOCALDATA", "{" + t + "}", true)));
		assertEquals("80001002", code(call(https, "LOCALDATA", "{\"Job\":\"PUT\"," + t + "}", true)));
		assertEquals("80001003", code(call(https, "LOCALDATA", "{\"Job\":\"GET\"}", true)));
		assertEquals("80001004", code(call(https, "LOCALDATA", "{\"Job\":\"SET\"," + t + "}", true)));
		assertEquals("80000001", code(call(http, "LOCALDATA", "{x", true)));
		// A token with a suffix is a separate entry, and an extra Data field on a GET is ignored.
		assertEquals("00000000", code(call(https, "LOCALDATA", "{\"Job\":\"SET\",\"Token\":\"" + token + ".1\",\"Data\":\"v\"}", true)));
		assertEquals("v", result(call(https, "LOCALDATA", "{\"Job\":\"GET\",\"Token\":\"" + token + ".1\",\"Data\":1}", true)).get("Data"));
		assertEquals("00000000", code(call(https, "LOCALDATA", "{\"Job\":\"CLEAR\",\"Token\":\"" + token + "1\"}", true)));
	}

	@Test
	public void scrapLogHidesPasswords() throws Exception {
		// Logging happens on the server's request threads, hence the synchronized Vector.
		java.util.List<String> lines = new java.util.Vector<>();
		Logger.setDebugMode(false);
		Logger.setLoggerMode(true);
		Logger.addLoggerListener(lines::add);
		try {
			scrap(https, "\"ProxyPassword\":\"pw-1\",\"TrustStorePassword\":\"pw-2\",", echo("Echo", "x"));
		} finally {
			Logger.setLoggerMode(false);
			Logger.addLoggerListener(null);
		}
		String log = String.join("\n", lines);
		assertTrue(log, log.contains("scrap param : {"));
		// Both passwords sent start with "pw-", so this shows that neither one is logged while the
		// parameters are.
		assertFalse(log, log.contains("pw-"));
	}
}
