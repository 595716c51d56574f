/*
 * Runs a hand-built handshake over a plain socket, then uses the keys it derives to encrypt
 * outgoing and decrypt incoming messages. handshake sends a fixed hello carrying a fresh client
 * random and reads the server's reply. From that reply it takes the server random and certificate,
 * and encrypts a random premaster secret to the certificate's public key. It then expands the
 * secret through repeated digest rounds into the six key fields. The socket is closed before
 * handshake returns, so encrypt and decrypt rely only on those shared fields and must follow a
 * handshake that reached the key slicing. Most messages are assembled as hex text, so the private
 * helpers convert between hex strings and bytes.
 */
package kr.co.solledor.sasapi.pkcs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

import kr.co.solledor.sasapi.common.Logger;
import kr.co.solledor.sasapi.crypt.KISA_SEED_CBC;
import kr.co.solledor.sasapi.crypt.customcipher.SASAlgorithm;
import kr.co.solledor.sasapi.has160.AbstractChecksum;
import kr.co.solledor.sasapi.has160.MDgnu;
import kr.co.solledor.sasapi.util.Base64;
import kr.co.solledor.sasapi.util.StringUtil;

final class SasSession {
	/**
	 * Session key material, filled from slices of key_block during handshake and read by encrypt
	 * and decrypt; each array's size fixes how many bytes its slice copies.
	 */
	private byte[] clientMacKey = new byte[20];
	private byte[] serverMacKey = new byte[20];
	private byte[] clientEncKey = new byte[16];
	private byte[] serverEncKey = new byte[16];
	private byte[] clientIv = new byte[16];
	private byte[] serverIv = new byte[16];

	/**
	 * Returns the server identity text on success and an empty string when the address has no
	 * port, no port connects, or the exchange throws. The address is a host followed by
	 * colon-separated ports, e.g. "host:9000:9001" gives host "host" and ports {9000, 9001}. A
	 * non-numeric port makes Integer.parseInt throw before any connection is tried.
	 */
	public final String handshake(String scampAddresses) {
		// a connection
		String[] hostPortArr = scampAddresses.split("\\:");
		if (hostPortArr.length < 2) {
			return "";
		}

		String host = hostPortArr[0];
		int[] ports = new int[hostPortArr.length - 1];
		for (int i = 0; i < ports.length; i++) {
			ports[i] = Integer.parseInt(hostPortArr[i + 1]);
		}

		Socket socket = null;
		// Ports are tried in order with a 5000 ms connect timeout, and the first that connects is
		// used. A failed attempt resets socket to null, so the loop moves on and the check below
		// sees no connection.
		for (int i = 0; i < ports.length; i++) {
			try {
				socket = new Socket();
				Logger.log("makeSession trying - " + host + ":" + ports[i]);
				socket.connect(new InetSocketAddress(host, ports[i]), 5000);
				Logger.log("makeSession success - " + host + ":" + ports[i]);
			} catch (ConnectException ce) {
				ce.printStackTrace();
				socket = null;
			} catch (SocketTimeoutException se) {
				se.printStackTrace();
				socket = null;
			} catch (Exception e) {
				e.printStackTrace();
				socket = null;
			}
			if (socket != null) {
				break;
			}
		}

		if (socket == null) {
			return "";
		}

		byte[] clientRandom = new byte[32];
		byte[] serverRandom = new byte[32];
		byte[] premaster_secret = new byte[48];

		byte[] master_seed = new byte[48];

		OutputStream oStream = null;
		InputStream inStream = null;
		try {
			oStream = socket.getOutputStream();
			inStream = socket.getInputStream();

			// send client hello
			new SecureRandom().nextBytes(clientRandom);
			// The hello is a fixed hex template with the 32 random bytes spliced in as uppercase
			// hex. The same string later feeds the verify seed, so changing the template changes
			// that seed too.
			String strClientHello = "160303007D010000790303" + bytesToHex(clientRandom).toUpperCase() + "0000000050010101020103010401050106010A010B010C010D0110011101120113011401150119011A011B011C0121012201240125012601270129012A0201020202030204020502060207020802210222022302240100";
			writeHex(oStream, strClientHello);

			// server hello
			byte[] serverHello = readRecord(inStream);

			// Every field is read at a fixed offset of the single record readRecord returned, so
			// the reply must arrive as one record. The 46 bytes at offset 44 are decoded with the
			// platform charset and become the return value.
			byte[] server_identity = new byte[46];
			System.arraycopy(serverHello, 44, server_identity, 0, 46);
			String strServerIdentity = new String(server_identity);

			System.arraycopy(serverHello, 11, serverRandom, 0, 32);
			// The 3-byte length at offset 6 covers a block starting at offset 9; skipping that
			// block and 7 more bytes lands on the 3-byte certificate length, with the DER bytes
			// right after it. For example, a length of 70 gives seek = 9 + 70 + 7 = 86, the
			// certificate length is read from bytes 86 to 88, and the copy starts at 89.
			int seek = 9;
			int len = readHexInt(serverHello, 6, 3);
			seek = seek + len;
			seek = seek + 7;
			len = readHexInt(serverHello, seek, 3);
			seek = seek + 3;

			byte[] serverDERBytes = new byte[len];
			System.arraycopy(serverHello, seek, serverDERBytes, 0, len);

			// RSA Key 추출
			String strBase64 = new String(Base64.encode(serverDERBytes));

			// parsePublicKey returns null when the certificate cannot be parsed.
			PublicKey serverPublicKey1 = parsePublicKey(strBase64);
			new SecureRandom().nextBytes(premaster_secret);
			// After the random fill the first two bytes are fixed to 3 and 0, so only the
			// remaining 46 bytes are random.
			premaster_secret[0] = 3;
			premaster_secret[1] = 0;

			// premaster_secret 암호화
			byte[] src = premaster_secret;

			Cipher cipher = Cipher.getInstance(SASAlgorithm.getName("SAS_AL_017"));
			cipher.init(Cipher.ENCRYPT_MODE, serverPublicKey1);
			byte[] pre_mastercode = (byte[]) cipher.doFinal(src);

			// Each length is written as four hex digits: OR-ing with 0x10000 adds a leading 1 that
			// substring(1) drops, keeping the zero padding. A 128-byte ciphertext gives 132 ->
			// "10084" -> "0084" here and "0080" below; the +4 covers the "1000" bytes and the
			// 2-byte inner length sent before the ciphertext.
			String prematerStrLen = Integer.toHexString(0x10000 | (pre_mastercode.length + 4)).substring(1);
			String encryptPremasterLen = Integer.toHexString(0x10000 | pre_mastercode.length).substring(1);

			// send clientKeyExchange
			String strCKE = "160300" + prematerStrLen + "1000" + encryptPremasterLen + bytesToHex(pre_mastercode).toUpperCase();

			writeHex(oStream, strCKE);

			byte[] s00 = premaster_secret;
			byte[] s01 = clientRandom;
			byte[] s02 = serverRandom;

			MessageDigest sha = MessageDigest.getInstance(SASAlgorithm.getName("SAS_AL_006"));
			MessageDigest md5 = MessageDigest.getInstance(SASAlgorithm.getName("SAS_AL_003"));

			// master_seed 생성
			String tmp = "A";
			// Each of the three rounds computes sha(premaster || md5(label || premaster ||
			// clientRandom || serverRandom)) with labels "A", "BB" and "CCC"; the hex round trips
			// only concatenate bytes. The first 48 bytes of the joined digests become master_seed.
			String in00 = bytesToHex(tmp.getBytes());
			String in01 = bytesToHex(s00);
			String in02 = bytesToHex(s01);
			String in03 = bytesToHex(s02);

			String in0 = in00 + in01 + in02 + in03;

			in01 = bytesToHex(s00);
			in0 = bytesToHex(md5.digest(hexToBytes(in0)));

			byte[] in1 = hexToBytes(in01 + in0);

			byte[] output0 = sha.digest(in1);

			tmp = "BB";
			in00 = bytesToHex(tmp.getBytes());
			in01 = bytesToHex(s00);
			in02 = bytesToHex(s01);
			in03 = bytesToHex(s02);

			in0 = in00 + in01 + in02 + in03;

			in01 = bytesToHex(s00);
			in0 = bytesToHex(md5.digest(hexToBytes(in0)));

			in1 = hexToBytes(in01 + in0);
			byte[] output1 = sha.digest(in1);
			tmp = "CCC";
			in00 = bytesToHex(tmp.getBytes());
			in01 = bytesToHex(s00);
			in02 = bytesToHex(s01);
			in03 = bytesToHex(s02);

			in0 = in00 + in01 + in02 + in03;

			in01 = bytesToHex(s00);
			in0 = bytesToHex(md5.digest(hexToBytes(in0)));

			in1 = hexToBytes(in01 + in0);

			byte[] output2 = sha.digest(in1);

			tmp = bytesToHex(output0) + bytesToHex(output1) + bytesToHex(output2);
			byte[] keyBlock = hexToBytes(tmp);

			System.arraycopy(keyBlock, 0, master_seed, 0, 48);

			// key block matarial 생성
			s00 = clientRandom;
			s01 = serverRandom;
			byte[] s03 = master_seed;

			// The key block repeats the same construction with master_seed as the secret and
			// labels "A" through "GGGGGGG", giving seven digests in order.
			tmp = "A";
			in00 = bytesToHex(tmp.getBytes());
			in01 = bytesToHex(s03);
			in02 = bytesToHex(s00);
			in03 = bytesToHex(s01);
			in0 = in00 + in01 + in02 + in03;

			in01 = bytesToHex(s03);
			in0 = bytesToHex(md5.digest(hexToBytes(in0)));

			in1 = hexToBytes(in01 + in0);

			output0 = sha.digest(in1);

			tmp = "BB";
			in00 = bytesToHex(tmp.getBytes());
			in01 = bytesToHex(s03);
			in02 = bytesToHex(s00);
			in03 = bytesToHex(s01);

			in0 = in00 + in01 + in02 + in03;

			in01 = bytesToHex(s03);
			in0 = bytesToHex(md5.digest(hexToBytes(in0)));

			in1 = hexToBytes(in01 + in0);

			output1 = sha.digest(in1);

			tmp = "CCC";
			in00 = bytesToHex(tmp.getBytes());
			in01 = bytesToHex(s03);
			in02 = bytesToHex(s00);
			in03 = bytesToHex(s01);

			in0 = in00 + in01 + in02 + in03;

			in01 = bytesToHex(s03);
			in0 = bytesToHex(md5.digest(hexToBytes(in0)));

			in1 = hexToBytes(in01 + in0);

			output2 = sha.digest(in1);

			// DDDD A
			tmp = "DDDD";
			in00 = bytesToHex(tmp.getBytes());
			in01 = bytesToHex(s03);
			in02 = bytesToHex(s00);
			in03 = bytesToHex(s01);

			in0 = in00 + in01 + in02 + in03;

			in01 = bytesToHex(s03);
			in0 = bytesToHex(md5.digest(hexToBytes(in0)));

			in1 = hexToBytes(in01 + in0);

			byte[] output3 = sha.digest(in1);

			// EEEEE
			tmp = "EEEEE";
			in00 = bytesToHex(tmp.getBytes());
			in01 = bytesToHex(s03);
			in02 = bytesToHex(s00);
			in03 = bytesToHex(s01);

			in0 = in00 + in01 + in02 + in03;

			in01 = bytesToHex(s03);
			in0 = bytesToHex(md5.digest(hexToBytes(in0)));

			in1 = hexToBytes(in01 + in0);
			byte[] output4 = sha.digest(in1);
			// FFFFFF
			tmp = "FFFFFF";
			in00 = bytesToHex(tmp.getBytes());
			in01 = bytesToHex(s03);
			in02 = bytesToHex(s00);
			in03 = bytesToHex(s01);

			in0 = in00 + in01 + in02 + in03;

			in01 = bytesToHex(s03);
			in0 = bytesToHex(md5.digest(hexToBytes(in0)));

			in1 = hexToBytes(in01 + in0);
			byte[] output5 = sha.digest(in1);
			// GGGGGGG
			tmp = "GGGGGGG";
			in00 = bytesToHex(tmp.getBytes());
			in01 = bytesToHex(s03);
			in02 = bytesToHex(s00);
			in03 = bytesToHex(s01);

			in0 = in00 + in01 + in02 + in03;

			in01 = bytesToHex(s03);
			in0 = bytesToHex(md5.digest(hexToBytes(in0)));

			in1 = hexToBytes(in01 + in0);
			byte[] output6 = sha.digest(in1);
			// The slices below read through byte 103 (the server IV occupies bytes 88 to 103), so
			// the seven joined digests must total at least 104 bytes, or arraycopy throws and
			// handshake returns empty.
			tmp = bytesToHex(output0) + bytesToHex(output1) + bytesToHex(output2) + bytesToHex(output3) + bytesToHex(output4) + bytesToHex(output5) + bytesToHex(output6);
			byte[] key_block = hexToBytes(tmp);

			// client_write_mac_key[SecurityParameters.mac_key_length]
			System.arraycopy(key_block, 0, clientMacKey, 0, 20);

			// server_write_mac_key[SecurityParameters.mac_key_length]
			System.arraycopy(key_block, 20, serverMacKey, 0, 20);

			// client_write_key[SecurityParameters.enc_key_length]
			System.arraycopy(key_block, 40, clientEncKey, 0, 16);

			// server_write_key[SecurityParameters.enc_key_length]
			System.arraycopy(key_block, 56, serverEncKey, 0, 16);

			// client write iv
			System.arraycopy(key_block, 72, clientIv, 0, 16);

			// server write iv
			System.arraycopy(key_block, 88, serverIv, 0, 16);

			// The verify seed joins the client hello, the whole server record and the key
			// exchange, each with its first 10 hex characters (5 bytes) removed. hmacWithLabel
			// keys that seed with master_seed.
			String seed = strClientHello.substring(10) + bytesToHex(serverHello).toUpperCase().substring(10) + strCKE.substring(10);
			byte[] hmacVerify = hmacWithLabel(master_seed, seed);

			// Finish
			String strEF = "14000024" + bytesToHex(hmacVerify);
			// The record MAC covers the prefix plus the verify value and is keyed with
			// clientMacKey. The MAC and a fixed 4-byte trailer are appended, and the whole message
			// is encrypted with the client key and IV, so the key fields must already be sliced at
			// this point.
			byte[] hmacFn = computeRecordMac(clientMacKey, hexToBytes(strEF));
			String strFN = bytesToHex(hmacFn);
			strEF = strEF + strFN + "00000003";
			byte[] enc = hexToBytes(strEF);
			byte[] finish = KISA_SEED_CBC.SEED_CBC_Encrypt(clientEncKey, clientIv, enc, 0, enc.length);
			String finished = bytesToHex(finish).toUpperCase();

			String CCS = "14030000010116030000" + "50" + finished;
			writeHex(oStream, CCS);

			// 오는 게 맞음
			readRecord(inStream);
			// Two server records are read and discarded without inspecting their content;
			// handshake only needs these reads not to throw.
			readRecord(inStream);

			return strServerIdentity;
		} catch (Exception e) {
			Logger.log(e.getMessage());
			e.printStackTrace();
			return "";
		} finally {
			// The socket is closed whether or not the handshake succeeded, and close errors are
			// ignored. The derived keys stay in the fields for later calls.
			try {
				oStream.close();
				inStream.close();
				socket.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Returns the Base64 ciphertext and Base64 MAC joined by ";", or null if anything throws. The
	 * ciphertext comes from the client key and IV, while the MAC is taken over the plaintext bytes
	 * with clientMacKey. The caller's char array is cleared in finally, even on failure, so it
	 * cannot be reused after the call.
	 */
	public final String encrypt(final char[] message) {
		byte[] srcArr = null;
		try {
			srcArr = StringUtil.charToByte(message);
			byte[] encryedMessage = KISA_SEED_CBC.SEED_CBC_Encrypt(clientEncKey, clientIv, srcArr, 0, srcArr.length);
			byte[] hmacArr = computeHmac(clientMacKey, srcArr);
			String encryedMessageStr = new String(Base64.encode(encryedMessage));
			String hmacStr = new String(Base64.encode(hmacArr));
			String encStr = encryedMessageStr + ";" + hmacStr;
			return encStr;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			StringUtil.clearByte(srcArr);
			StringUtil.clearChar(message);
		}
	}

	/**
	 * 데이터 복호화
	 * @param message
	 *            [String] 복호화 대상 문자열
	 * @param charset
	 *            [String] 플랫폼 인코딩, 비어있을 경우 UTF-8
	 **/
	public final String decrypt(String message, String charset) {
		// Only the text before the first ";" is decrypted, which drops a suffix such as the MAC
		// that encrypt appends. A ";" at index 0 is not treated as a separator because of the > 0
		// test.
		if (message.indexOf(";") > 0) {
			message = message.substring(0, message.indexOf(";"));
		}
		byte[] msgArr = Base64.decode(message);
		// Uses the server key and IV, not the client ones that encrypt uses.
		byte[] decArr = KISA_SEED_CBC.SEED_CBC_Decrypt(serverEncKey, serverIv, msgArr, 0, msgArr.length);

		try {
			// An unsupported charset name throws inside the try, and the catch then decodes with
			// the platform default charset.
			if (charset == null || charset.length() == 0) {
				return new String(decArr, "UTF-8");
			} else {
				return new String(decArr, charset);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new String(decArr);
		}
	}

	/**
	 * Returns the outer sha result followed by the outer md5 result. The sha branch hashes data ||
	 * label || key || 48 bytes of 0x36, then key || 48 bytes of 0x5C || that inner result; the md5
	 * branch does the same with 40-byte pads. data is hex text, so it must have even length.
	 */
	private static byte[] hmacWithLabel(byte[] key, String data) throws Exception {
		byte[] value = new byte[48];
		byte[] value2 = new byte[40];
		// value
		for (int i = 0; i < value.length; i++) {
			value[i] = 0x36;
		}
		// value2
		for (int i = 0; i < value2.length; i++) {
			value2[i] = 0x36;
		}

		byte[] outvalue = new byte[48];
		byte[] outvalue2 = new byte[40];
		// outvalue
		for (int i = 0; i < outvalue.length; i++) {
			outvalue[i] = 0x5C;
		}
		// ovalue2
		for (int i = 0; i < outvalue2.length; i++) {
			outvalue2[i] = 0x5C;
		}

		// client CLNT
		String label = "434C4E54";
		String mkey = bytesToHex(key);
		String hmd5 = "";
		String hsha = "";
		MessageDigest sha = MessageDigest.getInstance(SASAlgorithm.getName("SAS_AL_006"));
		MessageDigest md5 = MessageDigest.getInstance(SASAlgorithm.getName("SAS_AL_003"));

		hsha = bytesToHex(sha.digest(hexToBytes(data + label + mkey + bytesToHex(value))));
		hsha = bytesToHex(sha.digest(hexToBytes(mkey + bytesToHex(outvalue) + hsha)));

		hmd5 = bytesToHex(md5.digest(hexToBytes(data + label + mkey + bytesToHex(value2))));
		hmd5 = bytesToHex(md5.digest(hexToBytes(mkey + bytesToHex(outvalue2) + hmd5)));

		byte[] final_mac = hexToBytes(hsha + hmd5);
		return final_mac;
	}

	/**
	 * Two-pass MDgnu MAC: the inner pass hashes key || 40 bytes of 0x36 || byte 0x16 || a 2-byte
	 * length || message, and the outer pass hashes key || 40 bytes of 0x5C || the inner result. A
	 * 40-byte message gives length "0028". Returns null if the checksum throws.
	 */
	private static byte[] computeRecordMac(byte[] key, byte[] message) {
		String strLen = String.format("%04x", message.length);
		byte[] mac_value2 = new byte[40];

		// mac_pad_1
		for (int i = 0; i < mac_value2.length; i++) {
			mac_value2[i] = 0x36;
		}

		byte[] mac_value3 = new byte[40];

		// mac_pad_2
		for (int i = 0; i < mac_value3.length; i++) {
			mac_value3[i] = 0x5C;
		}

		try {
			AbstractChecksum mdgnu = new MDgnu();
			mdgnu.reset();
			mdgnu.update(hexToBytes(bytesToHex(key) + bytesToHex(mac_value2) + "16" + strLen + bytesToHex(message)));
			String macValStrT = mdgnu.getFormattedValue();
			mdgnu.reset();
			mdgnu.update(hexToBytes(bytesToHex(key) + bytesToHex(mac_value3) + macValStrT));
			String macValStr = mdgnu.getFormattedValue();
			return hexToBytes(macValStr);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same two passes as computeRecordMac but without the type byte and length, so only the key,
	 * pad and data enter the inner pass.
	 */
	private static byte[] computeHmac(byte[] key, byte[] data) {
		byte[] mac_pad_1 = new byte[40];

		// mac_pad_1
		for (int i = 0; i < mac_pad_1.length; i++) {
			mac_pad_1[i] = 0x36;
		}

		byte[] mac_pad_2 = new byte[40];

		// mac_pad_2
		for (int i = 0; i < mac_pad_2.length; i++) {
			mac_pad_2[i] = 0x5C;
		}

		try {
			AbstractChecksum mdgnu = new MDgnu();
			mdgnu.reset();
			mdgnu.update(hexToBytes(bytesToHex(key) + bytesToHex(mac_pad_1) + bytesToHex(data)));
			String macValStrT = mdgnu.getFormattedValue();
			mdgnu.reset();
			mdgnu.update(hexToBytes(bytesToHex(key) + bytesToHex(mac_pad_2) + macValStrT));
			String macValStr = mdgnu.getFormattedValue();
			return hexToBytes(macValStr);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static void writeHex(OutputStream ostream, String hex) throws IOException {
		byte[] oBuf = hexToBytes(hex);
		ostream.write(oBuf);
	}

	/**
	 * Reads a 5-byte header, takes the body length from its bytes 3 and 4 (0x01 0x2C gives 300),
	 * then reads up to that many bytes in chunks of at most 1024. Returns header plus body, or
	 * null when the stream is already at its end. If the stream ends mid-body, a shorter record
	 * comes back.
	 */
	private static byte[] readRecord(InputStream inputC) throws IOException {
		ByteArrayOutputStream tmpByteArrayOs = new ByteArrayOutputStream();
		int len = 0;
		int in2 = 0;
		byte[] record_type = new byte[5];
		in2 = inputC.read(record_type, 0, 5);
		if (in2 == -1)
			return null;
		tmpByteArrayOs.write(record_type, 0, in2);

		int rlen = readHexInt(record_type, 3, 2);
		byte[] inbuff = new byte[1024];
		while ((len = inputC.read(inbuff, 0, Math.min(inbuff.length, rlen))) != -1) {
			tmpByteArrayOs.write(inbuff, 0, len);
			rlen -= len;
			if (rlen <= 0) {
				break;
			}
		}
		return tmpByteArrayOs.toByteArray();
	}

	/**
	 * Reads count bytes as one big-endian unsigned value via their hex text, e.g. {0x00, 0x01,
	 * 0x2C} -> "00012c" -> 300. The value must fit in an int or parseInt throws.
	 */
	private static int readHexInt(byte[] buff, int start, int count) {
		byte[] tmp = new byte[count];
		System.arraycopy(buff, start, tmp, 0, count);
		int hex = Integer.parseInt(bytesToHex(tmp), 16);
		return hex;
	}

	/**
	 * Parses two digits per byte, so an odd trailing digit is ignored. Null or empty input gives
	 * null.
	 */
	private static byte[] hexToBytes(String hex) {
		if (hex == null || hex.length() == 0) {
			return null;
		}
		int i = 0;
		byte[] data = new byte[hex.length() / 2];
		while (i < data.length) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			i++;
		}
		return data;
	}

	/**
	 * Produces lowercase text with two digits per byte: prefixing "0" and keeping the last two
	 * characters turns 0x0A into "0a" and leaves 0xFF as "ff". Null or empty input gives null.
	 */
	private static String bytesToHex(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		int i = 0;
		StringBuffer sb = new StringBuffer(data.length << 1);
		while (i < data.length) {
			String hex = "0" + Integer.toHexString(0xFF & data[i]);
			sb.append(hex.substring(hex.length() - 2));
			i++;
		}
		return sb.toString();
	}

	/**
	 * Wraps the Base64 DER in PEM markers and reads it with the CertificateFactory type that
	 * SASAlgorithm names; any parse failure returns null.
	 */
	private static PublicKey parsePublicKey(String sKeystring) {
		sKeystring = wrapPemLines(sKeystring);
		String strCertLine = "-----BEGIN CERTIFICATE-----\n" + sKeystring + "\n-----END CERTIFICATE-----";
		ByteArrayInputStream bInput = new ByteArrayInputStream(strCertLine.getBytes());
		try {
			CertificateFactory cFactory = CertificateFactory.getInstance(SASAlgorithm.getName("SAS_AL_000"));
			X509Certificate x509Certificate = (X509Certificate) cFactory.generateCertificate(bInput);

			return x509Certificate.getPublicKey();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Splits the text into 64-character lines. Because + binds tighter than <<, i + 1 << 6 equals
	 * (i + 1) * 64, so pos steps through 64, 128 and so on. For 130 characters this gives two full
	 * lines and a 2-character tail; for exactly 128, the newline after the last line is removed.
	 */
	private static String wrapPemLines(String pem) {
		int pos = 0;
		int len = pem.length() / 64;
		int premod = pem.length() % 64;
		String ret = "";
		for (int i = 0; i < len; i++) {
			ret += pem.substring(pos, (pos = i + 1 << 6)) + "\n";
		}

		if (premod > 0) {
			ret += pem.substring(len << 6);
		} else {
			ret = ret.substring(0, ret.length() - 1);
		}
		return ret;
	}
}
