/*
 * Lets a target pull its data from a given input stream in one call.
 */
package app.archive;

import java.io.IOException;
import java.io.InputStream;

public interface FastCopyTarget {

	public long copyFrom(InputStream source) throws IOException;
}
