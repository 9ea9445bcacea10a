/*
 * Loads one PNG per (path, id) into an Image, falling back to a blank 16 x 16 image, and keeps its
 * size. draw turns an anchor into a top-left position, combines the caller's horizontal flip with
 * the stored mirrored flag, and hands the result to GameCanvas.drawTransformed on the canvas
 * buffer. transform turns the two flip flags into one manipulation code, treating both flips as a
 * half turn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One picture loaded from the jar: a currency icon, a hero or an enemy. The file name is the path
 * followed by the id and ".png", so ("/currency", 0) loads "/currency0.png". Also holds the
 * conversion from flip flags to the Nokia DirectGraphics manipulation codes.
 */
public class ImageSet {

    /** DirectGraphics.FLIP_HORIZONTAL. */
    public static final int FLIP_H = 0x2000;
    /** DirectGraphics.FLIP_VERTICAL. */
    public static final int FLIP_V = 0x4000;
    /** DirectGraphics.ROTATE_180, both flips at once. */
    public static final int ROTATE_180 = 180;

    public String path;
    public int id;
    /** Drawn mirrored left to right unless a draw call flips it back. */
    public boolean mirrored;
    /** Never null: a missing file leaves a blank 16 x 16 placeholder. */
    public Image image;
    public int width;
    public int height;

    public ImageSet(String path, int id, boolean mirrored) {
        this.path = path;
        this.id = id;
        this.mirrored = mirrored;
        try {
            // The name is built by plain concatenation, so ("/actor", 12) loads "/actor12.png",
            // with no zero padding.
            image = Image.createImage(path + id + ".png");
        } catch (Throwable ex) {
            // A missing or broken file must not stop loading; the placeholder draws as a blank
            // square.
            image = Image.createImage(16, 16);
        }
        // Width and height are read after the fallback, so a missing file gives 16 by 16 and
        // anchoring still works on it.
        width = image.getWidth();
        height = image.getHeight();
    }

    /**
     * Draws the whole picture into the canvas buffer. anchor takes the Graphics constants (0 is
     * TOP | LEFT); it is resolved here, so drawTransformed always gets a top-left position.
     */
    public void draw(GameCanvas canvas, int x, int y, boolean flipH, boolean flipV, int anchor) {
        // Example: width 32, height 48, anchor HCENTER | BOTTOM at (100, 80) draws from (84, 32).
        // HCENTER wins over RIGHT and VCENTER over BOTTOM when both are set.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        // flipH != mirrored lets a flipH call turn a mirrored picture back to normal; the vertical
        // flip ignores mirrored.
        canvas.drawTransformed(canvas.bufferGraphics, image, 0, 0, width, height,
                transform(flipH != mirrored, flipV), x, y, 0);
    }

    /**
     * The DirectGraphics manipulation for a horizontal and a vertical flip: none 0, horizontal
     * 0x2000, vertical 0x4000, both 180 (a half turn is the same as both flips).
     */
    public static int transform(boolean flipH, boolean flipV) {
        // Tested first, since otherwise a call with both flags would return FLIP_H alone.
        if (flipH && flipV) {
            return ROTATE_180;
        }
        if (flipH) {
            return FLIP_H;
        }
        if (flipV) {
            return FLIP_V;
        }
        return 0;
    }
}
