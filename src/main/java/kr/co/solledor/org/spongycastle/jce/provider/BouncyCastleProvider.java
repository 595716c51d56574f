package kr.co.solledor.org.spongycastle.jce.provider;

import java.security.Provider;

/**
 * The served spongycastle provider's algorithms under the name "SAS_SC".
 */
public final class BouncyCastleProvider extends Provider
{
    public static final String PROVIDER_NAME = "SAS_SC";

    public BouncyCastleProvider()
    {
        super(PROVIDER_NAME, 1.58, "SAS_SC Security Provider (spongycastle 1.58)");

        // copies the "Type.Algorithm" and "Alg.Alias" entries; the "Provider.id" entries are ignored by Provider
        putAll(new org.spongycastle.jce.provider.BouncyCastleProvider());
    }
}
