package app.archive;

import java.util.regex.Pattern;

/**
 * Selects the entries whose whole name matches a regular expression; a null expression selects
 * every entry.
 */
public class EntryPattern implements EntryFilter {
    private Pattern pattern;

    public EntryPattern(String regex) {
        pattern = regex == null ? null : Pattern.compile(regex);
    }

    @Override
    public boolean matches(EntryHandle entry) {
        return matches(entry.getName());
    }

    @Override
    public boolean matches(ArchiveSource entry) {
        return matches(entry.getName());
    }

    private boolean matches(String name) {
        // The whole name must match, so "a" does not select "ab"; use ".*a.*" to match a
        // substring.
        return pattern == null || pattern.matcher(name).matches();
    }
}
