/*
 * Checks SASSecurData against a class-wide secure key. The first test round-trips text and
 * decrypts a sample independently with JCE SEED, then checks plain input. The second test covers
 * the range, charAt, length and Base64 helpers on encrypted values, on plain strings, on a plain
 * head before the prefix, and on tampered cipher text.
 */
package kr.co.solledor.sasapi.crypt;

import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.util.encoders.Hex;

import kr.co.solledor.sasapi.SASManager;
import kr.co.solledor.sasapi.TestScripts;

public class SASSecurDataTest {
	/**
	 * P is the marker that isSecurData and the independent decryption expect at the front of
	 * encrypted values.
	 */
	static final String P = "|SASSecurData|";
	final SASSecurData sd = new SASSecurData();

	@BeforeClass
	public static void key() throws Exception {
		TestScripts.start();
		// The key is set once for the class, and the independent check derives its cipher key from
		// the same string.
		SASManager.getInstance(false).setSecureKey("secure-key-1");
	}

	@Test
	public void roundTripIsMaskedSeedCbc() throws Exception {
		char[] in = "Pass123!".toCharArray();
		String enc = sd.sasEncSecureData(in);
		assertArrayEquals(new char[8], in); // the caller's copy is wiped
		assertTrue(enc.startsWith(P) && sd.isSecurData(enc) && !sd.isSecurData("Pass123!"));
		assertEquals("Pass123!", new String(sd.sasDecSecureData(enc)));
		assertEquals("Pass123!", sd.getPlainText(enc));

		// independently: SEED-CBC/PKCS#7 under SHA-256(SHA-256(SHA-256(key))), XOR with the mask
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] h = md.digest(md.digest(md.digest("secure-key-1".getBytes())));
		Cipher c = Cipher.getInstance("SEED/CBC/PKCS5Padding", new BouncyCastleProvider());
		// The 32-byte hash is split in two: bytes 0 to 15 form the SEED key and bytes 16 to 31
		// form the IV.
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(h, 0, 16, "SEED"), new IvParameterSpec(Arrays.copyOfRange(h, 16, 32)));
		// After the prefix, the cipher text is hex.
		byte[] plain = c.doFinal(Hex.decode(enc.substring(P.length())));
		byte[] mask = "PLACEHOLDER_MASK".getBytes();
		// The mask is indexed without wrapping, which covers this 8-byte input against the 16-byte
		// mask.
		for (int i = 0; i < plain.length; i++)
			plain[i] ^= mask[i];
		assertEquals("Pass123!", new String(plain));

		// longer than the mask, from bytes; a plain string passes through
		String longText = "0123456789abcdefghijklmnopqrstuvwxyz-0123456789";
		assertEquals(longText, sd.getPlainText(sd.sasEncSecureData(longText.getBytes())));
		assertEquals("plain", new String(sd.sasDecSecureData("plain")));
		assertEquals("plain", sd.getPlainText("plain"));
	}

	@Test
	public void rangesCharAtLengthBase64() {
		String enc = sd.sasEncSecureData("Hello, World".toCharArray());
		// "Hello, World" from index 7 for 5 characters gives "World", and the result stays
		// encrypted with the prefix.
		String part = sd.getSecurDataWithRange(enc, 7, 5);
		assertTrue(part.startsWith(P));
		assertEquals("World", sd.getPlainText(part));
		// A length past the end is clipped. A start of 13 is past the 12 characters, so the call
		// returns null.
		assertEquals("World", sd.getPlainText(sd.getSecurDataWithRange(enc, 7, 50)));
		assertNull(sd.getSecurDataWithRange(enc, 13, 1));
		// On plain input the range is taken directly: "Hello" from 2 for 50 gives "llo".
		assertEquals("ell", sd.getSecurDataWithRange("Hello", 1, 3));
		assertEquals("llo", sd.getSecurDataWithRange("Hello", 2, 50));
		assertEquals("lo, World", sd.getPlainTextWithRange(enc, 3, 100));
		assertEquals("ll", sd.getPlainTextWithRange("Hello", 2, 2));
		assertNull(sd.getPlainTextWithRange(enc, -1, 2));

		// charAt returns "0" for any index outside the text, including -1, index 12 of 12
		// characters, and an empty string.
		assertEquals("W", sd.charAt(enc, 7));
		assertEquals("0", sd.charAt(enc, 12));
		assertEquals("0", sd.charAt(enc, -1));
		assertEquals("e", sd.charAt("Hello", 1));
		assertEquals("0", sd.charAt("", 0));

		assertEquals(12, sd.getLength(enc));
		assertEquals(5, sd.getLength("Hello"));
		// Encrypted input gives the Base64 of its plain text, while plain input is returned
		// unchanged, not encoded.
		assertEquals("SGVsbG8sIFdvcmxk", sd.getPlainTextToBase64(enc));
		assertEquals("Hello", sd.getPlainTextToBase64("Hello"));

		// a plain head before the prefix is kept in front of the decrypted text
		assertEquals("ID:Hello, World", sd.getPlainText("ID:" + enc));
		// The length counts the head too: 3 characters of "ID:" plus 12 decrypted characters makes
		// 15.
		assertEquals(15, sd.getLength("ID:" + enc));
		assertEquals("D", sd.charAt("ID:" + enc, 1));

		// a tampered cipher text decrypts to nothing
		assertNull(sd.getPlainText(enc.substring(0, enc.length() - 2) + "00"));
	}
}
