/*
 * Encrypts or decrypts a whole byte array with AES, in the mode and padding given at construction.
 * setKey and setIV must both be called before encrypt or decrypt. Each call builds and initialises
 * a new Cipher, so no cipher state carries over between calls.
 */
package kr.co.solledor.sasapi.crypt.customcipher;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES through the JCE in the given mode and padding, e.g. "CBC/PKCS5Padding".
 */
public class AESCipher {

	private final String transformation;
	private byte[] key;
	private byte[] iv;

	public AESCipher(String modeAndPadding) {
		transformation = "AES/" + modeAndPadding;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	public void setIV(byte[] iv) {
		this.iv = iv;
	}

	public byte[] encrypt(byte[] data) throws GeneralSecurityException {
		return doFinal(Cipher.ENCRYPT_MODE, data);
	}

	public byte[] decrypt(byte[] data) throws GeneralSecurityException {
		return doFinal(Cipher.DECRYPT_MODE, data);
	}

	private byte[] doFinal(int opmode, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(transformation);
		// The key length picks the AES variant: 16, 24 or 32 bytes give AES-128, -192 or -256. An
		// IV is always passed, and IvParameterSpec rejects a null iv.
		cipher.init(opmode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

		return cipher.doFinal(data);
	}
}
