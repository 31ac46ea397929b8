package app.archive;

/**
 * The <code>CaseMode</code> class provides methods and properties that define case settings for the control. 
 * 
 */
public enum CaseMode {
	
	/**
	 *  No case translation of user input is performed.
	 */
	ANY,
	
	/**
	 *	Input is translated to lowercase characters.
	 */
	LOWER, 

	/**
	 *	Input is translated to uppercase characters.
	 */
	UPPER;
	
	public static CaseMode[] cloneValues() {
		// The array from values() is already fresh, so the extra clone only makes a second copy.
		return CaseMode.values().clone();
	}

}
