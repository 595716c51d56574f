package kr.co.solledor.org.spongycastle.crypto.generators;

import org.spongycastle.util.Arrays;

/**
 * The served PKCS5S2ParametersGenerator with a way to wipe the password it was given.
 */
public class PKCS5S2ParametersGenerator extends org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator
{
    public PKCS5S2ParametersGenerator()
    {
        super();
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
