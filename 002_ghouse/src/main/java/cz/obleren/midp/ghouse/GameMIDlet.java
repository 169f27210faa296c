/*
 * Ties one canvas, built with this MIDlet and its display, to the MIDlet lifecycle: starting its
 * thread on startApp, calling requestStop on pause and stopThread on destroy.
 */
package cz.obleren.midp.ghouse;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    
    /** The actual canvas this Midlet works with. */
    private GarfieldHouseCanvas game = new GarfieldHouseCanvas(this,Display.getDisplay(this));
    
    public GameMIDlet(){
    }
    /**
     * Runs again on resume after pauseApp, so startThread is called once per activation.
     */
    public void startApp() {
        Display.getDisplay(this).setCurrent(game);
        game.startThread();
    }
    
    public void pauseApp() {
        game.requestStop();
    }
    
    public void destroyApp(boolean unconditional) {
        game.stopThread();
    }
    
    /**
     * Calls destroyApp itself because notifyDestroyed does not make the platform call it.
     */
    void quit(){
        destroyApp(false);
        notifyDestroyed();
    }
}
