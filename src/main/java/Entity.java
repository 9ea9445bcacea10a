import java.io.DataInputStream;
import java.io.IOException;

/**
 * Entity – a battler: the base of Unit (hero) and Sprite (enemy).
 *
 * Holds the level, the current values and their maxima, learned ItemTable entries and the
 * state the battle screen draws.
 */
public class Entity extends Item {

    /** Screen position of a battler. */
    public static class Position {
        public int x;
        public int y;
    }

    public int kind;
    public int level;
    public int baseLevel;
    public int experience;
    public int index;           // position in its group, shown 1-based
    public boolean alive = true;
    public boolean active;      // still fighting; the battle marker is shown
    public int flags;           // popup flags (0x2, 0x8, 0x40, 0x80)
    public int lastChange;      // number shown in the popup

    /* ================== Learned ItemTable entry ids ================== */
    public int[] learnedIds = new int[0];

    /* ================== Current values and their maxima ([5] = HP) ================== */
    public int[] currentStats = new int[6];
    public int[] maxStats = new int[6];
    public int[] subStats = new int[3];
    public int[] maxSubStats = new int[3];
    public int[][] statMatrix = new int[0][];
    public int[][] maxStatMatrix = new int[0][];

    /* ================== Drawing ================== */
    public String imagePath = "";
    public int imageId;
    public Position position = new Position();
    public int spriteWidth;
    public int spriteHeight;

    public void copyFrom(Item src) {
        super.copyFrom(src);
        Entity e = (Entity) src;
        kind = e.kind;
        level = e.level;
        baseLevel = e.baseLevel;
        experience = e.experience;
        index = e.index;
        alive = e.alive;
        active = e.active;
        flags = e.flags;
        lastChange = e.lastChange;
        learnedIds = copyOf(e.learnedIds);
        currentStats = copyOf(e.currentStats);
        maxStats = copyOf(e.maxStats);
        subStats = copyOf(e.subStats);
        maxSubStats = copyOf(e.maxSubStats);
        statMatrix = copyOf(e.statMatrix);
        maxStatMatrix = copyOf(e.maxStatMatrix);
        imagePath = e.imagePath;
        imageId = e.imageId;
        position = new Position();
        position.x = e.position.x;
        position.y = e.position.y;
        spriteWidth = e.spriteWidth;
        spriteHeight = e.spriteHeight;
    }

    /**
     * Reads the Item block, then s16 kind, UTF imagePath, s16 imageId, s16 baseLevel (also the
     * level), s32 experience and the list of learned ids. An IOException ends reading silently.
     */
    public void read(DataInputStream in) {
        super.read(in);
        try {
            // TODO: Game data: /data.bin, the data classes, new game, continue and saving
            kind = in.readShort();
            imagePath = in.readUTF();
            imageId = in.readShort();
            baseLevel = in.readShort();
            level = baseLevel;
            experience = in.readInt();
            learnedIds = readShorts(in);
        } catch (IOException ex) {
        }
    }

    /** Restore the current values to their maxima. */
    public void clearHitCount() {
        currentStats = copyOf(maxStats);
        subStats = copyOf(maxSubStats);
        statMatrix = copyOf(maxStatMatrix);
    }

    /** Reset the maxima to the raw values. */
    public void resetStats() {
        maxStats = copyOf(rawStats);
        maxSubStats = copyOf(rawSubStats);
        maxStatMatrix = copyOf(rawStatMatrix);
    }

    /** Apply an ItemTable entry's restoring values. */
    public void addBonus(ItemTable itemTable) {
        // TODO: Battles
    }

    /** Apply an ItemTable entry used as a skill; param is its cost. */
    public void applyTurn(ItemTable itemTable, int param) {
        // TODO: Battles
    }

    /** Apply a buff action. */
    public void applyBuff(Action action) {
        // TODO: Battles
    }

    /** Apply an action; 0 = ok, other codes are errors. */
    public int applyAction(Action action) {
        // TODO: Battles
        return 0;
    }

    /** Damage this battler deals to target. */
    public int damageAgainst(Entity target) {
        // TODO: Battles
        return 0;
    }

    /** Info of a skill entry for this battler; [4] is its cost. */
    public int[] getSkillInfo(ItemTable itemTable) {
        // TODO: Battles
        return new int[5];
    }

    /** Status icon codes shown in the target panel. */
    public int[] getIconCodes() {
        // TODO: Battles
        return new int[0];
    }

    /** One battle turn against the queue of targets. */
    public void attack(Battle2 battle, ActionQueue actionQueue) {
        // TODO: Battles
    }

    /** A turn without an attack. */
    public void idle(Battle2 battle, ActionQueue actionQueue) {
        // TODO: Battles
    }
}
