/*
 * Builds a throwaway certificate folder on disk for tests and keeps the generated pieces in memory
 * for assertions. make creates a 2048-bit RSA key pair and a certificate signed with that same
 * key, valid from one day before now to 365 days after. It wraps the private key as PKCS#8 with
 * the 20-byte VID attribute and encrypts it in the form chosen by oid. It then writes signCert.der
 * and signPri.key under root/ca/USER/subject. encrypt picks a PKCS#5 v1 SEED path or a PBES2 path,
 * and both paths use the shared cbc helper and RND.
 */
package kr.co.solledor.sasapi.cert;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.CertificatePolicies;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.PolicyInformation;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.engines.ARIAEngine;
import org.spongycastle.crypto.engines.DESedeEngine;
import org.spongycastle.crypto.engines.SEEDEngine;
import org.spongycastle.crypto.generators.PKCS5S1ParametersGenerator;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PKCS7Padding;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import kr.co.solledor.sasapi.util.Rdn;

/**
 * Makes an NPKI folder in code: root/CA/USER/subject/signCert.der and signPri.key, the key encrypted in one of the
 * forms CertImplements reads. The PKCS#8 carries a VID random attribute (1.2.410.200004.10.1.1.3).
 */
public final class NpkiTree {
	/**
	 * These OIDs are the values accepted as oid by make and encrypt. SEED_SHA1 and SEED_CBC take
	 * the PKCS#5 v1 branch, and the other three take the PBES2 branch.
	 */
	public static final String SEED_SHA1 = "1.2.410.200004.1.15", PBES2 = "1.2.840.113549.1.5.13",
			SEED_CBC = "1.2.410.200004.1.4", ARIA = "1.2.410.100001.1.20", DES3 = "1.2.840.113549.3.7";
	/**
	 * FORMS lists all five forms so a test can loop over every form in turn.
	 */
	public static final String[] FORMS = { SEED_SHA1, PBES2, SEED_CBC, ARIA, DES3 };
	/**
	 * SEQ is a process-wide counter, so each default cn gets a distinct suffix and repeated make
	 * calls write distinct subject folders.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();
	private static final SecureRandom RND = new SecureRandom();

	/** subject folder, holding signCert.der and signPri.key */
	public final File dir;
	public final X509Certificate cert;
	public final PrivateKey key;
	/** the subject as getCertListToJson prints it, e.g. "CN=...,OU=...,O=...,C=kr" */
	public final String rdn;
	public final String cn;
	/** the 20-byte VID random in the private key */
	public final byte[] vid;
	/** the bytes of signPri.key */
	public final byte[] keyFile;

	private NpkiTree(File dir, X509Certificate cert, PrivateKey key, String cn, byte[] vid, byte[] keyFile) {
		this.dir = dir;
		this.cert = cert;
		this.key = key;
		this.cn = cn;
		this.vid = vid;
		this.keyFile = keyFile;
		// rdn is read back from the parsed certificate's subject rather than from the subject
		// string used for the folder name, so it matches what the certificate itself carries.
		this.rdn = (String) Rdn.unescapeValue(cert.getSubjectX500Principal().getName());
	}

	public static NpkiTree make(File root, String password, String oid) throws Exception {
		// Each call takes the next SEQ value, so the first call gets suffix 1, the second gets 2,
		// and so on.
		return make(root, password, oid, "yessign", "홍길동()00" + SEQ.incrementAndGet());
	}

	/** ca is the folder under root; cn the subject's common name (ou=TestBank, o=yessign, c=kr) */
	public static NpkiTree make(File root, String password, String oid, String ca, String cn) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		String subject = "cn=" + cn + ",ou=TestBank,o=yessign,c=kr";
		long now = System.currentTimeMillis();
		// The serial is 63 random bits plus one, so it is always positive and non-zero. The
		// subject here lists c first, which is the reverse of the order used for the folder name.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
				new X500Name("c=kr,o=yessign,ou=AccreditedCA,cn=yessignCA Class 2"), new BigInteger(63, RND).add(BigInteger.ONE),
				new Date(now - 86400000L), new Date(now + 365 * 86400000L), new X500Name("c=kr,o=yessign,ou=TestBank,cn=" + cn), kp.getPublic());
		b.addExtension(Extension.certificatePolicies, false,
				new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("1.2.410.200005.1.1.4"))));
		// The certificate is DER-encoded and parsed back through CertificateFactory, so cert and
		// the written signCert.der hold the same bytes.
		byte[] der = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new java.io.ByteArrayInputStream(der));

		// The vid is kept on the instance so a test can compare it with what a reader extracts
		// from signPri.key.
		byte[] vid = rnd(20);
		byte[] keyFile = encrypt(pkcs8(kp.getPrivate(), vid), password, oid);

		// The folder name is the comma-separated subject itself. mkdirs is not checked, and
		// Files.write overwrites files left by an earlier run.
		File dir = new File(root, ca + File.separator + "USER" + File.separator + subject);
		dir.mkdirs();
		Files.write(new File(dir, "signCert.der").toPath(), der);
		Files.write(new File(dir, "signPri.key").toPath(), keyFile);
		return new NpkiTree(dir, cert, kp.getPrivate(), cn, vid, keyFile);
	}

	public String certBase64() throws Exception {
		return Base64.getEncoder().encodeToString(cert.getEncoded());
	}

	public String pem() throws Exception {
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
	}

	/** the findCert input that picks this certificate by RDN and expiry date */
	public String findJson() {
		// SimpleDateFormat uses the JVM default time zone, so the expiry date follows the local
		// calendar day of notAfter.
		String exp = new java.text.SimpleDateFormat("yyyy-MM-dd").format(cert.getNotAfter());
		return "{\"이름\":\"" + rdn + "\",\"만료일자\":\"" + exp + "\"}";
	}

	/** the PKCS#8 of key with the VID random attribute */
	static byte[] pkcs8(PrivateKey key, byte[] vid) throws Exception {
		PrivateKeyInfo plain = PrivateKeyInfo.getInstance(key.getEncoded());
		// The attribute set holds one SEQUENCE, made of the VID OID and a SET with the random
		// bytes as a bit string.
		DERSet attrs = new DERSet(new DERSequence(new ASN1Encodable[] {
				new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3"), new DERSet(new DERBitString(vid)) }));
		return new PrivateKeyInfo(plain.getPrivateKeyAlgorithm(), plain.parsePrivateKey(), attrs).getEncoded("DER");
	}

	/** signPri.key: pkcs8 encrypted with password in the form oid */
	static byte[] encrypt(byte[] pkcs8, String password, String oid) throws Exception {
		// Every call draws a fresh 8-byte salt, so encrypting the same key twice gives different
		// files.
		byte[] pwd = password.getBytes(StandardCharsets.UTF_8), salt = rnd(8);
		int iter = 2048;
		ASN1Encodable alg;
		byte[] enc;
		if (oid.equals(SEED_SHA1) || oid.equals(SEED_CBC)) {
			PKCS5S1ParametersGenerator s1 = new PKCS5S1ParametersGenerator(new SHA1Digest());
			s1.init(pwd, salt, iter);
			// A 160-bit derivation yields 20 bytes. Bytes 0 to 15 become the SEED key. For
			// SEED_SHA1, bytes 16 to 19 are hashed with SHA-1 and the 20-byte digest is cut to a
			// 16-byte IV.
			byte[] d = ((KeyParameter) s1.generateDerivedParameters(160)).getKey();
			byte[] iv = oid.equals(SEED_CBC) ? "0123456789012345".getBytes()
					: Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(d, 16, 20)), 16);
			enc = cbc(true, new SEEDEngine(), Arrays.copyOf(d, 16), iv, pkcs8);
			// The IV is not stored in this form, so a reader must derive it again from the
			// password, salt and iteration count.
			alg = seq(new ASN1ObjectIdentifier(oid), seq(new DEROctetString(salt), new ASN1Integer(iter)));
		} else {
			boolean des = oid.equals(DES3);
			// A PBES2 oid means SEED-CBC inside PBES2. ARIA and DES3 name themselves as the
			// scheme, and any other oid also falls here with a SEED engine.
			String scheme = oid.equals(PBES2) ? SEED_CBC : oid;
			byte[] iv = rnd(des ? 8 : 16);
			PKCS5S2ParametersGenerator s2 = new PKCS5S2ParametersGenerator();
			s2.init(pwd, salt, iter);
			// DES3 derives 192 bits, which is a 24-byte key. SEED and ARIA derive 160 bits and
			// keep the first 16 bytes.
			byte[] k = Arrays.copyOf(((KeyParameter) s2.generateDerivedParameters(des ? 192 : 160)).getKey(), des ? 24 : 16);
			BlockCipher e = des ? new DESedeEngine() : oid.equals(ARIA) ? new ARIAEngine() : new SEEDEngine();
			enc = cbc(true, e, k, iv, pkcs8);
			// The random IV travels in the scheme parameters, next to the salt and iteration count
			// of the key-derivation entry.
			alg = seq(new ASN1ObjectIdentifier(PBES2), seq(
					seq(new ASN1ObjectIdentifier("1.2.840.113549.1.5.12"), seq(new DEROctetString(salt), new ASN1Integer(iter))),
					seq(new ASN1ObjectIdentifier(scheme), new DEROctetString(iv))));
		}
		// The file is a DER SEQUENCE of the algorithm identifier and an octet string holding the
		// cipher text.
		return seq(alg, new DEROctetString(enc)).getEncoded("DER");
	}

	private static DERSequence seq(ASN1Encodable... items) {
		return new DERSequence(items);
	}

	static byte[] cbc(boolean encrypt, BlockCipher engine, byte[] key, byte[] iv, byte[] in) throws Exception {
		PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine), new PKCS7Padding());
		c.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
		// getOutputSize can overstate the result. For example, a 1200-byte input with a 16-byte
		// block is sized 1216 on encryption, which is exact because PKCS#7 adds a full block. On
		// decryption the padding is removed, so the array is trimmed to the bytes actually
		// written.
		byte[] out = new byte[c.getOutputSize(in.length)];
		int n = c.processBytes(in, 0, in.length, out, 0);
		return Arrays.copyOf(out, n + c.doFinal(out, n));
	}

	static byte[] rnd(int n) {
		byte[] b = new byte[n];
		RND.nextBytes(b);
		return b;
	}
}
