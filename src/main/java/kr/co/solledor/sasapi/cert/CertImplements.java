package kr.co.solledor.sasapi.cert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DEROutputStream;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.DLSequence;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.pkcs.SignedData;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.RFC4519Style;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.CMSAttributeTableGenerator;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.SignerInfoGenerator;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.spongycastle.crypto.digests.SHA1Digest;
import kr.co.solledor.org.spongycastle.crypto.generators.PKCS5S1ParametersGenerator;
import kr.co.solledor.org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.jcajce.provider.asymmetric.rsa.KeyFactorySpi;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.ECPointUtil;
import kr.co.solledor.org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.jce.spec.ECNamedCurveSpec;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.util.BigIntegers;
import org.spongycastle.util.Store;
import org.spongycastle.util.Strings;
import kr.co.solledor.sasapi.common.Logger;
import kr.co.solledor.sasapi.common.SASEnvironment;
import kr.co.solledor.sasapi.crypt.KISA_SEED_CBC;
import kr.co.solledor.sasapi.crypt.SASSecurData;
import kr.co.solledor.sasapi.crypt.customcipher.ARIACipher;
import kr.co.solledor.sasapi.crypt.customcipher.SASAlgorithm;
import kr.co.solledor.sasapi.http.HttpManager;
import kr.co.solledor.sasapi.pkcs.EncryptedPrivateKeyInfo;
import kr.co.solledor.sasapi.util.Base64;
import kr.co.solledor.sasapi.util.Bytes;
import kr.co.solledor.sasapi.util.Convertor;
import kr.co.solledor.sasapi.util.DeviceInfo;
import kr.co.solledor.sasapi.util.Files;
import kr.co.solledor.sasapi.util.MemoryOutputStream;
import kr.co.solledor.sasapi.util.Rdn;
import kr.co.solledor.sasapi.util.SaltEncoder;
import kr.co.solledor.sasapi.util.StringUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * One instance holds one selected certificate plus the session values derived for it, so fields
 * written by one call (certStore, secretSeed, the channel2 keys, _vidInfo) are read by later calls
 * on the same object, while _isClear is static and therefore shared by every instance.
 */
public class CertImplements implements CertInterface {

	/**
	 * RSA public key taken from the certificate given to LoadCert; rsaEncrypt uses it to wrap the
	 * seed or key that becomes sessionKey, so it stays null until LoadCert succeeds.
	 */
	private PublicKey publicKey = null;
	/**
	 * Sixty-four random bytes created on first use by MakeINIpluginData or MakeINIpluginData11;
	 * its SAS_AL_005 digest supplies encKey and encIv, and Idecrypt derives its own key from the
	 * bitwise complement of these bytes. findCert resets it to null.
	 */
	private byte[] secretSeed = null;
	/**
	 * Base64 of the RSA-wrapped seed or key, broken into 64-character lines; it is computed only
	 * while empty, so every request after the first in one session reuses the same sk value until
	 * findCert clears it.
	 */
	private String  sessionKey = "";
	private byte[]  secretDigest = null;
	/**
	 * SEED-CBC key and IV, taken from bytes 0-15 and 16-31 of secretDigest; the vf 0 path of
	 * MakeINIpluginData overwrites both in place, and the changed values stay for later calls.
	 */
	private byte[]  encKey = null;
	private byte[]  encIv = null;
	
	// --------------------------------------------------
	// private/public key data
	// --------------------------------------------------
	private String _certPath = "";
	/**
	 * Upper-cased drive letter from the device info, or empty; on Windows findCertByRdn adds it as
	 * a CERTDRIVE component so that only a certificate on that drive can match.
	 */
	private String _drive = "";
	/**
	 * Base64 certificate and private key supplied inline through findCert. Only when both are
	 * non-blank do getCertData and getPrivateKeyData decode them; otherwise those methods read
	 * files under _certPath.
	 */
	private String _certificate  = "";	
	private String _privateKey  = "";
	
	// --------------------------------------------------
	// etc
	// --------------------------------------------------
	private String _commonName = "";
	private String _organization = "";
	private String _organizationalUnit = "";
	/**
	 * Expiry filter in yyyyMMdd form (digits only, at most eight) set by findCert; when it is
	 * non-empty, findCertPaths drops every certificate whose notAfter date formats differently.
	 */
	private String _expireDate = "";
	/**
	 * Lowercase hex of an RSA-wrapped SEED key followed by the SEED-encrypted identity block,
	 * written by buildIdNumRequest and buildVidRequest and read back through getVIDInfo.
	 */
	private String _vidInfo = "";
	/**
	 * Identity number used by envelopVIDNum and, when no fourth argument is given, by
	 * envelopIdNum; signDataWithVID resets it to empty.
	 */
	private String _IDNum = "";

	// --------------------------------------------------
	// random seed data
	// --------------------------------------------------
	private byte[] _randomSalt;
	/**
	 * Random values generated once per instance by the constructor. channelEncrypt sends
	 * _randomIv, _randomSalt and _randomToken inside its encrypted plaintext, and channelDecrypt
	 * later uses _randomSalt as the SEED key and _randomIv as the IV, so a reply can be decrypted
	 * only by the instance that sent them.
	 */
	private byte[] _randomIv;
	private byte[] _randomToken;
	
	/**
	 * Charset SignDataGPKI falls back to when its caller passes only two arguments.
	 */
	private String _charset = "UTF-8";

	/**
	 * Single-certificate store rebuilt by loadSignerCertificate on every signing call and added to
	 * each CMS output, so loadSignerCertificate must run before addCertificates.
	 */
	private Store certStore = null;
	
	/**
	 * Static, so shared by all instances: derivePbkdf2KeyWithFlag sets it to false while a
	 * derivation with isc false runs and puts it back to true in finally; getIsClear reports the
	 * current value.
	 */
	private static boolean _isClear = true;

	/**
	 * Maps an upper-cased subject RDN (with ,CERTDRIVE=<letter> appended on Windows) to a HashMap
	 * holding CERT_PATH and CERT_EXPIRED; findCertPaths replaces the map on each scan, and
	 * findCertByRdn searches its keys.
	 */
	private Map certMap = null;
	
	// --------------------------------------------------
	// channel2 private data
	// --------------------------------------------------
	private byte[] channelMacKey = null;
	/**
	 * Handshake state for channel2: channel2Init fills clientRandom, channel2Verify fills
	 * serverRandom and derives both keys, and channel2Encrypt wipes and nulls all four after a
	 * single message.
	 */
	private byte[] channelEncKey = null;
	private byte[] clientRandom = null;
	private byte[] serverRandom = null;
	
	
	/**
	 * Reports whether a PBKDF2 derivation with isc false is running at this moment; see _isClear.
	 */
	public static boolean getIsClear() {
		return _isClear;
	}
	
	/**
	 * Seeds the per-instance random values and makes sure a provider named SAS_SC is registered,
	 * because the signing, digest and certificate-conversion calls below ask for that provider by
	 * name and would throw without it.
	 */
	public CertImplements() {
		
		// Twenty and sixteen random characters turned into bytes with the platform charset;
		// channelDecrypt uses the salt and IV bytes directly as a SEED key and IV, so both must
		// come out as 16 bytes.
		_randomToken  = SaltEncoder.GenRandomString(20).getBytes();
		_randomIv     = SaltEncoder.GenRandomString(16).getBytes();
		_randomSalt   = SaltEncoder.GenRandomString(16).getBytes();
		
		// --------------------------------------------------
		// add BouncyCastle Provider to "SAS_SC"
		// --------------------------------------------------
		Logger.log("SAS Lib Security Provider : SAS_SC");
		// This first check only logs; registration happens in the two blocks below.
		if (Security.getProvider("SAS_SC") != null){
			Logger.log("Security Provider : " + new BouncyCastleProvider().getInfo());
		}
		
		// addProvider appends at the lowest priority; if that still leaves nothing registered as
		// SAS_SC, the next block retries with insertProviderAt position 1, the highest priority.
		if (Security.getProvider("SAS_SC") == null) {
			Logger.log("addProvider SC : SAS_SC");
			Security.addProvider(new BouncyCastleProvider());
		}
		if (Security.getProvider("SAS_SC") == null) {
			Logger.log("insertProvider SC : SAS_SC");
			Security.insertProviderAt(new BouncyCastleProvider(), 1);
		}
		
		Logger.log("Load Security Provider : " +  Security.getProvider("SAS_SC"));
	}
	

	/**
	 * Chooses the certificate later calls will use, from a JSON object whose Korean keys hold the
	 * RDN (이름), expiry (만료일자), drive (드라이브), private key file (개인키파일) and certificate file
	 * (인증서파일). Inline mode needs both file values and returns true at once; otherwise it scans
	 * disk and succeeds only if cn, o and ou are all present and a stored certificate matches the
	 * RDN. Session values are cleared first so a new certificate never reuses an old seed or
	 * sessionKey.
	 */
	@Override
	public boolean findCert(String devInfo) throws ParseException {
		secretSeed = null;
		sessionKey = "";
		secretDigest = null;
		encKey = null;
		encIv = null;
		
		JSONParser parser = new JSONParser();
		JSONObject info   = (JSONObject)parser.parse(devInfo);
		
		String _RDN  = (String)info.get("이름");
		String _exp  = (String)info.get("만료일자");
		this._drive    = (String)info.get("드라이브");
		
		// A blank drive is stored as empty, so findCertByRdn adds no CERTDRIVE component.
		if( isBlank(this._drive) ){
			this._drive = "";
		} else {
			this._drive = this._drive.toUpperCase();
		}
		
		String privateKeyFile  = (String)info.get("개인키파일");
		String certificateFile = (String)info.get("인증서파일");

		// In inline mode _certPath is emptied and the expiry is kept exactly as given; neither
		// certMap nor the cn, o and ou fields are touched.
		if( !isBlank(certificateFile) && !isBlank(privateKeyFile) ){
			_certificate = certificateFile;
			_privateKey  = privateKeyFile;
			_expireDate  = _exp;
			_certPath    = "";
			return true;
		} else {
			_expireDate = "";
			if( !StringUtil.isNull(_exp) ) {
				// Keeps digits only and trims to eight, so an expiry written as year-month-day
				// plus a time of day becomes the yyyyMMdd string findCertPaths compares against.
				_exp = _exp.replaceAll("[^0-9]", "");
				if( _exp.length() > 8 ) {
					_exp = _exp.substring(0, 8);
				}
			}
			// _expireDate must hold the normalised value before logCertPaths runs, because its
			// findCertPaths scan filters on it and rebuilds the certMap that findCertByRdn reads
			// below.
			_expireDate = _exp;
			
			// --------------------------------------------------
			// cert path를 출력합니다.
			// --------------------------------------------------
			logCertPaths();
			
			// --------------------------------------------------
			// set values
			// --------------------------------------------------
			_certPath   = "";
			_commonName   = "";
			_organization   = "";
				
			// --------------------------------------------------
			// set cn, o, ou
			// --------------------------------------------------
			_commonName = extractBetween( _RDN, "cn=", ",");
			_organization = extractBetween( _RDN, "o=", ",");
			_organizationalUnit = extractBetween( _RDN, "ou=", ",");
					
			// With any of the three missing the RDN cannot name a stored certificate, so the
			// lookup is skipped.
			if (    isBlank(_commonName) ||  isBlank(_organization) ||  isBlank(_organizationalUnit) ) {
				return false;
			}
			
			Logger.log("findCert certName   : [" + _RDN + "]");
			Logger.log("findCert cn         : [" + _commonName + "]");
			Logger.log("findCert o          : [" + _organization + "]");
			Logger.log("findCert expiredate : [" + _expireDate + "]");

			// --------------------------------------------------
			// find RDN
			// --------------------------------------------------
			String userRDN = "";
			HashMap oneCert = new HashMap();

			// Returns the matching certMap key, including any CERTDRIVE suffix, or an empty string
			// when nothing matches.
			userRDN = findCertByRdn(_RDN);
			
			this._certPath = "";
			if (!StringUtil.isNull(userRDN)) {
				oneCert = (HashMap) certMap.get(userRDN);
				this._certPath = (String) oneCert.get("CERT_PATH");
			}
			Logger.log("_certPath : " + _certPath);
			// No match leaves _certPath empty, which is reported as failure.
			if (isBlank(_certPath)) {
				return false;
			}
		}
		
		return true;
	}
	
	// --------------------------------------------------
	// 인증서 리스트 조회 함수
	// --------------------------------------------------
	@Override
	public JSONArray getCertListToJson() {
		
		// Lists every certificate path findCertPaths accepts as a JSON object with RDN, Type,
		// User, ExpiryDate, Issuer, SerialNo and Drive. The scan also rebuilds certMap and still
		// honours the _expireDate left by the last findCert, so an earlier lookup can narrow the
		// list. Entries whose SignCert.der cannot be read or parsed are left out.
		String[] out = findCertPaths();
		JSONArray certList = new JSONArray();
		if( out.length == 0 ) {
			return certList;
		} else {

			String _type = "";
			String _expiredDate = "";
			String _issuer = "";
			String _serialNo = "";
			
			String _cn = "";
			int _pos = -1;
			
			for  (int n=0; n<out.length; n++ ) {
				// User is the cn value of the certificate folder's name, the last path segment; a
				// folder name without cn= gives an empty User.
				_pos  = out[n].lastIndexOf(File.separator);
				if( _pos != -1 )
				    _cn   = out[n].substring(_pos+1);
				else
					_cn = out[n];
				
				_cn 	  = extractBetween( _cn, "cn=", ",");
				
				File cert = new File(out[n]);

				// Missing or non-directory paths fall through this empty branch and add nothing.
				if( !cert.exists() || !cert.isDirectory() ){
				}
				else {
					String [] names = cert.list();
					
					String signCert = "";
					
					for( int idx=0; idx<names.length; idx++ ){
						// 전자서명용 서명용 인증서 경로를 얻습니다.
						if(names[idx].equalsIgnoreCase("SignCert.der")){
							signCert = names[idx];
							break;
						} else {
							continue;
						}
					}
					
					
					if(signCert.length() != 0){
						
						String filePath = out[n] + File.separator + signCert;
						
						byte[] certFile = null;
						X509Certificate cert1 = null;

						File filepk = new File(filePath);
						
						try {
							certFile = Files.readBytes(filepk);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						if (certFile == null) {
						} else {
							
							try {
								cert1 = parseCertificate(certFile);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							if( cert1 == null ) continue;
							
					        _issuer = getIssuerName(cert1);
					        _type = getCertPolicyType(cert1);
					        _expiredDate = getExpiryDate(cert1);
					        // Lowercase hex without leading zeros from BigInteger.toString(16),
					        // unlike the zero-padded uppercase form getSerial returns.
					        _serialNo = cert1.getSerialNumber().toString(16);
							
							JSONObject ob = new JSONObject();
							ob.put("RDN", Rdn.unescapeValue(cert1.getSubjectX500Principal().getName()));
							ob.put("Type", _type);
							ob.put("User", _cn);
							ob.put("ExpiryDate", _expiredDate);
							ob.put("Issuer", _issuer);
							ob.put("SerialNo", _serialNo);
							
							// On Windows the first character of the path is the drive letter, for
							// example C for a path under C:\NPKI; on other platforms Drive is
							// empty.
							if( SASEnvironment.getString("_SAS_CONFIG_PLATFORM").equals("_SAS_CONFIG_PLATFORM_WINDOWS") )
							    ob.put("Drive", out[n].substring(0,1).toUpperCase());
							else
								ob.put("Drive", "");

							certList.add(ob);
						}
					}
				}
			}
			
			return certList;
		}
	}

	// --------------------------------------------------
	// 인증서 암호 검증하기 함수
	// --------------------------------------------------
	@Override
	public boolean verifyPassword(String password) {
		// Returns true only when the stored key decrypts with this password and the result parses
		// as a private key, first through KeyFactory SAS_AL_001 and, on InvalidKeySpecException,
		// through parsePrivateKeyInfo. A wrong password shows up either as null from
		// decryptPrivateKeyData or as a parse failure here; the parsed key itself is not kept.
		boolean ret = true;
		
		// 예외  처리를 합니다.
		if( isBlank(password) )
			return false;

		byte[] privateKey = getPrivateKeyData();
		
		// decrypt
		byte[] keySpecBytes = decryptPrivateKeyData(privateKey, password);
		if( keySpecBytes == null ) {
			return false;
		}
		
		try{
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keySpecBytes);
			KeyFactory factory = KeyFactory.getInstance(SASAlgorithm.getName("SAS_AL_001"));
			PrivateKey pk = factory.generatePrivate(keySpec);
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			try {
				PrivateKey pk = parsePrivateKeyInfo(keySpecBytes);
			} catch (Exception e1) {
				ret = false;
				e1.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		
		return ret;
	}

	// --------------------------------------------------
	// 인증서 subject 를 RFC4519 형식으로 얻는 함수
	// --------------------------------------------------
	public String certRDN() {
		// Builds the subject name in RFC 4519 style from the DER-encoded subject, so attribute
		// labels follow that style rather than the provider's own string form; returns null when
		// no certificate is selected or parsing fails.
		byte[] cert = getCertData();
		if (cert == null || cert.length == 0) {
			return null;
		}
		X509Certificate certs = parseCertificate(cert);
		try {
			X500Principal subjectPrincipal = certs.getSubjectX500Principal();
			X500Name name = X500Name.getInstance(RFC4519Style.INSTANCE,
					subjectPrincipal.getEncoded());
			return name.toString();
		} catch (Exception e) {
		}
		return null;
	}
	
	
	// --------------------------------------------------
	// SKSignData 함수
	// --------------------------------------------------
	@Override
	public String SKSignData(String data, String password, String charset) {
		
		// Produces a base64 SignedData (the ContentInfo content, without its outer wrapper) whose
		// signer is a freshly built one-day certificate: the stored certificate's subject as both
		// issuer and subject, its serial and public key, signed with the user's own key. The
		// stored certificate is still what goes into the certificates field through certStore. Any
		// failure, including a wrong password, returns an empty string.
		X509Certificate signerCert = null;
		PrivateKey signerKey = null;
		CMSSignedDataGenerator dataGen;
		try {
			
			Logger.log("SignKorea SignData : ["+data+"]");
			
			signerCert = loadSignerCertificate();
			signerKey = loadPrivateKeyWithPassword(password);

			// let's do the Signing
			CMSProcessableByteArray msg = new CMSProcessableByteArray(data.getBytes(charset));
			
			dataGen = new CMSSignedDataGenerator(); // holds the pkcs7

			JcaSimpleSignerInfoGeneratorBuilder builder = new JcaSimpleSignerInfoGeneratorBuilder().setProvider("SAS_SC");
			// Direct signature: no signed attributes are added, so the SAS_AL_007 signature covers
			// the content bytes themselves.
			builder.setDirectSignature(true);
			
			SignerInfoGenerator sigGen = null;

			// Validity runs from now to the same time tomorrow in the default time zone.
			Calendar cal = Calendar.getInstance();
			Date start_date = cal.getTime();
			cal.add(Calendar.DAY_OF_MONTH, 1);
			Date end_date = cal.getTime();
			
			X500Principal id = signerCert.getSubjectX500Principal();
			JcaX509v3CertificateBuilder v3CertBuilder = new JcaX509v3CertificateBuilder(
				id,
				signerCert.getSerialNumber(),
				start_date,
				end_date,
				signerCert.getSubjectX500Principal(),
				signerCert.getPublicKey()
			);
			
			JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
			// The extensions mark the built certificate as an end entity, limit it to digital
			// signature and key encipherment (critical), and tie its subject and authority key
			// identifiers to the stored certificate's key.
			v3CertBuilder.addExtension(
				Extension.basicConstraints, false, new BasicConstraints(false)
			);
			v3CertBuilder.addExtension(
				Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment)
			);			
			v3CertBuilder.addExtension(
				Extension.subjectKeyIdentifier, false, extUtils.createSubjectKeyIdentifier(signerCert.getPublicKey())
			);
			v3CertBuilder.addExtension(
				Extension.authorityKeyIdentifier, false, extUtils.createAuthorityKeyIdentifier(signerCert)
			);
			
			// The same SAS_AL_007 algorithm signs the built certificate here and the content
			// below.
			ContentSigner contentSigner = new JcaContentSignerBuilder(SASAlgorithm.getName("SAS_AL_007")).setProvider("SAS_SC").build(signerKey);
			X509CertificateHolder bcCert = v3CertBuilder.build(contentSigner);
			X509Certificate bcX509Cert = new JcaX509CertificateConverter().setProvider("SAS_SC").getCertificate(bcCert);
			
			sigGen = builder.build(SASAlgorithm.getName("SAS_AL_007"), signerKey, bcX509Cert);

			dataGen.addCertificates(certStore);
			dataGen.addSignerInfoGenerator(sigGen);
			
			CMSSignedData sigData = dataGen.generate(msg, true);
			// Takes the SignedData out of its ContentInfo; reencodeDer then rewrites it as
			// definite-length DER before base64 encoding.
			ASN1Encodable sigDataContent = sigData.toASN1Structure().getContent();
			byte[] sigEncoded = reencodeDer(SignedData.getInstance(sigDataContent).getEncoded());
			
			return new String(Base64.encode(sigEncoded));

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		}
		return "";
	}

	// --------------------------------------------------
	// SignDataGPKI 함수
	// --------------------------------------------------
	@Override
	public String SignDataGPKI(String... param) {
		// param[0] is the data, param[1] the password and the optional param[2] the charset,
		// otherwise _charset; these reads sit outside the try, so fewer than two arguments throws
		// instead of returning empty. The output is the base64 SignedData body, with signing-time
		// and message-digest attributes supplied by createSignerInfoGenerator using the current
		// time.
		String data = param[0];
		String password = param[1];  
		
		String charset = _charset;
		if( param.length == 3 ) {
			charset = param[2];
		}
		
		X509Certificate signerCert = null;
		PrivateKey signerKey = null;
		CMSSignedDataGenerator dataGen;
		try {
			
			Logger.log("SignData : ["+data+"]");
			
			signerCert = loadSignerCertificate();
			signerKey = loadPrivateKeyWithPassword(password);

			// let's do the Signing
			CMSProcessableByteArray msg = new CMSProcessableByteArray(data.getBytes(charset));
			
			dataGen = new CMSSignedDataGenerator(); // holds the pkcs7

			JcaSimpleSignerInfoGeneratorBuilder  builder = new JcaSimpleSignerInfoGeneratorBuilder().setProvider("SAS_SC");
			
			SignerInfoGenerator sigGen = builder.build(SASAlgorithm.getName("SAS_AL_007"), signerKey, signerCert);
			
			// The digest is computed separately with SAS_AL_005 over the same bytes as msg, so
			// data and charset must match those used for msg or the messageDigest attribute will
			// not agree with the content.
			sigGen = createSignerInfoGenerator(sigGen, SASAlgorithm.getName("SAS_AL_005"), data.getBytes(charset), null);

			dataGen.addCertificates(certStore);
			dataGen.addSignerInfoGenerator(sigGen);
			
			CMSSignedData sigData = dataGen.generate(msg, true);
			ASN1Encodable sigDataContent = sigData.toASN1Structure().getContent();
			byte[] sigEncoded = reencodeDer(SignedData.getInstance(sigDataContent).getEncoded());
			
			return new String(Base64.encode(sigEncoded));

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		}
		return "";
	}
	
	// --------------------------------------------------
	// SignDataWithEncryptedVidRandom 함수
	// --------------------------------------------------
	@Override
	public String SignDataWithEncryptedVidRandom(String data, String password, String charset) {
		
		// Signs data as a full ContentInfo and then, through appendSignedData, appends a block
		// carrying the VID random encrypted under a key derived from a GMT timestamp. The
		// timestamp is the first 14 characters of data read as yyyyMMddHHmmss in Asia/Seoul time,
		// or the current time if that fails, and it serves both as the signing time and as the
		// nonce for getEncryptedVidRandom.
		X509Certificate signerCert = null;
		PrivateKey signerKey = null;
		try {
			
			Logger.log("--------------------------------");
			Logger.log("SignDataWithEncryptedVidRandom : ["+data+"]");
			Logger.log("--------------------------------");
			
			signerCert = loadSignerCertificate();
			signerKey = loadPrivateKeyWithPassword(password);

			// let's do the Signing
			CMSProcessableByteArray msg = new CMSProcessableByteArray(data.getBytes(charset));

			// Changes the JVM-wide default time zone, which also affects every later
			// SimpleDateFormat and Calendar in the process, including getExpiryDate's output; the
			// parse below depends on it to read the server time as Seoul time.
			TimeZone.setDefault (TimeZone.getTimeZone ("Asia/Seoul"));

			Date serverDate = null;

			// 받은 서버 DateTime
			if(data != null && data.length() >= 14) {
				String receiveDate = data.substring(0, 14);
				SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMMddHHmmss");
				try {
					serverDate = sdf.parse(receiveDate);
				} catch (java.text.ParseException e) {
					serverDate = null;
				}
			}

			Calendar timeUrlCal = Calendar.getInstance();
			
			TimeZone timeUrlTimezone = TimeZone.getTimeZone ("GMT+00:00");
			Date timeUrlCurrDate = timeUrlCal.getTime();
			
			if(serverDate != null) {
				timeUrlCurrDate = serverDate;
			}
			
			// Seoul is nine hours ahead of GMT, so a server time of 09:30:00 is formatted with
			// hour 00, minute 30 and second 00, followed by Z.
			SimpleDateFormat sdfTimeUrlCurr = new SimpleDateFormat("yyMMddHHmmss'Z'");
			sdfTimeUrlCurr.setTimeZone(timeUrlTimezone);
			
			String fNonce = sdfTimeUrlCurr.format(timeUrlCurrDate);
			
			
			Logger.log("-----------------------------");
			Logger.log("nonce : " + fNonce);
			Logger.log("-----------------------------");			

			// SignerInfoGenerator 생성
			CMSSignedDataGenerator m_dataGen = new CMSSignedDataGenerator();
			SignerInfoGenerator m_sigGen = new JcaSimpleSignerInfoGeneratorBuilder().setProvider("SAS_SC").build(SASAlgorithm.getName("SAS_AL_007"), signerKey, signerCert);
			m_sigGen =  createSignerInfoGenerator(m_sigGen, SASAlgorithm.getName("SAS_AL_005"), data.getBytes(charset), timeUrlCurrDate);
			
			// 서명할 데이터 추가
			m_dataGen.addSignerInfoGenerator(m_sigGen);
			m_dataGen.addCertificates(certStore);
			
			CMSSignedData m_sigData = m_dataGen.generate(msg, true);
			// Unlike SignDataGPKI the whole ContentInfo is kept, because appendSignedData expects
			// the outer SEQUENCE, the content-type OID and the [0] wrapper at fixed offsets.
			byte[] sigEncoded = reencodeDer(m_sigData.getEncoded());
			
			// extension 값에 추가될 VID 값을 암호화 한다.
			String enVid = this.getEncryptedVidRandom(fNonce, password);

			byte[] vidByte = Base64.decode(enVid);
			String noRep = Bytes.bytesToHexString(vidByte);
			
			// 서명값에 VID 붙여주기
			String a1Val      = "A131302F06092B06010401B76E030131220420";
			String noRepVidVal = a1Val + noRep;
			
			// appendSignedData returns null when the DER does not have the two-byte length forms
			// it expects.
			byte[] resultSig = appendSignedData(sigEncoded, Bytes.hexStringToBytes(noRepVidVal));
			return new String(Base64.encode(resultSig));

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		}
		return "";
	}

	// --------------------------------------------------
	// SignDataWithYessign_hashcontent 함수
	// --------------------------------------------------
	@Override
	public String SignDataWithYessign_hashcontent(String data, String password, String charset) {
		
		// Signs data like SignDataWithEncryptedVidRandom, but with the current time as signing
		// time and without changing the default time zone; the GMT nonce is only logged. The
		// appended block carries the plain VID random from getVidRandom together with 13
		// characters taken from data.
		X509Certificate signerCert = null;
		PrivateKey signerKey = null;
		try {
			
			Logger.log("--------------------------------");
			Logger.log("SignDataWithEncryptedVidRandom2 : ["+data+"]");
			Logger.log("--------------------------------");
			
			signerCert = loadSignerCertificate();
			signerKey = loadPrivateKeyWithPassword(password);

			// let's do the Signing
			CMSProcessableByteArray msg = new CMSProcessableByteArray(data.getBytes(charset));

			Date serverDate = null;

			// 받은 서버 DateTime
			if(data != null && data.length() >= 14) {
				String receiveDate = data.substring(0, 14);
				SimpleDateFormat sdfServerDt = new SimpleDateFormat ("yyyyMMddHHmmss");
				try {
					serverDate = sdfServerDt.parse(receiveDate);
				} catch (java.text.ParseException e) {
					serverDate = null;
				}
			}

			Calendar timeUrlCal = Calendar.getInstance();
			
			TimeZone timeUrlTimezone = TimeZone.getTimeZone ("GMT+00:00");
			Date timeUrlCurrDate = timeUrlCal.getTime();
			
			if(serverDate != null) {
				timeUrlCurrDate = serverDate;
			}
			
			SimpleDateFormat sdfTimeUrlCurr = new SimpleDateFormat("yyMMddHHmmss'Z'");
			sdfTimeUrlCurr.setTimeZone(timeUrlTimezone);
			
			String fNonce = sdfTimeUrlCurr.format(timeUrlCurrDate);
			
			
			Logger.log("-----------------------------");
			Logger.log("nonce : " + fNonce);
			Logger.log("-----------------------------");

			// SignerInfoGenerator 생성
			CMSSignedDataGenerator m_dataGen = new CMSSignedDataGenerator();
			SignerInfoGenerator m_sigGen = new JcaSimpleSignerInfoGeneratorBuilder().setProvider("SAS_SC").build(SASAlgorithm.getName("SAS_AL_007"), signerKey, signerCert);
			m_sigGen =  createSignerInfoGenerator(m_sigGen, SASAlgorithm.getName("SAS_AL_005"), data.getBytes(charset), null);
			
			// 서명할 데이터 추가
			m_dataGen.addSignerInfoGenerator(m_sigGen);
			m_dataGen.addCertificates(certStore);
			
			CMSSignedData m_sigData = m_dataGen.generate(msg, true);
			byte[] sigEncoded = reencodeDer(m_sigData.getEncoded());
			
			String enVid = this.getVidRandom(password);

			byte[] vidByte = Base64.decode(enVid);
			// data 의 9~21번째 문자 13자리, 없으면 0으로 채웁니다.
			String phnNo = "0000000000000";
			// phnNo is the characters at indexes 8 through 20 of data, the 13 characters after an
			// eight-character lead; data shorter than 21 characters keeps 13 zeros.
			if(data != null && data.length() >= 21) {
				phnNo = data.substring(8, 21);
			}

			
			String a1Val = "a139303706092a831a8c9a45010a01312a04283026130d";
			
			// Concatenated in this order: fixed prefix, hex of the phnNo bytes in the platform
			// charset, the fixed 031500 marker also used in buildIdNumRequest, then the VID bytes.
			String noRep = Bytes.bytesToHexString(phnNo.getBytes()) + "031500" + Bytes.bytesToHexString(vidByte);
			
			String noRepVidVal = a1Val + noRep;
			
			byte[] resultSig = appendSignedData(sigEncoded, Bytes.hexStringToBytes(noRepVidVal));
			
			return new String(Base64.encode(resultSig));

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		}
		return "";
	}
	
	// --------------------------------------------------
	// makeEnvelopedData 함수
	// --------------------------------------------------
	@Override
	public String makeEnvelopedData(String der, String plainTxt) throws Exception {
		// Encrypts the base64-decoded plainTxt (so the caller passes base64, not text) with a
		// random 16-byte SEED key and IV, wraps that key with SAS_AL_023 under the public key of
		// the base64 certificate der, and has SASASN1SP assemble the structure. Returns base64, or
		// null on any failure even though the signature declares Exception.
		String result = null;
		try {
			X509Certificate signerCert = parseCertificate(Base64.decode(der));
			byte[] key = generateRandomBytes16();
			byte[] iv = generateRandomBytes16();
			byte[] toEncrypt = Base64.decode(plainTxt);
			byte[] encrypted = KISA_SEED_CBC.SEED_CBC_Encrypt(key, iv, toEncrypt, 0, toEncrypt.length);
			PublicKey pub = signerCert.getPublicKey();
			Cipher oaepFromAlgID = Cipher.getInstance(SASAlgorithm.getName("SAS_AL_023"));
			oaepFromAlgID.init(Cipher.ENCRYPT_MODE, pub);
			byte[] encryptedKey = oaepFromAlgID.doFinal(key);
			byte[] envelopedDataResults = SASASN1SP.getGPKIEnvelopedData(signerCert, iv, encrypted, encryptedKey);
			result = new String(Base64.encode(envelopedDataResults));
		} catch (Exception e) {
			e.printStackTrace();
			result=null;
		}
		return result;
	}
	
	// --------------------------------------------------
	// channelEncrypt 함수
	// --------------------------------------------------
	@Override
	public String channelEncrypt(int channelType, String swXML, String der, String timeUrlResult) {
		// Builds the plaintext swXML, _randomIv, _randomSalt, _randomToken, eight zero bytes,
		// timeUrlResult; with a 100-byte swXML and 16, 16 and 20 random bytes the IV starts at
		// offset 100, the salt at 116, the token at 132, the zeros at 152 and the time at 160. It
		// is SEED-CBC encrypted with a fresh key that is RSA-wrapped for the certificate der:
		// channelType 2 selects SAS_AL_023, any other value SAS_AL_017. Returns base64 or null.
		String encryptedEnvelopedData = null;
		
		try {
			X509Certificate signerCert = parseCertificate(Base64.decode(der));
			byte[] key = generateRandomBytes16();
			byte[] iv = generateRandomBytes16();
			
			// 암호화 만들기
			byte[] channelInputByte = swXML.getBytes();
			
			byte[] channelTimeUrlResultByte = timeUrlResult.getBytes();
			byte[] channelNullByte = new byte[8];
			
			byte[] channelInputData = new byte[channelInputByte.length + _randomIv.length + _randomSalt.length + _randomToken.length + channelNullByte.length + channelTimeUrlResultByte.length];
			
			System.arraycopy(channelInputByte, 0, channelInputData, 0, channelInputByte.length);
			System.arraycopy(_randomIv, 0, channelInputData, channelInputByte.length, _randomIv.length);
			System.arraycopy(_randomSalt, 0, channelInputData, channelInputByte.length+ _randomIv.length, _randomSalt.length);
			System.arraycopy(_randomToken, 0, channelInputData, channelInputByte.length + _randomIv.length + _randomSalt.length, _randomToken.length);

			// 8 byte 의 0 과 서버 시간 결과를 붙입니다.
			System.arraycopy(channelNullByte, 0, channelInputData, channelInputByte.length + _randomIv.length + _randomSalt.length + _randomToken.length, channelNullByte.length);
			System.arraycopy(channelTimeUrlResultByte, 0, channelInputData, channelInputByte.length + _randomIv.length + _randomSalt.length + _randomToken.length  + channelNullByte.length, channelTimeUrlResultByte.length);

			byte[] encrypted = KISA_SEED_CBC.SEED_CBC_Encrypt(key, iv, channelInputData, 0, channelInputData.length);
			PublicKey pub = signerCert.getPublicKey();
			
			Cipher oaepFromAlgID;
			if( channelType == 2 )
				oaepFromAlgID = Cipher.getInstance(SASAlgorithm.getName("SAS_AL_023"));
			else
				oaepFromAlgID = Cipher.getInstance(SASAlgorithm.getName("SAS_AL_017"));

			oaepFromAlgID.init(Cipher.ENCRYPT_MODE, pub);
			byte[] encryptedKey = oaepFromAlgID.doFinal(key);
			
			byte[] envelopedDataResults = SASASN1SP.getPKCS7EnvelopedData(channelType, signerCert, iv, encrypted, encryptedKey);
			encryptedEnvelopedData = new String(Base64.encode(envelopedDataResults));
		
		} catch (Exception e) {
			e.printStackTrace();
			encryptedEnvelopedData = null;
		}
		
		return encryptedEnvelopedData;
	}
	
	// --------------------------------------------------
	// channelDecrypt 함수
	// --------------------------------------------------
	@Override
	public String channelDecrypt(String data) {
		// Reads a big-endian ciphertext length from bytes 20-23 and the ciphertext from offset 24,
		// then SEED-CBC decrypts it with _randomSalt as key and _randomIv as IV, the values this
		// instance sent in channelEncrypt. Bytes 20-23 of 00 00 01 00 give 256 bytes copied from
		// offsets 24-279. Returns the text in the platform charset, or null on failure.
		String result = null;
		try {
			byte[] plainGPKIByte = Base64.decode(data);
			// The four shifted bytes never overlap, so XOR combines them here exactly as OR would.
			byte[] encryptedGPKIByte = new byte[(plainGPKIByte[20] & 0xFF) << 24 ^ (plainGPKIByte[21] & 0xFF) << 16 ^ (plainGPKIByte[22] & 0xFF) << 8 ^ plainGPKIByte[23] & 0xFF];
			System.arraycopy(plainGPKIByte, 24, encryptedGPKIByte, 0, encryptedGPKIByte.length);

			byte[] key = _randomSalt;
			byte[] iv = _randomIv;
			byte[] decrypted = KISA_SEED_CBC.SEED_CBC_Decrypt(key, iv, encryptedGPKIByte, 0, encryptedGPKIByte.length);
			result = new String(decrypted);
		} catch (Exception e) {
			e.printStackTrace();
			result= null;
		}
		return result;
	}

	// --------------------------------------------------
	// getPublicKey 함수
	// --------------------------------------------------
	@Override
	public String getPublicKey() {
		// Returns the whole selected certificate as base64 DER, not only its key, or an empty
		// string when none can be parsed; MoaSign and MakeINIpluginData wrap this into PEM.
		String result = "";
		try {
			X509Certificate signerCert = parseCertificate(getCertData());
			if (isBlank(signerCert)) {
				return result;
			}
			result = new String(Base64.encode(signerCert.getEncoded()));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		}

		return result;
	}
	
	// --------------------------------------------------
	// sign 함수
	// --------------------------------------------------
	@Override
	public String sign(String data, String password) {
		// Signs the string's platform-charset bytes; see sign(byte[], String).
		return sign(data.getBytes(), password);
	}
		
	// --------------------------------------------------
	// SignData 함수
	// --------------------------------------------------
	@Override
	public String SignData(String data, String password, String charset) {
		
		// Returns a base64 full ContentInfo whose signed attributes come from
		// CmsSignedAttributeWrapper layered over the builder's default table generator;
		// certificate and key come from the current selection and password, and any failure
		// returns an empty string.
		X509Certificate signerCert = null;
		PrivateKey signerKey = null;
		CMSSignedDataGenerator dataGen;
		try {
			
			Logger.log("SignData : ["+data+"]");
			
			signerCert = loadSignerCertificate();
			signerKey = loadPrivateKeyWithPassword(password);

			// let's do the Signing
			CMSProcessableByteArray msg = new CMSProcessableByteArray(data.getBytes(charset));
			
			dataGen = new CMSSignedDataGenerator(); // holds the pkcs7

			JcaSimpleSignerInfoGeneratorBuilder  builder = new JcaSimpleSignerInfoGeneratorBuilder().setProvider("SAS_SC");
			
			SignerInfoGenerator sigGen = builder.build(SASAlgorithm.getName("SAS_AL_007"), signerKey, signerCert);
			
			CMSAttributeTableGenerator original = sigGen.getSignedAttributeTableGenerator();
			CMSAttributeTableGenerator appendix = new CmsSignedAttributeWrapper(original);
			SignerInfoGenerator appendSig = new SignerInfoGenerator(sigGen,appendix,sigGen.getUnsignedAttributeTableGenerator());

			dataGen.addSignerInfoGenerator(appendSig);
			dataGen.addCertificates(certStore);
			
			CMSSignedData sigData = dataGen.generate(msg, true);
			byte[] sigEncoded = reencodeDer(sigData.getEncoded());
			
			return new String(Base64.encode(sigEncoded));

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		}
		return "";
	}
	
	// --------------------------------------------------
	// GetVidRandom 함수
	// --------------------------------------------------
	@Override
	public String getVidRandom(String password) throws Exception {
		// Extracts a 20-byte value from the decrypted PKCS#8 key and returns it as base64, or an
		// empty string when the password is null or empty or decryption fails; other exceptions
		// propagate. If the fixed hex marker occurs in the uppercase hex of the key after position
		// 0, the 40 hex characters following it are taken; otherwise the PrivateKeyInfo attributes
		// are walked.
		Logger.log("getVidRandom start");

		if (StringUtil.isNull(password)) {
			Logger.log("getVidRandom end : [" + "]");
			return "";
		}

		try {
			byte[] priKeyData  = this.getPrivateKeyData();

			Logger.log("getVidRandom priKeyData : [" + (priKeyData == null ? null : priKeyData.length + " bytes") + "]");

			byte[] keySpecBytes = decryptPrivateKeyData(priKeyData, password);		
			
			if( keySpecBytes == null ) {
				Logger.log("getVidRandom end : [" + "]");
				return "";
			}
			
			String vidRandom = "";
			
			// decrypt
			String pkHex = Bytes.bytesToHexString(keySpecBytes).toUpperCase();

			// Fixed marker searched in the key's hex; it is upper-cased to match pkHex, which is
			// upper-cased as well.
			String vidoid = "060a2a831a8c9a440a0101033117031500".toUpperCase();
			Logger.log("getVidRandom vidoid : [" + vidoid + "]");

			int result = pkHex.indexOf(vidoid);
			Logger.log("getVidRandom pkHex.indexOf() : [" + result + "]");
			
			// An index of 0 also takes the ASN.1 path, since the test is <= 0.
			if (result <= 0) {
				PrivateKeyInfo pki = PrivateKeyInfo.getInstance(keySpecBytes);
				
				String oid = "";
				
			    // Inside each attribute SEQUENCE the last OID seen is remembered, and a SET that
			    // follows a non-empty OID supplies its first element as a BIT STRING; a later SET
			    // overwrites an earlier result, so the last such attribute wins.
			    Enumeration objs = pki.getAttributes().getObjects();
			    while(objs.hasMoreElements()) {
			        Object obj = objs.nextElement();

			        if( obj instanceof DERSequence ) {
			        	
			            Enumeration objs2 = ((DERSequence)obj).getObjects();

			            while(objs2.hasMoreElements()) {
			                Object obj2 = objs2.nextElement();
			                
			                if( obj2 instanceof ASN1ObjectIdentifier ) {

			                    ASN1ObjectIdentifier objOid = (ASN1ObjectIdentifier) obj2;
			                    
			                    oid = objOid.getId();
			                    
			                	Logger.log("PrivateKey Oid [" + objOid.getId() + "]");
			                }
			                else if( obj2 instanceof DERSet ) {
			                    if( StringUtil.isNull(oid) ) {
			                    	continue;
			                    }
			                	
			                    DERSet ds = (DERSet) obj2;
			            		ASN1Encodable enc = ds.getObjectAt(0);
			            		
			            		// A first element that is not a DERBitString throws
			            		// ClassCastException, which reaches the caller.
			            		DERBitString vidHex = (DERBitString) enc;
			            		vidRandom = new String(Base64.encode(vidHex.getOctets()));
			    			    
				                Logger.log("getVidRandom vidHex To-Be");
			                }
			            }
			        }
			    }				
			} else {
				// Forty hex characters are 20 bytes; a key with fewer than 40 characters after the
				// marker throws StringIndexOutOfBoundsException.
				String vidHex = pkHex.substring( result + vidoid.length(), result + vidoid.length() + 40);
				Logger.log("getVidRandom vidHex As-Is");

				byte[] vid   = Bytes.hexStringToBytes(vidHex);
				vidRandom = new String(Base64.encode(vid));			
			}
			
			Logger.log("getVidRandom end");
			
			return vidRandom;
		} catch (Exception e) {
			throw e;
		} finally {
		}
	}
	
	// --------------------------------------------------
	// getEncryptedVidRandom 함수
	// --------------------------------------------------
	@Override
	public String getEncryptedVidRandom(String timeurl, String pass) throws Exception {
		// Hashes timeurl three times with SAS_AL_005, d1 = H(timeurl), d2 = H(d1), d3 = H(d2),
		// takes key = d3[0..15] and IV = d3[16..31], and SEED-CBC encrypts the raw VID bytes from
		// getVidRandom. The digest must be at least 32 bytes long. digest() resets the
		// MessageDigest, so each update starts from an empty state, and a receiver needs the same
		// timeurl string to rebuild key and IV.
		MessageDigest messageDigest = MessageDigest.getInstance(SASAlgorithm.getName("SAS_AL_005"));
		
		messageDigest.update(timeurl.getBytes(), 0, timeurl.getBytes().length);
		byte[] digest = messageDigest.digest();
		
		messageDigest.update(digest,0,digest.length);
		byte[] digest2 = messageDigest.digest();
		
		messageDigest.update(digest2,0,digest2.length);
		digest = messageDigest.digest();
		
		byte[] key = new byte[16];
		byte[] iv = new byte[16];
		
		System.arraycopy(digest, 0, key, 0, 16);
		System.arraycopy(digest, 16, iv, 0, 16);
		
		String vid = this.getVidRandom(pass);
		byte[] vidByte = Base64.decode(vid);
		
		byte[] enVidByte = KISA_SEED_CBC.SEED_CBC_Encrypt( key, iv, vidByte, 0, vidByte.length );
		return new String(Base64.encode(enVidByte));
	}
	
	// --------------------------------------------------
	// SignDataWithEncryptedVidRandomReplayAttack 함수
	// --------------------------------------------------
	@Override
	public String SignDataWithEncryptedVidRandomReplayAttack(String timeUrlResult, String pass, String timeUrlCurr, String charset) {
		// Same signing and nonce steps as SignDataWithEncryptedVidRandom, with timeUrlResult as
		// both the signed content and the timestamp source, then appends two blocks: the encrypted
		// VID under one fixed prefix, and timeUrlCurr SEED-encrypted under a second fixed prefix.
		// Both encryptions use the triple-hash key and IV derived from sysDateTime.
		X509Certificate signerCert = null;
		PrivateKey signerKey = null;
		try {
			
			Logger.log("--------------------------------");
			Logger.log("SignDataWithEncryptedVidRandomReplayAttack : ["+timeUrlResult+"]");
			Logger.log("--------------------------------");
			
			signerCert = loadSignerCertificate();
			signerKey = loadPrivateKeyWithPassword(pass);

			// let's do the Signing
			CMSProcessableByteArray msg = new CMSProcessableByteArray(timeUrlResult.getBytes(charset));

			// JVM-wide default time zone change, as in SignDataWithEncryptedVidRandom.
			TimeZone.setDefault (TimeZone.getTimeZone ("Asia/Seoul"));

			Date serverDate = null;

			// 받은 서버 DateTime
			if(timeUrlResult != null && timeUrlResult.length() >= 14) {
				String receiveDate = timeUrlResult.substring(0, 14);
				SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMMddHHmmss");
				try {
					serverDate = sdf.parse(receiveDate);
				} catch (java.text.ParseException e) {
					serverDate = null;
				}
			}

			Calendar timeUrlCal = Calendar.getInstance();
			
			TimeZone timeUrlTimezone = TimeZone.getTimeZone ("GMT+00:00");
			Date timeUrlCurrDate = timeUrlCal.getTime();
			
			if(serverDate != null) {
				timeUrlCurrDate = serverDate;
			}
			
			SimpleDateFormat sdfTimeUrlCurr = new SimpleDateFormat("yyMMddHHmmss'Z'");
			sdfTimeUrlCurr.setTimeZone(timeUrlTimezone);
			
			String sysDateTime = sdfTimeUrlCurr.format(timeUrlCurrDate);

			
			Logger.log("-----------------------------");
			Logger.log("sysDateTime : " + sysDateTime);
			Logger.log("-----------------------------");			

			// SignerInfoGenerator 생성
			CMSSignedDataGenerator m_dataGen = new CMSSignedDataGenerator();
			SignerInfoGenerator m_sigGen = new JcaSimpleSignerInfoGeneratorBuilder().setProvider("SAS_SC").build(SASAlgorithm.getName("SAS_AL_007"), signerKey, signerCert);
			m_sigGen =  createSignerInfoGenerator(m_sigGen, SASAlgorithm.getName("SAS_AL_005"), timeUrlResult.getBytes(charset), timeUrlCurrDate);
			
			// 서명할 데이터 추가
			m_dataGen.addSignerInfoGenerator(m_sigGen);
			m_dataGen.addCertificates(certStore);
			
			CMSSignedData m_sigData = m_dataGen.generate(msg, true);
			byte[] sigEncoded = reencodeDer(m_sigData.getEncoded());
			
			// extension 값에 추가될 VID 값을 암호화 한다.
			String enVid = this.getEncryptedVidRandom(sysDateTime, pass);
						
			// extension 값에 추가될 timeUrlCurr 값을 암호화 한다.
			MessageDigest messageDigest = MessageDigest.getInstance(SASAlgorithm.getName("SAS_AL_005"));
			
			// Repeats the derivation inside getEncryptedVidRandom, so the timeUrlCurr ciphertext
			// uses exactly the key and IV that protect the VID.
			messageDigest.update(sysDateTime.getBytes(), 0, sysDateTime.getBytes().length);
			byte[] digest = messageDigest.digest();
			
			messageDigest.update(digest,0,digest.length);
			byte[] digest2 = messageDigest.digest();
			
			messageDigest.update(digest2,0,digest2.length);
			digest = messageDigest.digest();
			
			byte[] key = new byte[16];
			byte[] iv = new byte[16];
			
			System.arraycopy(digest, 0, key, 0, 16);
			System.arraycopy(digest, 16, iv, 0, 16);
						
			byte[] conVidByte = timeUrlCurr.getBytes();
			
			byte[] enConVidByte = KISA_SEED_CBC.SEED_CBC_Encrypt( key, iv, conVidByte, 0, conVidByte.length );	
			
			String enConVid = Bytes.bytesToHexString(enConVidByte);
			
			// 서명값에 VID 붙여주기
			String noRep = Bytes.bytesToHexString(Base64.decode(enVid));
			String a1Val = "A18192302F06092B06010401B76E030131220420";
			String noRepVidVal = a1Val + noRep;
			String resultSigVal = "305F06092B06010401B76E040131520450";
			// Appended order: first prefix, encrypted VID, second prefix, encrypted timeUrlCurr;
			// appendSignedData adds the total size to every enclosing length.
			String totalAppend =  noRepVidVal +resultSigVal + enConVid;
			byte[] resultSig = appendSignedData(sigEncoded, Bytes.hexStringToBytes(totalAppend));
			
			return new String(Base64.encode(resultSig));

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		}
		return "";
	}

	
	// --------------------------------------------------
	// MakeINIpluginData 함수
	// --------------------------------------------------
	@Override
	public String MakeINIpluginData(int vf,
			String timeurl,
			String secret,
			String url,
			HttpManager httpRequest
			) {
		// Builds a query string of vf, sk, cc, sg, alg, dt, er, ts, kecc and iver. vf 0 encrypts
		// timeurl under a random key and a fixed IV; vf 10 puts the body fetched from url in front
		// of timeurl and encrypts that body into ts; vf 11 encrypts the body into ts and adds the
		// PEM certificate, a raw signature of timeurl with secret as password, and the encrypted
		// VID. Only these three values set data; any other vf, like any failure, ends in the catch
		// and returns an empty string.
		Logger.log("CertManager3::MakeINIpluginData");
		String er = "";
		String sg = "";
		// Fixed base64 algorithm descriptor sent as alg for vf 10 and 11; vf 0 replaces it with
		// the SAS_AL_025 name.
		String alg = "c3ltOlNFRUQtQ0JDO2t4OlJTQTE1O2t4aDpTSEEyNTY7c2c6UlNBMTU7c2doOlNIQTI1Ng==";
		String cc = "";
		String dt = timeurl;
		String sk = "";
		String ts = "";
		String kecc = "";
		String iver = "100";
		try {
			
			byte[] body = url.getBytes();
			// The seed and the encKey and encIv derived from it are made once per session and
			// reused until findCert clears secretSeed.
			if(secretSeed == null){
				secretSeed = new byte[64];
				SecureRandom random = new SecureRandom();
				random.nextBytes(secretSeed);
				
				MessageDigest messageDigest = MessageDigest.getInstance(SASAlgorithm.getName("SAS_AL_005"));
				messageDigest.update(secretSeed, 0, secretSeed.length);
				secretDigest = messageDigest.digest();
				
				encKey = new byte[16];
				encIv = new byte[16];
				
				System.arraycopy(secretDigest, 0, encKey, 0, 16);
				System.arraycopy(secretDigest, 16, encIv, 0, 16);
			}
			
			if( vf == 0 ) {
				
				alg = SASAlgorithm.getName("SAS_AL_025");
				
				// random encKey
				SecureRandom random = new SecureRandom();
				// A random encKey is drawn only while sessionKey is empty, so the key wrapped into
				// sk stays the one used for every later dt; the IV is then overwritten with a
				// fixed 16-byte ASCII value, which also changes the shared encIv for later calls.
				if( sessionKey.length() == 0 ) random.nextBytes(encKey);
				
				// fixed encIv
				encIv[0] = 'I';
				encIv[1] = 'N';
				encIv[2] = 'I';
				encIv[3] = 'T';
				
				encIv[4] = 'E';
				encIv[5] = 'C';
				encIv[6] = 'H';
				encIv[7] = ' ';
				
				encIv[8] = 'P';
				encIv[9] = 'L';
				encIv[10] = 'U';
				encIv[11] = 'G';
				
				encIv[12] = 'I';
				encIv[13] = 'N';
				encIv[14] = '.';
				encIv[15] = '.';
				
				// For vf 0 the RSA-wrapped value is encKey itself, while vf 10 and 11 wrap the
				// 64-byte seed; publicKey must have been set by LoadCert, or the wrap throws and
				// the method returns empty.
				if( (secretSeed != null) && (sessionKey.length() == 0) ) {
					sessionKey = new String(Base64.encode(rsaEncrypt(publicKey, encKey)));
					sessionKey = wrapBase64Lines(sessionKey);
				}
			} else if ( vf == 10 ) {
				// Fetches url through HttpManager, base64-decodes the response into body, and
				// places its text before the original timeurl as __INIts__=<body>&<timeurl>; an
				// unreachable url leaves an empty response.
				body = Base64.decode(getValueFromTimeUrl(url, httpRequest));
				dt = "__INIts__=" + new String(body) + "&" + dt;
				
				if( (secretSeed != null) && (sessionKey.length() == 0) ) {
					sessionKey = new String(Base64.encode(rsaEncrypt(publicKey, secretSeed)));
					sessionKey = wrapBase64Lines(sessionKey);
				}
			} else if ( vf == 11 ) {
				// Here body is used only for ts; dt keeps the plain timeurl, which is also what sg
				// signs.
				body = Base64.decode(getValueFromTimeUrl(url, httpRequest));

				// pem
				cc = "-----BEGIN CERTIFICATE-----\n" + wrapBase64Lines(getPublicKey()) + "\n-----END CERTIFICATE-----\n";

				sg = sign(dt.getBytes(), secret);

				// er is the VID random SEED-encrypted with the current session encKey and encIv.
				byte [] vidRandomBytes = Base64.decode(getVidRandom(secret));
				er = new String(Base64.encode(
						KISA_SEED_CBC.SEED_CBC_Encrypt(encKey, encIv, vidRandomBytes, 0, vidRandomBytes.length)));
				if( (secretSeed != null) && (sessionKey.length() == 0) ) {
					sessionKey = new String(Base64.encode(rsaEncrypt(publicKey, secretSeed)));
					sessionKey = wrapBase64Lines(sessionKey);
				}
			}
			
			byte[] data = null;
			if( vf == 0 ) {
				data = dt.getBytes();

			}
			else if( vf == 10 || vf == 11)
			{
				// For vf 10 and 11 dt is preceded by 16 random bytes, so identical timeurl values
				// give different ciphertext even under the same key and IV.
				byte [] 	plainGPKIByte_pre    = new byte[16];
				SecureRandom random = new SecureRandom();
				random.nextBytes(plainGPKIByte_pre);

				byte[] msgTimeUrl 	   		= dt.getBytes();

				byte[] encryptedGPKIByte_url     	= KISA_SEED_CBC.SEED_CBC_Encrypt( encKey, encIv, body, 0, body.length);
				ts = new String(Base64.encode(encryptedGPKIByte_url));

				data = new byte[plainGPKIByte_pre.length + msgTimeUrl.length];
				System.arraycopy(plainGPKIByte_pre, 0, data, 0, plainGPKIByte_pre.length);
				System.arraycopy(msgTimeUrl, 0, data, plainGPKIByte_pre.length, msgTimeUrl.length);
			}

			// dt is replaced by the base64 ciphertext broken into 64-character lines.
			byte[] encrypted = KISA_SEED_CBC.SEED_CBC_Encrypt( encKey, encIv, data, 0, data.length );
			dt =  new String(Base64.encode(encrypted));
			dt = wrapBase64Lines(dt);

			iver = URLEncode(iver);
			// sk, dt and ts get a trailing newline before URL encoding; cc already ends in one.
			sk = URLEncode(sessionKey + "\n");
			cc = URLEncode(cc);
			sg = URLEncode(sg);
			alg = URLEncode(alg);
			dt = URLEncode(dt + "\n");
			er = URLEncode(er);
			ts = URLEncode(ts + "\n");
			kecc = URLEncode(kecc);
			
			return "vf=" + String.valueOf(vf) + "&" + 
					   "sk=" + sk +"&" +
					   "cc=" + cc +"&" +
					   "sg=" + sg +"&" +
					   "alg=" + alg +"&" +
					   "dt=" + dt +"&" +
					   "er=" + er + "&" +
					   "ts=" + ts +"&" +
					   "kecc=" + kecc + "&" +
					   "iver=" + iver;
		} catch (Exception e) {
			er="";
			e.printStackTrace();
		} finally {
		}
		
		return er;
	}
	
	// --------------------------------------------------
	// Hash 함수
	// --------------------------------------------------
	@Override
	public String Hash(String algorithm, String timeUrlResult) {
		// Digest named by algorithm over timeUrlResult's platform-charset bytes, returned as hex
		// from Convertor; an unknown algorithm name gives an empty string.
		String result = "";
		try {
	        MessageDigest md = MessageDigest.getInstance(algorithm);
	        byte[] digest = md.digest(timeUrlResult.getBytes());
			result = Convertor.byteArrayToHex(digest);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Like Hash but decodes input from hex first, so the digest covers the raw bytes rather than
	 * their text.
	 */
	@Override
	public String hashFromHex(String algorithm, String input) {
		String result = "";
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			byte[] digest = md.digest(Bytes.hexStringToBytes(input));
			result = Convertor.byteArrayToHex(digest);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	// --------------------------------------------------
	// Idecrypt 함수
	// --------------------------------------------------
	@Override
	public String Idecrypt(String data, String charset) {
		// Decrypts a reply with a key derived from the session seed: every seed byte is inverted
		// (XOR 0xFF, so 0x3C becomes 0xC3), the result is hashed with SAS_AL_005, and the first 16
		// and next 16 bytes become key and IV. secretSeed must have been created by
		// MakeINIpluginData or MakeINIpluginData11 on this instance, otherwise the result is
		// empty. Everything up to and including the first dt= is removed, so a=1&dt=xyz yields
		// xyz.
		String result = "";
		try {
			byte[] secret = new byte[secretSeed.length];
			for(int i=0;i<secret.length;i++) {
				secret[i] = (byte) (secretSeed[i] ^ 0xFF);
			}
			
			MessageDigest messageDigest = MessageDigest.getInstance(SASAlgorithm.getName("SAS_AL_005"));
			messageDigest.update(secret, 0, secret.length);
			byte[] digest = messageDigest.digest();
			
			byte[] key = new byte[16];
			byte[] iv = new byte[16];
			
			System.arraycopy(digest, 0, key, 0, 16);
			System.arraycopy(digest, 16, iv, 0, 16);
			
			byte[] encrypted = Base64.decode(data);
			
			if( charset == null || charset.length() == 0 ) {
				result =  new String(KISA_SEED_CBC.SEED_CBC_Decrypt( key, iv, encrypted, 0, encrypted.length));
			} else {
				result =  new String(KISA_SEED_CBC.SEED_CBC_Decrypt( key, iv, encrypted, 0, encrypted.length), charset);
			}			
			
			if( result.contains("dt=") ) {
				result = result.substring( result.indexOf("dt=") + 3);
			}
		} catch (Exception e) {
			result="";
			e.printStackTrace();
		} finally {
		}
		
		return result;
	}

	// --------------------------------------------------
	// IdecryptWithGunzip 함수
	// --------------------------------------------------
	@Override
	public String IdecryptWithGunzip(String data, String charset) {
		// Uses the same key derivation as Idecrypt, but keeps the plaintext as hex so the search
		// for dt= runs over hex text; the part after it is turned back into bytes, and
		// ZlibCompressor decompresses those into the returned string. Both charset branches
		// decrypt the same way. Returns empty on any failure.
		String result = "";
		try {
			byte[] secret = new byte[secretSeed.length];
			for(int i=0;i<secret.length;i++) {
				secret[i] = (byte) (secretSeed[i] ^ 0xFF);
			}
			
			MessageDigest messageDigest = MessageDigest.getInstance(SASAlgorithm.getName("SAS_AL_005"));
			messageDigest.update(secret, 0, secret.length);
			byte[] digest = messageDigest.digest();
			
			byte[] key = new byte[16];
			byte[] iv = new byte[16];
			
			System.arraycopy(digest, 0, key, 0, 16);
			System.arraycopy(digest, 16, iv, 0, 16);
			
			byte[] encrypted = Base64.decode(data);
			String temp = null;
			
			String crMsg = "dt=";
			String hCr = Convertor.byteArrayToHex(crMsg.getBytes());
			
			if( charset == null || charset.length() == 0 ) {
				temp = Convertor.byteArrayToHex(KISA_SEED_CBC.SEED_CBC_Decrypt( key, iv, encrypted, 0, encrypted.length));
			} else {
				temp = Convertor.byteArrayToHex(KISA_SEED_CBC.SEED_CBC_Decrypt( key, iv, encrypted, 0, encrypted.length));
			}
	
			result =  temp;
			
			if( result.contains(hCr) ) {
				result = result.substring( result.indexOf(hCr) + hCr.length() );
			}
			
			ZlibCompressor zip = new ZlibCompressor();
			result = zip.decompressToString(Convertor.hexToByteArray(result));
		} catch (Exception e) {
			result="";
			e.printStackTrace();
		} finally {
		}
		
		return result;
	}
	
	// --------------------------------------------------
	// RSA_public_encrypt 함수
	// --------------------------------------------------
	@Override
	public String RSA_public_encrypt(String cert, String msg) {
		// Accepts either a PEM public key (markers stripped, body base64-decoded as
		// SubjectPublicKeyInfo) or, when that does not parse, base64 certificate bytes, and
		// encrypts msg's platform-charset bytes with SAS_AL_017. Returns base64, or empty when
		// neither form parses or encryption fails.
		String result = "";
		
		try {
			byte[] decodedByte = Base64.decode(cert.replaceAll("-----BEGIN PUBLIC KEY-----", "").replaceAll("-----END PUBLIC KEY-----", ""));
			
			PublicKey publicKey = null;
			try {
				X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decodedByte);
				KeyFactory factory = KeyFactory.getInstance(SASAlgorithm.getName("SAS_AL_001"));
				publicKey = factory.generatePublic(keySpec);	
			} catch (Exception e) {
			}
			
			if( publicKey == null ) {
				X509Certificate signerCert = parseCertificate(decodedByte);
				publicKey = signerCert.getPublicKey();
			}
			
			Cipher oaepFromAlgID = Cipher.getInstance(SASAlgorithm.getName("SAS_AL_017"));
			oaepFromAlgID.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] encryptedKey = oaepFromAlgID.doFinal(msg.getBytes());
			result = new String(Base64.encode(encryptedKey));
					
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		}
		
		return result;
	}
	
	// --------------------------------------------------
	// getSerial 함수
	// --------------------------------------------------
	@Override
	public String getSerial() {
		// Hex serial in uppercase: serials of at most 32 bits are written as a four-byte int, so
		// 0x1A2B becomes 00001A2B and 0x80000000 stays 80000000; longer serials use their minimal
		// unsigned bytes, so 2^40 becomes 010000000000. Returns empty when no certificate is
		// selected or parsing fails.
		byte[] cert = getCertData();
		StringBuilder serial = new StringBuilder();
		
		if( cert == null ) {
			return "";
		}
		
		try {
			X509Certificate signerCert = parseCertificate(cert);
			
			BigInteger snum = signerCert.getSerialNumber();
			
			byte[] serialBytes = snum.bitLength() > 32 ? BigIntegers.asUnsignedByteArray(snum) : intToBytes(snum.intValue());
			
			for (byte b : serialBytes) {
				serial.append(String.format("%02x", (b & 0xff)));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		
		return serial.toString().toUpperCase();
	}
	
	// --------------------------------------------------
	// loadCert 함수
	// --------------------------------------------------
	@Override
	public boolean LoadCert(String certData) {
		// Parses certData's platform-charset bytes with the SAS_AL_000 certificate factory and
		// stores the public key for the sessionKey wrap in MakeINIpluginData and
		// MakeINIpluginData11; on failure publicKey is reset to null and false is returned.
		boolean result = true;
		ByteArrayInputStream certStream = null;
		try {
			certStream = new ByteArrayInputStream(certData.getBytes());
				
			CertificateFactory cf = CertificateFactory.getInstance(SASAlgorithm.getName("SAS_AL_000"));
			X509Certificate cert = (X509Certificate) cf.generateCertificate(certStream);
			publicKey = cert.getPublicKey();
		} catch (Exception e) {
			e.printStackTrace();
			publicKey = null;
			result = false;
		} finally {
			SASASN1SP.streamClose(certStream);
		}
		
		return result;
	}
	
	/**
	 * Builds er, cert, sg, devinfo and reqID for a request keyed by timeUrlResult: its first 16
	 * decoded bytes are the SEED key and the next 16 the IV, so fewer than 32 bytes throws. er
	 * encrypts the VID random, sg is a raw signature over the decoded timeUrlResult, and each
	 * device field is encrypted separately under the same key and IV. Nothing is caught here, so
	 * errors from decoding or getVidRandom reach the caller.
	 */
	@Override
	public String MoaSign(String timeUrlResult, String pass) throws Exception {
		String er;
		String sg;
		String req_id = "1";
		
		// er 값 만들기.
		byte[] decodeSecret = Base64.decode(timeUrlResult);
		
		byte[] encKey = new byte[16];
		byte[] encIv = new byte[16];
		
		// arrayCopy 해주기.
		System.arraycopy(decodeSecret, 0, encKey, 0, 16);
		System.arraycopy(decodeSecret, 16, encIv, 0, 16);
		
		byte[] vidRandomBytes = Base64.decode(getVidRandom(pass));
		er = new String(Base64.encode(
				KISA_SEED_CBC.SEED_CBC_Encrypt(encKey, encIv, vidRandomBytes, 0, vidRandomBytes.length)));

		// cc cert_value
		String cc = "-----BEGIN CERTIFICATE-----\n" + wrapBase64Lines(getPublicKey()) + "\n-----END CERTIFICATE-----\n";
		
		// sg 값 구하기.
		sg = sign(Base64.decode(timeUrlResult), pass);

		String ip;
		String mac;
		String gateway;
		String osinfo;
		String hdd;

		StringBuilder devInfoString = new StringBuilder();

		ip = DeviceInfo.getIP4();

		mac =DeviceInfo.getMacAddress();
		gateway = "";
		// osinfo is a fixed string, and gateway and hdd are empty rather than read from the
		// device; each is still encrypted.
		osinfo = "Microsoft Windows 8 (build 9200), 64-bit";
		hdd = "";
		
		ip = new String(Base64.encode(KISA_SEED_CBC.SEED_CBC_Encrypt(encKey, encIv, ip.getBytes(), 0, ip.getBytes().length)));
		mac =  new String(Base64.encode(KISA_SEED_CBC.SEED_CBC_Encrypt(encKey, encIv, mac.getBytes(), 0, mac.getBytes().length)));
		gateway =  new String(Base64.encode(KISA_SEED_CBC.SEED_CBC_Encrypt(encKey, encIv, gateway.getBytes(), 0, gateway.getBytes().length)));
		osinfo =  new String(Base64.encode(KISA_SEED_CBC.SEED_CBC_Encrypt(encKey, encIv, osinfo.getBytes(), 0, osinfo.getBytes().length)));
		hdd =  new String(Base64.encode(KISA_SEED_CBC.SEED_CBC_Encrypt(encKey, encIv, hdd.getBytes(), 0, hdd.getBytes().length)));
		
		// devinfo is an inner query string whose own & and = characters are escaped when the whole
		// string is URL-encoded below.
		devInfoString.append("Encrypted_Client_IP_Address_Info=").append(ip).append("&");
		devInfoString.append("Encrypted_Client_MAC_Address_Info=").append(mac).append("&");
		devInfoString.append("Encrypted_Client_Gateway_Address_Info=").append(gateway).append("&");
		devInfoString.append("Encrypted_OS_Info=").append(osinfo).append("&");
		devInfoString.append("Encrypted_Client_Logical_HDD_Serial_Info=").append(hdd);

		StringBuilder out = new StringBuilder();
		out.append("er=").append(URLEncode(er));
		out.append("&");
		out.append("cert=").append(URLEncode(cc));
		out.append("&");
		out.append("sg=").append(URLEncode(sg));
		out.append("&");
		out.append("devinfo=").append(URLEncode(devInfoString.toString()));
		out.append("&");
		out.append("reqID=").append(req_id);

		return out.toString();
	} 
	
	/**
	 * PBKDF1 with SHA-1 over the password's UTF-8 bytes, salt and iteration count, returning
	 * keySize bytes; decryptPrivateKeyData asks for 20, the SHA-1 output size. The caller's pass
	 * array is zeroed here and in encodePassword, so it cannot be used again after this call.
	 */
	public byte[] generateDerivedKey(char[] pass, byte[] salt, int iter,
			int keySize) {

		PKCS5S1ParametersGenerator generator = new PKCS5S1ParametersGenerator(
				new SHA1Digest());
		byte[] pwd = null;
		try {
			pwd = encodePassword(pass);

			generator.init(pwd, salt, iter);
			return ((KeyParameter) generator
					.generateDerivedParameters(keySize * 8)).getKey();
		} catch (Exception e) {
			throw e;
		} finally {
			generator.clearPassword();
			StringUtil.clearChar(pass);
			StringUtil.clearByte(pwd);
		}

	}

	
	/**
	 * URLEncoder.encode(String) uses the platform default charset; turning %2F back into / keeps
	 * base64 slashes literal, while + is still sent as %2B and newlines as %0A.
	 */
	@Override
	public String URLEncode(String str) {
		return URLEncoder.encode(str).replaceAll("%2F", "/");
	}
	
	// --------------------------------------------------
	// signDataCMS 함수
	// --------------------------------------------------
	@Override
	public String signDataCMS(String signCert, String plain_text, String priv_key) {
		// priv_key is the password for the selected stored key, and the certificate is the current
		// selection loaded by loadSignerCertificate. Produces a directly signed full ContentInfo
		// with plain_text encapsulated, as lowercase hex, or an empty string on failure.
		X509Certificate signerCert = null;
		PrivateKey signerKey = null;
		CMSSignedDataGenerator dataGen;
		try {
			signerCert = loadSignerCertificate();
			signerKey = loadPrivateKeyWithPassword(priv_key);

			// let's do the Signing
			CMSProcessableByteArray msg = new CMSProcessableByteArray(plain_text.getBytes());
			dataGen = new CMSSignedDataGenerator(); // holds the pkcs7

			JcaSimpleSignerInfoGeneratorBuilder builder = new JcaSimpleSignerInfoGeneratorBuilder().setProvider("SAS_SC");
			builder.setDirectSignature(true);
			
			SignerInfoGenerator sigGen = builder.build(SASAlgorithm.getName("SAS_AL_007"), signerKey, signerCert);

			dataGen.addSignerInfoGenerator(sigGen);
			dataGen.addCertificates(certStore);
			
			CMSSignedData sigData = dataGen.generate(msg, true);
			byte[] bytes = reencodeDer(sigData.getEncoded());
			
			return Bytes.bytesToHexString(bytes).toLowerCase();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		}
		return "";
	}

	/**
	 * Returns the CMS hex from signDataCMS and, as a side effect, clears _IDNum and has
	 * buildIdNumRequest fill _vidInfo from is_user_number; that step's status code is not
	 * returned, so callers read its result through getVIDInfo.
	 */
	@Override
	public String signDataWithVID(String plain_text, String signCert, String priv_key, String is_user_number) {
        String result = this.signDataCMS(signCert, plain_text, priv_key);
        this.setIDNum("");
        this.buildIdNumRequest(priv_key,signCert,is_user_number);
		return result;
	}
	
	/**
	 * 
	 * setIDNum 함수
	 *     주민번호를 셋팅합니다.
	 * 
	 */
	@Override
	public void setIDNum(String id_number) {
		_IDNum = id_number;
	}
	
	/**
	 * 
	 * envelopIdNum 함수
	 * 
	 */
	@Override
	public int envelopIdNum(String... param) {
		
		// Reads param[1] as the key password and param[2] as the PEM or DER certificate text;
		// param[3], when present, replaces _IDNum as the identity number. Fewer than three
		// arguments throws ArrayIndexOutOfBoundsException. Returns 0 on success and -1 otherwise.
		String priv_key = param[1];
		String signCert = param[2];
		
		String is_user_number = _IDNum;
		
		if( param.length == 4 ) {
			is_user_number = param[3];
		}
		
		return buildIdNumRequest(priv_key, signCert, is_user_number);
	}
	
	/**
	 * 
	 * getVIDInfo 함수
	 * 
	 */
	@Override
	public String getVIDInfo() {
		return this._vidInfo;
	}
	
	// --------------------------------------------------
	// MakeINIpluginData11 함수
	// --------------------------------------------------	
	@Override
	public String MakeINIpluginData11(String signCert, String cert, String signData, String plainTxt, String urlTxt, HttpManager httpRequestVar) {
		
		// Variant of the vf 11 request that takes certificate and signature from the caller
		// instead of the stored key. er is plainTxt SEED-encrypted under the session key, dt is 16
		// random bytes followed by the signCert string, encrypted and line-wrapped, and ts is the
		// encrypted body fetched from urlTxt. It shares secretSeed, encKey, encIv and sessionKey
		// with MakeINIpluginData and returns an empty string on failure.
		Logger.log("CertManager3::MakeINIpluginData11");
		
		String vf = "11";
		String cc = "";
		String dt = plainTxt;
		String sk = "";
		String als = "c3ltOlNFRUQtQ0JDO2t4OlJTQTE1O2t4aDpTSEEyNTY7c2c6UlNBMTU7c2doOlNIQTI1Ng==";
		String sg = "";
		String er = "";
		String ts = "";
		String kecc = "";
		String iver = "100";
		
		String reVal = "";
		
		try {
			
			if(secretSeed == null){
				secretSeed = new byte[64];
				SecureRandom random = new SecureRandom();
				random.nextBytes(secretSeed);
				
				MessageDigest messageDigest = MessageDigest.getInstance(SASAlgorithm.getName("SAS_AL_005"));
				messageDigest.update(secretSeed, 0, secretSeed.length);
				secretDigest = messageDigest.digest();
				
				encKey = new byte[16];
				encIv = new byte[16];
				
				System.arraycopy(secretDigest, 0, encKey, 0, 16);
				System.arraycopy(secretDigest, 16, encIv, 0, 16);
			}
			
			// -- timeurl.
			byte[] body = Base64.decode(getValueFromTimeUrl(urlTxt, httpRequestVar));
			
			// cert 값 하기
			cc = "-----BEGIN CERTIFICATE-----\n" + wrapBase64Lines(cert) + "\n-----END CERTIFICATE-----\n";
			
			// sg 하기
			sg = signData;

			byte[] message = plainTxt.getBytes();
			
			byte[] encrypted1 = KISA_SEED_CBC.SEED_CBC_Encrypt( encKey, encIv, message, 0, message.length );
			dt =  new String(Base64.encode(encrypted1));
			// er keeps this unwrapped ciphertext, while dt is recomputed below from different
			// plaintext.
			er = dt;
			
			if( (secretSeed != null) && (sessionKey.length() == 0) ) {
				sessionKey = new String(Base64.encode(rsaEncrypt(publicKey, secretSeed)));
				sessionKey = wrapBase64Lines(sessionKey);
			}
			
			// random 프리픽스 만들기.
			byte[] plainGPKIByte_pre    = new byte[16];
			SecureRandom random = new SecureRandom();
			random.nextBytes(plainGPKIByte_pre);
			
			byte[] msgTimeUrl 	     = signCert.getBytes();

			// ts : 서버 시간 값을 암호화합니다.
			byte[] encryptedGPKIByte = KISA_SEED_CBC.SEED_CBC_Encrypt( encKey, encIv, body, 0, body.length);
			ts = new String(Base64.encode(encryptedGPKIByte));
						
			// dt : (pre + signCert) 를 암호화합니다.
			byte[] plainInternetSign = new byte[plainGPKIByte_pre.length + msgTimeUrl.length];
			System.arraycopy(plainGPKIByte_pre, 0, plainInternetSign, 0, plainGPKIByte_pre.length);
			System.arraycopy(msgTimeUrl, 0, plainInternetSign, plainGPKIByte_pre.length, msgTimeUrl.length);

			byte[] encrypted_dt3 = KISA_SEED_CBC.SEED_CBC_Encrypt( encKey, encIv, plainInternetSign, 0, plainInternetSign.length);
			dt =  new String(Base64.encode(encrypted_dt3));
			dt = wrapBase64Lines(dt);
			
			String alsLatest = URLEncode("c3ltOlNFRUQtQ0JDO2t4OlJTQTE1O2t4aDpTSEEyNTY7c2c6UlNBMTU7c2doOlNIQTI1Ng==");
			vf = "11";
			sk = URLEncode(sessionKey + "\n");
			cc = URLEncode(cc);
			sg = URLEncode(sg);
			als = alsLatest;
			dt = URLEncode(dt + "\n");
			er = URLEncode(er);
			ts = URLEncode(ts + "\n");
			kecc = URLEncode(kecc);
			iver = URLEncode(iver);
			
			return "vf=" + vf + "&" + 
					   "sk=" + sk +"&" +
					   "cc=" + cc +"&" +
					   "sg=" + sg +"&" +
					   "alg=" + als +"&" +
					   "dt=" + dt +"&" +
					   "er=" + er + "&" +
					   "ts=" + ts +"&" +
					   "kecc=" + kecc + "&" +
					   "iver=" + iver;
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		}
		return reVal;
	}
	
	// --------------------------------------------------
	// MoaSignHSM 함수
	//  인증서와 서명값을 외부에서 받아 요청 데이터를 만듭니다.
	// --------------------------------------------------	
	@Override
	public String MoaSignHSM(String cert, String signData, String dataValue, String timeUrlResult) {
		
		// MoaSign for a key held elsewhere: certificate and signature come in as arguments, and er
		// encrypts the decoded dataValue instead of the VID random, so no private key is read. The
		// same 32-byte key and IV rule applies to timeUrlResult.
		String er;
		String sg;
		String req_id = "1";

		byte[] decodeSecret = Base64.decode(timeUrlResult);
		
		byte[] encKey = new byte[16];
		byte[] encIv = new byte[16];
		
		// arrayCopy 해주기.
		System.arraycopy(decodeSecret, 0, encKey, 0, 16);
		System.arraycopy(decodeSecret, 16, encIv, 0, 16);
		
		byte[] datavalueRandomBytes = Base64.decode(dataValue);
		er = new String(Base64.encode(
				KISA_SEED_CBC.SEED_CBC_Encrypt(encKey, encIv, datavalueRandomBytes, 0, datavalueRandomBytes.length)));

		// cc cert_value
		String cc = "-----BEGIN CERTIFICATE-----\n" + wrapBase64Lines(cert) + "\n-----END CERTIFICATE-----\n";
		
		sg = signData;
		
		String ip;
		String mac;
		String gateway;
		String osinfo;
		String hdd;

		StringBuilder devInfoString = new StringBuilder();

		ip = DeviceInfo.getIP4();

		mac =DeviceInfo.getMacAddress();
		gateway = "";
		osinfo = "Microsoft Windows 8 (build 9200), 64-bit";
		hdd = "";
		
		ip = new String(Base64.encode(KISA_SEED_CBC.SEED_CBC_Encrypt(encKey, encIv, ip.getBytes(), 0, ip.getBytes().length)));
		mac =  new String(Base64.encode(KISA_SEED_CBC.SEED_CBC_Encrypt(encKey, encIv, mac.getBytes(), 0, mac.getBytes().length)));
		gateway =  new String(Base64.encode(KISA_SEED_CBC.SEED_CBC_Encrypt(encKey, encIv, gateway.getBytes(), 0, gateway.getBytes().length)));
		osinfo =  new String(Base64.encode(KISA_SEED_CBC.SEED_CBC_Encrypt(encKey, encIv, osinfo.getBytes(), 0, osinfo.getBytes().length)));
		hdd =  new String(Base64.encode(KISA_SEED_CBC.SEED_CBC_Encrypt(encKey, encIv, hdd.getBytes(), 0, hdd.getBytes().length)));
		
		devInfoString.append("Encrypted_Client_IP_Address_Info=").append(ip).append("&");
		devInfoString.append("Encrypted_Client_MAC_Address_Info=").append(mac).append("&");
		devInfoString.append("Encrypted_Client_Gateway_Address_Info=").append(gateway).append("&");
		devInfoString.append("Encrypted_OS_Info=").append(osinfo).append("&");
		devInfoString.append("Encrypted_Client_Logical_HDD_Serial_Info=").append(hdd);

		StringBuilder out = new StringBuilder();
		out.append("er=").append(URLEncode(er));
		out.append("&");
		out.append("cert=").append(URLEncode(cc));
		out.append("&");
		out.append("sg=").append(URLEncode(sg));
		out.append("&");
		out.append("devinfo=").append(URLEncode(devInfoString.toString()));
		out.append("&");
		out.append("reqID=").append(req_id);

		return out.toString();
	}
	
	
	/**
	 * Client hello of 37 bytes: type 0x02, a four-byte big-endian length 0x00000020 = 32, then 32
	 * fresh random bytes kept in clientRandom for channel2Verify.
	 */
	public String channel2Init() {
		byte[] clienthello_known_header = new byte[5];
		clienthello_known_header[0] = 0x02;						// type(1 byte)
		clienthello_known_header[4] = 0x20;						// length(4 bytes)
		clientRandom = new byte[32];
		byte[] clienthello = new byte[clienthello_known_header.length + clientRandom.length];
		SecureRandom secureRandom = new SecureRandom();
		secureRandom.nextBytes(clientRandom);
		System.arraycopy(clienthello_known_header, 0, clienthello, 0, clienthello_known_header.length);
		System.arraycopy(clientRandom, 0, clienthello, clienthello_known_header.length, clientRandom.length);
		Logger.log("channel2Init - clientHello : " + Bytes.bytesToHexString(clienthello));
		return new String(Base64.encode(clienthello));
	}
	
	/**
	 * Parses the server message as three type(1) + length(4) + data blocks (certificate, random,
	 * EC public key), runs ephemeral P-256 ECDH, derives channelMacKey and channelEncKey with
	 * HMAC-SHA256 from both randoms, and returns the client key exchange, a change-cipher-spec
	 * header and four finished MACs as base64. Returns null if channel2Init was not called or
	 * parsing fails; a later failure also yields null, though serverRandom may already be set.
	 */
	public String channel2Verify(String serverCRKE) {
		if (clientRandom== null) {
			return null;
		}
		String result = null;
		ByteArrayOutputStream baos = null;
		ByteArrayOutputStream response = null;
		byte[] serverECKey_pub= null;
		byte[] CRKE = null;
		byte[] serverCert = null;
		byte[] serverRandBlock = null;
		byte[] serverRand = null;
		byte[] serverECKeyBlock = null;
		byte[] serverECKey = null;
		byte[] serverFinished_known_header = null;
		byte[] serverFinished = null;
		byte[] clientECKey_pub = null;
		try {
			Logger.log("channel2Verify - serverCRKE : " + serverCRKE);
			CRKE = Base64.decode(serverCRKE);
			if (CRKE == null) return null;
			serverCert = readLengthPrefixedBlock(CRKE); 
			if (serverCert == null) return null;
			
			// The next block starts 5 + length bytes in, so a 928-byte certificate puts the random
			// block at offset 933.
			serverRandBlock = Convertor.byteArraySlice(CRKE, 5+serverCert.length, CRKE.length);
			serverRand = readLengthPrefixedBlock(serverRandBlock); 
			if (serverRand == null) return null;
			
			serverECKeyBlock = Convertor.byteArraySlice(serverRandBlock, 5+serverRand.length, serverRandBlock.length);
			serverECKey = readLengthPrefixedBlock(serverECKeyBlock); 
			if (serverECKey == null) return null;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		
		try {
			serverRandom = new byte[serverRand.length];
			System.arraycopy(serverRand, 0, serverRandom, 0, serverRand.length);
			Logger.log("channel2Verify - [serverCRKE]          : " + Bytes.bytesToHexString(serverECKeyBlock));
			Logger.log("channel2Verify - [serverCert]          : " + Bytes.bytesToHexString(serverCert));
			Logger.log("channel2Verify - [serverRand]          : " + Bytes.bytesToHexString(serverRand));
			Logger.log("channel2Verify - [serverECKey(Public)] : " + Bytes.bytesToHexString(serverECKey));
			
			
			// ### ECDHE Server_Hello
			serverECKey_pub= new byte[91];
			// A P-256 SubjectPublicKeyInfo is 91 bytes, a 26-byte header followed by the 65-byte
			// uncompressed point (04, X, Y), which is copied out here for decodePoint; a shorter
			// server key throws.
			byte[] serverECKey2 = new byte[65];
			System.arraycopy(serverECKey, 0, serverECKey_pub, 0, 91);
			System.arraycopy(serverECKey_pub, 26, serverECKey2, 0, 65);
			
			
			// ECDHE KeyPair 생성
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("EC");
			keyGen.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());
			KeyPair keyPairA = keyGen.generateKeyPair();
			
			PublicKey publicKeyA  = keyPairA.getPublic();
			PrivateKey privateKeyA = keyPairA.getPrivate();
			
			// Server 측 공개키 생성
			ECNamedCurveParameterSpec pp = ECNamedCurveTable.getParameterSpec("secp256r1");
			KeyFactory kf = KeyFactory.getInstance("EC");
			ECNamedCurveSpec parameterSpec = new ECNamedCurveSpec("secp256r1", pp.getCurve(), pp.getG(), pp.getN());
			ECPoint point = ECPointUtil.decodePoint(parameterSpec.getCurve(), serverECKey2);
			ECPublicKey publicKeyB = (ECPublicKey) kf.generatePublic(new ECPublicKeySpec(point, parameterSpec));
			
			// Secret Key 생성
			KeyAgreement ka = KeyAgreement.getInstance("ECDH");
			ka.init(privateKeyA);
			ka.doPhase(publicKeyB, true);
			// Only the first 16 bytes of the shared secret are used as the HMAC key.
			byte[] secret = new byte[16];
			System.arraycopy(ka.generateSecret(), 0, secret, 0, 16);
			
			
			// client Known_Header
			byte[] clientECKey_known_header = new byte[5];
			clientECKey_known_header[0] = 0x05;
			clientECKey_known_header[4] = 0x5B;
			
			clientECKey_pub = publicKeyA.getEncoded();
			
			
			//## Master Secret Key 생성 부분
			byte[] client_server = new byte[64];
			// client_server is serverRandom followed by clientRandom, 32 bytes each; a server
			// random shorter than 32 bytes throws.
			System.arraycopy(serverRandom, 0, client_server, 0, 32);
			System.arraycopy(clientRandom, 0, client_server, 32, 32);
			
			
			byte[] copy_const_ms = new byte[96];
			// in = hmacSha256(client_server, secret), and channelMacKey is hmacSha256 of in
			// followed by client_server, 96 bytes in all.
			byte[] in =  StringUtil.hmacSha256(client_server, secret);
			
			System.arraycopy(in, 0, copy_const_ms, 0, in.length);
			System.arraycopy(client_server, 0, copy_const_ms, in.length, client_server.length);
			
			channelMacKey = new byte[32];
			channelMacKey = StringUtil.hmacSha256(copy_const_ms, secret);
			
			
			//## Key Block 생성 부분
			for(int i=0; i<2; i++){
				in =  StringUtil.hmacSha256(in, secret);
			}
			
			// After two more rounds in holds the third chained HMAC; hmacSha256 of it followed by
			// client_server gives the key block, whose first 16 bytes become channelEncKey.
			System.arraycopy(in, 0, copy_const_ms, 0, in.length);
			System.arraycopy(client_server, 0, copy_const_ms, in.length, client_server.length);
			byte[] keyBlock = new byte[32];
			keyBlock = StringUtil.hmacSha256(copy_const_ms, secret);
			
			byte[] IVKey = new byte[16];
			channelEncKey = new byte[16];
			System.arraycopy(keyBlock, 0, channelEncKey, 0, 16);
			System.arraycopy(keyBlock, 16, IVKey, 0, 16);
			
			
			//## Server Finished Message
			serverFinished_known_header = new byte[5];
			serverFinished_known_header[0] = 0x04;
			serverFinished_known_header[3] = 0x01;
			serverFinished_known_header[4] = 0x5B;
			
			// Transcript: clientRandom, server certificate, serverRandom, a fixed header, server
			// key, client key header and client key; both sides must hash the same bytes in this
			// order.
			baos =  new ByteArrayOutputStream();
			baos.write(clientRandom);
			baos.write(serverCert);
			baos.write(serverRandom);
			baos.write(serverFinished_known_header);
			baos.write(serverECKey);
			baos.write(clientECKey_known_header);
			baos.write(clientECKey_pub);
			
			byte[] handle_server_finished = baos.toByteArray();
			
			byte[] start_hash = new byte[64];
			byte[] hash_buf_output = StringUtil.hash("SHA256", handle_server_finished);
			byte[] hash_buf_key = new byte[32];
			
			byte[] changeCipherSpec_known_header = new byte[5];
			changeCipherSpec_known_header[0] = 0x06;
			// 0x80 = 128 is the length of the four 32-byte finished values that follow.
			changeCipherSpec_known_header[4] = (byte) 0x80;
			
			baos.write(changeCipherSpec_known_header);
			response = new ByteArrayOutputStream();
			response.write(clientECKey_known_header);
			response.write(clientECKey_pub);
			response.write(changeCipherSpec_known_header);
						

			// Each round chains k = hmacSha256(k, channelEncKey) starting from the transcript hash
			// h and emits hmacSha256(k followed by h, channelEncKey); with a 91-byte P-256 client
			// key the response is 5 + 91 + 5 + 128 = 229 bytes.
			System.arraycopy(hash_buf_output, 0, hash_buf_key, 0, 32);
			for (int i = 0; i<4; i++) {
				hash_buf_key =  StringUtil.hmacSha256(hash_buf_key, channelEncKey);
				System.arraycopy(hash_buf_key, 0, start_hash, 0, 32);
				System.arraycopy(hash_buf_output, 0, start_hash, 32, 32);
				serverFinished =  StringUtil.hmacSha256(start_hash, channelEncKey);
				

				baos.write(serverFinished);
				response.write(serverFinished);
			}
			
			result = new String(Base64.encode(response.toByteArray()));

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SASASN1SP.streamClose(baos);
			SASASN1SP.streamClose(response);
		}
		
		
		return result;
	}
	
	
	/**
	 * Encrypts channelInput once with the channel2 keys: the output is a random 16-byte IV, the
	 * ciphertext length as four big-endian bytes, the SEED-CBC ciphertext, and the 32-byte
	 * hmacSha256 of the ciphertext under channelMacKey. The finally block wipes and nulls all
	 * channel2 keys and randoms even on failure, so each message needs a fresh channel2Init and
	 * channel2Verify. Returns null without keys or on error.
	 */
	public String channel2Encrypt(String channelInput) {
		
		if (channelEncKey == null || channelMacKey == null) {
			return null;
		}
		
		String result = null;
		
		byte[] key = new byte[16];
		byte[] iv = new byte[16];
		byte[] ksbizPlain = null;
		byte[] encrypted = null;
		byte[] out = new byte[32];
		ByteArrayOutputStream baos = null;
		
		try {
			
			System.arraycopy(channelEncKey, 0, key, 0, 16);
			SecureRandom secureRandom = new SecureRandom();
			secureRandom.nextBytes(iv);
			
			// Body 암호화
			Logger.log("channel2Encrypt - ksbizPlain : [ " + channelInput.length() + " chars ]");
			ksbizPlain = channelInput.getBytes();
			encrypted = KISA_SEED_CBC.SEED_CBC_Encrypt(key, iv, ksbizPlain, 0, ksbizPlain.length);
			Logger.log("channel2Encrypt - encrypted : [ " + Bytes.bytesToHexString(encrypted) + " ]");
			
			out = StringUtil.hmacSha256(encrypted, channelMacKey);	// 32byte
			baos = new ByteArrayOutputStream();
			baos.write(iv);
			baos.write(intToBytes(encrypted.length));		// 4byte
			baos.write(encrypted);
			baos.write(out);
			result = new String(Base64.encode(baos.toByteArray()));
			Logger.log("channel2Encrypt - result : [ " + result + " ]");
			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			StringUtil.clearByte(ksbizPlain);
			StringUtil.clearByte(encrypted);
			StringUtil.clearByte(out);
			StringUtil.clearByte(channelMacKey);
			StringUtil.clearByte(channelEncKey);
			StringUtil.clearByte(clientRandom);
			StringUtil.clearByte(serverRandom);
			channelMacKey = channelEncKey = clientRandom = serverRandom = null;
			SASASN1SP.streamClose(baos);
		}
		return result;
	}
	
	
	
	//--------------------------------------------------
	// private area
	//--------------------------------------------------
	private static byte[] appendSignedData(byte[] signData, byte[] signedData) {
		
		// Appends a DER block at the end of a ContentInfo and grows, by the block's size, the
		// lengths of the outer SEQUENCE, the [0] wrapper, the SignedData SEQUENCE, the SignerInfos
		// SET and the first SignerInfo. The block lands inside that SignerInfo only because the
		// SignerInfo is the last element in the buffer, so there must be exactly one signer. Each
		// patched header must use the two-byte 0x82 form or null is returned, and each new length
		// must stay within 65535 because only two length bytes are rewritten.
		byte[] encodedDer = new byte[signData.length];
		System.arraycopy(signData, 0, encodedDer, 0, signData.length);
		Logger.log(Bytes.bytesToHexString(encodedDer));
		
		int signedDataLength = signedData.length;
		
		if( !(encodedDer[0] == 0x30 && encodedDer[1] == (byte)0x82
		  ) ) return null;
		
		// ---------------------------------
		// ContentInfo.size + signedData.size
		// ---------------------------------
		writeTwoByteLength(encodedDer, 2,  readTwoByteLength(encodedDer, 2) + signedDataLength);
		
		// ---------------------------------
		// ContentInfo.oid
		// ---------------------------------
		if( encodedDer[4] != 0x06 ) return null;
		
		// For the CMS signed-data OID, which has 9 content bytes, the [0] wrapper begins at 4 + 2
		// + 9 = 15.
		int oidLength = toUnsignedByte(encodedDer[5]);
		
		// ---------------------------------
		// ContentInfo.DerTaggedObject
		// ---------------------------------
		int pos = 4 + (2+oidLength);
		
		if( !(encodedDer[pos] == (byte)0xa0 && encodedDer[pos+1] == (byte)0x82
			 ) ) return null;

		
		writeTwoByteLength(encodedDer, pos+2, readTwoByteLength(encodedDer, pos+2) + signedDataLength);
		pos = pos + 4;
		
		
		// ---------------------------------
		// ContentInfo.ContentInfo
		// ---------------------------------
		if( !(encodedDer[pos] == 0x30 && encodedDer[pos+1] == (byte)0x82
		 ) ) return null;
		
		writeTwoByteLength(encodedDer, pos+2, readTwoByteLength(encodedDer, pos+2) + signedDataLength);
		pos = pos + 4;
		
		// Skips SignedData fields up to the SignerInfos SET: a 30 82 header with length 0x0123 =
		// 291 advances 4 + 291 = 295 bytes, 30 81 L advances 3 + L, 30 L advances 2 + L, and A0 82
		// skips the certificates. The INTEGER step assumes a one-byte version and a short-form
		// digestAlgorithms SET header.
		while( true ) {

			// ---------------------------------
			// ContentInfo.integer (version 과 다음 SET 헤더까지 건너뜁니다)
			// ---------------------------------
			if( encodedDer[pos] == 0x02 ) {
				pos += 5;
			}
			// ---------------------------------
			// ContentInfo.sequence1
			// ---------------------------------
			// sequence
			else if ( encodedDer[pos] == 0x30 && encodedDer[pos+1] == (byte)0x82 ) {
				pos += 1 + (3+readTwoByteLength(encodedDer, pos+2));
			}
			else if ( encodedDer[pos] == 0x30 && encodedDer[pos+1] == (byte)0x81 ) {
				pos += 1 + (2+toUnsignedByte(encodedDer[pos+2]));
			}
			else if ( encodedDer[pos] == 0x30 ) {
				pos += 1 + (1+toUnsignedByte(encodedDer[pos+1]));
			}
			// ---------------------------------
			// ContentInfo.DerTaggedObject
			// ---------------------------------
			else if ( encodedDer[pos] == (byte)0xa0 && encodedDer[pos+1] == (byte)0x82 ) {
				pos += 1 + (3+readTwoByteLength(encodedDer, pos+2));
			}
			else {
				break;
			}
		}

		// ---------------------------------
		// ContentInfo.SignerInfoSet
		// ---------------------------------		
		if( encodedDer[pos] == 0x31 && encodedDer[pos+1] == (byte)0x82
		 ) {
			writeTwoByteLength( encodedDer, pos+2, readTwoByteLength(encodedDer, pos+2) + signedDataLength);
			pos = pos + 4;

			// ---------------------------------
			// ContentInfo.SignerInfo
			// ---------------------------------
			if( encodedDer[pos] == 0x30 && encodedDer[pos+1] == (byte)0x82
				 ) {
				  writeTwoByteLength( encodedDer, pos+2, readTwoByteLength(encodedDer, pos+2) + signedDataLength);
			}
			else {
				return null;
			}
		} else {
			return null;
		}
		
		// A new array is needed because the appended block extends the encoding past its original
		// end.
		byte [] signedDer = new byte[encodedDer.length + signedData.length];
		System.arraycopy(encodedDer, 0, signedDer, 0, encodedDer.length);
		System.arraycopy(signedData, 0, signedDer, encodedDer.length, signedData.length);			
		
		return signedDer;
	}
	
	
	// --------------------------------------------------
	// certificate의 저장된 file byte를 읽습니다.
	// --------------------------------------------------
	private byte[] getCertData(){
		// In file mode looks for SignCert.der in _certPath case-insensitively, keeping the default
		// name when none matches so the existence check fails and null is returned; read errors
		// also give null. In inline mode it decodes _certificate from base64.
		byte[] iobytes = null;
		if( isBlank(this._certificate)||isBlank(this._privateKey) ){
			String _cert   = "SignCert.der";
			
			String []names = new File(this._certPath).list();
			
			for( int idx=0; idx<names.length; idx++ ){
				// 전자서명용 서명용 인증서 경로를 얻습니다.
				int ret = names[idx].compareToIgnoreCase(_cert);
				if(ret==0){
					_cert = names[idx];
					break;
				} else {
					continue;
				}
			}
			
			String publicKeyPath = this._certPath + "/" + _cert;
			
			File filepk = new File(publicKeyPath);
			
			if(!filepk.exists()){
				Logger.log("getPublicKeyData PublicKey File : ["+publicKeyPath+"]");
				Logger.log("getPublicKeyData : can't find PublicKey file");
				return null;
			}

			try {
				iobytes = Files.readBytes(filepk);
			} catch (Exception e) {
				return null;
			}
		} else {
			iobytes = Base64.decode(this._certificate);
		}
		
		return iobytes;
	}

	/**
	 * Returns null instead of throwing, so every caller must check the result before use.
	 */
	private static X509Certificate parseCertificate(byte[] plainByte) {
		X509Certificate cert = null;
		ByteArrayInputStream in = null;
		try {
			in = new ByteArrayInputStream(plainByte);
			CertificateFactory certFactory = CertificateFactory.getInstance(SASAlgorithm.getName("SAS_AL_000"));
			cert = (X509Certificate) certFactory.generateCertificate(in);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SASASN1SP.streamClose(in);
		}

		return cert;
	}

	/**
	 * UTF-8 encodes the password into a buffer sized at four bytes per character, at least the
	 * encoded length, then zeroes both the char array and that buffer; both callers clear the
	 * returned bytes themselves.
	 */
	private static byte[] encodePassword(char[] password) {
		MemoryOutputStream bOut = new MemoryOutputStream(
				password.length << 2);

		try {
			Strings.toUTF8ByteArray(password, bOut);
			
			return bOut.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			Arrays.fill(password, (char) 0);
			Arrays.fill(bOut.getBuf(), (byte) 0);
		}
	}

	// --------------------------------------------------
	// PKCS#5 v2 로 20 byte 키를 유도합니다.
	// --------------------------------------------------
	private static byte[] derivePbkdf2Key(char[] pass, byte[] salt, int iter) {
		// Fixed 20-byte PBKDF2 output, of which decryptPrivateKeyData keeps the first 16 as the
		// SEED or ARIA key.
		return derivePbkdf2KeyWithFlag(pass, salt, iter, 20, true);
	}
	
	/**
	 * sizeByte * 8 is the bit length the generator expects, so 24 gives 192 bits for triple-DES.
	 * pass and the encoded password are wiped in finally, and _isClear goes back to true even when
	 * derivation throws.
	 */
	private static byte[] derivePbkdf2KeyWithFlag(char[] pass, byte[] salt, int iter, int sizeByte, boolean isc) {
		PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator();
		byte [] pwd = null;
		try {
			_isClear = isc;
			
			pwd = encodePassword(pass);
			generator.init(pwd, salt, iter);
			return ((KeyParameter) generator.generateDerivedParameters(sizeByte * 8)).getKey(); // 24or20 
		}  catch (Exception e) {
			throw e;
		} finally {
			_isClear = true;
			generator.clearPassword();
			StringUtil.clearChar(pass);
			StringUtil.clearByte(pwd);
		}
	}
	
	// --------------------------------------------------
	// getValueFromTimeUrl 함수
	// --------------------------------------------------	
	private static String getValueFromTimeUrl(String urlTxt,	HttpManager httpRequest) {
		// A null httpRequest is replaced by a new HttpManager; a failed GET returns an empty
		// string, which callers then base64-decode.
		if( httpRequest == null ) {
			Logger.log("httpRequest is null!!");
			httpRequest = new HttpManager();
		}

		if(httpRequest.get(urlTxt)) {
			Logger.log("getValueFromTimeUrl[" + httpRequest.result +"]");
			return httpRequest.result;
		}
		return "";
	}
	
	/**
	 * Builds SEQUENCE { PrintableString id, BIT STRING vid } in hex, SEED-CBC encrypts it with a
	 * random 16-byte key and a zero IV, RSA-wraps that key for the certificate text signCert, and
	 * stores hex(wrapped key) + hex(ciphertext) in _vidInfo. priv_key is the password used to
	 * fetch the VID random. Returns 0, or -1 for an empty password or any failure.
	 */
	private int buildIdNumRequest(String priv_key, String signCert, String is_user_number) {
		PublicKey pubKey = null;
		SecureRandom random = null;
		ByteArrayInputStream certStream = null;
		try {
			if (StringUtil.isNull(priv_key)) {
				return -1;
			} else {

				certStream = new ByteArrayInputStream(signCert.getBytes());
				CertificateFactory cf = CertificateFactory.getInstance(SASAlgorithm.getName("SAS_AL_000"));
				X509Certificate cert1 = (X509Certificate) cf.generateCertificate(certStream);
				pubKey = cert1.getPublicKey();

				byte[] prand = new byte[16];
				byte[] iv = Bytes.hexStringToBytes("00000000000000000000000000000000");
				random = new SecureRandom();
				random.nextBytes(prand);
				
				String rid = is_user_number;
				
				// The outer length 25 + n covers the 2-byte PrintableString header, n id bytes,
				// the 3-byte BIT STRING header 03 15 00 and 20 VID bytes, so a 13-character id
				// gives 30 26 13 0D. Lengths are single bytes, so the id must stay at most 102
				// characters for short-form DER, and the VID must be 20 bytes.
				String identifyString = String.format("30%02X13%02X", 25 + rid.length(), rid.length());
				String ridHex =  Bytes.bytesToHexString(rid.getBytes());
				
				String userData = identifyString + ridHex + "031500" + Bytes.bytesToHexString(Base64.decode(getVidRandom(priv_key)));
				
				byte [] enc_key = rsaEncrypt(pubKey, prand);
				byte []inData = Bytes.hexStringToBytes(userData);
				byte []userDatas = KISA_SEED_CBC.SEED_CBC_Encrypt( prand, iv, inData, 0, inData.length);
				StringBuilder b = new StringBuilder();
				b.append(Bytes.bytesToHexString(enc_key).toLowerCase());
				b.append(Bytes.bytesToHexString(userDatas).toLowerCase());
				
				_vidInfo = b.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			SASASN1SP.streamClose(certStream);
		}
		return 0;
	}
	
	// --------------------------------------------------
	// der 의 pos 위치에 2 byte 길이를 씁니다.
	// --------------------------------------------------	
	private static void writeTwoByteLength(byte[] der, int pos, int length) {

		// Formats the value as four hex digits and copies two bytes, so 300 becomes 01 2C; values
		// above 0xFFFF need more digits than fit in two bytes.
		String hexString = String.format("%04X", length);
		byte[] byteString = Bytes.hexStringToBytes(hexString);
		System.arraycopy(byteString, 0, der, pos, 2);

		return;
	}

	// --------------------------------------------------
	// der 의 pos 위치에서 2 byte 길이를 읽습니다.
	// --------------------------------------------------	
	private static int readTwoByteLength(byte[] der, int pos) {

		// Big-endian unsigned read: 01 2C gives 300.
		String hexString = Bytes.bytesToHexString(der, pos, 2);
		return Integer.valueOf(hexString, 16);
	}

	/**
	 * Maps a signed byte to 0..255: -1 becomes 255 and -128 becomes 128.
	 */
	private static int toUnsignedByte(byte b) {
		if( b >= 0 ) return b;
		
		return b + 256;
	}

	// --------------------------------------------------
	// 인증서 정책 OID 로 인증서 용도를 얻습니다.
	// --------------------------------------------------	
	private static String getCertPolicyType( X509Certificate cert ) {
		if ( cert == null ) return "";
		
		String certificateType = "";
		try {
			DEROctetString val = (DEROctetString) DEROctetString.fromByteArray(cert.getExtensionValue("2.5.29.32"));
			ASN1Sequence seq = (ASN1Sequence) ASN1Sequence.fromByteArray(val.getOctets());
			Enumeration<?> e = seq.getObjects();

			String oid = "";
			while (e.hasMoreElements()) {
				DLSequence seqPol = (DLSequence)e.nextElement();
				String DLSequenceStr = "";
				ASN1Encodable asn1e = seqPol.getObjectAt(0);
				if(asn1e != null) {
					DLSequenceStr = asn1e.toString();
					oid = DLSequenceStr;
				}
			}

			if(oid.equals("1.2.410.200005.1.1.1"))  {
				return "범용개인";
			} else if(oid.equals("1.2.410.200005.1.1.4"))  {
				return "은행개인";
			} else if(oid.equals("1.2.410.200005.1.1.5"))  {
				return "범용기업";
			} else if(oid.equals("1.2.410.200005.1.1.2"))  {
				return "은행기업";
			} else if(oid.equals("1.2.410.200005.1.1.6.1"))  {
				return "기업뱅킹";
			} else if(oid.equals("1.2.410.200005.1.1.6.2"))  {
				return "신용카드";
			} else if(oid.equals("1.2.410.200005.1.1.6.8"))  {
				return "전자세금용";
			} else if(oid.equals("1.2.410.200004.2.201"))  {
				return "범용개인";
			} else if(oid.equals("1.2.410.200004.5.2.1.1"))  {
				return "범용기업";
			} else if(oid.equals("1.2.410.200004.5.2.1.6.229"))  {
				return "은행기업";
			} else if(oid.equals("1.2.410.200004.5.2.1.7.1"))  {
				return "은행개인";
			} else if(oid.equals("1.2.410.200004.5.2.1.7.3"))  {
				return "신용카드";
			} else if(oid.equals("1.2.410.200004.5.1.1.5"))  {
				return "범용개인";
			} else if(oid.equals("1.2.410.200004.5.1.1.7") )  {
				return "범용기업";
			} else if(oid.equals("1.2.410.200004.5.1.1.9.2"))  {
				return "신용카드";
			} else if(oid.equals("1.2.410.200004.5.3.1.9"))  {
				return "범용개인";
			} else if(oid.equals("1.2.410.200004.5.3.1.2"))  {
				return "범용기업";
			} else if(oid.equals("1.2.410.200004.5.4.1.1"))  {
				return "범용개인";
			} else if(oid.equals("1.2.410.200004.5.4.1.2"))  {
				return "범용기업";
			} else if(oid.equals("1.2.410.200004.5.4.1.101"))  {
				return "은행개인";
			} else if(oid.equals("1.2.410.200004.5.4.1.103"))  {
				return "신용카드";
			} else if(oid.equals("1.2.410.200012.1.1.1"))  {
				return "범용개인";
			} else if(oid.equals("1.2.410.200012.1.1.3"))  {
				return "범용기업";
			} else if(oid.equals("1.2.410.200012.1.1.101"))  {
				return "은행개인";
			} else if(oid.equals("1.2.410.200012.1.1.105"))  {
				return "신용카드";
			} else if(oid.equals("1.2.410.200004.5.2.1.2"))  {
				return "범용개인";
			} else if(oid.equals("1.2.410.200004.5.1.1.9") || oid.equals("1.2.410.200004.5.1.1.10") )  {
				return "증권보험";
			} else {
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return certificateType;
	}

	// --------------------------------------------------
	// 발급자 CN 으로 발급기관 이름을 얻습니다.
	// --------------------------------------------------	
	private static String getIssuerName(X509Certificate x509Cert) {
		// Takes the cn value of the issuer DN and maps a fixed set of CA names to Korean
		// organisation labels; any other cn is returned unchanged, and a DN without cn= gives an
		// empty string.
		String issuerName = "";
		
		if( x509Cert == null ) {
			return "";
		}
		
		
		try {
			String cn = "";
			String sPrincipal = x509Cert.getIssuerDN().getName();
			
			cn = extractBetween( sPrincipal, "cn=", ",");
			
			issuerName = cn;
			
            if (cn.equals("yessignCA"))
			{
                issuerName = "금융결제원";
			}
            else if (cn.equals("NCASign CA"))
			{
                issuerName = "한국전산원";
			}
            else if (cn.equals("SignKorea CA"))
			{
                issuerName = "증권전산";
			}
            else if (cn.equals("signGATE CA"))
			{
                issuerName = "한국정보인증";
			}
            else if (cn.equals("CrossCertCA"))
			{
                issuerName = "전자인증";
			}
            else if (cn.equals("CertRSA01"))
			{
                issuerName = "한국정보보호진흥원";
			}
            else if (cn.equals("TradeSignCA"))
			{
                issuerName = "한국무역정보통신";
			}
			else if (cn.equals("한빛은행 CA"))
			{
				issuerName = "우리은행";
			}
			else if (cn.equals("signGATE CA2"))
			{
				issuerName = "한국정보인증";
			}
			else if (cn.equals("CrossCert Certificate Authority"))
			{
				issuerName = "한국전자인증";
			}
			else if (cn.equals("KISA RootCA 1"))
			{
				issuerName = "한국정보보호진흥원";
			}
			else if (cn.equals("yessignCA Class 1") || cn.equals("yessignCA Class 2"))
			{
				issuerName = "금융결제원";
			}
			else if (cn.equals("SignKorea CA2") || cn.equals("SignKorea CA3"))
			{
				issuerName = "한국증권전산";
			}
			else if (cn.equals("signGATE CA4") || cn.equals("signGATE CA5"))
			{
				issuerName = "한국정보인증";
			}
			else if (cn.equals("CrossCertCA2") || cn.equals("CrossCertCA3"))
			{
				issuerName = "한국전자인증";
			}
			else if (cn.equals("KISA RootCA 4"))
			{
				issuerName = "한국정보보호진흥원";
			}
			else if (cn.equals("TradeSignCA2"))
			{
				issuerName = "한국무역정보통신";
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return issuerName;
	}

	// --------------------------------------------------
	// 인증서 만료일을 yyyy-MM-dd 형식으로 얻습니다.
	// --------------------------------------------------	
	private static String getExpiryDate(X509Certificate x509Cert) {
			// Formats notAfter in the JVM default time zone, which SignDataWithEncryptedVidRandom
			// may have switched to Asia/Seoul.
			String expiryDate = "";
			try {
				expiryDate = new SimpleDateFormat("yyyy-MM-dd").format(x509Cert.getNotAfter());
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		return expiryDate;
	}

	/**
	 * Sixteen bytes from a fresh SecureRandom, used as one-time SEED keys and IVs.
	 */
	private static byte[] generateRandomBytes16() {
		byte[] bytes = new byte[16];
		new SecureRandom().nextBytes(bytes);
		return bytes;
	}
	
	// --------------------------------------------------
	// null 이거나 공백 문자열이면 true 를 돌려줍니다.
	// --------------------------------------------------
	private static boolean isBlank(Object value) {
	    // Only null or whitespace-only strings count as blank; any other non-null object does not.
	    return (value == null || value instanceof String && ((String)value).trim().length() <= 0);
	}

	// --------------------------------------------------
	// ASN.1 데이터를 DER 로 다시 인코딩합니다.
	// --------------------------------------------------
	private static byte[] reencodeDer(byte[] der) throws IOException {
		// Reads the first ASN.1 object and writes it back as DER, turning any BER length forms
		// into the definite lengths appendSignedData parses at fixed offsets. Returns null when
		// the input does not parse.
		ByteArrayOutputStream bOut = null;
		ASN1InputStream decIn = null;
		DEROutputStream derOut = null;
		try {
			bOut = new ByteArrayOutputStream();
			decIn = new ASN1InputStream(der);
			derOut = new DEROutputStream(bOut);
			derOut.writeObject(decIn.readObject());
			return bOut.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SASASN1SP.streamClose(decIn);
			SASASN1SP.streamClose(bOut);
			SASASN1SP.streamClose(derOut);
		}
		
		return null;
	}
	
	// --------------------------------------------------
	// 서명 시간과 message digest 를 넣는 SignerInfoGenerator 를 생성합니다.
	// --------------------------------------------------
	private static SignerInfoGenerator createSignerInfoGenerator(SignerInfoGenerator sigGen, String digestAlgorithm, byte[] data, Date signingTime)
			throws NoSuchAlgorithmException, NoSuchProviderException
	{
		// Wraps sigGen's signed-attribute generator in a SigningAttributeGenerator carrying a
		// digest of data computed through the SAS_SC provider and a signing time, now when null,
		// and keeps the original unsigned-attribute generator. data must be the same bytes as the
		// signed content for the messageDigest to match.
		MessageDigest   myShaSig = MessageDigest.getInstance(digestAlgorithm, "SAS_SC");
		byte[]          digestedMessage = myShaSig.digest(data);
		
		if( signingTime == null ) {
			Calendar cal = Calendar.getInstance();
			signingTime = cal.getTime();
		}
		
		CMSAttributeTableGenerator original = sigGen.getSignedAttributeTableGenerator();
		
		CMSAttributeTableGenerator wrapper = new SigningAttributeGenerator(original, signingTime, digestedMessage);

		return new SignerInfoGenerator(sigGen, wrapper, sigGen.getUnsignedAttributeTableGenerator());
	}

	/**
	 * Parses the selected certificate and, as a side effect, replaces certStore with a store
	 * holding only it; errors other than CertificateEncodingException are printed and yield null,
	 * leaving certStore as it was.
	 */
	private X509Certificate loadSignerCertificate() throws CertificateEncodingException {
		ByteArrayInputStream certStream = null;
		X509Certificate signerCert = null;
		try {
			byte[] tmpByte = this.getCertData();
			certStream = new ByteArrayInputStream(tmpByte);
			
			CertificateFactory cf = CertificateFactory.getInstance(SASAlgorithm.getName("SAS_AL_000"));
			signerCert = (X509Certificate) cf.generateCertificate(certStream);
			
            ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>();
            certList.add(signerCert);
            certStore = new JcaCertStore(certList);
			
		} catch (CertificateEncodingException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SASASN1SP.streamClose(certStream);
		}
		
		return signerCert;
	}

	/**
	 * Returns null when no key data exists, the password does not decrypt it, or neither
	 * KeyFactory SAS_AL_001 nor parsePrivateKeyInfo accepts the decrypted bytes.
	 */
	private PrivateKey loadPrivateKeyWithPassword(String password) {
		PrivateKey privateKey = null;
		byte[] decryptedPrivateKeyByte = null;
		try {
			byte[] priKeyByte = this.getPrivateKeyData();
			if( priKeyByte == null ) {
				return null;
			}
			
			decryptedPrivateKeyByte = this.decryptPrivateKeyData(priKeyByte, password);
			
			if( decryptedPrivateKeyByte == null ) {
				return null;
			}
			
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(decryptedPrivateKeyByte);
			KeyFactory factory = KeyFactory.getInstance(SASAlgorithm.getName("SAS_AL_001"));
			privateKey = factory.generatePrivate(keySpec);
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			try {
				privateKey = parsePrivateKeyInfo(decryptedPrivateKeyByte);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return privateKey;
	}
	
	/**
	 * Bypasses the registered KeyFactory and applies the library's RSA KeyFactorySpi to the
	 * PrivateKeyInfo directly, as the fallback for encodings PKCS8EncodedKeySpec rejects.
	 */
	private static PrivateKey parsePrivateKeyInfo(byte[] decryptedPrivateKeyByte) throws IOException, Exception {

		if( decryptedPrivateKeyByte == null ) {
			return null;
		}
		
		PrivateKeyInfo privateKeyInfoObj = PrivateKeyInfo.getInstance(decryptedPrivateKeyByte);
		
		KeyFactorySpi kf = new KeyFactorySpi();
		return kf.generatePrivate(privateKeyInfoObj);
	}
	
	/**
	 * param[0] is certificate text and param[1] is the base64 VID itself, not a password; both go
	 * to buildVidRequest together with the stored _IDNum.
	 */
	@Override
	public int envelopVIDNum(String... param) {
		String signCert = param[0];
		String priv_key = param[1];
		
		return buildVidRequest(signCert, priv_key, _IDNum);
	}
	
	/**
	 * Same envelope as buildIdNumRequest, but the 20 VID bytes are the base64-decoded priv_key
	 * argument instead of being read from the stored key.
	 */
	private int buildVidRequest(String signCert, String priv_key, String is_user_number) {
		PublicKey pubKey = null;
		SecureRandom random = null;
		ByteArrayInputStream certStream = null;
		try {
			if (priv_key == null || priv_key.length() == 0 ) {
				return -1;
			} else {

				certStream = new ByteArrayInputStream(signCert.getBytes());
				CertificateFactory cf = CertificateFactory.getInstance(SASAlgorithm.getName("SAS_AL_000"));
				X509Certificate cert1 = (X509Certificate) cf.generateCertificate(certStream);
				pubKey = cert1.getPublicKey();

				byte[] prand = new byte[16];
				byte[] iv = Bytes.hexStringToBytes("00000000000000000000000000000000");
				random = new SecureRandom();
				random.nextBytes(prand);
				String identifyString = String.format("30%02X13%02X", 25 + is_user_number.length(), is_user_number.length());
				String ridHex =  Bytes.bytesToHexString(is_user_number.getBytes());
				
				String userData = identifyString + ridHex + "031500" + Bytes.bytesToHexString(Base64.decode(priv_key));
				
				byte [] enc_key = rsaEncrypt(pubKey, prand);
				byte []inData = Bytes.hexStringToBytes(userData);
				byte []userDatas = KISA_SEED_CBC.SEED_CBC_Encrypt( prand, iv, inData, 0, inData.length);
				StringBuilder b = new StringBuilder();
				b.append(Bytes.bytesToHexString(enc_key).toLowerCase());
				b.append(Bytes.bytesToHexString(userDatas).toLowerCase());
				
				_vidInfo = b.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			SASASN1SP.streamClose(certStream);
		}
		return 0;
	}
	
	// --------------------------------------------------
	// type(1 byte) + length(4 bytes) 헤더 뒤의 데이터를 읽는다.
	// --------------------------------------------------
	private static byte[] readLengthPrefixedBlock(byte[] der) {

		// Reads the four length bytes at offsets 1-4 with Convertor.byteToint and copies that many
		// bytes from offset 5; a length running past the end of the input, or below zero, gives
		// null.
		byte[] buf = new byte[4];
		
		try {
			System.arraycopy(der, 1, buf, 0, 4);
			int len = Convertor.byteToint(buf);
			
			byte[] block = new byte[len];
			System.arraycopy(der, 5, block, 0, len);
			return block;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	// --------------------------------------------------
	// base64 문자열을 64자 단위로 줄바꿈합니다.
	// --------------------------------------------------
	private static String wrapBase64Lines(String contextDataEnc) {
		// Splits into 64-character lines without a trailing newline: 150 characters become lines
		// of 64, 64 and 22, exactly 128 become two lines with the final newline removed, and an
		// empty string stays empty.
		int i = 0;
		int nTempLineSize = 64;
		String wrappedBase64String = "";

		int nLoopVal = contextDataEnc.length() / nTempLineSize;

		for (i = 0; i < nLoopVal; i++) {
			wrappedBase64String += contextDataEnc.substring(i * nTempLineSize, (i + 1) * nTempLineSize) + "\n";
		}

		if (contextDataEnc.length() % nTempLineSize > 0) {
			wrappedBase64String += contextDataEnc.substring(i * nTempLineSize);
		} else if (nLoopVal > 0) {
			wrappedBase64String = wrappedBase64String.substring(0, wrappedBase64String.length() - 1);
		}

		return wrappedBase64String;
	}
	
	/**
	 * RSA encryption with the SAS_AL_017 transformation, used for session keys and identity
	 * envelopes.
	 */
	private static byte[] rsaEncrypt(PublicKey pub, byte[] plainByte) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(SASAlgorithm.getName("SAS_AL_017"));
		cipher.init(Cipher.ENCRYPT_MODE, pub);
		return cipher.doFinal(plainByte);
	}
	
	/**
	 * Big-endian four bytes: 256 becomes 00 00 01 00.
	 */
	private static byte[] intToBytes(int x) {
	    ByteBuffer buffer = ByteBuffer.allocate(Integer.SIZE/8);  // Integer.SIZE is in bits
	    buffer.putInt(x);
	    return buffer.array();
	}

	/**
	 * Finds op case-insensitively and returns the original-case text up to the next cp, or to the
	 * end when none follows; for CN=user01,OU=a with op cn= and cp , it returns user01, and a
	 * missing op gives an empty string.
	 */
	private static String extractBetween( String rdn, String op, String cp ){
		String bigName = rdn.toUpperCase();
		String bigOp = op.toUpperCase();
		String bigCp = cp.toUpperCase();
		
		int start = bigName.indexOf(bigOp);
		if( start < 0 ) return "";
		
		int end = bigName.indexOf(bigCp, start);
		if( end < 0 ) return rdn.substring(start + op.length());
		
		return rdn.substring(start + op.length(), end);
	}
	
	/**
	 * Matches an RDN against certMap keys as an unordered set of comma-separated components, after
	 * removing spaces that follow commas and upper-casing. On Windows a chosen drive adds
	 * CERTDRIVE=<letter> to the query so only that drive matches; without one, the CERTDRIVE
	 * suffix is cut from each key. For example cn=a,ou=b,o=c,c=kr with drive D matches the key
	 * CN=A,OU=B,O=C,C=KR,CERTDRIVE=D. Returns the full key, or empty.
	 */
	private String findCertByRdn(String rdn) {
		if( certMap.size() == 0 ) {
			return "";
		}
		
		String devName = rdn;
		
		if( SASEnvironment.getString("_SAS_CONFIG_PLATFORM").equals("_SAS_CONFIG_PLATFORM_WINDOWS") ) {
			if( !isBlank(this._drive) ) {
				devName += ",CERTDRIVE=" + this._drive; 
			} 
		}
		
		String[] pathNames = devName.replaceAll(", ", ",").toUpperCase().split(",");
		Arrays.sort(pathNames, String.CASE_INSENSITIVE_ORDER);

		
		Iterator itr = certMap.keySet().iterator();
		while (itr.hasNext()) {
			String orgRDN = (String) itr.next();
			
			String path = orgRDN;
			if( SASEnvironment.getString("_SAS_CONFIG_PLATFORM").equals("_SAS_CONFIG_PLATFORM_WINDOWS") ) {
				if( !isBlank(this._drive) ) {
					
				} else {
					if( path.indexOf("CERTDRIVE=" ) >= 0) {
						// The -1 also drops the comma in front of CERTDRIVE=.
						path = path.substring(0, path.indexOf("CERTDRIVE=") -1);
					}
				}
			}
			
			String[] pathArray = path.split(",");
			Arrays.sort(pathArray, String.CASE_INSENSITIVE_ORDER);

			if(Arrays.equals(pathNames, pathArray)){
				Logger.log("find RDN: " + path + ", orgRDN : " + orgRDN);
				return orgRDN;
			}
		}

		return "";
	}

	// ------------------------------------------------------------------------
	// 인증서 리스트 경로를 조회하는 함수 
	// ------------------------------------------------------------------------
	private String[] findCertPaths() {
		// Walks <root>/<organisation>/<USER folder, matched case-insensitively>/<certificate
		// folder>/SignCert.der under every root from getCertLocation, keeping certificates valid
		// at this moment and, when _expireDate is set, only those expiring on that day. For a
		// repeated RDN an equal or later expiry replaces the stored certMap entry, but the
		// returned array lists every accepted path, including replaced ones.
		certMap = new HashMap();
		String locationOfCert = getCertLocation();
		
		// locationOfCert 경로의 인증서 data들을 얻습니다.
		String[] tmpPathArray = locationOfCert.split(";");
		
		Vector tmpPathVector = new Vector();
		
		String appName = SASEnvironment.getString("_SAS_CONFIG_APPNAME").trim();
		
		Logger.log("------------ start find certificates ------------");
		
		
		for( int idx=0; idx<tmpPathArray.length ; idx++ ){
			String source = tmpPathArray[idx];
			
			File root = new File(source);
			
			if (!root.exists()) {
				// root가 없는 경우도 있습니다. 없는 경우 다음 root를 씁니다.
				Logger.log("root : "+source+" is not exist");
				continue;
			}  else {
				Logger.log("[[ found root dir : "+source+" ]]");
				
				String[] corList = root.list();
				
				if( corList == null || corList.length == 0 ) {
					Logger.log("getCertList corList is null or size zero");
					continue;
				}
				
				for( int jdx=0; jdx < corList.length; jdx++ ) {
					File cor = new File(source + File.separator + corList[jdx]);
					
					if( !cor.isDirectory() ) {
						continue;
					}
					
					String userName = "USER";
					// If no folder matches USER case-insensitively the default name is kept,
					// user.exists() fails below, and the organisation is skipped.
					if( cor.list() != null && cor.list().length != 0 ) {
					} else {
						continue;
					}
					
					String[] temps = cor.list();
					for(int idx2=0; idx2<temps.length; idx2++) {
						int ret = temps[idx2].compareToIgnoreCase(userName);
						if(ret==0){
							userName = temps[idx2];
							break;
						} else {
							continue;
						}
					}
					
					// source and the organisation name are joined without a separator, so each
					// root must end with one, as the NPKI roots from getCertLocation do.
					String userPath = source + corList[jdx] + File.separator + userName + File.separator;
					
					Logger.log("[[ found cert organization : "+corList[jdx]+" ]]");
					
					File user = new File(userPath);
					
					if( user.exists() ) {
						String[] userList = user.list();
						
						if( userList == null || userList.length == 0 ) {
							continue;
						}
						
						for( int kdx=0; kdx < userList.length; kdx++ ) {
							
							HashMap oneCert = new HashMap();
							
							File cert = new File(userPath + userList[kdx]);
							
							if( !cert.exists() || !cert.isDirectory() ){
								continue;
							}
							else {
								String [] names = cert.list();

								if( names == null || names.length == 0 ) {
									continue;
								}
								
								String signCert = "";
								
								for( int idx2=0; idx2<names.length; idx2++ ){
									// 전자서명용 서명용 인증서 경로를 얻습니다.
									if(names[idx2].equalsIgnoreCase("SignCert.der")){
										signCert = names[idx2];
									}
								}
								if( isBlank(signCert) ) continue;
								
								String filePath = userPath + userList[kdx] + File.separator + signCert;
								
								byte[] certFile = null;
								X509Certificate cert1 = null;

								File filepk = new File(filePath);
								
								try {
									certFile = Files.readBytes(filepk);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								if (certFile == null) {
									continue;
								}
								
								cert1 = parseCertificate(certFile);
								
								if( cert1 == null ) continue;
								
								
								
								Date notBefore = cert1.getNotBefore();
								Date notAfter = cert1.getNotAfter();
								Date now = new Date();

								String rdn = (String) Rdn.unescapeValue(cert1.getSubjectX500Principal().getName());
								rdn = rdn.replaceAll(", ", ",");
								rdn = rdn.toUpperCase();
								
						        // Certificates that are not yet valid or already expired are only
						        // logged.
						        if ((now.compareTo(notBefore) >= 0) && (now.compareTo(notAfter) <= 0)) {
						        	if( SASEnvironment.getString("_SAS_CONFIG_PLATFORM").equals("_SAS_CONFIG_PLATFORM_WINDOWS") ) {
									   	 // The drive suffix is the first character of the path,
									   	 // the drive letter.
									   	 rdn += ",CERTDRIVE=" +  userPath.substring(0,1);
									}
							        
									SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
									
									if( appName.equals("com.nhn.android.search") ) {
										// For one configured application name the expiry is
										// formatted in Asia/Seoul time; otherwise the default zone
										// applies.
										sdf.setTimeZone(TimeZone.getTimeZone ("Asia/Seoul"));
									}
									
									String expired = sdf.format(notAfter);
									if( !StringUtil.isNull(this._expireDate) && !expired.equals(this._expireDate) ){
										Logger.log("[[ found notCompareTo expired in the "+corList[jdx]+" expired: "+expired+" RDN: "+rdn+", found path: "+userPath + userList[kdx]+" ]]");
										continue;
									}
									
									// yyyyMMdd strings compare chronologically, so an entry
									// already stored with a later expiry makes this one be
									// skipped.
									if( certMap.containsKey(rdn) && ((String) ((HashMap) certMap.get(rdn)).get("CERT_EXPIRED")).compareTo(expired) > 0 ) {
										Logger.log("[[ found expired in the "+corList[jdx]+" expired: "+expired+", RDN: "+rdn+", found path: "+userPath + userList[kdx]+" ]]");
										continue;
									}
									
									tmpPathVector.add(userPath + userList[kdx]);
									
									oneCert.put("CERT_PATH", userPath + userList[kdx]);
									oneCert.put("CERT_EXPIRED", expired);
									
									certMap.put(rdn, oneCert);
									
									Logger.log("[[ found   in the "+corList[jdx]+" RDN: "+rdn+", found path: "+userPath + userList[kdx]+" ]]");
						        } else {
									Logger.log("[[ expired in the "+corList[jdx]+" RDN: "+rdn+", cert path: "+userList[kdx]+" ]]");
						        }
							}
						}
					}
				}

			}
		}
		Logger.log("------------  end find certificates  ------------");
		
		String[] tempNames = new String[tmpPathVector.size()];
		for( int i=0; i<tmpPathVector.size() ; i++ )
			tempNames[i] = (String) tmpPathVector.get(i);
		
		return tempNames;
	}
	
	// ------------------------------------------------------------------------
	// 인증서 경로를 조회하는 함수 
	// ------------------------------------------------------------------------
	private static String getCertLocation() {
		// Configured semicolon-separated locations, plus on Windows <root>NPKI<separator> for
		// every filesystem root, such as C:\NPKI\.
		String localCertPaths = SASEnvironment.getString("_SAS_CONFIG_LOCATION_OF_CERTIFICATE");
		
		if( SASEnvironment.getString("_SAS_CONFIG_PLATFORM").equals("_SAS_CONFIG_PLATFORM_WINDOWS") ) {
			File[] paths = File.listRoots();
			for( int idx=0; idx<paths.length; idx++ ){
				File root_dir = paths[idx];
				localCertPaths = localCertPaths + ";" + root_dir + "NPKI" + File.separator;
			}
		}
		
		return localCertPaths;
	}
	
	// ------------------------------------------------------------------------
	// 인증서 경로를 로깅을 처리합니다.
	// ------------------------------------------------------------------------
	private String[] logCertPaths() {
		// Also rebuilds certMap, which findCert relies on.
		String[] out = findCertPaths();
		
		for( int i=0; i<out.length; i++ ) {
			Logger.log("[[ found paths: "+out[i]+" ]]");
		}
		
		return out;
	}

	/**
	 * Counterpart of getCertData for signPri.key: file mode searches _certPath case-insensitively
	 * and returns null when the file is missing or unreadable, and inline mode decodes
	 * _privateKey.
	 */
	public byte[] getPrivateKeyData() {
		
		Logger.log("getPrivateKeyData start : []");
		
		byte[] iobytes = null;
		if( isBlank(this._certificate) || isBlank(this._privateKey) ) {
			Logger.log("getPrivateKeyData rdn_mode");

			String _privateKeyRDN = "signPri.key";
			String []names = new File(this._certPath).list();
			
			for( int idx=0; idx<names.length; idx++ ){
				// 서명용 개인키 파일 이름을 얻습니다.
				int ret = names[idx].compareToIgnoreCase(_privateKeyRDN);
				if (ret == 0) {
					_privateKeyRDN = names[idx];
					break;
				} else {
					continue;
				}
			}
			
			String priKeyPath = this._certPath + "/" + _privateKeyRDN;
			
			Logger.log("getPrivateKeyData priKeyPath : ["+ priKeyPath +"]");
			File file = new File(priKeyPath);
			
			if(!file.exists()){
				Logger.log("getPrivateKeyData PrivateKey File : ["+ priKeyPath +"]");
				Logger.log("getPrivateKeyData : can't find PrivateKey file");
				Logger.log("getPrivateKeyData end : [" + null + "]");
				return null;
			}
			
			try {
				iobytes = Files.readBytes(file);
			} catch (Exception e) {
				iobytes = null;
			}
		} else {
			Logger.log("getPrivateKeyData binary_mode");
			
			iobytes = Base64.decode(this._privateKey);
		}
		
		Logger.log("getPrivateKeyData end : [" + (iobytes == null ? null : iobytes.length + " bytes") + "]");
		return iobytes;
	}
	
	/**
	 * Same as loadPrivateKeyWithPassword but with the encrypted key bytes passed in; sign uses it.
	 */
	private PrivateKey loadPrivateKey(byte[] privateKeyFile, String password) {
		
		PrivateKey privateKey = null;
		byte[] decryptedPrivateKeyByte = decryptPrivateKeyData(privateKeyFile, password);
		if( decryptedPrivateKeyByte == null ) {
			return null;
		}
		
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(decryptedPrivateKeyByte);
		
		try {
			KeyFactory factory = KeyFactory.getInstance(SASAlgorithm.getName("SAS_AL_001"));
			privateKey = factory.generatePrivate(keySpec);
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			try {
				privateKey = parsePrivateKeyInfo(decryptedPrivateKeyByte);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return privateKey;
	}
	
	/**
	 * Turns an EncryptedPrivateKeyInfo into PKCS#8 bytes. The password loses its zero padding and
	 * goes through SASSecurData, then the encryption OID selects the scheme: 1.2.410.200004.1.15
	 * and 1.2.410.200004.1.4 use PBKDF1 with SEED, PBES2 1.2.840.113549.1.5.13 uses PBKDF2 with
	 * SEED, 1.2.410.100001.1.20 uses PBKDF2 with ARIA, and des-ede3-cbc 1.2.840.113549.3.7 uses a
	 * 24-byte PBKDF2 key with triple-DES. Unknown OIDs and any exception give null.
	 */
	private byte[] decryptPrivateKeyData(byte[] privateBytes, String tmpPassword) {
		Logger.log("parsePrivateKeyData start : [" + (privateBytes == null ? null : privateBytes.length + " bytes") + "]");
		
		byte[] keyData = null;
		byte[] iv = null;
		byte[] tempResult = null;
		char[] password = null;
		
		String password2 = "";
		try {
			// RemoveZeroPadding strips the padding zeros from the UTF-8 bytes; if UTF-8 were
			// unavailable, the raw string would be used unchanged.
			password2 = new String(KISA_SEED_CBC.RemoveZeroPadding(tmpPassword.getBytes("UTF-8")), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			password2 = tmpPassword;
		}
		
		Logger.log("parsePrivateKeyData removePadding");
		
		try {
			SASSecurData sasSecurData = new SASSecurData();
			// password is a char array that the derivation helpers wipe after use, so each branch
			// derives from it only once.
			password = sasSecurData.sasDecSecureData(password2);
			
			EncryptedPrivateKeyInfo keyInfo = new EncryptedPrivateKeyInfo(privateBytes);
			
			Logger.log("parsePrivateKeyData keyInfo : [" + keyInfo + "]");
			
			// A key that fails the normal parse gets a second attempt through reParse.
			try {
				keyInfo.parse();
			} catch (IOException e) {
				Logger.log("parsePrivateKeyData reParse : " + e.getMessage());
				keyInfo.reParse();
			}
			
			keyData = new byte[16];
			iv = new byte[16];
			
			if(keyInfo.getOID().compareTo("1.2.410.200004.1.15") == 0) {
				Logger.log("parsePrivateKeyData keyInfo.getOID() : [1.2.410.200004.1.15]");
				
				// PBKDF1 yields 20 bytes: the first 16 are the key, and the SAS_AL_004 digest of
				// the last 4 supplies the IV.
				int derivedKeySize = 20;
				int key_len = 16;
				
				byte[] temp = generateDerivedKey(password, keyInfo.getSalt(), keyInfo.getIterationCount(), derivedKeySize);
				
				System.arraycopy (temp, 0, keyData, 0, key_len);
				
				MessageDigest messageDigest = MessageDigest.getInstance(SASAlgorithm.getName("SAS_AL_004"));
				// Bytes 16-19 of the derived value; the digest must be at least 16 bytes for the
				// IV copy below.
				messageDigest.update (temp, key_len, 0x04);
				byte[] digest = messageDigest.digest ();
				
				System.arraycopy (digest, 0, iv, 0, 16);
				
				tempResult = keyInfo.getData();
			} else if (keyInfo.getOID().compareTo("1.2.840.113549.1.5.13") == 0) {
				Logger.log("parsePrivateKeyData keyInfo.getOID() : [1.2.840.113549.1.5.13]");
				
				byte [] temp = derivePbkdf2Key(password, keyInfo.getSalt(), keyInfo.getIterationCount());
				System.arraycopy(temp, 0, keyData, 0, 16);
				iv = keyInfo.getIV();
				tempResult = keyInfo.getData();
			} else if (keyInfo.getOID().compareTo("1.2.410.200004.1.4") == 0) {
				Logger.log("parsePrivateKeyData keyInfo.getOID() : [1.2.410.200004.1.4]");
				
				byte [] temp = generateDerivedKey(password, keyInfo.getSalt(), keyInfo.getIterationCount(), 20);
				System.arraycopy(temp, 0, keyData, 0, 16);
				
				// fixed iv "0123456789012345"
				iv[0] = '0';
				iv[1] = '1';
				iv[2] = '2';
				iv[3] = '3';
				iv[4] = '4';
				iv[5] = '5';
				iv[6] = '6';
				iv[7] = '7';
				iv[8] = '8';
				iv[9] = '9';
				iv[10] = '0';
				iv[11] = '1';
				iv[12] = '2';
				iv[13] = '3';
				iv[14] = '4';
				iv[15] = '5';
				
				tempResult = keyInfo.getData();
			} else if(keyInfo.getOID().compareTo("1.2.410.100001.1.20") == 0) {
				Logger.log("parsePrivateKeyData keyInfo.getOID() : [1.2.410.100001.1.20]");
				
				byte [] temp = derivePbkdf2Key(password, keyInfo.getSalt(), keyInfo.getIterationCount());
				System.arraycopy(temp, 0, keyData, 0, 16);
				
				iv = keyInfo.getIV();
				tempResult = keyInfo.getData();
				
				Logger.log("parsePrivateKeyData iv : ["+ Bytes.bytesToHexString(iv) +"]");
				Logger.log("parsePrivateKeyData keyInfo.getData() : ["+ Bytes.bytesToHexString(tempResult) +"]");
				
				ARIACipher cipher = new ARIACipher(SASAlgorithm.getName("SAS_AL_022"));
				cipher.setKey(keyData);
				cipher.setIV(iv);
				// The ARIA result is returned directly, skipping the shared SEED step below.
				return cipher.decrypt(tempResult);
			} else if(keyInfo.getOID().compareTo("1.2.840.113549.3.7") == 0) {
				
				Logger.log("parsePrivateKeyData keyInfo.getOID() : [1.2.840.113549.3.7]");
				// Triple-DES needs a 24-byte key, so keyData is replaced and the derivation runs
				// with isc false.
				keyData = new byte[24];

				byte [] temp = derivePbkdf2KeyWithFlag(password, keyInfo.getSalt(), keyInfo.getIterationCount(), 24, false);
				System.arraycopy(temp, 0, keyData, 0, 24);
				iv = keyInfo.getIV();
				tempResult = keyInfo.getData();
				
				Logger.log("parsePrivateKeyData iv : ["+ Bytes.bytesToHexString(iv) +"]");
				Logger.log("parsePrivateKeyData keyInfo.getData() : ["+ Bytes.bytesToHexString(tempResult) +"]");
				
				DESedeKeySpec keySpec = new DESedeKeySpec(keyData);
				SecretKey secret_key = SecretKeyFactory.getInstance(SASAlgorithm.getName("SAS_AL_026")).generateSecret(keySpec);
				IvParameterSpec  ivSpec = new IvParameterSpec(iv);
				Cipher decrypter = Cipher.getInstance(SASAlgorithm.getName("SAS_AL_027"));
				
				decrypter.init(Cipher.DECRYPT_MODE, secret_key, ivSpec);
				keyData = decrypter.doFinal(tempResult);
				
				Logger.log("parsePrivateKeyData end");				
				
				// The return value is taken before finally runs, so nulling keyData there does not
				// change what is returned.
				return keyData;
			} else {
				Logger.log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				Logger.log("Unsupported PrivateKey Format : ["+ keyInfo.getOID() +"]");
				Logger.log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				
				Logger.log("parsePrivateKeyData end : ["+ null +"]");
				return null;
			}
			
			// The three SEED branches meet here, and keyData and iv drive one SEED-CBC decryption
			// of the encrypted key data.
			Logger.log("parsePrivateKeyData iv : ["+ Bytes.bytesToHexString(iv) +"]");
			Logger.log("parsePrivateKeyData keyInfo.getData() : ["+ Bytes.bytesToHexString(tempResult) +"]");
			
			// seed 128 cbc 복호화
			tempResult = KISA_SEED_CBC.SEED_CBC_Decrypt(keyData, iv, tempResult, 0, tempResult.length);
			
			Logger.log("parsePrivateKeyData end");
		} catch (Exception e) {
			e.printStackTrace();
			Logger.log("parsePrivateKeyData end : ["+ null +"]");
			return null;
		} finally {
			// Runs on every path, including the early returns above.
			StringUtil.clearChar(password);
			password = null;
			keyData = null;
			iv = null;
		}
		
		return tempResult;
	}
	
	/**
	 * Same mapping as toUnsignedByte: -1 becomes 255.
	 */
	public static int toUnsignedInt(byte x) {
        return x & 0xff;
    }
	
	/**
	 * Raw signature, not CMS: loads and decrypts the stored key, signs data with SAS_AL_007 and
	 * returns base64, or an empty string when the key cannot be loaded or signing fails.
	 */
	public String sign(byte[] data, String pass) {
		
		byte[] privateKeyByte = this.getPrivateKeyData();
		
		PrivateKey priKey = null;
		try {
			priKey = this.loadPrivateKey(privateKeyByte, pass);
			if( priKey == null ) {
				return "";
			}
			
			Signature signInstance = null;
			signInstance = Signature.getInstance(SASAlgorithm.getName("SAS_AL_007"));
			signInstance.initSign(priKey);
			signInstance.update(data);
			byte[] signedData = signInstance.sign();
			
			return new String(Base64.encode(signedData));
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
}
