import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Unit – a character with levels, learned entries and equipment.
 *
 * Extends Entity with:
 *   - Base values and per-level growth
 *   - Current values clamped to their maxima
 *   - Equipment slots
 *   - Learned ItemTable entries
 */
public class Unit extends Entity {

    /* ================== Base values ================== */
    public int baseEnergy;
    public int baseRage;
    public int gender;
    public int maxLevel;
    public int growth;          // per-level growth of baseEnergy

    /* ================== Per-level growth of each raw stat ================== */
    public int[] statBonuses;

    /* ================= Current values and their maxima ================= */
    public int energy;
    public int rage;
    public int speed;
    /**
     * maxEnergy caps energy, maxRage caps rage, and exp caps speed. clampStats and the
     * restore methods keep each of these pairs within bounds.
     */
    public int maxEnergy;
    public int maxRage;
    public int exp;

    /* ================= Equipment slots ================= */
    public int[] equipIds;      // equipped ItemTemplate ids (-1 = empty)
    public int gainedExperience;    // accumulated from defeated targets

    /* ================= Loaded data ================= */
    public Image[]  portraits;
    public int[]    skillLevels;
    public String   name;

    // Global unit roster
    public static Unit[] all = new Unit[0];
    /**
     * Set by read when kind is 0 or 1.
     */
    public boolean unlocked = false;

    public static final short[][] SPAWN_TABLE = {
        {  0x90, 0x65 }, // 144, 101
        {  0x97, 0x7B }, // 151, 123
        {  0x9E, 0x91 }  // 158, 145
    };

    public int savedHp     = 0;
    public int savedEnergy = 0;

    // Copies of the values that read loads
    public int[] defaultSkills = null;      // copy of learnedIds
    public int[] defaultEquipment = null;   // copy of equipIds

    // ------------------------------------------------------------------------
    //  Constructor – initialise all arrays to safe defaults
    // ------------------------------------------------------------------------
    public Unit() {

        baseEnergy  = 0;
        baseRage    = 0;
        gender      = 0;
        maxLevel    = 0;
        growth      = 0;
        statBonuses = new int[6];
        energy = 0;
        rage = 0;
        speed        = 0;
        maxEnergy = 0;
        maxRage = 0;
        exp   = 0;
        equipIds = new int[5];      // default 5 equipment slots
        gainedExperience = 0;
        portraits = new Image[0];
        skillLevels = new int[0];
        name = "";
        unlocked = false;
        savedHp = 0;
        savedEnergy = 0;
        defaultSkills = null;
        defaultEquipment = null;
    }

    // ------------------------------------------------------------------------
    //  Copies stats and equipment from another Unit.
    // ------------------------------------------------------------------------
    public void copyFrom(Item src) {
        super.copyFrom(src);        // copy base fields
        // Throws ClassCastException unless src is a Unit.
        Unit u = (Unit) src;

        baseEnergy  = u.baseEnergy;
        baseRage    = u.baseRage;
        maxLevel    = u.maxLevel;
        gender      = u.gender;
        growth      = u.growth;
        // Copies into this unit's existing array, so only this.statBonuses.length values are taken
        // from the source.
        MathUtil.arraycopy(u.statBonuses, 0, this.statBonuses, 0, this.statBonuses.length);

        energy = u.energy;
        rage = u.rage;
        speed        = u.speed;
        maxEnergy = u.maxEnergy;
        maxRage = u.maxRage;
        exp   = u.exp;

        // Fresh arrays, so this unit and the source never share equipment or skill level arrays.
        this.equipIds = new int[u.equipIds.length];
        MathUtil.arraycopy(u.equipIds, 0, this.equipIds, 0, this.equipIds.length);

        this.skillLevels = new int[u.skillLevels.length];
        MathUtil.arraycopy(u.skillLevels, 0, this.skillLevels, 0, this.skillLevels.length);

        this.name = u.name;
    }

    // ------------------------------------------------------------------------
    //  Combat
    // ------------------------------------------------------------------------
    /** Reset hit count. */
    public void clearHitCount() {
        gainedExperience = 0;
    }

    /** Reset current values to their maxima and clear the hit count. */
    public void revive() {
        super.clearHitCount();           // Entity's version, not this class's override
        energy = maxEnergy;
        speed = exp;
        gainedExperience = 0;
    }

    // ------------------------------------------------------------------------
    //  Learning
    // ------------------------------------------------------------------------
    /**
     * Tries to learn the given ItemTable entry. Entries come in groups of 6.
     * Result codes:
     *   0 → next entry of an already learned group, upgraded
     *   1 → a later entry of a learned group; earlier ones are missing
     *   2 → already learned this or a better entry of the group
     *   3 → level too low, or not learnable
     *   5 → first entry of a new group, added
     *
     * @param itemId ItemTable entry id
     * @return result code
     */
    public int learn(int itemId) {
        // Groups are id / 6, so ids 12 to 17 form group 2. With 13 learned, 14 returns 0, 12 or 13
        // return 2, and 15 returns 1.
        for (int i = 0; i < learnedIds.length; i++) {
            if (level < GameData.requiredLevels[itemId]) {
                return 3;   // not enough level
            }
            // Check if itemId belongs to the same group as entry i
            if (itemId / 6 == learnedIds[i] / 6) {
                // Same group – only allow the next entry
                if (itemId == learnedIds[i] + 1) {
                    // The entry replaces its predecessor in the same slot, so each group holds one
                    // learned slot.
                    setLearnedId(i, itemId);
                    // An entry of level 1 rebuilds the maxima at once through advance(0).
                    if (ItemTable.all[itemId].level == 1) {
                        advance(0);
                    }
                    return 0;
                }
                if (itemId <= learnedIds[i]) {
                    return 2;
                }
                return 1;
            }
        }
        // New group – only its first entry can be learned
        if (itemId % 6 == 0 && level >= GameData.requiredLevels[itemId]) {
            // Only a group's first entry, such as 18, can open a group; it takes a new slot at the
            // end.
            appendLearnedId(itemId);
            if (ItemTable.all[itemId].level == 1) {
                advance(0);
            }
            return 5;
        }
        return 3;
    }

    /** Applies the entry's bonus unless its level is 0. */
    private void applyLearnedEntry(ItemTable itemTable) {
        // Entries of level 0 add nothing.
        if (itemTable.level == 0) return;
        applyEquipmentBonus(itemTable);
    }

    /** Add an ItemTable entry's bonuses to the unit's maxima. */
    public void applyEquipmentBonus(ItemTable itemTable) {
        // Add percentage‑based bonuses
        maxStats[0] += rawStats[0] * itemTable.primaryPercent / 100;
        // Each bonus is multiplied before the integer division: rawStats 45 at 10 percent adds 4.
        maxStats[1] += rawStats[1] * itemTable.primaryPercent / 100;
        maxStats[2] += rawStats[2] * itemTable.stat2Percent / 100;
        maxStats[5] += rawStats[5] * itemTable.stat5Percent / 100;
        this.maxEnergy += baseEnergy * itemTable.hpPercent / 100;
        // The flat amount is divided by 100, so an hpAmount of 250 adds 2.
        this.maxEnergy += itemTable.hpAmount / 100;

        // Add flat bonuses
        for (int i = 0; i < maxStats.length; i++) {
            maxStats[i] += itemTable.rawStats[i];
        }
        for (int i = 0; i < maxSubStats.length; i++) {
            maxSubStats[i] += itemTable.rawSubStats[i];
        }
        // maxSubStats[2] must be non-zero here, or this throws ArithmeticException.
        maxSubStats[1] = rawSubStats[1] + maxStats[2] / maxSubStats[2];

        for (int i = 0; i < maxStatMatrix.length; i++) {
            // The last column of each matrix row gets no bonus.
            for (int j = 0; j < maxStatMatrix[i].length - 1; j++) {
                maxStatMatrix[i][j] += itemTable.rawStatMatrix[i][j];
            }
        }

        exp += itemTable.expBonus;
    }

    /** Add an equipped ItemTemplate's bonuses to the unit's maxima. */
    private void applySkill(ItemTemplate equipment) {
        // Unlike ItemTable bonuses, these multipliers are whole factors, not percentages.
        maxStats[5] += rawStats[5] * equipment.stat5Multiplier;
        this.maxEnergy += baseEnergy * equipment.hpMultiplier;
        this.maxEnergy += equipment.hpAmount;
        for (int i = 0; i < maxStats.length; i++) {
            maxStats[i] += equipment.rawStats[i];
        }
        for (int i = 0; i < maxSubStats.length; i++) {
            maxSubStats[i] += equipment.rawSubStats[i];
        }
        maxSubStats[1] = rawSubStats[1] + maxStats[2] / maxSubStats[2];
        for (int i = 0; i < maxStatMatrix.length; i++) {
            for (int j = 0; j < maxStatMatrix[i].length - 1; j++) {
                maxStatMatrix[i][j] += equipment.rawStatMatrix[i][j];
            }
        }
    }

    /**
     * Attacks the first target in the queue; a defeated target is handed to the
     * party, its value added to gainedExperience and removed from the queue.
     */
    public void attack(Party party, ActionQueue actionQueue) {
        if (actionQueue.size > 0) {
            // Only the head of the queue is attacked. A target that survives stays at the head for
            // the next call.
            Sprite target = (Sprite) actionQueue.items[0];
            target.takeDamage(damageAgainst(target));
            target.updateState();

            if (!target.alive) {   // target defeated
                party.handleDefeat(target);
                gainedExperience += experienceFor(party.level, target);
                actionQueue.remove(0);          // action consumed
            }
        }
    }

    /** Value of a defeated target, scaled by its level relative to sourceLevel. */
    public static int experienceFor(int sourceLevel, Entity target) {
        int levelDiff = target.level - sourceLevel;
        // A higher-level target is worth more and a lower-level one less. With experience 100, a
        // level difference of 2 and a levelDiffPercent of 10, the value is 100 + 100 * 2 * 10 /
        // 100 = 120 before the clamp.
        int reward = target.experience + target.experience * levelDiff * MathUtil.levelDiffPercent / 100;
        reward = MathUtil.clamp(reward, 0, target.experience * MathUtil.rewardCap);
        return reward * MathUtil.rewardRate / 5;
    }

    // ------------------------------------------------------------------------
    //  Learned entry management
    // ------------------------------------------------------------------------
    /** Append a new entry id to the learned list. */
    public void appendLearnedId(int itemId) {
        // The array grows by exactly one each call, and each call copies every existing id.
        int[] newArray = new int[learnedIds.length + 1];
        MathUtil.arraycopy(learnedIds, 0, newArray, 0, learnedIds.length);
        newArray[learnedIds.length] = itemId;
        learnedIds = null;
        learnedIds = newArray;
        newArray = null;
    }

    /** Replace the learned entry at a given position. */
    public void setLearnedId(int slot, int itemId) {
        // slot must be an existing index of learnedIds.
        learnedIds[slot] = itemId;
    }

    /** Does nothing for units. */
    public void takeTurn(Party party, ActionQueue actionQueue) {
    }

    // ------------------------------------------------------------------------
    //  Stat management
    // ------------------------------------------------------------------------
    /** Reset maxima to their base values. */
    public void resetStats() {
        super.resetStats();
        // The maxima restart from the base values, so the bonuses that advance applies next are
        // not stacked on an earlier rebuild.
        maxEnergy = baseEnergy;
        maxRage = baseRage;
        exp   = maxLevel;
    }

    /**
     * Change the unit's level, growing raw stats and baseEnergy accordingly.
     */
    public void setLevel(int newLevel) {
        for (int i = 0; i < rawStats.length; i++) {
            // Only the level difference is applied, so the level can go down too. Going from 3 to
            // 5 with a bonus of 2 adds 4.
            rawStats[i] += statBonuses[i] * (newLevel - level);
        }
        baseEnergy += (newLevel - level) * growth;
        // The level is updated last because both growth steps above use the old level.
        level = newLevel;
    }

    /** Apply an ItemTable entry's restoring values to the current values. */
    public void addBonus(ItemTable itemTable) {
        int[] bonuses = itemTable.bonuses;
        // The percentage is taken of the maximum: maxEnergy 200 with bonus 25 adds 50. The value is
        // clamped before and after the flat part.
        energy += bonuses[3] * maxEnergy / 100;
        energy  = MathUtil.clamp(energy, 0, maxEnergy);
        energy += bonuses[2];
        energy  = MathUtil.clamp(energy, 0, maxEnergy);

        rage += bonuses[5] * maxRage / 100;
        rage  = MathUtil.clamp(rage, 0, maxRage);
        rage += bonuses[4];
        rage  = MathUtil.clamp(rage, 0, maxRage);

        // speed is not clamped here; clampStats bounds it by exp.
        speed += bonuses[6];

        super.addBonus(itemTable);
    }

    /** Apply an ItemTable entry; if the unit is alive, also restore its current values. */
    public void applyTurn(ItemTable itemTable, int param) {
        super.applyTurn(itemTable, param);
        // A unit that is not alive gets only the base class effect.
        if (!alive) return;

        energy += this.maxEnergy * itemTable.hpPercent / 100;
        energy  = MathUtil.clamp(energy, 0, this.maxEnergy);
        energy += itemTable.hpAmount;
        energy  = MathUtil.clamp(energy, 0, this.maxEnergy);

        rage += maxRage * itemTable.mpPercent / 100;
        rage  = MathUtil.clamp(rage, 0, maxRage);
        rage += itemTable.mpAmount;
        rage  = MathUtil.clamp(rage, 0, maxRage);
    }

    /**
     * Apply a buff action.
     * With flag 0x40 set, the change of energy is recorded.
     */
    public void applyBuff(Action action) {
        int oldEnergy = energy;
        super.applyBuff(action);
        if ((flags & ENERGY) != 0) {
            lastChange = energy - oldEnergy;
        }
    }

    /**
     * Apply generic action effect to the unit.
     * Returns error code (0 = ok, 4 = not alive).
     */
    public int applyAction(Action action) {
        int errCode = super.applyAction(action);
        if (errCode != 0) return errCode;
        // A non-zero code from the base class is returned unchanged, before the alive check.
        if (!alive) return 4;

        energy += maxEnergy * action.hpPercent / 100;
        energy  = MathUtil.clamp(energy, 0, maxEnergy);
        energy += action.hpAmount;
        energy  = MathUtil.clamp(energy, 0, maxEnergy);

        return 0;
    }

    /**
     * Use an Action from the bag. A skill book (category 1) teaches ItemTable entry id - 42
     * and returns the learn code; anything else returns the applyAction code.
     * Returns 4 when the unit is not alive.
     */
    public int useItem(Action action) {
        if (!alive) return 4;
        if (action.category == 1) {
            return learn(action.id - 42);
        }
        return applyAction(action);
    }

    // ------------------------------------------------------------------------
    //  Load (raw stream) – unit definition data
    // ------------------------------------------------------------------------
    /** Reads a unit‑specific block of data from the stream. */
    public void read(DataInputStream in) {
        super.read(in);
        // An IOException ends reading silently. Fields after the point of failure keep their
        // earlier values.
        try {
            // Field order follows the stream, read after the base class block.
            baseEnergy  = in.readShort();
            baseRage    = in.readShort();
            gender      = in.readShort();
            maxLevel    = in.readShort();
            growth      = in.readShort();

            statBonuses = new int[in.readShort()];
            for (int i = 0; i < statBonuses.length; i++) {
                statBonuses[i] = in.readShort();
            }

            equipIds = new int[in.readShort()];
            for (int i = 0; i < equipIds.length; i++) {
                equipIds[i] = in.readShort();
            }

            // Keep copies of the initial learned ids and equipment
            defaultSkills = null;
            // learnedIds here are the values super.read has just read.
            defaultSkills = new int[learnedIds.length];
            MathUtil.arraycopy(learnedIds, 0, defaultSkills, 0, learnedIds.length);
            defaultEquipment = null;
            defaultEquipment = new int[equipIds.length];
            MathUtil.arraycopy(equipIds, 0, defaultEquipment, 0, equipIds.length);

            name = in.readUTF();

            if (kind == 0 || kind == 1) {
                unlocked = true;
            }
        } catch (IOException ex) {
        }
    }

    // ------------------------------------------------------------------------
    //  Stat clamping – ensures current stats never exceed their maxima
    // ------------------------------------------------------------------------
    /** Clamp all stat groups (current vs maximum). */
    public void clampStats() {
        for (int i = 0; i < currentStats.length; i++) {
            currentStats[i] = MathUtil.clamp(currentStats[i], 0, maxStats[i]);
        }
        for (int i = 0; i < subStats.length; i++) {
            subStats[i] = MathUtil.clamp(subStats[i], 0, maxSubStats[i]);
        }
        for (int i = 0; i < statMatrix.length; i++) {
            for (int j = 0; j < statMatrix[i].length; j++) {
                statMatrix[i][j] = MathUtil.clamp(statMatrix[i][j], 0, maxStatMatrix[i][j]);
            }
        }
        energy       = MathUtil.clamp(energy, 0, maxEnergy);
        rage         = MathUtil.clamp(rage, 0, maxRage);
        speed        = MathUtil.clamp(speed,        0, exp);
    }

    /** Reset current values to their maxima, rage to 0. */
    public void resetAll() {
        super.clearHitCount();           // Entity's version, not this class's override
        energy       = maxEnergy;
        rage         = 0;
        speed        = exp;
    }

    // ------------------------------------------------------------------------
    //  Advancement / equipment assignment
    // ------------------------------------------------------------------------
    /**
     * Raise the level and rebuild the maxima from base values, equipment and learned entries.
     * @param levelIncrease 0 → just reapply equipment and learned entries
     *                     otherwise → change level by that amount
     */
    public void advance(int levelIncrease) {
        if (levelIncrease != 0) {
            setLevel(level + levelIncrease);
        }
        // Equipment bonuses are applied first, then learned entries.
        resetStats();
        // maxSubStats[2] must be non-zero here.
        maxSubStats[1] += maxStats[2] / maxSubStats[2];

        // Re‑apply equipment bonuses
        for (int i = 0; i < equipIds.length; i++) {
            // Slots holding -1 are skipped.
            if (equipIds[i] != -1) {
                applySkill(ItemTemplate.all[equipIds[i]]);
            }
        }
        // Re‑apply learned entries
        for (int i = 0; i < learnedIds.length; i++) {
            applyLearnedEntry(ItemTable.all[learnedIds[i]]);
        }
    }

    /** Equip entry itemIndex-1 of the list in a slot, or clear the slot when itemIndex is 0. */
    public void setEquipment(int slot, int itemIndex, short[] spellList) {
        short spellId = -1;
        if (itemIndex != 0) {
            // itemIndex is 1-based into spellList; 0 clears the slot.
            spellId = spellList[itemIndex - 1];
        }
        equipAt(slot, spellId);
    }

    /**
     * Equip (or unequip) an item in a slot.
     * @param slot  slot index 0..equipIds.length-1
     * @param spellId  item ID (or -1 for empty)
     */
    public void equipAt(int slot, int spellId) {
        // Return old item if any
        if (equipIds[slot] != -1) {
            // The old item goes back to the battle's store before the new one is taken.
            Party.current.giveEquipment(equipIds[slot]);
        }
        // Take new item if any
        if (spellId != -1) {
            Party.current.removeEquipment(spellId);
        }
        equipIds[slot] = spellId;
        // The maxima are rebuilt first, then the current values are clamped to them.
        advance(0);   // refresh stats
        clampStats(); // ensure current values don't exceed new maxes
    }

    // ------------------------------------------------------------------------
    //  Save / load (full state)
    // ------------------------------------------------------------------------
    /** Load unit state from a stream. */
    public void load(DataInputStream in) throws Exception {
        // Counts are read as signed bytes, so each list must hold at most 127 ids to round-trip
        // through save.
        int count = in.readByte();
        equipIds = new int[count];
        for (int i = 0; i < count; i++) {
            equipIds[i] = in.readShort();
        }

        count = in.readByte();
        learnedIds = new int[count];
        for (int i = 0; i < count; i++) {
            learnedIds[i] = in.readShort();
        }

        // Start from the base level, then advance to the saved level
        setLevel(baseLevel);
        advance(in.readByte() - baseLevel);
        // resetAll fills the current values before the saved rage overrides one of them.
        resetAll();

        rage = in.readShort();
        experience   = in.readInt();
        alive        = true;
    }

    /** Save unit state to a stream. */
    public void save(DataOutputStream out) throws Exception {
        // The order here must match load: equipment, learned ids, level byte, rage short,
        // experience int.
        out.writeByte(equipIds.length);
        for (int i = 0; i < equipIds.length; i++) {
            out.writeShort(equipIds[i]);
        }

        out.writeByte(learnedIds.length);
        for (int i = 0; i < learnedIds.length; i++) {
            out.writeShort(learnedIds[i]);
        }

        out.writeByte(level);
        out.writeShort(rage);
        out.writeInt(experience);
    }
}
