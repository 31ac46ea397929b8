package app.archive;

import java.util.Arrays;

/**
 * Provides methods to examine the current thread&#39;s stack trace and turn Java <code>StackTraceElement</code>
 * instances into text.
 */
public class StackTraces {

	// TODO It would be really nice to implement a "clean" trace, one where the framework-related methods are removed
	
	/**
	 * Returns an array of the current stack frames.
	 * 
	 * @return An array of the current stack frames.
	 */
	public static StackTraceElement[] currentStackTrace() {
		// Get the current thread's stack trace and skip the first frames
		return skipDefaultFrames(PooledThread.currentThread().getStackTrace());
	}
	
	/**
	 * Returns a string containing a formatted stack trace.
	 * 
	 * @return The current program stack frames; this is ideal for print debugging to the console window.
	 */
	public static String currentStackTraceString() {
		return StackTraces.formatTrace(currentStackTrace());
	}
	
	/**
	 * Creates a copy of the supplied <code>trace</code> array without the first <code>numFrames</code> entries.
	 * 
	 * @param trace The current stack trace.
	 * @param numFrames The number of stack frames to remove.
	 * @return A copy of the given array starting at the index defined by <code>numFrames</code>.
	 */
	public static StackTraceElement[] skipFrames(StackTraceElement[] trace, int numFrames) {
		// Throws if numFrames is greater than trace.length.
		return Arrays.copyOfRange(trace, numFrames, trace.length);
	}
	
	/**
	 * Removes the default frames from the stack trace.
	 * @param trace The current stack trace.
	 * @return The given <code>trace</code> with the first three elements removed.
	 */
	private static StackTraceElement[] skipDefaultFrames(StackTraceElement[] trace) {
		// Three frames are dropped, which includes getStackTrace itself and this class's own
		// helpers on the call path.
		return skipFrames(trace, 3);
	}
	
	/**
	 * Formats the contents of <code>elements</code> to a String object. This method delegates to
	 * {@link #formatTraceFrom(StackTraceElement[], int)} without indentation.
	 * 
	 * @param elements An array of stack trace elements to format.
	 * @return A meaningful string representing a nicely formatted stack trace.
	 */
	public static String formatTrace(StackTraceElement[] elements) {
		return formatTraceFrom(elements, 0);
	}
	
	/**
	 * Formats the contents of <code>elements</code> to a String object. 
	 * 
	 * @param elements An array of stack trace elements to format.
	 * @param depth The indentation level of the formatted trace.
	 * @return A meaningful string representing a nicely formatted stack trace.
	 */
	public static String formatTraceFrom(StackTraceElement[] elements, int depth) {
		if (elements == null) {
			return "";
		}

		StringBuffer buffer = new StringBuffer();
		
		StackTraces.appendTrace(buffer, elements, depth);
		
		return buffer.toString();

	}
	
	/**
	 * Formats the contents of <code>elements</code> into the supplied buffer, one frame per line.
	 * 
	 * @param out       The buffer that will receive the formatted stack trace information.
	 * @param elements  An array of stack trace elements to format.
	 * @param depth     The indentation level of the output.
	 */
	public static void appendTrace(StringBuffer out, StackTraceElement[] elements, int depth) {
		
		if (elements == null) {
			return;
		}
		
		StackTraceElement current = null;
		
		for (int x = 0; x < elements.length; x++) {
			current = elements[x];
			
			// Indent for depth
			for (int y = 0; y < depth; y++) {
				out.append(" ");
			}
			
			out.append("at ");
			out.append(current.getClassName());
			out.append(".");
			out.append(current.getMethodName());
			out.append("(");
			
			// Filename and line-numbers for native methods are not available
			if (current.isNativeMethod()) {
				// The native check comes first, so native frames never show a file name.
				out.append("native code");
			} else if (current.getFileName() == null) {
				out.append("unknown file");
			} else {
				out.append(current.getFileName());
				out.append(":");
				out.append(current.getLineNumber());
			}
			
			out.append(")");
			out.append("\n");
		}
		
	}

}
