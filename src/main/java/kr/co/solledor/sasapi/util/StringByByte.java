package kr.co.solledor.sasapi.util;

public class StringByByte {

	/**
	 * A field of exactly width bytes in the platform charset (what String.getBytes() gives): the
	 * text, cut at the last whole character that fits, padded on the right with spaces.
	 */
	public static String makeString(String text, int width) {
		StringBuilder sb = new StringBuilder();
		int used = 0;
		for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
			String c = new String(Character.toChars(text.codePointAt(i)));
			int n = c.getBytes().length;
			if (used + n > width)
				break;
			sb.append(c);
			used += n;
		}
		for (; used < width; used++)
			sb.append(' ');

		return sb.toString();
	}
}
