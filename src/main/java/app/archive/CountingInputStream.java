/*
 * Wraps an InputStream and counts the bytes read through it. Seek, seekability, end-of-stream and
 * availability queries are passed to the wrapped stream when it supports them. Both read methods
 * add to the count only when bytes actually arrive. The count holds -1 until the first successful
 * read. size and remaining always report -1 as unknown, and close also closes the wrapped stream
 * because the constructor turns closeWrapped on.
 */
package app.archive;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends ArchiveSource2 implements ContinuableStream {

    public CountingInputStream(InputStream aSource) {
        super();
        this.source = aSource;
        this.closeWrapped = true;
        // -1 marks that nothing has been read yet; the first successful read replaces it instead
        // of adding to it, so the count never starts from -1.
        this.position = -1L;
    }

    public boolean isSeekable() {
        if (this.source instanceof ArchiveSource2) {
            return ((ArchiveSource2)this.source).isSeekable();
        }
        return false;
    }

    public long seek(long aPosition) {
        try {
            if (this.source instanceof ArchiveSource2) {
                return ((ArchiveSource2)this.source).seek(aPosition);
            }
            // A wrapped stream that is not an ArchiveSource2 cannot seek; the IOException goes
            // through rethrow so it leaves this method without being declared.
            throw new IOException("Seeking not supported");
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public int read(byte[] aBuf, int aOffset, int aLength) throws IOException {
        // readUpTo keeps reading until aLength bytes arrive or the stream ends, so ret is short
        // only at end of stream and is -1 only when nothing at all was read.
        int ret = StreamUtil.readUpTo(this.source, aBuf, aOffset, aLength);
        if (ret == -1) {
            return -1;
        }
        if (this.position == -1L) {
            this.position = ret;
        } else {
            this.position += ret;
        }
        return ret;
    }

    public int read() throws IOException {
        int ret = this.source.read();
        if (ret != -1) {
            if (this.position == -1L) {
                this.position = 1L;
            } else {
                position++;
            }
        }
        return ret;
    }

    public long size() {
        return -1L;
    }

    public long remaining() {
        return -1L;
    }

    public long getPosition() {
        return this.position;
    }

    public int available() throws IOException {
        return this.source.available();
    }

    public void close() throws IOException {
        if (this.closeWrapped) {
            this.source.close();
        }
    }

    public boolean isAtEnd() {
        if (this.source instanceof ContinuableStream) {
            return ((ContinuableStream)this.source).isAtEnd();
        } else {
            // A wrapped stream that cannot report its end is treated as already at its end.
            return true;
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable aThrown) throws T {
        throw (T) aThrown;
    }

    private InputStream source;
    private boolean closeWrapped;
    private long position;
}
