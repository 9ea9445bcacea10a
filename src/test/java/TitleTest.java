/*
 * Walks the opening of one launched game in test-name order, and each test starts where the last
 * one stopped. The path is the logo, the declined music prompt, the loading bar, the cover menu,
 * help scrolling, about, and the exit prompt that ends the loop and destroys the MIDlet. The
 * helpers read GameController's private logoScene and titleState through GameHarness, and
 * whitePixels samples the canvas buffer to see that text was drawn. The b tests run after the loop
 * has ended and call ImageBank and MathUtil.splitLines directly from the test thread.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * From the launch to the title: logo, music prompt, loading, cover menu, help, about and exit,
 * in order on one running game, then the rules they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

    static ImageBank logoScene() throws Exception {
        return (ImageBank) GameHarness.get(GameController.class, "logoScene");
    }

    static int titleState() throws Exception {
        return GameHarness.getInt(GameController.class, "titleState");
    }

    static void waitForTitleState(final int state) throws Exception {
        GameHarness.waitFor("titleState " + state, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return titleState() == state;
            }
        });
    }

    /** How many pixels of the game's screen buffer in the box are light, as white text is. */
    static int whitePixels(int x, int y, int w, int h) {
        // getRGB fills w times h pixels with a scan length of w, so row r of the box starts at
        // index r times w.
        int[] rgb = new int[w * h];
        GameCanvas.instance.buffer.getRGB(rgb, 0, w, x, y, w, h);
        int count = 0;
        for (int i = 0; i < rgb.length; i++) {
            // Text is drawn white, smoothed at its edges: count the light pixels.
            if ((rgb[i] & 0xff) >= 0x80) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void a1_launchPlaysTheLogoThenShowsTheMusicPrompt() throws Exception {
        GameHarness.launch();
        // The loop stays on frame 0 of state 0 while the logo plays; its picture slides down.
        GameHarness.waitFor("the logo sliding in", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                ImageBank logo = logoScene();
                if (logo == null || logo.panels.length < 2) {
                    return false;
                }
                int y = logo.panels[0].items[2].drawY;
                // The picture's y must be caught strictly between -48 and 64 while the state is
                // still 0. That shows it moves while the loop holds on the logo.
                return y > -48 && y < 64 && GameController.menuState == 0;
            }
        });
        GameHarness.waitForState(14);
        ImageBank logo = logoScene();
        // By the time the prompt shows, the picture has reached its resting y of 64, and the
        // prompt's text has been wrapped.
        assertEquals(64, logo.panels[0].items[2].drawY);
        GameHarness.frames(3);
        assertEquals(14, GameController.menuState);
        assertNotNull(logo.panels[1].items[1].wrappedLines);
    }

    @Test
    public void a2_rightSoftKeyDeclinesMusicThenLoadingCoverAndMenu() throws Exception {
        GameHarness.waitForState(14);
        // The key is pressed and held until loading starts, state 1, and only then released.
        GameCanvas.instance.keyPressed(GameHarness.SOFT_RIGHT);
        GameHarness.waitForState(1);
        GameCanvas.instance.keyReleased(GameHarness.SOFT_RIGHT);
        final ImageBank load = (ImageBank) GameHarness.get(GameController.class, "loadScene");
        final Vector widths = new Vector();
        // On every check during state 1 the bar's width is noted if it is new. At least four
        // widths, each larger than the one before, show the bar grows in steps before it ends at
        // its full 110.
        GameHarness.waitFor("the loading to end", new GameHarness.Condition() {
            public boolean holds() {
                Integer width = Integer.valueOf(load.panels[0].items[3].drawWidth);
                if (GameController.menuState == 1 && !widths.contains(width)) {
                    widths.addElement(width);
                }
                return GameController.menuState == 13;
            }
        });
        assertFalse(MathUtil.musicEnabled);
        assertTrue("bar widths " + widths, widths.size() >= 4);
        for (int i = 1; i < widths.size(); i++) {
            assertTrue("bar widths " + widths,
                    ((Integer) widths.elementAt(i)).intValue() > ((Integer) widths.elementAt(i - 1)).intValue());
        }
        assertEquals(110, load.panels[0].items[3].drawWidth);

        // The cover: cover.bin now fills the bank the prompt released.
        GameHarness.frames(2);
        ImageBank cover = logoScene();
        assertEquals(6, cover.panels.length);
        assertEquals(-1, titleState());
        GameHarness.press('0');
        waitForTitleState(0);
        assertEquals(0, cover.panels[1].cursor[0]);
    }

    @Test
    public void a3_helpScrollsToTheLinesThatFitAndReturns() throws Exception {
        ItemPanel menu = logoScene().panels[1];
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(2, menu.cursor[0]);
        GameHarness.press(GameHarness.FIRE);
        waitForTitleState(2);

        ItemPanel help = logoScene().panels[2];
        SceneItem text = help.items[8];
        // The lines that fit are the text box's height divided by the font height plus the line
        // spacing. A box 100 high with a 12-pixel font and 2 of spacing gives 7, and the test
        // needs more than 2.
        int fit = text.height / (GameCanvas.font.getHeight() + text.lineSpacing);
        assertTrue(fit > 2);
        // DOWN is held four times more than fit, to show that the cursor stops at fit. UP is held
        // the same way to bring it back to 0.
        GameHarness.hold(GameHarness.DOWN, fit + 4);
        assertEquals(fit, help.cursor[0]);
        // The text has moved up by as many lines, 14 pixels each.
        assertEquals(text.originY - fit * 14, text.drawY);
        GameHarness.hold(GameHarness.UP, fit + 4);
        assertEquals(0, help.cursor[0]);
        assertEquals(text.originY, text.drawY);

        GameHarness.press(GameHarness.FIRE);
        waitForTitleState(0);
        // Leaving help keeps the menu cursor on help's entry, 2.
        assertEquals(2, menu.cursor[0]);
    }

    @Test
    public void a4_aboutShowsAndEitherKeyReturns() throws Exception {
        // One DOWN from help moves to entry 3, about. Both FIRE and the left soft key must return
        // from it, as well as the right soft key.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        waitForTitleState(3);
        GameHarness.frames(1);
        assertNotNull(logoScene().panels[3].items[2].wrappedLines);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        waitForTitleState(0);
        GameHarness.press(GameHarness.FIRE);
        waitForTitleState(3);
        GameHarness.press(GameHarness.SOFT_LEFT);
        waitForTitleState(0);
    }

    @Test
    public void a5_exitPromptReturnsOnRightSoftAndEndsTheGameOnAction() throws Exception {
        GameHarness.press(GameHarness.DOWN);
        // Exit is entry 4, one below about.
        assertEquals(4, logoScene().panels[1].cursor[0]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(16);
        // The frame that opened the prompt has not drawn it yet.
        GameHarness.frames(2);
        // Drawn white on black: the question above, the two soft-key labels in the bottom corners.
        assertTrue(whitePixels(0, 40, 176, 80) > 0);
        assertTrue(whitePixels(0, 180, 60, 28) > 0);
        assertTrue(whitePixels(116, 180, 60, 28) > 0);
        assertEquals(0, whitePixels(60, 180, 56, 28));

        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForState(13);
        assertEquals(0, titleState());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(16);
        final MainMidlet midlet = MainMidlet.instance;
        // Held until the loop has ended: no frame follows to release it.
        GameCanvas.instance.keyPressed(GameHarness.FIRE);
        // run() clears the instance only after its loop has ended and the MIDlet was destroyed.
        GameHarness.waitFor("the MIDlet to be destroyed", new GameHarness.Condition() {
            public boolean holds() {
                return MainMidlet.instance == null;
            }
        });
        // The loop flag is off, and the MIDlet's private destroyed field is true.
        assertFalse(GameController.gameRunning);
        assertEquals(Boolean.TRUE, GameHarness.get(midlet, "destroyed"));
    }

    /** The loop has ended; this drives ImageBank from the test thread. */
    @Test
    public void b1_resumeGivesBackTheBanksOwnImagesAfterAnotherBankLoaded() throws Exception {
        // Loading /load.bin into a second bank before suspending shows that resume gives the cover
        // bank back its own image, 108 high, and not what the other bank loaded.
        ImageBank cover = new ImageBank(GameCanvas.instance);
        cover.load("/cover.bin");
        SceneItem icons = cover.panels[1].items[2];
        new ImageBank(GameCanvas.instance).load("/load.bin");
        cover.suspend();
        assertNull(icons.image);
        cover.resume();
        Image image = icons.image;
        assertNotNull(image);
        assertEquals(108, image.getHeight());
    }

    @Test
    public void b2_splitLinesWrapsAtTheWidthAndBreaksAtTheBar() throws Exception {
        Font font = GameCanvas.font;
        String text = "更多游戏心得，百万经典大作，尽在wap.playland.example|确定退出游戏？";
        // A width of 100 forces the text onto several lines. The bar ends a line and is dropped,
        // so joining the lines gives the text without it.
        String[] lines = MathUtil.splitLines(text, 100);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 100);
            joined.append(lines[i]);
        }
        assertTrue(lines.length >= 3);
        assertEquals("确定退出游戏？", lines[lines.length - 1]);
        assertEquals("更多游戏心得，百万经典大作，尽在wap.playland.example确定退出游戏？", joined.toString());
        // Too narrow for one character: still one character a line. No text, no lines.
        assertEquals(2, MathUtil.splitLines("确定", 1).length);
        assertEquals(0, MathUtil.splitLines("", 100).length);
    }
}
