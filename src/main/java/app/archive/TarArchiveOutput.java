package app.archive;

import java.io.IOException;
import java.io.OutputStream;

public class TarArchiveOutput extends ArchiveOutput {
    private TarWriter writer;

    public TarArchiveOutput(OutputStream out) {
        writer = new TarWriter(out);
    }

    @Override
    public void beginEntry(String mimeType, String name, long entryLength) throws IOException {
        if (entryLength < 0) {
            throw new IOException("Tar archives need the entry size before its data: " + name);
        }
        writer.putNextEntry(name, entryLength, Time.currentDate());
    }

    @Override
    public OutputStream getOutput() {
        return writer;
    }

    @Override
    public void endEntry() throws IOException {
        writer.closeEntry();
    }

    @Override
    public void finish() throws IOException {
        writer.close();
    }
}
