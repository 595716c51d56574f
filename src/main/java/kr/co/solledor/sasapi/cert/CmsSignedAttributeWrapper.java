/*
 * Wraps another CMS signed-attribute generator and rebuilds its table with only three attributes:
 * content type, signing time and message digest, in that order. Any other attribute the wrapped
 * generator adds is dropped from the signed set.
 */
package kr.co.solledor.sasapi.cert;

import java.util.Map;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.cms.CMSAttributeTableGenerator;

final class CmsSignedAttributeWrapper implements CMSAttributeTableGenerator
{
    private final CMSAttributeTableGenerator original;
    
    CmsSignedAttributeWrapper(final CMSAttributeTableGenerator original) {
        this.original = original;
    }
    
    @Override
    public final AttributeTable getAttributes(final Map map) {
        final AttributeTable attributes = this.original.getAttributes(map);
        final ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
        // The vector's order sets the attribute order in the new table; each lookup uses the
        // attribute's OID in the wrapped generator's table.
        asn1EncodableVector.add(attributes.get(CMSAttributes.contentType));
        asn1EncodableVector.add(attributes.get(CMSAttributes.signingTime));
        asn1EncodableVector.add(attributes.get(CMSAttributes.messageDigest));
        return new AttributeTable(asn1EncodableVector);
    }
}
