package app.archive;

/**
 * Counts of the directories, files and skipped items added to an archive, with their total size.
 */
public class EntryCounts {
    private long directories;
    private long files;
    private long skipped;
    private long totalSize;

    /**
     * The values are stored as given; nothing is summed or cross-checked here.
     */
    public EntryCounts(long directories, long files, long skipped, long totalSize) {
        this.directories = directories;
        this.files = files;
        this.skipped = skipped;
        this.totalSize = totalSize;
    }

    public long getDirectories() {
        return directories;
    }

    public long getFiles() {
        return files;
    }

    public long getSkipped() {
        return skipped;
    }

    public long getTotalSize() {
        return totalSize;
    }
}
