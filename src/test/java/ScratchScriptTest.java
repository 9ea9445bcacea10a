import org.junit.Test;
import static org.junit.Assert.*;

public class ScratchScriptTest {
    @Test
    public void scratch() throws Exception {
        GameHarness.newGame();
        ScriptTest.onMap(5);
        ScriptTest.steps(GameHarness.DOWN, 2);
        ScriptTest.talkToChoice();
        ScriptTest.tap(GameHarness.FIRE);
        ScriptTest.fireUntil("map loading", () -> GameController.menuState == 2);
        ScriptTest.onMap(6);
        ScriptTest.tap(GameHarness.LEFT);
        ScriptTest.onMap(5);
        ScriptTest.steps(GameHarness.UP, 3);
        ScriptTest.steps(GameHarness.LEFT, 12);
        ScriptTest.steps(GameHarness.UP, 2);
        ScriptTest.at(10, 5);
        ScriptTest.tap(GameHarness.FIRE);
        GameHarness.waitForState(9);
        ScriptTest.fireUntil("inn end", () -> GameController.menuState == 3);
        System.err.println("SCRATCH inn done " + GameData.player.posX/16 + "," + GameData.player.posY/16 + " faded " + GameController.screenFaded + " f9 " + Flags.values[9]);
        ScriptTest.steps(GameHarness.UP, 3);
        ScriptTest.steps(GameHarness.LEFT, 10);
        ScriptTest.steps(GameHarness.DOWN, 1);
        ScriptTest.at(12, 6);
        ScriptTest.tap(GameHarness.FIRE);
        GameHarness.waitForState(9);
        ScriptTest.fireUntil("shop", () -> GameController.menuState == 8);
        System.err.println("SCRATCH shop scene " + GameController.instance.sceneId);
        ScriptTest.tap(GameHarness.SOFT_RIGHT);
        GameHarness.waitForState(3);
        // to map 6 and zhicong
        ScriptTest.steps(GameHarness.UP, 0);
        ScriptTest.steps(GameHarness.RIGHT, 11);
        ScriptTest.steps(GameHarness.DOWN, 3);
        ScriptTest.steps(GameHarness.RIGHT, 1);
        ScriptTest.onMap(6);
        ScriptTest.steps(GameHarness.RIGHT, 5);
        ScriptTest.steps(GameHarness.UP, 4);
        ScriptTest.talkToChoice();
        ScriptTest.tap(GameHarness.FIRE);
        for (int i = 0; i < 400 && GameController.menuState != 3; i++) {
            GameHarness.hold(GameHarness.FIRE, 2);
        }
        System.err.println("SCRATCH after battle state " + GameController.menuState + " result " + Flags.values[3] + " joined " + Flags.values[8] + " q0 " + GameData.questStates[0] + " team " + java.util.Arrays.toString(Battle2.current.team));
    }
}
