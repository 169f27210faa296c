/*
 * Plays sound clips through a single reused Nokia Sound object. For 200 ms after a clip starts, a
 * new clip replaces it only if its priority is higher; otherwise the request is dropped.
 */
package cz.obleren.midp.gandalf;

import com.nokia.mid.sound.Sound;

public class SoundPlayer {
   public static final int minIntervalMillis = 200;
   public Sound sound = null;
   public int priority = 0;
   public long lastPlayTime = 0L;
   public byte[] currentData = null;

   public void play(byte[] data, int newPriority) {
      long currentTimeMillis = System.currentTimeMillis();
      // The first call builds the Sound from data but does not record currentData, so a later call
      // with the same array still calls init again.
      if (this.sound == null) {
         this.sound = new Sound(data, 1);
         this.sound.play(1);
         this.lastPlayTime = currentTimeMillis;
         this.priority = newPriority;
      } else if (System.currentTimeMillis() - this.lastPlayTime >= minIntervalMillis) {
         if (this.currentData != data) {
            this.sound.init(data, 1);
         }

         this.sound.stop();
         this.sound.play(1);
         this.currentData = data;
         this.priority = newPriority;
         this.lastPlayTime = currentTimeMillis;
      } else if (this.priority < newPriority) {
         // a higher priority sound interrupts the one still playing
         this.sound.stop();
         if (this.currentData != data) {
            this.sound.init(data, 1);
         }

         this.sound.play(1);
         this.currentData = data;
         this.priority = newPriority;
         this.lastPlayTime = currentTimeMillis;
      }

   }
}
