package app.archive;

/**
 * Implemented by streams that report through isAtEnd whether they cannot be continued.
 */
public interface ContinuableStream {

	public boolean isAtEnd();
}
