package app.archive;

/**
 * Implemented by streams that report their known size.
 */
public interface SizedStream {

	public long knownSize();
}
