package app.archive;

import java.io.EOFException;
import java.io.IOException;

/**
 * Buffered input for InflaterStream. Before activate() every read goes straight to the source,
 * so positions stay exact; afterwards the buffer reads ahead to feed the inflater.
 */
class InputBuffer {
	private ArchiveSource2 source;
	private byte[] buffer = new byte[8192];
	private int offset;
	private int available;
	private boolean active;

	InputBuffer(ArchiveSource2 source) {
		this.source = source;
	}

	void activate() {
		active = true;
	}

	void reset() {
		offset = 0;
		available = 0;
	}

	/**
	 * Reads up to len bytes, buffered bytes first. With fully, exactly len bytes are read or an
	 * EOFException is thrown; otherwise at least one byte is returned, or -1 at the end.
	 */
	int read(byte[] b, int off, int len, boolean fully) throws IOException {
		int total = 0;
		while (total < len) {
			int n;
			if (available > 0) {
				// Buffered bytes are used first in both modes.
				n = Math.min(available, len - total);
				System.arraycopy(buffer, offset, b, off + total, n);
				consume(n);
			} else if (active) {
				if (!refill()) {
					n = -1;
				} else {
					// Goes round the loop again to copy from the refilled buffer.
					continue;
				}
			} else {
				n = source.read(b, off + total, len - total);
			}
			if (n == -1) {
				if (fully) {
					throw new EOFException("Unexpected end of archive");
				}
				// Without fully, a short read returns what it got; -1 means nothing was read.
				return total == 0 ? -1 : total;
			}
			total += n;
			// Without fully, the call returns after the first step that yields data.
			if (!fully && total > 0) {
				break;
			}
		}
		return total;
	}

	/**
	 * Makes at least one byte available, keeping the bytes already available.
	 */
	void fill() throws IOException {
		// Bytes that are already available are kept.
		if (available == 0 && !refill()) {
			throw new EOFException("Unexpected end of archive");
		}
	}

	private boolean refill() throws IOException {
		// Unread bytes are moved to the front only when no space is left at the end. After that
		// move, pushBack cannot reach bytes consumed before it.
		if (offset + available == buffer.length) {
			System.arraycopy(buffer, offset, buffer, 0, available);
			offset = 0;
		}
		int n = source.read(buffer, offset + available, buffer.length - offset - available);
		// A read of zero bytes is treated as the end of input.
		if (n <= 0) {
			return false;
		}
		available += n;
		return true;
	}

	byte[] getBuffer() {
		return buffer;
	}

	int getOffset() {
		return offset;
	}

	int getAvailable() {
		return available;
	}

	void consume(int n) {
		offset += n;
		available -= n;
	}

	/**
	 * Makes the last n consumed bytes available again.
	 */
	void pushBack(int n) {
		// n must not exceed the bytes consumed since the last compaction, so that offset stays at
		// zero or above.
		offset -= n;
		available += n;
	}
}
