/*
 * Reads zip archives in order with a ZipInputStream over an ArchiveSource2 and counts entries
 * through the base-class position. Going back means seeking the source to 0 and opening a fresh
 * ZipInputStream, so it works only with a seekable source. Each entry's data reads straight from
 * the shared zip stream and is valid only until the next entry is read.
 */
package app.archive;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipArchiveInput extends AbstractArchiveReader {
    private ArchiveSource2 source;
    private ZipInputStream zipStream;

    public ZipArchiveInput(ArchiveSource2 input, int compressionLimit) throws IOException {
        // With a compressionLimit of 2, a non-seekable input is wrapped in CachingSource;
        // otherwise the input is used as given.
        if (compressionLimit == 2) {
            if (input.isSeekable()) {
                source = input;
            } else {
                source = new CachingSource(null, input);
            }
        } else {
            source = input;
        }

        zipStream = new ZipInputStream(source);
    }

    @Override
    public boolean rewind() {
        if (source.isSeekable()) {
             source.seek(0);
             // The old stream's state is already past earlier entries, so a new one is needed
             // after seeking.
             zipStream = new ZipInputStream(source);

             setPosition(0);
            return true;
        }
        return false;
    }

    @Override
    public void forEachEntry(EntryVisitor visitor, long startPosition, long maxCount) {


        try {
          // Unlike the base version, this walks the zip stream directly instead of calling
          // getEntry for each position.
          if (startPosition < getPosition()) {
              if (!rewind()) {
                  throw new Exception(
                          "Archive is not random access - cannot retrieve entry before current position.");
              }
          }

          while(getPosition() < startPosition) {
              // skip entry; stop if the archive ends first
              if (readNextEntry(false) == null) {
                  return;
              }
          }

          for(long i=0; i < maxCount; i++) {
              ZipEntry zipEntry = zipStream.getNextEntry();
              if (zipEntry == null) {
                  // done
                  break;
              }

              // increment
              advance();

              // closeEntry reads the rest of the entry data, so getSize below can return a size
              // stored after the data instead of -1.
              zipStream.closeEntry();

              // we can know the length
              long len = zipEntry.getSize();

              // Example: with startPosition 3 the first visited entry is reported as 3 and the
              // next as 4.
              if (!visitor.visit(new EntryInfo(startPosition+i, zipEntry.getName(), null, len))) {
                  return;
              }
          }

        } catch (final Throwable throwable) {
          throw rethrow(throwable);
        }
    }

    @Override
    public EntryHandle readNextEntry(boolean rewind) throws IOException {
        ZipEntry zipEntry = zipStream.getNextEntry();
        if (zipEntry == null) {
            // At the end with rewind requested, the reader goes back to the start and returns the
            // first entry again; without rewind the second getNextEntry also returns null.
            if (rewind) {
                rewind();
            }

            zipEntry = zipStream.getNextEntry();
            if (zipEntry == null) {
                // done
                return null;
            }
        }
        // increment
        advance();

        long len = zipEntry.getSize();
        // An unknown size gets a counting stream; a known size bounds reads to len bytes.
        if (len == -1) {
            return new ZipEntryWrapper(zipEntry, new CountingInputStream(new EntryInputStream(zipStream)));
        }

        return new ZipEntryWrapper(zipEntry, new BoundedSeekableStream(new EntryInputStream(zipStream), len));
    }

    @Override
    public void close() throws IOException {
        zipStream.close();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
