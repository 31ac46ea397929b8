package app.archive;

import arc.archive.ArchiveRegistry;
import arc.parameter.ExInvalidParameterValue;
import arc.parameter.ExParameterNotFound;
import arc.parameter.ExUnexpectedParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

/**
 * The version-2 archive format. It has no extensions, so .aar files go to ArcArchiveFormat, which
 * reads both versions.
 */
public class LegacyArchiveFormat implements ArchiveFormat
{
  private ParameterSet options = new ParameterSet();

  public LegacyArchiveFormat()
  {
    // Registered so that ParameterSet.apply accepts a compression level for this format.
    options.add(new ParameterDefinition(ArchiveRegistry.COMPRESSION_LEVEL, new IntegerType(0, 9, 10),
      "Compression level. 0 is for no compression and 9 is the maximum", false));
  }

  /**
   * Without extensions, a file name never selects this format; only its MIME type does.
   */
  @Override
  public String[] getExtensions() { return null; }
  @Override
  public String[] getMimeTypes() { return new String[] { "application/arc-archive-v2" }; }

  @Override
  public boolean canWrite()
  {
    return true;
  }

  @Override
  public AbstractArchiveReader openReader(ArchiveSource2 source, EntryContext context, int compressionLimit)
    throws IOException
  {
    return new NativeArchiveReader(source, compressionLimit, false);
  }

  @Override
  public ArchiveOutput createWriter(OutputStream out, EntryContext context, int compression,
    String comment, Parameters params)
  throws ExInvalidParameterValue, ExParameterNotFound, ExUnexpectedParameter
  {
    if(params == null)
    {
      // Without params the level is "0", which keeps a compression of 0 unchanged.
      params = new Parameters(Collections.singletonList(new ParameterValue(ArchiveRegistry.COMPRESSION_LEVEL, "0")));
    }
    else
    {
      // The given params are checked against options before use.
      ParameterSet.apply(options, params);
    }
    // The parameter is read only when the caller passed 0; -1 means it is absent.
    if(compression == 0)
    {
      int newCompression = params.getInt(ArchiveRegistry.COMPRESSION_LEVEL, -1);
      // A caller passing 0 with a level of "6" gets 6; a caller passing 3 keeps 3 whatever the
      // params say.
      if(newCompression > -1) compression = newCompression;
    }
    // Not indexed: a plain output stream cannot seek back to patch the index.
    return new ArcWriter(out, compression, comment, false);
  }
}
