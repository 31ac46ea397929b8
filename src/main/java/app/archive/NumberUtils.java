package app.archive;

/**
 * Provides alternative methods and helper methods for numbers.
 *
 */
public class NumberUtils {

	/**
	 * Integer representation of result of comparison expressed as either -1, 0 or 1.
	 * 
	 * @param comparison Number to express as -1,0,1.
	 * 
	 * @return Integer representation of the result of comparison.
	 */
	public static int signum(long comparison) {
		
		// Reduces any long to -1, 0 or 1; for example, -500 gives -1.
		if (comparison > 0) {
			return 1;
		}
		
		if (comparison == 0) {
			return 0;
		}
		
		return -1;		
		
	}

	/**
	 * Checks is a <code>String</code> contains only digits.
	 * 
	 * @param value The <code>String</code> to be tested.
	 * 
	 * @return <code>true</code> if the <code>String</code> only contains digits, otherwise <code>false</code>. Note that 
	 *         this method will return <code>false</code> if the input is empty.
	 */
	public static boolean isDigits(String value) {
		
		// A null value throws NullPointerException here; only the empty string returns false.
		if (value.length() ==0) return false;
		
		for (int i = 0; i < value.length(); ++i) {
			char c = value.charAt(i);  
			// Character.isDigit also accepts Unicode digits from other scripts, not only 0 to 9.
			if ((Character.isDigit(c)) == false) return false;
		}
		
		return true;
	
	}
	
	/**
	 * Checks is a <code>String</code> contains only digits and a decimal point.
	 * 
	 * @param value The <code>String</code> to be tested.
	 * 
	 * @return <code>true</code> if the <code>String</code> only contains digits and at most a single decimal, 
	 *         otherwise <code>false</code>. Note that this method will return <code>false</code> if the 
	 *         input is empty.
	 */
	public static boolean isDecimal(String value) {
		
		if (value.length() ==0) return false;
		
		int decimalCount = 0;
		
		for (int i = 0; i < value.length(); ++i) {
			char c = value.charAt(i);
			if (!Character.isDigit(c)) { 
				if (c != '.') {						
					return false;
				} else {
					// A single dot alone counts as a decimal, so "." and "5." both pass.
					decimalCount++;
					if (decimalCount > 1) {
						return false;
					}
				}
			}
		}
		
		return true;
	
	}
}
