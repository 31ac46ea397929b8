/*
 * ArcWriter that writes to a file through RandomAccessFile, which supplies the seeking needed for
 * length patching and index blocks. The file is truncated when opened and closed after the archive
 * is finished.
 */
package app.archive;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileArcWriter extends ArcWriter {
    private RandomAccessFile file;

    public FileArcWriter(File target, int compressionLevel) throws IOException {
        this(target, compressionLevel, null);
    }

    public FileArcWriter(File target, int compressionLevel, String comment) throws IOException {
        this(new RandomAccessFile(target,  "rw"), compressionLevel, comment);
    }

    private FileArcWriter(RandomAccessFile file, int compressionLevel, String comment) throws IOException {
        super(new RandomAccessOutputStream(file), compressionLevel, comment, true);
        this.file = file;
        // The super constructor writes nothing, because the header is written lazily, so
        // truncating here loses no archive bytes.
        this.file.setLength(0);
    }

    @Override
    public void finish() throws IOException {
        super.finish();
        file.close();
    }


    @Override
    public boolean isRandomAccess() {
        return true;
    }

    @Override
    protected void seek(long offset) throws IOException {
        file.seek(offset);
    }
}
