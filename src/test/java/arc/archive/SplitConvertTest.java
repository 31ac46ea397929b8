/*
 * Checks the split and convert actions of the version-3 tool, and the writers and readers that
 * ArchiveRegistry returns per MIME type. Each split result is verified, extracted and compared
 * byte-for-byte with the source files. Convert takes zip, jar and tar files built here, plus a
 * -nonconcurrent archive, and must yield version-3 archives that extract back to the source tree.
 * The registry test writes two entries per format and reads them back in order.
 */
package arc.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.archive.AbstractArchiveReader;
import app.archive.ArchiveOutput;
import app.archive.EntryHandle;
import app.archive.PathName;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 9 and 10, and the formats ArchiveRegistry serves. */
class SplitConvertTest {
    @TempDir
    Path dir;

    @Test
    void splitCopiesChosenEntries() throws Exception {
        Cli.tree(dir.resolve("src"));
        Cli.v3(dir, "-create", "t.aar", "src").ok();
        // Four splits from the same t.aar: ids 1 and 3, the a/ pattern, no filter at all, and a
        // pattern that matches nothing.
        Cli.v3(dir, "-split", "-entries", "1,3", "t.aar", "ids.aar").ok();
        Cli.v3(dir, "-split", "-pattern", "a/.*", "t.aar", "pattern.aar").ok();
        Cli.v3(dir, "-split", "t.aar", "all.aar").ok();
        Cli.v3(dir, "-split", "-pattern", "none", "t.aar", "none.aar").ok();
        // Each row holds a split archive name followed by the paths it must contain; none.aar must
        // contain none.
        String[][] expected = {{"ids.aar", "a/b/random.bin", "a/hello.txt"}, {"pattern.aar", "a/b/random.bin", "a/empty", "a/hello.txt"},
                {"all.aar", "a/b/random.bin", "a/empty", "a/hello.txt", "c/text.txt"}, {"none.aar"}};
        for (String[] e : expected) {
            Cli.v3(dir, "-verify", e[0]).ok();
            Path out = dir.resolve("out-" + e[0]);
            Cli.v3(dir, "-extract", e[0], out.toString()).ok();
            List<Path> files = new ArrayList<>();
            for (int i = 1; i < e.length; i++) {
                files.add(Path.of(e[i]));
                assertArrayEquals(Files.readAllBytes(dir.resolve("src").resolve(e[i])), Files.readAllBytes(out.resolve(e[i])), e[i]);
            }
            // An empty split may extract without creating out, so a missing directory counts as an
            // empty listing.
            assertEquals(files, Files.exists(out) ? Cli.list(out) : List.of(), e[0]);
        }
    }

    @Test
    void convertOtherArchivesToVersionThree() throws Exception {
        Path src = Cli.tree(dir.resolve("src"));
        // Past 100 characters, the tar command writes the path in a long-name record.
        Path longPath = src.resolve("d".repeat(60)).resolve("e".repeat(50));
        Files.createDirectories(longPath);
        Files.writeString(longPath.resolve("long.txt"), "long\n");
        zip(src, dir.resolve("s.zip"));
        zip(src, dir.resolve("s.jar"));
        // tar runs inside src and writes ../s.tar, which is dir/s.tar, so its entry names begin
        // with ./.
        assertEquals(0, new ProcessBuilder("tar", "cf", "../s.tar", ".").directory(src.toFile()).start().waitFor());
        Cli.v3(dir, "-create", "-nonconcurrent", "v2.aar", "src").ok();
        for (String source : new String[] {"s.zip", "s.jar", "s.tar", "v2.aar"}) {
            Cli.v3(dir, "-convert", source, "c.aar").ok();
            assertTrue(Cli.v3(dir, "-info", "c.aar").ok().out.contains("Version:           3"));
            Cli.v3(dir, "-extract", "c.aar", "out-" + source).ok();
            Cli.assertSameTree(src, dir.resolve("out-" + source));
            // The optional ./ prefix lets one pattern select a/ from the tar as well as from the
            // other sources.
            Cli.v3(dir, "-extract", "-pattern", "(\\./)?a/.*", "c.aar", "pattern-" + source).ok();
            Cli.assertSameTree(src.resolve("a"), dir.resolve("pattern-" + source).resolve("a"));
        }
        Files.write(dir.resolve("s.rar"), new byte[10]);
        // The error names the extension rar as unsupported.
        Cli.v3(dir, "-convert", "s.rar", "c.aar").failed("Error: The archive for extension 'rar' is not supported");
    }

    @Test
    void registryRoundTripsEveryFormat() throws Throwable {
        // Registration runs before any createArchive or openArchive call below.
        arc.archive.ca.aar.registerArchiveTypes();
        String[][] formats = {{"application/zip", "zip"}, {"application/java-archive", "jar"}, {"application/x-tar", "tar"},
                {"application/arc-archive", "aar"}, {"application/arc-archive-v2", "aar"}};
        byte[] big = new byte[100_000];
        // 100000 bytes cycling through 0 to 250, so a long payload must come back intact.
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i % 251);
        for (String[] format : formats) {
            // Each file name is the MIME type with / turned into _ plus the extension, for example
            // application_zip.zip, which keeps the two aar types apart.
            File file = dir.resolve(format[0].replace('/', '_') + "." + format[1]).toFile();
            ArchiveOutput out = ArchiveRegistry.createArchive(file, format[0], 6, null);
            out.putEntry(null, "d/small.txt", new ByteArrayInputStream("small".getBytes()), 5);
            out.putEntry(null, "big.bin", new ByteArrayInputStream(big), big.length);
            out.finish();
            // Entries must come back in the order they were written, followed by null once none
            // remain; the reader is closed even if an assertion fails.
            AbstractArchiveReader in = ArchiveRegistry.openArchive(file, new PathName(format[0]));
            try {
                EntryHandle e = in.readNextEntry(false);
                assertEquals("d/small.txt", e.getName(), format[0]);
                assertArrayEquals("small".getBytes(), e.getData().readAllBytes(), format[0]);
                e = in.readNextEntry(false);
                assertEquals("big.bin", e.getName(), format[0]);
                assertArrayEquals(big, e.getData().readAllBytes(), format[0]);
                assertEquals(null, in.readNextEntry(false), format[0]);
            } finally {
                in.close();
            }
        }
    }

    /**
     * Directory entries, and deflated entries written as a stream: their sizes are known only after
     * their data.
     */
    private static void zip(Path src, Path target) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target.toFile()));
                Stream<Path> paths = Files.walk(src)) {
            // skip(1) drops src itself, the first path of the walk, and sorting fixes the entry
            // order; names are relative and use / separators.
            for (Path f : (Iterable<Path>) paths.skip(1).sorted()::iterator) {
                String name = src.relativize(f).toString().replace(File.separatorChar, '/');
                // Directories get a trailing slash and no data, while regular files get their full
                // contents.
                zip.putNextEntry(new ZipEntry(Files.isDirectory(f) ? name + "/" : name));
                if (Files.isRegularFile(f)) zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
    }
}
