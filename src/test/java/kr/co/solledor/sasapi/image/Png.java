package kr.co.solledor.sasapi.image;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import javax.imageio.ImageIO;

/** A 4x2 PNG (row 0: opaque, half, fully transparent, opaque black; row 1 white) and a loopback server for it. */
final class Png {
	static byte[] make() throws Exception {
		BufferedImage im = new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB);
		int[] px = {0xFFC86432, 0x80402010, 0x000A141E, 0xFF000000};
		for (int x = 0; x < 4; x++) { im.setRGB(x, 0, px[x]); im.setRGB(x, 1, -1); }
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(im, "png", o);
		return o.toByteArray();
	}

	static HttpServer serve(byte[] b) throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/i.png", x -> { x.sendResponseHeaders(200, b.length); x.getResponseBody().write(b); x.close(); });
		s.start();
		return s;
	}

	static String url(HttpServer s) { return "http://127.0.0.1:" + s.getAddress().getPort() + "/i.png"; }

	/** exp: getPixel of row 0, then getPixelWithAlpha of row 0 (the java.awt one reads a premultiplied copy from then on). */
	static void check(SASImageInterface h, String... exp) {
		assertEquals("4", h.getWidth());
		assertEquals("2", h.getHeight());
		for (int x = 0; x < 8; x++) {
			assertEquals("pixel " + x, exp[x], x < 4 ? h.getPixel(x, 0) : h.getPixelWithAlpha(x - 4, 0));
		}
		assertEquals("$255$255$255", h.getPixel(3, 1));
		assertEquals("$255$255$255", h.getPixelWithAlpha(3, 1));
		assertEquals("", h.getPixel(4, 0));
		assertEquals("", h.getPixelWithAlpha(0, 2));
	}

	static void empty(SASImageInterface h) {
		assertEquals("", h.getWidth() + h.getHeight() + h.getPixel(0, 0) + h.getPixelWithAlpha(0, 0));
	}
}
