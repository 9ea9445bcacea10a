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

    public ImageBank(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /** Reads the scene file at path into this bank; failures leave it without panels. */
    public void load(String path) {
        // TODO: Start to the title screen: logo, music prompt, loading, cover menu, help, about, exit
    }

    /** Plays the scene as a cut-scene and returns when it has ended. */
    public void play(GameCanvas canvas) {
        // TODO: Start to the title screen: logo, music prompt, loading, cover menu, help, about, exit
    }

    /** Frees every panel. A later load fills the bank again. */
    public void release() {
        for (int i = 0; i < panels.length; i++) {
            if (panels[i] != null) {
                panels[i].dispose();
            }
        }
        panels = new ItemPanel[0];
    }

    /** Drops the images of every panel to save memory. */
    public void suspend() {
        // TODO: Start to the title screen: logo, music prompt, loading, cover menu, help, about, exit
    }

    /** Gives every panel its images back after suspend. */
    public void resume() {
        // TODO: Start to the title screen: logo, music prompt, loading, cover menu, help, about, exit
    }
}
