package app.archive;

/**
 * Implemented by streams that report through isReady whether they can be read.
 */
public interface ContinuableStream {

	public boolean isReady();
}
