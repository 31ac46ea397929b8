package app.archive;

/**
 * Provides a common format for describing the contents of a thread.
 *
 */
public class ThreadInfo {

	/**
	 * Optional Prefix to be added to all output of describe.
	 */
	private static String prefix=null;
	
	/**
	 * Returns a string, in <em>thread syntax</em>, describing the properties
	 * of a Java thread. A <code>null</code> thread returns an error identifier
	 * in place of the output string.
	 * 
	 * @param thread The thread to translate.
	 * @return A string representing a human-readable version of the thread
	 *         instance.
	 */
	public static String describe(Thread thread) {
		String pre = ThreadInfo.prefix;
		
		if (thread == null) {
			String temp = "Unknown - thread (null thread supplied)";
			
			if (pre == null) {
				return temp;
			} else {
				// The prefix goes in front, separated by a colon, only in the null case; otherwise
				// it is placed inside the brackets.
				return pre + ": " + temp;
			}
		}
		
		ThreadGroup group = thread.getThreadGroup();
		
		String info = "Thread[";
		if (pre != null) {
			info += pre + ", ";
		}
		info += "id=" + thread.getId() + ", "
			  + "name=\"" + thread.getName() + "\", "
			  + "alive=" + thread.isAlive() + ", "
			  + "priority=" + thread.getPriority();
		
		if (group != null) {
			info += ", "
				  + "group=\"" + thread.getThreadGroup().getName() + "\"";
		}
		info += "]";
		
		return info;
	}
	
}
