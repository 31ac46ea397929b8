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

    public long getPosition()
    {
        return totalSize;
    }

    public void setPosition(long size)
    {
        totalSize = size;
    }

    public long getLength()
    {
        return entryCount;
    }

    public void setLength(long count)
    {
        entryCount = count;
    }
}
