/*
 * Describes one item to archive: an id, a content type, a name, a size and whether it is a
 * directory. The four-argument constructor treats a content type named "//DIRECTORY//" as a
 * directory.
 */
package app.archive;

public class ArchiveSource {
    private long id;
    private PathName contentType;
    private String name;
    private long size;
    private boolean directory;

    public ArchiveSource(long id, PathName contentType, String name, long size) {
        this(id, contentType, name, size,
                contentType != null && "//DIRECTORY//".equals(contentType.getName()));
    }

    public ArchiveSource(long id, PathName contentType, String name, long size, boolean directory) {
        this.id = id;
        this.contentType = contentType;
        // Directory names get a trailing slash unless they already have one, so "docs" becomes
        // "docs/"; a null name stays null.
        this.name = (directory && name != null && !name.endsWith("/")) ? name + "/" : name;
        this.size = size;
        this.directory = directory;
    }

    public long getId() {
        return id;
    }

    public PathName getContentType() {
        return contentType;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public boolean isDirectory() {
        return directory;
    }
}
