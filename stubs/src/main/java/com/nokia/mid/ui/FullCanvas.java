/*
 * Stand-in for the phone vendor's full-screen Canvas, which no registry serves: MIDP 2.0's
 * setFullScreenMode(true) gives the canvas the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
