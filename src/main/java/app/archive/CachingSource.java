/*
 * Gives a forward-only source random access by copying its bytes into a temporary file on demand.
 * Reads and seeks move a logical position; before each read, flushTo copies from the source until
 * the file holds every byte up to the end of the request, then the file reader is positioned there
 * and read. The length is fixed from the source's remaining count at construction. close releases
 * the source and both file streams and deletes the file.
 */
package app.archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes a source seekable by copying it into a temporary file as it is read.
 */
public class CachingSource extends SeekableInputStream {

	private ArchiveSource2 source;

	// temporary storage place
	private File tempFile;

	// bytes already copied into the temporary file
	private long flushedPosition;

	// celkova delka souboru
	private long length;

	// pocitadlo aktualni pozice
	private long position;

	private FileInputStream reader;

	private FileOutputStream writer;

	private boolean deleteOnClose;

	public CachingSource(File parentDirectory, ArchiveSource2 source) throws IOException {
		// The reader and writer share this one file; the writer only ever appends, in source
		// order.
		tempFile = File.createTempFile("afc", ".tmp", parentDirectory);
		flushedPosition = 0;
		// Bytes the source had already given out are not part of this view; position 0 is the
		// source's current point.
		length = source.remaining();
		position = 0;
		this.source = source;
		this.reader = new FileInputStream(tempFile);
		this.writer = new FileOutputStream(tempFile);
		this.deleteOnClose = true;
		// Registered twice, matching the two unregister calls in close, one for the reader and one
		// for the writer.
		InstanceTracker.register(this, tempFile);
		InstanceTracker.register(this, this.tempFile);
	}

	public long remaining() {
		return length - position;
	}

	public long size() {
		return length;
	}

	/**
	 * Only moves the logical position; nothing is copied until a read needs it.
	 */
	public long seek(long pos) {
		try {
			if (pos < 0) {
				throw new IOException();
			}
			this.position = pos;
			return this.position;
		} catch (Throwable err) {
			throw sneakyThrow(err);
		}
	}

	public int read() throws IOException {
		if (reader == null) {
			throw new IOException("Attempt to read from stream that has been closed.");
		}
		if (position == length) {
			return -1;
		}
		// For example, at position 9 the file must hold 10 bytes before reading.
		flushTo(position + 1);
		reader.getChannel().position(position);
		int data = reader.read();
		if (data != -1) {
			position++;
		}
		return data;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (reader == null) {
			throw new IOException("Attempt to read from stream that has been closed.");
		}
		// Clamps to what is left; for example, with length 100, position 95 and len 10, only 5
		// bytes are requested.
		if ((position + len) > length) {
			len = (int) (length - position);
		}
		// Nothing left ends the stream; a request for zero bytes while bytes remain returns 0.
		if (len == 0) {
			return (position == length) ? -1 : 0;
		}
		flushTo(position + len);
		reader.getChannel().position(position);
		int size = reader.read(b, off, len);
		// The file read may return fewer bytes than asked, so position advances by the count
		// actually read.
		position += size;
		return size;
	}

	/**
	 * Each field is nulled after closing, so a second close does nothing more.
	 */
	public void close() throws IOException {
		if (source != null) {
			source.close();
			source = null;
		}
		if (reader != null) {
			reader.close();
			reader = null;
			InstanceTracker.unregister(this, tempFile);
		}
		if (writer != null) {
			writer.close();
			writer = null;
			InstanceTracker.unregister(this, tempFile);
		}
		if (deleteOnClose && tempFile != null) {
			FileUtil.delete(tempFile);
			tempFile = null;
		}
	}

	// copies from the source until the temporary file holds the given position
	private void flushTo(long position) throws IOException {
		try {
			// Copies only the gap, so seeking back never copies again; for example, with 10
			// flushed, a read up to 15 copies 5 bytes.
			if (flushedPosition < position) {
				StreamUtils.copy(source, writer, position - flushedPosition);
				writer.flush();
				flushedPosition = position;
			}
		} catch (Throwable err) {
			// Any failure is printed and turned into a plain IOException with no message.
			err.printStackTrace();
			throw new IOException();
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable err) throws T {
		throw (T) err;
	}
}
