/*
 * Checks CertImplements against certificate trees that NpkiTree builds in a temporary folder, one
 * per key form, all under one password. setUp points the certificate location setting at that
 * folder, and each test opens a tree with findCert. The tests then check signatures, envelopes,
 * channel messages and form fields by redoing their cryptography with the JDK and spongycastle:
 * RSA verify and decrypt with the tree's key, SEED-CBC through NpkiTree.cbc, CMS parsing, SHA-256
 * and HMAC-SHA256. t is the SEED_SHA1 tree, the one most tests use.
 */
package kr.co.solledor.sasapi.cert;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.security.KeyFactory;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1UTCTime;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERPrintableString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.EnvelopedData;
import org.spongycastle.asn1.cms.EncryptedContentInfo;
import org.spongycastle.asn1.cms.KeyTransRecipientInfo;
import org.spongycastle.asn1.cms.RecipientInfo;
import org.spongycastle.asn1.cms.SignedData;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.RFC4519Style;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.crypto.engines.SEEDEngine;

import com.sun.net.httpserver.HttpServer;

import kr.co.solledor.sasapi.common.Logger;
import kr.co.solledor.sasapi.common.SASEnvironment;
import kr.co.solledor.sasapi.http.HttpManager;
import kr.co.solledor.sasapi.util.DeviceInfo;

public class CertImplementsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The password holds non-ASCII characters, so password handling is tested beyond ASCII bytes.
	 */
	static final String PW = "te$t비번1234";
	/**
	 * LinkedHashMap keeps NpkiTree.FORMS order, so failures name the forms in a stable order.
	 */
	static final Map<String, NpkiTree> forms = new LinkedHashMap<>();
	static NpkiTree t;
	static TimeZone tz;
	/**
	 * Name of the SASEnvironment setting that the certificate search reads; setUp and one test
	 * change it.
	 */
	static final String LOC = "_SAS_CONFIG_LOCATION_OF_CERTIFICATE";

	@BeforeClass
	public static void setUp() throws Exception {
		tz = TimeZone.getDefault();
		for (String f : NpkiTree.FORMS)
			forms.put(f, NpkiTree.make(tmp.getRoot(), PW, f));
		t = forms.get(NpkiTree.SEED_SHA1);
		// A list split by ';'. Its first entry does not exist and must be skipped for the
		// certificates under the temporary root to be found.
		SASEnvironment.setString(LOC, "/nonexistent/NPKI/;" + tmp.getRoot() + File.separator);
	}

	@AfterClass
	public static void tearDown() {
		// Restores the JVM-wide default zone saved in setUp, so later test classes see the one
		// they started with.
		TimeZone.setDefault(tz);
	}

	static CertImplements open(NpkiTree n) throws Exception {
		CertImplements c = new CertImplements();
		assertTrue(c.findCert(n.findJson()));
		return c;
	}

	static byte[] b64(String s) {
		// The MIME decoder skips line breaks, so PEM-wrapped or multi-line Base64 decodes too.
		return Base64.getMimeDecoder().decode(s);
	}

	static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	static byte[] sha(String alg, byte[] b) throws Exception {
		return MessageDigest.getInstance(alg).digest(b);
	}

	static byte[] seed(boolean enc, byte[] key, byte[] iv, byte[] in) throws Exception {
		return NpkiTree.cbc(enc, new SEEDEngine(), key, iv, in);
	}

	static byte[] seedDec(byte[] keyIv, byte[] in) throws Exception {
		// keyIv holds the 16-byte SEED key followed by the 16-byte IV, as in a SHA-256 digest.
		return seed(false, Arrays.copyOf(keyIv, 16), Arrays.copyOfRange(keyIv, 16, 32), in);
	}

	static byte[] rsaDec(String alg, byte[] in) throws Exception {
		Cipher c = Cipher.getInstance(alg);
		c.init(Cipher.DECRYPT_MODE, t.key);
		return c.doFinal(in);
	}

	static byte[] hex(String h) {
		return org.spongycastle.util.encoders.Hex.decode(h);
	}

	static String hex(byte[] b) {
		return org.spongycastle.util.encoders.Hex.toHexString(b);
	}

	static boolean rawVerify(NpkiTree n, byte[] data, String sig) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initVerify(n.cert.getPublicKey());
		s.update(data);
		return s.verify(b64(sig));
	}

	/** the signer, verified with the tree's public key; the signed content must be content */
	static SignerInformation verify(CMSSignedData sd, byte[] content) throws Exception {
		assertArrayEquals(content, (byte[]) sd.getSignedContent().getContent());
		Collection<X509CertificateHolder> certs = sd.getCertificates().getMatches(null);
		// The first certificate in the message must be the tree's own.
		assertArrayEquals(t.cert.getEncoded(), certs.iterator().next().getEncoded());
		SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(t.cert.getPublicKey())));
		return si;
	}

	static CMSSignedData cms(String b64) throws Exception {
		return new CMSSignedData(b64(b64));
	}

	/** signed attributes contentType, signingTime, messageDigest = SHA-256(content); returns the signing time */
	static Date attrs(SignerInformation si, byte[] content) throws Exception {
		Set<String> oids = new HashSet<>();
		for (Attribute a : si.getSignedAttributes().toASN1Structure().getAttributes())
			oids.add(a.getAttrType().getId());
		// These are the contentType, signingTime and messageDigest OIDs, and no other signed
		// attribute is allowed.
		assertEquals(new HashSet<>(Arrays.asList("1.2.840.113549.1.9.3", "1.2.840.113549.1.9.5", "1.2.840.113549.1.9.4")), oids);
		ASN1Encodable md = si.getSignedAttributes().get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0);
		assertArrayEquals(sha("SHA-256", content), ASN1OctetString.getInstance(md).getOctets());
		return ASN1UTCTime.getInstance(si.getSignedAttributes().get(CMSAttributes.signingTime).getAttrValues().getObjectAt(0)).getDate();
	}

	static byte[] unsigned(SignerInformation si, String oid) {
		// Throws a NullPointerException when the signer has no unsigned attribute with that OID.
		return ASN1OctetString.getInstance(si.getUnsignedAttributes().get(new ASN1ObjectIdentifier(oid)).getAttrValues().getObjectAt(0)).getOctets();
	}

	/** key and IV of the VID random encryption: SHA-256 applied three times to the nonce */
	static byte[] nonceKey(String nonce) throws Exception {
		// The nonce is a UTCTime text such as 240101030000Z, and its bytes in the platform charset
		// are hashed.
		return sha("SHA-256", sha("SHA-256", sha("SHA-256", nonce.getBytes())));
	}

	static Map<String, String> form(String s) throws Exception {
		Map<String, String> m = new HashMap<>();
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			// Splits at the first '=' only, so values may hold '='; a pair without '=' throws.
			m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	@Test
	public void listFindAndCertInfo() throws Exception {
		JSONArray list = new CertImplements().getCertListToJson();
		// Each tree under the temporary root must give exactly one list entry.
		assertEquals(forms.size(), list.size());
		for (NpkiTree n : forms.values()) {
			JSONObject o = (JSONObject) list.stream().filter(x -> n.rdn.equals(((JSONObject) x).get("RDN"))).findFirst().get();
			assertEquals(n.cn, o.get("User"));
			assertEquals("금융결제원", o.get("Issuer"));
			assertEquals("은행개인", o.get("Type"));
			assertEquals(n.cert.getSerialNumber().toString(16), o.get("SerialNo"));
			assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(n.cert.getNotAfter()), o.get("ExpiryDate"));
		}
		CertImplements c = open(t);
		assertEquals(t.certBase64(), c.getPublicKey());
		// The serial is upper-case hex padded to whole bytes: a 20-bit serial takes (20 + 7) / 8 =
		// 3 bytes, so six digits.
		assertEquals(String.format("%0" + (t.cert.getSerialNumber().bitLength() + 7) / 8 * 2 + "X", t.cert.getSerialNumber()), c.getSerial());
		assertEquals(X500Name.getInstance(RFC4519Style.INSTANCE, t.cert.getSubjectX500Principal().getEncoded()).toString(), c.certRDN());
		assertEquals("cn=" + t.cn + ",ou=TestBank,o=yessign,c=kr", c.certRDN());

		String exp = new SimpleDateFormat("yyyyMMdd").format(t.cert.getNotAfter());
		NpkiTree other = forms.get(NpkiTree.ARIA);
		c = new CertImplements();
		// The lookup must match an RDN given in another order, case and spacing, with the expiry
		// date written with dots.
		assertTrue(c.findCert("{\"이름\":\"c=kr, o=yessign, OU=testbank, cn=" + other.cn + "\",\"만료일자\":\"" + new SimpleDateFormat("yyyy.MM.dd").format(other.cert.getNotAfter()) + "\"}"));
		assertEquals(other.certBase64(), c.getPublicKey());
		// A wrong expiry, a different cn, or an RDN missing ou each makes the lookup fail.
		assertFalse(c.findCert("{\"이름\":\"" + t.rdn + "\",\"만료일자\":\"20000101\"}"));
		assertFalse(c.findCert("{\"이름\":\"cn=nobody,ou=TestBank,o=yessign,c=kr\",\"만료일자\":\"" + exp + "\"}"));
		assertFalse(c.findCert("{\"이름\":\"cn=" + t.cn + ",o=yessign,c=kr\",\"만료일자\":\"" + exp + "\"}"));

		c = new CertImplements();
		// A certificate can also be given directly as Base64 key and certificate file contents,
		// with no search on disk.
		assertTrue(c.findCert("{\"개인키파일\":\"" + b64(t.keyFile) + "\",\"인증서파일\":\"" + t.certBase64() + "\"}"));
		assertEquals(t.certBase64(), c.getPublicKey());
		assertTrue(c.verifyPassword(PW));
		assertTrue(rawVerify(t, "x".getBytes(), c.sign("x", PW)));
	}

	@Test
	public void passwordVidAndSignEachKeyForm() throws Exception {
		Logger.startDebug();
		for (Map.Entry<String, NpkiTree> e : forms.entrySet()) {
			String f = e.getKey();
			NpkiTree n = e.getValue();
			CertImplements c = open(n);
			assertTrue(f, c.verifyPassword(PW));
			assertFalse(f, c.verifyPassword(PW + "x"));
			assertFalse(f, c.verifyPassword(""));
			assertArrayEquals(f, n.vid, b64(c.getVidRandom(PW)));
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initVerify(n.cert.getPublicKey());
			s.update("data".getBytes());
			assertTrue(f, s.verify(b64(c.sign("data", PW))));
		}
		// No hex of any key file may appear in the debug log written while the key forms are in
		// use.
		String log = Logger.endDebug().toLowerCase();
		for (NpkiTree n : forms.values())
			assertFalse(log.contains(hex(n.keyFile)));
		File r2 = tmp.newFolder();
		NpkiTree v = NpkiTree.make(r2, PW, NpkiTree.PBES2);
		byte[] vid32 = NpkiTree.rnd(32), junk = { 4, 0x7f, 1, 2 };
		// Writes a PBES2 key file whose private key carries a 32-byte VID random, with four extra
		// bytes after the encrypted data; it must still open and give that random back.
		java.nio.file.Files.write(new File(v.dir, "signPri.key").toPath(),
				concat(NpkiTree.encrypt(NpkiTree.pkcs8(v.key, vid32), PW, NpkiTree.PBES2), junk));
		// Only r2 is searched here, so open finds the new tree; the finally block puts back the
		// temporary root.
		SASEnvironment.setString(LOC, r2 + File.separator);
		try {
			CertImplements c = open(v);
			assertTrue(c.verifyPassword(PW));
			assertArrayEquals(vid32, b64(c.getVidRandom(PW)));
		} finally {
			SASEnvironment.setString(LOC, tmp.getRoot() + File.separator);
		}
	}

	@Test
	public void cmsSignatures() throws Exception {
		CertImplements c = open(t);
		String data = "이체 data 123";
		byte[] utf = data.getBytes(StandardCharsets.UTF_8), euc = data.getBytes("EUC-KR");
		long now = System.currentTimeMillis();

		Date st = attrs(verify(cms(c.SignData(data, PW, "UTF-8")), utf), utf);
		// The signing time must be within two minutes of the time taken before signing.
		assertTrue(Math.abs(st.getTime() - now) < 120000);
		// SignDataGPKI gives a bare SignedData structure, not a ContentInfo, so it is wrapped
		// before CMSSignedData can read it.
		SignedData gpki = SignedData.getInstance(b64(c.SignDataGPKI(data, PW, "EUC-KR")));
		attrs(verify(new CMSSignedData(new ContentInfo(ContentInfo.signedData, gpki)), euc), euc);
		// Without a charset argument, the content is signed as UTF-8 bytes.
		gpki = SignedData.getInstance(b64(c.SignDataGPKI(data, PW)));
		attrs(verify(new CMSSignedData(new ContentInfo(ContentInfo.signedData, gpki)), utf), utf);

		SignedData sk = SignedData.getInstance(b64(c.SKSignData(data, PW, "EUC-KR")));
		// These two forms carry no signed attributes, and signDataCMS gives hex rather than
		// Base64.
		assertNull(verify(new CMSSignedData(new ContentInfo(ContentInfo.signedData, sk)), euc).getSignedAttributes());
		assertNull(verify(new CMSSignedData(hex(c.signDataCMS(null, data, PW))), utf).getSignedAttributes());

		assertTrue(rawVerify(t, utf, c.sign(data, PW)));
		assertTrue(rawVerify(t, euc, c.sign(euc, PW)));

		// A wrong password makes each signing call return an empty string rather than throw.
		assertEquals("", c.SignData(data, "bad", "UTF-8"));
		assertEquals("", c.SKSignData(data, "bad", "UTF-8"));
		assertEquals("", c.signDataCMS(null, data, "bad"));
		assertEquals("", c.sign(data, "bad"));
	}

	@Test
	public void signDataWithVidAndIdEnvelopes() throws Exception {
		CertImplements c = open(t);
		String sig = c.signDataWithVID("plain", t.pem(), PW, "6001011234567");
		assertNull(verify(new CMSSignedData(hex(sig)), "plain".getBytes()).getSignedAttributes());
		assertIdInfo(c.getVIDInfo(), "6001011234567");

		// envelopIdNum returns 0 on success and -1 for the empty password with ID 1. Each success
		// leaves getVIDInfo holding the ID passed in, or the one set by setIDNum.
		assertEquals(0, c.envelopIdNum("x", PW, t.pem(), "8001011234567"));
		assertIdInfo(c.getVIDInfo(), "8001011234567");
		c.setIDNum("9001012345678");
		assertEquals(0, c.envelopIdNum("x", PW, t.pem()));
		assertIdInfo(c.getVIDInfo(), "9001012345678");
		c.setIDNum("7001013456789");
		assertEquals(0, c.envelopVIDNum(t.pem(), b64(t.vid)));
		assertIdInfo(c.getVIDInfo(), "7001013456789");
		assertEquals(-1, c.envelopIdNum("x", "", t.pem(), "1"));
		assertEquals(-1, c.envelopVIDNum(t.pem(), ""));
	}

	/** hex RSA(key) followed by SEED(key, zero IV, SEQUENCE { PrintableString id, BIT STRING vid }) */
	static void assertIdInfo(String info, String id) throws Exception {
		byte[] b = hex(info);
		// The first 256 bytes are one RSA block for the tree's key, and they give the SEED key for
		// the rest.
		byte[] key = rsaDec("RSA/ECB/PKCS1Padding", Arrays.copyOf(b, 256));
		byte[] plain = seed(false, key, new byte[16], Arrays.copyOfRange(b, 256, b.length));
		assertArrayEquals(new DERSequence(new ASN1Encodable[] { new DERPrintableString(id), new DERBitString(t.vid) }).getEncoded(), plain);
	}

	@Test
	public void vidRandomSignatures() throws Exception {
		CertImplements c = open(t);
		// The VID random is SEED-encrypted under a key and IV that nonceKey makes from the nonce.
		assertArrayEquals(t.vid, seedDec(nonceKey("240101030000Z"), b64(c.getEncryptedVidRandom("240101030000Z", PW))));

		// The data's leading 20240101120000, read nine hours ahead of UTC, gives 03:00Z, the
		// signing time each signature below must carry.
		Date seoulNoon = new SimpleDateFormat("yyyyMMddHHmmssX").parse("20240101030000Z");
		String curr = "20240101120005-x0123456789abcdef0123456789abcdef0123456789abcdef";
		for (int len : new int[] { 40, 150, 300 }) {
			// The data has 14 + 13 + (len - 27) characters, so it is exactly len bytes long.
			byte[] data = ("20240101120000" + "0101234567890" + "=".repeat(len - 27)).getBytes();
			String d = new String(data);
			SignerInformation si = verify(cms(c.SignDataWithEncryptedVidRandom(d, PW, "UTF-8")), data);
			assertEquals(seoulNoon, attrs(si, data));
			// The encrypted VID random sits in an unsigned attribute, keyed from the signing time
			// as UTCTime.
			assertArrayEquals(t.vid, seedDec(nonceKey("240101030000Z"), unsigned(si, "1.3.6.1.4.1.7150.3.1")));

			si = verify(cms(c.SignDataWithEncryptedVidRandomReplayAttack(d, PW, curr, "UTF-8")), data);
			assertEquals(seoulNoon, attrs(si, data));
			assertArrayEquals(t.vid, seedDec(nonceKey("240101030000Z"), unsigned(si, "1.3.6.1.4.1.7150.3.1")));
			// The replay variant also carries curr, encrypted the same way, in a second unsigned
			// attribute.
			assertArrayEquals(curr.getBytes(), seedDec(nonceKey("240101030000Z"), unsigned(si, "1.3.6.1.4.1.7150.4.1")));

			si = verify(cms(c.SignDataWithYessign_hashcontent(d, PW, "UTF-8")), data);
			attrs(si, data);
			ASN1Sequence s = ASN1Sequence.getInstance(unsigned(si, "1.2.410.200005.1.10.1"));
			// The ID is the 13 characters of data from offset 8: 120000 then 0101234.
			assertEquals("1200000101234", DERPrintableString.getInstance(s.getObjectAt(0)).getString());
			assertArrayEquals(t.vid, DERBitString.getInstance(s.getObjectAt(1)).getBytes());
		}
	}

	/** opens a CMS EnvelopedData for the tree's key: checks the key transport OID, gives the SEED-CBC content */
	static byte[] openEnvelope(String b64, String keyAlg) throws Exception {
		EnvelopedData ed = EnvelopedData.getInstance(ContentInfo.getInstance(b64(b64)).getContent());
		KeyTransRecipientInfo k = KeyTransRecipientInfo.getInstance(RecipientInfo.getInstance(ed.getRecipientInfos().getObjectAt(0)).getInfo());
		assertEquals(keyAlg, k.getKeyEncryptionAlgorithm().getAlgorithm().getId());
		// An OID ending in .7 is RSAES-OAEP, decrypted here with SHA-1 and MGF1; other OIDs are
		// taken as PKCS#1 v1.5.
		byte[] key = rsaDec(keyAlg.endsWith(".7") ? "RSA/ECB/OAEPWithSHA-1AndMGF1Padding" : "RSA/ECB/PKCS1Padding", k.getEncryptedKey().getOctets());
		EncryptedContentInfo eci = ed.getEncryptedContentInfo();
		assertEquals("1.2.410.200004.1.4", eci.getContentEncryptionAlgorithm().getAlgorithm().getId());
		// The IV is the OCTET STRING parameter of the content encryption algorithm.
		byte[] iv = ASN1OctetString.getInstance(eci.getContentEncryptionAlgorithm().getParameters()).getOctets();
		return seed(false, key, iv, eci.getEncryptedContent().getOctets());
	}

	@Test
	public void envelopesAndChannel() throws Exception {
		CertImplements c = new CertImplements();
		byte[] plain = "주민번호 8001011234567".getBytes(StandardCharsets.UTF_8);
		// makeEnvelopedData must use OAEP key transport.
		assertArrayEquals(plain, openEnvelope(c.makeEnvelopedData(t.certBase64(), b64(plain)), "1.2.840.113549.1.1.7"));

		String xml = "<req><a>1</a></req>";
		for (int type : new int[] { 2, 1 }) {
			byte[] p = openEnvelope(c.channelEncrypt(type, xml, t.certBase64(), "20240101120000"),
					type == 2 ? "1.2.840.113549.1.1.7" : "1.2.840.113549.1.1.1");
			int x = xml.length();
			assertEquals(xml, new String(p, 0, x));
			// The plain text is the XML, a 16-byte IV, a 16-byte salt, 20 more bytes, 8 zero bytes
			// and the 14-digit time, so 19 + 74 = 93 bytes here.
			assertEquals(x + 16 + 16 + 20 + 8 + 14, p.length);
			assertArrayEquals(new byte[8], Arrays.copyOfRange(p, x + 52, x + 60));
			assertEquals("20240101120000", new String(p, x + 60, 14));

			byte[] iv = Arrays.copyOfRange(p, x, x + 16), salt = Arrays.copyOfRange(p, x + 16, x + 32);
			// The reply is encrypted with the salt as SEED key and the request's IV.
			byte[] enc = seed(true, salt, iv, ("reply " + type).getBytes());
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			r.write(new byte[20]);
			// The reply is a 20-byte zero header, a 4-byte big-endian length (this reply fits in
			// its low byte), the ciphertext, and 7 trailing bytes that channelDecrypt must skip.
			r.write(new byte[] { 0, 0, 0, (byte) enc.length });
			r.write(enc);
			r.write(new byte[7]);
			assertEquals("reply " + type, c.channelDecrypt(b64(r.toByteArray())));
		}
	}

	static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
		Mac m = Mac.getInstance("HmacSHA256");
		m.init(new SecretKeySpec(key, "HmacSHA256"));
		for (byte[] p : parts)
			m.update(p);
		return m.doFinal();
	}

	static byte[] block(int type, byte[] b) {
		// A channel block is a type byte, two zero bytes, then the length as 2 big-endian bytes,
		// so bodies are at most 65535 bytes.
		byte[] o = new byte[5 + b.length];
		o[0] = (byte) type;
		o[3] = (byte) (b.length >> 8);
		o[4] = (byte) b.length;
		System.arraycopy(b, 0, o, 5, b.length);
		return o;
	}

	@Test
	public void channel2() throws Exception {
		CertImplements c = new CertImplements();
		// Verify before channel2Init gives null.
		assertNull(c.channel2Verify("AAAA"));
		byte[] hello = b64(c.channel2Init());
		// The client hello is a type 2 block carrying a 32-byte client random: 5 + 32 = 37 bytes.
		assertArrayEquals(new byte[] { 2, 0, 0, 0, 0x20 }, Arrays.copyOf(hello, 5));
		assertEquals(37, hello.length);
		byte[] clientRandom = Arrays.copyOfRange(hello, 5, 37);

		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair server = g.generateKeyPair();
		byte[] serverCert = t.cert.getEncoded(), serverRandom = NpkiTree.rnd(32), serverKey = server.getPublic().getEncoded();
		ByteArrayOutputStream crke = new ByteArrayOutputStream();
		// The server reply is three blocks: its certificate and random as type 3, and its EC
		// public key as type 4.
		crke.write(block(3, serverCert));
		crke.write(block(3, serverRandom));
		crke.write(block(4, serverKey));
		byte[] resp = b64(c.channel2Verify(b64(crke.toByteArray())));

		// The response is a type 5 block with the client's 91-byte X.509 EC public key, then a
		// type 6 block of 128 bytes holding four 32-byte HMACs: 5 + 91 + 5 + 128 = 229.
		assertEquals(5 + 91 + 5 + 128, resp.length);
		assertArrayEquals(new byte[] { 5, 0, 0, 0, 0x5B }, Arrays.copyOf(resp, 5));
		assertArrayEquals(new byte[] { 6, 0, 0, 0, (byte) 0x80 }, Arrays.copyOfRange(resp, 96, 101));
		byte[] clientKey = Arrays.copyOfRange(resp, 5, 96);
		PublicKey cpub = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(clientKey));
		KeyAgreement ka = KeyAgreement.getInstance("ECDH");
		ka.init(server.getPrivate());
		ka.doPhase(cpub, true);
		// Only the first 16 bytes of the ECDH secret are used as the HMAC key.
		byte[] secret = Arrays.copyOf(ka.generateSecret(), 16);

		// Keys come from HMAC chains over the server random then the client random: macKey from
		// a1, and the 16-byte encKey from a3, two steps past a1.
		byte[] sc = concat(serverRandom, clientRandom);
		byte[] a1 = hmac(secret, sc);
		byte[] macKey = hmac(secret, a1, sc);
		byte[] a3 = hmac(secret, hmac(secret, a1));
		byte[] encKey = Arrays.copyOf(hmac(secret, a3, sc), 16);
		// The handshake hash covers the client random, the server certificate, random and key, and
		// the client key, with each key preceded by a block header as written here.
		byte[] hash = sha("SHA-256", concat(clientRandom, serverCert, serverRandom, new byte[] { 4, 0, 0, 1, 0x5B }, serverKey,
				new byte[] { 5, 0, 0, 0, 0x5B }, clientKey));
		byte[] k = hash;
		for (int i = 0; i < 4; i++) {
			k = hmac(encKey, k);
			// Each 32-byte finished value i is HMAC(encKey, k_i || hash), where k_0 = HMAC(encKey,
			// hash) and each later k is the HMAC of the one before.
			assertArrayEquals("finished " + i, hmac(encKey, k, hash), Arrays.copyOfRange(resp, 101 + 32 * i, 133 + 32 * i));
		}

		byte[] out = b64(c.channel2Encrypt("ksbiz=1&name=홍길동"));
		// The output is a 16-byte IV, a 4-byte big-endian length at offset 16, the ciphertext,
		// then HMAC-SHA256 of the ciphertext under macKey.
		int len = ((out[16] & 0xff) << 24) | ((out[17] & 0xff) << 16) | ((out[18] & 0xff) << 8) | (out[19] & 0xff);
		assertEquals(20 + len + 32, out.length);
		byte[] enc = Arrays.copyOfRange(out, 20, 20 + len);
		assertArrayEquals(hmac(macKey, enc), Arrays.copyOfRange(out, 20 + len, out.length));
		assertArrayEquals("ksbiz=1&name=홍길동".getBytes(), seed(false, encKey, Arrays.copyOf(out, 16), enc));
		// A second encrypt on the same channel gives null.
		assertNull(c.channel2Encrypt("again"));
	}

	static byte[] concat(byte[]... parts) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts)
			o.write(p);
		return o.toByteArray();
	}

	@Test
	public void iniPluginAndIdecrypt() throws Exception {
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The time endpoint answers with the Base64 of a 14-digit time, which the plugin data must
		// carry in ts.
		byte[] body = b64("20240101120000".getBytes()).getBytes();
		srv.createContext("/time", ex -> {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		srv.start();
		try {
			String url = "http://127.0.0.1:" + srv.getAddress().getPort() + "/time";
			String dt = "nonce=abc&time=1";

			CertImplements c = open(t);
			// Text that is not a certificate fails to load, while the tree's PEM succeeds.
			assertFalse(c.LoadCert("not a certificate"));
			assertTrue(c.LoadCert(t.pem()));
			Map<String, String> m = form(c.MakeINIpluginData(0, dt, PW, url, null));
			assertEquals("0", m.get("vf"));
			byte[] key = rsaDec("RSA/ECB/PKCS1Padding", b64(m.get("sk")));
			// In form 0, sk is the RSA-encrypted SEED key and dt is the data under SEED-CBC with a
			// fixed 16-byte text IV.
			assertArrayEquals(dt.getBytes(), seed(false, key, "INITECH PLUGIN..".getBytes(), b64(m.get("dt"))));
			// A second call on the same object must also decrypt with the sk it sends.
			m = form(c.MakeINIpluginData(0, "second", PW, url, null));
			key = rsaDec("RSA/ECB/PKCS1Padding", b64(m.get("sk")));
			assertArrayEquals("second".getBytes(), seed(false, key, "INITECH PLUGIN..".getBytes(), b64(m.get("dt"))));

			for (int vf : new int[] { 10, 11 }) {
				c = open(t);
				c.LoadCert(t.pem());
				m = form(c.MakeINIpluginData(vf, dt, PW, url, new HttpManager()));
				assertEquals("" + vf, m.get("vf"));
				byte[] seedKey = rsaDec("RSA/ECB/PKCS1Padding", b64(m.get("sk")));
				// Forms 10 and 11 send a 64-byte secret whose SHA-256 gives the SEED key (first 16
				// bytes) and the IV (last 16).
				assertEquals(64, seedKey.length);
				byte[] kiv = sha("SHA-256", seedKey);
				byte[] d = seedDec(kiv, b64(m.get("dt")));
				String exp = vf == 10 ? "__INIts__=20240101120000&" + dt : dt;
				// The first 16 decrypted bytes are skipped. Form 10 puts the server time in front
				// of the data, and form 11 sends the data alone.
				assertEquals(exp, new String(d, 16, d.length - 16));
				assertEquals("20240101120000", new String(seedDec(kiv, b64(m.get("ts")))));
				if (vf == 11) {
					// Form 11 adds a signature over the data, the VID random, and the certificate
					// as PEM.
					assertTrue(rawVerify(t, dt.getBytes(), m.get("sg")));
					assertArrayEquals(t.vid, seedDec(kiv, b64(m.get("er"))));
					assertTrue(m.get("cc").startsWith("-----BEGIN CERTIFICATE-----\n"));
					assertArrayEquals(t.cert.getEncoded(), b64(m.get("cc").replaceAll("-----[A-Z ]+-----", "")));
				}
				byte[] inv = seedKey.clone();
				for (int i = 0; i < inv.length; i++)
					inv[i] ^= (byte) 0xFF;
				// Replies are keyed by the secret with every bit flipped, hashed the same way.
				byte[] ikiv = sha("SHA-256", inv);
				// Idecrypt returns the dt value of the decrypted rc=...&dt=... reply as text in
				// the given charset.
				assertEquals("결과 ok", c.Idecrypt(b64(seed(true, Arrays.copyOf(ikiv, 16), Arrays.copyOfRange(ikiv, 16, 32),
						"rc=0&dt=결과 ok".getBytes(StandardCharsets.UTF_8))), "UTF-8"));
				Deflater z = new Deflater();
				z.setInput("압축 zipped".getBytes(StandardCharsets.UTF_8));
				z.finish();
				byte[] zb = new byte[256];
				// Deflater's default output is a zlib stream, which IdecryptWithGunzip must expand
				// after dt=.
				zb = Arrays.copyOf(zb, z.deflate(zb));
				assertEquals("압축 zipped", c.IdecryptWithGunzip(b64(seed(true, Arrays.copyOf(ikiv, 16), Arrays.copyOfRange(ikiv, 16, 32),
						concat("dt=".getBytes(), zb))), "UTF-8"));
			}

			c = new CertImplements();
			c.LoadCert(t.pem());
			// MakeINIpluginData11 takes the signed text, certificate, signature and er text
			// ready-made, and only encrypts and packs them.
			m = form(c.MakeINIpluginData11("signed-cert-text", t.certBase64(), "SIGVALUE", "plain text", url, null));
			assertEquals("11", m.get("vf"));
			assertEquals("SIGVALUE", m.get("sg"));
			assertArrayEquals(t.cert.getEncoded(), b64(m.get("cc").replaceAll("-----[A-Z ]+-----", "")));
			byte[] kiv = sha("SHA-256", rsaDec("RSA/ECB/PKCS1Padding", b64(m.get("sk"))));
			byte[] d = seedDec(kiv, b64(m.get("dt")));
			// dt carries the signed text after a 16-byte prefix, and er carries the plain text as
			// given.
			assertEquals("signed-cert-text", new String(d, 16, d.length - 16));
			assertEquals("plain text", new String(seedDec(kiv, b64(m.get("er")))));
			assertEquals("20240101120000", new String(seedDec(kiv, b64(m.get("ts")))));
		} finally {
			srv.stop(0);
		}
	}

	@Test
	public void moaSign() throws Exception {
		CertImplements c = open(t);
		byte[] secret = NpkiTree.rnd(48);
		Map<String, String> m = form(c.MoaSign(b64(secret), PW));
		// The 48-byte secret serves as both SEED key and IV: its first 32 bytes are used, 16 each.
		assertArrayEquals(t.vid, seedDec(secret, b64(m.get("er"))));
		// sg is a raw SHA256withRSA signature over the secret itself.
		assertTrue(rawVerify(t, secret, m.get("sg")));
		assertArrayEquals(t.cert.getEncoded(), b64(m.get("cert").replaceAll("-----[A-Z ]+-----", "")));
		assertEquals("1", m.get("reqID"));
		Map<String, String> dev = new HashMap<>();
		// devinfo is itself a set of key=value pairs joined by '&', sent URL-encoded as one form
		// value.
		for (String kv : m.get("devinfo").split("&"))
			dev.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		// The IP and MAC fields hold this machine's DeviceInfo values, SEED-encrypted with the
		// secret.
		assertEquals(DeviceInfo.getIP4(), new String(seedDec(secret, b64(dev.get("Encrypted_Client_IP_Address_Info")))));
		assertEquals(DeviceInfo.getMacAddress(), new String(seedDec(secret, b64(dev.get("Encrypted_Client_MAC_Address_Info")))));

		byte[] value = NpkiTree.rnd(20);
		m = form(c.MoaSignHSM(t.certBase64(), "EXTSIG", b64(value), b64(secret)));
		// The HSM form takes the signature and value from outside: value comes back in er, and the
		// signature comes back unchanged in sg.
		assertArrayEquals(value, seedDec(secret, b64(m.get("er"))));
		assertEquals("EXTSIG", m.get("sg"));
		assertArrayEquals(t.cert.getEncoded(), b64(m.get("cert").replaceAll("-----[A-Z ]+-----", "")));
		// The HSM form's devinfo holds five fields.
		assertEquals(5, m.get("devinfo").split("&").length);
	}

	@Test
	public void rsaHashAndEncode() throws Exception {
		CertImplements c = new CertImplements();
		String pub = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(t.cert.getPublicKey().getEncoded()) + "\n-----END PUBLIC KEY-----";
		// RSA_public_encrypt takes either a PEM public key or a Base64 certificate.
		assertEquals("secret", new String(rsaDec("RSA/ECB/PKCS1Padding", b64(c.RSA_public_encrypt(pub, "secret")))));
		assertEquals("secret2", new String(rsaDec("RSA/ECB/PKCS1Padding", b64(c.RSA_public_encrypt(t.certBase64(), "secret2")))));

		assertEquals(hex(sha("SHA-256", "20240101".getBytes())), c.Hash("SHA-256", "20240101"));
		assertEquals(hex(sha("SHA-1", "abc".getBytes())), c.hashFromHex("SHA-1", "616263"));
		// An unknown algorithm gives an empty string rather than an exception.
		assertEquals("", c.Hash("NO-SUCH", "x"));
		// Space becomes '+', '/' stays, and '+', '&' and '=' are percent-encoded.
		assertEquals("a+b/c%2B%26%3D", c.URLEncode("a b/c+&="));
	}
}
