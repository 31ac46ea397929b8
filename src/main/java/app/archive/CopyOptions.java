package app.archive;

public class CopyOptions {

	public boolean compressed;

	public long offset;

	public long length;

	public int mode;

	/**
	 * A length of -1 means none was given; any other value, 0 included, counts as set.
	 */
	public boolean hasLength() {
		if (length == -1) {
			return false;
		} else {
			return true;
		}
	}
}
