package app.archive;

import java.io.IOException;
import java.io.InputStream;

/**
 * This reads fixed-size record headers, each an 8-byte id at offset 0 followed by 4-byte flags at
 * offset 8. The buffer length sets the header size.
 */
public class RecordStream {

    /**
     * Determines if a record header is loaded, reading it if enough bytes are available.
     * @return true if a record header is loaded
     * @throws IOException on failure to read
     */
    public boolean hasRecord() throws IOException {
        if (this.recordId != Long.MIN_VALUE) {
            return true;
        }
        if (this.stream.available() >= this.buffer.length) {
            readHeader();
            return true;
        }
        return false;
    }
    
    /**
     * Read the header data and store it locally.  
     * 
     * @throws IOException on end of stream or failure to read
     */
    private void readHeader() throws IOException {
        StreamUtil.readFully(this.stream, this.buffer);
        this.recordId = ByteUtil.readLong(this.buffer, 0);
        this.flags = ByteUtil.readInt(this.buffer, 8);
        this.recordsRead++;
    }
    
    /**
     * Read the record header data if it is not already stored.
     * @throws IOException on end of stream or failure to read
     */
    public void ensureHeader() throws IOException {
        if (this.recordId != Long.MIN_VALUE) {
            return;
        }
        readHeader();
    }
    
    /**
     * A record id of -1 marks the end of the records.
     */
    public boolean isEndOfRecords() {
        return (this.recordId == -1L) ? true : false;
    }

    public long getRecordId() {
        return this.recordId;
    }
    
    /**
     * This reports 0 while no header is loaded, and otherwise what the stream reports as
     * available.
     */
    public int remaining() throws IOException {
        if (this.recordId == Long.MIN_VALUE) {
            return 0;
        }
        return this.stream.available();
    }
    
    /**
     * This clears the loaded header, so the next hasRecord or ensureHeader reads a new one from
     * the stream.
     */
    public InputStream detachStream() {
        this.recordId = Long.MIN_VALUE;
        return this.stream;
    }
    
    public void close() throws IOException {
        if (this.stream != null) {
            this.stream.close();
        }
    }

    private InputStream stream;
    private byte[] buffer;
    // Long.MIN_VALUE when no record header is loaded
    private long recordId = Long.MIN_VALUE;
    private int flags;
    private long recordsRead;
}
