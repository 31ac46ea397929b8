/*
 * Copies every entry of an archive file, in read order, into a newly created archive written to a
 * stream. The input is closed before the output is finished, and the output is finished even when
 * copying fails.
 */
package app.archive;

import arc.archive.ArchiveRegistry;
import arc.archive.ArchiveXmlOutput;
import arc.parameter.ExInvalidParameterValue;
import arc.parameter.ExParameterNotFound;
import arc.parameter.ExUnexpectedParameter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class ArchiveCopier {

    public static void copyArchive(File sourceArchive, OutputStream outputStream, EntryContext context, int compressionLevel) throws ArchiveRegistry.ExNotAnArchive, ArchiveXmlOutput.ExInvalidType, ExInvalidParameterValue, ExParameterNotFound, ExUnexpectedParameter, IOException {
        // The context name is passed as the output type, with no comment.
        ArchiveOutput arcOut = ArchiveRegistry.createArchive(outputStream, context.getName(), compressionLevel, null);
        try {

            AbstractArchiveReader arcIn = ArchiveRegistry.openArchive(sourceArchive);
            try {
                copyEntries(arcIn, arcOut);
            } finally {
                arcIn.close();
            }
        } finally {
            arcOut.finish();
        }
    }

    public static void copyEntries(AbstractArchiveReader arcIn, ArchiveOutput arcOut) throws ArchiveXmlOutput.ExInvalidType, IOException {
        EntryHandle arcEntry = arcIn.readNextEntry(false);
        while(arcEntry != null) {
            // Each entry is streamed with a null MIME type and its source size; a size of -1
            // reaches the output as an unknown length, which ArcWriter accepts only in
            // random-access mode.
            arcOut.putEntry(null, arcEntry.getName(), new EntryInputStream(arcEntry.getData()), arcEntry.getSize());
            arcEntry = arcIn.readNextEntry(false);
        }
    }
}
