import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StartTest {

    @Test
    public void midletStartsAndTheLoopRuns() throws Exception {
        GameHarness.start();
        assertTrue(MainMidlet.instance != null);
        int first = GameController.frameCount;
        GameHarness.frames(3);
        assertTrue(GameController.frameCount > first);
    }
}
