/*
 * Runs the older version-2 tool through Cli.v2 for create, list, verify and extract. It also
 * checks that the version-3 tool reads archives written with -nonconcurrent or through ArcWriter.
 * Each test first builds the src tree or a numbered file set in its own temporary directory.
 */
package arc.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.archive.ArcWriter;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 12 to 15, job 2, and the concurrent tool on version-2 archives. */
class LegacyToolTest {
    @TempDir
    Path dir;

    @Test
    void createThenExtractStoredAndCompressed() throws Exception {
        Path src = Cli.tree(dir.resolve("src"));
        // Archives at level 0 and level 6 must both round-trip the tree, and the level 6 archive
        // must come out smaller.
        for (String level : new String[] {"0", "6"}) {
            Cli.v2(dir, "-create", "-level", level, "-v", "v" + level + ".aar", "src").ok();
            Cli.v2(dir, "-extract", "v" + level + ".aar", "out" + level).ok();
            Cli.assertSameTree(src, dir.resolve("out" + level));
        }
        assertTrue(Files.size(dir.resolve("v6.aar")) < Files.size(dir.resolve("v0.aar")));
    }

    @Test
    void listPrintsRowsAndTotals() throws Exception {
        Cli.tree(dir.resolve("src"));
        Cli.v2(dir, "-create", "v.aar", "src").ok();
        Cli list = Cli.v2(dir, "-list", "v.aar").ok();
        // Without -level, the header must report level 6.
        assertTrue(list.out.contains("Version:     2") && list.out.contains("Compression: level 6"), list.out);
        // Version-2 rows have no id column, only leading spaces before the size.
        assertTrue(list.out.contains("                                292.97  KB        a/b/random.bin"), list.out);
        assertTrue(list.out.contains("4 file(s), 496.97 KB [508896 byte(s)]"), list.out);
    }

    @Test
    void verifyFindsFlippedByte() throws Exception {
        Cli.tree(dir.resolve("src"));
        for (String level : new String[] {"0", "6"}) {
            Path archive = dir.resolve("v" + level + ".aar");
            Cli.v2(dir, "-create", "-level", level, archive.toString(), "src").ok();
            Cli.v2(dir, "-verify", archive.toString()).ok();
            Cli.flipByte(archive, 100_000);
            // After the flip, verification must exit with status 1 at both levels.
            assertEquals(1, Cli.v2(dir, "-verify", archive.toString()).exit);
        }
    }

    @Test
    void indexOverTenThousandEntries() throws Exception {
        // 10005 entries push the index past ten thousand; both the row count and the totals line
        // must show all of them.
        Path many = Cli.files(dir.resolve("many"), 10_005);
        Cli.v2(dir, "-create", "m.aar", "many").ok();
        Cli list = Cli.v2(dir, "-list", "m.aar").ok();
        assertEquals(10_005, list.rows(".txt").size());
        assertTrue(list.out.contains("10005 file(s)"), list.out);
        Cli.v2(dir, "-extract", "m.aar", "out").ok();
        Cli.assertSameTree(many, dir.resolve("out"));
    }

    @Test
    void emptySourceAndMissingSource() throws Exception {
        Files.createDirectories(dir.resolve("empty"));
        Cli.v2(dir, "-create", "e.aar", "empty").ok();
        assertTrue(Cli.v2(dir, "-list", "e.aar").ok().out.contains("0 file(s)"));
        // A create that fails on a missing source must leave the existing archive byte-for-byte
        // unchanged.
        byte[] before = Files.readAllBytes(dir.resolve("e.aar"));
        Cli.v2(dir, "-create", "e.aar", "no/such/dir").failed("Error: File not found:");
        assertArrayEquals(before, Files.readAllBytes(dir.resolve("e.aar")));
    }

    @Test
    void concurrentToolReadsVersionTwo() throws Throwable {
        Path src = Cli.tree(dir.resolve("src"));
        // The version-3 tool writes v2.aar with -nonconcurrent, then must list it, verify it, and
        // extract it both in full and by range.
        Cli.v3(dir, "-create", "-nonconcurrent", "v2.aar", "src").ok();
        assertTrue(Cli.v3(dir, "-list", "v2.aar").ok().out.contains("4 file(s), 496.97 KB [508896 byte(s)]"));
        Cli.v3(dir, "-verify", "v2.aar").ok();
        Cli.v3(dir, "-extract", "v2.aar", "all").ok();
        Cli.assertSameTree(src, dir.resolve("all"));
        // As with version 3, -start 1 -size 2 skips one entry and keeps a/empty and a/hello.txt.
        Cli.v3(dir, "-extract", "-start", "1", "-size", "2", "v2.aar", "part").ok();
        assertEquals(List.of(Path.of("a/empty"), Path.of("a/hello.txt")), Cli.list(dir.resolve("part")));

        // ArcWriter writes an archive with a meta comment; both the version-3 -info and the
        // version-2 -list must show version 2 and the owner.
        try (FileOutputStream file = new FileOutputStream(dir.resolve("meta.aar").toFile())) {
            ArcWriter writer = new ArcWriter(file, 6, "<meta><owner>ann</owner></meta>", false);
            writer.putEntry(null, "x.txt", new ByteArrayInputStream("abc".getBytes()), 3);
            writer.finish();
        }
        for (Cli shown : new Cli[] {Cli.v3(dir, "-info", "meta.aar").ok(), Cli.v2(dir, "-list", "meta.aar").ok()})
            assertTrue(shown.out.contains("Version:     2") && shown.out.contains("Meta:") && shown.out.contains(":owner \"ann\""), shown.out);
    }
}
