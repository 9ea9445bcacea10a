import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The system menu on the map: back to the game, music, the two paid doubles, reload and the
 * return to the title, in this order on one new game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemMenuTest {

    static GameController game;

    @BeforeClass
    public static void newGame() throws Exception {
        GameHarness.newGame();
        GameHarness.waitForState(3);
        game = GameController.instance;
    }

    static final int DOWN = GameHarness.DOWN, FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;

    /** The left soft key on the map, then down to the entry given. */
    static void openMenu(int entry) throws Exception {
        ChapterShopTest.press(37, GameHarness.SOFT_LEFT);
        for (int i = 0; i < entry; i++) {
            GameHarness.press(DOWN);
        }
        assertEquals(entry, ChapterShopTest.panel(38).cursor[0]);
    }

    static void toMap(int key) throws Exception {
        GameHarness.press(key);
        GameHarness.waitForState(3);
    }

    @Test
    public void a_backToTheGameAndMusic() throws Exception {
        openMenu(2);
        toMap(FIRE);
        openMenu(3);
        assertFalse(MathUtil.musicEnabled);
        assertEquals("音乐开启", ChapterShopTest.panel(38).items[4].texts[3]);
        ChapterShopTest.press(37, FIRE);
        assertTrue(MathUtil.musicEnabled);
        assertEquals("关闭音乐", ChapterShopTest.panel(38).items[4].texts[3]);
        ChapterShopTest.press(37, FIRE);
        assertFalse(MathUtil.musicEnabled);
        assertEquals("音乐开启", ChapterShopTest.panel(38).items[4].texts[3]);
        toMap(BACK);
    }

    /** Record 2 as saved: its bytes 6 and 7 are the double experience and money states. */
    static byte[] unlocks() throws Exception {
        RecordStore store = RecordStore.openRecordStore("temp", false);
        byte[] record = store.getRecord(2);
        store.closeRecordStore();
        return record;
    }

    /** Unpaid, then paid: the state goes to 2, record 2 keeps it and the menu says it is on. */
    static void buyDouble(int entry, int scene, String offer, int offset, String on) throws Exception {
        openMenu(entry);
        ChapterShopTest.press(scene, FIRE);
        assertEquals(offer, ChapterShopTest.panel(39).items[6].text);
        ChapterShopTest.press(scene, FIRE);
        assertEquals(1, entry == 0 ? MathUtil.expBonusState : MathUtil.moneyBonusState);
        SmsBilling.setPaid(true);
        try {
            ChapterShopTest.press(37, FIRE);
        } finally {
            SmsBilling.setPaid(false);
        }
        assertEquals(2, entry == 0 ? MathUtil.expBonusState : MathUtil.moneyBonusState);
        assertEquals(2, unlocks()[offset]);
        ChapterShopTest.press(11, FIRE);
        assertEquals(on, ChapterShopTest.notice());
        ChapterShopTest.press(37, FIRE);
        toMap(BACK);
    }

    @Test
    public void b_doubleExperienceAndMoney() throws Exception {
        buyDouble(0, 38, "获得经验翻番，永久有效，限购一次。信息费2元/次。", 6, "双倍经验已经开启");
        openMenu(1);
        ChapterShopTest.press(40, FIRE);
        toMap(BACK);
        buyDouble(1, 40, "获得金钱翻番，永久有效，限购一次。信息费2元/次。", 7, "双倍金钱已经开启");
    }

    @Test
    public void c_reloadTheLastSave() throws Exception {
        Battle2 party = Battle2.current;
        int money = party.money;
        game.saveRecord(1);
        GameHarness.waitForState(3);
        party.money = 1;
        openMenu(4);
        GameHarness.press(FIRE);
        GameHarness.waitForState(2);
        GameHarness.waitForState(3);
        assertEquals(money, party.money);
    }

    @Test
    public void d_returnToTheTitle() throws Exception {
        openMenu(5);
        ChapterShopTest.press(41, FIRE);
        assertEquals("确定返回主界面？", ChapterShopTest.panel(39).items[6].text);
        toMap(BACK);
        openMenu(5);
        ChapterShopTest.press(41, FIRE);
        GameHarness.press(FIRE);
        GameHarness.waitForState(1);
        GameHarness.waitForState(13);
    }
}
