/*
 * Drives the version-3 command-line tool end to end through Cli. Each test works in a fresh
 * temporary directory, runs create, list, info, extract or verify there, and checks the printed
 * text, the exit status or the extracted trees. Most tests share archive(), which builds t.aar
 * from the src tree. Two tests instead write an archive through the library writer in oneEntry, to
 * get a meta comment or an entry name the tool cannot produce. names() reduces a listing to the
 * bare paths of its rows, so range selections can be compared as lists.
 */
package arc.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.archive.ArchiveArcOutput;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1, 3 to 8: version-3 archives through java -jar aar.jar. */
class ConcurrentToolTest {
    @TempDir
    Path dir;

    /**
     * Reuses dir/src if a test already built it, so repeated calls rewrite t.aar from the same
     * tree. The arguments are -create, then the options, then t.aar and src; for options
     * {"-level", "0"} the array has length 5: -create, -level, 0, t.aar, src.
     */
    private Path archive(String... options) throws Exception {
        Path src = Files.isDirectory(dir.resolve("src")) ? dir.resolve("src") : Cli.tree(dir.resolve("src"));
        String[] args = new String[options.length + 3];
        args[0] = "-create";
        System.arraycopy(options, 0, args, 1, options.length);
        args[options.length + 1] = "t.aar";
        args[options.length + 2] = "src";
        Cli.v3(dir, args).ok();
        return dir.resolve("t.aar");
    }

    @Test
    void createThenExtractRoundTrip() throws Exception {
        // Three option sets: the defaults; chunk size 1 with four threads and level 9; and level 0
        // without CRC on one thread. Each set extracts into out plus options.length, here out0,
        // out6 and out5, so the extractions never share a directory.
        String[][] optionSets = {{}, {"-chunk-size", "1", "-threads", "4", "-level", "9"}, {"-level", "0", "-no-crc", "-threads", "1"}};
        for (String[] options : optionSets) {
            archive(options);
            Path out = dir.resolve("out" + options.length);
            Cli.v3(dir, "-extract", "t.aar", out.toString()).ok();
            Cli.assertSameTree(dir.resolve("src"), out);
        }
        // The src tree holds 4 files in 3 directories, and the verbose summary must report both
        // counts.
        Cli stats = Cli.v3(dir, "-create", "-v", "v.aar", "src").ok();
        assertTrue(stats.out.contains("   Files: 4") && stats.out.contains("   Directories: 3"), stats.out);

        // A single file as source is stored under its base name, so the one .txt row reads as id 1
        // followed by text.txt.
        Cli.v3(dir, "-create", "one.aar", "src/c/text.txt").ok();
        List<String> rows = Cli.v3(dir, "-list", "one.aar").ok().rows(".txt");
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).matches("1 .* text\\.txt"), rows.toString());
    }

    @Test
    void listPrintsRowsAndTotals() throws Exception {
        archive();
        Cli list = Cli.v3(dir, "-list", "t.aar").ok();
        // Rows carry the entry id, a size with its unit and the path; the ids are 1 random.bin, 2
        // empty, 3 hello.txt and 4 text.txt.
        assertTrue(list.out.contains("1                                      292.97  KB        a/b/random.bin"), list.out);
        assertTrue(list.out.contains("2                                      0       byte(s)   a/empty"), list.out);
        // 496.97 KB is 508896 / 1024 rounded to two places.
        assertTrue(list.out.contains("4 file(s), 496.97 KB [508896 byte(s)]"), list.out);
        // Reading the blocks in sequence without the TOC must print exactly the same listing.
        assertEquals(list.out, Cli.v3(dir, "-list", "-ignore-toc", "t.aar").ok().out);
        // -start counts the entries to skip: start 1 with size 2 skips random.bin and keeps
        // entries 2 and 3.
        Cli range = Cli.v3(dir, "-list", "-start", "1", "-size", "2", "t.aar").ok();
        assertEquals(List.of("a/empty", "a/hello.txt"), names(range, "2 file(s)"));
        assertTrue(Cli.v3(dir, "-list", "-v", "t.aar").ok().out.contains("  Files:       4"));
    }

    @Test
    void moreThanAThousandEntriesThroughTheToc() throws Exception {
        Cli.files(dir.resolve("many"), 1203);
        Cli.v3(dir, "-create", "m.aar", "many").ok();
        assertEquals(1203, Cli.v3(dir, "-list", "m.aar").ok().rows(".txt").size());
        // Offset 998 skips 998 entries, so the four rows are the 999th to the 1002nd and straddle
        // the thousandth entry.
        Cli across = Cli.v3(dir, "-list", "-start", "998", "-size", "4", "m.aar").ok();
        assertEquals(List.of("f00999.txt", "f01000.txt", "f01001.txt", "f01002.txt"), names(across, "4 file(s)"));
        Cli.v3(dir, "-extract", "m.aar", "out").ok();
        Cli.assertSameTree(dir.resolve("many"), dir.resolve("out"));
    }

    @Test
    void extractRangeIntoWorkingDirectory() throws Exception {
        archive();
        Path cwd = Files.createDirectories(dir.resolve("cwd"));
        // Run inside cwd with no destination, extraction writes into the working directory; start
        // 2 with size 2 skips two entries and yields entries 3 and 4.
        Cli.v3(cwd, "-extract", "-start", "2", "-size", "2", "../t.aar").ok();
        assertEquals(List.of(Path.of("a/hello.txt"), Path.of("c/text.txt")), Cli.list(cwd));
    }

    @Test
    void extractByPatternAndByIds() throws Exception {
        archive();
        // The pattern is matched against the stored path, so a/.* keeps the three entries under a/
        // and drops c/text.txt.
        Cli.v3(dir, "-extract", "-pattern", "a/.*", "t.aar", "p").ok();
        assertEquals(List.of(Path.of("a/b/random.bin"), Path.of("a/empty"), Path.of("a/hello.txt")), Cli.list(dir.resolve("p")));
        Cli.assertSameTree(dir.resolve("src/a"), dir.resolve("p/a"));
        // -entries takes comma-separated ids; 1,4 selects the first and last of the four, and id 5
        // does not exist.
        Cli.v3(dir, "-extract", "-entries", "1,4", "t.aar", "e").ok();
        assertEquals(List.of(Path.of("a/b/random.bin"), Path.of("c/text.txt")), Cli.list(dir.resolve("e")));
        Cli.v3(dir, "-extract", "-entries", "5", "t.aar", "x").failed("Error: Entry not found: 5");
    }

    @Test
    void infoShowsHeaderAndMeta() throws Throwable {
        // In the info output, each meta element shows as :name, each attribute as -name "value"
        // (the xml:lang prefix included), and text as a quoted string. Uncompressed Size 3 matches
        // the three bytes of abc.
        oneEntry("meta.aar", "x.txt", "<meta><owner>ann</owner><o xml:lang=\"en\" lang=\"de\">x</o></meta>");
        Cli info = Cli.v3(dir, "-info", "meta.aar").ok();
        for (String line : new String[] {"Version:           3", "CRC Used:          true", "TOC:               true",
                "Nb. Entries:       1", "Uncompressed Size: 3 byte(s)", "Meta:", ":owner \"ann\"", ":o -xml:lang \"en\" -lang \"de\" \"x\""})
            assertTrue(info.out.contains(line), info.out);
        // The Created line must not print null.
        assertFalse(info.out.contains("Created:           null"));
    }

    @Test
    void emptySourceGivesReadableArchive() throws Exception {
        // An empty directory still yields an archive that lists, reports zero entries and
        // verifies.
        Files.createDirectories(dir.resolve("empty"));
        Cli.v3(dir, "-create", "e.aar", "empty").ok();
        assertTrue(Cli.v3(dir, "-list", "e.aar").ok().out.contains("0 file(s)"));
        assertTrue(Cli.v3(dir, "-info", "e.aar").ok().out.contains("Nb. Entries:       0"));
        Cli.v3(dir, "-verify", "e.aar").ok();
    }

    @Test
    void verifyFindsFlippedByte() throws Exception {
        Path archive = archive();
        assertTrue(Cli.v3(dir, "-verify", "-v", "t.aar").ok().out.contains("Archive has no detectable errors (is good)"));
        // Flipping the byte at offset 2000 must be caught both by -verify and by -extract, each
        // reporting the CRC failure.
        Cli.flipByte(archive, 2000);
        Cli.v3(dir, "-verify", "t.aar").failed("CRC check failed");
        Cli.v3(dir, "-extract", "t.aar", "out").failed("Error: CRC check failed");
    }

    @Test
    void truncatedArchiveReadWithoutToc() throws Exception {
        Path archive = archive();
        byte[] data = Files.readAllBytes(archive);
        // Blocks follow the 25-byte header as (int type, int length); the last middle chunk (type 2)
        // lies in c/text.txt, after the entries of a/ are complete.
        ByteBuffer blocks = ByteBuffer.wrap(data);
        // Offset of the last type-2 block; it stays 0 if none is found.
        int boundary = 0;
        // Each block's length is added to its own offset, so the length spans the whole block; the
        // walk stops at the first type-5 block.
        for (int at = 25; blocks.getInt(at) != 5; at += blocks.getInt(at + 4)) {
            if (blocks.getInt(at) == 2) boundary = at;
        }
        // Two cuts: right before the last middle chunk, and 30000 bytes short of the end. For
        // each, both readers, with and without the TOC, must report an error yet still restore all
        // of a/, whose entries lie before the cut.
        for (int length : new int[] {boundary, data.length - 30000}) {
            Files.write(archive, Arrays.copyOf(data, length));
            Cli.v3(dir, "-verify", "t.aar").failed("error");
            Cli.v3(dir, "-extract", "-ignore-toc", "t.aar", "out" + length).failed("Error: ");
            Cli.v3(dir, "-extract", "t.aar", "toc" + length).failed("Error: ");
            Cli.assertSameTree(dir.resolve("src/a"), dir.resolve("out" + length + "/a"));
            Cli.assertSameTree(dir.resolve("src/a"), dir.resolve("toc" + length + "/a"));
        }
        // The file now holds the second cut. The sequential listing exits with 1 but still names
        // all four entries.
        Cli list = Cli.v3(dir, "-list", "-ignore-toc", "t.aar");
        assertEquals(1, list.exit);
        assertEquals(4, list.rows("bin").size() + list.rows("empty").size() + list.rows(".txt").size());
    }

    @Test
    void entryOutsideDestinationIsRefused() throws Throwable {
        // The name ../evil.txt would land beside out, in dir itself.
        oneEntry("evil.aar", "../evil.txt", null);
        Files.createDirectories(dir.resolve("out"));
        Cli.v3(dir, "-extract", "evil.aar", "out").failed("Entry is outside of the destination directory");
        // The refused entry must leave nothing written outside out.
        assertFalse(Files.exists(dir.resolve("evil.txt")));
    }

    /** An archive written through the library, which alone can set the comment. */
    private void oneEntry(String archive, String name, String comment) throws Throwable {
        try (FileOutputStream file = new FileOutputStream(dir.resolve(archive).toFile())) {
            // The entry is the three bytes of abc, declared with length 3; finish() runs before
            // the try block closes the stream.
            ArchiveArcOutput out = new ArchiveArcOutput(file, 6, comment, true);
            out.putEntry(null, name, new ByteArrayInputStream("abc".getBytes()), 3);
            out.finish();
        }
    }

    private static List<String> names(Cli listing, String totals) {
        assertTrue(listing.out.contains(totals), listing.out);
        // Keeps the lines that start with digits and two spaces, which are the entry rows, and
        // takes the text after the last space as the path.
        return listing.out.lines().filter(l -> l.matches("\\d+  .*")).map(l -> l.substring(l.lastIndexOf(' ') + 1))
                .collect(Collectors.toList());
    }
}
