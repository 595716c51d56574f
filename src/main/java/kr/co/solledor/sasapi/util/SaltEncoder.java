/*
 * Encodes bytes into Base64-style text over a replaceable 64-character alphabet with '*' as
 * padding, and decodes it back. encode maps each 3-byte group to four encodeTable characters;
 * decode reverses this through decodeTable, which holds each character's index. genEncodeTable
 * rebuilds encodeTable from baseAlphabet by key and refreshes decodeTable, so encoding and
 * decoding must share the same table state.
 */
package kr.co.solledor.sasapi.util;

import java.security.SecureRandom;

public class SaltEncoder {

	/**
	 * Source characters that genEncodeTable reorders into encodeTable.
	 */
	private static final char[] baseAlphabet = "-f3_v8spVG29kzl5XuDNLci6rdoQy0ZFqmSACMgYbjRe7nPTOEKtawUhJ4HWIxB1".toCharArray();
	/**
	 * The last character, '*', is the pad; genEncodeTable rewrites this array in place.
	 */
	private static final char[] encodeTable = "Vps8v_3f-uX5lzk92Godr6icLNDASmqFZ0yQ7eRjbYgMCwatKEOTPnBxIWH4JhU1*".toCharArray();
	private static final char[] randomChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_!@#$".toCharArray();
	/**
	 * Indexed by character code, so only chars below 128 can be looked up.
	 */
	private static int[] decodeTable = new int[128];

	static {
		for (int idx = 0; idx < encodeTable.length; idx++)
			decodeTable[encodeTable[idx]] = idx;
	}
 
	public static String getRandomString(){
		
		String keys  = "";
		SecureRandom rnd = new SecureRandom();
    	
    	for(int i=0;i < 32;i++)
    		keys = keys + randomChars[rnd.nextInt(randomChars.length)];
    	
    	return keys;
	}
	
	public static String GenRandomString(int len){
		
		String keys  = "";
		SecureRandom rnd = new SecureRandom();
    	
    	for(int i=0;i < len;i++)
    		keys = keys + randomChars[rnd.nextInt(randomChars.length)];
    	
    	return keys;
	}
	
	public static boolean genEncodeTable(int keyCode) {
		// Example: keyCode 70 gives pivot 6; a multiple of 64 gives 0, which is replaced by 8.
		int pivot = keyCode % 64;
		if ( pivot == 0 )
			pivot = 8;

		for (int idx = 0; idx < SaltEncoder.encodeTable.length; idx ++)
			SaltEncoder.encodeTable[idx] = ' ';
		
		int leftIdx = pivot;
		int rightIdx = pivot;
		int boundaryIdx = 0;
		int idx = 0;
		
		// Copies baseAlphabet in reversed blocks of pivot+1: for pivot 6, slots 0-6 get [6..0] and
		// slots 7-13 get [13..7]. The last block is cut off at index 63.
		for (; idx <= 63;)		{
			SaltEncoder.encodeTable[idx++] = baseAlphabet[rightIdx--];
			
			if (rightIdx < boundaryIdx)			{
				boundaryIdx = leftIdx + 1;
				leftIdx = boundaryIdx + pivot;
				
				rightIdx = leftIdx;
				if (rightIdx > 63)
					rightIdx = 63;
			}
		}
		
		SaltEncoder.encodeTable[idx] = '*';
		
		//////////////////// 디코딩테이블 갱신
		for ( idx = 0 ; idx < SaltEncoder.encodeTable.length ; idx ++ )
			decodeTable[encodeTable[idx]] = idx;
		
		return true;
	}
	
	public static String encode(byte[] data) {
		int start = 0;
		int len = data.length;
		// Four chars per started 3-byte group: 4 bytes give ((4+2)/3)*4 = 8.
		char[] buf = new char[((len + 2) / 3) * 4];
		int end = start + len;
		int i = start;
		int index = 0;
		
		for (; i < end;) {
			byte b1 = data[i++];
			byte b2 = (i < end) ? data[i++] : 0;
			byte b3 = (i < end) ? data[i++] : 0;

			buf[index++] = encodeTable[(b1 >> 2) & 0x3f];
			buf[index++] = encodeTable[(((b1 << 4) | ((b2 & 0xff) >> 4)) & 0x3f)];
			buf[index++] = encodeTable[(((b2 << 2) | ((b3 & 0xff) >> 6)) & 0x3f)];
			buf[index++] = encodeTable[b3 & 0x3f];
		}

		// Length 4 leaves one byte in the last group, so case 1 falls through and the last two
		// chars become '*'.
		switch (len % 3) {
		case 1:
			--index;
			buf[index] = '*';
		case 2:
			--index;
			buf[index] = '*';
		}

		return new String(buf);
	}

	public static String EncodeString(String plain) {
		// Uses the default charset, as DecodeString does.
		return encode(plain.getBytes());
	}

	public static byte[] decode(String data) {
		int len;
		byte[] buf;
	
		// Three bytes per four chars less the pads: 8 chars ending "**" give 6 - 2 = 4 bytes.
		int npad = data.endsWith("**") ? 2 : (data.endsWith("*") ? 1 : 0);
		len = data.length();
		buf = new byte[((len * 3) / 4) - npad];
	
		int index = 0;
		for (int pos = 0; pos < data.length();) {
			int tmp1 = decodeTable[data.charAt(pos++)];
			int tmp2 = decodeTable[data.charAt(pos++)];
	
			buf[index++] = (byte) ((tmp1 << 2) | (tmp2 >> 4));
			// Returning once buf is full keeps the trailing pad chars from being decoded.
			if (index >= buf.length)
				return buf;
	
			tmp1 = decodeTable[data.charAt(pos++)];

			buf[index++] = (byte) ((tmp2 << 4) | (tmp1 >> 2));
			if (index >= buf.length)
				return buf;
	
			tmp2 = decodeTable[data.charAt(pos++)];
			buf[index++] = (byte) ((tmp1 << 6) | tmp2);
		}

		return buf;
	}
	
	public static String DecodeString(String code) {
		return new String(decode(code));
	}
}
