package app.archive;

/**
 * Tag jakoze ten bude mit implementovany seek
 */
public abstract class SeekableInputStream extends ArchiveSource2 {

	/**
	 * Rekne jestli stream umoznuje seek posice
	 */
	public boolean isSeekable() {
		// Subclasses are expected to implement seek; the inherited one throws.
		return true;
	}
}
