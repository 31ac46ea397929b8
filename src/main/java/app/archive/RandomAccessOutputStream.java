/*
 * Writes to a caller-supplied RandomAccessFile, with seek moving its file pointer so later writes
 * overwrite or extend at that offset. flush does nothing, since RandomAccessFile writes go
 * straight to the file, and close closes the file.
 */
package app.archive;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * OutputStream z RandomAccessFile
 */
public class RandomAccessOutputStream extends SeekableOutputStream {

	private java.io.RandomAccessFile file;

	public RandomAccessOutputStream(RandomAccessFile file) {
		this.file = file;
	}

	public void write(byte[] buffer, int offset, int length) throws IOException {
		file.write(buffer, offset, length);
	}

	public boolean isSeekable() {
		return true;
	}

	public void seek(long offset) throws IOException {
		file.seek(offset);
	}

	public void flush() {}

	public void write(int b) throws IOException {
		file.write(b);
	}

	public void close() throws IOException {
		file.close();
	}
}
