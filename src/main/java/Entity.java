/*
 * Models a battler's numbers through a fight. read loads its fields after Item's block; resetStats
 * copies the raw values into the maxima and clearHitCount copies the maxima into the current
 * values, so the two are called in that order to start fresh. The fight methods change current HP
 * (index 5) and record a popup in flags and lastChange. damageAgainst computes a normal attack,
 * takeDamage and heal apply amounts, and updateState turns a battler with no HP into a defeated
 * one; attack, applyTurn and applyAction each call updateState right after damage.
 */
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
    /**
     * Only updateState clears it; once false, addBonus, applyTurn and applyAction leave this
     * battler unchanged.
     */
    public boolean alive = true;
    public boolean active;      // still fighting; the battle marker is shown
    public int flags;           // popup flags (0x2, 0x8, 0x40, 0x80)
    public int lastChange;      // number shown in the popup

    /* ================== Learned ItemTable entry ids ================== */
    public int[] learnedIds = new int[0];

    /* ================== Current values and their maxima ([5] = HP) ================== */
    public int[] currentStats = new int[6];
    /**
     * Besides HP at [5], damageAgainst reads [0] as attack, [1] as defence (halved), [3] as
     * critical chance and [4] as dodge chance, both in hundredths of a percent.
     */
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
        // Every array goes through copyOf, and the Position below is made fresh rather than taken
        // from the source.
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
        // Item's block was read first, so these fields must follow it in the file in this order;
        // an IOException midway leaves the remaining fields as they were, with nothing reported.
        try {
            kind = in.readShort();
            imagePath = in.readUTF();
            imageId = in.readShort();
            baseLevel = in.readShort();
            // A freshly read battler starts at its base level.
            level = baseLevel;
            experience = in.readInt();
            learnedIds = readShorts(in);
        } catch (IOException ex) {
        }
    }

    /** Restore the current values to their maxima. */
    public void clearHitCount() {
        // Copies from the maxima, so resetStats must run first when the maxima themselves need
        // rebuilding.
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

    /* ================== Fights ================== */
    /*
     * Popup flags (ItemPanel.layoutSlots, buildCountIcon): set by the rules below, cleared by Battle
     * before each action. HEALED, ENERGY and BUFFED show '+', the others '-'; DODGED shows its
     * fixed word instead of a number.
     */
    public static final int HIT = 0x1;
    public static final int DODGED = 0x2;
    public static final int CRITICAL = 0x4;
    public static final int HEALED = 0x8;
    public static final int ENERGY = 0x40;
    public static final int BUFFED = 0x80;

    /**
     * Apply an ItemTable entry's restoring values: bonuses[0] HP and bonuses[1] percent of the
     * maximum HP (Unit.addBonus adds energy, 杀气 and speed first). A defeated battler gets no HP.
     */
    public void addBonus(ItemTable itemTable) {
        if (alive) {
            // Integer division: bonuses {50, 10} with a maximum HP of 345 heal 50 + 3450 / 100 =
            // 84, and heal caps the result at the maximum.
            heal(itemTable.bonuses[0] + maxStats[5] * itemTable.bonuses[1] / 100);
        }
    }

    /**
     * A skill lands on this battler with the power getSkillInfo gave its user ([4]): power above 0
     * is damage, less half this battler's 防御 and at least 1. A skill that only restores has power
     * 0 and works through addBonus (and Unit's own part).
     */
    public void applyTurn(ItemTable itemTable, int power) {
        if (power > 0 && alive) {
            // Example: power 40 against maxStats[1] of 30 deals 40 - 15 = 25; power 10 against 30
            // still deals 1.
            takeDamage(Math.max(1, power - maxStats[1] / 2));
            updateState();
        }
    }

    /**
     * An item used on this battler in a fight, with its popup: applyAction's effect, then a buff
     * (target 4) raises 攻击 to 闪避 by rawStats[0..4] for the rest of the fight (Battle rebuilds the
     * heroes' maxima afterwards). ENERGY marks an item that restores energy, whose change
     * Unit.applyBuff shows.
     */
    public void applyBuff(Action action) {
        // A defeated battler (result 4) gets neither the ENERGY mark nor the buff.
        if (applyAction(action) != 0) {
            return;
        }
        if (action.hpPercent != 0 || action.hpAmount != 0) {
            flags |= ENERGY;
        }
        if (action.target == 4) {
            // Counting down from 4 leaves lastChange holding the lowest raised index, since that
            // one is assigned last.
            for (int i = 4; i >= 0; i--) {
                maxStats[i] += action.rawStats[i];
                if (action.rawStats[i] != 0) {
                    // The popup shows the first raised stat; 暴击 and 闪避 in percent.
                    lastChange = i >= 3 ? action.rawStats[i] / 100 : action.rawStats[i];
                }
            }
            // Set for every target 4 item, even when all of rawStats[0..4] are 0.
            flags |= BUFFED;
        }
    }

    /**
     * An item used on this battler: a thrown one (target 3) deals rawStats[0] damage, any other
     * restores rawStats[5] HP (Unit.applyAction adds the energy of hpPercent and hpAmount).
     * Returns 0, or 4 when this battler is defeated.
     */
    public int applyAction(Action action) {
        if (!alive) {
            return 4;
        }
        if (action.target == 3) {
            // A thrown item's damage is taken as it stands: no defence, dodge or critical roll.
            takeDamage(action.rawStats[0]);
            updateState();
        } else {
            // heal caps HP at the maximum and marks HEALED only if HP actually rises.
            heal(action.rawStats[5]);
        }
        return 0;
    }

    /**
     * Damage of a normal attack by this battler: 攻击 less half the target's 防御, at least 1, taken
     * at random from 90 to 110 percent. The target dodges by its 闪避 chance (DODGED, no damage); a
     * critical hit by this battler's 暴击 chance (CRITICAL) doubles it. Both chances are in
     * hundredths of a percent.
     */
    public int damageAgainst(Entity target) {
        // The dodge roll comes first, so a dodged attack never rolls for a critical; a dodge
        // chance of 1000 means 10 percent.
        if (MathUtil.randomInt(0, 9999) < target.maxStats[4]) {
            target.flags |= DODGED;
            return 0;
        }
        // Example: attack 50 against defence 20 gives 50 - 10 = 40, and a roll of 105 gives 40 *
        // 105 / 100 = 42; the multiply comes before the divide.
        int damage = Math.max(1, maxStats[0] - target.maxStats[1] / 2) * MathUtil.randomInt(90, 110) / 100;
        if (MathUtil.randomInt(0, 9999) < maxStats[3]) {
            target.flags |= CRITICAL;
            damage *= 2;
        }
        // Scaling can still give 0, as 1 * 95 / 100 = 0 does, so the result is raised back to 1.
        return Math.max(1, damage);
    }

    /** Loses amount HP, down to 0, shown as a '-' popup. */
    public void takeDamage(int amount) {
        // lastChange is the requested amount, not what was lost: 30 damage at 10 HP leaves 0 but
        // shows -30.
        currentStats[5] = MathUtil.clamp(currentStats[5] - amount, 0, maxStats[5]);
        flags |= HIT;
        lastChange = -amount;
    }

    /** After damage: a battler left with no HP is defeated and leaves the fight. */
    public void updateState() {
        // HP cannot fall below 0 after takeDamage's clamp; active is cleared too, so the battle
        // marker goes with it.
        if (currentStats[5] <= 0) {
            alive = false;
            active = false;
        }
    }

    /** Raises HP by amount, up to the maximum; a rise shows as a '+' popup. */
    private void heal(int amount) {
        int before = currentStats[5];
        currentStats[5] = MathUtil.clamp(before + amount, 0, maxStats[5]);
        if (currentStats[5] != before) {
            flags |= HEALED;
            // Unlike takeDamage, this is the actual rise: healing 50 at 90 of 100 HP shows +10.
            lastChange = currentStats[5] - before;
        }
    }

    /**
     * What a skill entry does when this battler uses it: [0] the side it aims at (0 one foe, 1 one
     * ally), [1] what it costs (ItemTable.mode: 0 energy, 1 杀气), [2] the cost (deltas[2] or
     * deltas[4], which hold it negative), [3] the percent of HP it restores (bonuses[1]), [4] its
     * power for applyTurn: rawStats[0] plus this battler's 攻击, or 0 for a skill that only restores.
     */
    public int[] getSkillInfo(ItemTable itemTable) {
        int[] info = new int[5];
        // Only an entry with rawStats[0] above 0 deals damage; any other aims at one ally (info[0]
        // = 1) with power 0.
        if (itemTable.rawStats[0] > 0) {
            info[4] = itemTable.rawStats[0] + maxStats[0];
        } else {
            info[0] = 1;
        }
        info[1] = itemTable.mode;
        // Costs are stored negative, so the sign is flipped, and a positive delta gives cost 0;
        // mode 1 with deltas[4] = -20 gives 20.
        info[2] = Math.max(0, -itemTable.deltas[itemTable.mode == 0 ? 2 : 4]);
        info[3] = itemTable.bonuses[1];
        return info;
    }

    /** Codes of the target panel's digit strip: HP as now/max ('0'-'9' are 0-9, '/' is 10). */
    public int[] getIconCodes() {
        String text = currentStats[5] + "/" + maxStats[5];
        int[] codes = new int[text.length()];
        for (int i = 0; i < codes.length; i++) {
            char c = text.charAt(i);
            // Example: 45 of 120 HP gives "45/120", which becomes {4, 5, 10, 1, 2, 0}.
            codes[i] = c == '/' ? 10 : c - '0';
        }
        return codes;
    }

    /**
     * A normal attack on the head of the queue; a defeated target leaves the queue. Unit.attack
     * adds the party's rewards.
     */
    public void attack(Party party, ActionQueue actionQueue) {
        if (actionQueue.size > 0) {
            // Only the head of the queue is attacked, and it is removed at once when the hit
            // defeats it.
            Entity target = actionQueue.items[0];
            target.takeDamage(damageAgainst(target));
            target.updateState();
            if (!target.alive) {
                actionQueue.remove(0);
            }
        }
    }

    /**
     * The battler's own turn against the queue of its targets. The player picks the heroes' turns
     * and Sprite gives the enemies theirs, so a plain battler does nothing.
     */
    public void takeTurn(Party party, ActionQueue actionQueue) {
    }
}
