/*
 * Stand-in for the phone vendor's device control, which no registry serves: the emulator has no
 * vibration motor, so the calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
    }

    public static void stopVibra() {
    }
}
