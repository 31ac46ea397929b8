/*
 * Reads big-endian integers byte by byte from a data stream, with the first byte most significant.
 */
package app.archive;

import java.io.DataInputStream;
import java.io.IOException;

public class BigEndianReader {

	public static int readInt(DataInputStream stream) throws IOException {
		// Masking with 0xFF undoes sign extension, so a byte of 0x80 adds 128 rather than -128.
		int b1 = ((int) stream.readByte()) & 0xFF;
		int b2 = ((int) stream.readByte()) & 0xFF;
		int b3 = ((int) stream.readByte()) & 0xFF;
		int b4 = ((int) stream.readByte()) & 0xFF;
		// For example, bytes 01 02 03 04 give 0x01020304.
		return (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
	}

	public static long readLong(DataInputStream stream) throws IOException {
		// Each byte is widened to long before shifting, since an int shift by 56 or 48 would wrap.
		long b1 = ((long) stream.readByte()) & 0xFF;
		long b2 = ((long) stream.readByte()) & 0xFF;
		long b3 = ((long) stream.readByte()) & 0xFF;
		long b4 = ((long) stream.readByte()) & 0xFF;
		long b5 = ((long) stream.readByte()) & 0xFF;
		long b6 = ((long) stream.readByte()) & 0xFF;
		long b7 = ((long) stream.readByte()) & 0xFF;
		long b8 = ((long) stream.readByte()) & 0xFF;
		return (b1 << 56) | (b2 << 48) | (b3 << 40) | (b4 << 32)
			| (b5 << 24) | (b6 << 16) | (b7 << 8) | b8;
	}
}
