/*
 * Loop helpers that turn the partial reads and skips of an InputStream into whole operations.
 * readFully insists on the full length and throws EOFException if the stream ends first; with its
 * flag off it returns false instead. readUpTo stops quietly at end of stream and reports what it
 * got. skipFully skips an exact count or throws.
 */
package app.archive;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {

    public static void readFully(InputStream aStream, byte[] aBuf) throws IOException {
        readFully(aStream, aBuf, 0, aBuf.length);
    }

    public static void readFully(InputStream aStream, byte[] aBuf, int aOffset, int aLength)
                throws IOException {
        readFully(aStream, aBuf, aOffset, aLength, true);
    }

    /**
     * When aExcptionAtEOF is false, a stream that ends early returns false, and the bytes read so
     * far stay in aBuf.
     */
    public static boolean readFully(InputStream aStream, byte[] aBuf, int aOffset, int aLength,
                boolean aExcptionAtEOF) throws IOException {
        int totalRead = 0;
        while (totalRead < aLength) {
            int thisRead = aStream.read(aBuf, aOffset + totalRead, aLength - totalRead);
            if (thisRead < 0) {
                if (aExcptionAtEOF) {
                    // The message reports how many bytes arrived before the end, e.g. Read 3
                    // byte(s), when expected to read: 8 byte(s).
                    throw new EOFException("Read " + totalRead + " byte(s), when expected to read: " + aLength
                                 + " byte(s).");
                } else {
                    return false;
                }
            }
            totalRead += thisRead;
        }
        return true;
    }

    public static void skipFully(InputStream aStream, long aSkipBytes) throws IOException {
        long bytesToSkip = aSkipBytes;
        while (bytesToSkip > 0) {
            long thisSkipped = aStream.skip(bytesToSkip);
            if (thisSkipped > 0) {
                bytesToSkip -= thisSkipped;
            } else {
                int ch = aStream.read();
                if (ch == -1) {
                    throw new EOFException("Expected to skip " + aSkipBytes + " byte(s), but only skipped "
                                 + (aSkipBytes - bytesToSkip) + " byte(s) before end of stream encountered");
                }
                bytesToSkip--;
            }
        }
    }

    /**
     * Returns the byte count, which is below aLength only at end of stream, or -1 when the stream
     * was already at its end; e.g. asking for 10 from a stream holding 4 gives 4, and the next
     * call gives -1. An aLength of 0 returns 0 without reading.
     */
    public static int readUpTo(InputStream aStream, byte[] aBuf, int aOffset, int aLength) throws IOException {
        int totalRead = 0;
        while (totalRead < aLength) {
            int thisRead = aStream.read(aBuf, aOffset + totalRead, aLength - totalRead);
            if (thisRead < 0) {
                if (totalRead == 0) {
                    return thisRead;
                }
                return totalRead;
            }
            totalRead += thisRead;
        }
        return totalRead;
    }
}
