package app.archive;

import java.io.InputStream;

/**
 * Opener whose streams always come from ByteFillStream(0L), whatever identifiers are passed.
 */
public class EmptyInputStreamOpener implements InputStreamOpener  {
  public static final EmptyInputStreamOpener INSTANCE = new EmptyInputStreamOpener();
  
  public InputStream open(String systemId, String publicId) {
    return new ByteFillStream(0L);
  }
}
