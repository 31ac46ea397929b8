/*
 * Runs the owning stream's write loop on a background thread.
 */
package app.archive;

class AsyncWriterTask implements Runnable {

	final CloseControlledStream owner;

	AsyncWriterTask(CloseControlledStream owner) {
		this.owner = owner;
	}

	public void run() {
		owner.writeLoop();
	}
}
