import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void a_midletStartsAndTheLoopRuns() throws Exception {
        GameHarness.start();
        assertTrue(MainMidlet.instance != null);
        int first = GameController.frameCount;
        GameHarness.frames(3);
        assertTrue(GameController.frameCount > first);
    }

    /** The left soft key is an action key too: it answers the music prompt with music. */
    @Test
    public void b_leftSoftKeyAnswersTheMusicPromptWithMusic() throws Exception {
        GameHarness.waitForState(14);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue(MathUtil.musicEnabled);
        assertEquals(1, GameController.menuState);
    }
}
