/*
 * Stand-in for the phone vendor's tone player, which no registry serves: it plays nothing, as the
 * emulator has no such sound device.
 */
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
