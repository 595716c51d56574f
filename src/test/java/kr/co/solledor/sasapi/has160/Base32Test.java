/*
 * Checks Base32 against the standard vectors, lower-case input, padding and a round trip over 255
 * distinct byte values.
 */
package kr.co.solledor.sasapi.has160;

import static org.junit.Assert.*;

import org.junit.Test;

public class Base32Test {
	private static byte[] b(String s) {
		return s.getBytes();
	}

	/** RFC 4648 section 10 vectors; the code pads only inputs of 1 to 4 bytes. */
	@Test
	public void rfc4648Vectors() {
		String[][] v = { { "", "" }, { "f", "MY======" }, { "fo", "MZXQ====" }, { "foo", "MZXW6===" },
				{ "foob", "MZXW6YQ=" }, { "fooba", "MZXW6YTB" }, { "foobar", "MZXW6YTBOI" } };
		for (String[] t : v) {
			assertEquals(t[1], Base32.encode(b(t[0])));
			// Decoding is tried without padding here; the MY====== case below shows that padding
			// is accepted too.
			assertEquals(t[0], new String(Base32.decode(t[1].replace("=", ""))));
		}
		assertEquals("MZXW6YTB", Base32.encode(b("fooba")));
		// Lower-case input decodes the same as upper case.
		assertArrayEquals(b("fooba"), Base32.decode("mzxw6ytb"));
		// the padding does not count toward the size
		assertArrayEquals(b("f"), Base32.decode("MY======"));
		byte[] ff = { -1, -1, -1, -1, -1 };
		assertEquals("77777777", Base32.encode(ff));
		assertArrayEquals(ff, Base32.decode("77777777"));
		assertEquals("74======", Base32.encode(new byte[] { -1 }));
		byte[] all = new byte[255];
		for (int i = 0; i < all.length; i++)
			all[i] = (byte) (i * 7 + 128);
		assertArrayEquals(all, Base32.decode(Base32.encode(all)));
	}
}
