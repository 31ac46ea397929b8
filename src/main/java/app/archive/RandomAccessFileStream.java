/*
 * Reads a file through a read-only RandomAccessFile as a seekable source. The position is the file
 * pointer, size is either given or taken from the file, and remaining is size minus position.
 * close closes the file, unregisters it from InstanceTracker and deletes it if asked; after that,
 * reads and seeks throw and the position reports -1.
 */
package app.archive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessFileStream extends SeekableInputStream {

	private File file;

	private RandomAccessFile raf;

	private long size;

	private boolean deleteOnClose;

	public RandomAccessFileStream(File file) throws FileNotFoundException {
		this(file, false);
	}

	public RandomAccessFileStream(File file, boolean deleteOnClose) throws FileNotFoundException {
		this(file, FileUtil.length(file), deleteOnClose);
	}

	public RandomAccessFileStream(File file, long length, boolean deleteOnClose) throws FileNotFoundException {
		this.file = file;
		this.raf = new RandomAccessFile(this.file, "r");
		// A length of -1 means the file's own length is used.
		this.size = length == -1 ? FileUtil.length(file) : length;
		this.deleteOnClose = deleteOnClose;
		InstanceTracker.register(this, this.file);
	}

	public long seek(long pos) {
		try {
			if (raf == null) {
				throw new IOException("Cannot seek - stream has been closed.");
			}
			raf.seek(pos);
			return pos;
		} catch (Throwable err) {
			throw sneakyThrow(err);
		}
	}

	public long getPosition() {
		if (raf == null) {
			return -1;
		}
		try {
			return raf.getChannel().position();
		} catch (Throwable fail) {
			return -1L;
		}
	}

	public int read(byte[] bytes, int offset, int len) throws IOException {
		if (raf == null) {
			throw new IOException("Attempt to read from closed stream.");
		}
		boolean retry = true;
		// Saved so an interrupted read can restart from the same offset.
		long offs = raf.getFilePointer();
		while (retry) {
			try {
				return raf.read(bytes, offset, len);
			} catch (IOException err) {
				// Only a message equal to "interrupted system call", in any case, is retried; the
				// loop ends by returning or throwing.
				if (err.getMessage() != null && err.getMessage().toLowerCase().equals("interrupted system call")) {
					// retrying
					raf.seek(offs);
				} else {
					throw err;
				}
			}
		}
		return 0;
	}

	public int read() throws IOException {
		return raf.read();
	}

	public long remaining() {
		// Uses size, which may differ from the file's real length when a length was passed in.
		return (size - getPosition());
	}

	public long size() {
		return size;
	}

	public long skip(long length) throws IOException {
		// A closed stream skips nothing and returns 0.
		if (raf == null) {
			return 0;
		}
		// Clamps against the real file length, not size. For example, at position 90 in a
		// 100-byte file, a skip of 20 returns 10.
		long position = getPosition();
		long max = raf.length();
		if ((position + length) > max) {
			length = max - position;
		}
		raf.seek(position + length);
		return length;
	}

	public void close() throws IOException {
		if (raf != null) {
			raf.close();
			raf = null;
			InstanceTracker.unregister(this, this.file);
			// The file is deleted only after it is closed.
			if (deleteOnClose) {
				FileUtil.delete(this.file);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable err) throws T {
		throw (T) err;
	}
}
