package kr.co.solledor.sasapi.util;

import org.spongycastle.util.encoders.Hex;

/**
 * Upper-case hex text of bytes, and bytes of hex text in either case.
 */
public class Bytes {

	public static String bytesToHexString(byte[] data) {
		if (data == null)
			return "";

		return bytesToHexString(data, 0, data.length);
	}

	public static String bytesToHexString(byte[] data, int off, int len) {
		return Hex.toHexString(data, off, len).toUpperCase();
	}

	public static byte[] hexStringToBytes(String hex) {
		return Hex.decode(hex);
	}
}
