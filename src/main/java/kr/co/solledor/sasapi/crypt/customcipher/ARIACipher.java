/*
 * Decrypts whole byte arrays with ARIA in the mode and padding given at construction, through
 * spongycastle's JCE provider. Like AESCipher, it needs setKey and setIV called first, and it
 * builds a fresh Cipher on each call.
 */
package kr.co.solledor.sasapi.crypt.customcipher;

import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * ARIA through spongycastle's JCE provider in the given mode and padding, e.g. "CBC/PKCS5Padding".
 */
public class ARIACipher {

	/**
	 * One provider instance is shared by every ARIACipher. It is passed straight to
	 * Cipher.getInstance, so it never has to be registered with java.security.Security.
	 */
	private static final Provider provider = new BouncyCastleProvider();

	private final String transformation;
	private byte[] key;
	private byte[] iv;

	public ARIACipher(String modeAndPadding) {
		transformation = "ARIA/" + modeAndPadding;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	public void setIV(byte[] iv) {
		this.iv = iv;
	}

	public byte[] decrypt(byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(transformation, provider);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ARIA"), new IvParameterSpec(iv));

		return cipher.doFinal(data);
	}
}
