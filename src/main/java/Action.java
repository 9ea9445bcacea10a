import java.io.DataInputStream;
import java.io.IOException;

/**
 * Action – a consumable or a skill book (category 1). The table is read from data.bin.
 */
public class Action extends Goods {

    public static Action[] all = new Action[0];

    public int category;        // 1 = skill book, teaching ItemTable entry id - 42
    public int targetCount;     // members hit when target is 1
    public int hpPercent;       // restores this percentage of maxHp to attackPower
    public int hpAmount;

    public void copyFrom(Item src) {
        super.copyFrom(src);
        Action a = (Action) src;
        category = a.category;
        targetCount = a.targetCount;
        hpPercent = a.hpPercent;
        hpAmount = a.hpAmount;
    }

    /** Reads the Goods block, then s16 category, targetCount, hpPercent, hpAmount. */
    public void read(DataInputStream in) {
        super.read(in);
        try {
            // TODO: Game data: /data.bin, the data classes, new game, continue and saving
            category = in.readShort();
            targetCount = in.readShort();
            hpPercent = in.readShort();
            hpAmount = in.readShort();
        } catch (IOException ex) {
        }
    }
}
