/*
 * Runs the game canvas through the MIDlet life cycle. startApp shows the canvas and starts its
 * thread, pauseApp and destroyApp stop the thread, and exitApp stops it and then tells the
 * platform the MIDlet has ended.
 */
package cz.obleren.midp.gandalf;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GandalfMIDlet extends MIDlet {
    private GandalfGame canvas = new GandalfGame(this, Display.getDisplay(this));

    public void startApp() {
        Display.getDisplay(this).setCurrent(this.canvas);
        this.canvas.startThread();
    }

    public void pauseApp() {
        this.canvas.stopThread();
    }

    public void destroyApp(boolean unconditional) {
        this.canvas.stopThread();
    }

    void exitApp() {
        this.destroyApp(false);
        this.notifyDestroyed();
    }
}
