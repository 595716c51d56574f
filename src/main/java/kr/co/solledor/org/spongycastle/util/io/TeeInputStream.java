package kr.co.solledor.org.spongycastle.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An input stream which copies anything read from it to another stream.
 */
public class TeeInputStream extends InputStream
{
    private final InputStream input;
    private final OutputStream output;


    /**
     * Base constructor.
     * 
     * @param input the input stream.
     * @param output the output stream.
     */
    public TeeInputStream(InputStream input, OutputStream output)
    {
        this.input = input;
        this.output = output;
    }


    /**
     * {@inheritDoc}
     */
    public int read(byte[] buf)
        throws IOException
    {
        return read(buf, 0, buf.length);
    }

    /**
     * {@inheritDoc}
     */
    public int read(byte[] buf, int off, int len)
        throws IOException
    {
        int n;

        // Only bytes actually read are copied. A -1 at end of stream or a 0-byte read writes
        // nothing.
        if ((n = input.read(buf, off, len)) > 0)
        {
            output.write(buf, off, n);
        }

        return n;
    }

    /**
     * {@inheritDoc}
     */
    public int read()
        throws IOException
    {
        int n;

        // A -1 at end of stream is not copied, so the output receives only real byte values 0 to
        // 255.
        if ((n = input.read()) >= 0)
        {
            output.write(n);
        }

        return n;
    }

    /**
     * {@inheritDoc}
     * 
     * This also closes the {@link OutputStream} provided in the
     * contructor.
     */
    public void close()
        throws IOException
    {
        // The input is closed before the output. If input.close() throws, output.close() is not
        // reached.
        input.close();
        output.close();
    }

    /**
     * Returns the output stream of this tee.
     *
     * @return output stream.
     */
    public OutputStream getOutputStream()
    {
        // This is the same stream passed to the constructor, so writes to it mix with the tee'd
        // bytes.
        return output;
    }
}
