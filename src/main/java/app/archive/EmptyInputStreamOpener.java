package app.archive;

import java.io.InputStream;

/**
 * Opener whose streams always come from EmptyInputStream(0L), whatever identifiers are passed.
 */
public class EmptyInputStreamOpener implements InputStreamOpener  {
  public static final EmptyInputStreamOpener INSTANCE = new EmptyInputStreamOpener();
  
  public InputStream open(String systemId, String publicId) {
    return new EmptyInputStream(0L);
  }
}
