/*
 * Serves one entry of an already open JarFile as a URLConnection; connect does nothing, and each
 * getInputStream call opens a new stream for the entry from the jar.
 */
package app.archive;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class JarEntryURLConnection extends URLConnection {

    private final JarFile jar;
    private final ZipEntry entry;

    public JarEntryURLConnection(URL url, JarFile jar, ZipEntry entry) {
        super(url);
        this.jar = jar;
        this.entry = entry;
    }

    @Override
    public void connect() {
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return jar.getInputStream(entry);
    }
}
