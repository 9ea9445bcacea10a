/*
 * Holds enemies: a static table read from data.bin, with each battle slot working on its own copy.
 * Besides the Entity data, each enemy carries the money it is worth when defeated. Its turn picks
 * a random hero from the queue and attacks it.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Sprite – an enemy. The table is read from data.bin; every battle slot gets a copy().
 */
public class Sprite extends Entity {

    public static Sprite[] all = new Sprite[0];

    /** Money the party gets when this enemy is defeated (Party.handleDefeat). */
    public int money;

    public void copyFrom(Item src) {
        super.copyFrom(src);
        money = ((Sprite) src).money;
    }

    /** Reads the Entity block and s16 money, and starts at full values. */
    public void read(DataInputStream in) {
        super.read(in);
        try {
            money = in.readShort();
        } catch (IOException ex) {
        }
        resetStats();
        // A read enemy starts at full values with no hits counted.
        clearHitCount();
    }

    /** The enemy's own turn: it attacks a hero of the queue, picked at random. */
    public void takeTurn(Party party, ActionQueue actionQueue) {
        if (!alive || actionQueue.size == 0) {
            return;
        }
        int pick = MathUtil.randomInt(0, actionQueue.size - 1);
        Entity target = actionQueue.items[pick];
        // The pick is swapped to the front because attack acts on items[0].
        actionQueue.items[pick] = actionQueue.items[0];
        actionQueue.items[0] = target;
        attack(party, actionQueue);
    }
}
