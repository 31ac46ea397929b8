package app.archive;

/**
 * Provides alternative methods and helper methods for objects.
 *
 */
public class ObjectUtils {
	
	/**
	 * Safely performs an 'equals' comparison on two objects. Returns <code>true</code> if both objects are <code>null</code>; 
	 * returns <code>false</code> if either object is <code>null</code> and the other is not; otherwise returns a comparison 
	 * of the two objects.
	 * 
	 * @param lhs The left-hand side.
	 * @param rhs The right-hand side.
	 * 
	 * @return <code>true</code> if the two objects are equivalent, <code>false</code> otherwise.
	 */
	public static boolean areEqual (Object lhs, Object rhs) {
		
		// Two nulls count as equal; when both are non-null, the result follows lhs.equals.
		if (lhs == null) {
			if (rhs == null) {
				return true;
			}
			
			return false;
		}
		
		if (rhs == null) {
			return false;
		}
		
		return lhs.equals(rhs);
		
	}


}
