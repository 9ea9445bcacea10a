// Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Its DirectGraphics does
// the real transform of the whole image through MIDP 2.0's drawRegion and the Sprite TRANS_
// values.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Unlike Nokia's DirectUtils, this stub has no createImage methods, only getDirectGraphics.
 */
public class DirectUtils {

    /** MIDP transform for (mirror, clockwise quarter turns after the mirror). */
    private static final int[][] TRANS = {{0, 5, 3, 6}, {2, 7, 1, 4}};

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // Counter-clockwise rotation first, as clockwise quarter turns.
                int turns = (4 - (manipulation & 0x1ff) / ROTATE_90 % 4) % 4;
                boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean v = (manipulation & FLIP_VERTICAL) != 0;
                if (v) {
                    // A vertical flip is a horizontal flip after a half turn.
                    turns = (turns + 2) % 4;
                    h = !h;
                }
                // A flip after a turn is the opposite turn after the flip.
                int trans = h ? TRANS[1][(4 - turns) % 4] : TRANS[0][turns];
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), trans, x, y, anchor);
            }
        };
    }
}
