/*
 * Reads a whole PAX extended header stream into a map of keys to values, then offers typed getters
 * for path, size, modification time and header charset. A later record with the same key replaces
 * an earlier one.
 */
package app.archive;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The records of a PAX extended header, "<len> key=value\n" where len counts the record's UTF-8
 * bytes.
 */
public class PaxHeader {
    private Map values = new HashMap();

    public static PaxHeader parse(InputStream in) throws IOException {
        byte[] b = in.readAllBytes();
        PaxHeader header = new PaxHeader();
        int pos = 0;
        while (pos < b.length) {
            int sp = pos;
            while (b[sp] != ' ') sp++;
            // The length prefix is the ASCII digits before the first space; "12 path=a/b\n" is 12
            // bytes long.
            int len = Integer.parseInt(new String(b, pos, sp - pos, StandardCharsets.US_ASCII));
            // The text runs from after the space to before the closing newline: with pos 0, sp 2
            // and len 12, it is 12 - 2 - 2 = 8 characters, "path=a/b".
            String record = new String(b, sp + 1, pos + len - sp - 2, StandardCharsets.UTF_8);
            int eq = record.indexOf('=');
            // The key ends at the first '=', so a value may itself contain '='.
            header.values.put(record.substring(0, eq), record.substring(eq + 1));
            pos += len;
        }
        return header;
    }

    public String getPath() {
        return (String) values.get("path");
    }

    public Long getSize() {
        String s = (String) values.get("size");
        return s == null ? null : Long.valueOf(s);
    }

    public Date getModificationTime() {
        String s = (String) values.get("mtime");
        // mtime is decimal seconds; moving the point three places gives milliseconds, so "1.5"
        // becomes 1500 and further digits are truncated.
        return s == null ? null : new Date(new BigDecimal(s).movePointRight(3).longValue());
    }

    public Charset getCharset() {
        // Only this exact hdrcharset value maps to UTF-8; any other value, or none, gives null.
        return "ISO-IR 10646 2000 UTF-8".equals(values.get("hdrcharset")) ? StandardCharsets.UTF_8 : null;
    }
}
