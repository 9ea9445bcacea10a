/*
 * Equipment record built on Goods: after the Goods block it reads and copies the equip rule (slot,
 * gender, owner, minimum level), a seventh compared value and three whole-factor bonuses, all as
 * s16 values in declaration order. The static all array holds the loaded table and is empty until
 * it is filled.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * ItemTemplate – an equipment record. The table is read from data.bin.
 */
public class ItemTemplate extends Goods {

    public static ItemTemplate[] all = new ItemTemplate[0];

    /* ================== Equip rule ================== */
    public int slot;            // equipment slot the item goes into
    public int gender;          // 2 = anyone, else must equal the hero's gender
    public int owner;           // 4 = anyone, else must equal the hero's kind
    public int minLevel;

    public int extra;           // 7th value compared by ItemPanel.showDiff
    /* ================== Whole-factor bonuses (Unit.applySkill) ================== */
    public int stat5Multiplier;
    public int hpMultiplier;
    public int hpAmount;

    public void copyFrom(Item src) {
        super.copyFrom(src);
        // Throws ClassCastException unless src is an ItemTemplate; the Goods fields are already
        // copied by then.
        ItemTemplate t = (ItemTemplate) src;
        slot = t.slot;
        gender = t.gender;
        owner = t.owner;
        minLevel = t.minLevel;
        extra = t.extra;
        stat5Multiplier = t.stat5Multiplier;
        hpMultiplier = t.hpMultiplier;
        hpAmount = t.hpAmount;
    }

    /** Reads the Goods block, then s16 slot, gender, owner, minLevel, extra, stat5Multiplier, hpMultiplier, hpAmount. */
    public void read(DataInputStream in) {
        // Goods.read runs first, so these eight shorts follow the Goods block in the stream.
        super.read(in);
        try {
            slot = in.readShort();
            gender = in.readShort();
            owner = in.readShort();
            minLevel = in.readShort();
            extra = in.readShort();
            stat5Multiplier = in.readShort();
            hpMultiplier = in.readShort();
            hpAmount = in.readShort();
        } catch (IOException ex) {
        }
    }
}
