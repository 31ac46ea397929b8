/*
 * Lets a source copy its data into a given output stream in one call.
 */
package app.archive;

import java.io.IOException;
import java.io.OutputStream;

public interface FastCopySource {

	public long copyTo(OutputStream target) throws IOException;
}
