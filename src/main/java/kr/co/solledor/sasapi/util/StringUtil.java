package kr.co.solledor.sasapi.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StringUtil {

	public static boolean isNull(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNull(byte[] data) {
		return data == null || data.length == 0;
	}

	/**
	 * Leaves str as it is: a Java string cannot be wiped safely (callers pass literals and shared
	 * strings too).
	 */
	public static void clearString(String str) {
	}

	public static void clearChar(char[] data) {
		if (data != null)
			Arrays.fill(data, (char) 0);
	}

	public static void clearByte(byte[] data) {
		if (data != null)
			Arrays.fill(data, (byte) 0);
	}

	/**
	 * One byte per char, its low 8 bits.
	 */
	public static byte[] charToByte(char[] data) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			out[i] = (byte) data[i];

		return out;
	}

	/**
	 * @return the lower-case hex digest of data's UTF-8 bytes
	 */
	public static String Hash(String alg, String data) {
		return Convertor.byteArrayToHex(hash(alg, data.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * @throws IllegalArgumentException for an algorithm the providers lack
	 */
	public static byte[] hash(String alg, byte[] data) {
		try {
			return MessageDigest.getInstance(alg).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static byte[] hmacSha256(byte[] data, byte[] key) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));

		return mac.doFinal(data);
	}

	/**
	 * The script's arguments as text; a null stays null.
	 */
	public static List<String> objectParamCast(Object... params) {
		List<String> list = new ArrayList<String>();
		for (Object param : params)
			list.add(param == null ? null : param.toString());

		return list;
	}
}
