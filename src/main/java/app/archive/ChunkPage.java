/*
 * Refers to a page of chunk references stored at an offset in an archive. The page is loaded
 * through the reader on first use and kept behind a soft reference, so the JVM may reclaim it
 * under memory pressure and it is reloaded on demand.
 */
package app.archive;

import arc.archive.ca.impl.io.ArchiveReader;

import java.lang.ref.SoftReference;
import java.util.List;

public class ChunkPage
{
    // Attributes
    private ArchiveReader reader;
    private long offset;
    private int count;
    private SoftReference cache;

    public ChunkPage(ArchiveReader reader, long offset, int count)
    {
        this.reader = reader;
        this.offset = offset;
        this.count = count;
        cache = null;
    }

    public List getEntries()
    {
        List entries = null;
        if (cache != null)
        {
            // A cleared reference reads as null, which triggers a fresh load below.
            entries = (List) cache.get();
        }
        if (entries == null)
        {
            entries = loadEntries();
            cache = new SoftReference(entries);
        }
        return entries;
    }

    public ChunkRef getEntry(int index)
    {
        List entries = getEntries();
        if (entries == null) return null;
        // Bounds are checked against the loaded list rather than count, so an index past the list
        // yields null.
        if (index >= entries.size()) return null;
        return (ChunkRef) entries.get(index);
    }

    private List loadEntries()
    {
        return reader.readTocAt(offset);
    }

    public long getCount()
    {
        return count;
    }
}
