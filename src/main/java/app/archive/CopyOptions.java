/*
 * Holds copy settings as mutable public fields; a threshold of zero or more makes the copy
 * adaptive, and a length of -1 means no length.
 */
package app.archive;

public class CopyOptions {

	public boolean compressed;

	public long offset;

	public long length;

	public int mode;

	public boolean thresholdEnabled = false;

	public long threshold = -1;

	public long bufferSize = 0x200;

	public long maxBufferSize = Long.MAX_VALUE;

	public boolean isAdaptive() {
		return threshold >= 0;
	}

	public boolean hasLength() {
		if (length == -1) {
			return false;
		} else {
			return true;
		}
	}
}
