/*
 * Holds a list of ChunkPage objects and maps a global chunk position to its ChunkRef by walking
 * the pages in order, alongside a total size and entry count set by its owner.
 */
package app.archive;

import java.util.Iterator;
import java.util.List;

public class ChunkIndex
{
    // Attributes
    private List chunks;   // ChunkPage(s)
    private long totalSize;
    private long entryCount;

    public ChunkIndex(List entries)
    {
        chunks = entries;
    }

    public List getChunks()
    {
        return chunks;
    }

    /**
     * Subtracts each page's count until the position falls inside a page. With pages of 1000 and
     * 500, position 1200 becomes entry 200 of the second page; a position past the end gives null.
     */
    public ChunkRef findChunk(long position)
    {
        Iterator pageIter = chunks.iterator();
        while (pageIter.hasNext())
        {
            ChunkPage page = (ChunkPage) pageIter.next();
            if (position < page.getCount())
            {
                return page.getEntry((int) position);
            }
            position -= page.getCount();
        }
        return null;
    }

    public long getTotalSize()
    {
        return totalSize;
    }

    public void setTotalSize(long size)
    {
        totalSize = size;
    }

    public long getEntryCount()
    {
        return entryCount;
    }

    public void setEntryCount(long count)
    {
        entryCount = count;
    }
}
