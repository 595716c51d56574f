package kr.co.solledor.sasapi.crypt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.spongycastle.crypto.digests.SHA256Digest;

import kr.co.solledor.sasapi.util.Base64;
import kr.co.solledor.sasapi.util.Bytes;

/**
 * The "Crypto" object of SCRAP, LOCALDATA and scripts: SEED-CBC with a key and IV derived from the
 * client's random bytes. Cipher text is written as Base64 in BASE64_MODE, else as hex.
 */
public class SeedPublic {

	public static final int BASE64_MODE = 1;

	private byte[] key;
	private byte[] iv;
	private int binaryMode;
	private String prefix = "";

	/**
	 * SHA-256 of the bytes: the first 16 bytes are the key, the next 16 the IV.
	 */
	public void driveKeyFromByteArray(byte[] bytes) {
		SHA256Digest digest = new SHA256Digest();
		byte[] hash = new byte[digest.getDigestSize()];
		digest.update(bytes, 0, bytes.length);
		digest.doFinal(hash, 0);
		key = Arrays.copyOfRange(hash, 0, 16);
		iv = Arrays.copyOfRange(hash, 16, 32);
	}

	public void setBinaryMode(int mode) {
		binaryMode = mode;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * @return prefix + the cipher text of text's UTF-8 bytes
	 */
	public String enc(String text) {
		byte[] plain = text.getBytes(StandardCharsets.UTF_8);
		byte[] cipher = KISA_SEED_CBC.SEED_CBC_Encrypt(key, iv, plain, 0, plain.length);

		return prefix + (binaryMode == BASE64_MODE ? new String(Base64.encode(cipher)) : Bytes.bytesToHexString(cipher));
	}

	/**
	 * Reverses enc; the prefix may be left off.
	 */
	public String dec(String text) {
		if (text.startsWith(prefix))
			text = text.substring(prefix.length());
		byte[] cipher = binaryMode == BASE64_MODE ? Base64.decode(text) : Bytes.hexStringToBytes(text);

		return new String(KISA_SEED_CBC.SEED_CBC_Decrypt(key, iv, cipher, 0, cipher.length), StandardCharsets.UTF_8);
	}
}
