/*
 * Drives one launched game through its opening, in name order, so the second test starts where the
 * first stopped. The first waits for the logo scene to have panels, skips it with a key and checks
 * that the loop keeps counting frames. The second answers the music prompt, state 14, with the
 * left soft key.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /** A key skips the logo (a closable panel of ImageBank.play); then the loop runs. */
    @Test
    public void a_midletStartsAKeySkipsTheLogoAndTheLoopRuns() throws Exception {
        GameHarness.launch();
        GameHarness.waitFor("the logo to play", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                ImageBank logo = (ImageBank) GameHarness.get(GameController.class, "logoScene");
                return logo != null && logo.panels.length > 0;
            }
        });
        // The key comes once the logo scene has panels, and the asserts after it expect the music
        // prompt, state 14, to be showing already.
        GameHarness.press('0');
        assertTrue(MainMidlet.instance != null);
        assertEquals(14, GameController.menuState);
        ImageBank logo = (ImageBank) GameHarness.get(GameController.class, "logoScene");
        // Ended before its picture had slid down to y 64 on frame 12.
        assertTrue(logo.panels[0].items[2].drawY < 64);
        // The frame count must rise across three frames, which shows the loop still runs after the
        // skip.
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
