package app.archive;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

/**
 * One ustar header block. The type flags are indexed by EntryType ordinal; unknown flags read as
 * FILE.
 */
public class TarHeader {
    private static final String TYPE_FLAGS = "0xg5L";

    private EntryType type = EntryType.FILE;
    private String name;
    private long size;
    private Date modTime;

    public TarHeader() {
    }

    public TarHeader(byte[] block, String name, Long size, Date mtime, Charset cs) throws IOException {
        long sum = 0;
        for (int i = 0; i < 512; i++) {
            sum += (i >= 148 && i < 156) ? ' ' : block[i] & 0xff;
        }
        if (sum != number(block, 148, 8)) {
            throw new IOException("Invalid tar header checksum");
        }
        if (cs == null) {
            cs = StandardCharsets.UTF_8;
        }
        String prefix = text(block, 345, 155, cs);
        this.name = name != null ? name : (prefix.isEmpty() ? "" : prefix + "/") + text(block, 0, 100, cs);
        this.size = size != null ? size : number(block, 124, 12);
        this.modTime = mtime != null ? mtime : new Date(number(block, 136, 12) * 1000L);
        this.type = EntryType.values()[Math.max(0, TYPE_FLAGS.indexOf(block[156]))];
    }

    public static boolean isEndBlock(byte[] block) {
        for (int i = 0; i < 512; i++) {
            if (block[i] != 0) return false;
        }
        return true;
    }

    public EntryType getType() {
        return type;
    }

    public void setType(EntryType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return type == EntryType.DIRECTORY ? 0 : size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setModTime(Date modTime) {
        this.modTime = modTime;
    }

    public void writeTo(byte[] block) {
        Arrays.fill(block, (byte) 0);
        // A name over 100 bytes is split at a '/' into prefix and name, or cut when no split fits.
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        int slash = -1;
        if (n.length > 100) {
            for (int i = n.length - 101; i <= Math.min(155, n.length - 2) && slash < 0; i++) {
                if (n[i] == '/') slash = i;
            }
        }
        if (slash >= 0) {
            System.arraycopy(n, 0, block, 345, slash);
            System.arraycopy(n, slash + 1, block, 0, n.length - slash - 1);
        } else {
            System.arraycopy(n, 0, block, 0, Math.min(100, n.length));
        }
        put(block, 100, type == EntryType.DIRECTORY ? "0000755" : "0000644");
        octal(block, 108, 8, 0);
        octal(block, 116, 8, 0);
        if (size > 8589934591L) {
            block[124] = (byte) 0x80;
            long v = size;
            for (int i = 135; i > 124; i--, v >>>= 8) block[i] = (byte) v;
        } else {
            octal(block, 124, 12, size);
        }
        octal(block, 136, 12, modTime.getTime() / 1000L);
        block[156] = (byte) TYPE_FLAGS.charAt(type.ordinal());
        put(block, 257, "ustar");
        put(block, 263, "00");
        put(block, 148, "        ");
        long sum = 0;
        for (int i = 0; i < 512; i++) sum += block[i] & 0xff;
        put(block, 148, String.format("%06o", sum));
        block[154] = 0;
    }

    private static void octal(byte[] block, int off, int len, long value) {
        put(block, off, String.format("%0" + (len - 1) + "o", value));
    }

    private static void put(byte[] block, int off, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, block, off, b.length);
    }

    // Octal, optionally space-padded and NUL- or space-terminated; base-256 when the high bit is set.
    private static long number(byte[] block, int off, int len) {
        long v = 0;
        if ((block[off] & 0x80) != 0) {
            v = block[off] & 0x7f;
            for (int i = off + 1; i < off + len; i++) v = (v << 8) | (block[i] & 0xff);
            return v;
        }
        int i = off;
        while (i < off + len && block[i] == ' ') i++;
        for (; i < off + len && block[i] >= '0' && block[i] <= '7'; i++) v = v * 8 + (block[i] - '0');
        return v;
    }

    private static String text(byte[] block, int off, int len, Charset cs) {
        int n = 0;
        while (n < len && block[off + n] != 0) n++;
        return new String(block, off, n, cs);
    }
}
