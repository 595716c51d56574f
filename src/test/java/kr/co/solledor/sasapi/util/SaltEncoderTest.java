package kr.co.solledor.sasapi.util;

import static org.junit.Assert.*;

import java.util.Base64;

import org.junit.After;
import org.junit.Test;

public class SaltEncoderTest {
	static final String STD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	static final String BASE = "-f3_v8spVG29kzl5XuDNLci6rdoQy0ZFqmSACMgYbjRe7nPTOEKtawUhJ4HWIxB1";

	/** The table its comment describes: BASE in reversed runs of pivot + 1, the last run cut at 63. */
	static String table(int pivot) {
		StringBuilder t = new StringBuilder();
		for (int s = 0; s < 64; s += pivot + 1)
			for (int i = Math.min(s + pivot, 63); i >= s; i--)
				t.append(BASE.charAt(i));
		return t.toString();
	}

	/** Standard Base64 with its alphabet swapped for table and '=' for '*'. */
	static String expected(byte[] data, String table) {
		StringBuilder o = new StringBuilder();
		for (char c : Base64.getEncoder().encodeToString(data).toCharArray())
			o.append(c == '=' ? '*' : table.charAt(STD.indexOf(c)));
		return o.toString();
	}

	@After
	public void restore() {
		SaltEncoder.genEncodeTable(0);
	}

	@Test
	public void base64WithKeyedAlphabet() {
		byte[] every = Base64.getDecoder().decode(STD); // 48 bytes whose digits are 0..63 in order
		// the built-in table is the one keyCode 0 (pivot 8) makes
		assertEquals(table(8), SaltEncoder.encode(every));
		for (int key : new int[] { 5, 64 + 63, 0 }) {
			SaltEncoder.genEncodeTable(key);
			String t = table(key % 64 == 0 ? 8 : key % 64);
			assertEquals(t, SaltEncoder.encode(every));
			for (String s : new String[] { "", "a", "ab", "abc", "salted\u00ff" }) {
				byte[] b = s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
				assertEquals(expected(b, t), SaltEncoder.encode(b));
				assertArrayEquals(b, SaltEncoder.decode(SaltEncoder.encode(b)));
			}
		}
		assertEquals("hello", SaltEncoder.DecodeString(SaltEncoder.EncodeString("hello")));
		String r = SaltEncoder.GenRandomString(40);
		assertTrue(r, r.matches("[A-Za-z0-9_!@#$-]{40}") && SaltEncoder.getRandomString().length() == 32);
	}
}
