/*
 * Writes the archive format through a CountingOutput. A header is written lazily, before the first
 * entry or at finish. Each entry gets a fixed long, its name, content type, folder flag and
 * length, then its data (deflated when the level is above zero), then a trailer holding the CRC.
 * In random-access mode each entry's start offset is collected and written in index blocks of up
 * to 10000 offsets, chained through 8-byte pointers that are patched by seeking back. Seeking goes
 * through seek, which in this class always throws, so a subclass must provide it.
 */
package app.archive;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ArcWriter extends ArchiveOutput {
    private long[] blockOffsets;
    private int level;
    private String comment;
    private long entryStart;
    private long headerOffset;
    private long entrySize;
    private long indexOffset;
    private CountingOutput out;
    private boolean headerWritten;
    private boolean randomAccess;
    private int blockCount;

    public ArcWriter(OutputStream stream, int compressionLevel, String comment, boolean indexed) {
        // Negative levels become 0, which gives CountingOutput no deflater, so entries are stored
        // uncompressed.
        if (compressionLevel <= 0) {
            compressionLevel = 0;
        }

        out = new CountingOutput(stream, compressionLevel);
        this.comment = comment;
        this.level = compressionLevel;
        entrySize = -1;
        headerWritten = false;
        indexOffset = -1;
        // Capacity matches the 10000-offset threshold in recordBlockOffset, which writes a block
        // and resets the count before the array could overflow.
        blockOffsets = new long[10000];
        blockCount = 0;

        // An indexed writer over a stream that cannot seek fails here, before anything is written.
        if (indexed) {
            this.randomAccess = out.supportsSeek();
            if (!randomAccess) {

                try {
                    throw new Exception(
                            "Random access archive requested, but output stream does not support random " +
                                    "access. Excpected LongOutputStream");
                } catch (final Throwable throwable) {
                    throw rethrow(throwable);
                }
            }
        } else {
            randomAccess = false;
        }

    }

    @Override
    public void beginEntry(String contentType, String name, long length) {
        // An unknown length (-1) needs random access, so that endEntry can seek back and patch the
        // real length in.
        if (length == -1 && !isRandomAccess()) {

            try {
                throw new Exception(
                        "Arcitecta Archive Format only supports entries of a known size. Cannot add " + name);
            } catch (final Throwable throwable) {
                throw rethrow(throwable);
            }
        }

        writeArchiveHeader();
        try {
            // Start offset of this entry, added to the index in endEntry.
            entryStart = out.getPosition();
            out.writeLong(280379743338240L);
            out.writeString(name);
            out.writeString(contentType);
            out.writeBoolean(false); // not a folder

            this.entrySize = length;
            // Remembers where the 8-byte length goes; -1 is written there now and overwritten in
            // endEntry.
            if (length == -1 && isRandomAccess()) {
                setHeaderOffset(out.getPosition());
            }
            out.writeLong(entrySize);

            long lenToUse = length;
            // Long.MAX_VALUE keeps CountingOutput's declared-length check from ever tripping for
            // an unknown length.
            if (length == -1) {
                lenToUse = Long.MAX_VALUE;
            }
            out.beginEntry(lenToUse);
        } catch (final Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public boolean isRandomAccess() {
        return randomAccess;
    }

    protected void seek(long offset) throws IOException {
        throw new IOException("Cannot seek - not a random access archive.");
    }


    protected void setHeaderOffset(long headerOffset) {
        this.headerOffset = headerOffset;
    }

    protected void patchHeaderLength(long length) throws IOException {
        long currentPos = out.getPosition();
        // The placeholder is a long like the replacement, so overwriting it shifts no later bytes.
        seekTo(headerOffset);
        out.writeLong(length);
        seekTo(currentPos);
    }


    private void seekTo(long pos) throws IOException {
        // Flushing first makes buffered bytes land at the old position before the file pointer
        // moves; out.seekTo then resets the byte counter to the new offset.
        out.flush();
        seek(pos);
        out.seekTo(pos);
    }

    @Override
    public void endEntry() {
        try {
            // Must come first: it finishes the deflater, so the remaining compressed bytes come
            // before the trailer and the CRC and byte count are final.
            out.endEntry();
            long crc = out.getCrc();
            long written = out.getEntryWritten();
            // Example: a declared length of 100 with 90 bytes written fails here, before any
            // trailer is written.
            if (entrySize != -1 && entrySize != written) {
                throw new Exception("Insufficient data written for archive entry. Expected " + entrySize
                        + " byte(s), " + written + " byte(s) written");
            }

            if (entrySize == -1) {
                patchHeaderLength(written);
            }

            // and the end marker
            out.writeLong(280379743338241L);
            out.writeLong(crc);

            if (isRandomAccess()) {
                recordBlockOffset();
            }
        } catch (final Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private void recordBlockOffset() throws IOException {

        blockOffsets[blockCount++] = entryStart;
        // The 10000th offset triggers a block write, and the 10001st entry starts a new block.
        if (blockCount < 10000) {
            return;
        }
        flushBlock();
        blockCount = 0;
    }

    private void flushBlock() throws IOException {
        // Only random-access writers add offsets, so for other writers this returns here every
        // time.
        if (blockCount == 0) {
            // no entries in this block
            return;
        }

        long pos = out.getPosition();

        // go back fix prev block
        seekTo(indexOffset);
        // Points the previous pointer slot, either the header's or the last block's, at the block
        // about to be written.
        out.writeLong(pos);

        seekTo(pos);
        out.writeLong(280379743338242L);
        out.writeInt(1);
        // This block's own next-pointer slot, left as -1 until another block follows.
        indexOffset = out.getPosition();
        out.writeLong(-1);
        out.writeInt(blockCount);
        for (int i = 0; i < blockCount; i++) {
            out.writeLong(blockOffsets[i]);
        }
        out.writeLong(280379743338243L);
    }

    @Override
    public OutputStream getOutput() {
        return out;
    }

    @Override
    public void finish() throws IOException {
        // An archive without entries still gets its header.
        writeArchiveHeader();
        // Writes the offsets of the trailing entries that did not fill a block; the -1 long after
        // it ends the archive.
        flushBlock();
        // end of archive marker
        out.writeLong(-1);

        out.close();
    }

    private void writeArchiveHeader() {
        try {
            if (headerWritten) {
                return;
            }

            out.writeLong(132623518077183L); // header
            out.writeInt(2); // version

            // write creation date and time
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z", Locale.ENGLISH);
            // The English locale keeps month abbreviations independent of the default locale.
            String date = sdf.format(Time.currentDate());
            out.writeString(date);

            // if there's a global comment write it now
            if (comment == null) {
                out.writeString("");
            } else {
                out.writeString(comment);
            }

            // integer compression level
            out.writeInt(level);

            // The header's pointer slot to the first index block, patched later by flushBlock.
            indexOffset = out.getPosition();
            out.writeLong(-1); // no index block yet

            headerWritten = true;
        } catch (final Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
