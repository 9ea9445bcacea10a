/*
 * Keeps the player's party: the hero ids in team, the Unit objects mirrored from them in members,
 * money, and two bags kept as parallel id and count arrays. load reads the start party once and
 * then reset rebuilds the live state through join and the bag adders, so reset can be called again
 * later. join, leave and setMember reorder team and then always rebuild members. The first
 * teamSize entries are the active team of at most three, and the rest are reserves. write and read
 * store the same fields in the same order, followed by every Unit.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Party – the player's party: members, team, money and the equipment and item bags.
 *
 * members[0..memberCount) are Unit.all[team[i]], the team (at most 3) first.
 */
public class Party {

    /** The party of the running game. */
    public static Party current;

    /**
     * Always rebuilt from team by rebuildMembers, never edited in place.
     */
    public Unit[] members = new Unit[0];
    public int memberCount;
    public int teamSize;
    /**
     * Holds memberCount ids; positions below teamSize are the active team.
     */
    public short[] team = new short[0];     // hero ids, in member order
    public int money;
    public int level;                       // party level, for reward scaling

    /* ================== Bags: ids with their counts ================== */
    public short[] equipIds = new short[0];
    public short[] equipCounts = new short[0];
    public short[] itemIds = new short[0];
    public short[] itemCounts = new short[0];

    // Start values read by load, restored by reset
    private short[] startTeam = new short[0];
    private int startTeamSize;
    private int startMoney;
    private short[] startEquips = new short[0];     // id, count pairs
    private short[] startItems = new short[0];      // id, count pairs

    public Party() {
        // The newest Party becomes the shared current one.
        current = this;
    }

    /**
     * Reads the start party from data.bin: s32 money, s16 teamSize, s16 count + hero ids,
     * s16 count + equipment (s16 id, s16 count) pairs, s16 count + item (s16 id, s16 count) pairs.
     * An IOException ends reading silently.
     */
    public void load(DataInputStream in) {
        try {
            startMoney = in.readInt();
            startTeamSize = in.readShort();
            startTeam = readIds(in);
            startEquips = readPairs(in);
            startItems = readPairs(in);
        } catch (IOException ex) {
        }
        // Runs even after a read error, building the party from whatever start values were read.
        reset();
    }

    /** Back to the start party, bags and money. */
    public void reset() {
        money = startMoney;
        // join needs an empty team, because it skips ids already present.
        team = new short[0];
        memberCount = 0;
        teamSize = 0;
        for (int i = 0; i < startTeam.length; i++) {
            join(startTeam[i]);
        }
        // join fills the team up to three, so this shrinks it back to the start size. For example,
        // startTeamSize 1 with three start heroes gives teamSize 1.
        teamSize = Math.min(startTeamSize, memberCount);
        equipIds = new short[0];
        equipCounts = new short[0];
        for (int i = 0; i < startEquips.length; i += 2) {
            addEquipments(startEquips[i], startEquips[i + 1]);
        }
        itemIds = new short[0];
        itemCounts = new short[0];
        for (int i = 0; i < startItems.length; i += 2) {
            addItems(startItems[i], startItems[i + 1]);
        }
    }

    /* ================== Team ================== */
    /** Puts a hero in a team slot; slot == teamSize adds it to the team. */
    public void setMember(int slot, int heroId) {
        // A hero not yet in the party joins first, which may already put it in the team.
        int pos = indexOf(team, memberCount, heroId);
        if (pos < 0) {
            join(heroId);
            pos = indexOf(team, memberCount, heroId);
        }
        // Any slot past the team means the next free slot, and the team grows if it has fewer than
        // three.
        if (slot >= teamSize) {
            slot = teamSize;
            if (teamSize < 3) {
                teamSize++;
            }
        }
        // Only a full team reaches this. The hero then takes the last team slot: team {1,2,3,4},
        // teamSize 3 and setMember(3, 4) swap slots 2 and 3, giving {1,2,4,3}.
        if (pos >= teamSize && teamSize > 0 && slot == teamSize) {
            slot = teamSize - 1;
        }
        short swap = team[slot];
        team[slot] = team[pos];
        team[pos] = swap;
        rebuildMembers();
    }

    /** A hero joins the party, into the team when it has room. */
    public void join(int heroId) {
        // A hero already in the party is not added twice.
        if (indexOf(team, memberCount, heroId) >= 0) {
            return;
        }
        short[] ids = new short[memberCount + 1];
        System.arraycopy(team, 0, ids, 0, memberCount);
        ids[memberCount] = (short) heroId;
        team = ids;
        memberCount++;
        if (teamSize < 3) {
            // The new member takes the first reserve position.
            short swap = team[teamSize];
            team[teamSize] = team[memberCount - 1];
            team[memberCount - 1] = swap;
            teamSize++;
        }
        rebuildMembers();
    }

    /** A hero leaves the party. */
    public void leave(int heroId) {
        int pos = indexOf(team, memberCount, heroId);
        if (pos < 0) {
            return;
        }
        short[] ids = new short[memberCount - 1];
        System.arraycopy(team, 0, ids, 0, pos);
        System.arraycopy(team, pos + 1, ids, pos, memberCount - pos - 1);
        team = ids;
        memberCount--;
        // Only a team member shrinks the team. Team {1,2,3,4}, teamSize 3, then leave(2): {1,3,4}
        // with teamSize 2, and 4 stays a reserve.
        if (pos < teamSize) {
            teamSize--;
        }
        rebuildMembers();
    }

    private void rebuildMembers() {
        members = new Unit[memberCount];
        for (int i = 0; i < memberCount; i++) {
            // Every id in team must index Unit.all.
            members[i] = Unit.all[team[i]];
        }
    }

    /* ================== Bags ================== */
    public void addEquipments(int id, short n) {
        // A new id gets a zero count at the end of both arrays, so ids and counts stay paired by
        // index.
        int pos = indexOf(equipIds, equipIds.length, id);
        if (pos < 0) {
            equipIds = append(equipIds, id);
            equipCounts = append(equipCounts, 0);
            pos = equipIds.length - 1;
        }
        equipCounts[pos] += n;
    }

    public void giveEquipment(int id) {
        addEquipments(id, (short) 1);
    }

    public void removeEquipment(int id) {
        int pos = indexOf(equipIds, equipIds.length, id);
        if (pos < 0) {
            return;
        }
        // Takes one away, and at zero drops the entry from both arrays together.
        if (--equipCounts[pos] <= 0) {
            equipIds = removeAt(equipIds, pos);
            equipCounts = removeAt(equipCounts, pos);
        }
    }

    public void addItems(int id, short n) {
        int pos = indexOf(itemIds, itemIds.length, id);
        if (pos < 0) {
            itemIds = append(itemIds, id);
            itemCounts = append(itemCounts, 0);
            pos = itemIds.length - 1;
        }
        itemCounts[pos] += n;
    }

    public void removeItem(int id) {
        int pos = indexOf(itemIds, itemIds.length, id);
        if (pos < 0) {
            return;
        }
        if (--itemCounts[pos] <= 0) {
            itemIds = removeAt(itemIds, pos);
            itemCounts = removeAt(itemCounts, pos);
        }
    }

    /** How many more of an id the bag takes (99 at most): listMode 0 equipment, else items. */
    public int roomFor(int id, int listMode) {
        short[] ids = listMode == 0 ? equipIds : itemIds;
        short[] counts = listMode == 0 ? equipCounts : itemCounts;
        int pos = indexOf(ids, ids.length, id);
        // An id not held has the full 99 of room; holding 95 leaves 4.
        return pos < 0 ? 99 : 99 - counts[pos];
    }

    /**
     * A defeated enemy's reward: its money, doubled while the paid double money is on
     * (MathUtil.moneyBonusState 2). Its experience comes through Unit.experienceFor.
     */
    public void handleDefeat(Sprite target) {
        money += MathUtil.moneyBonusState == 2 ? target.money * 2 : target.money;
    }

    /* ================== Save ================== */
    public void write(DataOutputStream out) throws Exception {
        out.writeInt(money);
        // Written as a byte, and read back as a byte by read.
        out.writeByte(teamSize);
        writeIds(out, team);
        writeIds(out, equipIds);
        writeIds(out, equipCounts);
        writeIds(out, itemIds);
        writeIds(out, itemCounts);
        // Every Unit is saved, party member or not, in Unit.all order.
        for (int i = 0; i < Unit.all.length; i++) {
            Unit.all[i].save(out);
        }
    }

    public void read(DataInputStream in) throws Exception {
        money = in.readInt();
        // Must mirror write field for field, or every later value is read out of place.
        int size = in.readByte();
        team = readIds(in);
        // memberCount comes from the stored team length.
        memberCount = team.length;
        teamSize = size;
        equipIds = readIds(in);
        equipCounts = readIds(in);
        itemIds = readIds(in);
        itemCounts = readIds(in);
        for (int i = 0; i < Unit.all.length; i++) {
            Unit.all[i].load(in);
        }
        // members is rebuilt only after the Units are loaded.
        rebuildMembers();
    }

    /* ================== Helpers ================== */
    private static short[] readIds(DataInputStream in) throws IOException {
        short[] ids = new short[in.readShort()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = in.readShort();
        }
        return ids;
    }

    private static short[] readPairs(DataInputStream in) throws IOException {
        // The count is of pairs, so the array is twice as long and holds id, count, id, count.
        short[] pairs = new short[in.readShort() * 2];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = in.readShort();
        }
        return pairs;
    }

    private static void writeIds(DataOutputStream out, short[] ids) throws IOException {
        out.writeShort(ids.length);
        for (int i = 0; i < ids.length; i++) {
            out.writeShort(ids[i]);
        }
    }

    /**
     * length lets team be searched only up to memberCount.
     */
    private static int indexOf(short[] ids, int length, int id) {
        for (int i = 0; i < length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private static short[] append(short[] src, int value) {
        short[] dst = new short[src.length + 1];
        System.arraycopy(src, 0, dst, 0, src.length);
        dst[src.length] = (short) value;
        return dst;
    }

    private static short[] removeAt(short[] src, int pos) {
        short[] dst = new short[src.length - 1];
        System.arraycopy(src, 0, dst, 0, pos);
        System.arraycopy(src, pos + 1, dst, pos, src.length - pos - 1);
        return dst;
    }
}
