/*
 * Runs HttpManager against a loopback LocalHttp server whose handler picks a reply by path and,
 * for any other path, echoes the method and body. Each test makes its own HttpManager, so cookies
 * start empty, while srv and its request log are shared by the whole class. srv.last() is the most
 * recent request the server saw.
 */
package kr.co.solledor.sasapi.http;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kr.co.solledor.sasapi.LocalHttp;

public class HttpManagerTest {
	static LocalHttp srv;

	@BeforeClass
	public static void up() throws Exception {
		// Each reply is a pair of status and body, and the body may be a String or raw bytes.
		srv = new LocalHttp((x, r) -> {
			String p = x.getRequestURI().getPath();
			x.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
			switch (p) {
			case "/set":
				x.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
				x.getResponseHeaders().add("Set-Cookie", "only=a; Path=/a");
				return new Object[] { 200, "set" };
			case "/del":
				x.getResponseHeaders().add("Set-Cookie", "sid=deleted; Path=/");
				return new Object[] { 200, "" };
			case "/redir":
				x.getResponseHeaders().add("Location", "/echo?r=1");
				return new Object[] { 302, "" };
			case "/gz": {
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				try (GZIPOutputStream g = new GZIPOutputStream(o)) {
					g.write("zipped 본문".getBytes(StandardCharsets.UTF_8));
				}
				x.getResponseHeaders().add("Content-Encoding", "gzip");
				return new Object[] { 200, o.toByteArray() };
			}
			case "/kr":
				x.getResponseHeaders().set("Content-Type", "text/html; charset=EUC-KR; x=1");
				return new Object[] { 200, "한글".getBytes("EUC-KR") };
			case "/missing":
				return new Object[] { 404, "nf" };
			default:
				// The echo is padded with spaces, and the tests expect getResult without them, so
				// the result comes back trimmed.
				return new Object[] { 200, " " + r.method + ":" + new String(r.body, StandardCharsets.UTF_8) + " " };
			}
		});
	}

	@AfterClass
	public static void down() {
		srv.close();
	}

	@Test
	public void requestsAndBodies() throws Exception {
		HttpManager h = new HttpManager();
		assertTrue(h.get(srv.url("/echo?q=1")));
		assertEquals("GET:", h.getResult());
		assertEquals("200", h.getStatusCode());
		assertEquals("GET", srv.last().method);

		assertTrue(h.post(srv.url("/echo"), "a=1&b=한"));
		LocalHttp.Req r = srv.last();
		assertEquals("POST", r.method);
		assertEquals("a=1&b=한", new String(r.body, StandardCharsets.UTF_8));
		assertEquals("POST:a=1&b=한", h.getResult());
		// Referer is set to the URL of the POST itself.
		assertEquals(srv.url("/echo"), r.header("Referer"));

		assertTrue(h.getWithUserAgent("Agent/1.0", srv.url("/echo")));
		assertEquals("Agent/1.0", srv.last().header("User-agent"));
		assertTrue(h.postWithUserAgent("{\"X-Test\":\"v\"}", srv.url("/echo"), "d"));
		assertEquals("v", srv.last().header("X-test"));
		assertEquals("POST:d", h.getResult());

		// Mixed-case hex such as "6C" decodes, here to the bytes of "Hello".
		assertTrue(h.postHex("Hex/1", srv.url("/echo"), "48656c6C6f"));
		assertEquals("Hello", new String(srv.last().body, StandardCharsets.US_ASCII));
		assertEquals("Hex/1", srv.last().header("User-agent"));

		String xml = "<Root xmlns=\"x\">데이터</Root>";
		assertTrue(h.postX(srv.url("/echo"), xml));
		// postX sends the text zlib-compressed, so inflating the body recovers it.
		assertEquals(xml, inflate(srv.last().body));
		assertTrue(h.postXWithUserAgent("X/2", srv.url("/echo"), xml));
		assertEquals(xml, inflate(srv.last().body));
		assertEquals("X/2", srv.last().header("User-agent"));
		// Both postX variants send identical bytes for the same text.
		assertArrayEquals(srv.last().body, srv.requests.get(srv.requests.size() - 2).body);
	}

	private static String inflate(byte[] b) throws Exception {
		return new String(new InflaterInputStream(new ByteArrayInputStream(b)).readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void cookiesKeptSentAndDeleted() throws Exception {
		HttpManager h = new HttpManager();
		assertTrue(h.get(srv.url("/set")));
		assertTrue(h.get(srv.url("/echo")));
		// Only sid comes back, because only=a's Path /a does not cover /echo.
		assertEquals("sid=abc", srv.last().header("Cookie"));
		// 127.0.0.10 is another host, though its name holds the cookies' 127.0.0.1.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.10", 0), 0);
		// The array lets the handler record the header. It starts as "", so the later null shows
		// the header was absent rather than the handler never running.
		String[] sent = { "" };
		other.createContext("/", x -> {
			sent[0] = x.getRequestHeaders().getFirst("Cookie");
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		other.start();
		try {
			assertTrue(h.get("http://127.0.0.10:" + other.getAddress().getPort() + "/"));
		} finally {
			other.stop(0);
		}
		assertNull(sent[0]);
		assertTrue(h.get(srv.url("/a/echo")));
		String c = srv.last().header("Cookie");
		// Under /a, both cookies are sent.
		assertTrue(c, c.contains("sid=abc") && c.contains("only=a"));
		assertTrue(h.get(srv.url("/del")));
		assertTrue(h.get(srv.url("/echo")));
		// A sid value of "deleted" drops that cookie, and only=a is out of path, so no Cookie
		// header is sent at all.
		assertNull(srv.last().header("Cookie"));
	}

	@Test
	public void redirectGzipCharsetAndErrorBody() throws Exception {
		HttpManager h = new HttpManager();
		int n = srv.requests.size();
		// The 302 is followed with a GET, so the echo shows "GET:" and exactly two requests reach
		// the server.
		assertTrue(h.post(srv.url("/redir"), "x=1"));
		assertEquals("GET:", h.getResult());
		assertEquals(n + 2, srv.requests.size());
		assertEquals("/echo?r=1", srv.last().uri);
		// The headers of the redirect reply, including its Location, stay available afterwards.
		assertTrue(h.getPrevResponseHeaders().contains("/echo?r=1"));

		assertTrue(h.get(srv.url("/gz")));
		assertEquals("zipped 본문", h.getResult());

		assertTrue(h.get(srv.url("/kr")));
		// The charset is taken from a Content-Type that carries a further parameter after it.
		assertEquals("한글", h.getResult());

		// A 404 still returns true, and its status and body stay readable.
		assertTrue(h.get(srv.url("/missing")));
		assertEquals("404", h.getStatusCode());
		assertEquals("nf", h.getResult());
	}

	@Test
	public void urlEncodeDecode() throws Exception {
		HttpManager h = new HttpManager();
		// URLEncode uses UTF-8 and leaves "=" alone while escaping "&"; URLEncodeAll also escapes
		// "=" and uses the charset it is given, here EUC-KR.
		assertEquals("a+b=c%26%ED%95%9C", h.URLEncode("a b=c&한"));
		assertEquals("a+b%3Dc%26%C7%D1", h.URLEncodeAll("a b=c&한", "EUC-KR"));
		assertEquals("", h.URLEncode(""));
		assertEquals("a b=c&한", h.URLDecode("a+b%3Dc%26%ED%95%9C"));
		// URLDecode defaults to UTF-8, and the two-argument form takes the charset as its second
		// argument.
		assertEquals("한", h.URLDecode("%C7%D1", "EUC-KR"));
	}
}
