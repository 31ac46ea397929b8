/*
 * Picks an archive reader from the input's leading bytes. A big-endian long and int are read, and
 * the long must equal the header value ArcWriter writes first. Version 3 goes to ArchiveArcInput
 * and any other version, including the 2 ArcWriter writes, to NativeArchiveReader; an unknown
 * header returns null.
 */
package app.archive;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ArchiveStreams {
    public static AbstractArchiveReader openArchive(ArchiveSource2 input) throws IOException{
        return openArchive(input, null, 0);
    }

    public static AbstractArchiveReader openArchive(ArchiveSource2 input, EntryContext context, int allowedCompression) throws IOException{
        DataInputStream dis = new DataInputStream(input);
        long magic = BigEndianReader.readLong(dis);
        int version = BigEndianReader.readInt(dis);

        if (magic == 132623518077183L) {
            // arc file
            if (version == 3) {
                return new ArchiveArcInput(input, true);
            } else {
                return new NativeArchiveReader(input, allowedCompression, true);
            }
        }

        return null;
    }

    public static ArchiveOutput createWriter(OutputStream out, int compressionLevel, String comment, boolean indexed) {
        return new ArchiveArcOutput(out, compressionLevel, comment, true);
    }
}
