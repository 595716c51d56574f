package kr.co.solledor.sasapi.sga;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class SASSGATest {
	private static String seed(String key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("SEED/CBC/PKCS5Padding", new BouncyCastleProvider());
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes(), 16), "SEED"),
				new IvParameterSpec("0123456789012345".getBytes()));
		return Base64.getEncoder().encodeToString(c.doFinal(data));
	}

	@Test
	public void decryptsWhatSeedCbcEncrypted() throws Exception {
		SASSGA.SetSessionID("SESSION0123456789-tail");
		Cipher c = Cipher.getInstance("SEED/CBC/PKCS5Padding", new BouncyCastleProvider());
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("SESSION012345678".getBytes(), "SEED"),
				new IvParameterSpec("0123456789012345".getBytes()));
		for (String s : new String[] { "reply=OK&code=0000", "exactly 16 bytes" })
			assertEquals(s, SASSGA.Decrypt(Base64.getEncoder().encodeToString(c.doFinal(s.getBytes()))));
		// a session ID shorter than 16 bytes is padded with zeros
		SASSGA.SetSessionID("SHORT");
		assertEquals("reply=OK", SASSGA.Decrypt(seed("SHORT", "reply=OK".getBytes())));
	}

	/** A file whose text lacks the marker gives "", not the text of the file before it. */
	@Test
	public void decryptSGAFileKeepsNoEarlierResult() throws Exception {
		SASSGA.SetSessionID("SESSION0123456789");
		// compressed streams of "<?xml B|A GIF89a;" and "no marker here"
		String[][] v = { { "EQWCABESAAAAiV1fKiqtUeoSLNr31UoCr2gD", "<?xml B|A GIF89a;" },
				{ "DgmCAA4PAAAA0bEA2wWjAP1U7RH1z00A", "" } };
		for (String[] t : v)
			assertEquals(t[1], SASSGA.DecryptSGAFile(seed("SESSION0123456789", Base64.getDecoder().decode(t[0]))));
	}
}
