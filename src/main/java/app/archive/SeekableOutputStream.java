/*
 * Base output stream that is not seekable unless a subclass says otherwise.
 */
package app.archive;

import java.io.IOException;
import java.io.OutputStream;

public abstract class SeekableOutputStream extends OutputStream {

	public boolean isSeekable() {
		return false;
	}

	/**
	 * A subclass that reports seekable but keeps this seek fails with an AssertionError; a
	 * non-seekable one does nothing here.
	 */
	public void seek(long offset) throws IOException {
		if (this.isSeekable()) {
			throw new AssertionError("Seekable stream should implement method seek(pos)");
		}
	}
}
