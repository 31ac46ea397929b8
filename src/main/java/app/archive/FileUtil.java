package app.archive;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * File helpers shared by the archive tools.
 */
public final class FileUtil {

    private FileUtil() {
    }

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    /**
     * The absolute path, never canonical, so a child's path starts with its parent's path.
     */
    public static String pathOf(File file) {
        return file == null ? "<none>" : file.getAbsolutePath();
    }

    public static String describePath(File file) {
        return pathOf(file);
    }

    /**
     * The directory's children sorted by name; empty, never null, when it cannot be listed.
     */
    public static File[] listFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return new File[0];
        }
        // File ordering depends on the platform and is case-insensitive on some systems.
        Arrays.sort(files);
        return files;
    }

    public static void ensureDir(File dir) throws IOException {
        // A null directory, or one that already exists, needs nothing.
        if (dir == null || dir.isDirectory()) {
            return;
        }
        // The result of mkdirs is ignored. The check below also accepts a directory that another
        // process created in the meantime.
        dir.mkdirs();
        if (!dir.isDirectory()) {
            throw new IOException("Cannot create directory: " + dir.getAbsolutePath());
        }
    }

    public static long length(File file) {
        return file.length();
    }

    public static boolean delete(File file) {
        return file.delete();
    }
}
