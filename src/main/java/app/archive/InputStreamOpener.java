/*
 * Opens an input stream for a system identifier and a public identifier.
 */
package app.archive;

import java.io.InputStream;

public interface InputStreamOpener  {
  public InputStream open(String systemId, String publicId);
}
