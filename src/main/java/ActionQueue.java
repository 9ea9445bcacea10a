/*
 * Serves two roles. It is a stage, whose enemies are read as Sprite.all indexes, and a reusable
 * queue of battlers that Battle fills before a turn. read sizes enemies to match enemyIds but
 * leaves every slot null for the caller to fill. remove keeps the first size slots packed.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * ActionQueue – a stage (enemy formation, read from data.bin) and the queue of battlers a
 * turn works through.
 */
public class ActionQueue {

    public static ActionQueue[] all = new ActionQueue[0];

    /* ================== Stage ================== */
    public short[] enemyIds = new short[0];     // Sprite.all indexes
    public Sprite[] enemies = new Sprite[0];    // fresh copies, filled before a battle

    /* ================== Queue ================== */
    public int size;
    public Entity[] items = new Entity[0];

    /** Reads s16 count and count s16 Sprite.all indexes. An IOException ends reading silently. */
    public void read(DataInputStream in) {
        try {
            enemyIds = new short[in.readShort()];
            for (int i = 0; i < enemyIds.length; i++) {
                enemyIds[i] = in.readShort();
            }
            enemies = new Sprite[enemyIds.length];
        } catch (IOException ex) {
        }
    }

    /** Removes the entry at index; the later entries move up. */
    public void remove(int index) {
        if (index < 0 || index >= size) {
            return;
        }
        // Example: size 4, remove(1) copies items[2..3] into items[1..2]. Slot 3 is then cleared
        // so no stale reference stays past size.
        System.arraycopy(items, index + 1, items, index, size - index - 1);
        size--;
        items[size] = null;
    }
}
