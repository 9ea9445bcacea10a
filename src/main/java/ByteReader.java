/**
 * ByteReader – big-endian reader over a byte array held in memory
 *
 * TileMap reads the whole "/m" file into one array and walks it with this reader. Values are
 * read most significant byte first, as DataInputStream does, and seek jumps to an absolute
 * offset from the start of the array. Reading past the end throws
 * ArrayIndexOutOfBoundsException.
 */
public class ByteReader {

    // ------------------------------------------------------------------------
    //  Fields
    // ------------------------------------------------------------------------
    private byte[] data;                     // the bytes being read
    /**
     * Advanced by every read; seek can set it anywhere, and a bad offset only fails at the next
     * read.
     */
    private int    position;                 // offset of the next byte to read

    // ------------------------------------------------------------------------
    //  Constructor
    // ------------------------------------------------------------------------
    public ByteReader(byte[] data) {
        this.data = data;
        // A new reader starts at the first byte and uses the given array itself, not a copy.
        position = 0;
    }

    // ------------------------------------------------------------------------
    //  Position
    // ------------------------------------------------------------------------

    /**
     * Moves to an absolute offset from the start of the array.
     * @param offset offset of the next byte to read
     */
    public void seek(int offset) {
        // No bounds check here: an offset outside the array, negative or past the end, throws only
        // when the next read uses it.
        position = offset;
    }

    // ------------------------------------------------------------------------
    //  Reading
    // ------------------------------------------------------------------------

    /** Reads one signed byte. */
    public byte readByte() {
        return data[position++];
    }

    /** Reads one byte as a value from 0 to 255. */
    public int readUnsignedByte() {
        return data[position++] & 0xFF;
    }

    /** Reads a signed 16-bit value. */
    public short readShort() {
        // The cast keeps the low 16 bits as two's complement, so bytes 0xFF, 0xFE give -2 here but
        // 65534 from readUnsignedShort.
        return (short) readUnsignedShort();
    }

    /** Reads an unsigned 16-bit value (0 to 65535). */
    public int readUnsignedShort() {
        int high = data[position++] & 0xFF;
        int low  = data[position++] & 0xFF;
        // Example: bytes 0x12, 0x34 give 0x1234 = 4660.
        return (high << 8) | low;
    }

    /** Reads a signed 32-bit value. */
    public int readInt() {
        int high = readUnsignedShort();
        int low  = readUnsignedShort();
        // Both halves are 0 to 65535, so no masking is needed; shifting the first half by 16 puts
        // its top bit in the sign, so a first half of 0x8000 gives a negative int.
        return (high << 16) | low;
    }

    /** Reads a signed 64-bit value. */
    public long readLong() {
        long high = readInt();
        // The low half is masked so its sign does not fill the upper 32 bits, while the high half
        // keeps its sign; ints -1 and 1 give 0xFFFFFFFF00000001.
        long low  = readInt() & 0xFFFFFFFFL;
        return (high << 32) | low;
    }

    // ------------------------------------------------------------------------
    //  Release
    // ------------------------------------------------------------------------

    /** Drops the reference to the array; the reader must not be used afterwards. */
    public void close() {
        data = null;
        // Any read after this throws NullPointerException, because data is now null.
        position = 0;
    }
}
