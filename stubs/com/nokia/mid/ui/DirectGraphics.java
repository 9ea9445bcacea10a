// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: image drawing with
// the Nokia flip and rotation values. Only what the game uses is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /** Draws the whole image turned counter-clockwise by the rotation, then flipped. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
