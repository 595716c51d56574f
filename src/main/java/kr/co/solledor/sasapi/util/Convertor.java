package kr.co.solledor.sasapi.util;

import java.util.Arrays;

import org.spongycastle.util.encoders.Hex;

public class Convertor {

	/**
	 * Bytes of hex text in either case.
	 */
	public static byte[] hexToByteArray(String hex) {
		return Hex.decode(hex);
	}

	/**
	 * Lower-case hex text.
	 */
	public static String byteArrayToHex(byte[] data) {
		return Hex.toHexString(data);
	}

	/**
	 * A copy of data[start, end).
	 */
	public static byte[] byteArraySlice(byte[] data, int start, int end) {
		return Arrays.copyOfRange(data, start, end);
	}

	/**
	 * The first 4 bytes as a big-endian int.
	 */
	public static int byteToint(byte[] data) {
		return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
	}
}
