package kr.co.solledor.sasapi.sga;

import static org.junit.Assert.*;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class SASSGATest {
	@Test
	public void decryptsWhatSeedCbcEncrypted() throws Exception {
		SASSGA.SetSessionID("SESSION0123456789-tail");
		Cipher c = Cipher.getInstance("SEED/CBC/PKCS5Padding", new BouncyCastleProvider());
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("SESSION012345678".getBytes(), "SEED"),
				new IvParameterSpec("0123456789012345".getBytes()));
		for (String s : new String[] { "reply=OK&code=0000", "exactly 16 bytes" })
			assertEquals(s, SASSGA.Decrypt(Base64.getEncoder().encodeToString(c.doFinal(s.getBytes()))));
	}
}
