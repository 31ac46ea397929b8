package app.archive;

import java.util.Arrays;

/**
 * Vytvari stream s nastavitelnym bytem
 */
public class ByteFillStream extends ArchiveSource2 {

	/**
	 * Static and shared, so changing it affects every stream built afterwards with the default
	 * fill.
	 */
	public static byte defaultFill = 0x01;

	private byte fill;

	private long position = 0L;

	private long size;

	public ByteFillStream(long length) {
		this(length, defaultFill);
	}

	public ByteFillStream(long length, byte fill) {
		this.size = length;
		this.fill = fill;
	}

	public int read(byte[] bytes, int offset, int length) {
		if (position == size) {
			return -1;
		}
		// A size of -1 ends the stream at once.
		if (size == -1) {
			return -1;
		}
		int count;
		// Clamps to what is left. For example, with size 10, position 8 and length 5, it fills 2
		// bytes.
		if (position + length > size) {
			count = (int) (size - position);
		} else {
			count = length;
		}
		position += count;
		Arrays.fill(bytes, offset, offset + count, fill);
		return count;
	}

	public int read() {
		if (position == size || size == -1) {
			return -1;
		} else {
			position++;
			return fill & 0xFF;
		}
	}

	public long size() {
		return size;
	}

	public long remaining() {
		return this.size - position;
	}
}
