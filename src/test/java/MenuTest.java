/*
 * Tests the party menu (overview, status, equipment, joining, healing, skills, chapters) and the
 * bag tabs (gear, items, books) by pressing keys on one game started once. Each test checks both
 * the panel texts and the party data they change. JUnit runs the tests in name order, a1 to a9 and
 * then b1, b2, b3, and later tests build on the bag and team that earlier ones leave: b2 sells the
 * item 30 that a3 put back in the bag, and a8's target marks show a fourth member (marked only by
 * item 18) who never receives the healing. Helpers read panels of the controller's scene by index.
 * menu() backs out to the map first, so each test can start from a fresh party menu whatever state
 * the last test left.
 */
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The party and bag menus on one running game, in order; ids as in DataFile.java. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {

    /**
     * Set once in begin(); the helpers and tests read and write the running game through these two
     * fields.
     */
    static GameController g;
    static Party p;

    @BeforeClass
    public static void begin() throws Exception {
        newGame();
        waitForState(3);
        g = GameController.instance;
        p = Party.current;
    }

    /**
     * Panel n of the ImageBank in the controller's scene field, read again on each call so that a
     * change of scene is seen.
     */
    static ItemPanel panel(int n) throws Exception { return ((ImageBank) get(g, "scene")).panels[n]; }
    static String[] texts(int n, int item) throws Exception { return panel(n).items[item].texts; }
    /**
     * notice() reads item 2 of panel 16 and tip() reads the first text of panel 27 item 1; tests
     * compare both against the game's messages.
     */
    static String notice() throws Exception { return panel(16).items[2].text; }
    static String tip() throws Exception { return texts(27, 1)[0]; }
    static int state() { return GameController.menuState; }
    /**
     * State 17 is taken as a tip on show; this waits until it ends.
     */
    static void idle() throws Exception { waitFor("the tip to end", () -> state() != 17); }

    static void keys(int... codes) throws Exception {
        for (int c : codes) {
            press(c);
        }
    }

    /** The digit strip of an item as text. */
    static String shown(int n, int item) throws Exception {
        String s = "";
        for (int d : panel(n).items[item].offsets) {
            // Offset 10 stands for the slash, so offsets {1, 2, 10, 3, 0} read "12/30".
            s += d == 10 ? "/" : "" + d;
        }
        return s;
    }

    /** To the map, then the party menu with hero id in front. */
    static void menu(int id) throws Exception {
        // Makes up to 30 rounds back to map state 3. It waits out a tip in state 17, presses FIRE
        // in state 18 and otherwise presses SOFT_RIGHT to close one level.
        for (int i = 0; i < 30 && state() != 3; i++) {
            if (state() == 17) {
                idle();
            } else {
                press(state() == 18 ? FIRE : SOFT_RIGHT);
            }
        }
        press(SOFT_RIGHT);
        assertEquals(0, g.sceneId);
        // DOWN rotates the front member. The loop has no bound, so id must belong to the party.
        while (g.partyMembers[0].id != id) {
            press(DOWN);
        }
    }

    /** Bag tab (1 gear, 2 items, 3 books), cursor on the row of id. */
    static void bag(int tab, int id) throws Exception {
        menu(0);
        // Each RIGHT moves one tab along from the party menu.
        for (int i = 0; i < tab; i++) {
            press(RIGHT);
        }
        // The cursor row is assumed to follow the array index one press at a time; id must be in
        // the tab, or the loop reads past the array's end.
        for (int i = 0; g.inventoryIds[i] != id; i++) {
            press(DOWN);
        }
    }

    /** Count of id in the bag. */
    static int count(boolean gear, int id) {
        // gear picks the equipment arrays, otherwise the item arrays. The first matching slot's
        // count is returned, or 0 when id is absent.
        short[] ids = gear ? p.equipIds : p.itemIds;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return (gear ? p.equipCounts : p.itemCounts)[i];
            }
        }
        return 0;
    }

    /** Target marks of the four members. */
    static String marks() throws Exception {
        String s = "";
        // For example, only the first two members marked gives "1100".
        for (boolean b : panel(20).getChecked(4)) {
            s += b ? 1 : 0;
        }
        return s;
    }

    @Test
    public void a1Overview() throws Exception {
        menu(0);
        assertEquals(1, panel(4).items[0].offsets[0]);
        assertEquals("" + p.money, shown(23, 1));
        for (int i = 0; i < 4; i++) {
            Unit h = g.partyMembers[i];
            // Each member's line is "经验：" followed by their experience, a slash and expTable at
            // their level.
            assertEquals("经验：" + h.experience + "/" + GameData.expTable[h.level], texts(11, 4)[i]);
        }
        Unit h = Unit.all[3];
        int level = h.level;
        // Sets hero 3's level to the last table index only while the menu is closed and reopened.
        // The level is restored before the check, because the text has already been built by then.
        h.level = GameData.expTable.length - 1;
        keys(SOFT_RIGHT, SOFT_RIGHT);
        h.level = level;
        assertEquals("秦婧涵经验值已满。", texts(11, 4)[3]);
        // DOWN, DOWN, UP leaves id 1 in front. After each press, panel 2 shows the front member's
        // kind, and panel 11's cursor row carries that member's text.
        for (int key : new int[]{DOWN, DOWN, UP}) {
            press(key);
            assertEquals(g.partyMembers[0].kind, panel(2).items[0].offsets[0]);
            assertEquals(texts(11, 4)[g.partyMembers[0].id], texts(11, 4)[panel(11).cursor[0]]);
        }
        assertEquals(1, g.partyMembers[0].id);
        press(SOFT_RIGHT);
        assertEquals(3, state());
    }

    @Test
    public void a2Status() throws Exception {
        menu(0);
        // Two FIREs open the status scene, 3.
        keys(FIRE, FIRE);
        assertEquals(3, g.sceneId);
        for (int id = 0; id < 2; id++) {
            Unit h = g.partyMembers[0];
            // Compares level, stat 5 as current/max, and max stat 0 with the three digit strips in
            // that order.
            assertEquals(h.level + " " + h.currentStats[5] + "/" + h.maxStats[5] + " " + h.maxStats[0],
                    shown(2, 4) + " " + shown(2, 2) + " " + shown(6, 0));
            // Only the second hero shown is expected to have item 113 in slot 4.
            String ring = id == 0 ? "" : ItemTemplate.all[113].name;
            assertEquals(ItemTemplate.all[h.equipIds[0]].name + ring, texts(6, 6)[0] + texts(6, 6)[4]);
            // The digit keys switch the hero; after '1' at the end, id 1 is in front.
            press('3');
        }
        press('1');
        assertEquals(1, g.partyMembers[0].id);
    }

    @Test
    public void a3Slots() throws Exception {
        menu(0);
        Unit h = g.partyMembers[0];
        // Four FIREs reach the weapon slot list, which is empty for the reasons given above.
        keys(FIRE, FIRE, FIRE, FIRE);
        // Weapons: 1 is hero 1's, 4 needs level 5; armour: 29 is for women.
        assertEquals(0, panel(8).entries.length);
        keys(SOFT_RIGHT, DOWN);
        assertEquals(ItemTemplate.all[28].description, g.descriptionText);
        press(FIRE);
        // Only the armours 30 and 31 are offered; item 28 is the one being worn.
        assertArrayEquals(new short[]{30, 31}, panel(8).entries);
        // Of the two rows, only item 30 shows a range.
        assertTrue(panel(14).items[1].hasRange);
        press(DOWN);
        assertFalse(panel(14).items[1].hasRange);
        // Defense is measured with 28 worn.
        int defense = h.maxStats[1];
        press(FIRE);
        assertEquals(30, h.equipIds[1]);
        press(FIRE);
        assertEquals(-1, h.equipIds[1]);
        assertEquals(2, count(true, 30));
        // Removing the armour lowers defense by 6, which is item 28's share. Item 30 goes back to
        // the bag, bringing its count to 2.
        assertEquals(defense - 6, h.maxStats[1]);
        keys(DOWN, DOWN, DOWN, FIRE);
        assertEquals(28, h.equipIds[1]);
        assertEquals(defense, h.maxStats[1]);
        keys(SOFT_RIGHT, SOFT_RIGHT, FIRE);
        assertEquals(ItemTemplate.all[0].description, g.descriptionText);
    }

    @Test
    public void a4Join() throws Exception {
        menu(1);
        // The first join succeeds and places id 1 at team slot 1; the same keys again get the
        // already-in-team notice.
        keys(FIRE, DOWN, DOWN, FIRE);
        assertEquals("加入战斗队列成功", notice());
        assertEquals(1, p.team[1]);
        keys(FIRE, DOWN, DOWN, FIRE);
        assertEquals("该角色已经在战斗队列中", notice());
        menu(2);
        keys(FIRE, DOWN, DOWN, FIRE);
        assertTrue(notice().startsWith("韩志聪尚不允许参加战斗"));
        // With billing unpaid, the purchase fails and hero 2 stays locked.
        press(FIRE);
        assertEquals("购买失败", tip());
        assertFalse(Unit.all[2].unlocked);
        idle();
        // Billing is set to paid inside try/finally, so later tests see it unpaid even if an
        // assertion fails.
        SmsBilling.setPaid(true);
        try {
            keys(DOWN, DOWN, FIRE, FIRE);
            assertTrue(Unit.all[2].unlocked);
            assertEquals("3 2", p.teamSize + " " + p.team[2]);
            RecordStore store = RecordStore.openRecordStore("temp", false);
            // The unlock is persisted as byte 10 of record 2 in the RMS store "temp".
            assertEquals(1, store.getRecord(2)[10]);
            store.closeRecordStore();
            menu(3);
            // The reorder screen, scene 22, moves ids 2 and 1 so that the team reads {0, 3, 2, 1}.
            keys(FIRE, DOWN, DOWN, FIRE, FIRE);
            assertEquals(22, g.sceneId);
            keys(DOWN, FIRE);
            assertArrayEquals(new short[]{0, 3, 2, 1}, p.team);
        } finally {
            SmsBilling.setPaid(false);
        }
    }

    static void heal(String text) throws Exception {
        // DOWN and FIRE retry the heal, and SOFT_RIGHT dismisses its result so that notice() holds
        // the reason.
        keys(DOWN, FIRE, SOFT_RIGHT);
        assertEquals(text, notice());
    }

    @Test
    public void a5Heal() throws Exception {
        menu(0);
        Unit h = Unit.all[0], healer = Unit.all[1];
        // Sets a low HP and just enough healer energy for one heal.
        h.currentStats[5] = 10;
        healer.energy = 25;
        keys(FIRE, DOWN, FIRE);
        assertEquals(18, state());
        // A heal restores 30% of max HP, capped at max: with max 200, 10 + 60 = 70.
        assertEquals(Math.min(10 + h.maxStats[5] * 30 / 100, h.maxStats[5]), h.currentStats[5]);
        // One heal costs 20 energy: 25 - 5.
        assertEquals(5, healer.energy);
        frames(12);
        press(FIRE);
        // 5 energy is too little for a second heal.
        heal("梓月精力值不足，无法使用。");
        healer.energy = 100;
        healer.alive = false;
        heal("梓月死亡，无法疗伤");
        healer.alive = true;
        h.alive = false;
        heal("人物死亡，无法使用");
        h.alive = true;
        p.leave(1);
        heal("林梓月不在队伍中。");
        p.join(1);
        // None of the refused heals spent any energy.
        assertEquals(100, healer.energy);
    }

    @Test
    public void a6Tabs() throws Exception {
        menu(0);
        press(RIGHT);
        ItemTemplate e = ItemTemplate.all[p.equipIds[0]];
        // Row 0 joins the icon digit, the name, the count with "个", and the sell price with "银".
        assertEquals(e.iconIndex + e.name + p.equipCounts[0] + "个" + e.sellPrice + "银",
                shown(19, 0).charAt(0) + texts(19, 1)[0] + texts(19, 2)[0] + texts(19, 3)[0]);
        press(DOWN);
        assertEquals(ItemTemplate.all[p.equipIds[1]].description, g.descriptionText);
        press(RIGHT);
        Action a = Action.all[12];
        // int + int + String adds before joining, so the digit shown at position 2 must equal
        // iconIndex + 5: iconIndex 2 shows '7'. The sum has to stay below 10 to fit one character.
        assertEquals(a.iconIndex + 5 + a.name, shown(19, 0).charAt(2) + texts(19, 1)[2]);
        press(RIGHT);
        assertEquals(Action.all[42].name, texts(19, 1)[0]);
        // Scenes met going right once and then left four times around the tab ring.
        int[] ring = {10, 42, 18, 17, 0};
        for (int i = 0; i < ring.length; i++) {
            press(i == 0 ? RIGHT : LEFT);
            assertEquals(ring[i], g.sceneId);
        }
    }

    /** Bag row of id, its first action, the targets, down times down, the action key. */
    static void use(int tab, int id, int down) throws Exception {
        bag(tab, id);
        keys(FIRE, FIRE);
        for (int i = 0; i < down; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    @Test
    public void a7EquipFromBag() throws Exception {
        // Refusals for items 1, 29 and 4 on the front member, matching the weapon and armour rules
        // in a3Slots.
        String[] tips = {"专属物品，不能使用", "性别不对", "级别不够"};
        int[] ids = {1, 29, 4};
        for (int i = 0; i < 3; i++) {
            use(1, ids[i], 0);
            assertEquals(tips[i], notice());
        }
        // On the next member down, armour 29 opens scene 43.
        use(1, 29, 1);
        assertEquals(43, g.sceneId);
        Unit h = p.members[0];
        use(1, 114, 0);
        // Equipping 114 previews +1 on the fourth stat and +10 on the seventh, labelled as shown.
        assertArrayEquals(new String[]{"+0", "+0", "+0", "+1", "+0", "+0", "+10"}, texts(40, 5));
        assertEquals("生命", texts(40, 3)[5]);
        int energy = h.maxEnergy;
        press(FIRE);
        assertEquals(114, h.equipIds[4]);
        // The +10 lands on maxEnergy, and the only 114 leaves the bag.
        assertEquals(energy + 10, h.maxEnergy);
        assertEquals(0, count(true, 114));
    }

    @Test
    public void a8UseItem() throws Exception {
        for (Unit h : p.members) {
            // At HP 1 every heal is visible in full.
            h.currentStats[5] = 1;
        }
        int[] ids = {12, 18};
        String[] marks = {"1100", "1110"};
        for (int i = 0; i < 2; i++) {
            int held = count(false, ids[i]);
            bag(2, ids[i]);
            keys(FIRE, FIRE);
            // Item 12 starts marked on two members; each DOWN moves the marks ("0110", then
            // "1010").
            assertEquals(marks[i], marks());
            for (int k = 0; i == 0 && k < 2; k++) {
                press(DOWN);
                assertEquals(k == 0 ? "0110" : "1010", marks());
            }
            press(FIRE);
            // Both uses end in state 18 and scene 18, and each takes one unit.
            assertEquals("18 18", state() + " " + g.sceneId);
            assertEquals(held - 1, count(false, ids[i]));
        }
        // 双花露 (80) healed members 0 and 2, then 百草露 (60) the whole team.
        for (int i = 0; i < 4; i++) {
            // Member 0: 1 + 80 + 60 = 141; member 1: 1 + 60 = 61; member 2: 141. Member 3, marked
            // only by item 18, stays at 1.
            assertEquals(new int[]{141, 61, 141, 1}[i], p.members[i].currentStats[5]);
        }
        bag(2, 0);
        keys(FIRE, FIRE);
        assertEquals("1000", marks());
        p.members[0].alive = false;
        press(FIRE);
        p.members[0].alive = true;
        // A dead target refuses item 0 and keeps all 5 units; when the tip ends, the bag scene is
        // 20.
        assertEquals("角色无法使用", tip());
        assertEquals(5, count(false, 0));
        idle();
        assertEquals(20, g.sceneId);
        bag(2, 24);
        press(FIRE);
        assertEquals("无法在此使用", notice());
    }

    /** A skill book on team member down (0 李羽诚 level 1 with {0}, 2 韩志聪 level 3 with {12}). */
    static void book(int id, int down, String text, int used) throws Exception {
        int held = count(false, id);
        // Tab 3 holds the books; down picks the member who reads.
        use(3, id, down);
        assertEquals(text, tip());
        // used is 0 for every refusal and 1 when the book takes effect.
        assertEquals(held - used, count(false, id));
    }

    @Test
    public void a9Books() throws Exception {
        book(44, 0, "生涩无法领悟", 0);
        book(56, 2, "技能等级过低", 0);
        book(43, 0, "御剑诀升到2级", 1);
        book(42, 0, "已领悟该技能", 0);
        book(66, 0, "羽诚领悟金刚体", 1);
        // Hero 0 now knows skills 1 and 24.
        assertArrayEquals(new int[]{1, 24}, Unit.all[0].learnedIds);
        Unit.all[0].alive = false;
        book(42, 0, "角色死亡无法使用", 0);
        Unit.all[0].alive = true;
    }

    @Test
    public void b1Skills() throws Exception {
        menu(0);
        // FIRE, UP, FIRE opens the skill grid, scene 8.
        keys(FIRE, UP, FIRE);
        assertEquals(8, g.sceneId);
        assertArrayEquals(new String[]{"御剑诀", "金刚体"}, texts(22, 0));
        assertEquals(ItemTable.all[1].description, g.descriptionText);
        press(RIGHT);
        // The next hero's grid starts on its own first skill.
        press('3');
        assertEquals(0, panel(22).cursor[0]);
        assertEquals(ItemTable.all[g.partyMembers[0].learnedIds[0]].description, g.descriptionText);
        keys('1', RIGHT);
        assertEquals(ItemTable.all[24].description, g.descriptionText);
        // 进阶条件 and 进阶威力 tell of the next level.
        keys(FIRE, FIRE);
        // The next-level requirement text comes first, then the next-level power text.
        assertEquals("二级：需要等级3", panel(17).items[5].text);
        keys(FIRE, DOWN, FIRE);
        assertEquals("二级：攻防+10%，生命+10%", panel(17).items[5].text);
        int[] skills = Unit.all[1].learnedIds;
        // Hero 1's skills are emptied only while its menu opens; the notice is built before they
        // are restored.
        Unit.all[1].learnedIds = new int[0];
        menu(1);
        keys(FIRE, UP, FIRE);
        Unit.all[1].learnedIds = skills;
        assertEquals("角色没有技能可以显示", notice());
    }

    /** The chapter list opened again starts on chapter 1 with its own description. */
    @Test
    public void b3Chapters() throws Exception {
        menu(0);
        keys(LEFT, DOWN, DOWN);
        // The list is left on row 2 so that the reset to row 0 shows.
        assertEquals(2, panel(15).cursor[0]);
        keys(RIGHT, LEFT);
        assertEquals(0, panel(15).cursor[0]);
        assertEquals(((String[][]) get(g, "storyTexts"))[1][0], g.descriptionText);
    }

    @Test
    public void b2Sell() throws Exception {
        int money = p.money;
        bag(1, 30);
        keys(FIRE, DOWN, FIRE, UP, DOWN, DOWN, DOWN);
        // The sell screen shows the 2 units of item 30 and the 80 silver they bring.
        assertEquals("2", texts(21, 8)[0]);
        assertEquals("80银", texts(21, 11)[0]);
        press(FIRE);
        assertEquals("出售成功", tip());
        assertEquals(money + 80, p.money);
        assertEquals(0, count(true, 30));
        // 150 units of item 0 give room to raise the purchase count.
        p.addItems(0, (short) 150);
        bag(2, 0);
        keys(FIRE, DOWN, FIRE);
        g.purchaseCount = 98;
        keys(DOWN, DOWN);
        // From 98, two DOWN presses stop at 99, the highest count.
        assertEquals(99, g.purchaseCount);
        // Selling all equipment leaves an empty tab that ignores the cursor and the action key.
        bag(1, p.equipIds[0]);
        // Sells the front equipment row each round, for at most 20 rounds, until none is left.
        for (int i = 0; i < 20 && p.equipIds.length > 0; i++) {
            idle();
            keys(FIRE, DOWN, FIRE, DOWN, DOWN, FIRE);
        }
        idle();
        money = p.money;
        keys(DOWN, FIRE);
        // On the empty tab, DOWN and FIRE stay in scene 17 and sell nothing.
        assertEquals(17, g.sceneId);
        assertEquals(money, p.money);
        p.giveEquipment(162);
        bag(1, 162);
        keys(FIRE, DOWN, FIRE);
        // Item 162 cannot be sold and keeps its single unit.
        assertEquals("该物品不能出售！", notice());
        assertEquals(1, p.equipCounts[0]);
    }
}
