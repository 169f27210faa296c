/*
 * Holds the game's state for a MIDP canvas, plus the start-up and helper code around it.
 * initialize reads the screen size and sets the shared static 8-pixel tile constants, then works
 * out a tile-aligned view size and the padding around it. It also loads the preferences and checks
 * for a save in two record stores, and probes for Nokia sound and loads six sound clips from a
 * packed resource file. clampViewport depends on those static constants and view fields, and turns
 * the player position into a tile-aligned scroll offset kept inside the map. The remaining helpers
 * step an index with wrap-around, pad numbers with zeros, encode and validate player names, and
 * show errors or alerts.
 */
package cz.obleren.midp.gandalf;

import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public class GandalfCanvas extends Canvas implements CommandListener {
   public int cellWidth;
   public int cellHeight;
   public int mapWidth;
   public int mapHeight;
   public byte currentLevel = 0;
   public byte[][] tileMap;
   public byte[][][] spriteCells;
   public int[] position = new int[2];
   public boolean isRunning = false;
   public static int[][] spriteTable = new int[][]{{0, 8, 33}, {8, 0, 34}, {0, 8, 35}, {0, 16, 37}, {0, 8, 36}, {0, 24, 37}, {0, 8, 36}, {0, 8, 36}, {0, 64, 37}, {0, 8, 36}};
   public int coins = 0;
   public byte health;
   public Image backgroundImage;
   public boolean hudChanged = false;
   /**
    * Ten to the powers 0 through 7, one entry per decimal digit place.
    */
   public static final int[] powersOfTen = new int[]{1, 10, 100, 1000, 10000, 100000, 1000000, 10000000};
   public byte lives;
   public byte stateFlag;
   public static final byte[] emptyBytes = new byte[]{0, 0, 0};
   public int bannerTime;
   public int tickCounter;
   public int score;
   public Image[] sprites = new Image[4];
   /**
    * Static, so it is shared by all instances; it stays all zeros until initialize fills in four
    * width/height pairs of 8 or 16.
    */
   public static final byte[][] blockSizes = new byte[4][2];
   public byte effectCount;
   public int[][] effects = new int[20][6];
   public static final int[][][] enemyTable = new int[][][]{{{7, 50}, {6, 50}, {5, 50}, {4, 50}, {3, 50}, {2, 0}}, {{3, 50}, {4, 50}, {5, 50}, {6, 50}, {7, 50}}, {{10, 300}, {14, 300}}, {{11, 300}, {15, 300}}, {{12, 300}, {16, 300}}, {{13, 300}, {17, 300}}};
   public int[][] shots = new int[5][5];
   public byte shotLimit = 1;
   public byte shotCount;
   public static final int[][][] bonusTable = new int[][][]{{{192, 1000}}, {{0, 1000}}};
   public static final byte[] delays = new byte[]{5, 7, 10, 15};
   public byte shotPower = 0;
   public boolean fireLocked = false;
   public int shotCooldown = 0;
   public int[][] entities = new int[50][9];
   public byte spriteCount;
   public static final byte[] enemyHealth = new byte[]{20, 40, 10, 10, 20, 30};
   public static final byte[] enemyStrength = new byte[]{20, 40, 10, 10, 20, 30};
   public static final byte[] symbolTable = new byte[]{65, 97, 58, 50, 63, 47};
   public static final int[][][][] animationTable = new int[][][][]{{{{128, 50, 0}, {128, 50, 1}, {136, 50, 0}, {136, 50, 1}, {144, 50, 0}, {144, 50, 1}, {152, 50, 0}, {152, 50, 1}}, {{160, 50, 0}, {160, 50, 1}, {168, 50, 0}, {168, 50, 1}, {176, 50, 0}, {176, 50, 1}, {184, 50, 0}, {184, 50, 1}}, {{200, 100, 0}, {208, 100, 0}, {216, 100, 0}}}, {{{24576, 200, 0}, {24576, 1, 2}, {24592, 200, 0}, {24592, 1, 2}, {24608, 200, 0}, {24608, 1, 2}, {24624, 200, 0}, {24624, 1, 2}}, {{24640, 200, 0}, {24640, 1, 2}, {24656, 200, 0}, {24656, 1, 2}, {24672, 200, 0}, {24672, 1, 2}, {24688, 200, 0}, {24688, 1, 2}}, {{24704, 100, 0}, {24720, 100, 0}, {24736, 100, 0}}}, {{{72, 100, 1}, {80, 100, 1}, {88, 100, 1}, {96, 100, 1}}, {{72, 100, 1}, {80, 100, 1}, {88, 100, 1}, {96, 100, 1}}, {{200, 100, 0}, {208, 100, 0}, {216, 100, 0}}}, {{{8, 150, 0}, {8, 1, 1}, {16, 250, 0}, {16, 1, 1}, {24, 250, 0}, {24, 1, 1}, {32, 250, 0}, {32, 1, 1}}, {{40, 150, 0}, {40, 1, 1}, {48, 250, 0}, {48, 1, 1}, {56, 250, 0}, {56, 1, 1}, {64, 250, 0}, {64, 1, 1}}, {{200, 100, 0}, {208, 100, 0}, {216, 100, 0}}}, new int[0][][], {{{224, 750, 0}, {232, 1500, 0}, {224, 750, 0}}, {{232, 1500, 0}, {224, 1500, 0}}, {{200, 100, 0}, {208, 100, 0}, {216, 100, 0}}}};
   public byte playerState = 1;
   public int playerX;
   public int playerY;
   public int selectedIndex = -1;
   public int clickedIndex = -1;
   public byte playerAnimation;
   public int playerFrame;
   public int playerFrameTime;
   public static final int[][][] stepTable = new int[][][]{{{8256, 100}, {8264, 100}, {8272, 100}, {8280, 100}}, {{8224, 100}, {8232, 100}, {8240, 100}, {8248, 100}}, {{8288, 250}, {8296, 250}, {8304, 250}}, {{8192, 100}, {8200, 100}, {8208, 100}, {8216, 100}}, {{8240, 1000}}, {{8264, 1000}}};
   public byte scoreMultiplier = 0;
   public byte difficulty;
   public byte[] jumpSteps = new byte[]{3, 3, 2, 2, 2, 1, 1, 1, 0, 0, 0};
   public byte jumpStep;
   public boolean jumpLocked = false;
   public byte[] offsets = new byte[]{0, 7, 8, 15};
   public int unhurtTime;
   String[] menuLabels = new String[5];
   int[] menuValues = new int[5];
   int menuIndex = 0;
   /**
    * Ends true only when the save store's first record exists, can be read and does not start with
    * -1.
    */
   public boolean prefsLoaded = false;
   public String playerName = null;
   int playerId = -1;
   /**
    * Read from bytes 1 to 4 of preference record 1; it is 0 when that record is new, too short or
    * unreadable.
    */
   int playSeconds = 0;
   long startTime = 0L;
   long elapsedTime = 0L;
   /**
    * Stays null when the Nokia sound class is absent or any clip fails to load, which makes
    * playSound do nothing.
    */
   public SoundPlayer soundPlayer = null;
   /**
    * Cleared only when byte 0 of preference record 1 is 0.
    */
   boolean soundAllowed = true;
   byte[][] soundData = null;
   public byte dialogResult;
   public byte okState;
   public byte cancelState;
   public Form form;
   public List menuList;
   public TextField inputField;
   public Gauge progressGauge;
   public String[] texts;
   public byte[] menuActions;
   public byte gameState = 7;
   public byte returnState;
   public long lastTick = 0L;
   public int frameTime = 0;
   /**
    * The tile statics are set by initialize: tileShift 3, tileSize 8, tileMask 7 (offset inside a
    * tile) and alignMask ~7 (rounds down to a tile boundary).
    */
   public static byte tileShift;
   public static int alignMask;
   public static int tileMask;
   public static byte tileSize;
   public int screenTimeout;
   public int blinkCount;
   public final GandalfMIDlet midlet;
   public final Display display;
   public volatile Thread gameThread;
   public int heldAction;
   public Image[] icons;
   public int drawX;
   public int drawY;
   public Image mapBuffer;
   public Image spareBuffer;
   public Graphics bufferGraphics;
   public Graphics spareGraphics;
   public int boardX;
   public int boardY;
   public byte fallSpeed;
   public int canvasWidth;
   public int canvasHeight;
   public int viewWidth;
   public int viewHeight;
   public int paddingX;
   public int paddingY;
   public byte columns;
   public byte rows;
   public boolean fullScreen;
   public byte paintMode;
   /**
    * Reports whether the last wrapIndex call crossed a bound.
    */
   public boolean wrapped;
   public Image tileImage;
   public boolean firePressed;
   public int pageIndex;
   public int menuFromState;
   public final Command scoreCommand;
   public final Command menuCommand;
   public final Command soundOnCommand;
   public final Command soundOffCommand;
   public final Command okCommand;
   public final Command cancelCommand;

   public GandalfCanvas(GandalfMIDlet midlet, Display display) {
      // Field initializers run before this body, so returnState starts as gameState's initial 7.
      this.returnState = this.gameState;
      this.screenTimeout = 0;
      this.gameThread = null;
      this.heldAction = 0;
      this.drawX = 0;
      this.drawY = 0;
      this.mapBuffer = null;
      this.spareBuffer = null;
      this.firePressed = false;
      this.menuFromState = -1;
      this.midlet = midlet;
      this.display = display;
      this.setCommandListener(this);
      this.scoreCommand = new Command("Skore", Command.SCREEN, 1);
      this.soundOnCommand = new Command("Zapnout zvuk", Command.SCREEN, 2);
      this.soundOffCommand = new Command("Vypnout zvuk", Command.SCREEN, 2);
      this.menuCommand = new Command("Menu", Command.CANCEL, 2);
      this.okCommand = new Command("OK", Command.OK, 2);
      this.cancelCommand = new Command("Zrusit", Command.CANCEL, 2);
   }

   public void paint(Graphics graphics) {
   }

   public void commandAction(Command command, Displayable displayable) {
   }

   /**
    * Uses the fields computed in initialize, so it must run after it; it also clears fireLocked.
    */
   public void clampViewport() {
      this.fireLocked = false;
      // When the map is narrower than the canvas, the view shrinks to the map and the spare width
      // is split evenly; canvas 128, map 96 gives paddingX 16.
      if (this.mapWidth < this.canvasWidth) {
         this.viewWidth = this.mapWidth;
         this.paddingX = this.canvasWidth - this.mapWidth >> 1;
      }

      if (this.mapHeight < this.canvasHeight) {
         this.viewHeight = this.mapHeight;
         // Vertically, 6 pixels are taken off before halving, since subtraction binds tighter than
         // the shift: canvas 128, map 96 gives (128-96-6)>>1 = 13.
         this.paddingY = this.canvasHeight - this.mapHeight - 6 >> 1;
      }

      // center the view on the current offset, aligned to whole tiles
      this.drawX = this.viewWidth >> 1;
      this.drawY = this.viewHeight >> 1;
      this.drawX &= alignMask;
      this.drawY &= alignMask;
      // The target is the player position moved 4 right and 16 up. Subtracting half the view,
      // itself rounded to a tile, places the target near the middle, and drawY gets one more tile.
      // For example, viewHeight 80 gives a half of 40, so playerY 60 gives 44-40+8 = 12, which
      // rounds down to 8.
      int targetX = this.playerX + 4;
      int targetY = this.playerY - 16;
      this.drawX = targetX - this.drawX;
      this.drawY = targetY - this.drawY + tileSize;
      this.drawX &= alignMask;
      this.drawY &= alignMask;
      // Clamp to the map. The bottom test lets the view run up to one tile past the map: with
      // mapHeight 96 and viewHeight 80, drawY 24 stays (104 is not above 104), while 32 is pulled
      // back to 16.
      if (this.drawX < 0) {
         this.drawX = 0;
      }

      if (this.drawY < 0) {
         this.drawY = 0;
      }

      if (this.drawX + this.viewWidth > this.mapWidth) {
         this.drawX = this.mapWidth - this.viewWidth;
      }

      if (this.drawY + this.viewHeight > this.mapHeight + tileSize) {
         this.drawY = this.mapHeight - this.viewHeight;
      }

   }

   public void initialize() {
      blockSizes[0][0] = 8;
      blockSizes[0][1] = 8;
      blockSizes[2][0] = 16;
      blockSizes[2][1] = 8;
      blockSizes[1][0] = 8;
      blockSizes[1][1] = 16;
      blockSizes[3][0] = 16;
      blockSizes[3][1] = 16;
      this.canvasWidth = this.getWidth();
      this.canvasHeight = this.getHeight();
      // A reported height of 55 is used as 54.
      if (this.canvasHeight == 55) {
         this.canvasHeight = 54;
      }

      tileShift = 3;
      tileSize = 8;
      this.paintMode = 0;
      tileMask = 7;
      alignMask = ~tileMask;
      this.viewWidth = this.canvasWidth;
      this.viewHeight = this.canvasHeight;
      // Both view sizes are rounded down to whole tiles, and if less than 6 pixels are left below
      // the view, one more tile row is dropped. A 160-pixel-high canvas gives 160, then 152.
      this.viewWidth &= alignMask;
      this.viewHeight &= alignMask;
      if (this.canvasHeight - this.viewHeight < 6) {
         this.viewHeight -= tileSize;
      }

      // Each padding is half of the pixels lost to tile rounding, and vertically the 6 pixels come
      // off first: height 160 gives ((160-6)&7)>>1 = 1.
      this.paddingX = (this.canvasWidth & tileMask) >> 1;
      this.paddingY = (this.canvasHeight - 6 & tileMask) >> 1;

      RecordStore prefsStore = null;
      RecordStore saveStore = null;
      try {
         // The second argument creates each store if it does not exist yet.
         prefsStore = RecordStore.openRecordStore("Xu", true);
         saveStore = RecordStore.openRecordStore("Za", true);
         this.prefsLoaded = true;

         try {
            if (saveStore.getNumRecords() < 1) {
               this.prefsLoaded = false;
            } else {
               byte[] saveRecord = saveStore.getRecord(1);
               if (saveRecord[0] == -1) {
                  this.prefsLoaded = false;
               }
            }
         } catch (Exception e) {
            this.prefsLoaded = false;
         }

         // A new preference store gets one record holding sound flag 1 and four zero bytes. If
         // adding it fails, the same defaults are still used in memory.
         if (prefsStore.getNumRecords() < 1) {
            byte[] defaults = new byte[]{1, 0, 0, 0, 0};

            try {
               prefsStore.addRecord(defaults, 0, defaults.length);
            } catch (Exception e) {
            }

            this.soundAllowed = true;
            this.playSeconds = 0;
         } else {
            try {
               // first byte is the sound flag, followed by the little-endian high score
               byte[] prefsRecord = prefsStore.getRecord(1);
               if (prefsRecord[0] == 0) {
                  this.soundAllowed = false;
               }

               // Bytes 1 to 4 are joined least significant first; bytes 16, 14, 0, 0 give 16 +
               // 14*256 = 3600.
               if (prefsRecord.length > 4) {
                  this.playSeconds = prefsRecord[1] & 255;
                  this.playSeconds |= (prefsRecord[2] & 255) << 8;
                  this.playSeconds |= (prefsRecord[3] & 255) << 16;
                  this.playSeconds |= (prefsRecord[4] & 255) << 24;
               } else {
                  this.playSeconds = 0;
               }
            } catch (Exception e) {
               this.soundAllowed = true;
               this.playSeconds = 0;
            }
         }

         // Record 2, if present, is turned into the name with the platform's default character
         // encoding. Bytes 0 to 3 of record 3 form playerId, least significant first. Any read
         // failure resets both to null and -1.
         this.playerName = null;
         if (prefsStore.getNumRecords() > 1) {
            try {
               byte[] record = prefsStore.getRecord(2);
               this.playerName = new String(record);
               if (prefsStore.getNumRecords() > 2) {
                  record = prefsStore.getRecord(3);
                  this.playerId = record[0] & 255;
                  this.playerId |= (record[1] & 255) << 8;
                  this.playerId |= (record[2] & 255) << 16;
                  this.playerId |= (record[3] & 255) << 24;
               } else {
                  this.playerId = -1;
               }
            } catch (Exception e) {
               this.playerName = null;
               this.playerId = -1;
            }
         } else {
            this.playerName = null;
            this.playerId = -1;
         }

         prefsStore.closeRecordStore();
         // With less than 512 bytes free, showAlert holds this thread until the alert is
         // dismissed, then the app exits. The return skips the sound set-up.
         if (saveStore.getSizeAvailable() < 512) {
            this.showAlert("Nedostatek pameti", "Nedostatek mista pro ukladani pozice. Uvolnete, prosim, nejake misto.", null, AlertType.ERROR);
            saveStore.closeRecordStore();
            this.midlet.exitApp();
            return;
         }

         saveStore.closeRecordStore();
      } catch (Exception e) {
         // the stores opened above are closed on the error path too
         if (prefsStore != null) {
            this.closeStore(prefsStore);
         }
         if (saveStore != null) {
            this.closeStore(saveStore);
         }
         this.showError(e, "loadPrefs");
      }

      try {
         // Class.forName throws if the Nokia sound class is missing, and the catch then leaves
         // soundPlayer null.
         Class.forName("com.nokia.mid.sound.Sound");
         this.soundPlayer = new SoundPlayer();
      } catch (Exception e) {
         this.soundPlayer = null;
      }

      if (this.soundPlayer != null) {
         this.soundData = new byte[6][26];

         try {
            // The loop keeps loading after a null result; loadResource has already shown its error
            // form by then.
            for(int i = 0; i < 6; ++i) {
               // The loaded arrays replace the 26-byte rows allocated above; if any load throws or
               // fails, all sound is turned off.
               this.soundData[i] = this.loadResource(i);
               if (this.soundData[i] == null) {
                  this.soundPlayer = null;
               }
            }
         } catch (Exception e) {
            this.soundPlayer = null;
         }
      }

   }

   /**
    * index picks one of the six loaded clips, 0 to 5. priority is cut to a byte, so 300 arrives as
    * 44.
    */
   public final void playSound(int index, int priority) {
      if (this.soundPlayer != null && this.soundAllowed) {
         this.soundPlayer.play(this.soundData[index], (byte)priority);
      }

   }

   /**
    * Inserts '0' at the front until the length is reached and returns the same buffer, changed in
    * place; "7" with length 3 becomes "007", and longer buffers stay as they are.
    */
   public static final StringBuffer padLeft(StringBuffer buffer, int length) {
      for(int current = buffer.length(); current < length; ++current) {
         buffer.insert(0, "0");
      }

      return buffer;
   }

   /**
    * On overshoot the result jumps to the opposite bound instead of taking a remainder: value 4,
    * min 0, max 4, step 1 gives 0, and value 3 with step 3 also gives 0. Stepping -1 from 0 gives
    * 4. A zero step only tests the lower bound.
    */
   public final int wrapIndex(int value, int min, int max, int step) {
      int result = value + step;
      if (step > 0) {
         if (result > max) {
            result = min;
            this.wrapped = true;
         } else {
            this.wrapped = false;
         }
      } else if (result < min) {
         result = max;
         this.wrapped = true;
      } else {
         this.wrapped = false;
      }

      return result;
   }

   /**
    * Prints the stack trace and puts a new form with the location and exception details on screen
    * in place of the current one.
    */
   public void showError(Exception exception, String where) {
      Form errorForm = new Form("ERROR");
      String text = (new StringBuffer("where: ")).append(where).append("\nclass: ").append(exception.getClass().getName()).append("\nstring: ").append(exception.toString()).append("\nmessage: ").append(exception.getMessage()).toString();
      exception.printStackTrace();
      errorForm.append(text);
      this.display.setCurrent(errorForm);
   }

   /**
    * The alert has no timeout and returns to this canvas. The two loops keep calling repaint,
    * first until the alert appears and then until it goes away, so the caller waits for the user.
    */
   public void showAlert(String title, String text, Image image, AlertType type) {
      Alert alert = new Alert(title, text, image, type);
      alert.setTimeout(Alert.FOREVER);
      Display.getDisplay(this.midlet).setCurrent(alert, this);

      // wait until the alert has been shown and dismissed
      while(!alert.isShown()) {
         this.repaint();
      }

      while(alert.isShown()) {
         this.repaint();
      }

   }

   public byte[] loadResource(int index) {
      byte[] data = null;

      try {
         // the file starts with a table of little-endian offsets; entry index spans from its offset to the next one
         // skipBytes and readFully go on where a single skip or read stops short.
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/res/data.bin"));
         // Each table entry is 4 bytes, so entry index and the one after it give this resource's
         // start and end.
         stream.skipBytes(index << 2);
         byte[] single = new byte[1];
         stream.read(single);
         int start = single[0] & 255;
         stream.read(single);
         start |= (single[0] & 255) << 8;
         stream.read(single);
         start |= (single[0] & 255) << 16;
         stream.read(single);
         start |= (single[0] & 255) << 24;
         stream.read(single);
         int end = single[0] & 255;
         stream.read(single);
         end |= (single[0] & 255) << 8;
         stream.read(single);
         end |= (single[0] & 255) << 16;
         stream.read(single);
         end |= (single[0] & 255) << 24;
         // By now (index<<2)+8 bytes have been consumed, and the skip moves to start. For example,
         // with index 2, start 100 and end 150, 16 bytes are read, the skip is 84, and 50 bytes
         // are read from offset 100. On any exception the error form is shown and null is
         // returned.
         stream.skipBytes(start - (index << 2) - 8);
         data = new byte[end - start];
         stream.readFully(data, 0, end - start);
         stream.close();
      } catch (Exception e) {
         this.showError(e, "loadFile");
      }

      return data;
   }

   /**
    * null gives an empty string. Input is cut to 20 characters and upper-cased, so the output is
    * at most 40 characters.
    */
   public String encodeName(String name) {
      if (name == null) {
         return "";
      } else {
         if (name.length() > 20) {
            name = name.substring(0, 20);
         }

         String upper = name.toUpperCase();
         StringBuffer buffer = new StringBuffer();

         // letters and digits pass through, any other character becomes two letters a-p
         for(int i = 0; i < upper.length(); ++i) {
            char ch = upper.charAt(i);
            if ((ch < 'A' || ch > 'Z') && (ch < '0' || ch > '9')) {
               // Only bits 0 to 7 of the character are used, each half as 'a' plus 0 to 15; a
               // space (0x20) becomes "ca" and '-' (0x2D) becomes "cn".
               buffer.append((char)(97 + (ch >> 4 & 15)));
               buffer.append((char)(97 + (ch & 15)));
            } else {
               buffer.append(ch);
            }
         }

         return buffer.toString();
      }
   }

   /**
    * Length is counted after trimming and must be 3 to 10. Lower-case letters pass because of the
    * upper-casing, so "  ab " fails on length 2, while "ab-1" passes.
    */
   public boolean isValidName(String name) {
      String upper = name.trim().toUpperCase();
      int length = upper.length();
      if (length >= 3 && length <= 10) {
         for(int i = 0; i < upper.length(); ++i) {
            char ch = upper.charAt(i);
            if ((ch < 'A' || ch > 'Z') && (ch < '0' || ch > '9') && ch != ' ' && ch != '-' && ch != '.' && ch != '_') {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * initialize's error path uses this for stores that may already be closed. Exceptions other
    * than not-open are ignored, and the close is tried again.
    */
   public void closeStore(RecordStore store) {
      boolean closed = false;

      // a store may be opened several times, so close until it reports not open
      while(!closed) {
         try {
            store.closeRecordStore();
         } catch (RecordStoreNotOpenException e) {
            closed = true;
         } catch (Exception e) {
         }
      }

   }
}
