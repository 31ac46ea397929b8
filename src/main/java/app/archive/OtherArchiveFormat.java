/*
 * Offers the tar extension and MIME type, opens readers as TarArchiveInput and writers as
 * TarArchiveOutput, and reports that it cannot write.
 */
package app.archive;

import arc.parameter.ExInvalidParameterValue;
import arc.parameter.ExParameterNotFound;
import arc.parameter.ExUnexpectedParameter;

import java.io.OutputStream;

/**
 * The tar format. It takes no parameters.
 */
public class OtherArchiveFormat implements ArchiveFormat
{
  @Override
  public String[] getExtensions() { return new String[] { "tar" }; }
  @Override
  public String[] getMimeTypes() { return new String[] { "application/x-tar" }; }

  @Override
  public boolean canWrite()
  {
    return false;
  }

  @Override
  public AbstractArchiveReader openReader(ArchiveSource2 source, EntryContext context, int compressionLimit)
  {
    // The context and compression limit play no part in tar input.
    return new TarArchiveInput(source);
  }

  @Override
  public ArchiveOutput createWriter(OutputStream out, EntryContext context, int compression,
    String comment, Parameters params)
  throws ExInvalidParameterValue, ExParameterNotFound, ExUnexpectedParameter
  {
    ParameterSet.apply(null, params);
    // The compression level, comment and context do not reach the writer, which gets only the
    // stream.
    return new TarArchiveOutput(out);
  }
}
