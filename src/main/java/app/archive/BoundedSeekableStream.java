package app.archive;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a source stream so that reads stop at a fixed length, while the reported position may
 * start at any offset.
 */
public class BoundedSeekableStream
  extends ArchiveSource2
{
  private InputStream source;
  private long length;
  private long position;
  private boolean open;

  /** Constructs a stream which reads only up to the specified number of bytes from stream. */
  public BoundedSeekableStream(InputStream stream, long length)
  {
    this(stream, 0L, length);
  }

  /**
  * Constructs a stream which reads only up to the specified number of bytes from stream.
  * The specified start position is the initial value reported by the getPosition() method.
  */
  public BoundedSeekableStream(InputStream source, long position, long length)
  {
    // A negative length is rejected here, so the -1 checks in read() never match an instance built
    // by these constructors.
    if (length < 0L)
      throw new AssertionError("Incorrect stream size: "+length);
    this.source = source;
    this.length = length;
    this.position = position;
    this.open = true;
  }

  @Override
  public long getPosition()
  {
    return this.position;
  }

  @Override
  public boolean isSeekable()
  {
    if (this.source instanceof ArchiveSource2)
      return ((ArchiveSource2)this.source).isSeekable();
    else
      return false;
  }

  @Override
  public long seek(long offset)
  {
    try
    {
      if (offset == this.position)
      {
        return this.position;
      }

      if (this.source instanceof ArchiveSource2)
      {
        ArchiveSource2 seekable = (ArchiveSource2)this.source;
        long sourcePosition = seekable.getPosition();
        if (sourcePosition < 0L)
          throw new IOException("Invalid stream position: "+sourcePosition);
        // Offset between the source's own position and this stream's position, so a target in this
        // stream maps to offset + relative in the source.
        long relative = sourcePosition - this.position;
        // Seeking beyond length is refused; length itself is a valid end position.
        if (offset > this.length)
          throw new IOException("Attempt to seek past end of stream (size="+this.length+"): "+offset);
        // Subtracting relative converts the position the source actually reached back into this
        // stream's coordinates.
        this.position = seekable.seek(offset + relative) - relative; //set new relative position
      }
      else
      {
        // Without a seekable source the only way forward is to skip bytes, so a target behind the
        // current position cannot be reached.
        long relative = offset - this.position;
        if (relative < 0L)
          throw new IOException("Cannot seek backwards in underlying non-seekable stream");
        StreamUtil.skipFully(this.source, relative);
        this.position += relative;
      }

      return this.position;
    }
    catch (Throwable err)
    {
      // Checked exceptions pass through unchanged although seek() declares none.
      throw sneakyThrow(err);
    }
  }

  @Override
  public long skip(long n)
    throws IOException
  {
    // A closed stream skips nothing.
    if (this.source == null)
      return 0L;
    // The source's skip is not capped by length, so position may pass length here.
    long skipped = this.source.skip(n);
    this.position += skipped;
    return skipped;
  }

  @Override
  public int read(byte[] buffer, int offset, int count)
    throws IOException
  {
    if (this.source == null)  //closed stream
      return -1;

    // A position pushed past length by skip() also ends the stream.
    if (this.position >= this.length) //end of stream reached
      return -1;

    //cast to int: the remaining length is smaller than 'count' here
    if ((this.length != -1L) && (this.position + count > this.length))
      count = (int)(this.length - this.position);

    int n = StreamUtil.readUpTo(this.source, buffer, offset, count);

    if (n == -1)
    {
      if (this.length == -1L)
        return -1; //return EOF because length of stream was unknown (-1)
      else
        throw new EOFException("End of stream found (EOF). "+
          "Attempting to read "+count+" byte(s). Read "+this.position+" byte(s) so far. "+
          "Expected to read a total of "+this.length+" byte(s)");
    }
    else if (n < -1)
    {
      throw new IOException("Underlying stream indicated it has read less than -1 bytes: "+n);
    }

    this.position += n;
    return n;
  }

  @Override
  public int read()
    throws IOException
  {
    // Unlike the array read, this does not check for a closed stream and fails on a null source
    // after close().
    if (this.position >= this.length) //end of stream reached
      return -1;

    int b = this.source.read();

    if (b >= 0)
      this.position++;

    return b;
  }

  @Override
  public long remaining()
  {
    if (this.source == null)
      return 0L;

    return (this.length - this.position);
  }

  @Override
  public long size()
  {
    if (this.source == null)
      return 0L;

    return this.length;
  }

  @Override
  public void skipRemaining()
    throws IOException
  {
    // remaining() is 0 once closed, so draining a closed stream does nothing.
    long remaining = remaining();
    if (remaining > 0L)
    {
      StreamUtil.skipFully(this.source, remaining);
      this.position = this.length;
    }
  }

  @Override
  public void close()
    throws IOException
  {
    // The open flag makes a second close() a no-op instead of touching the null source.
    if (this.open)
    {
      this.source.close();
      this.source = null;
      this.open = false;
    }
  }

  //rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
    throws T
  {
    throw (T)thrown;
  }

}
