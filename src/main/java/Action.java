/*
 * Holds one row of the action table: the inherited Goods fields followed by four short values.
 * read calls Goods.read first, so the stream must give the parent block before category,
 * targetCount, hpPercent and hpAmount. copyFrom copies the parent's fields the same way before
 * reading the Action-only ones.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Action – a consumable or a skill book (category 1). The table is read from data.bin.
 *
 * The Item block's rawStats are what an item adds to the user's current values ([5] is HP, for
 * Entity.applyAction; [0] is the damage of a thrown item, [0] to [4] the raise of a buff);
 * hpPercent and hpAmount restore energy (Unit.applyAction).
 */
public class Action extends Goods {

    public static Action[] all = new Action[0];

    public int category;        // 1 = skill book, teaching ItemTable entry id - 42
    public int targetCount;     // members hit when target is 1
    public int hpPercent;       // restores this percentage of maxEnergy to energy
    public int hpAmount;

    public void copyFrom(Item src) {
        super.copyFrom(src);
        // src must really be an Action, or this cast throws ClassCastException.
        Action a = (Action) src;
        category = a.category;
        targetCount = a.targetCount;
        hpPercent = a.hpPercent;
        hpAmount = a.hpAmount;
    }

    /** Reads the Goods block, then s16 category, targetCount, hpPercent, hpAmount. */
    public void read(DataInputStream in) {
        super.read(in);
        // Each readShort is sign-extended into the int field. An IOException partway through
        // leaves the fields not yet read at their earlier values.
        try {
            category = in.readShort();
            targetCount = in.readShort();
            hpPercent = in.readShort();
            hpAmount = in.readShort();
        } catch (IOException ex) {
        }
    }
}
