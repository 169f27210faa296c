/*
 * Stand-in for the phone vendor's tone player, which no registry serves: it keeps the tune it is
 * given and plays nothing, as the emulator has no such sound device.
 */
package com.nokia.mid.sound;

public class Sound {
    private byte[] data;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
