/*
 * Base input stream that adds remaining and total size, optional seeking, a position and
 * per-source metadata. Subclasses supply remaining and size; available and skipRemaining are built
 * on remaining. The default seek throws an IOException unchecked through sneakyThrow, and the
 * default position is -1.
 */
package app.archive;

import java.io.IOException;
import java.io.InputStream;

/**
 * Abstract base of the archive input streams.
 */
public abstract class ArchiveSource2 extends InputStream {

	// ** source information **
	private long length = -1;

	private String contentType = null;

	private String comment = null;

	private String linkName = null;

	private Long lastModified = null;

	private String charsetName = null;

	private CopyOptions copyOptions = null;

	/**
	 * Clamps remaining to the int range; for example, 3,000,000,000 remaining gives
	 * Integer.MAX_VALUE.
	 */
	public int available() throws IOException {
		long available = remaining();
		if (available > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		} else {
			return ((int) available);
		}
	}

	/**
	 * Remaining byte count to read.
	 */
	public abstract long remaining();

	public abstract long size();

	public boolean isSeekable() {
		return false;
	}

	public long seek(long pos) {
		try {
			throw new IOException("Seeking not supported");
		} catch (Throwable err) {
			throw sneakyThrow(err);
		}
	}

	/**
	 * Get the current position, or -1 if unknown
	 */
	public long getPosition() throws IOException {
		return -1L;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public Long getLastModified() throws IOException {
		return lastModified;
	}

	/**
	 * Loops because skip may skip fewer bytes than asked; it stops once available is 0 or less.
	 */
	public void skipRemaining() throws IOException {
		while (available() > 0) {
			skip(available());
		}
	}

	/**
	 * The generic cast lets any Throwable, checked or not, leave a method that declares no checked
	 * exceptions.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable err) throws T {
		throw (T) err;
	}
}
