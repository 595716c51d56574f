/*
 * Collects bytes in a fixed array and hands them to the wrapped stream in large writes. Small
 * writes are copied into the array, which is written out and zeroed when it fills, on flush and on
 * close. A write at least as large as the free space fills the array and flushes it. Whole
 * array-sized chunks then go straight to the wrapped stream, and only the tail is kept.
 */
package kr.co.solledor.org.spongycastle.util.io;

import java.io.IOException;
import java.io.OutputStream;

import org.spongycastle.util.Arrays;

/**
 * A buffered output stream which minimizes chunk writing to the wrapped
 * stream as much as possible.
 */
public class BufferingOutputStream extends OutputStream
{
    private final OutputStream out;
    private final byte[] buffer;

    private int count;


    public BufferingOutputStream(OutputStream out)
    {
        this.out = out;
        buffer = new byte[4096];
    }

    public BufferingOutputStream(OutputStream out, int bufferSize)
    {
        this.out = out;
        buffer = new byte[bufferSize];
    }

    public void write(byte[] bytes, int off, int len)
        throws IOException
    {
        // Optimise so that writing always happens to the wrapped stream as few times as possible
        if (len < buffer.length - count)
        {
            System.arraycopy(bytes, off, buffer, count, len);

            count += len;
        }
        else
        {
            // Example: a 4096-byte array holding 1000 bytes gets a 10000-byte write. It copies
            // 3096 and flushes, writes 4096 directly, then keeps 2808 with count 2808.
            int toCopy = buffer.length - count;

            System.arraycopy(bytes, off, buffer, count, toCopy);

            count += toCopy;

            flush();

            int inPtr = off + toCopy;
            int remaining = len - toCopy;

            while (remaining >= buffer.length)
            {
                out.write(bytes, inPtr, buffer.length);

                inPtr += buffer.length;
                remaining -= buffer.length;
            }

            if (remaining > 0)
            {
                System.arraycopy(bytes, inPtr, buffer, count, remaining);

                count += remaining;
            }
        }
    }

    public void write(int b)
        throws IOException
    {
        // Filling the last slot flushes at once, so count stays below the array length between
        // calls.
        buffer[count++] = (byte)b;
        
        if (count == buffer.length)
        {
            flush();
        }
    }

    public void flush()
        throws IOException
    {
        out.write(buffer, 0, count);

        count = 0;

        // Zeroing after each write-out leaves no earlier data in the array.
        Arrays.fill(buffer, (byte)0);
    }

    public void close()
        throws IOException
    {
        flush();

        out.close();
    }

}
