import java.io.DataInputStream;

/**
 * Sprite – an enemy. The table is read from data.bin; every battle slot gets a copy().
 */
public class Sprite extends Entity {

    public static Sprite[] all = new Sprite[0];

    /** Reads the Entity block and starts at full values. */
    public void read(DataInputStream in) {
        super.read(in);
        resetStats();
        clearHitCount();
    }

    /** Take damage. */
    public void takeDamage(int amount) {
        // TODO: Battles
    }

    /** Update alive and flags after damage. */
    public void updateState() {
        // TODO: Battles
    }
}
