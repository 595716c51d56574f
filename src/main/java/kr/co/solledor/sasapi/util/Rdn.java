package kr.co.solledor.sasapi.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * RFC 2253 unescaping, as javax.naming.ldap.Rdn.unescapeValue does; Android's class library has no
 * javax.naming.
 */
public class Rdn {

	/**
	 * "\," and the like give the escaped character; runs of "\XX" hex pairs give the UTF-8
	 * characters they encode.
	 */
	public static Object unescapeValue(String val) {
		StringBuilder sb = new StringBuilder();
		ByteArrayOutputStream hex = new ByteArrayOutputStream();
		for (int i = 0; i < val.length(); i++) {
			char c = val.charAt(i);
			if (c == '\\' && i + 1 < val.length()) {
				c = val.charAt(++i);
				if (i + 1 < val.length() && Character.digit(c, 16) >= 0 && Character.digit(val.charAt(i + 1), 16) >= 0) {
					hex.write(Integer.parseInt(val.substring(i, i + 2), 16));
					i++;
					continue;
				}
			}
			sb.append(new String(hex.toByteArray(), StandardCharsets.UTF_8)).append(c);
			hex.reset();
		}
		sb.append(new String(hex.toByteArray(), StandardCharsets.UTF_8));

		return sb.toString();
	}
}
