package app.archive;

import java.util.HashMap;
import java.util.Map;

/**
 * <p> A slash-separated type name whose leading prefixes are its ancestors.
 */
public class PathName implements EntryContext, Comparable {

	/**
	 * Index 0 holds the full name and later entries hold its prefixes, longest first.
	 */
	private String[] segments;

	public PathName(String name) {
		if (name == null || name.length() == 0) {
			throw new AssertionError("MIME type cannot be null or empty");
		}
		this.segments = splitSegments(name);
	}

	/**
	 * Hashes the full name, which keeps it consistent with equals comparing names.
	 */
	public int hashCode() {
		return segments[0].hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof EntryContext) {
			EntryContext type = (EntryContext) obj;
			return getName().equals(type.getName());
		} else {
			// A plain String with the same text counts as equal.
			return getName().equals(obj.toString());
		}
	}

	public int compareMediaType(EntryContext other) {
		return getName().compareTo(other.getName());
	}

	@Override
	public String getName() {
		return segments[0];
	}

	/**
	 * @return the top-level prefix ("a/b/c" -> "a") or null
	 * if there is only one segment
	 */
	@Override
	public EntryContext getBaseType() {
		if (segments.length == 1) {
			return null;
		} else {
			return new PathName(segments[segments.length - 1]);
		}
	}

	public String toString() {
		return getName();
	}

	/**
	 * Shared by all instances and guarded by locking on itself. Entries are never removed, and the
	 * cached arrays are returned as they are, so callers must not modify them.
	 */
	static private Map cache = new HashMap();

	/**
	 * Returns the full name at index 0 followed by its prefixes,
	 * from the longest to the shortest.
	 */
	static public String[] splitSegments(String key) {
		if (key == null) {
			return null;
		} else {
			synchronized (cache) {
				String[] value = ((String[]) cache.get(key));
				if (value != null) {
					return value;
				}
			}
		}

		// The count is the number of slashes plus one. For example, "a/b/c" gives {"a/b/c", "a/b",
		// "a"}.
		int count = 1;
		for (int seek = key.indexOf('/', 0); seek != -1; seek = key.indexOf('/', seek + 1)) {
			count++;
		}
		String[] set = new String[count];
		int i = count - 1;
		// Fills from the end, so the shortest prefix lands last.
		for (int seek = key.indexOf('/', 0); seek != -1; seek = key.indexOf('/', seek + 1)) {
			set[i--] = key.substring(0, seek);
		}
		set[0] = key;

		// Two threads may compute the same key at once; the later put just replaces an equal
		// array.
		synchronized (cache) {
			cache.put(key, set);
		}

		return set;
	}

	@Override
	public int compareTo(Object others) {
		return this.compareMediaType((EntryContext) others);
	}
}
