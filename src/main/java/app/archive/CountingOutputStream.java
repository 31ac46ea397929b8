/*
 * Forwards bytes to the wrapped stream while totalling how many were written.
 */
package app.archive;

import java.io.IOException;
import java.io.OutputStream;

class CountingOutputStream extends OutputStream 
{
  public CountingOutputStream(OutputStream out)
  {
    this.out = out;
  }
  public long getCount()
  {
    return count;
  }
  @Override
  public void write(int x) throws IOException
  {
    out.write(x);
    count += 1;
  }
  @Override
  public void write(byte[]x, int off, int len) throws IOException
  {
    out.write(x, off, len);
    // The count grows only after the delegate write returns, so a write that throws is not
    // counted.
    count += len;
  }
  private long count;
  private OutputStream out;
}
