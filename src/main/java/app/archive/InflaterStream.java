package app.archive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

/**
 * Provides decompression services for streams. Data can be read as-is or, once
 * {@link #enableInflation()} has been called, inflated from deflate-compressed data.
 */
class InflaterStream extends ArchiveSource2 {

	/**
	 * The underlying source for the data.
	 */
	private ArchiveSource2 source;
	
	/**
	 * The number of bytes that have been read, inflated or passed through, for the current object.
	 */
	private long position;
	
	/**
	 * The number of bytes to process in the current object.
	 */
	private long limit;
	
	/**
	 * Computes the checksum of the data read; <code>null</code> once {@link #seek(long)} has moved the stream.
	 */
	private CRC32 crc;
	
	/**
	 * The object responsible for decompression.
	 */
	private Inflater inflater;
	
	/**
	 * Buffered input stream.
	 */
	private InputBuffer input;

	/**
	 * Byte array that can be used to read data into the archive. Primarily provided to speed up reading of integer and 
	 * long values. Care should be taken to avoid trampling the data in this buffer.
	 */
	private byte[] scratch;
	
	/**
	 * Set to <code>true</code> if the source stream should be closed when <code>this</code> stream is closed.
	 */
	private boolean closeSource;
	
	/**
	 * Creates an inflater stream from the given source.
	 */
	public InflaterStream(final ArchiveSource2 source) {
		// Streams built through this constructor never close the source on close; ownership of the
		// source stays with the caller.
		this(source, false);
	}
	
	/**
	 * Creates an inflater stream from the given source.
	 */
	private InflaterStream(final ArchiveSource2 source, final boolean closeSource) {
		this.source = source;
		this.position = 0;
		// A limit of -1 means no object has been started; callers set the real byte count through
		// restart before reading.
		this.limit = -1;
		this.input = new InputBuffer(source);
		this.scratch = new byte[8];
		// The checksum starts out active and only a seek that moves the stream turns it off for
		// good.
		this.crc = new CRC32();
		// The stream starts by passing bytes through as they are; enableInflation switches it to
		// decompression.
		this.inflater = null;
		this.closeSource = closeSource;
	}
	
	//**************************************************************************************************************
	// Java Overrides
	//**************************************************************************************************************
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isSeekable() {
		// Compressed data cannot be entered at an arbitrary offset, so only a pass-through stream
		// can be seekable.
		if (inflater == null) {
			// The data is not compressed, so ask the source if it's seekable
			return source.isSeekable();
		}
		
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getPosition() throws IOException {
		return source.getPosition();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public long seek(long position) {
        try {
		    if (!isSeekable()) {
			    throw new IOException("Cannot seek in compressed stream");
		    }
		    // When the target equals the current position, nothing is reset, so the checksum
		    // survives. Bytes read ahead into the buffer are not yet consumed.
		    final long current = source.getPosition() - input.getAvailable();
		    if (position == current) {
			    return position;
		    }
		    final long newPosition = source.seek(position);
		    // The object's byte count moves with the source, so the limit still ends the object.
		    this.position += newPosition - current;
		    // Once the source has moved, the checksum no longer covers a contiguous run of bytes,
		    // so it is dropped and hasCrc reports false from here on.
		    crc = null;
		    // Bytes buffered before the seek belong to the old position and must be discarded.
		    input.reset();
		    return newPosition;
        } catch (final Throwable e) { throw sneakyThrow(e); }
	}

	/**
	 * Seeks to the supplied position in the source; differs from <code>seek()</code> in that it can be used with
	 * compressed streams and keeps the checksum, resetting it and the inflater instead.
	 * 
	 * @param position The position to seek to. This is passed through directly to the underlying source's seek
	 *                 operation.
	 * @return The new position reported by the source.
	 * @throws IOException Thrown if an error is encountered by the underlying source while seeking.
	 */
	public long seekTo(final long position) throws IOException {
		// As in seek, a request for the current position leaves the inflater, the checksum and the
		// buffer untouched.
		if (position == source.getPosition() - input.getAvailable()) {
			return position;
		}
		
		// Seek the source to the requested position
		final long newPosition = source.seek(position);
		
		// Reset the inflater, if any
		if (inflater != null) {
			// Any half-decoded state from before the jump would corrupt the data at the new
			// position.
			inflater.reset();
		}
		
		// Reset the checksum, if necessary
		if (crc != null) {
			crc.reset();
		}

		// Reset the contents of the input stream
		input.reset();
		
		// Return the new cursor position 
		return newPosition;
	}
	
	/**
	 * Activates decompression. Once called, the contents of this stream are inflated as they are read. Call this
	 * function before attempting to read or call {@link #getChecksum()}.
	 */
	public void enableInflation() {
		// A new inflater is created on each call, so any earlier inflater state is thrown away.
		inflater = new Inflater();
		input.activate();
	}
	
	/**
	 * Reads a <code>boolean</code> value.
	 * 
	 * @return <code>true</code> if a <code>true</code> value was read, <code>false</code> otherwise.
	 * @throws IOException Thrown if an error occurs and the value cannot be accurately read.
	 */
	public boolean readBoolean() throws IOException {
		// Reads exactly one byte; any non-zero value counts as true.
		input.read(scratch, 0, 1, true);
		if (scratch[0] == 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Reads a variable length UTF-8 string preceded by its length.
	 * 
	 * @return The string that was read; <code>null</code> is returned if the string is zero-length.
	 * @throws IOException Thrown if an error occurs and the value cannot be accurately read.
	 */
	public String readString() throws IOException {
		int length = readInt();
		// A zero length and an absent string cannot be told apart; both read back as null.
		if (length == 0) {
			return null;
		}
		// A negative length is rejected here because it would otherwise leave the loop below doing
		// nothing and hide the bad data.
		if (length < 0) {
			throw new IOException("Invalid string length: " + length);
		}
		// Read in pieces so that memory grows only with the data actually present
		final byte[] chunk = new byte[Math.min(length, 8192)];
		final ByteArrayOutputStream data = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0) {
			final int count = Math.min(remaining, chunk.length);
			input.read(chunk, 0, count, true);
			data.write(chunk, 0, count);
			remaining -= count;
		}
		return new String(data.toByteArray(), "UTF-8");		
	}
	
	/**
	 * Reads a four byte integer value.
	 * 
	 * @return The integer that was read.
	 * @throws IOException Thrown if an error occurs and the value cannot be accurately read.
	 */
	public int readInt() throws IOException {
		// Only the first four bytes of scratch are overwritten; the decoding order is whatever
		// ByteUtil.readInt uses.
		input.read(scratch,  0, 4, true);
		return ByteUtil.readInt(scratch, 0);
	}
	
	/**
	 * Reads an eight byte long value.
	 * 
	 * @return The long value that was read.
	 * @throws IOException Thrown if an error occurs and the value cannot be accurately read.
	 */
	public long readLong() throws IOException {
		input.read(scratch,  0, 8, true);
		return ByteUtil.readLong(scratch, 0);
	}
	
	/**
	 * Indicates whether a checksum can be computed on the contents of this file.
	 * 
	 * @return <code>true</code> if a checksum can be computed, <code>false</code> otherwise.
	 */
	public boolean hasCrc() {
		if (crc == null) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the checksum for the object that is currently being read. If inflation is enabled, the rest of the
	 * compressed data is read first.
	 * 
	 * @return The checksum for the data that has been read.
	 * @throws IOException Thrown if an exception occurs while computing the checksum.
	 */
	public Long getChecksum() throws IOException {
		if (inflater != null) {
			long totalRead = 0;
			// The rest of the compressed object is inflated into scratch only so the checksum
			// covers all of it; those bytes are thrown away.
			while (!inflater.finished()) {
				totalRead += readChunk(scratch, 0, scratch.length);
			}
		}
		
		// After seek has dropped the checksum this line throws NullPointerException; check hasCrc
		// first.
		return crc.getValue();
	}

	/**
	 * Resets this object and sets the number of bytes that should be read from the stream.
	 * 
	 * @param limit The number of bytes to read from the stream in order to satisfy the next object read.
	 */
	public void restart(final long limit) {
		// Restart must come before each object is read, because readChunk clamps every read
		// against limit.
		this.position = 0;
		this.limit = limit;

		if (crc != null) {
			crc.reset();
		}

		if (inflater != null) {
			inflater.reset();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int read() throws IOException {
		int numRead = read(scratch, 0, 1);
		// read(byte[],int,int) never returns 0, so this loop only guards against that contract
		// changing.
		while (numRead == 0) {
			numRead = read(scratch, 0, 1);
		}
		
		if (numRead == -1) {
			return -1;
		}
		
		int result = scratch[0]; 
		// Turns the signed byte into the 0..255 range; for example, a byte of -1 becomes 255.
		if (result < 0) {
			result += 256;
		}
		
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int numRead = readChunk(buffer, offset, length);
		// An inflater can produce 0 bytes while it waits for more input, so the read is repeated
		// until there are bytes or -1. A consumed object, or finished compressed data, ends it.
		while (numRead == 0) {
			if (position >= limit || (inflater != null && inflater.finished())) {
				return -1;
			}
			numRead = readChunk(buffer, offset, length);
		}
		return numRead;
	}
	
	/**
	 * Reads a "chunk" of the archive. The data will be decompressed if the {@link #enableInflation()} method 
	 * was previously called.
	 * 
	 * @param buffer The buffer to read into.
	 * @param offset The offset into the buffer to start reading.
	 * @param length The number of bytes to read.
	 * @return The number of bytes read from the source; <code>-1</code> is returned if there are no more bytes
	 *         to read, <code>0</code> if no data could be produced by this call.
	 * @throws IOException Thrown if an error occurs while reading the archive.
	 */
	private int readChunk(byte[] buffer, int offset, int length) throws IOException {
		// Do not read past the limit of the current object
		if ((position + length) > limit) {
			// Clamps the length to the bytes left in this object; for example, with limit 100 and
			// position 96, a request for 8 becomes 4.
			// A limit of -1 (no object started) clamps to 0, never to a negative length.
			length = (int)Math.max(0, limit - position);
		}

		if (inflater == null) {
			final int numRead = input.read(buffer, offset, length, false);
			if (numRead == -1) {
				return -1;
			}

			if (numRead == 0) {
				return 0;
			}

			// Compute any required checksum
			if (crc != null) {
				crc.update(buffer, offset, numRead);
			}

			position += numRead;
			return numRead;
		}
		
		// Feed the inflater with whatever the input buffer holds
		if (inflater.needsInput()) {
			// The whole buffered input is handed to the inflater and marked consumed; whatever the
			// inflater does not use comes back through pushBack below.
			input.fill();
			inflater.setInput(input.getBuffer(), input.getOffset(), input.getAvailable());
			input.consume(input.getAvailable());
		}
		
		try {
			final int read = inflater.inflate(buffer, offset, length);
	
			if (read > 0) {
				// Compute any required checksum
				if (crc != null) {
					crc.update(buffer, offset, read);
				}
	
				position += read;
			}
	
			if (inflater.finished()) {
				// Compressed data ended; push back the unused bytes
				int unused = inflater.getRemaining();
				// Input past the end of the deflate data belongs to whatever follows, so it is
				// returned to the buffer for the next reader.
				input.pushBack(unused);
			}
	
			return read;
		} catch (Throwable t) {
			// Inflater errors such as DataFormatException are turned into IOException, which keeps
			// only the message.
			throw new IOException(t.getMessage());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long size() {
		// Size not available for compressed streams
		return -1;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public long remaining() {
		// Available information not available for compressed streams
		return -1;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws IOException {
		// Closing a second time does nothing.
		if (source == null) {
			return;
		}
		
		// Close the parent source if we are supposed to do so
		if (closeSource) {
			source.close();
		}
		
		source = null;
	}

	/**
	 * Rethrows the given throwable without requiring it to be declared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the original throwable is rethrown unchanged even when
		// it is a checked exception.
		throw (T) thrown;
	}
}
