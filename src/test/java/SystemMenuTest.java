/*
 * Runs the system menu's entries in test-name order on one new game that ChapterShopTest sets up,
 * and each test leaves the game on the map, state 3, for the next. menu opens scene 37 with the
 * left soft key, steps down to an entry, checks panel 38's cursor and fires. buy takes a bonus
 * through an unpaid round, then a paid SmsBilling round, and checks record 2 of the "temp" store.
 * The last two tests reload the last save and return to the title.
 */
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

/** The system menu (left soft key on the map), its entries in order on one new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemMenuTest {

    static final int FIRE = GameHarness.FIRE;

    @BeforeClass
    public static void newGame() throws Exception {
        ChapterShopTest.newGame();
    }

    /** Opens the menu, goes down to the entry and presses the action key. */
    static void menu(int entry) throws Exception {
        // The soft key is pressed in scene 37, and the cursor starts on entry 0: menu(3) presses
        // DOWN three times and expects cursor 3 before firing.
        ChapterShopTest.press(37, GameHarness.SOFT_LEFT);
        for (int i = 0; i < entry; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals(entry, panel(38).cursor[0]);
        GameHarness.press(FIRE);
    }

    static ItemPanel panel(int n) throws Exception {
        return ChapterShopTest.panel(n);
    }

    static void at(int scene, int... keys) throws Exception {
        ChapterShopTest.press(scene, keys);
    }

    static void toMap() throws Exception {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForState(3);
    }

    @Test
    public void a_gameAndMusic() throws Exception {
        menu(2);
        GameHarness.waitForState(3);
        menu(3);
        // The music flag and the label at items[4].texts[3] are joined into one string, so a
        // single assert checks both the state and its wording before and after the toggle.
        assertEquals("true关闭音乐", MathUtil.musicEnabled + panel(38).items[4].texts[3]);
        at(37, FIRE);
        assertEquals("false音乐开启", MathUtil.musicEnabled + panel(38).items[4].texts[3]);
        toMap();
    }

    /** Unpaid, then paid: the state goes to 2, record 2 keeps it and the menu says it is on. */
    static void buy(int entry, int scene, String offer, String on) throws Exception {
        menu(entry);
        at(scene);
        assertEquals(offer, panel(39).items[6].text);
        at(scene, FIRE);
        // The unpaid attempt leaves the bonus state at 1. Entry 0 is the experience bonus and
        // entry 1 the money bonus.
        assertEquals(1, entry == 0 ? MathUtil.expBonusState : MathUtil.moneyBonusState);
        SmsBilling.setPaid(true);
        try {
            at(37, FIRE);
        } finally {
            SmsBilling.setPaid(false);
        }
        assertEquals(2, entry == 0 ? MathUtil.expBonusState : MathUtil.moneyBonusState);
        RecordStore store = RecordStore.openRecordStore("temp", false);
        // Bytes 6 and 7 of record 2 hold the two bonus states, picked by entry, and both must read
        // 2 once bought.
        assertEquals(2, store.getRecord(2)[6 + entry]);
        store.closeRecordStore();
        at(11, FIRE);
        assertEquals(on, ChapterShopTest.notice());
        at(37, FIRE);
        toMap();
    }

    @Test
    public void b_doubleExperienceAndMoney() throws Exception {
        buy(0, 38, "获得经验翻番，永久有效，限购一次。信息费2元/次。", "双倍经验已经开启");
        menu(1);
        toMap();
        buy(1, 40, "获得金钱翻番，永久有效，限购一次。信息费2元/次。", "双倍金钱已经开启");
    }

    @Test
    public void c_reloadTheLastSave() throws Exception {
        // The save point, the stone (19, 5) from the start (5, 9): yes saves record 1.
        GameHarness.steps(GameHarness.RIGHT, 15);
        GameHarness.steps(GameHarness.UP, 4);
        GameHarness.steps(GameHarness.LEFT, 1);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the save", () -> {
            if (GameController.menuState == 9 && (GameController.subState == 4 || GameController.subState == 7)) {
                GameHarness.press(FIRE);
            }
            return GameController.menuState == 17;
        });
        GameHarness.waitForState(3);
        Party party = Party.current;
        int money = party.money;
        // Money is changed after the save so the reload has something to undo, and it must come
        // back to the saved value.
        party.money = 1;
        menu(4);
        GameHarness.waitForState(3);
        assertEquals(money, party.money);
    }

    @Test
    public void d_returnToTheTitle() throws Exception {
        menu(5);
        at(41);
        assertEquals("确定返回主界面？", panel(39).items[6].text);
        toMap();
        menu(5);
        at(41);
        GameHarness.press(FIRE);
        GameHarness.waitForState(1);
        GameHarness.waitForState(13);
    }
}
