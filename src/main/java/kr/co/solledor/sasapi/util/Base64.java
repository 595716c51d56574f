package kr.co.solledor.sasapi.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 through spongycastle's encoder: encode writes one line, decode skips whitespace and line
 * breaks.
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		return org.spongycastle.util.encoders.Base64.encode(data);
	}

	public static byte[] decode(String data) {
		return org.spongycastle.util.encoders.Base64.decode(data);
	}

	public static String decodeString(String data) {
		return new String(decode(data), StandardCharsets.UTF_8);
	}
}
