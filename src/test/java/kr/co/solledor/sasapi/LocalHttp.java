/*
 * Runs an HTTP server on a free loopback port for tests. Each request's method, URI, headers and
 * body go into requests before the Handler picks the status and body, and url builds addresses
 * against the chosen port.
 */
package kr.co.solledor.sasapi;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** A loopback HTTP server for tests: records each request and answers through the given handler. */
public final class LocalHttp implements AutoCloseable {
	/** What the server received. */
	public static final class Req {
		public final String method, uri;
		public final Map<String, List<String>> headers;
		public final byte[] body;

		Req(HttpExchange x, byte[] body) {
			method = x.getRequestMethod();
			uri = x.getRequestURI().toString();
			headers = x.getRequestHeaders();
			this.body = body;
		}

		public String header(String name) {
			List<String> v = headers.get(name);
			return v == null ? null : v.get(0);
		}
	}

	/** Answers one request: set headers on x, return status and body. */
	public interface Handler {
		Object[] answer(HttpExchange x, Req r) throws Exception;
	}

	public final List<Req> requests = new CopyOnWriteArrayList<Req>();
	private final HttpServer server;

	public LocalHttp(Handler h) throws Exception {
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			try {
				Req r = new Req(x, x.getRequestBody().readAllBytes());
				requests.add(r);
				Object[] a = h.answer(x, r);
				// The handler returns {Integer status, String or byte[] body}, and a String body
				// is sent as UTF-8.
				byte[] b = a[1] instanceof byte[] ? (byte[]) a[1] : ((String) a[1]).getBytes("UTF-8");
				// HttpExchange takes -1 to mean no body, while 0 would start a chunked reply.
				x.sendResponseHeaders((Integer) a[0], b.length == 0 ? -1 : b.length);
				x.getResponseBody().write(b);
			} catch (Exception e) {
				// Any failure in the handler, including a wrongly shaped answer, becomes a bare
				// 500.
				x.sendResponseHeaders(500, -1);
			} finally {
				x.close();
			}
		});
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public Req last() {
		return requests.get(requests.size() - 1);
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
