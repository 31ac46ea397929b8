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

	private long length4;

	public ByteFillStream(long length) {
		this(length, defaultFill);
	}

	public ByteFillStream(long length, byte fill) {
		this.length4 = length;
		this.fill = fill;
	}

	public int read(byte[] bytes, int offset, int length) {
		if (position == length4) {
			return -1;
		}
		// A length of -1 ends the stream at once.
		if (length4 == -1) {
			return -1;
		}
		int count;
		// Clamps to what is left. For example, with length 10, position 8 and length 5, it fills 2
		// bytes.
		if (position + length > length4) {
			count = (int) (length4 - position);
		} else {
			count = length;
		}
		position += count;
		Arrays.fill(bytes, offset, offset + count, fill);
		return count;
	}

	public int read() {
		if (position == length4 || length4 == -1) {
			return -1;
		} else {
			position++;
			return fill & 0xFF;
		}
	}

	public long size() {
		return length4;
	}

	public long remaining() {
		return this.length4 - position;
	}
}
