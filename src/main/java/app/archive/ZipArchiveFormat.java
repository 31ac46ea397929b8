/*
 * Plugs zip archives into the archive format interface: reading goes through ZipArchiveInput,
 * writing through ZipArchiveOutput, and the zip extensions and MIME types are published.
 * createWriter settles the compression level from the caller's argument and the COMPRESSION_LEVEL
 * parameter, whose definition the constructor registers in the options set.
 */
package app.archive;

import arc.archive.ArchiveRegistry;
import arc.parameter.ExInvalidParameterValue;
import arc.parameter.ExParameterNotFound;
import arc.parameter.ExUnexpectedParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Vector;

public class ZipArchiveFormat implements ArchiveFormat
{
  @Override
  public AbstractArchiveReader openReader(ArchiveSource2 source, EntryContext context, int compressionLimit)
    throws IOException
  {
    // Open a zip archive input
    return new ZipArchiveInput(source, compressionLimit);
  }
  
  @Override
  public String[] getExtensions() { return extensions; }
  @Override
  public String[] getMimeTypes() { return mimeTypes; }

  /**
   * Opens an archive format writer onto an output stream.
   */
  @Override
  public ArchiveOutput createWriter(OutputStream out, EntryContext context, int compression, 
    String comment, Parameters params)
  throws ExInvalidParameterValue, ExParameterNotFound, ExUnexpectedParameter
  { 
    // Apply parameters to default options
    if(params == null)
    {
      // The defaults hold level "0", so a null params leaves compression at whatever the caller
      // passed.
      params = new Parameters(defaultOptions());
    }
    else
    {
      // Caller-supplied parameters are applied against the option definitions, which is where the
      // declared parameter exceptions can arise.
      ParameterSet.apply(options, params);
    }
    
    // Use compression parameter if compression set to 0 (but don't let parameter
    // disable compression)
    if(compression == 0)
    {
      // -1 marks a missing parameter, which leaves compression at 0. Example: argument 0 with
      // parameter 6 gives 6; argument 3 with parameter 6 stays 3.
      int newCompression = params.getInt(ArchiveRegistry.COMPRESSION_LEVEL, -1);
      if(newCompression > -1) compression = newCompression;
    }
    
    return new ZipArchiveOutput(out, compression); 
  }

  /**
   * Zip archives support compression.
   */
  @Override
  public boolean canWrite()
  {
    return true;
  }
  
  public Collection defaultOptions()
  {
    Vector v = new Vector();
    v.add(new ParameterValue(ArchiveRegistry.COMPRESSION_LEVEL, "0"));
    return v;
  }
  
  public static final String[] extensions = new String[] { "zip", "zear" };
  public static final String[] mimeTypes = new String[] { "application/zip", 
    "application/x-zip-compressed", "application/x-zip" };
  /**
   * These read element 0 of the arrays above, so they must stay declared after them in static
   * initialisation order.
   */
  public static final String mimeType = mimeTypes[0];
  public static final String extension = extensions[0];
  
  /**
   * Options
   */
  private ParameterSet options = new ParameterSet();

  public ZipArchiveFormat()
  {
    ParameterDefinition pd = new ParameterDefinition(
      ArchiveRegistry.COMPRESSION_LEVEL, 
      new IntegerType(0, 9, 10),
      "Compression level. 0 is for no compression and 9 is the maximum", false);
    options.add(pd);
  }
}
