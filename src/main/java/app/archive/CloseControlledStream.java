package app.archive;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Output stream that hands each write to a background writer thread.
 */
public class CloseControlledStream extends OutputStream {

	private boolean autoFlush;

	private OutputStream out;

	private Thread writerThread;

	/**
	 * Holds at most one write. While it is non-null, the writer thread has not finished that
	 * write.
	 */
	private byte[] pendingBuffer;

	private int pendingOffset;

	private int pendingLength;

	private IOException writeError;

	private boolean closed;

	public CloseControlledStream(OutputStream out, boolean autoFlush) {
		this.out = out;
		this.autoFlush = autoFlush;
	}

	public void write(int ch) throws IOException {
		byte[] arr = new byte[1];
		arr[0] = (byte) ch;
		writeAsync(arr, 0, 1, false);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		writeAsync(b, off, len, autoFlush);
	}

	/**
	 * Waits for the previous write first, so only one buffer is ever in flight. The bytes are
	 * copied, so the caller may reuse its array once this returns. With flush, the write and a
	 * flush of out complete before this returns.
	 */
	public synchronized void writeAsync(byte[] arr, int offset, int len, boolean flush) throws IOException {
		if (!awaitIdle()) {
			throw new IOException("Output has been closed/terminated");
		}
		pendingBuffer = Arrays.copyOfRange(arr, offset, offset + len);
		pendingOffset = 0;
		pendingLength = len;
		// The writer thread is started on the first write only.
		if (writerThread == null) {
			writerThread = new Thread(new AsyncWriterTask(this), "Async Output Writer");
			writerThread.start();
		} else {
			notifyAll();
		}
		if (flush) {
			flush();
		}
	}

	// waits for the pending write; false if the stream is closed
	public synchronized boolean awaitIdle() throws IOException {
		// A failure on the writer thread is rethrown to this caller and to every later one.
		if (writeError != null) {
			throw (writeError);
		}
		while (pendingBuffer != null) {
			try {
				wait();
			} catch (InterruptedException err) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException();
			}
			if (writeError != null) {
				throw (writeError);
			}
			if (closed) {
				return false;
			}
		}
		// Closed with no write pending: nothing would perform a new write.
		return !closed;
	}

	public void flush() throws IOException {
		// Waits for the pending write so that out.flush covers its bytes.
		awaitIdle();
		out.flush();
	}

	public synchronized void close() throws IOException {
		closeOutput(true);
	}

	public synchronized void closeOutput(boolean closeOut) throws IOException {
		// The pending write completes before out is closed.
		awaitIdle();
		if (closeOut) {
			out.close();
		}
		closed = true;
		// Wakes the writer thread so it sees closed and returns.
		notify();
	}

	// runs on the writer thread until closed or a write fails
	final synchronized void writeLoop() {
		while (true) {
			if (closed) {
				break;
			}
			while (pendingBuffer == null) {
				try {
					wait();
				} catch (Throwable thr) {}
				if (closed) {
					return;
				}
			}
			try {
				out.write(pendingBuffer, pendingOffset, pendingLength);
			} catch (IOException err) {
				writeError = err;
				break;
			} finally {
				// Cleared even when the write fails, so waiting callers wake and see the error.
				pendingBuffer = null;
				notify();
			}
		}
	}
}
