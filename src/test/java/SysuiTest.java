/*
 * Checks the system UI scenes on one running game that starts on the cover menu, in test-name
 * order. The setup finds the game loop's thread by a GameController.run frame on its stack, so
 * drawn can fail at once if the loop dies. panel reads panels from the game's current scene bank.
 * The tests write a save with a bad checksum and check that Continue refuses it, then open every
 * menu scene through notice scene 11. They also check cursors, the tab ring, the bag arrow and the
 * system menu's wrap, and that the number font and the name labels leave ink.
 */
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * /sysui.bin and the panel setters (src/tools/java/SysuiScene.java has the layout), on one running
 * game: a damaged save at the title, then New game and every menu scene.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SysuiTest {

    static GameController game;
    static Thread loop;

    @BeforeClass
    public static void cover() throws Exception {
        GameHarness.toCoverMenu(false);
        game = GameController.instance;
        // Every live thread's stack is scanned. A thread counts only if it is inside
        // GameController.run at that moment, and the last match wins.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("GameController") && e.getMethodName().equals("run")) {
                    loop = t;
                }
            }
        }
        assertNotNull("the game loop", loop);
    }

    static ItemPanel panel(int index) throws Exception {
        return ((ImageBank) GameHarness.get(game, "scene")).panels[index];
    }

    /** Waits for two frames drawn in state 8 and fails at once if the game loop died. */
    static void drawn(final String what) throws Exception {
        final int start = GameController.frameCount;
        GameHarness.waitFor(what, () -> {
            assertTrue("the game loop stopped at " + what, loop.isAlive());
            // Waiting two frames past the start makes sure that at least one whole frame has run
            // after the key was handled.
            return GameController.frameCount >= start + 2;
        });
        assertEquals(what, 8, GameController.menuState);
    }

    @Test
    public void a_continueWithADamagedSaveShowsTheTipAndKeepsTheTitle() throws Exception {
        // The record has 8 data bytes, then a 4-byte big-endian checksum. The checksum is the sum
        // over the first 8 bytes plus 1, so it can never match: i 0 puts bits 24-31 in byte 8, and
        // i 3 puts bits 0-7 in byte 11.
        byte[] record = {5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int wrong = (int) MathUtil.checksum(record, 0, 8) + 1;
        for (int i = 0; i < 4; i++) {
            record[8 + i] = (byte) (wrong >> (24 - 8 * i));
        }
        RecordStore store = RecordStore.openRecordStore("temp", true);
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();

        // DOWN then FIRE picks the cover menu's second entry, which loads the save. State 17 shows
        // the tip, then state 13 must come back and stay for three frames with titleState 0.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(17);
        assertEquals("\u5b58\u6863\u6570\u636e\u5f02\u5e38", panel(27).items[1].texts[0]);
        assertFalse(game.saveValid);
        GameHarness.waitForState(13);
        GameHarness.frames(3);
        assertEquals(13, GameController.menuState);
        assertEquals(0, GameHarness.getInt(GameController.class, "titleState"));

        store = RecordStore.openRecordStore("temp", true);
        // The damaged record is deleted so it does not stay in the store for the New game that
        // follows.
        store.deleteRecord(1);
        store.closeRecordStore();
    }

    @Test
    public void b_newGameOpensAndDrawsEveryMenuScene() throws Exception {
        ItemPanel cover = ((ImageBank) GameHarness.get(GameController.class, "logoScene")).panels[1];
        // The cursor is walked up to entry 0, whatever entry the earlier test left it on.
        while (cover.cursor[0] != 0) {
            GameHarness.press(GameHarness.UP);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(3);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        drawn("scene 0");

        // The list ends on 0, so scene 0 is current when the next steps press FIRE and expect
        // scene 4.
        int[] scenes = {3, 4, 5, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
                27, 31, 33, 34, 35, 36, 37, 38, 40, 41, 42, 43, 0};
        game.selectedHero = Unit.all[0];
        game.pendingEquipId = 0;
        for (int id : scenes) {
            // The notice returns to previousScene through setScene, on the game's own thread.
            game.previousScene = id;
            game.sceneId = 11;
            GameHarness.press(GameHarness.FIRE);
            drawn("scene " + id);
            assertEquals(id, game.sceneId);
        }

        // Character menu, entry 2 (join the team) for a hero already in it: the notice.
        GameHarness.press(GameHarness.FIRE);
        drawn("scene 4");
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        drawn("the notice");
        assertEquals(11, game.sceneId);
        SceneItem text = panel(16).items[2];
        // The notice's text must be wrapped into lines that join back to the same text, with
        // nothing dropped or added.
        assertEquals("\u8be5\u89d2\u8272\u5df2\u7ecf\u5728\u6218\u6597\u961f\u5217\u4e2d", text.text);
        assertEquals(text.text, String.join("", text.wrappedLines));
    }

    /** Self-driven cursors move once a key; handler-driven ones follow them, not twice. */
    @Test
    public void c_cursorsMoveOnceAKey() throws Exception {
        GameHarness.press(GameHarness.FIRE);
        drawn("scene 4");
        // Item 4 of panel 10 has no range in scene 4, but it does have one in scene 0 further
        // down.
        assertFalse("switch label", panel(10).items[4].hasRange);
        GameHarness.press(GameHarness.DOWN);
        // One DOWN moves panel 11 to row 1, and panel 7 follows to the same row. Two UPs from 1 go
        // to 0 and then wrap to 3, so the list has four rows and neither panel moved twice.
        assertEquals(1, panel(11).cursor[0]);
        assertEquals(1, panel(7).cursor[0]);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.UP);
        assertEquals(3, panel(11).cursor[0]);
        assertEquals(3, panel(7).cursor[0]);

        // The tab bar follows the tab ring 0, 17, 18, 42, 10. Its tabs stand 34 pixels apart (24
        // wide and 10 between), so the last one ends the bar.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        drawn("scene 0");
        // The fifth tab starts at x 140, four steps of 34 past the first at 4, and its 24 pixels
        // end at 164.
        GameHarness.waitFor("the last tab", () -> TitleTest.whitePixels(140, 1, 24, 16) > 0);
        assertTrue("switch label", panel(10).items[4].hasRange);
        int[] ring = {17, 18, 42, 10, 0};
        for (int k = 0; k < ring.length; k++) {
            GameHarness.press(GameHarness.RIGHT);
            assertEquals(ring[k], game.sceneId);
            // After k + 1 RIGHT presses the tab cursor is (k + 1) mod 5. The fifth press wraps
            // scene 10 back to 0 and the cursor to 0.
            assertEquals((k + 1) % 5, panel(0).cursor[0]);
        }
        // LEFT from scene 0 wraps backwards to scene 10, tab 4.
        GameHarness.press(GameHarness.LEFT);
        assertEquals(10, game.sceneId);
        assertEquals(4, panel(0).cursor[0]);

        // The bag's next arrow turns over on the last row.
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.LEFT);
        assertEquals(17, game.sceneId);
        int rows = Party.current.equipIds.length;
        assertTrue("two kinds of equipment in the bag", rows > 1);
        // The arrow is unflipped on the first row. After rows - 1 DOWNs the cursor is on the last
        // row, and the arrow is drawn with ImageSet.transform(false, true).
        assertEquals(0, panel(19).items[4].flip);
        for (int k = 1; k < rows; k++) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals(rows - 1, panel(19).cursor[0]);
        assertEquals(ImageSet.transform(false, true), panel(19).items[4].flip);

        // The system menu wraps its six entries.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForState(3);
        GameHarness.press(GameHarness.SOFT_LEFT);
        drawn("scene 37");
        // With six entries, UP from 0 wraps to 5, and two DOWNs go through 0 to 1.
        GameHarness.press(GameHarness.UP);
        assertEquals(5, panel(38).cursor[0]);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, panel(38).cursor[0]);
    }

    /** The number font and the name labels are drawn: the first hero's level digit and name show ink. */
    @Test
    public void d_digitsAndNamesAreDrawn() throws Exception {
        SceneItem level = panel(2).items[4], name = panel(2).items[1];
        // The digit strip runs across, so the level digit's cell starts offsets[0] times the width
        // in. The name strip is stacked down, so the name's cell starts offsets[0] times the
        // height down.
        assertTrue("level digit", inked(level, level.offsets[0] * level.width, 0));
        assertTrue("hero name", inked(name, 0, name.offsets[0] * name.height));
    }

    /** Whether the item's image has an opaque pixel in its cell at (x, y). */
    static boolean inked(SceneItem item, int x, int y) {
        int[] argb = new int[item.width * item.height];
        item.image.getRGB(argb, 0, item.width, x, y, item.width, item.height);
        // Any pixel with a nonzero alpha byte counts as ink.
        for (int pixel : argb) {
            if (pixel >>> 24 != 0) {
                return true;
            }
        }
        return false;
    }
}
