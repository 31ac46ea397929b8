package arc.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs the programs as their users do, in a child JVM on the compiled classes, and builds the
 * files they work on.
 */
final class Cli {
    static final String V3 = "arc.archive.ca.aar";
    static final String V2 = "arc.archive.aar";

    final int exit;
    final String out;

    private Cli(int exit, String out) {
        this.exit = exit;
        this.out = out;
    }

    static Cli run(Path dir, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", new File(System.getProperty("basedir", "."), "target/classes").getAbsolutePath(), mainClass));
        cmd.addAll(List.of(args));
        // The output goes to a file, so a child that never ends is stopped at the time limit.
        File log = File.createTempFile("cli", ".out");
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log).start();
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        if (!ended) p.destroyForcibly().waitFor();
        String output = Files.readString(log.toPath(), StandardCharsets.UTF_8);
        log.delete();
        assertTrue(ended, "program did not end: " + String.join(" ", args) + "\n" + output);
        return new Cli(p.exitValue(), output);
    }

    static Cli v3(Path dir, String... args) throws Exception {
        return run(dir, V3, args);
    }

    static Cli v2(Path dir, String... args) throws Exception {
        return run(dir, V2, args);
    }

    Cli ok() {
        assertEquals(0, exit, out);
        return this;
    }

    Cli failed(String message) {
        assertEquals(1, exit, out);
        assertTrue(out.contains(message), out);
        return this;
    }

    /** Rows of a listing whose last column is a name ending in one of the given suffixes. */
    List<String> rows(String suffix) {
        return out.lines().filter(l -> l.endsWith(suffix)).collect(Collectors.toList());
    }

    /** Nested directories, an empty file, small text files and binaries larger than a chunk. */
    static Path tree(Path root) throws IOException {
        Random random = new Random(7);
        Files.createDirectories(root.resolve("a/b"));
        Files.createDirectories(root.resolve("c"));
        Files.writeString(root.resolve("a/hello.txt"), "hello\n");
        Files.write(root.resolve("a/empty"), new byte[0]);
        byte[] binary = new byte[300_000];
        random.nextBytes(binary);
        Files.write(root.resolve("a/b/random.bin"), binary);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 20_000; i++) text.append("line ").append(i).append('\n');
        Files.writeString(root.resolve("c/text.txt"), text);
        return root;
    }

    static Path files(Path root, int count) throws IOException {
        Files.createDirectories(root);
        for (int i = 1; i <= count; i++) Files.writeString(root.resolve(String.format("f%05d.txt", i)), "file " + i + "\n");
        return root;
    }

    static void assertSameTree(Path expected, Path actual) throws IOException {
        List<Path> files = list(expected);
        assertEquals(files, list(actual));
        for (Path f : files) assertArrayEquals(Files.readAllBytes(expected.resolve(f)), Files.readAllBytes(actual.resolve(f)), f.toString());
    }

    static List<Path> list(Path root) throws IOException {
        try (Stream<Path> s = Files.walk(root)) {
            return s.filter(Files::isRegularFile).map(root::relativize).sorted().collect(Collectors.toList());
        }
    }

    static void flipByte(Path file, long offset) throws IOException {
        byte[] data = Files.readAllBytes(file);
        data[(int) offset] ^= 0xff;
        Files.write(file, data);
    }
}
