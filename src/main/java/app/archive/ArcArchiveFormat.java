package app.archive;

import arc.archive.ArchiveRegistry;
import arc.parameter.ExInvalidParameterValue;
import arc.parameter.ExParameterNotFound;
import arc.parameter.ExUnexpectedParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Vector;

public class ArcArchiveFormat implements ArchiveFormat
{
  @Override
  public AbstractArchiveReader openReader(ArchiveSource2 source, EntryContext context, int compressionLimit)
    throws IOException
  {
    return ArchiveStreams.openArchive(source, context, compressionLimit);
  }
  
  @Override
  public String[] getExtensions() { return extensions; }
  @Override
  public String[] getMimeTypes() { return mimeTypes; }

  /**
   * Opens an archive format writer onto an output stream.
   */
  @Override
  public ArchiveOutput createWriter(OutputStream out, EntryContext context, 
      int compression, String comment, Parameters params) throws
      ExInvalidParameterValue, ExParameterNotFound, ExUnexpectedParameter
  {
    // Apply parameters to default options
    if(params == null)
    {
      // With no parameters, the defaults stand in so the later lookup always has a compression
      // entry.
      params = new Parameters(defaultOptions());
    }
    else
    {
      // Supplied parameters are checked against the option definitions, which can throw for
      // unknown or out-of-range values.
      ParameterSet.apply(options, params);
    }
    
    // Use compression parameter if compression set to 0 (but don't let parameter
    // disable compression)
    if(compression == 0)
    {
      // An explicit non-zero compression argument wins; the parameter is read only when the caller
      // passed 0, and -1 means the parameter is absent.
      int newCompression = params.getInt(ArchiveRegistry.COMPRESSION_LEVEL, -1);
      if(newCompression > -1) compression = newCompression;
    }
    
    // Return an adapter to the arc archive streams
    return ArchiveStreams.createWriter(out, compression, comment, false);
  }

  /**
   * Arc archives support compression; the compression level is passed on to
   * the archive streams.
   */
  @Override
  public boolean canWrite()
  {
    return true;
  }
  
  /**
   * Default option set: a compression level of "0".
   */
  public Collection defaultOptions()
  {
    Vector v = new Vector();
    v.add(new ParameterValue(ArchiveRegistry.COMPRESSION_LEVEL, "0"));
    return v;
  }
  
  public static final String[] extensions = new String[] { "aar", "aear" };
  public static final String[] mimeTypes = new String[] { "application/arc-archive" };
  /**
   * The first entry of each array is the primary MIME type and extension.
   */
  public static final String mimeType = mimeTypes[0];
  public static final String extension = extensions[0];
  /**
   * Options
   */
  private ParameterSet options = new ParameterSet();
  
  /**
   * Construct the format with its compression level option.
   */
  public ArcArchiveFormat()
  {
    // Compression level is an integer option bounded to 0..9.
    ParameterDefinition pd = new ParameterDefinition(
      ArchiveRegistry.COMPRESSION_LEVEL, 
      new IntegerType(0, 9, 10),
      "Compression level. 0 is for no compression and 9 is the maximum", false);
    options.add(pd);
  }
}
