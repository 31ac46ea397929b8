/*
 * Holds one unit of an entry's stream: the entry id and source, a position, a header of method and
 * stored length, the uncompressed size, a marker flag, at most one data chunk and a CRC. Producers
 * such as EntryOutputStream fill it through setData and setHeader, and Prefetcher replaces the
 * chunk in place when it compresses or expands it.
 */
package app.archive;

import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

public class ArchiveRecord {
    private long entryId;
    private ArchiveSource handle;
    private long offset;
    private int method;
    private int dataLength;
    private int size;
    private boolean marker;
    private byte[] data;
    private long crc;

    public ArchiveRecord(long entryId, ArchiveSource handle, long offset) {
        this.entryId = entryId;
        this.handle = handle;
        this.offset = offset;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public ArchiveSource getHandle() {
        return handle;
    }

    public long getOffset() {
        return offset;
    }

    public void setHeader(int method, int dataLength) {
        this.method = method;
        this.dataLength = dataLength;
    }

    public int getMethod() {
        return method;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    /**
     * Position 0 without the marker flag counts as an entry start; a marker record never does,
     * whatever its position.
     */
    public boolean isEntryStart() {
        return offset == 0 && !marker;
    }

    public boolean isMarker() {
        return marker;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    /**
     * An end record is a start record with no data, such as the one EntryOutputStream.close
     * submits for an entry that wrote nothing.
     */
    public boolean isEnd() {
        return offset == 0 && dataLength == 0 && !marker;
    }

    public void setData(long offset, byte[] data, int length) {
        this.offset = offset;
        // A zero or negative length drops the array, so getChunks and isChunkStart report no data,
        // while dataLength still keeps the given length.
        this.data = (length > 0) ? data : null;
        dataLength = length;
    }

    public List getChunks() {
        return (data == null) ? Collections.EMPTY_LIST : Collections.singletonList(data);
    }

    public boolean isChunkStart() {
        return data != null;
    }

    public long updateCrc(CRC32 crc) {
        // Only the first dataLength bytes feed the checksum, because the array may be longer than
        // the valid data.
        if (data != null) crc.update(data, 0, dataLength);
        return crc.getValue();
    }

    public void setCrc(long crc) {
        this.crc = crc;
    }

    public long getCrc() {
        return crc;
    }
}
