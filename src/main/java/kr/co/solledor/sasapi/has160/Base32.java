/*
 * Converts bytes to and from text in the alphabet held in b32. encode reads the input five bits at
 * a time, MSB first, emitting one character per group. It appends '=' padding only when the whole
 * input is 1 to 4 bytes long. decode maps each character through base32Lookup, skips characters
 * the table does not cover, and packs the 5-bit values back into bytes.
 */
package kr.co.solledor.sasapi.has160;

public class Base32 {
	private static final String b32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

	/* index: character - '0', value: 5-bit digit or 255 for a non-alphabet character */
	private static final int[] base32Lookup = {
			255, 255, 26, 27, 28, 29, 30, 31,
			255, 255, 255, 255, 255, 255, 255, 255,

			255, 0, 1, 2, 3, 4, 5, 6,
			7, 8, 9, 10, 11, 12, 13, 14,
			15, 16, 17, 18, 19, 20, 21, 22,
			23, 24, 25, 255, 255, 255, 255, 255,

			255, 0, 1, 2, 3, 4, 5, 6,
			7, 8, 9, 10, 11, 12, 13, 14,
			15, 16, 17, 18, 19, 20, 21, 22,
			23, 24, 25, 255, 255, 255, 255, 255
	};

	public static String encode(byte[] baseBytes) {
		int padding = 0;
		switch (baseBytes.length) {
			case 1:
				padding = 6;
				break;
			case 2:
				padding = 4;
				break;
			case 3:
				padding = 3;
				break;
			case 4:
				padding = 1;
		}
		// This is only an initial capacity; + binds tighter than <<, so it reads ((length + 7) <<
		// 3) / 5 + padding, and the buffer grows if needed.
		StringBuffer buf = new StringBuffer((baseBytes.length + 7 << 3) / 5 + padding);
		int unitBit = 0;
		int precedingBit = 0;
		// unitBit and precedingBit both hold the bit offset inside the current byte. Example for
		// the single byte 0x61: 97 >> 3 & 31 = 12 gives 'M', the offset becomes 5, then (97 & 7)
		// << 2 = 4 gives 'E', giving "ME======".
		for (int currentIndex = 0; currentIndex < baseBytes.length; ) {
			int dec;
			int head = baseBytes[currentIndex] >= 0 ? baseBytes[currentIndex] : baseBytes[currentIndex] + 256;

			if (unitBit > 3) {
				int tail;
				if (currentIndex + 1 < baseBytes.length) {
					tail = baseBytes[currentIndex + 1] >= 0 ? baseBytes[currentIndex + 1] : baseBytes[currentIndex + 1] + 256;
				} else {
					tail = 0;
				}
				// >> binds tighter than &, so this keeps the low 8 - unitBit bits of head, the
				// bits not yet emitted.
				int digit = head & 255 >> unitBit;
				precedingBit = (precedingBit + 5) % 8;
				unitBit = precedingBit;
				// The rest of the 5-bit group comes from the top bits of the next byte, or from
				// zeros past the end of the input.
				dec = (digit << precedingBit) | (tail >> (8 - precedingBit));
				currentIndex++;
			} else {
				// The whole group fits in this byte; when the offset wraps to 0 the byte is used
				// up and the index advances.
				dec = head >> (8 - (unitBit + 5)) & 31;
				precedingBit = (precedingBit + 5) % 8;
				unitBit = precedingBit;
				if (unitBit == 0) {
					currentIndex++;
				}
			}
			buf.append(b32.charAt(dec));
		}

		switch (baseBytes.length) {
			case 1:
				buf.append("======");
				break;
			case 2:
				buf.append("====");
				break;
			case 3:
				buf.append("===");
				break;
			case 4:
				buf.append("=");
		}
		return buf.toString();
	}

	/**
	 * An empty string gives an empty array.
	 */
	public static byte[] decode(String baseString) {
		// Size comes from the string without its '=' padding, including other characters that are
		// skipped. "MY======" gives 1 byte, as "MY" does.
		byte[] retData = new byte[baseString.replace("=", "").length() * 5 / 8];
		int precedingBit = 0;
		int outIndex = 0;

		for (int currentIndex = 0; currentIndex < baseString.length(); currentIndex++) {
			int decoded;
			int charTmp = baseString.charAt(currentIndex) - 48;

			if (charTmp < 0 || charTmp >= base32Lookup.length) {
				continue;
			}

			decoded = base32Lookup[charTmp];

			if (decoded == 255) {
				continue;
			}

			// precedingBit is the bit offset in retData[outIndex]. At 3 or less the 5 bits fit
			// in the current byte; otherwise they split across two bytes.
			if (precedingBit <= 3) {
				precedingBit = (precedingBit + 5) % 8;
				if (precedingBit == 0) {
					// |= narrows to byte, so bits shifted above the low eight are dropped. Example
					// "ME": 'M' (12) is ORed in as 96 at offset 5, then 'E' (4) adds 4 >>> 2 = 1,
					// giving 97, and the loop stops when the one-byte array is full.
					retData[outIndex] |= decoded;
					++outIndex;
					if (outIndex >= retData.length) {
						break;
					}
				} else {
					retData[outIndex] |= decoded << (8 - precedingBit);
				}

			} else {
				precedingBit = (precedingBit + 5) % 8;
				retData[outIndex] |= (decoded >>> precedingBit);

				outIndex++;
				if (outIndex >= retData.length) {
					break;
				}

				retData[outIndex] |= decoded << (8 - precedingBit);
			}
		}
		return retData;
	}

}
