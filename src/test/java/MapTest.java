/*
 * Drives one running game over maps 5 and 6 with simulated key presses, and checks the party's
 * cells, facing, camera view and menu state after each move. The game is set up once, and JUnit
 * runs the tests in name order, so each test walks on from where the last one left the leader.
 * test1 ends at map 5 entry 1, which is where test3's route starts, and test3 ends where test4's
 * walk to the enemy begins. The helpers read the game's static fields directly and reach the
 * controller's private tile map by field name through the harness.
 */
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The map (src/tools/java/MapFiles.java has its layout): walking, talking, the menus and the
 * encounter, in this order on one running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

    /**
     * Runs once for the whole class, so all five tests share one game and its walking state.
     */
    @BeforeClass
    public static void newGame() throws Exception {
        GameHarness.start();
        GameHarness.newGame();
        GameHarness.onMap(5);
    }

    /**
     * Actors hold pixel positions and a cell is 16 pixels, so cell (5, 9) is pixel (80, 144).
     */
    static void assertCell(GameData actor, int x, int y) {
        assertEquals("x", x * 16, actor.posX);
        assertEquals("y", y * 16, actor.posY);
    }

    /** The party from the leader down its follow chain. */
    static List<GameData> chain() {
        // Builds the follow order slot by slot, starting from the player as slot 0.
        List<GameData> chain = new ArrayList<>();
        chain.add(GameData.player);
        Party party = Party.current;
        // For each slot n, every team member is scanned for the hero whose leader is the actor in
        // slot n-1. If no hero follows that actor, the list comes out shorter than memberCount,
        // and test1Walk's size check catches that.
        for (int n = 1; n < party.memberCount; n++) {
            for (int i = 0; i < party.memberCount; i++) {
                GameData hero = GameData.partyActors[party.team[i]];
                if (hero.leader == chain.get(n - 1)) {
                    chain.add(hero);
                }
            }
        }
        return chain;
    }

    static TileMap camera() throws Exception {
        // Read by name on each call, so every poll in cameraAt sees the controller's current tile
        // map.
        return (TileMap) GameHarness.get(GameController.instance, "tileMap");
    }

    static void cameraAt(final int x, final int y) throws Exception {
        // Polls until both view coordinates match instead of checking once; on failure the message
        // names the expected position.
        GameHarness.waitFor("the camera at " + x + "," + y,
                () -> camera().viewX == x && camera().viewY == y);
    }

    /** Walking, with the rules it rests on: walls and actors block, the chain, the camera's bounds, exits. */
    @Test
    public void test1Walk() throws Exception {
        // A fresh game stacks every member, visible, on the start cell (5, 9).
        List<GameData> chain = chain();
        assertTrue("a team of two or more", chain.size() >= 2);
        assertEquals(Party.current.memberCount, chain.size());
        for (GameData hero : chain) {
            assertTrue(hero.visible);
            assertCell(hero, 5, 9);
        }
        // Up twice, then the house wall; each follower steps into the cell the one before left.
        GameHarness.steps(GameHarness.UP, 3);
        // Three presses up move the leader only two cells, from row 9 to row 7, because the third
        // meets the wall.
        assertCell(chain.get(0), 5, 7);
        assertEquals(0, GameData.player.facing % 4);
        // Each follower sits one cell behind the actor it follows.
        assertCell(chain.get(1), 5, 8);
        GameHarness.steps(GameHarness.RIGHT, 1);
        assertCell(chain.get(0), 6, 7);
        assertCell(chain.get(1), 5, 7);
        // Down to the elder (actor 0 at 5,12), who stands in the way.
        GameHarness.steps(GameHarness.LEFT, 1);
        // From (5, 7), five presses down would reach the elder's cell (5, 12). The leader stops at
        // (5, 11) and the follower stops one cell behind.
        GameHarness.steps(GameHarness.DOWN, 5);
        assertCell(chain.get(0), 5, 11);
        assertCell(chain.get(1), 5, 10);
        // The camera leads the leader by 30 pixels and stays in the map: 0 at the left edge.
        GameHarness.steps(GameHarness.UP, 2);
        GameHarness.steps(GameHarness.LEFT, 2);
        // Up 2 reaches (5, 9) and left 2 reaches (3, 9). The view is clamped there, so view X is 0
        // rather than a negative number.
        cameraAt(0, 40);
        GameHarness.steps(GameHarness.RIGHT, 9);
        // Right 9 from (3, 9) reaches cell 12, which is pixel 192. Adding the 30-pixel lead and
        // subtracting 88 gives view X 134.
        cameraAt(12 * 16 + 30 - 88, 40);
        // On to the exit (23, 9): map 6 at entry 0, and back through its exit to map 5 entry 1.
        GameCanvas.instance.keyPressed(GameHarness.RIGHT);
        GameHarness.waitFor("map loading", () -> GameController.menuState == 2);
        GameCanvas.instance.keyReleased(GameHarness.RIGHT);
        GameHarness.onMap(6);
        // Every member lands together on map 6 entry 0 at (1, 9), and the leader has facing 3
        // there.
        for (GameData hero : chain) {
            assertCell(hero, 1, 9);
        }
        assertEquals(3, GameData.player.facing % 4);
        // Holding LEFT back through map 6's exit puts the whole chain on map 5 at (22, 9), one
        // cell left of the exit at (23, 9).
        GameHarness.hold(GameHarness.LEFT, 2);
        GameHarness.onMap(5);
        for (GameData hero : chain) {
            assertCell(hero, 22, 9);
        }
        // Facing left at the right edge: the camera stops at the map width - 177.
        cameraAt(24 * 16 - 177, 40);
    }

    /** The soft keys open the party menu (scene 0) and the system menu (scene 37). */
    @Test
    public void test2Menus() throws Exception {
        // Each menu opens in menuState 8 and is closed with SOFT_RIGHT. The test waits for state 3
        // so that test3 starts on the map.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(8, GameController.menuState);
        assertEquals(0, GameController.instance.sceneId);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForState(3);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(8, GameController.menuState);
        assertEquals(37, GameController.instance.sceneId);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForState(3);
    }

    /** The action key facing an actor starts its script. */
    @Test
    public void test3Talk() throws Exception {
        // From entry 1 (22, 9) to the cell right of actor 3 (19, 5), facing it.
        GameHarness.steps(GameHarness.UP, 4);
        // Up 4 from (22, 9) reaches (22, 5). Left 3 would reach (19, 5), but actor 3 stands there,
        // so the leader ends on (20, 5) facing it.
        GameHarness.steps(GameHarness.LEFT, 3);
        assertCell(GameData.player, 20, 5);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(9);
        // FIRE pages through the script for at most 60 presses, so a script that never ends fails
        // in waitForState rather than looping here.
        for (int i = 0; i < 60 && GameController.menuState != 3; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.waitForState(3);
    }

    /** Walking into the enemy (actor 6 at 2, 9) flashes, switches it off and fights stage 0. */
    @Test
    public void test4Encounter() throws Exception {
        // Down 4 from (20, 5) reaches (20, 9). Holding LEFT then walks row 9 until the leader
        // touches actor 6 at (2, 9), which triggers state 15.
        GameHarness.steps(GameHarness.DOWN, 4);
        GameCanvas.instance.keyPressed(GameHarness.LEFT);
        GameHarness.waitForState(15);
        GameCanvas.instance.keyReleased(GameHarness.LEFT);
        assertCell(GameData.player, 3, 9);
        assertEquals(6, GameData.encounterActor);
        assertEquals(0, GameController.instance.stageIndex);
        GameHarness.waitFor("the fight", () -> Battle.current != null);
        // State 5 holds while the battle runs, and actor 6 is already switched off.
        assertEquals(5, GameController.menuState);
        MapActors map = (MapActors) GameHarness.get(GameController.instance, "mapActors");
        assertFalse(map.actors[6].active);
        // The action key attacks on each turn until the fight is won and the map goes on.
        for (int i = 0; i < 200 && GameController.menuState != 3; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.waitForState(3);
        // Switched off, the enemy no longer stands in the way.
        GameHarness.steps(GameHarness.LEFT, 1);
        // The leader now enters (2, 9), the cell where the switched-off actor stood.
        assertCell(GameData.player, 2, 9);
    }

    /** Map 6 meets stage 0 at random after 20 steps, with no actor to switch off. */
    @Test
    public void test5RandomEncounter() throws Exception {
        // From (2, 9), holding RIGHT walks row 9 to the exit at (23, 9) and loads map 6.
        GameCanvas.instance.keyPressed(GameHarness.RIGHT);
        GameHarness.waitFor("map loading", () -> GameController.menuState == 2);
        GameCanvas.instance.keyReleased(GameHarness.RIGHT);
        GameHarness.onMap(6);
        GameHarness.steps(GameHarness.DOWN, 1);
        // Goes ten steps right, then ten left (i / 10 % 2), so the leader paces on map 6 without
        // reaching an exit. This continues until the state leaves the map, for at most 200 steps.
        for (int i = 0; i < 200 && GameController.menuState == 3; i++) {
            GameHarness.steps(i / 10 % 2 == 0 ? GameHarness.RIGHT : GameHarness.LEFT, 1);
        }
        GameHarness.waitFor("the fight", () -> Battle.current != null);
        assertTrue(GameData.player.steps >= 20);
        // An encounterActor of -1 shows that no map actor started this fight.
        assertEquals(-1, GameData.encounterActor);
        assertEquals(0, GameController.instance.stageIndex);
    }
}
