/*
 * Plays scripted map events on one new game in name order: the elder's choice, the save point and
 * Continue, the hermit's paid abilities, and the text roll. It then checks that flag, quest and
 * map-switch state survive a write, a reset and a read. Each test walks on from where the previous
 * one stopped; test2 begins with the party on map 6, where test1's event left it. Helpers turn
 * cells into pixels, read the tip text from panel 27 of the controller's scene, count bag units,
 * and read records from the RMS store "temp", opening and closing it on each call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Script events (src/tools/java/ScriptFiles.java has the scripts, MapFiles the maps), one event
 * after the other on one running game, then the rules they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {

    /**
     * Indices into Flags.values that the elder's script sets.
     */
    static final int F_ANSWER = 0, F_CHOICE = 1, F_ELDER = 2;

    @BeforeClass
    public static void newGame() throws Exception {
        GameHarness.newGame();
        GameHarness.onMap(5);
    }

    static void at(int x, int y) {
        // Compared as one "x,y" string so that a failure shows both coordinates.
        assertEquals(x * 16 + "," + y * 16, GameData.player.posX + "," + GameData.player.posY);
    }

    static String tip() throws Exception {
        ImageBank scene = (ImageBank) GameHarness.get(GameController.instance, "scene");
        return scene.panels[27].items[1].texts[0];
    }

    static void waitForTip(final String text) throws Exception {
        // Requires both the text and a tip-showing state, either menuState 17 or subState 3.
        GameHarness.waitFor("the tip " + text, () -> text.equals(tip())
                && (GameController.menuState == 17 || GameController.subState == 3));
    }

    /** The count of an id in the bag; -1 counts every unit. */
    static int count(short[] ids, short[] counts, int id) {
        int units = 0;
        for (int i = 0; i < ids.length; i++) {
            // With ids {0, 5} and counts {3, 2}, id 0 gives 3 and id -1 gives 5.
            if (ids[i] == id || id < 0) {
                units += counts[i];
            }
        }
        return units;
    }

    static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("temp", false);
        try {
            return store.getRecord(id);
        } finally {
            // Closed in finally, so a failed read does not leave the store open.
            store.closeRecordStore();
        }
    }

    /** The elder's script, its dialog pages, a choice and both branches, and what they change. */
    @Test
    public void test1Talk() throws Exception {
        Party party = Party.current;
        // Down 2 from the start (5, 9) leaves the leader at (5, 11), facing the elder at (5, 12).
        GameHarness.steps(GameHarness.DOWN, 2);
        at(5, 11);
        GameHarness.talkToChoice();
        assertEquals(4, GameController.instance.portraitIndex);
        assertTrue(GameController.instance.wrappedLines.length > 2);
        // No: the script jumps to the refusal and ends on the map with nothing given.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.fireUntil("the map", () -> GameController.menuState == 3);
        // Answering no sets both flags to 1, leaves quest 0 at 0, and keeps all 4 members.
        assertEquals(1, Flags.values[F_ANSWER]);
        assertEquals(1, Flags.values[F_CHOICE]);
        assertEquals(0, GameData.questStates[0]);
        assertEquals(4, party.memberCount);

        int potions = count(party.itemIds, party.itemCounts, 0);
        int exp = Unit.all[0].experience;
        GameHarness.talkToChoice();
        // Answering yes runs the other branch, which ends by loading map 6.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.fireUntil("map loading", () -> GameController.menuState == 2);
        GameHarness.onMap(6);
        assertEquals(0, Flags.values[F_CHOICE]);
        assertEquals(1, Flags.values[F_ELDER]);
        assertEquals(1, GameData.questStates[0]);
        assertEquals(1, GameData.questCount);
        // The yes branch gives 3 units of item 0 and one equipment 140, adds 30 experience to hero
        // 0, and drops id 2 from a team of 3. It also sets chapter progress 1 and switch bit 0.
        assertEquals(potions + 3, count(party.itemIds, party.itemCounts, 0));
        assertEquals(1, count(party.equipIds, party.equipCounts, 140));
        assertEquals(exp + 30, Unit.all[0].experience);
        assertEquals(3, party.memberCount);
        assertFalse(Arrays.toString(party.team).contains("2"));
        assertEquals(1, GameController.instance.chapterProgress);
        assertEquals(1, MapActors.switches & 1);
    }

    /** The save point writes record 1; Continue brings its map, flags, quests and map state back. */
    @Test
    public void test2SavePoint() throws Exception {
        GameHarness.hold(GameHarness.LEFT, 2);
        GameHarness.onMap(5);
        GameHarness.steps(GameHarness.UP, 4);
        GameHarness.steps(GameHarness.LEFT, 3);
        // Back at map 5 entry (22, 9): up 4 and left 3 stop beside the save point at (20, 5).
        at(20, 5);
        GameHarness.talkToChoice();
        GameHarness.press(GameHarness.FIRE);
        waitForTip("\u5173\u5361\u5b58\u50a8\u5b8c\u6210  ");
        GameHarness.waitForState(3);
        assertTrue(record(1).length > 0);
        // Snapshots taken right after the save, to be compared once Continue has loaded it.
        byte[] flags = Flags.values.clone();
        byte[] quests = GameData.questStates.clone();
        int switches = MapActors.switches;

        // Then on map 6 韩志聪 shows the wolf (a camera pan, an emote, the wolf walks) and the
        // player answers no: the flags change after the save.
        GameHarness.steps(GameHarness.DOWN, 4);
        GameHarness.steps(GameHarness.RIGHT, 3);
        GameHarness.onMap(6);
        GameHarness.steps(GameHarness.RIGHT, 5);
        GameHarness.steps(GameHarness.UP, 4);
        at(6, 6);
        TileMap camera = (TileMap) GameHarness.get(GameController.instance, "tileMap");
        int viewX = camera.viewX;
        GameHarness.talkToChoice();
        GameData wolf = ((MapActors) GameHarness.get(GameController.instance, "mapActors")).actors[1];
        // Once the choice shows, the wolf stands at cell 16 facing 2, the emote is hidden and the
        // camera is back at its old view.
        assertEquals(16 * 16, wolf.posX);
        assertEquals(2, wolf.facing);
        assertFalse(GameData.emoteActor.visible);
        assertFalse(GameController.cameraMoving);
        assertEquals(viewX, camera.viewX);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.fireUntil("the map", () -> GameController.menuState == 3);
        // This no-answer changes the flags after the save, so the check after Continue shows them
        // restored.
        assertEquals(1, Flags.values[F_ANSWER]);

        // System menu, return to the title (entry 5, confirmed), then Continue (cover entry 1).
        GameHarness.press(GameHarness.SOFT_LEFT);
        // Five held DOWNs reach the return-to-title entry; the two FIREs pick it and confirm it.
        for (int i = 0; i < 5; i++) {
            GameHarness.hold(GameHarness.DOWN, 2);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(13);
        final ImageBank cover = (ImageBank) GameHarness.get(GameController.class, "logoScene");
        for (int i = 0; i < 5 && cover.panels[1].cursor[0] != 1; i++) {
            GameHarness.hold(GameHarness.DOWN, 2);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.onMap(5);
        // Continue puts the leader on map 5 at (22, 9), not on the save cell (20, 5).
        at(22, 9);
        assertArrayEquals(flags, Flags.values);
        assertArrayEquals(quests, GameData.questStates);
        assertEquals(1, GameData.questCount);
        assertEquals(switches, MapActors.switches);
    }

    /** A step up and back: the pixels a frame that the leader walks. */
    static int pace() throws Exception {
        GameCanvas.instance.keyPressed(GameHarness.UP);
        GameHarness.waitFor("a step", GameHarness::walking);
        // Moving up gives a negative velocityY, so it is negated to get the pixels per frame.
        int pace = -GameData.player.velocityY;
        GameCanvas.instance.keyReleased(GameHarness.UP);
        GameHarness.waitFor("the cell", () -> !GameHarness.walking());
        // pace() is called on (9, 13), so one step up reaches (9, 12), and the step down brings
        // the leader back.
        at(9, 12);
        GameHarness.steps(GameHarness.DOWN, 1);
        return pace;
    }

    /** A fight with a wolf (stage 0) won by attacks: the units its end lines say were stolen. */
    static int stolen() throws Exception {
        Party party = Party.current;
        // Starts from minus the total units, so after the fight units holds the change in the bag.
        int units = -count(party.itemIds, party.itemCounts, -1);
        Battle battle = GameHarness.encounter(0);
        GameHarness.playOut();
        GameHarness.waitForState(3);
        assertEquals(0, battle.result);
        int lines = 0;
        for (String line : (String[]) GameHarness.get(battle, "endLines")) {
            // Each end line with the tested prefix counts as one unit; the check below holds only
            // if each such line adds exactly one unit.
            lines += line.startsWith("\u5077\u5f97") ? 1 : 0;
        }
        assertEquals(lines, units + count(party.itemIds, party.itemCounts, -1));
        return lines;
    }

    /** The hermit's two paid abilities, unpaid and then paid by the test's own call, and their effects. */
    @Test
    public void test3PaidAbilities() throws Exception {
        GameHarness.steps(GameHarness.LEFT, 13);
        GameHarness.steps(GameHarness.DOWN, 5);
        // Five DOWN presses from row 9 end on row 13, so one of them does not move the leader.
        at(9, 13);
        GameHarness.talkToChoice();
        GameHarness.press(GameHarness.FIRE);
        waitForTip("\u6709\u4e9b\u4e1c\u897f\u4e00\u65e6\u9519\u8fc7\u5c31\u4e0d\u518d");
        GameHarness.fireUntil("the next choice", GameHarness::choosing);
        GameHarness.press(GameHarness.FIRE);
        waitForTip("\u811a\u8e0f\u5b9e\u5730\u5176\u5b9e\u4e5f\u5f88\u597d");
        GameHarness.waitForState(3);
        assertFalse(GameController.stealUnlocked);
        assertFalse(GameController.flyUnlocked);
        // Without the ability, the leader walks 4 pixels a frame and steals nothing.
        assertEquals(4, pace());
        assertEquals(0, stolen());

        SmsBilling.setPaid(true);
        try {
            GameHarness.talkToChoice();
            GameHarness.press(GameHarness.FIRE);
            waitForTip("\u606d\u559c\u9886\u609f\u5999\u624b\u7a7a\u7a7a");
            assertTrue(GameController.stealUnlocked);
            // Each ability is persisted at once in record 2: steal in byte 1, fly in byte 0.
            assertEquals("steal saved in record 2", 1, record(2)[1]);
            GameHarness.fireUntil("the next choice", GameHarness::choosing);
            GameHarness.press(GameHarness.FIRE);
            waitForTip("\u606d\u559c\u9886\u609f\u5fa1\u5251\u98de\u884c");
            assertTrue(GameController.flyUnlocked);
            assertEquals("fly saved in record 2", 1, record(2)[0]);
            GameHarness.waitForState(3);
        } finally {
            SmsBilling.setPaid(false);
        }
        // With fly, the pace doubles to 8; with steal, one unit is taken in the fight.
        assertEquals(8, pace());
        assertEquals(1, stolen());
    }

    /** The storyteller's picture and text roll, which end at the title. */
    @Test
    public void test4TextRoll() throws Exception {
        GameHarness.steps(GameHarness.UP, 3);
        GameHarness.steps(GameHarness.RIGHT, 10);
        GameHarness.steps(GameHarness.DOWN, 5);
        GameHarness.steps(GameHarness.RIGHT, 1);
        // From (9, 13): up 3, right 10 and down 5 reach (19, 15), where the last RIGHT only turns
        // the leader to face the storyteller.
        at(19, 15);
        GameHarness.talkToChoice();
        GameHarness.press(GameHarness.FIRE);
        // subState 13 is the roll; menuState 13 is the title it ends on.
        GameHarness.waitFor("the text roll", () -> GameController.subState == 13);
        GameHarness.waitForState(13);
    }

    /** Rules: Flags and the map state write what they read back; a new game's reset clears them. */
    @Test
    public void test5SaveRoundTrip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Flags are written before the map state and must be read back in the same order.
        Flags.write(out);
        MapActors.write(out);
        byte[] flags = Flags.values.clone();
        byte[] quests = GameData.questStates.clone();
        int count = GameData.questCount;
        int switches = MapActors.switches;
        // Earlier tests must have left some quest and some switch set, or the round trip would
        // prove nothing.
        assertTrue(count > 0 && switches != 0);

        Flags.reset();
        MapActors.reset();
        // Reset keeps each array's length and zeroes its contents.
        assertArrayEquals(new byte[flags.length], Flags.values);
        assertArrayEquals(new byte[quests.length], GameData.questStates);
        assertEquals(0, GameData.questCount);
        assertEquals(0, MapActors.switches);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Flags.read(in);
        MapActors.read(in);
        // -1 shows the reads used up exactly the bytes that were written.
        assertEquals(-1, in.read());
        assertArrayEquals(flags, Flags.values);
        assertArrayEquals(quests, GameData.questStates);
        assertEquals(count, GameData.questCount);
        assertEquals(0, GameData.quests[0][0]);
        assertEquals(switches, MapActors.switches);
    }
}
