/*
 * Wraps a target stream for ArcWriter and counts every byte sent to the target, so the writer
 * knows file offsets for patching and indexing. Between beginEntry and endEntry, data written
 * through write is checked against the declared length, added to a CRC32 of its uncompressed
 * bytes, and deflated when a level was given. Framing values written with writeInt, writeLong,
 * writeString and writeBoolean bypass all three steps. Seeking works only when the target is a
 * SeekableOutputStream that reports itself seekable.
 */
package app.archive;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

class CountingOutput extends OutputStream {
    private OutputStream target;
    /**
     * Bytes sent to the target, so with compression this counts compressed bytes, unlike
     * entryWritten.
     */
    private long position;
    private Deflater deflater;
    private boolean deflating;
    private long declaredLength;
    private CRC32 crc;
    private long entryWritten;
    /**
     * Shared scratch buffer for encoded numbers and for deflater output.
     */
    private byte[] buffer;

    public CountingOutput(OutputStream target, int compressionLevel) {
        this.target = target;
        this.declaredLength = -1;
        this.position = 0;
        this.crc = new CRC32();
        if (compressionLevel == 0) {
            this.deflater = null;
            this.deflating = false;
        } else {
            this.deflater = new Deflater(compressionLevel);
            this.deflating = false;
        }

        this.buffer = new byte[1024];
    }

    public void writeInt(int value) throws IOException {
        int enc = ByteUtil.writeInt(buffer, 0, value);
        target.write(buffer, 0, enc);
        position += enc;
    }

    public long getPosition() {
        return position;
    }

    public boolean supportsSeek() {
        if (target instanceof SeekableOutputStream) {
            return ((SeekableOutputStream) target).isSeekable();
        }
        return false;
    }

    public void seekTo(long offset) throws IOException {
        ((SeekableOutputStream) target).seek(offset);
        // Only valid when supportsSeek is true; the counter is set to the offset so that later
        // offsets stay correct.
        position = offset;
    }


    public void writeBoolean(boolean value) throws IOException {
        if (value) {
            target.write(1);
        } else {
            target.write(0);
        }

        position += 1;
    }

    public void writeString(String value) throws IOException {
        // Null and empty both encode as a length of 0; otherwise the prefix is the UTF-8 byte
        // count, so "é" gives 2.
        if (value == null) {
            writeInt(0);
        } else {
            byte[] bytes = value.getBytes("UTF-8");
            writeInt(bytes.length);
            if (bytes.length > 0) {
                target.write(bytes, 0, bytes.length);
                position += bytes.length;
            }
        }
    }


    public void writeLong(long value) throws IOException {
        int enc = ByteUtil.writeLong(buffer, 0, value);
        target.write(buffer, 0, enc);
        position += enc;
    }

    public long getCrc() {
        return crc.getValue();
    }

    public void beginEntry(long length) {
        this.entryWritten = 0;
        this.declaredLength = length;
        crc.reset();
        if (deflater != null) {
            this.deflating = true;
            // Reset for each entry so that every entry is its own complete deflate stream.
            deflater.reset();
        }
    }

    public long getEntryWritten() {
        return entryWritten;
    }

    public void endEntry() throws IOException {
        // -1 turns off the length check for writes made outside an entry.
        this.declaredLength = -1;
        if (deflating) {
            // finish plus drain pushes out the compressed bytes the deflater still holds.
            deflater.finish();
            drainDeflater();
            deflating = false;
        }
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    private long drainDeflater() throws IOException {
        long written = 0;

        // Pulls compressed output until deflate returns 0, which happens once the current input is
        // taken in and nothing more is ready.
        int current = deflater.deflate(buffer, 0, buffer.length);
        while (current > 0) {
            target.write(buffer, 0, current);
            position += current;
            written += current;
            current = deflater.deflate(buffer, 0, buffer.length);

        }
        return written;

    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return;
        }

        if (declaredLength != -1) {
            // Example: declared 100 with 90 written, a write of 20 would reach 110 and fails
            // before the CRC or the target sees any byte.
            if (entryWritten + len > declaredLength) {
                throw new IOException(
                        "Attempt to write past the declared length for archive entry - declared length is: "
                                + declaredLength);
            }
        }

        this.crc.update(b, off, len);

        if (deflating) {
            deflater.setInput(b, off, len);
            drainDeflater();
            // Counts uncompressed bytes; position grows inside drainDeflater by the compressed
            // amount.
            this.entryWritten += len;
        } else {
            target.write(b, off, len);
            this.entryWritten += len;
            position += len;
        }
    }

    @Override
    public void close() throws IOException {
        // end releases the deflater's native memory.
        target.close();
        if (deflater != null) {
            deflater.end();
        }

    }
}
