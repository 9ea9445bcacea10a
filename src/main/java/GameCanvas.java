import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Central game canvas.
 * 
 * Manages the off-screen buffer, transformed drawing helpers
 * and key input handling.
 */
public class GameCanvas extends FullCanvas {

    /* --- Offscreen buffer (176x208) --- */
    public Image buffer = Image.createImage(176, 208);
    public Graphics bufferGraphics = buffer.getGraphics();
    private DirectGraphics directGraphics;               // for transformed drawing

    public DirectGraphics getDirectGraphics() { return directGraphics; }

    /* --- Screen dimensions --- */
    public static int screenWidth = 176;
    public static int screenHeight = 208;

    /* --- Default font --- */
    public static Font font;

    /* --- Singleton reference --- */
    public static GameCanvas instance;

    /* --- Input state (bitmask + edge detection) --- */
    public static int keysHeld;      // keys currently down
    public static int keysPressed;   // keys that have just been pressed (this frame)
    private static int keysHeldPrev; // held keys at the previous update
    private static int keysJustReleased; // released before an update saw them; cleared by clearReleasedKeys

    /* Alternative control scheme (swaps the two soft keys) */
    public static boolean altMode = false;

    /**
    * Constructor – initialises the default font and stores the singleton.
    */
    public GameCanvas(MIDlet midlet) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        bufferGraphics.setFont(font);
        directGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
        instance = this;
    }

    /* ==================== Canvas lifecycle ==================== */
    public void hideNotify() {
    }

    public void showNotify() {
    }

    /**
    * Force repaint of the entire screen immediately.
    */
    public void repaintScreen() {
        repaint(0, 0, screenWidth, screenHeight);
        // Blocks until paint has run, so the buffer is on screen when this returns.
        serviceRepaints(); // process the repaint synchronously
    }

    /**
    * Called by the system when the screen needs repainting.
    * Draws the off‑screen buffer to the display.
    */
    public void paint(Graphics g) {
        // paint only copies the buffer; all game drawing goes through bufferGraphics.
        g.drawImage(buffer, 0, 0, 0);
    }

    /* ==================== Transformed drawing ==================== */
    /**
    * Draw a portion of an image with optional transformation (flip/rotate)
    * using DirectGraphics. The source rectangle is defined by (srcX, srcY, srcW, srcH).
    * The destination is clipped to the current clip region.
    */
    public void drawTransformed(DirectGraphics dg, Image src,
                                int srcX, int srcY, int srcW, int srcH,
                                int transform, int destX, int destY, int anchor) {
        int imgW = src.getWidth();
        int imgH = src.getHeight();

        // Current clip (set by caller or by earlier clip operations)
        int clipX = bufferGraphics.getClipX();
        // The clip is always read from bufferGraphics, so dg is expected to draw into the same
        // buffer.
        int clipY = bufferGraphics.getClipY();
        int clipW = bufferGraphics.getClipWidth();
        int clipH = bufferGraphics.getClipHeight();

        // If destination rectangle is completely outside clip, skip drawing
        if (!MathUtil.overlaps(clipX, clipY, clipX + clipW, clipY + clipH,
                                 destX, destY, destX + srcW, destY + srcH)) {
            return;
        }

        // Clip to the intersection of the destination rectangle and the current clip
        int newX0 = Math.max(destX, clipX);
        // Clip to the overlap of the destination rectangle and the current clip. The overlap is
        // not empty, because of the check above.
        int newY0 = Math.max(destY, clipY);
        int newX1 = Math.min(destX + srcW, clipX + clipW);
        int newY1 = Math.min(destY + srcH, clipY + clipH);
        bufferGraphics.setClip(newX0, newY0, newX1 - newX0, newY1 - newY0);

        // Adjust source coordinates for the transform
        switch (transform) {
            case 4:
                int tmpX = srcX; srcX = srcY; srcY = tmpX;
                transform = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270;
                break;
            case 5:
                tmpX = srcY; srcY = srcX;
                srcX = imgH - (tmpX + srcH);
                transform = DirectGraphics.ROTATE_270;
                break;
            case 6:
                tmpX = srcX; srcX = srcY;
                srcY = imgW - (tmpX + srcW);
                transform = DirectGraphics.ROTATE_90;
                break;
            case 7:
                tmpX = srcX; srcX = imgH - (srcY + srcH);
                srcY = imgW - (tmpX + srcW);
                transform = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
                break;
            case DirectGraphics.ROTATE_180: // rotate 180°
                // DirectGraphics transforms the whole image, so the source rectangle is mirrored
                // inside it. Example: a 64-pixel-wide image with srcX 16 and srcW 16 gives 64 - 32
                // = 32.
                srcX = imgW - (srcX + srcW);
                srcY = imgH - (srcY + srcH);
                break;
            case DirectGraphics.FLIP_HORIZONTAL: // horizontal flip
                srcX = imgW - (srcX + srcW);
                break;
            case DirectGraphics.FLIP_VERTICAL: // vertical flip
                srcY = imgH - (srcY + srcH);
                break;
            default:
                // no transform
                break;
        }

        // Draw the image portion with the computed transform
        dg.drawImage(src, destX - srcX, destY - srcY, anchor, transform);

        // Restore original clip
        bufferGraphics.setClip(clipX, clipY, clipW, clipH);
    }

    /** Overload using standard Graphics (will use DirectGraphics internally). */
    public void drawTransformed(Graphics g, Image src, int srcX, int srcY, int srcW, int srcH,
                                int transform, int destX, int destY, int anchor) {
        drawTransformed(directGraphics, src, srcX, srcY, srcW, srcH,
                        transform, destX, destY, anchor);
    }

    /* ==================== Input handling ==================== */
    /**
    * Called once per game tick to compute edge‑detected key presses.
    * keysPressed = keys that are currently held AND were not held in the previous frame.
    */
    public static void updatePressedKeys() {
        // Keys held now but not on the previous update: prev 0x01 and held 0x41 give 0x40.
        keysPressed = ~keysHeldPrev & keysHeld;
        keysHeldPrev = keysHeld;
    }

    /** Remove keys that were released before an update saw them. */
    public static void clearReleasedKeys() {
        keysHeld &= ~keysJustReleased;
        keysJustReleased = 0;
    }

    /* ==================== Key event dispatch ==================== */
    public void keyPressed(int keyCode) {
        int mask = mapKeyToFlag(keyCode);
        keysHeld |= mask;
    }

    public void keyReleased(int keyCode) {
        int mask = mapKeyToFlag(keyCode);
        // A key pressed and released between two updates stays held until clearReleasedKeys. This
        // lets updatePressedKeys still report one press.
        if ((keysHeldPrev & mask) != 0) {
            keysHeld &= ~mask;   // was held in previous frame → remove immediately
        } else {
            keysJustReleased |= mask; // will be removed after one more frame
        }
    }

    /** Returns true if any of the given key flags are currently held. */
    public static boolean isHeld(int flags) {
        return (keysHeld & flags) != 0;
    }

    /** Returns true if any of the given key flags have just been pressed (edge). */
    public static boolean isPressed(int flags) {
        return (keysPressed & flags) != 0;
    }

    /** Returns true if any mapped key was just pressed. */
    public static boolean anyKeyPressed() {
        // 0x3FFF covers every flag mapKeyToFlag returns, the highest being 0x2000.
        return isPressed(0x3FFF); // bits 0..13
    }

    /**
    * Map key codes to internal bit flags.
    */
    private static int mapKeyToFlag(int keyCode) {
        switch (keyCode) {
            case -1: case KEY_NUM2: // up / '2'
                return 1;
            case -3: case KEY_NUM4: // left / '4'
                return 0x40;
            case -4: case KEY_NUM6: // right / '6'
                return 4;
            case -5: case KEY_NUM5: // select / '5'
                return 0x100;
            case -6: // left soft key
                return 0x1000;
            case -7: // right soft key
                return 0x2000;
            case -2: case KEY_NUM8: // down / '8'
                return 0x10;
            case KEY_NUM7: // '7'
                return 0x20;
            case KEY_NUM9: // '9'
                return 8;
            case KEY_NUM3: // '3'
                return 2;
            case KEY_NUM1: // '1'
                return 0x80;
            case KEY_NUM0: // '0'
                return 0x400;
            case KEY_STAR: // '*'
                return 0x800;
            case KEY_POUND: // '#'
                return 0x200;
            default:
                // Unmapped codes give 0, so pressing or releasing them changes no key state.
                return 0;
        }
    }

    /**
    * Returns true if the right soft key was just pressed
    * (the left one in altMode).
    */
    public static boolean isBackPressed() {
        return altMode ? isPressed(0x1000) : isPressed(0x2000);
    }

    /**
    * Returns true if select/'5' or the left soft key (the right one in altMode)
    * was just pressed.
    */
    public static boolean isActionPressed() {
        return isPressed(0x100 | (altMode ? 0x2000 : 0x1000));
    }
}
