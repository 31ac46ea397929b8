package app.archive;

public abstract class PathUtils {

	/**
	 * Returns a String containing all of the String before the last occurrence of the specified substring. Note that a
	 * null input string will return null.
	 * 
	 * @param str The input String to search for the sub-string.
	 * @param substr The substring to look for; this is the sub-string whose last occurrence marks the end of the string to be returned.
	 * @return The String before last occurrence of the given substring or <code>null</code> if the substring was not found.
	 */
	public static String substringBeforeLast(String str, String substr) {
		// Unlike substringAfterLast, a missing substring here gives null rather than the input.
		if (str == null) { return null; }
		int i = str.lastIndexOf(substr);
		if (i == -1) { return null; }
		return str.substring(0, i);
	}
	
	/**
	 * Returns a String containing the String after the last occurrence of the specified substring, with any leading
	 * repetitions of the substring removed. Note that a null input string will return null.
	 * 
	 * @param str The input String to search for the sub-string.
	 * @param substr The substring to look for; this is the sub-string whose <em>last occurrence</em> marks the beginning of the string to be returned.
	 * @return The String after last occurrence of the given substring or the input string if the substring was not found.
	 */
	public static String substringAfterLast(String str, String substr) {
		if (str == null) { return null; }
		int i = str.lastIndexOf(substr);
		if (i == -1) { return str; }
		// The cut is made after the whole substring; an empty substring still fails as before.
		String ret = str.substring(i+Math.max(1, substr.length()));
		while (ret.startsWith(substr))
			ret = ret.substring(substr.length());
		return ret;
	}


}
