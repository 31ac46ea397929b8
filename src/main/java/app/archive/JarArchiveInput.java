/*
 * Reads jar files with the zip reader unchanged, since a jar is a zip archive.
 */
package app.archive;

import java.io.IOException;

public class JarArchiveInput extends ZipArchiveInput {
    public JarArchiveInput(ArchiveSource2 input, int compressionLimit) throws IOException {
        super(input, compressionLimit);
    }
}
