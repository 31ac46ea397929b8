/*
 * Copies bytes between streams using reusable buffers from a size-keyed pool. The public copy
 * methods all route through copyDispatch with no options, timeout or listener. copyDispatch
 * returns 0 at once for a count of zero, hands the copy to streams that implement FastCopySource
 * or FastCopyTarget, and otherwise runs copyLoop, either single- or double-buffered. copyLoop
 * takes its buffers from acquireBuffer and returns them through releaseBuffer in its finally
 * block, so pooled arrays are reused across calls and threads under the class lock.
 */
package app.archive;

import arc.exception.AbortedException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

public class StreamUtils
{
  /**
   * Sizes are sorted from largest to smallest, which acquireBuffer relies on when it stops at the
   * first size not above the hint.
   */
  public static int[] bufferSizes = {
    0x100000, //1M
    0x080000, //512K
    0x040000, //256K
    0x020000, //128K
    0x010000, //64K
    0x004000, //16K
    0x002000, //8K
    0x001000, //4K
    0x000400};//1K

  //one pool of reusable buffers per entry of bufferSizes
  private static List[] pools = new List[bufferSizes.length];

  //copies longer than this use double buffering; -1 = not used
  private static volatile long largeCopyThreshold = -1L;

  /**
  * Copies the specified number of bytes from input to output.
  * Returns the actual number of bytes copied.
  */
  public static long copy(InputStream input, OutputStream output, long count)
    throws IOException
  {
    return copyWithOptions(input, output, count, null, null);
  }

  /**
  * Copies all bytes from input to output.
  * Returns the actual number of bytes copied.
  */
  public static long copyAll(InputStream input, OutputStream output)
    throws IOException
  {
    // A count of -1 means unknown length, and copyLoop then reads until the input reports no more
    // data.
    return copyWithOptions(input, output, -1L, null, null);
  }

  /**
  * Copies the specified number of bytes from input to output.
  * Returns the actual number of bytes copied.
  */
  public static long copySeekable(ArchiveSource2 source, OutputStream output, long count)
    throws IOException
  {
    return copyWithOptions(source, output, count, null, null);
  }

  private static long copyWithOptions(InputStream input, OutputStream output, long count,
    CopyOptions options, Timeout timeout)
      throws IOException
  {
    return copyDispatch(input, output, count, options, timeout, null);
  }

  private static long copyDispatch(InputStream input, OutputStream output,
      long count, CopyOptions options, Timeout timeout, ProgressListener listener)
    throws IOException
  {
    if (count == 0L)
      return 0L;

    //exact fast copy for FastCopySource input streams
    if (input instanceof FastCopySource)
    {
      return ((FastCopySource)input).copyTo(output);
    }

    //exact fast copy for FastCopyTarget output streams
    if (output instanceof FastCopyTarget)
    {
      return ((FastCopyTarget)output).copyFrom(input);
    }

    //get large copy threshold
    long threshold = largeCopyThreshold; //-1 = don't use threshold
    // Used as the size hint only for unknown-length copies without a SizedStream; acquireBuffer
    // rounds 512 up to the 1K minimum.
    long bufferSize = 0x0200L; //default buffer size hint
    long maxBufferSize = Long.MAX_VALUE;

    if (options != null)
    {
      // Enabled adaptive options replace the global threshold, enabled non-adaptive options keep
      // it, and disabled options turn double buffering off.
      if (options.thresholdEnabled)
      {
        if (options.isAdaptive())
        {
          threshold = options.threshold;
        }
      }
      else
      {
        threshold = -1L;
      }

      //use specified buffer size or limits
      bufferSize = options.bufferSize;
      maxBufferSize = options.maxBufferSize;
    }

    // An unknown length of -1 never exceeds a non-negative threshold, so unknown-length copies
    // stay single-buffered in that case.
    boolean doubleBuffered = ((threshold != -1) && (count > threshold));

    if (doubleBuffered)
    {
      return copyDoubleBuffered(input, output, count, bufferSize, maxBufferSize, timeout, listener);
    }
    else
    {
      return copyBuffered(input, output, count, bufferSize, maxBufferSize, timeout, listener);
    }
  }

  private static long copyBuffered(InputStream input, OutputStream output, long count,
    long bufferSize, long maxBufferSize, Timeout timeout, ProgressListener listener)
      throws IOException
  {
    return copyLoop(input, output, count, bufferSize, maxBufferSize, timeout, false, listener);
  }

  private static long copyLoop(InputStream input, OutputStream output, long count,
    long bufferSize, long maxBufferSize, Timeout timeout, boolean doubleBuffered, ProgressListener listener)
      throws IOException
  {
    ContinuableStream continuableStream = null;

    boolean knownLength;

    long sizeHint;

    // For unknown lengths the buffer is sized from SizedStream.knownSize() when the input offers
    // it, and otherwise from the larger of the hint and available(). Continuable streams are noted
    // so that reading can stop at their end.
    if (count == -1L)
    {
      knownLength = false;

      sizeHint = bufferSize;

      if (input instanceof SizedStream)
      {
        sizeHint = ((SizedStream)input).knownSize();
      }
      else
      {
        int available = input.available();
        if (available > sizeHint)
          sizeHint = available;
      }

      if (input instanceof ContinuableStream)
      {
        continuableStream = (ContinuableStream)input;
      }
    }
    else
    {
      knownLength = true;
      sizeHint = count;
    }

    byte[] buf = null;
    byte[] buf2 = null;
    CloseControlledStream closeControl = null;

    // Double buffering takes a second pooled array and alternates between the two arrays on each
    // chunk.
    buf = acquireBuffer(sizeHint, maxBufferSize);
    if (doubleBuffered)
    {
      buf2 = acquireBuffer(sizeHint, maxBufferSize);

      //keep the output stream from being closed through the wrapper
      closeControl = new CloseControlledStream(output, false);
      output = closeControl;
    }

    try
    {
      long currentTime = System.currentTimeMillis();

      byte[] currentBuf = null;

      if (knownLength)
      {
        // totalWritten holds the requested count while count counts down, so the error message can
        // report bytes written as their difference.
        long totalWritten = count;

        while (count > 0)
        {
          if (currentBuf == null)
          {
            currentBuf = buf;
          }
          else
          {
            if (doubleBuffered)
            {
              if (currentBuf == buf)
                currentBuf = buf2;
              else
                currentBuf = buf;
            }
          }

          // Each chunk is at most one buffer: copying 3000 bytes with a 1K buffer takes chunks of
          // 1024, 1024 and 952.
          long chunkSize = count;
          if (chunkSize > currentBuf.length)
            chunkSize = currentBuf.length;

          long timeout_ = (timeout == null) ? Long.MAX_VALUE : timeout.getTimeout();
          long elapsed = 0L;
          int numRead = 0;
          int bufferRemaining = (int)chunkSize; //cast OK as chunkSize <= buffer.length

          long readTime = System.currentTimeMillis();

          while (bufferRemaining > 0)
          {
            if (timeout != null)
            {
              // elapsed adds up bytes read rather than time; each time it reaches getTimeout() it
              // is reset and the timeout is checked, aborting with AbortedException.
              if (elapsed >= timeout_)
              {
                elapsed = 0L;
                if (timeout.isTimedOut())
                  throw new AbortedException();
              }
            }

            int n;
            try
            {
              n = input.read(currentBuf, numRead, bufferRemaining);
            }
            catch (Throwable e)
            {
              throw new IOException("Failed to read from source: "+e.getMessage(), e);
            }
            // With a known length, input that ends before the chunk is full is an error, not a
            // short copy.
            if (n <= 0)
              throw new EOFException();
            numRead += n;
            bufferRemaining -= n;
            elapsed += n;
          }

          long readTimeEnd = System.currentTimeMillis();

          try
          {
            output.write(currentBuf, 0, numRead);
            if (listener != null)
              listener.onProgress(numRead);
          }
          catch (Throwable e)
          {
            // Times are measured from the start of the copy and from the last read, to report
            // total, read and write durations.
            long errorTime = System.currentTimeMillis();
            long timeTaken = errorTime - currentTime;
            long readTimeTaken = readTimeEnd - readTime;
            long writeTimeTaken = errorTime - readTimeEnd;
            throw new IOException("Failed to write to destination (attempting to write "+numRead+
              " byte(s). Written "+(totalWritten-count)+" out of "+totalWritten+"). "+
              "Total read/write time: "+DurationFormat.format(timeTaken)+" [ "+timeTaken+" ms], "+
              "last read time: "+DurationFormat.format(readTimeTaken)+" ["+readTimeTaken+" ms ], "+
              "last write time: "+DurationFormat.format(writeTimeTaken)+" ["+writeTimeTaken+" ms]: "+
              e.getMessage(), e);
          }

          count -= chunkSize;
        }

        // Returns the requested count, since every byte of it was read and written or an exception
        // was thrown.
        return totalWritten;
      }
      else
      {
        long totalWritten = 0;

        while (true)
        {
          if (currentBuf == null)
          {
            currentBuf = buf;
          }
          else
          {
            if (doubleBuffered)
            {
              if (currentBuf == buf)
                currentBuf = buf2;
              else
                currentBuf = buf;
            }
          }

          int numRead = 0;
          int bufferRemaining = currentBuf.length;
          long writtenBefore = totalWritten;

          while (bufferRemaining > 0)
          {
            int byteRead = input.read(currentBuf, numRead, bufferRemaining);
            if (byteRead <= 0)
            {
              // A read of zero or less with nothing available ends the copy: the partly filled
              // buffer is flushed and the total is returned.
              if (input.available() <= 0)
              {
                if (numRead > 0)
                {
                  output.write(currentBuf, 0, numRead);
                  if (listener != null)
                    listener.onProgress(numRead);
                }
                return totalWritten;
              }
              //nothing could be read although data is reported as available
              if (totalWritten == 0L)
                throw new EOFException();
              // Writes this round's partial buffer only if the round read bytes, then returns the
              // total so far.
              if ((totalWritten != writtenBefore) && (numRead > 0))
              {
                output.write(currentBuf, 0, numRead);
                if (listener != null)
                  listener.onProgress(numRead);
              }
              return totalWritten;
            }
            numRead += byteRead;
            bufferRemaining -= byteRead;
            totalWritten += byteRead;

            if (continuableStream != null)
            {
              // A continuable stream at its end stops the buffer from filling further, so the
              // partial buffer is written without waiting for more input.
              if (continuableStream.isAtEnd())
                break;
            }
          }

          output.write(currentBuf, 0, numRead);
          if (listener != null)
            listener.onProgress(numRead);
        }
      }
    }
    catch (AbortedException e)
    {
      // AbortedException and IOException pass through unchanged, while any other failure is
      // wrapped in an IOException below.
      throw e;
    }
    catch (IOException e)
    {
      throw e;
    }
    catch (Throwable e)
    {
      throw new IOException(e);
    }
    finally
    {
      // Buffers go back to their pools even on failure, so a failed copy does not drain the pool.
      releaseBuffer(buf);
      if (buf2 != null)
        releaseBuffer(buf2);
      if (closeControl != null)
        closeControl.closeOutput(false);
    }
  }

  private static long copyDoubleBuffered(InputStream input, OutputStream output,
    long count, long bufferSize, long maxBufferSize, Timeout timeout, ProgressListener listener)
      throws IOException
  {
    return copyLoop(input, output, count, bufferSize, maxBufferSize, timeout, true, listener);
  }

  public static synchronized byte[] acquireBuffer(long sizeHint, long maxBufferSize)
  {
    // A positive maxBufferSize caps the hint; zero or a negative value means no cap.
    if ((maxBufferSize > 0) && (sizeHint > maxBufferSize))
      sizeHint = maxBufferSize;

    //pick the largest pooled size not above the hint (the smallest size if none is)
    int index = 0;
    // Example: a hint of 100000 skips 1M, 512K, 256K and 128K and stops at 64K; a hint below 1K
    // runs off the end and is clamped to the 1K pool.
    while ((index < bufferSizes.length) && (sizeHint < bufferSizes[index]))
      index++;

    if (index == bufferSizes.length)
      index = bufferSizes.length - 1;
    int bufferSize = bufferSizes[index];

    List pool = pools[index];
    if (pool == null)
    {
      pool = new LinkedList();
      pools[index] = pool;
    }

    // An empty pool gets a fresh array, so acquisition never waits for a release, and each pool
    // grows to the largest number of its buffers in use at once.
    if (pool.size() == 0)
      pool.add(new byte[bufferSize]);

    return (byte[])pool.remove(0);
  }

  public static synchronized void releaseBuffer(byte[] buffer)
  {
    //find the pool matching the buffer's size
    int index = 0;
    // Only arrays from acquireBuffer are expected here: their length matches a pooled size whose
    // list was created on acquisition.
    while ((index < bufferSizes.length) && (buffer.length != bufferSizes[index]))
      index++;

    pools[index].add(buffer);
  }

}
