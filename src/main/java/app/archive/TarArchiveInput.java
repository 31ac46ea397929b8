package app.archive;

import java.io.IOException;

public class TarArchiveInput extends AbstractArchiveReader {
    private ArchiveSource2 source;
    private ArchiveInputStream input;

    public TarArchiveInput(ArchiveSource2 source) {
        this.source = source;
        input = new ArchiveInputStream(source);
    }

    @Override
    public boolean rewind() {
        if (!source.isSeekable()) return false;
        source.seek(0);
        input = new ArchiveInputStream(source);
        setPosition(0);
        return true;
    }

    @Override
    public EntryHandle readNextEntry(boolean rewind) throws IOException {
        TarEntry entry = input.getNextEntry();
        if (entry == null && rewind && rewind()) {
            entry = input.getNextEntry();
        }
        if (entry != null) advance();
        return entry;
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
