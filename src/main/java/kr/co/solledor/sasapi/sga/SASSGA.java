package kr.co.solledor.sasapi.sga;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.solledor.sasapi.crypt.KISA_SEED_CBC;
import kr.co.solledor.sasapi.util.Base64;

/**
 * SSO를 위한 SGA를 담당하는 클래스
 *
 */
public class SASSGA
{
	private static String sessionId = "";
	private static byte[] xorKey = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	private static byte[] seedKey = new byte[16];
	private static byte[] seedIv = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '1', '2', '3', '4', '5'};
	
	/**
	 * SGA를 통하여 SSO에 사용할 내부 세션ID를 이용하여 암호화키와 복호화키를 설정한다.
	 * @param sessionId			SSO에 사용할 내부 세션ID
	 */
	public static void SetSessionID(String sessionId) {
		SASSGA.sessionId = sessionId;
		
		try {
			byte[] sessionIdBytes = Arrays.copyOf(SASSGA.sessionId.getBytes("utf-8"), 16); // 짧은 ID는 0으로 채운다
			for (int i=0; i<16; i++) {
				seedKey[i] = (byte)(sessionIdBytes[i] ^ xorKey[i]);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * SSO인증서 암호화 문자열을 인증서로 복호화
	 *
	 * @param	sgaInd		난독화 인증서 문자열
	 * @return	복호화 인증서
	 */
	public static String DecryptSGAFile(String sgaInd) {
		String data[] = sgaInd.split("\\$");

		List<byte[]> parts = new ArrayList<byte[]>();
		int total = 0;

		// 1. base64 디코딩, SEED 128bit 복호화, VM삭제
		for (int k = 0; k < data.length; k++) {
			if (data[k] == null || data[k].equals("")) {
				break;
			}
			byte[] base64dec = Base64.decode(data[k]);
			byte[] decrypted = KISA_SEED_CBC.SEED_CBC_Decrypt(seedKey, seedIv, base64dec, 0, base64dec.length);
			int spPos = findMarkerOffset(decrypted, decrypted.length);
			byte[] part;
			if (spPos < 0) {
				part = Arrays.copyOf(decrypted, decrypted.length);
			} else {
				part = new byte[decrypted.length - spPos];
				System.arraycopy(decrypted, spPos, part, 0, decrypted.length-spPos);
			}
			
			parts.add(part);
			total += part.length;
		}
		
		byte[] result = new byte[total];
		int pos = 0;
		for (int k = 0; k < parts.size(); k++) {
			if (k == 0) {
				System.arraycopy(parts.get(k), 0, result, 0, parts.get(k).length);
			} else {
				System.arraycopy(parts.get(k), 0, result, pos, parts.get(k).length);
			}
			pos += parts.get(k).length;
		}
		
		String decompressed = SGAAlgorithm.decompress(result, result.length);
		if (decompressed == null) {
			return "";
		}
		
		int startpos = decompressed.indexOf("<?xml");
		int endpos = decompressed.indexOf("GIF89");

		if (startpos == -1 || endpos == -1) {
			return "";
		}
		
		// 복호화된 지명 인증서
		return decompressed.substring(startpos, Math.min(endpos + 7, decompressed.length())); // GIF89 포함
	}
	
	/**
	 * SSO:답신서 데이터 복호화
	 *
	 * @param	sgaData		난독화된 암호화 데이터
	 * @return	복호화된 데이터
	 */
	public static String Decrypt(String sgaData)
	{
		byte[] base64dec = Base64.decode(sgaData);
		byte[] decrypted = KISA_SEED_CBC.SEED_CBC_Decrypt(seedKey, seedIv, base64dec, 0, base64dec.length);
		return new String(decrypted);
	}
	
	/**
	 * 난독화 데이터에서 헤드부분의 ,$를 찾아서 데이터의 시작 위치를 반환하는 함수
	 *
	 * @param	data	난독화 데이터 바이트 배열
	 * @param	len 	길이
	 * @return	난독화 데이터에서 헤드부분의 오프셋(,$이 없으면 -1 반환)
	 */
	private static int findMarkerOffset(byte[] data, int len)
	{
		int pos = -1;
	
		if (len < 2) {
			return -1;
		}
	
		int searchlen = (len < 512 ? len : 512); // 검색 범위: 0~512
	
		for (int x = 0; x < searchlen - 1; x++) {
			byte b1 = data[x];
			byte b2 = data[x+1];
			
			if (b1 == ',' && b2 == '$') {
				return x + 6;
			}
		}
	
		return pos;
	}
}
