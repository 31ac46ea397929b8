package app.archive;

import java.nio.charset.Charset;
import java.util.Collection;

/**
 * Provides alternative methods and helper methods for strings.
 *
 */
public class StringUtils {
	
	public static final Charset UTF8 = Charset.forName("UTF-8");

	//**************************************************************************************************************
	// Public Methods
	//**************************************************************************************************************

	/**
	 * Prefixes each single quote (') with a backslash (\).
	 * 
	 * @param s The String to be escaped.
	 * 
	 * @return The input String with a backslash inserted before any embedded single quote.
	 */
	public static String escape(String s) {
		return escapeChar(s, "\\", '\'');
	}

	/**
	 * Injects an escape string in front of any occurrences of a character in a String. This method can be used to escape single quotes, 
	 * for example, by passing in a backslash as the escape string:<br />
	 * <br />
	 * <code>input = "those '80s!"</code><br />
	 * <code>output = escapeChar(input, "\\", '\'');</code><br />
	 * <code>System.out.println(output);</code><br />
	 * <br />
	 * output is<br />
	 * <code>those \'80s!</code><br />
	 * <br />
	 * A null input string will return null. A zero-length (<code>""</code>) input string will return a zero-length string; and a 
	 * zero-length escape string will not affect the output.
	 * 
	 * @param input The String to escape.
	 * @param escape The String to inject in front of any instance of the escapeChar.
	 * @param escapeChar The character to escape in the the input String.
	 * @return The input String with the escape string injected wherever the escape character is found.
	 */
	public static String escapeChar(String input, String escape, char escapeChar) {
		
		if (input == null) {
			return null;
		}

		// The common case of nothing to escape returns the same instance without allocating.
		if (input.indexOf(escapeChar) == -1) {
			return input;
		}

		StringBuilder sb = new StringBuilder(input.length() + 16);

		int start = 0;
		int loc = -1;
		while (start >= 0) {
			// The search continues from loc + 1, so each match is escaped once.
			loc = input.indexOf(escapeChar, loc + 1);
			if (loc == -1) {
				break;
			}
			sb.append(input.substring(start, loc));
			sb.append(escape);
			// Start stays on the matched character, so the character itself is copied with the
			// next segment, after the escape.
			start = loc;
		}

		sb.append(input.substring(start));
		
		return sb.toString();
	}

	/**
	 * Safely performs an 'equals' comparison on two Strings. Returns <code>true</code> if both Strings are <code>null</code>; 
	 * returns <code>false</code> if only one String is <code>null</code>; otherwise returns a comparison of the two Strings.
	 * 
	 * @param lhs The left-hand side of the comparison.
	 * @param rhs The right-hand side of the comparison.
	 * 
	 * @return <code>true</code> if both Strings are null, or if both Strings are valid and equal; <code>false</code> otherwise.
	 */
	public static boolean equals (String lhs, String rhs) {
		
		if (lhs == null) {
			return rhs == null;
		}
		
		if (rhs == null) {
			return false;
		}
		
		return lhs.equals(rhs);
		
	}


	/**
	 * Safely performs an 'equalsIgnoreCase' comparison on two Strings. Returns <code>true</code> if both Strings are 
	 * <code>null</code>; returns <code>false</code> if only one String is <code>null</code>; otherwise returns a comparison of 
	 * the two Strings.
	 * 
	 * @param lhs The left-hand side of the comparison.
	 * @param rhs The right-hand side of the comparison.
	 * 
	 * @return <code>true</code> if both Strings are null, or if both Strings are valid and the same, ignoring case; 
	 *         <code>false</code> otherwise.
	 */
	public static boolean equalsIgnoreCase (String lhs, String rhs) {
		
		if (lhs == null) {
			return rhs == null;
		}
		
		if (rhs == null) {
			return false;
		}
		
		return lhs.equalsIgnoreCase(rhs);
		
	}
	
	/**
	 * Formats a collection as a list.
	 * 
	 * @param list The collection to format.
	 * @return A String describing the given collection.
	 */
	public static String formatList(Collection list) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		if (list != null) {
			boolean first = true;
			for (Object item : list) {
				if (first) {
					first = false;
				} else {
					// Items are joined by a comma with no space; a null item prints as "null".
					buffer.append(",");
				}
				buffer.append(String.valueOf(item));
			}
		}
		buffer.append("]");
		return buffer.toString();
	}
	
	/**
	 * Checks whether a <code>String</code> is not empty (<code>""</code>) and not <code>null</code>. 
	 * 
	 * @param value A <code>String</code> object to check.
	 * @return <code>true</code> if the refernced <code>String</code> is not empty and not <code>null</code>, 
	 *         otherwise <code>false</code>.
	 */
	public static boolean isNotEmpty(String value){
		
		return (isEmpty(value) ? false : true);
	}
	
	/**
	 * Checks whether a <code>String</code> is empty (<code>""</code>) or <code>null</code>. 
	 * 
	 * @param value A <code>String</code> object to check.
	 * @return <code>true</code> if the refernced <code>String</code> is empty or <code>null</code>, 
	 *         otherwise <code>false</code>.
	 */
	public static boolean isEmpty(String value){
		
		if (value == null) return true;
		if (value.length() == 0) return true;
		return false;
	}

	/**
	 * Checks whether a <code>String</code> is blank (<code>""</code>, contains only whitespace) or <code>null</code>. 
	 * 
	 * @param value A <code>String</code> object to check.
	 * @return <code>true</code> if the referenced <code>String</code> is blank or <code>null</code>, 
	 *         otherwise <code>false</code>.
	 */
	public static boolean isBlank(String value){
		
		if (value == null) return true;
		// The trim only strips characters up to U+0020, so other Unicode whitespace counts as not
		// blank.
		if (value.trim().length() == 0) return true;
		return false;
	}

	/**
	 * Checks whether a char array starts with the specified prefix. This method returns <code>true</code> if the char
	 * array argument starts with the specified prefix; otherwise, <code>false</code>. 
	 * 
	 * @param chars Input character array to search for prefix.
	 * @param prefix The prefix for which to search.
	 * 
	 * @return <code>true</code> if the input char array begins with prefix, <code>false</code> otherwise.
	 */
	public static boolean startsWith(char[] chars, char[] prefix) {
		if (chars == null) return false;
		// A null prefix throws NullPointerException; a null chars returns false first.
		if (chars.length < prefix.length) return false;
		for (int i = 0; i < prefix.length; i++) {
			if (chars[i] != prefix[i]) return false;
		}
		return true;
	}

}
