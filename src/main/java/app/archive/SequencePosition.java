package app.archive;

public class SequencePosition implements Comparable {
    private long streamId;
    private long offset;

    public SequencePosition(long streamId, long offset) {
        this.streamId = streamId;
        this.offset = offset;
    }

    public long getStreamId() {
        return streamId;
    }

    public long getOffset() {
        return offset;
    }

    public boolean matches(ArchiveRecord r) {
        return streamId == r.getHandle().getId() && offset == r.getOffset();
    }

    @Override
    public int compareTo(Object o) {
        SequencePosition p = (SequencePosition) o;
        int c = Long.compare(streamId, p.streamId);
        return (c != 0) ? c : Long.compare(offset, p.offset);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof SequencePosition) && compareTo(o) == 0;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(streamId) * 31 + Long.hashCode(offset);
    }
}
