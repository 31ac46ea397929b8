/*
 * Reports whether a name begins with a registered scheme, meaning the text before its first colon,
 * looked up in a sorted map.
 */
package app.archive;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class SchemeRegistry {

	/**
	 * For example, "file:x" looks up "file"; a name without a colon returns false.
	 */
	public static boolean hasScheme(String entityName) {
		int dvojt = entityName.indexOf(":");
		if (dvojt == -1) {
			return false;
		}
		String scheme = entityName.substring(0, dvojt);
		return schemes.containsKey(scheme);
	}

	static public Collection getSchemes() {
		return schemes.keySet();
	}

	static private Map schemes = new TreeMap();
}
