/*
 * Checks the game's save data and the rules of the party's bag and of the heroes on one running
 * MIDlet, with tests run in name order. The first tests go through the title: Continue on a store
 * holding only unlocks, New game after dirtying every field, then save and Continue with the
 * memory cleared in between. Each checks that a field can only hold its value if it came from the
 * store or from the reset. The later tests call Party and Unit methods directly and put back what
 * they change. Those tests start from the heroes and party left by test c.
 */
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * Game data (src/tools/java/DataFile.java has the id table): Continue on an empty store, New
 * game, saving and Continue, then the rules of the bag and the heroes, on one running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DataTest {

    /**
     * Set in the first test and shared with the ones after it.
     */
    static GameController game;

    @BeforeClass
    public static void start() throws Exception {
        // Only starts the MIDlet; the first test walks it to the cover menu itself.
        GameHarness.start();
    }

    /** Back to the title through loading, as the system menu's return does, then Continue. */
    static void restartAndContinue() throws Exception {
        // State 1 goes back through loading to the title, state 13; DOWN then selects Continue
        // (entry 1).
        game.setMenuState(1);
        GameHarness.waitForState(13);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("map loading", () -> GameController.menuState == 2 || GameController.menuState == 3);
    }

    /** Every hero as a new game leaves it: its own default gear and skills, full, no experience. */
    static void assertFreshHeroes() {
        // Runs over every hero, not only those in the team, since a new game must reset them all.
        for (Unit hero : Unit.all) {
            assertArrayEquals(hero.defaultEquipment, hero.equipIds);
            // The arrays must be equal but not the same object, or a later equip or learn would
            // change the defaults the next reset copies.
            assertNotSame(hero.defaultEquipment, hero.equipIds);
            assertArrayEquals(hero.defaultSkills, hero.learnedIds);
            assertNotSame(hero.defaultSkills, hero.learnedIds);
            assertEquals(hero.baseLevel, hero.level);
            assertEquals(0, hero.experience);
            // A zero maximum would make the next check pass even with nothing restored.
            assertTrue(hero.maxStats[5] > 0);
            assertEquals(hero.maxStats[5], hero.currentStats[5]);
            assertEquals(hero.maxEnergy, hero.energy);
        }
        // The worn weapon's attack is in the maxima: 李羽诚 30 + 木剑 10.
        assertEquals(40, Unit.all[0].maxStats[0]);
    }

    static void assertStartParty() {
        Party party = Party.current;
        // The party a new game starts with: 1000 money, four members, a team of one led by member
        // 0.
        assertEquals(1000, party.money);
        assertEquals(4, party.memberCount);
        assertEquals(1, party.teamSize);
        assertEquals(0, party.team[0]);
        assertEquals(2, party.equipCounts[0]);
        assertEquals(5, party.itemCounts[0]);
    }

    /** A store with unlocks but no progress (saveRecord(2) pads an empty record 1). */
    @Test
    public void a_continueWithoutProgressStartsANewGameWithTheUnlocks() throws Exception {
        GameHarness.toCoverMenu(false);
        game = GameController.instance;
        Unit.all[3].unlocked = true;
        // Record 2 is written with hero 3 unlocked, then the flag is cleared in memory and
        // mapIndex set to 9. Continue must end on map 5, the start, with hero 3 unlocked again, so
        // the unlock could only have come from the store.
        game.saveRecord(2);
        Unit.all[3].unlocked = false;
        game.mapIndex = 9;
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("map loading", () -> GameController.menuState == 2 || GameController.menuState == 3);
        assertEquals(5, game.mapIndex);
        assertFreshHeroes();
        assertStartParty();
        assertTrue(Unit.all[3].unlocked);
    }

    @Test
    public void b_newGameResetsAndReadsTheUnlocks() throws Exception {
        // Every field a new game resets is changed first, so each check below shows a reset and
        // not a value left over.
        Unit hero = Unit.all[0];
        hero.advance(2);
        hero.experience = 70;
        hero.equipAt(0, -1);
        hero.learn(1);
        Party.current.money = 5;
        Party.current.setMember(1, 2);
        game.mapIndex = 7;
        game.chapterProgress = 3;
        ((boolean[]) GameHarness.get(GameController.class, "storyCleared"))[1] = true;
        // The save holds hero 1 locked and memory holds it unlocked; New game must read back
        // false. Hero 3's unlock from the test before is in this save too.
        Unit.all[1].unlocked = false;
        game.saveRecord(2);
        Unit.all[1].unlocked = true;
        game.setMenuState(1);
        GameHarness.waitForState(13);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("map loading", () -> GameController.menuState == 2 || GameController.menuState == 3);
        assertEquals(5, game.mapIndex);
        assertEquals(0, game.chapterProgress);
        assertFalse(((boolean[]) GameHarness.get(GameController.class, "storyCleared"))[1]);
        assertFreshHeroes();
        assertStartParty();
        assertFalse(Unit.all[1].unlocked);
        assertTrue(Unit.all[3].unlocked);
    }

    @Test
    public void c_savedProgressAndUnlocksReadBackOnContinue() throws Exception {
        Party party = Party.current;
        Unit hero = Unit.all[1];
        hero.advance(3);
        hero.experience = 123;
        hero.equipAt(1, 31);
        hero.learn(7);
        party.money = 4321;
        party.setMember(1, 1);
        party.addItems(5, (short) 4);
        game.mapIndex = 6;
        game.chapterProgress = 2;
        Unit.all[2].unlocked = true;
        GameController.flyUnlocked = true;
        // Both records get the same checks below.
        game.saveRecord(1);
        game.saveRecord(2);
        RecordStore store = RecordStore.openRecordStore("temp", false);
        for (int id = 1; id <= 2; id++) {
            byte[] record = store.getRecord(id);
            // The last 4 bytes hold a checksum of all the bytes before them. The mask reads that
            // int as unsigned 32 bits, as it is compared with the value MathUtil.checksum returns.
            int n = record.length - 4;
            assertEquals(MathUtil.checksum(record, 0, n),
                    MathUtil.toInt(record[n], record[n + 1], record[n + 2], record[n + 3]) & 0xffffffffL);
        }
        store.closeRecordStore();
        // Copies are taken before the reset, which changes the live arrays.
        int[] equip = hero.equipIds.clone();
        int[] skills = hero.learnedIds.clone();
        int[] maxStats = hero.maxStats.clone();
        short[] team = party.team.clone();
        short[] items = party.itemIds.clone();
        short[] counts = party.itemCounts.clone();
        short[] equipIds = party.equipIds.clone();

        // Memory is cleared or set to other values, so after Continue every matching field must
        // have been read from the store.
        party.reset();
        hero.advance(-3);
        hero.experience = 0;
        game.mapIndex = 5;
        Unit.all[2].unlocked = false;
        GameController.flyUnlocked = false;
        restartAndContinue();

        assertEquals(6, game.mapIndex);
        assertEquals(2, game.chapterProgress);
        assertEquals(4321, party.money);
        assertEquals(2, party.teamSize);
        assertArrayEquals(team, party.team);
        assertArrayEquals(equipIds, party.equipIds);
        assertArrayEquals(items, party.itemIds);
        assertArrayEquals(counts, party.itemCounts);
        // Level 4: hero 1 was at its base level 1 after the new game, and advance(3) raised it by
        // 3.
        assertEquals(4, hero.level);
        assertEquals(123, hero.experience);
        assertArrayEquals(equip, hero.equipIds);
        assertArrayEquals(skills, hero.learnedIds);
        assertArrayEquals(maxStats, hero.maxStats);
        assertTrue(Unit.all[2].unlocked);
        assertTrue(GameController.flyUnlocked);
    }

    @Test
    public void d_bagCountsAddAndRemove() {
        Party gameParty = Party.current;
        // The game's party is kept and put back at the end, so whatever creating a Party does to
        // Party.current, the later tests act on the game's party.
        Party party = new Party();
        party.addItems(3, (short) 2);
        party.addItems(3, (short) 5);
        party.addItems(8, (short) 1);
        assertArrayEquals(new short[]{3, 8}, party.itemIds);
        // Counts of one id merge, 2 + 5 = 7, and new ids are added in order.
        assertArrayEquals(new short[]{7, 1}, party.itemCounts);
        // The second argument picks the list: in the item list id 3 has 99 - 7 = 92 room left; in
        // the equipment list, where it is absent, it has 99.
        assertEquals(92, party.roomFor(3, 1));
        assertEquals(99, party.roomFor(3, 0));
        party.removeItem(8);
        // The second removal of 8 leaves the arrays as they are, since the first took its last one
        // and dropped the entry.
        party.removeItem(8);
        party.removeItem(3);
        assertArrayEquals(new short[]{3}, party.itemIds);
        assertArrayEquals(new short[]{6}, party.itemCounts);
        party.giveEquipment(40);
        party.addEquipments(40, (short) 2);
        party.removeEquipment(40);
        // 1 given plus 2 added is 3, so one removal leaves 2; two more empty the arrays.
        assertArrayEquals(new short[]{2}, party.equipCounts);
        party.removeEquipment(40);
        party.removeEquipment(40);
        assertEquals(0, party.equipIds.length);
        Party.current = gameParty;
    }

    @Test
    public void e_equipAndUnequipThroughTheStore() {
        Party party = Party.current;
        Unit hero = Unit.all[0];
        // At the start hero 0 wears 28 in slot 1.
        assertEquals(28, hero.equipIds[1]);
        party.giveEquipment(140);
        int room = party.roomFor(28, 0);
        int defence = hero.maxStats[1];
        // List row 1 is 夜行衣 (140, 防御 20): it leaves the bag and 布袍 (28, 防御 6) goes back.
        hero.setEquipment(1, 1, new short[]{140});
        assertEquals(140, hero.equipIds[1]);
        assertEquals(defence + 14, hero.maxStats[1]);
        assertEquals(99, party.roomFor(140, 0));
        assertEquals(room - 1, party.roomFor(28, 0));
        // Row 0 takes it off.
        hero.setEquipment(1, 0, new short[]{140});
        assertEquals(-1, hero.equipIds[1]);
        assertEquals(defence - 6, hero.maxStats[1]);
        assertEquals(98, party.roomFor(140, 0));
        // Taking off 布袍 (生命 +40) lowers the maximum, and the current HP with it.
        hero.equipAt(1, 28);
        // HP is set to full first, so the check shows the current value follows the maximum down.
        hero.currentStats[5] = hero.maxStats[5];
        hero.equipAt(1, -1);
        assertEquals(hero.maxStats[5], hero.currentStats[5]);
        // Gear 28 is worn again, so the hero ends as this test found him.
        hero.equipAt(1, 28);
    }

    @Test
    public void f_levelChangesGrowAndShrinkTheStats() {
        Unit hero = Unit.all[2];
        int level = hero.level;
        int attack = hero.rawStats[0];
        int energy = hero.maxEnergy;
        // For this hero each level adds 5 attack and 3 energy: 4 levels add 20 and 12.
        hero.advance(4);
        assertEquals(level + 4, hero.level);
        assertEquals(attack + 4 * 5, hero.rawStats[0]);
        assertEquals(energy + 4 * 3, hero.maxEnergy);
        // A copy grows as its original does.
        Unit copy = (Unit) hero.copy();
        // The copy starts 4 levels up, so 4 more put its energy 8 × 3 above the start.
        copy.advance(4);
        assertEquals(energy + 8 * 3, copy.maxEnergy);
        hero.advance(-4);
        assertEquals(level, hero.level);
        assertEquals(attack, hero.rawStats[0]);
        assertEquals(energy, hero.maxEnergy);
    }

    @Test
    public void g_useItemCodes() {
        Unit hero = Unit.all[0];
        // advance(1 - level) brings the hero to level 1 whatever level he had; he knows only skill
        // 0.
        hero.advance(1 - hero.level);
        hero.learnedIds = new int[]{0};
        hero.alive = true;
        hero.energy = 0;
        // Result 0 is success: item 6 gives 20 energy. Item 11 at full energy still returns 0, and
        // the energy stays at its maximum.
        assertEquals(0, hero.useItem(Action.all[6]));
        assertEquals(20, hero.energy);
        hero.energy = hero.maxEnergy;
        assertEquals(0, hero.useItem(Action.all[11]));
        assertEquals(hero.maxEnergy, hero.energy);
        // Books 42 + entry: 43 is the next level, 42 already known, 44 needs level 3.
        assertEquals(3, hero.useItem(Action.all[44]));
        assertEquals(0, hero.useItem(Action.all[43]));
        assertArrayEquals(new int[]{1}, hero.learnedIds);
        assertEquals(2, hero.useItem(Action.all[42]));
        // Five levels up, level 6: item 45 returns 1 and item 55 still returns 3.
        hero.advance(5);
        assertEquals(1, hero.useItem(Action.all[45]));
        assertEquals(3, hero.useItem(Action.all[55]));
        int attack = hero.maxStats[0];
        // 金刚体 opens a new group and, being passive, rebuilds the maxima at once (+5%).
        assertEquals(5, hero.useItem(Action.all[66]));
        assertArrayEquals(new int[]{1, 24}, hero.learnedIds);
        // The gain is 5% of the raw attack in integer division: for a raw 40 that is 40 × 5 / 100
        // = 2.
        assertEquals(attack + hero.rawStats[0] * 5 / 100, hero.maxStats[0]);
        // A dead hero gets 4 from any item, and alive is set back after the check.
        hero.alive = false;
        assertEquals(4, hero.useItem(Action.all[43]));
        assertEquals(4, hero.useItem(Action.all[0]));
        hero.alive = true;
    }
}
