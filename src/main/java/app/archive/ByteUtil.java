/*
 * Stores longs as two ints with the high half first, and booleans as one byte of 0 or 1.
 */
package app.archive;

/**
 * Big-endian encoding of numbers in byte arrays. The write methods return the offset after the
 * value.
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    public static int readInt(byte[] buffer, int offset) {
        // Masking each byte with 0xff stops sign extension, so a byte 0x80 adds 128 rather than
        // -128.
        return ((buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
                | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
    }

    public static long readLong(byte[] buffer, int offset) {
        // The low half is masked to 32 bits so its sign bit cannot fill the high half; bytes 00 00
        // 00 01 FF FF FF FF give 0x1FFFFFFFF.
        return (((long) readInt(buffer, offset)) << 32) | (readInt(buffer, offset + 4) & 0xffffffffL);
    }

    public static boolean readBoolean(byte[] buffer, int offset) {
        return buffer[offset] != 0;
    }

    /**
     * Only the low 32 bits of value are stored; the byte casts drop any higher bits.
     */
    public static int writeInt(byte[] buffer, int offset, long value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
        return offset + 4;
    }

    public static int writeLong(byte[] buffer, int offset, long value) {
        // The unsigned shift moves the high half into the low 32 bits, so writeInt stores it
        // first.
        writeInt(buffer, offset, value >>> 32);
        return writeInt(buffer, offset + 4, value);
    }

    public static int writeBoolean(byte[] buffer, int offset, boolean value) {
        buffer[offset] = (byte) (value ? 1 : 0);
        return offset + 1;
    }
}
