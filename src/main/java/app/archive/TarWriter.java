/*
 * Writes a tar archive as an OutputStream. putNextEntry writes a 512-byte header, entry data then
 * goes through a counting stream, closeEntry pads the data to a 512-byte boundary, and close
 * writes two zero blocks. Names over 255 characters, or sizes above 8589934591 (8^11 - 1), first
 * get a PAX extended header. Writing outside an open entry fails with an assertion.
 */
package app.archive;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;

public class TarWriter extends OutputStream {
    // Attributes
    private OutputStream out;
    private byte[] headerBlock;
    /**
     * All zeros; used as the source of padding bytes.
     */
    private byte[] paddingBlock;
    private CountingOutputStream entryStream;

    public TarWriter(OutputStream out) {
        this.out = out;
        headerBlock = new byte[512];
        paddingBlock = new byte[512];
    }

    public void putNextEntry(String name, long size, Date time)
            throws IOException {
        // Remove leading slash(es)
        while (name.startsWith("/")) {
            // Stripped so entry names stay relative; the length limit is measured after stripping.
            name = name.substring(1);
        }
        if ((name.length() > 255) || (size > 8589934591L)) {
            // The ordinary header still follows with the same name and size.
            writePaxHeader(name, size);
        }
        TarHeader header = new TarHeader();
        header.setType(EntryType.FILE);
        header.setName(name);
        header.setSize(size);
        header.setModTime(time);
        header.writeTo(headerBlock);
        out.write(headerBlock);
        // Counts the bytes written to this entry so closeEntry knows how much padding is needed.
        entryStream = new CountingOutputStream(out);
    }

    private void writePaxHeader(String name, long size) throws IOException {
        TarHeader header = new TarHeader();
        StringBuffer buffer = new StringBuffer();
        if (name.length() > 255) {
            appendPaxRecord(buffer, "path=" + name);
        }
        if (size > 8589934591L) {
            appendPaxRecord(buffer, "size=" + size);
        }
        byte[] contentBytes = buffer.toString().getBytes(Charset.forName("UTF-8"));
        // Construct a PAX header name
        String header_name;
        String folder = PathUtils.substringBeforeLast(name, "/");
        String base = PathUtils.substringAfterLast(name, "/");
        if (folder == null) {
            header_name = "PaxHeader/" + base;
        } else {
            header_name = folder + "/" + "PaxHeader".concat("/" + base);
        }
        header.setType(EntryType.FILE_PAX);
        header.setName(header_name);
        header.setSize(contentBytes.length);
        header.setModTime(new Date());
        header.writeTo(headerBlock);
        out.write(headerBlock);
        out.write(contentBytes);
        // padding
        int pad = (512 - contentBytes.length % 512) % 512;
        out.write(paddingBlock, 0, pad);
    }

    private void appendPaxRecord(StringBuffer buffer, String content) {
        // The record length counts its own digits, plus the space and newline, in UTF-8 bytes.
        // Example: a 10-byte content gives 12 + 2 digits = 14, written as "14 content\n".
        int len = content.getBytes(Charset.forName("UTF-8")).length + 2;
        int digits = decimalDigits(len);
        while (decimalDigits(len + digits) != digits) digits = decimalDigits(len + digits);
        buffer.append(len + digits);
        buffer.append(" ");
        buffer.append(content);
        buffer.append('\n');
    }

    private int decimalDigits(int value) {
        if (value == 0) return 1;
        int digits = 0;
        while (value > 0) {
            value /= 10;
            digits += 1;
        }
        return digits;
    }

    public void closeEntry() throws IOException {
        // Needs to be a multiple of 512 for next entry to work
        long rem = entryStream.getCount() % 512L;
        if (rem > 0) {
            out.write(paddingBlock, 0, (int) (512L - rem));
        }
        entryStream = null;
    }

    public void finishArchive() throws IOException {
        // Cleared first because headerBlock still holds the last entry's header.
        Arrays.fill(headerBlock, (byte) 0);
        // Two blocks of zeroes mean the end
        out.write(headerBlock);
        out.write(headerBlock);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        if (out != null) {
            try {
                // The finally closes the underlying stream even when writing the end blocks fails,
                // and out is nulled so a second close does nothing.
                finishArchive();
            } finally {
                out.close();
                out = null;
            }
        }
    }

    private void assertEntryOpen() {
        if (entryStream == null) {
            throw new AssertionError("TAR Archive: begin an entry before writing to the output.");
        }
    }

    @Override
    public void write(int ch) throws IOException {
        assertEntryOpen();
        entryStream.write(ch);
    }

    @Override
    public void write(byte[] buffer, int off, int len) throws IOException {
        assertEntryOpen();
        entryStream.write(buffer, off, len);
    }
}
