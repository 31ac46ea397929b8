/*
 * Copies selected entries between archive files, chosen either by an EntryFilter or by a list of
 * 1-based ids. For ArchiveArcInput sources, collectMatches first turns a filter into an id list
 * from the reader's chunk index, so entries are then fetched by position. When both sides are arc
 * types an entry is handed over with writeEntry; otherwise its data is streamed through putEntry.
 * The file variants finish the output and then close the input, also when copying throws, and
 * return the number of entries copied.
 */
package app.archive;

import arc.archive.ArchiveRegistry;
import arc.archive.ArchiveXmlOutput;
import arc.parameter.ExInvalidParameterValue;
import arc.parameter.ExParameterNotFound;
import arc.parameter.ExUnexpectedParameter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ArchiveCopyUtil {
    public static long copyEntries(File sourceArchive, File destinationArchive, int compressionLevel, EntryFilter filter) throws ArchiveRegistry.ExNotAnArchive, ArchiveXmlOutput.ExInvalidType, ExInvalidParameterValue, ExParameterNotFound, ExUnexpectedParameter, IOException {
        long count = 0;
        AbstractArchiveReader in = ArchiveRegistry.openArchive(sourceArchive);
        try{
            // The output is created as an arc archive whatever the source format.
            ArchiveOutput out = ArchiveRegistry.createArchive(destinationArchive, "application/arc-archive", compressionLevel, null);
            try {
                count = copyEntries(in, out, filter);

            }  finally {
                out.finish();
            }

        } finally {
            in.close();
        }

        return count;
    }

    private static long copyEntries(AbstractArchiveReader in, ArchiveOutput out, EntryFilter filter) throws ArchiveXmlOutput.ExInvalidType, IOException {
        long count = 0;
        if (in instanceof ArchiveArcInput) {
            List matches = collectMatches((ArchiveArcInput)in, filter);

            // An empty match list returns 0 without reading any entry.
            if (matches != null) {
                if (matches.size() > 0) {
                    return copyEntries(in, out, matches);
                }

                return 0;
            }
        }

        // Scans forward with findEntry; each call resumes after the previous match, so each
        // matching entry is copied once.
        EntryHandle entry = in.findEntry(filter);
        while(entry != null) {
            if (in instanceof ArchiveArcInput && out instanceof ArchiveArcOutput) {
                ArchiveArcInput arcIn = (ArchiveArcInput)in;
                ArchiveArcOutput arcOut = (ArchiveArcOutput)out;
                count++;
                arcIn.writeEntry(arcOut);
            } else {
                out.putEntry(null, entry.getName(), new EntryInputStream(entry.getData()), entry.getSize());
                count++;
            }
            entry = in.findEntry(filter);
        }

        return count;
    }

    public static long copyEntries(File sourceArchive, File destinationArchive, int compressionLevel, List include) throws ArchiveRegistry.ExNotAnArchive, ArchiveXmlOutput.ExInvalidType, ExInvalidParameterValue, ExParameterNotFound, ExUnexpectedParameter, IOException {
        long count = 0;
        AbstractArchiveReader in = ArchiveRegistry.openArchive(sourceArchive);
        try{
            ArchiveOutput out = ArchiveRegistry.createArchive(destinationArchive, "application/arc-archive", compressionLevel, null);
            try {
                count = copyEntries(in, out, include);

            }  finally {
                out.finish();
            }

        } finally {
            in.close();
        }

        return count;
    }

    /**
     * Copies by 1-based entry id in list order; elements must be Long. Ids past the end are
     * skipped because getEntry returns null. An id below the current position forces a rewind.
     */
    public static long copyEntries(AbstractArchiveReader in, ArchiveOutput out, List includeEntries) throws ArchiveXmlOutput.ExInvalidType, IOException {
        long count = 0;
        Iterator it = includeEntries.iterator();
        while (it.hasNext()) {
            Long entryIndex = (Long)it.next();
            // Ids are 1-based while getEntry is 0-based: id 3 reads position 2, skipping positions
            // 0 and 1 on a fresh reader.
            EntryHandle entry = in.getEntry(entryIndex - 1);
            if (entry != null) {
                // The arc-to-arc pair passes the entry to writeEntry instead of streaming its data
                // through putEntry.
                if (in instanceof ArchiveArcInput && out instanceof ArchiveArcOutput) {
                    ArchiveArcInput arcIn = (ArchiveArcInput)in;
                    ArchiveArcOutput arcOut = (ArchiveArcOutput)out;
                    count++;
                    arcIn.writeEntry(arcOut);
                } else {
                    out.putEntry(null, entry.getName(), new EntryInputStream(entry.getData()), entry.getSize());
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Walks every page of the chunk index and every reference on each page, collecting the source
     * id of each match as a Long in index order. That is the element type the list-based
     * copyEntries expects. Returns an empty list when nothing matches.
     */
    public static List collectMatches(ArchiveArcInput in, EntryFilter filter) {
        List matches = new ArrayList();
        Iterator it = in.getChunkIndex().getChunks().iterator();
        while(it.hasNext()) {
            ChunkPage page = (ChunkPage)it.next();
            List entries = page.getEntries();
            Iterator entryIt = entries.iterator();
            while(entryIt.hasNext()) {
                ChunkRef chunkRef = (ChunkRef)entryIt.next();
                if (filter.matches(chunkRef.getSource())) {
                    matches.add(Long.valueOf(chunkRef.getSource().getId()));
                }
            }
        }

        return matches;
    }
}
