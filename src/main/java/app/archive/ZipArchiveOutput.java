/*
 * Writes entries into a ZipOutputStream; the MIME type is ignored, and every entry carries the
 * time captured at construction. finish completes and closes the zip stream only once, and after
 * that getOutput returns null.
 */
package app.archive;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipArchiveOutput extends ArchiveOutput {
    private ZipOutputStream zipOut;
    private Date modified;

    public ZipArchiveOutput(OutputStream out, int compressionLevel) {
        zipOut = new ZipOutputStream(out);
        zipOut.setLevel(compressionLevel);
        modified = Time.currentDate();
    }

    @Override
    public void finish() throws IOException {
        if (zipOut != null) {
            zipOut.finish();
            zipOut.close();
            zipOut = null;
        }
    }



    @Override
    public OutputStream getOutput() {
        return zipOut;
    }

    @Override
    public void endEntry() throws IOException {
        zipOut.closeEntry();
    }

    @Override
    public void beginEntry(String mimeType, String name, long entryLength) throws IOException {
        ZipEntry zipEntry = new ZipEntry(name);
        zipEntry.setTime(modified.getTime());

        // A known size is checked by ZipOutputStream against the bytes written when the entry
        // closes; -1 leaves it unset.
        if (entryLength > -1) {

            zipEntry.setSize(entryLength);
        }
        zipOut.putNextEntry(zipEntry);
    }
}
