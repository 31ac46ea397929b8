/*
 * Writes every entry straight into one shared stream and accepts only entries whose type is "xml",
 * in any case.
 */
package arc.archive;

import app.archive.ArchiveOutput;

import java.io.IOException;
import java.io.OutputStream;

public class ArchiveXmlOutput extends ArchiveOutput {
    private OutputStream stream;

    public ArchiveXmlOutput(OutputStream stream) {
        this.stream = stream;
    }

    @Override
    public void endEntry() throws IOException {
        // Each entry flushes the shared stream; finish closes it.
        stream.flush();
    }

    @Override
    public void finish() throws IOException {
        stream.close();
    }

    @Override
    public void beginEntry(String type, String name, long hintDataLength) throws ExInvalidType {
        // A null type raises NullPointerException; any type other than xml raises ExInvalidType.
        if(!type.equalsIgnoreCase("xml")) throw new ExInvalidType(type);
    }

    @Override
    public OutputStream getOutput() {
        // Every entry gets the same stream, so entries follow each other with no separator.
        return stream;
    }

    public static class ExInvalidType extends Throwable {
        public ExInvalidType(String type) {
            super("Invalid entry type: " + type);
        }
    }
}
