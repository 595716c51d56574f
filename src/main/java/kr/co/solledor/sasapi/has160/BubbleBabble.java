/*
 * Encodes bytes as a Bubble Babble string between two 'x' characters. Each two-byte round emits
 * vowel, consonant, vowel from the first byte, mixed with the running checksum reserve. It then
 * emits consonant, '-', consonant from the second byte and updates reserve. The last round handles
 * the odd final byte or, for even lengths, the checksum alone.
 */
package kr.co.solledor.sasapi.has160;

public class BubbleBabble {
	public static String encode(byte[] data) {
		char[] vowels = new char[]{'a', 'e', 'i', 'o', 'u', 'y'};
		char[] consonants = new char[]{'b', 'c', 'd', 'f', 'g', 'h', 'k', 'l', 'm', 'n', 'p', 'r', 's', 't', 'v', 'z', 'x'};
		StringBuffer buf = null;

		int reserve = 1;
		int round = data.length / 2 + 1;

		buf = new StringBuffer(round * 6);
		buf.append('x');

		for (int currentRound = 0; currentRound < round; currentRound++) {
			// For an even length the final round spells only the checksum around 'x'
			// (consonants[16]); empty input gives "x" + "exa" + "x" = "xexax".
			if ((currentRound + 1 >= round) && (data.length % 2 == 0)) {
				int t1 = reserve % 6;
				int t2 = reserve / 6;

				buf.append(vowels[t1]);
				buf.append(consonants[16]);
				buf.append(vowels[t2]);

			} else {
				int c = 0;
				int d = 0;
				int a = 0;
				int b = 0;

				c = (((data[2 * currentRound] & 255) >>> 6) & 3) + reserve;
				c %= 6;

				d = ((data[2 * currentRound] & 255) >>> 2) & 15;

				a = (data[2 * currentRound] & 255) & 3;
				a = (a + reserve / 6) % 6;

				buf.append(vowels[c]);
				buf.append(consonants[d]);
				buf.append(vowels[a]);

				if (currentRound + 1 < round) {
					b = ((data[2 * currentRound + 1] & 255) >>> 4) & 15;
					d = (data[2 * currentRound + 1] & 255) & 15;

					buf.append(consonants[b]);
					buf.append('-');
					buf.append(consonants[d]);

					reserve = (5 * reserve + (7 * ((data[2 * currentRound] & 255)) + (data[2 * currentRound + 1] & 255))) % 36;
				}
			}
		}

		buf.append('x');
		return buf.toString();
	}

}
