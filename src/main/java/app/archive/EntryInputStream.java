/*
 * Adapts any InputStream to ArchiveSource2 by forwarding reads and available. Position, size,
 * remaining, seek and seekability are forwarded only when the wrapped stream is itself an
 * ArchiveSource2; otherwise size and remaining report -1, seekability is false, and getPosition
 * and seek throw an IOException. close never closes the wrapped stream, so whoever created that
 * stream keeps control of it.
 */
package app.archive;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wrapper that delegates everything to the wrapped stream.
 */
public class EntryInputStream extends ArchiveSource2 {

	private InputStream wrapped;

	private String wrappedContentType;

	private boolean closeBlocked;

	public EntryInputStream(InputStream stream) {
		this.wrapped = stream;
		this.wrappedContentType = null;
		this.closeBlocked = false;
	}

	public EntryInputStream(ArchiveSource2 stream) {
		this.wrapped = stream;
		// The content type is copied once here, so later changes on the wrapped stream are not
		// seen.
		this.wrappedContentType = stream.getContentType();
		this.closeBlocked = false;
	}

	/**
	 * <p>Funkce rika jestli root stream muze skakat</p>
	 */
	public boolean isSeekable() {
		if (wrapped instanceof ArchiveSource2) {
			return ((ArchiveSource2) wrapped).isSeekable();
		} else {
			return false;
		}
	}

	public long remaining() {
		if (wrapped instanceof ArchiveSource2) {
			return ((ArchiveSource2) wrapped).remaining();
		} else {
			return -1;
		}
	}

	public long size() {
		if (wrapped instanceof ArchiveSource2) {
			return ((ArchiveSource2) wrapped).size();
		} else {
			return -1;
		}
	}

	public long getPosition() throws IOException {
		if (wrapped instanceof ArchiveSource2) {
			return ((ArchiveSource2) wrapped).getPosition();
		} else {
			throw new IOException("Cannot get position with class: " + wrapped.getClass().getName());
		}
	}

	public long seek(long pos) {
		try {
			if (wrapped instanceof ArchiveSource2) {
				return ((ArchiveSource2) wrapped).seek(pos);
			} else {
				// seek declares no checked exception, so this IOException leaves through
				// sneakyThrow.
				throw new IOException("Cannot seek with class: " + wrapped.getClass().getName());
			}
		} catch (Throwable err) {
			throw sneakyThrow(err);
		}
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		return wrapped.read(buffer, offset, length);
	}

	public int read() throws IOException {
		return wrapped.read();
	}

	public int available() throws IOException {
		return wrapped.available();
	}

	// the wrapped stream is never closed from here
	public void close() throws IOException {
		if (closeBlocked) {
			throw new IOException("Cannot close this stream!");
		}
	}

	public String getContentType() {
		return this.wrappedContentType;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable err) throws T {
		throw (T) err;
	}
}
