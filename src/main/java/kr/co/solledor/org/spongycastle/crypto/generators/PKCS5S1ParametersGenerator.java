package kr.co.solledor.org.spongycastle.crypto.generators;

import org.spongycastle.crypto.Digest;
import org.spongycastle.util.Arrays;

/**
 * The served PKCS5S1ParametersGenerator with a way to wipe the password it was given.
 */
public class PKCS5S1ParametersGenerator extends org.spongycastle.crypto.generators.PKCS5S1ParametersGenerator
{
    public PKCS5S1ParametersGenerator(Digest digest)
    {
        super(digest);
    }

    /**
     * Zeroes the password bytes held since init().
     */
    public void clearPassword()
    {
        if (password != null)
        {
            Arrays.fill(password, (byte)0);
        }
    }
}
