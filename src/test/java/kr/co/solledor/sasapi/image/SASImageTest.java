/*
 * Tests how SASImage reads images through java.awt, with PNG bytes given as Base64 text or served
 * over local HTTP. Pixels are compared as "$r$g$b" strings from getPixelWithAlpha. A pixel with
 * zero alpha reads as NaN channels, while a partly transparent pixel keeps its stored color.
 */
package kr.co.solledor.sasapi.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import kr.co.solledor.sasapi.util.Base64;
import org.junit.Test;

/** SASImage on the JVM: the java.awt backend. */
public class SASImageTest {
	// Fully transparent reads "$nan$nan$nan" with alpha; opaque black stays "$0$0$0".
	static final String[] EXP = {"$200$100$50", "$64$32$16", "$10$20$30", "$0$0$0",
			"$200$100$50", "$64$32$16", "$nan$nan$nan", "$0$0$0"};

	@Test
	public void readsBase64AndUrl() throws Exception {
		byte[] png = Png.make();
		SASImage h = new SASImage(), u = new SASImage();
		Png.empty(h);
		assertTrue(h.setImageFromBase64(new String(Base64.encode(png))));
		// The server is stopped in finally, so a failed URL read still shuts it down.
		HttpServer s = Png.serve(png);
		try {
			assertTrue(u.setImageFromURL(Png.url(s)));
		} finally {
			s.stop(0);
		}
		// Both handlers must yield the same eight pixels in EXP, so the Base64 path and the URL
		// path decode alike.
		Png.check(h, EXP);
		Png.check(u, EXP);
		// Base64 that decodes to bytes which are not an image still returns true. h then passes
		// the same Png.empty check it passed before any image was set.
		assertTrue(h.setImageFromBase64(new String(Base64.encode("no image".getBytes()))));
		Png.empty(h);
		assertFalse(u.setImageFromURL("no url"));
	}

	@Test
	public void paletteWithAlpha() throws Exception {
		byte[] c = {(byte) 200, 0, 64};
		// The palette entries are 200, 0 and 64, with alpha 255, 0 and 128 (-1 and -128 as signed
		// bytes). Entry 1 reads as NaN, and entry 2 keeps 64 despite its half alpha.
		BufferedImage im = new BufferedImage(3, 1, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 3, c, c, c, new byte[] {-1, 0, -128}));
		for (int x = 0; x < 3; x++) im.getRaster().setSample(x, 0, 0, x);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(im, "png", o);
		SASImage h = new SASImage();
		assertTrue(h.setImageFromBase64(new String(Base64.encode(o.toByteArray()))));
		assertEquals("$200$200$200$nan$nan$nan$64$64$64", h.getPixelWithAlpha(0, 0) + h.getPixelWithAlpha(1, 0) + h.getPixelWithAlpha(2, 0));
	}

	@Test
	public void eachHandlerReadsItsImageTheSameWay() throws Exception {
		BufferedImage im = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		im.setRGB(0, 0, 0x100A0A0A);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(im, "png", o);
		String b = new String(Base64.encode(o.toByteArray()));
		SASImage h = new SASImage(), u = new SASImage();
		assertTrue(h.setImageFromBase64(b) && u.setImageFromBase64(b));
		assertEquals(h.getPixelWithAlpha(0, 0), u.getPixelWithAlpha(0, 0));
	}
}
