package app.archive;

import java.io.EOFException;
import java.io.IOException;

public class TarEntry implements EntryHandle {
    private TarHeader header;
    private BoundedSeekableStream data;

    public TarEntry(TarHeader header, BoundedSeekableStream data) {
        this.header = header;
        this.data = data;
    }

    public ArchiveSource2 getInputStream() {
        return data != null ? data : new ByteFillStream(0L);
    }

    @Override
    public ArchiveSource2 getData() {
        return getInputStream();
    }

    @Override
    public boolean isDirectory() {
        return header.getType() == EntryType.DIRECTORY;
    }

    @Override
    public String getName() {
        return header.getName();
    }

    @Override
    public String getComment() {
        return null;
    }

    @Override
    public long getSize() {
        return header.getSize();
    }

    /**
     * Consumes the rest of the data and the padding up to the next 512-byte block.
     */
    public void finish() throws IOException {
        if (data == null) return;
        data.skipRemaining();
        // The padding lies past the bounded length; BoundedSeekableStream.skip is not capped.
        long pad = (512 - header.getSize() % 512) % 512;
        while (pad > 0) {
            long n = data.skip(pad);
            if (n <= 0) throw new EOFException("Unexpected end of tar archive");
            pad -= n;
        }
    }
}
