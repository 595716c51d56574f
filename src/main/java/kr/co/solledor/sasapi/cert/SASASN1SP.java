/*
 * Builds a DER-encoded CMS ContentInfo of type envelopedData for one recipient, from a content and
 * a key that the caller has already encrypted. The recipient is named by the issuer and serial
 * number taken from its certificate. The content is marked as SEED-CBC with the given IV, and the
 * key as wrapped with either RSA-OAEP or RSA PKCS#1 v1.5. The two public builders differ only in
 * how they choose that key algorithm. Two helpers close a stream while ignoring null and any
 * exception the close throws.
 */
package kr.co.solledor.sasapi.cert;

import java.io.Closeable;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.ASN1OutputStream;
import org.spongycastle.asn1.ASN1Set;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.cms.CMSObjectIdentifiers;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.EncryptedContentInfo;
import org.spongycastle.asn1.cms.EnvelopedData;
import org.spongycastle.asn1.cms.IssuerAndSerialNumber;
import org.spongycastle.asn1.cms.KeyTransRecipientInfo;
import org.spongycastle.asn1.cms.RecipientIdentifier;
import org.spongycastle.asn1.cms.RecipientInfo;
import org.spongycastle.asn1.kisa.KISAObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.pkcs.RSAESOAEPparams;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.Certificate;

public class SASASN1SP {

	/**
	 * Any exception from close is swallowed, so a caller cannot tell whether the close failed.
	 */
	public static void streamClose(Closeable stream) {
		try {
			if (stream != null) stream.close();
		} catch (Exception e) {
		}
	}

	public static void streamClose(ASN1OutputStream stream) {
		try {
			if (stream != null) stream.close();
		} catch (Exception e) {
		}
	}

	// key wrapped with RSA-OAEP (SHA-1, MGF1)
	public static byte[] getGPKIEnvelopedData(X509Certificate cert, byte[] iv, byte[] encryptedContent, byte[] encryptedKey) throws CertificateEncodingException, IOException {
		return envelopedData(true, cert, iv, encryptedContent, encryptedKey);
	}

	// channelType 2 wraps the key with RSA-OAEP, the others with RSA PKCS#1 v1.5
	public static byte[] getPKCS7EnvelopedData(int channelType, X509Certificate cert, byte[] iv, byte[] encryptedContent, byte[] encryptedKey) throws CertificateEncodingException, IOException {
		return envelopedData(channelType == 2, cert, iv, encryptedContent, encryptedKey);
	}

	/**
	 * The oaep flag only selects the key-transport AlgorithmIdentifier; every other part of the
	 * structure is the same for both paths.
	 */
	private static byte[] envelopedData(boolean oaep, X509Certificate cert, byte[] iv, byte[] encryptedContent, byte[] encryptedKey) throws CertificateEncodingException, IOException {
		// RSAESOAEPparams with no arguments carries the default parameters, while rsaEncryption
		// carries an explicit ASN.1 NULL as its parameters.
		AlgorithmIdentifier keyAlg = oaep
				? new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP, new RSAESOAEPparams())
				: new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
		// The certificate is re-parsed from its DER encoding to get its issuer and serial, so an
		// encoding failure surfaces as CertificateEncodingException.
		RecipientIdentifier rid = new RecipientIdentifier(new IssuerAndSerialNumber(Certificate.getInstance(cert.getEncoded())));
		RecipientInfo recipient = new RecipientInfo(new KeyTransRecipientInfo(rid, keyAlg, new DEROctetString(encryptedKey)));
		// The IV travels as the OCTET STRING parameter of the SEED-CBC algorithm identifier, so a
		// reader needs it to decrypt encryptedContent.
		EncryptedContentInfo content = new EncryptedContentInfo(CMSObjectIdentifiers.data,
				new AlgorithmIdentifier(KISAObjectIdentifiers.id_seedCBC, new DEROctetString(iv)), new DEROctetString(encryptedContent));
		// Both originatorInfo and the unprotected attributes are absent; the cast picks the
		// EnvelopedData constructor whose last parameter is an ASN1Set, since a bare null would be
		// ambiguous.
		EnvelopedData enveloped = new EnvelopedData(null, new DERSet(recipient), content, (ASN1Set) null);
		return new ContentInfo(CMSObjectIdentifiers.envelopedData, enveloped).getEncoded(ASN1Encoding.DER);
	}
}
