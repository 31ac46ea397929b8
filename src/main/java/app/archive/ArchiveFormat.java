/*
 * Describes one archive format: the file extensions and MIME types it is known by, whether it can
 * write, and factories that open a reader over an ArchiveSource2 or create a writer over an
 * OutputStream.
 */
package app.archive;

import arc.parameter.ExInvalidParameterValue;
import arc.parameter.ExParameterNotFound;
import arc.parameter.ExUnexpectedParameter;

import java.io.IOException;
import java.io.OutputStream;

public interface ArchiveFormat {
    String[] getExtensions();

    String[] getMimeTypes();

    boolean canWrite();

    AbstractArchiveReader openReader(ArchiveSource2 archiveData, EntryContext context, int compressionLimit) throws IOException;

    ArchiveOutput createWriter(OutputStream out, EntryContext context, int compressionLevel, String comment, Parameters param) throws ExInvalidParameterValue, ExParameterNotFound, ExUnexpectedParameter, IOException;

}
