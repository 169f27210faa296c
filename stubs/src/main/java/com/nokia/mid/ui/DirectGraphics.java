/*
 * Stand-in for the phone vendor's extended Graphics, which no registry serves: only the image
 * drawing with a manipulation that the games call.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /** Manipulation that mirrors the image left to right. */
    int FLIP_HORIZONTAL = 8192;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
