package app.archive;

/**
 * Implemented by streams that report a count as an int.
 */
public interface SizedStream {

	public int count();
}
