package kr.co.solledor.sasapi.crypt;

import java.util.Arrays;

import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.SEEDEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PKCS7Padding;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

/**
 * SEED-128 in CBC mode with PKCS#7 padding (a whole block of padding for aligned input).
 */
public class KISA_SEED_CBC {

	public static byte[] SEED_CBC_Encrypt(byte[] key, byte[] iv, byte[] in, int off, int len) {
		try {
			return process(true, key, iv, in, off, len);
		} catch (InvalidCipherTextException e) {
			// padding on encryption never fails
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the plain text, or null where the padding is wrong
	 */
	public static byte[] SEED_CBC_Decrypt(byte[] key, byte[] iv, byte[] in, int off, int len) {
		try {
			return process(false, key, iv, in, off, len);
		} catch (InvalidCipherTextException e) {
			return null;
		}
	}

	private static byte[] process(boolean encrypt, byte[] key, byte[] iv, byte[] in, int off, int len) throws InvalidCipherTextException {
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()), new PKCS7Padding());
		cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
		byte[] out = new byte[cipher.getOutputSize(len)];
		int n = cipher.processBytes(in, off, len, out, 0);
		n += cipher.doFinal(out, n);

		return Arrays.copyOf(out, n);
	}

	/**
	 * @return a copy of data without its trailing zero bytes
	 */
	public static byte[] RemoveZeroPadding(byte[] data) {
		int n = data.length;
		while (n > 0 && data[n - 1] == 0)
			n--;

		return Arrays.copyOf(data, n);
	}
}
