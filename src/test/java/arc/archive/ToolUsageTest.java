/*
 * Checks the help text, version output and argument errors of both tools, without creating any
 * archive.
 */
package arc.archive;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolUsageTest {
    @TempDir
    Path dir;

    @Test
    void concurrentToolHelpVersionAndUsageErrors() throws Exception {
        Cli help = Cli.v3(dir, "-help").ok();
        assertTrue(help.out.contains("Usage:") && help.out.contains("-convert"), help.out);
        // The version text must hold a Product line followed by a Version line that starts with a
        // digit.
        assertTrue(Cli.v3(dir, "-version").ok().out.matches("(?s)Product\\s+\\S.*\\nVersion\\s+\\d[^$]*"));
        Cli.v3(dir, "-bogus").failed("Error: Unknown option: -bogus");
        // Level 12 lies outside the accepted range 0 to 9.
        Cli.v3(dir, "-level", "12", "-create", "a.aar", "src").failed("Error: Invalid level - expected an integer in the range [0,9]");
        Cli.v3(dir, "-create", "-threads", "x", "a.aar", "src").failed("Error: Invalid threads");
        Cli.v3(dir).failed("Error: Missing action argument");
        // -info on a missing file succeeds with empty output, whereas the older tool's -list on a
        // missing file fails.
        assertTrue(Cli.v3(dir, "-info", "missing.aar").ok().out.isEmpty());
    }

    @Test
    void olderToolHelpVersionAndUsageErrors() throws Exception {
        assertTrue(Cli.v2(dir, "-help").ok().out.contains("-verify"));
        assertTrue(Cli.v2(dir, "-version").ok().out.matches("(?s)Product\\s+\\S.*\\nVersion\\s+\\d[^$]*"));
        Cli.v2(dir, "-bogus").failed("Error: Unknown option: -bogus");
        // -level is the last argument, so it has no value to read.
        Cli.v2(dir, "-create", "-level").failed("Error: Missing value for -level");
        Cli.v2(dir, "-list", "missing.aar").failed("Error: File not found:");
        Cli.v2(dir).failed("Error: Missing action argument");
    }
}
