/*
 * Buffers one index record per added entry and writes them to an ArchiveWriter in pages of
 * pageSize records, each preceded by a page header. Each header gets the offset returned for the
 * previous page, and its own returned offset is kept for the next. writeIndex flushes the last
 * page and writes a 24-byte trailer of last page offset, total size and entry count.
 */
package app.archive;

import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class IndexRecorder {
    private ArchiveWriter writer;
    private int pageSize;
    private ByteArrayOutputStream records;
    private DataOutputStream out;
    private int count;
    private long lastPageOffset;

    public IndexRecorder(ArchiveWriter writer, int pageSize) {
        this.writer = writer;
        this.pageSize = pageSize;
        records = new ByteArrayOutputStream();
        out = new DataOutputStream(records);
    }

    public void add(ArchiveSource entry, long start, long end, long size) throws IOException {
        // A missing content type is stored as a zero-length string.
        byte[] mime = (entry.getContentType() == null) ? new byte[0]
                : entry.getContentType().getName().getBytes(StandardCharsets.UTF_8);
        byte[] name = entry.getName().getBytes(StandardCharsets.UTF_8);
        // Each record is four longs (id, start, end, size) and two int lengths, 40 bytes, followed
        // by the content-type and name bytes.
        out.writeLong(entry.getId());
        out.writeLong(start);
        out.writeLong(end);
        out.writeLong(size);
        out.writeInt(mime.length);
        out.writeInt(name.length);
        out.write(mime);
        out.write(name);
        // With pageSize 3, every third add writes a page and starts a new one.
        if (++count == pageSize) flushPage();
    }

    private void flushPage() throws IOException {
        // The header goes before the raw bytes, and records.size() gives the page's byte length.
        lastPageOffset = writer.writeIndexEntry(count, records.size(), lastPageOffset);
        writer.writeRaw(records.toByteArray(), 0, records.size());
        records.reset();
        count = 0;
    }

    @SneakyThrows
    public void writeIndex(long totalSize, long entryCount) {
        // The final flush writes a page even with nothing pending, with a count of 0.
        flushPage();
        byte[] payload = new byte[24];
        ByteUtil.writeLong(payload, 0, lastPageOffset);
        ByteUtil.writeLong(payload, 8, totalSize);
        ByteUtil.writeLong(payload, 16, entryCount);
        writer.writeDataBlock(payload, 0, 24);
    }
}
