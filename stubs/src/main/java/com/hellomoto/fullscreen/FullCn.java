/*
 * Stand-in for the phone vendor's full-screen canvas type, which no registry serves: only the
 * members the games call through it. The FullCanvas stand-in implements it, so the canvas is one.
 */
package com.hellomoto.fullscreen;

public interface FullCn {
    void repaint();

    void serviceRepaints();

    int getWidth();

    int getHeight();

    int getGameAction(int keyCode);
}
