/*
 * Value handed to an EntryVisitor for one entry: its zero-based position in the reader, name,
 * comment and size. All four are set once in the constructor, and the entry's data is not
 * included.
 */
package app.archive;

public class EntryInfo {
    private long position;
    private String name;
    private String comment;
    private long size;

    public EntryInfo(long position, String name, String comment, long size) {
        this.position = position;
        this.name = name;
        this.comment = comment;
        this.size = size;
    }

    public long getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    public long getSize() {
        return size;
    }
}
