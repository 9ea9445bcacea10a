/*
 * Base record for the data tables: an id, a name, a description and three raw stat arrays, read
 * from a stream in a fixed order. Subclasses extend read and copyFrom by calling the super method
 * first and then handling their own fields, so the stream layout is the base block followed by
 * each subclass's block. copy makes a fresh object of the runtime class through its no-argument
 * constructor and fills it through copyFrom, so every subclass's copyFrom must cover its own
 * fields.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Item – base record of every data table (goods, skill entries, battlers).
 *
 * Holds the id, the name and description, and the raw stat arrays that equipment and skill
 * entries add to a battler's maxima.
 */
public class Item {

    public int id;
    public String name = "";
    public String description = "";

    /* ================== Raw stats (bonuses for goods and entries, base values for battlers) ================== */
    public int[] rawStats = new int[6];
    public int[] rawSubStats = new int[3];
    /**
     * Starts with no rows; read replaces it with the rows found in the stream.
     */
    public int[][] rawStatMatrix = new int[0][];

    /** Returns a new record of the same class with this record's values. */
    public Item copy() {
        Item item;
        try {
            // Needs a public no-argument constructor; if the instance cannot be made, a plain Item
            // is used and only the base fields are copied.
            item = (Item) getClass().newInstance();
        } catch (Exception ex) {
            item = new Item();
        }
        item.copyFrom(this);
        return item;
    }

    /** Copies the values of src; arrays are copied, never shared. */
    public void copyFrom(Item src) {
        id = src.id;
        name = src.name;
        description = src.description;
        // Deep copies keep changes to a copy's stats from reaching the table record it came from.
        rawStats = copyOf(src.rawStats);
        rawSubStats = copyOf(src.rawSubStats);
        rawStatMatrix = copyOf(src.rawStatMatrix);
    }

    /**
     * Reads the record from data.bin: s16 id, UTF name, UTF description, then rawStats,
     * rawSubStats (s16 count + s16 values each) and rawStatMatrix (s16 rows, each row as a list).
     * An IOException ends reading silently.
     */
    public void read(DataInputStream in) {
        // An IOException keeps the fields read so far and leaves the rest as they were; a subclass
        // read then goes on with the same stream.
        try {
            id = in.readShort();
            name = in.readUTF();
            description = in.readUTF();
            rawStats = readShorts(in);
            rawSubStats = readShorts(in);
            // Each row carries its own count, so rows may differ in length.
            rawStatMatrix = new int[in.readShort()][];
            for (int i = 0; i < rawStatMatrix.length; i++) {
                rawStatMatrix[i] = readShorts(in);
            }
        } catch (IOException ex) {
        }
    }

    /** Reads s16 count followed by count s16 values. */
    protected static int[] readShorts(DataInputStream in) throws IOException {
        // A count of 0 gives an empty array and reads nothing more.
        int[] values = new int[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    protected static int[] copyOf(int[] src) {
        // null stays null, so a record without an array copies as one without.
        if (src == null) {
            return null;
        }
        int[] dst = new int[src.length];
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }

    protected static int[][] copyOf(int[][] src) {
        if (src == null) {
            return null;
        }
        int[][] dst = new int[src.length][];
        for (int i = 0; i < src.length; i++) {
            dst[i] = copyOf(src[i]);
        }
        return dst;
    }
}
