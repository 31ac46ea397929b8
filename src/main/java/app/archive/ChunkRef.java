/*
 * Holds one chunk's location: the source it lives in, its start and end positions, and a size.
 * None of these can change after construction.
 */
package app.archive;

public class ChunkRef
{
    // Attributes
    private ArchiveSource source;
    private long start;
    private long end;
    private long size;

    public ChunkRef(ArchiveSource source, long start, long end, long size)
    {
        this.source = source;
        this.start = start;
        this.end = end;
        this.size = size;
    }

    public ArchiveSource getSource()
    {
        return source;
    }

    public long getStart()
    {
        return start;
    }

    public long getEnd()
    {
        return end;
    }

    public long getSize()
    {
        return size;
    }

    @Override
    public String toString()
    {
        // Formats as [start-end:sourceName: size=N], for example [0-4096:data: size=4096].
        // getSource must not be null.
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append(getStart());
        sb.append("-");
        sb.append(getEnd());
        sb.append(":");
        sb.append(getSource().getName());
        sb.append(": size=");
        sb.append(size);
        sb.append("]");
        return sb.toString();
    }
}
