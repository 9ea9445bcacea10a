/*
 * Loads and owns one scene file. load reads its image paths, animation templates and panels in
 * that order, because templates and panels take their images by index from the static images array
 * that loadImages has just filled. The static images and sceneItems point at whichever bank loaded
 * or resumed last, and each bank keeps its own in bankImages and bankItems so it can take them
 * back. suspend drops the images to save memory, and resume loads them again and hands them to the
 * templates and panels. play draws the panels frame by frame as a cut-scene, and release frees
 * them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scene file (/logo.bin, /load.bin, /cover.bin, /sysui.bin, /cgN.bin): its images, its
 * animation templates and its panels. It can be played as a cut-scene, suspended (images dropped
 * during a fight or a cut-scene), resumed, released and loaded again.
 */
public class ImageBank {

    /**
     * Images of the scene loaded last. SceneItem and ItemPanel pick their images from here by
     * index while they load, so they must be filled before the panels.
     */
    public static Image[] images = new Image[0];
    /** Animation templates (tile tables read by SceneItem.readTileData) for type 10 items. */
    public static SceneItem[] sceneItems = new SceneItem[0];

    public GameCanvas canvas;
    public ItemPanel[] panels = new ItemPanel[0];
    /** Resource paths of this bank's images, kept so that resume can load them again. */
    private String[] imagePaths = new String[0];
    /**
     * This bank's own images and templates. images and sceneItems belong to whichever bank loaded
     * last, so resume puts these back before the panels pick their images again.
     */
    private Image[] bankImages = new Image[0];
    private SceneItem[] bankItems = new SceneItem[0];

    public ImageBank(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Reads the scene file at path into this bank: a short count and that many image paths (UTF),
     * a short count and that many SceneItem.readTileData blocks, then a short count and that many
     * ItemPanel.load records. Failures are printed and leave the bank without panels.
     */
    public void load(String path) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(getClass().getResourceAsStream(path));
            imagePaths = new String[in.readShort()];
            for (int i = 0; i < imagePaths.length; i++) {
                imagePaths[i] = in.readUTF();
            }
            loadImages();
            bankItems = new SceneItem[in.readShort()];
            for (int i = 0; i < bankItems.length; i++) {
                bankItems[i] = new SceneItem(canvas);
                bankItems[i].readTileData(in);
            }
            // The templates become the shared ones before any panel record is read, matching the
            // order already used for images.
            sceneItems = bankItems;
            ItemPanel[] loaded = new ItemPanel[in.readShort()];
            for (int i = 0; i < loaded.length; i++) {
                loaded[i] = new ItemPanel(canvas);
                loaded[i].load(in);
            }
            // Assigned only after every record has loaded, so an exception leaves panels as it was
            // before this load.
            panels = loaded;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception ex) {
            }
        }
    }

    /** Loads the images named by imagePaths and makes them the shared images. */
    private void loadImages() throws IOException {
        bankImages = new Image[imagePaths.length];
        for (int i = 0; i < bankImages.length; i++) {
            bankImages[i] = Image.createImage(imagePaths[i]);
        }
        images = bankImages;
    }

    /**
     * Plays the scene as a cut-scene and returns when it has ended: each panel in turn, one frame
     * about every 80 ms as GameController.run does, from time 0 to its height. A key pressed
     * during a closable panel ends that panel after the frame.
     */
    public void play(GameCanvas canvas) {
        Graphics graphics = canvas.bufferGraphics;
        for (int p = 0; p < panels.length; p++) {
            ItemPanel panel = panels[p];
            // time runs from 0 to height inclusive, so a panel of height 10 takes 11 frames, about
            // 880 ms.
            for (int time = 0; time <= panel.height; time++) {
                long frameEnd = System.currentTimeMillis() + 80L;
                GameCanvas.updatePressedKeys();
                panel.paint(graphics, time, 0);
                canvas.repaintScreen();
                // The key is checked after the frame is drawn, so the frame that saw the press is
                // still shown before the panel ends.
                boolean skipped = panel.closable && GameCanvas.anyKeyPressed();
                GameCanvas.clearReleasedKeys();
                // Waits until 80 ms after the frame began, so a frame that already took longer is
                // not padded.
                while (frameEnd > System.currentTimeMillis()) {
                    Thread.yield();
                }
                if (skipped) {
                    break;
                }
            }
        }
    }

    /** Frees every panel. A later load fills the bank again. */
    public void release() {
        for (int i = 0; i < panels.length; i++) {
            if (panels[i] != null) {
                panels[i].dispose();
            }
        }
        // Only the panels go; the images and templates stay until suspend or another load replaces
        // them.
        panels = new ItemPanel[0];
    }

    /** Drops the images of every panel and template to save memory. */
    public void suspend() {
        for (int i = 0; i < panels.length; i++) {
            panels[i].unloadImages();
        }
        for (int i = 0; i < bankItems.length; i++) {
            // Each template keeps its imageIndex, which resume uses to find the image again.
            bankItems[i].image = null;
        }
        // imagePaths is kept, so resume can load the same files again.
        bankImages = new Image[0];
    }

    /** Loads this bank's images again and gives them back to every template and panel. */
    public void resume() {
        try {
            loadImages();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // This bank becomes the shared one again before the templates and panels look up their
        // images.
        sceneItems = bankItems;
        for (int i = 0; i < bankItems.length; i++) {
            // -1 marks a template without an image, which stays null.
            if (bankItems[i].imageIndex != -1) {
                bankItems[i].image = images[bankItems[i].imageIndex];
            }
        }
        for (int i = 0; i < panels.length; i++) {
            // Each panel picks its images again from the reloaded shared array.
            panels[i].buildImages();
        }
    }
}
