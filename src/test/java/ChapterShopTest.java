/*
 * Plays one new game by key taps and checks the chapter list, each chapter's story menu (picture,
 * story, reward and its paid offer), the shop and the recharge against the game's own fields. The
 * tests depend on one another: NAME_ASCENDING runs a0, a, b and on in order, and each one starts
 * in the scene the one before left. The static game and party, captured once in newGame, are
 * shared by all of them. The helpers wrap GameHarness: press taps keys and then waits for a menu
 * scene, panel and notice read panels of the current scene by reflection, and tip waits for state
 * 17. SmsBilling.setPaid is always reset in a finally block, so a failing assertion cannot leave
 * the later tests paid.
 */
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The story played to the end of chapter 2 (the third), the chapter list and its story menu
 * (picture, story, reward and its paid offer), then the shop with its special offer and the
 * recharge, in this order on one new game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterShopTest {

    /**
     * Copies of the harness key codes, so the key sequences stay short; BACK is the right soft
     * key.
     */
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT;
    static final int RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;
    /**
     * LOCKED is the title shown for a chapter not yet reached; SHORT is the notice for too little
     * money, checked in both shop tests.
     */
    static final String LOCKED = "？？？？？？？？", SHORT = "金钱不足，无法交易。";

    /**
     * Set once, after the new game has reached the map, and used by every test.
     */
    static GameController game;
    static Party party;

    @BeforeClass
    public static void newGame() throws Exception {
        // Launches with music off and picks New game; waiting for state 3 rather than 2 lets the
        // map finish loading before the first step.
        GameHarness.newGame();
        GameHarness.waitForState(3);
        game = GameController.instance;
        party = Party.current;
    }

    static ItemPanel panel(int n) throws Exception {
        // The scene field is read anew on each call, so the same index follows the scene that is
        // current when it is read.
        return ((ImageBank) GameHarness.get(GameController.instance, "scene")).panels[n];
    }

    static String notice() throws Exception {
        // Text item 2 of panel 16 is where the tests read every scene-11 message, always after a
        // press has reached scene 11.
        return panel(16).items[2].text;
    }

    static Object description() throws Exception {
        // descriptionText is read by reflection; returning Object leaves assertEquals to compare
        // it with equals.
        return GameHarness.get(game, "descriptionText");
    }

    /** Taps the keys, then waits for the menu scene given. */
    static void press(int scene, int... keys) throws Exception {
        // Each tap waits until a frame has latched it, so a tap is never lost. Calling press with
        // no keys only waits for the scene.
        for (int key : keys) {
            GameHarness.press(key);
        }
        GameHarness.waitFor("scene " + scene,
                () -> GameController.menuState == 8 && GameController.instance.sceneId == scene);
    }

    static void tip(String text) throws Exception {
        // A tip only appears in state 17; its message is the first text of item 1 of panel 27.
        GameHarness.waitForState(17);
        assertEquals(text, panel(27).items[1].texts[0]);
    }

    /**
     * Linear search over two parallel arrays. An id that is absent counts 0 rather than failing,
     * so an unclaimed reward reads as 0.
     */
    static int count(short[] ids, short[] counts, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return counts[i];
            }
        }
        return 0;
    }

    static int equipment(int id) {
        return count(party.equipIds, party.equipCounts, id);
    }

    /** Talks to the one faced and answers yes to its choice. */
    static void yes() throws Exception {
        // talkToChoice pages the dialogs until state 9, subState 7 is up; FIRE then takes the
        // highlighted answer.
        GameHarness.talkToChoice();
        GameHarness.press(FIRE);
    }

    /** Chapters 0 to 2 end in play: the elder's quest, the wolf fight won, the elder's thanks. */
    @Test
    public void a0_playThreeChapters() throws Exception {
        // After the first yes, the dialogs are paged until map 6 stands in state 3;
        // chapterProgress counts the chapters ended, 1 here.
        GameHarness.steps(DOWN, 2);
        yes();
        GameHarness.fireUntil("map 6", () -> GameController.menuState == 3 && MapActors.mapId == 6);
        assertEquals(1, game.chapterProgress);
        GameHarness.steps(RIGHT, 5);
        GameHarness.steps(UP, 4);
        yes();
        // The talk itself starts the fight; playOut attacks until it is over, and the closing
        // dialogs bring progress to 2.
        GameHarness.waitFor("the fight", () -> Battle.current != null);
        GameHarness.playOut();
        GameHarness.fireUntil("the map", () -> GameController.menuState == 3);
        assertEquals(2, game.chapterProgress);
        GameHarness.steps(DOWN, 3);
        GameHarness.steps(LEFT, 6);
        // Waits for the map change the walk causes, so the next steps are not taken while map 5 is
        // loading.
        GameHarness.onMap(5);
        GameHarness.steps(LEFT, 17);
        GameHarness.steps(DOWN, 2);
        GameHarness.press(FIRE);
        GameHarness.fireUntil("the map", () -> GameController.menuState == 3);
        assertEquals(3, game.chapterProgress);
        // No later test walks before e_buyGoodsAndRecharge, so the team stands here when that test
        // starts its walk.
        GameHarness.steps(UP, 2);
    }

    @Test
    public void a_chapterList() throws Exception {
        // With progress 3, titles 0 to 3 are shown and title 4 is still LOCKED.
        press(10, BACK, LEFT);
        String[] titles = panel(15).items[0].texts;
        assertEquals("两小无猜情窦开", titles[0]);
        assertEquals("身世之谜海外仙", titles[3]);
        assertEquals(LOCKED, titles[4]);
        press(10, DOWN);
        assertEquals("醉仙楼二楼巧遇秦婧涵，受邀去秦府做客。", description());
        // Five more DOWNs put the cursor on row 5, past the chapters reached, where the
        // description is the not-reached text.
        press(10, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(5, panel(15).cursor[0]);
        assertEquals("剧情尚未进行到", description());
        // LEFT leaves the list for scene 42 and RIGHT comes back; RIGHT then goes to scene 0 and
        // LEFT returns, so both neighbours lead back to scene 10.
        press(42, LEFT);
        press(10, RIGHT);
        press(0, RIGHT);
        press(10, LEFT);
    }

    @Test
    public void b_replayAChaptersPicture() throws Exception {
        // FIRE opens the story menu, scene 12, for the highlighted chapter.
        press(12, FIRE);
        // The picture plays inside one frame: the key is tapped without waiting for frames.
        GameHarness.latch(FIRE);
        GameHarness.waitFor("cg0 playing", () -> {
            ImageBank cg = (ImageBank) GameHarness.get(game, "tempScene");
            return GameController.menuState == 6 && cg != null && cg.panels.length == 1;
        });
        ImageBank cg = (ImageBank) GameHarness.get(game, "tempScene");
        assertEquals("两小无猜情窦开", cg.panels[0].items[2].text);
        // With no keys, this waits until the picture has ended back in the story menu.
        press(12);
        // Chapter 3 is under way: listed, but its picture is not open yet.
        press(11, BACK, DOWN, DOWN, DOWN, FIRE, FIRE);
        assertEquals("剧情尚未完成，无法查看剧情动画。", notice());
        // FIRE closes the notice, back to the story menu.
        press(12, FIRE);
    }

    @Test
    public void c_readAChaptersStory() throws Exception {
        // DOWN moves to the story entry; scene 13 shows the chapter title in item 4 and its text
        // in item 5.
        press(13, DOWN, FIRE);
        assertEquals("身世之谜海外仙", panel(17).items[4].texts[0]);
        assertEquals("协婧涵和梓玥东海流求岛寻找天下第一医仙天一散人。", panel(17).items[5].text);
        // The chapter after the one under way shows LOCKED and the not-reached text, as the list
        // does.
        press(13, FIRE, BACK, DOWN, FIRE, DOWN, FIRE);
        assertEquals(LOCKED, panel(17).items[4].texts[0]);
        assertEquals("剧情尚未进行到", panel(17).items[5].text);
        press(12, BACK);
    }

    @Test
    public void d_claimAChaptersReward() throws Exception {
        // Back to chapter 0's menu and its reward entry. The second claim below is refused, and
        // the count of 162 stays at 1.
        press(11, BACK, UP, UP, UP, UP, FIRE, UP, FIRE);
        assertEquals("恭喜您领取了物品莲花坠", notice());
        press(11, FIRE, UP, FIRE);
        assertEquals("该剧情的物品您已经领取过了，不能重复领取。", notice());
        assertEquals(1, equipment(162));
        // Chapter 2's reward needs the paid unlock: unpaid gives nothing.
        press(15, FIRE, BACK, DOWN, DOWN, FIRE, UP, FIRE);
        assertEquals("开通所有剧情奖励，立即获得超绚神兵。信息费2元/次。", notice());
        press(15, FIRE, UP, FIRE);
        assertEquals(0, equipment(164));
        assertFalse(GameController.rewardsUnlocked);
        SmsBilling.setPaid(true);
        try {
            // When paid, the same answer unlocks the rewards and the item follows in one notice.
            press(11, FIRE);
        } finally {
            SmsBilling.setPaid(false);
        }
        assertEquals("恭喜您领取了物品试炼战盔", notice());
        assertEquals(1, equipment(164));
        assertTrue(GameController.rewardsUnlocked);
        // Byte 2 of record 2 in the "temp" store is 1 after the payment, so the unlock is saved at
        // once and not only on a later save.
        RecordStore store = RecordStore.openRecordStore("temp", false);
        assertEquals(1, store.getRecord(2)[2]);
        store.closeRecordStore();
        press(10, FIRE, BACK);
        // BACK from the menu scenes returns to the map, state 3, where the next test starts.
        GameHarness.press(BACK);
        GameHarness.waitForState(3);
    }

    @Test
    public void e_buyGoodsAndRecharge() throws Exception {
        // The shopkeeper (12, 7) from the start (5, 9); his script opens shop 0 (equipment).
        GameHarness.steps(RIGHT, 7);
        GameHarness.steps(UP, 2);
        GameHarness.press(FIRE);
        // A script dialog (state 9, subState 4) may come before the shop; the poll pages it and
        // then waits for shop scene 31.
        GameHarness.waitFor("the shop", () -> {
            if (GameController.menuState == 9 && GameController.subState == 4) {
                GameHarness.press(FIRE);
            }
            return GameController.menuState == 8 && game.sceneId == 31;
        });
        // The maximum is the room left in the bag: the party holds 1 of item 1 (3 after buying 2),
        // and 99 - 1 = 98.
        press(35, FIRE, DOWN, FIRE);
        assertEquals(ItemTemplate.all[1].description, description());
        assertEquals(98, game.maxPurchase);
        press(35, UP, DOWN, DOWN);
        assertEquals(2, game.purchaseCount);
        // left is worked out before FIRE, from the money before the purchase and the count of 2.
        int price = ItemTemplate.all[1].buyPrice, left = party.money - 2 * price;
        GameHarness.press(FIRE);
        tip("购买成功");
        assertEquals(left, party.money);
        assertEquals(3, equipment(1));
        press(11);
        assertEquals("恭喜你获得" + ItemTemplate.all[1].name + "2个", notice());
        // More than the money pays for: nothing is bought, the recharge offer follows.
        press(35, FIRE);
        for (int i = 0; i * price <= left; i++) {
            GameHarness.press(DOWN);
        }
        press(11, FIRE);
        assertEquals(SHORT, notice());
        assertEquals(left, party.money);
        // FIRE on the short-money notice leads to the recharge offer, scene 36.
        press(36, FIRE);
        assertEquals("获得3500银，赠送1500银。信息费2元/次。", panel(33).items[6].text);
        // Unpaid, the recharge fails and the money is unchanged.
        GameHarness.press(FIRE);
        tip("购买失败");
        press(36);
        assertEquals(left, party.money);
        SmsBilling.setPaid(true);
        try {
            GameHarness.press(FIRE);
            tip("购买成功");
        } finally {
            SmsBilling.setPaid(false);
        }
        // 5000 is the 3500 bought plus the 1500 given, as the offer's text says.
        assertEquals(left + 5000, party.money);
        press(11);
        assertEquals("充值成功，增加5000银", notice());
        // FIRE and two BACKs return to the shop, scene 31, which the next test reads.
        press(31, FIRE, BACK, BACK);
    }

    @Test
    public void f_buyTheSpecialOffer() throws Exception {
        // The picture before the offer is opened; the offer must replace it with another object.
        Object picture = panel(34).items[10].image;
        press(34, DOWN, FIRE);
        ItemTemplate offer = ItemTemplate.all[142];
        assertEquals(offer.name, panel(34).items[7].texts[0]);
        assertEquals(offer.description, panel(34).items[8].text);
        assertEquals(offer.buyPrice + "银", panel(34).items[17].texts[0]);
        assertNotSame(picture, panel(34).items[10].image);
        int money = party.money;
        GameHarness.press(FIRE);
        tip("购买成功");
        assertEquals(money - offer.buyPrice, party.money);
        assertEquals(1, equipment(142));
        press(11);
        assertEquals("恭喜你获得" + offer.name, notice());
        // A second try at the offer gets the short-money notice.
        press(11, FIRE, FIRE);
        assertEquals(SHORT, notice());
        press(31, FIRE, BACK, BACK);
        GameHarness.press(BACK);
        GameHarness.waitForState(3);
    }

    /** No script opens shop 1 (items, list mode 1): it opens as the shop command does. */
    @Test
    public void g_itemShop() throws Exception {
        // Sets the shop fields and then enters scene 31 in state 8 by hand, in place of a script.
        GameController.shopIndex = 1;
        GameController.shopListMode = 1;
        game.setScene(31);
        game.setMenuState(8);
        // The count of item 0 held before, so that one purchase shows as exactly +1.
        int had = count(party.itemIds, party.itemCounts, 0);
        press(35, FIRE, FIRE, DOWN);
        GameHarness.press(FIRE);
        tip("购买成功");
        assertEquals(had + 1, count(party.itemIds, party.itemCounts, 0));
        press(11);
        // In list mode 1 the special offer shows item 148 rather than 142.
        press(34, FIRE, BACK, BACK, DOWN, FIRE);
        assertEquals(ItemTemplate.all[148].name, panel(34).items[7].texts[0]);
    }
}
