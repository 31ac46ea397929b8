/*
 * Serves URLs for one entry of an open jar: every connection opened through this handler is built
 * from the URL together with the jar file and entry fixed at construction.
 */
package app.archive;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class JarEntryStreamHandler extends URLStreamHandler {

    public JarEntryStreamHandler(JarFile aJarFile, ZipEntry aEntry) {
        super();
        this.jarFile = aJarFile;
        this.entry = aEntry;
    }

    protected URLConnection openConnection(URL aUrl) {
        return new JarEntryURLConnection(aUrl, this.jarFile, this.entry);
    }

    private JarFile jarFile;
    private ZipEntry entry;
}
