/*
 * Builds the signed-attribute table for a CMS signature from a signing time and a message digest
 * supplied by the caller, rather than from values produced during signing. getAttributes asks the
 * wrapped generator for its default table and keeps only its content-type attribute. It then
 * appends signing-time and message-digest attributes built from the constructor arguments, so the
 * result holds those three attributes in that order.
 */
package kr.co.solledor.sasapi.cert;

import java.util.Date;
import java.util.Map;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.DERUTCTime;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.cms.CMSAttributeTableGenerator;
import org.spongycastle.cms.DefaultSignedAttributeTableGenerator;

final class SigningAttributeGenerator extends DefaultSignedAttributeTableGenerator
{
    /**
     * Supplies the base table; only its contentType attribute is carried into the result.
     */
    private final CMSAttributeTableGenerator generator;
    private final Date signingTime;
    /**
     * Written into the messageDigest attribute exactly as given; nothing here recomputes or checks
     * it against the signed content.
     */
    private final byte[] contentDigest;
    
    SigningAttributeGenerator(final CMSAttributeTableGenerator generator, final Date signingTime, final byte[] contentDigest) {
        this.generator = generator;
        this.signingTime = signingTime;
        this.contentDigest = contentDigest;
    }
    
    @Override
    public final AttributeTable getAttributes(final Map map) {
        final AttributeTable attributes = this.generator.getAttributes(map);
        final Attribute contentTypeAttribute = attributes.get(CMSAttributes.contentType);
        // DERUTCTime encodes the Date as ASN.1 UTCTime, which carries a two-digit year and whole
        // seconds.
        final Attribute signingTimeAttribute = new Attribute(CMSAttributes.signingTime, new DERSet(new DERUTCTime(this.signingTime)));
        final Attribute messageDigestAttribute = new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(this.contentDigest)));
        final ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
        asn1EncodableVector.add(contentTypeAttribute);
        asn1EncodableVector.add(signingTimeAttribute);
        asn1EncodableVector.add(messageDigestAttribute);
        return new AttributeTable(asn1EncodableVector);
    }
}
