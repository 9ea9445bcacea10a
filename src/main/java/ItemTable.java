/*
 * Skill-entry record that extends the base Item with a level, an icon, percentage and flat
 * bonuses, a restore list, a cost list and two texts. read and copyFrom each handle the base block
 * first and then these fields in declaration order, so the data layout must follow that order. The
 * static all array holds the loaded table and is empty until it is filled.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * ItemTable – a learnable skill entry. Entries come in groups of 6 (id / 6 is the group,
 * id % 6 + 1 the level shown). The table is read from data.bin.
 */
public class ItemTable extends Item {

    /**
     * With groups of 6, entry id 13 belongs to group 2 and shows as level 2 (13 % 6 + 1).
     */
    public static ItemTable[] all = new ItemTable[0];

    public int level;           // 0 gives no bonus, 1 rebuilds the maxima at once when learned
    public int icon;            // icon frame of the skill grid

    /* ================== Percentage and flat bonuses (Unit.applyEquipmentBonus, applyTurn) ================== */
    public int primaryPercent;
    public int stat2Percent;
    public int stat5Percent;
    public int hpPercent;
    public int hpAmount;
    public int mpPercent;
    public int mpAmount;
    public int expBonus;
    /**
     * What the entry restores on its target: HP flat, HP percent, energy flat, energy percent,
     * 杀气 flat, 杀气 percent, speed. Unit.addBonus takes indices 2..6.
     */
    public int[] bonuses = new int[7];

    public int mode;            // ItemPanel.showSkillCost: 0 shows |deltas[2]|, else |deltas[4]|
    /** Change to the user, in the order of bonuses (0..4); costs are negative. */
    public int[] deltas = new int[5];

    public String powerText = "";
    public String conditionText = "";

    /** Icon index of the entry. */
    public int iconIndex() {
        return icon;
    }

    public void copyFrom(Item src) {
        super.copyFrom(src);
        // The cast throws ClassCastException unless src is an ItemTable, after the base fields
        // have already been copied.
        ItemTable t = (ItemTable) src;
        level = t.level;
        icon = t.icon;
        primaryPercent = t.primaryPercent;
        stat2Percent = t.stat2Percent;
        stat5Percent = t.stat5Percent;
        hpPercent = t.hpPercent;
        hpAmount = t.hpAmount;
        mpPercent = t.mpPercent;
        mpAmount = t.mpAmount;
        expBonus = t.expBonus;
        // The two arrays are copied, not shared, as in the base class.
        bonuses = copyOf(t.bonuses);
        mode = t.mode;
        deltas = copyOf(t.deltas);
        powerText = t.powerText;
        conditionText = t.conditionText;
    }

    /**
     * Reads the Item block, then s16 level, icon, primaryPercent, stat2Percent, stat5Percent, hpPercent,
     * hpAmount, mpPercent, mpAmount, expBonus, mode, the lists bonuses and deltas, and UTF
     * powerText, conditionText.
     */
    public void read(DataInputStream in) {
        // The base block comes first in the stream; if it stopped at the end of the data, these
        // reads meet the same end and stop too.
        super.read(in);
        try {
            level = in.readShort();
            icon = in.readShort();
            primaryPercent = in.readShort();
            stat2Percent = in.readShort();
            stat5Percent = in.readShort();
            hpPercent = in.readShort();
            hpAmount = in.readShort();
            mpPercent = in.readShort();
            mpAmount = in.readShort();
            expBonus = in.readShort();
            mode = in.readShort();
            // Each list carries its own count, so bonuses and deltas may end up shorter or longer
            // than the default 7 and 5 entries.
            bonuses = readShorts(in);
            deltas = readShorts(in);
            powerText = in.readUTF();
            conditionText = in.readUTF();
        } catch (IOException ex) {
        }
    }
}
