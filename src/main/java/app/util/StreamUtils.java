/*
 * Reads an input stream to its end into a byte array, copying 8 KB chunks into an in-memory
 * buffer.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils
{
    /** Reads the stream to its end; the caller closes it. */
    public static byte[] toByteArray(InputStream is) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int chunk;
        while ((chunk = is.read(buffer)) != -1)
        {
            // Copies only the bytes read in this round, because a short read leaves older data
            // past chunk in the buffer.
            baos.write(buffer, 0, chunk);
        }
        return baos.toByteArray();
    }
}
