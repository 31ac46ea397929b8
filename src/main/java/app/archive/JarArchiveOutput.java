/*
 * Writes entries into a JarOutputStream; the MIME type is ignored, and every entry gets the time
 * captured at construction.
 */
package app.archive;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class JarArchiveOutput extends ArchiveOutput {
    private JarOutputStream jarOut;
    private Date modified;

    public JarArchiveOutput(OutputStream out, int compressionLevel) throws IOException {
        jarOut = new JarOutputStream(out);
        jarOut.setLevel(compressionLevel);
        modified = Time.currentDate();
    }

    @Override
    public void finish() throws IOException {
       // Closing the jar stream also closes the target stream it wraps.
       jarOut.close();
    }



    @Override
    public OutputStream getOutput() {
        return jarOut;
    }

    @Override
    public void endEntry() throws IOException {
        jarOut.closeEntry();
    }

    @Override
    public void beginEntry(String mimeType, String name, long entryLength) throws IOException {
        JarEntry zipEntry = new JarEntry(name);
        zipEntry.setTime(modified.getTime());

        // -1 leaves the size unset; a known size is checked by the zip stream against the bytes
        // written when the entry closes.
        if (entryLength > -1) {
            zipEntry.setSize(entryLength);
        }
        jarOut.putNextEntry(zipEntry);
    }
}
