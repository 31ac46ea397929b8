/*
 * Translates a name; EntityResolution treats a null result as no mapping.
 */
package app.archive;

public interface EntityResolver {
  public String resolve(String name);
}
