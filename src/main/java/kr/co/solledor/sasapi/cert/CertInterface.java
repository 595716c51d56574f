/*
 * Declares the certificate operations the rest of the library calls through one type. These
 * include finding and listing certificates, checking a password, signing data in several formats,
 * building enveloped data, channel encryption and decryption, hashing, and decrypting. Most
 * operations take and return strings, and several take a password and a charset for the text they
 * sign. Two of them take an HttpManager, so an implementation can send HTTP requests while it
 * builds its result.
 */
package kr.co.solledor.sasapi.cert;

import kr.co.solledor.sasapi.http.HttpManager;

import org.json.simple.JSONArray;
import org.json.simple.parser.ParseException;

public interface CertInterface {
	/**
	 * Declares json-simple's ParseException, so an implementation may fail while parsing the
	 * devInfo text it is given.
	 */
	boolean findCert(String devInfo) throws ParseException;
	JSONArray getCertListToJson();
	boolean verifyPassword(String password);
	String SKSignData(String data, String password, String charset);
	String SignDataGPKI(String... param);
	String SignDataWithEncryptedVidRandom(String data, String password, String charset);
	String SignDataWithYessign_hashcontent(String data, String password, String charset);
	String makeEnvelopedData(String der, String plainTxt) throws Exception;
	String channelEncrypt(int channelType, String swXML, String der, String timeUrlResult);
	String channelDecrypt(String data);
	String getPublicKey();
	String sign(String data, String password);
	String SignData(String data, String password, String charset);
	String getVidRandom(String password) throws Exception;
	String getEncryptedVidRandom(String timeurl, String pass) throws Exception;
	String SignDataWithEncryptedVidRandomReplayAttack(String timeUrlResult, String pass, String timeUrlCurr, String charset);
	String MakeINIpluginData(int vf, String timeurl, String secret, String url, HttpManager httpRequest);
	String Hash(String algorithm, String timeUrlResult);
	String hashFromHex(String algorithm, String input);
	String Idecrypt(String data, String charset);
	String IdecryptWithGunzip(String data, String charset);
	String RSA_public_encrypt(String cert, String msg);
	String getSerial();
	boolean LoadCert(String certData);
	String MoaSign(String timeUrlResult, String pass) throws Exception;
	String URLEncode(String str);
	String signDataCMS(String signCert, String plain_text, String priv_key);
	String signDataWithVID(String plain_text, String signCert, String priv_key, String is_user_number);
	void setIDNum(String id_number);
	/**
	 * Takes any number of string arguments and returns an int rather than text; envelopVIDNum
	 * below has the same shape.
	 */
	int envelopIdNum(String... param);
	String getVIDInfo();
	String MakeINIpluginData11(String signCert, String cert, String signData, String plainTxt, String urlTxt, HttpManager httpRequestVar);
	String MoaSignHSM(String cert, String signData, String dataValue, String timeUrlResult);
	int envelopVIDNum(String... param);
}
