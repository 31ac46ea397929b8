/*
 * Exposes a name and a parent context of the same interface.
 */
package app.archive;

public interface EntryContext {

	String getName();

	EntryContext getBaseType();
}
