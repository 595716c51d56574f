package kr.co.solledor.sasapi.crypt.customcipher;

import java.util.HashMap;
import java.util.Map;

/**
 * JCA names by the ids the code uses ("SAS_AL_005" and so on).
 */
public class SASAlgorithm {

	private static final Map<String, String> names = new HashMap<String, String>();

	static {
		names.put("SAS_AL_000", "X.509");
		names.put("SAS_AL_001", "RSA");
		names.put("SAS_AL_004", "SHA-1");
		names.put("SAS_AL_005", "SHA-256");
		names.put("SAS_AL_007", "SHA256withRSA");
		names.put("SAS_AL_017", "RSA/ECB/PKCS1Padding");
		// mode and padding that AESCipher and ARIACipher put behind their own algorithm
		names.put("SAS_AL_022", "CBC/PKCS5Padding");
		names.put("SAS_AL_023", "RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		names.put("SAS_AL_025", "SEED-CBC");
		names.put("SAS_AL_026", "DESede");
		names.put("SAS_AL_027", "DESede/CBC/PKCS5Padding");
	}

	/**
	 * @return the name, or null for an id not in the table
	 */
	public static String getName(String id) {
		return names.get(id);
	}
}
