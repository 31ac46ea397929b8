package app.archive;

import arc.archive.ArchiveRegistry;
import arc.parameter.ExInvalidParameterValue;
import arc.parameter.ExParameterNotFound;
import arc.parameter.ExUnexpectedParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Vector;

public class JarArchiveFormat implements ArchiveFormat
{
  @Override
  public AbstractArchiveReader openReader(ArchiveSource2 source, EntryContext context, int compressionLimit)
    throws IOException
  {
    // Open a jar archive input
    return new JarArchiveInput(source, compressionLimit);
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
      int compression, String comment, Parameters params)
  throws ExInvalidParameterValue, ExParameterNotFound, ExUnexpectedParameter, IOException
  { 
    // Apply parameters to default options
    if(params == null)
    {
      // Defaults supply the compression entry when no parameters are given.
      params = new Parameters(defaultOptions());
    }
    else
    {
      // Validates the caller's parameters against the option definitions and may throw.
      ParameterSet.apply(options, params);
    }
    
    // Use compression parameter if compression set to 0 (but don't let parameter
    // disable compression)
    if(compression == 0)
    {
      // The parameter is consulted only when the caller passed 0; -1 marks it as absent.
      int newCompression = params.getInt(ArchiveRegistry.COMPRESSION_LEVEL, -1);
      if(newCompression > -1) compression = newCompression;
    }
    
    return new JarArchiveOutput(out, compression); 
  }
  
  /**
   * Compression control is not supported for JAR archives.
   */
  @Override
  public boolean canWrite()
  {
    // Callers see no compression control, yet createWriter still forwards a level to
    // JarArchiveOutput.
    return false;
  }
 
  public Collection defaultOptions()
  {
    Vector v = new Vector();
    v.add(new ParameterValue(ArchiveRegistry.COMPRESSION_LEVEL, "0"));
    return v;
  }
  
  public static final String[] extensions = new String[] { "jar" };
  public static final String[] mimeTypes = new String[] { "application/java-archive", 
    "application/jar", "application/x-jar" };
  /**
   * The first entry of each array is the primary MIME type and extension.
   */
  public static final String mimeType = mimeTypes[0];
  public static final String extension = extensions[0];

  /**
   * Options
   */
  private ParameterSet options = new ParameterSet();

  public JarArchiveFormat()
  {
    // Same 0..9 compression option as the other formats, even though canWrite reports
    // false for JAR.
    ParameterDefinition pd = new ParameterDefinition(
      ArchiveRegistry.COMPRESSION_LEVEL, 
      new IntegerType(0, 9, 10),
      "Compression level. 0 is for no compression and 9 is the maximum", false);
    options.add(pd);
  }
}
