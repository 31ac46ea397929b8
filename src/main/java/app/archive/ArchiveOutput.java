/*
 * Base for archive writers: each entry is written as beginEntry, then its data copied to
 * getOutput, then endEntry. finish ends the archive and does nothing by default.
 */
package app.archive;

import arc.archive.ArchiveXmlOutput;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ArchiveOutput {

    public void putEntry(String mimeType, String name, ArchiveSource2 data) throws ArchiveXmlOutput.ExInvalidType, IOException {
        // remaining is read twice before any data is copied, so the declared length and the copy
        // count are equal.
        beginEntry(mimeType, name, data.remaining());
        StreamUtils.copySeekable(data, getOutput(), data.remaining());
        endEntry();
    }

    public void putEntry(String mimeType, String name, InputStream data, long len) throws ArchiveXmlOutput.ExInvalidType, IOException {
        beginEntry(mimeType, name, len);
        StreamUtils.copy(data, getOutput(), len);
        endEntry();
    }

    public void putFile(String mimeType, String name, File file) throws ArchiveXmlOutput.ExInvalidType, IOException {
        // The stream is closed even when writing the entry fails.
        RandomAccessFileStream stream = new RandomAccessFileStream(file);
        try {
            putEntry(mimeType, name, stream);
        } finally {
            stream.close();
        }
    }

    public abstract void beginEntry(String mimeType, String name, long entryLength) throws ArchiveXmlOutput.ExInvalidType, IOException;
    public abstract OutputStream getOutput();
    public abstract void endEntry() throws IOException;

    public void finish() throws IOException {
        // no op

    }
}
