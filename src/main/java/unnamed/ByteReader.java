/*
 * Static helpers read 16-bit and 32-bit integers from a byte array at an offset; an offset too
 * close to the end throws ArrayIndexOutOfBoundsException.
 */
package unnamed;

/**
 * Byte readers of the advertisement and LBX frames (the static readers of model/LBData).
 */
public final class ByteReader {
    private ByteReader() {
    }

    public static int readUInt16(byte[] buf, int offset) {
        return (buf[offset] & 255) + ((buf[offset + 1] & 255) << 8);
    }

    /**
     * The result is unsigned in both byte orders; false falls back to readUInt16's little-endian
     * read.
     */
    public static int readChecksum(byte[] buf, int offset, boolean bigEndian) {
        return bigEndian ? ((buf[offset] & 255) << 8) + (buf[offset + 1] & 255) : readUInt16(buf, offset);
    }

    /**
     * The result is signed because the high byte is not masked, so big-endian 0xFF,0xFE gives -2.
     */
    public static int readShort(byte[] buf, int offset, boolean bigEndian) {
        if (bigEndian) {
            return (buf[offset] << 8) + (buf[offset + 1] & 255);
        }
        return (buf[offset] & 255) + (buf[offset + 1] << 8);
    }

    /**
     * Reads big-endian: the byte at offset is the most significant.
     */
    public static int readInt(byte[] buf, int offset) {
        return (buf[offset + 3] & 255) + ((buf[offset] & 255) << 24) + ((buf[offset + 1] & 255) << 16) + ((buf[offset + 2] & 255) << 8);
    }
}
