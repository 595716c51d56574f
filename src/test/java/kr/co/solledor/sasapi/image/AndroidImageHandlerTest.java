package kr.co.solledor.sasapi.image;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import kr.co.solledor.sasapi.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Robolectric's native graphics (Skia, as on a device) decodes the PNG, on Arm and x86 alike. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AndroidImageHandlerTest {
	// Android keeps no colour under alpha 0; getPixelWithAlpha gives (64,32,16) at alpha 128 back, as java.awt does.
	static final String[] EXP = {"$200$100$50", "$64$32$16", "$0$0$0", "$0$0$0",
			"$200$100$50", "$64$32$16", "$nan$nan$nan", "$0$0$0"};

	@Test
	public void readsBase64AndUrl() throws Exception {
		byte[] png = Png.make();
		AndroidImageHandler h = new AndroidImageHandler();
		Png.empty(h);
		assertTrue(h.setImageFromBase64(new String(Base64.encode(png))));
		Png.check(h, EXP);
		HttpServer s = Png.serve(png);
		try {
			AndroidImageHandler u = new AndroidImageHandler();
			assertTrue(u.setImageFromURL(Png.url(s)));
			Png.check(u, EXP);
		} finally {
			s.stop(0);
		}
		assertTrue(h.setImageFromBase64(new String(Base64.encode("no image".getBytes()))));
		Png.empty(h);
	}
}
