/*
 * Rebuilds one byte stream from several record streams, where each record's id is its byte offset
 * in the merged output. ensureStream finds the stream whose pending record starts at the current
 * offset and detaches it. Reads are capped at that record's size, and consumeRead then advances
 * the offset by the record size. For example, a 100-byte record with id 0 on one stream and a
 * 50-byte record with id 100 on another are read back to back, leaving the offset at 150.
 */
package arc.streams.parallel_old;

import app.archive.RecordStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

public class ParallelInputStream extends InputStream
{
@Override
public int available()
  throws IOException
{
  // Without a current record, only a header already read for the next offset counts; otherwise
  // this is the count of unread bytes left in the current record.
  if (currentStream == null)
  {
    for (final Iterator each = streams.iterator(); each.hasNext();)
    {
      final RecordStream stream = (RecordStream)each.next();
      if (stream.hasRecord() && stream.getRecordId() == offset)
        return stream.remaining();
    }
    return 0;
  }
  return remaining;
}
@Override
public synchronized int read()
  throws IOException
{
  // A byte counts as one; a sub-stream end moves on to the next record instead of giving a byte.
  int value;
  do
  {
    if (!ensureStream())
      return -1;
    value = currentStream.read();
  }
  while (consumeRead(value == -1 ? -1 : 1) == 0);
  return value;
}
@Override
public synchronized int read(byte[] buffer, int offset, int length)
  throws IOException
{
  if (!ensureStream())
    return -1;
  // Here the offset parameter is a buffer index, not the field that ensureStream and consumeRead
  // use to select records. Capping the length at remaining keeps a single read inside one record.
  if (length > remaining)
    length = remaining;
  return consumeRead(currentStream.read(buffer, offset, length));
}

private synchronized boolean ensureStream()
  throws IOException
{
  if (aborted)
    throw new ExAborted();
  while (currentStream == null)
  {
    int eosCount = 0;
    // The first pass checks only streams that already hold a record header; the second pass calls
    // ensureHeader on every stream before checking.
    for (final Iterator each = streams.iterator(); each.hasNext();)
    {
      final RecordStream stream = (RecordStream)each.next();
      if (stream.hasRecord())
      {
        if (stream.isEndOfRecords())
          eosCount ++;
        else if (stream.getRecordId() == offset)
        {
          currentSize = remaining = stream.remaining();
          currentStream = stream.detachStream();
          return true;
        }
      }
    }
    if (eosCount == streams.size())
    {
      endReached = true;
      return false;
    }
    eosCount = 0;
    for (final Iterator each = streams.iterator(); each.hasNext();)
    {
      final RecordStream stream = (RecordStream)each.next();
      stream.ensureHeader();
      if (stream.isEndOfRecords())
        eosCount ++;
      else if (stream.getRecordId() == offset)
      {
        currentSize = remaining = stream.remaining();
        currentStream = stream.detachStream();
        return true;
      }
    }
    if (eosCount == streams.size())
    {
      endReached = true;
      return false;
    }
    // With no record at this offset and some streams still open, the loop scans again, rechecking
    // the abort flag on each round.
    if (aborted)
      throw new ExAborted();
  }
  return true;
}

// Advances to the next record when the current stream ends or its record is used up;
// an early end of a sub-stream yields 0 unless all streams are exhausted.
private synchronized int consumeRead(final int status)
{
  if (status == -1)
  {
     currentStream = null;
     offset += currentSize;
     if (endReached)
       return -1;
     else
       return 0;
  }
  else
  {
    remaining -= status;
    if (remaining == 0)
    {
      currentStream = null;
      offset += currentSize;
    }
    return status;
  }
}

@Override
public void close()
  throws IOException
{
  for (final Iterator each = streams.iterator(); each.hasNext();)
  {
    ((RecordStream)each.next()).close();
  }
}

private List streams;
/**
 * Position in the merged stream where the next record must start.
 */
private long offset;
private int currentSize;
private int remaining;
private InputStream currentStream;
private boolean endReached;

private class ExAborted extends IOException{};
private boolean aborted;
}
