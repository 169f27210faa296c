/*
 * Runs a full-screen tile maze game on a MIDP canvas. A worker thread loops in run about every 50
 * ms and dispatches on screenState, a byte state machine that the key, command and paint callbacks
 * also read or set. The house is nine rooms that loadLevelData builds from templates; startLevel
 * turns one room into mapGrid plus item and door arrays, which movePlayer, collectPickups and
 * updatePlayerCollisions then change. paint draws from the same shared fields, using an off-screen
 * map buffer that updateViewport scrolls. Record stores hold settings and a save, and two HTTP
 * queries register a nickname and submit scores.
 */
package cz.obleren.midp.ghouse;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/** hlavní třída hry */
class GarfieldHouseCanvas extends FullCanvas implements CommandListener, Runnable {

    /** number of items in the current room */
    public byte objectCount;
    /** number of solid cells in the current room */
    public byte cellCount;
    int tickCounter = 0;
    int retryCount = 0;
    int bonusCount = 0;
    int menuIndex = 0;
    int startDelay = 0;
    int pauseTimer = 0;
    public int[] spareSlots = new int[4];
    public int frameCounter;
    /**
     * Current state of the game loop: run switches on it each pass and paint picks what to draw
     * from it. Key and command callbacks also assign it from other threads, and it is declared
     * volatile. Starting at 1 sends the first pass into the intro branch.
     */
    public volatile byte screenState = 1;
    /**
     * When set, the next pass of run re-sets the current displayable, turns state 5 back into 4 so
     * the menu is rebuilt, and turns live play (0) into the pause screen.
     */
    public boolean pauseRequested = false;
    /**
     * State the loading screen (34) moves to once loadStep has reached loadTotal; showLoadingScreen
     * writes it.
     */
    public byte nextState;
    /**
     * When true, state 11 restores the stored save through loadGame after building the rooms.
     * State 12 sets it to resume a save, and state 5 clears it when New game is picked.
     */
    public boolean restoreSave = false;
    /**
     * Progress of the current room: 0 while items remain, 1 once every item is gone and the doors
     * are open, 2 for one pass after the player steps on an open door, and 4 once every other room
     * is cleared too, so the exit cell counts. computeMoveDistance and paint read it as well.
     */
    public byte gameMode = 0;
    /**
     * State that was active when a key or the menu jumped away; state 46 and the instructions
     * panel use it to decide where to go back.
     */
    public byte previousState;
    /**
     * State to resume when Continue (12) is chosen; set when a soft key or the Menu command leaves
     * live play.
     */
    public byte savedState;
    /**
     * Index picked in the menu list and read by state 5; -1 means nothing is picked yet. Dialogs
     * reuse it as the state to enter when OK is pressed.
     */
    public byte selectedIndex = -1;
    /**
     * State entered by state 43 when a dialog ends with Cancel.
     */
    public byte returnState = -1;
    public byte spareByteD;
    public byte hitFlag;
    /**
     * Time stamp taken at the top of each pass of run. freezeUntil, boostUntil, spriteTimers and
     * the message animation all compare against it, so within one pass every timer sees the same
     * clock.
     */
    public long currentTime;
    /**
     * Value of currentTime when startLevel ran; showStatusMessage prints the difference in whole
     * seconds.
     */
    public long levelStartTime;
    /**
     * Length of the last frame as measured by tick, never below 50 ms; the text panel's scroll
     * counters subtract it.
     */
    public int frameDelta;
    public byte idleTicks = 0;
    /**
     * Counter raised by one every 20 calls of tick during live play, stored as four little-endian
     * bytes in preferences record 2.
     */
    public int playSeconds = 0;
    /**
     * While above zero, keyPressed ignores every key; tick counts it down by frameDelta.
     */
    public int inputLockTimer = 0;
    public long lastAnimTime;
    /**
     * Horizontal position of the message animation: paint adds 12 every 200 ms and restarts it at
     * -128 once it passes the screen width.
     */
    public int animOffset = -128;
    /**
     * Chooses which list buildMenu fills: the main menu when true, the settings list when false.
     * State 33 flips it and Back sets it to true again.
     */
    public boolean mainMenuMode = true;
    /**
     * Makes the next paint only fill the screen black and return, which clears leftovers before
     * the menu list is shown.
     */
    public boolean clearPending = false;
    /**
     * Direction of the last door used (1 to 4), set by updatePlayerCollisions; startLevel switches
     * on it to place the player.
     */
    public byte lastDirection = 0;
    /**
     * True once the map buffer holds a complete picture of the room; in state 0 paint draws the
     * world only while this is set.
     */
    public boolean mapReady = false;
    /**
     * Guards loadLevelData so that the nine rooms are generated once per new game; it is set again
     * whenever a game starts or ends.
     */
    public boolean needsLevelInit = true;
    /**
     * When true, drawScreen overlays the help image (resource 17) at the bottom of message
     * screens.
     */
    public boolean helpVisible = false;
    /**
     * Number of red flashes left; checkPuzzleSolved sets 2. paint toggles flashToggle every frame
     * and spends one flash on each frame where it turns true.
     */
    public byte flashCount = 0;
    public boolean flashToggle = true;
    /**
     * Progress of the current load as loadStep out of loadTotal. In state 34 paint draws a bar
     * loadStep * screenWidth / loadTotal pixels long, so step 5 of 10 on a 128 pixel screen gives
     * 64.
     */
    public int loadStep = 0;
    public int loadTotal = 0;
    /**
     * Makes loadPlayerSheet read resource 10 only once.
     */
    public boolean assetsLoaded = false;
    public boolean newRecord = false;
    /**
     * Set after the first dismissal of a message in state 7, 25 or 26; after that, each such
     * dismissal also releases cached images and buffers.
     */
    public boolean pausedOnce = false;
    /**
     * Set by Restart (state 35). The next startLevel takes one life, does not advance levelNumber,
     * and then clears the flag.
     */
    public boolean restartFlag = false;
    /**
     * Set by loadGame. It keeps the restored room types and cleared flags when loadLevelData
     * rebuilds the rooms, and stops startLevel from advancing levelNumber once.
     */
    public boolean restoredFlag = false;
    /**
     * Cell of the tile 40 that startLevel found in the current room; in gameMode 4, walking onto
     * it ends the game through state 37.
     */
    public byte exitX, exitY;
    public boolean hasExit = false;
    /**
     * Outcome of the current form: -1 while it is open, 1 for OK, 0 for Cancel. commandAction sets
     * it and switches to state 43, which routes by it.
     */
    public int dialogResult;
    public Gauge progressGauge;
    /**
     * Id the score server returned on registration, -1 when unregistered; stored little-endian in
     * preferences record 4.
     */
    int playerId = -1;
    String nickname = null;
    public TextField nicknameField;
    public boolean keyDown = false;
    /**
     * Source positions of the blocks copied while the map buffer shifts by one tile, one entry per
     * block; scrollStrip fills them in the order the scroll direction needs.
     */
    public int[] tileOffsetsX = null;
    public int[] tileOffsetsY = null;
    /**
     * Top five names and scores parsed in state 44; a score that does not parse becomes -1.
     */
    String[] topNames = new String[5];
    int[] topScores = new int[5];
    int playerRank = 0;
    int playerScore = 0;
    /**
     * vibrate and stopVibrate act only when both are true. vibraOn is the user setting kept in
     * preferences record 1; without vibraAllowed, buildMenu leaves the settings list empty.
     */
    boolean vibraAllowed = true;
    boolean vibraOn = true;
    /**
     * Set by state 29 after it spawns the creature shown in a level intro; the first play pass in
     * state 0 or 2 removes that creature and clears the flag.
     */
    boolean levelSetup = false;
    /**
     * Highest levelNumber whose creature intro has been shown; state 13 skips the intro when
     * levelNumber is not above it. resetPlayer sets -1, so a fresh game shows the intro for its
     * first room.
     */
    public byte levelCode = 0;
    /**
     * False until the first spawnSprite call in a room, which uses the current levelNumber as the
     * type; later calls pick a random type from 1 to levelNumber.
     */
    public boolean bigCreatureSpawned = false;
    /**
     * First pageLines entry drawMessageBox shows. It may be negative, in which case the first line
     * slots stay empty.
     */
    public int listOffset = 0;
    /**
     * Auto-scroll interval of the text panel in ms, 0 for none; scrollCounter counts down from it
     * by frameDelta.
     */
    public int scrollStep = 0;
    public int scrollCounter = 0;
    public int textX;
    public int textY;
    public int textWidth;
    public int textHeight;
    public byte textAction;
    /**
     * Number of lines drawMessageBox fitted on screen in the last paint. State 15 uses it to bound
     * scrolling, so the bound depends on a paint having already run.
     */
    public int visibleLines;
    public int textRed;
    public int textGreen;
    public int textBlue;
    public String[] pageLines;
    public String titleText;
    public String footerText;
    public Font textFont;
    /**
     * Game action of the last key pressed while the text panel (state 15) is up: 1 and 6 scroll,
     * anything else closes the panel.
     */
    public volatile int moveKey = 0;
    /**
     * Twenty start offsets read from the head of the data resource; resource i spans
     * resourceOffsets[i] up to resourceOffsets[i + 1].
     */
    public int[] resourceOffsets;
    public InputStream dataStream;
    /**
     * Byte position reached in dataStream, or -1 when no stream is open; readResource skips
     * forward from it.
     */
    public int streamPosition = -1;
    /** current animation frame of Garfield */
    public int playerFrame;
    public int boostOffsetX;
    public int boostOffsetY;
    public int spareX, spareY;
    /**
     * Image behind the current message or text panel; paint and drawScreen centre it and use plain
     * fills when it is null.
     */
    public Image levelImage;
    public Image cachedMapImage;
    public Image cachedTitleImage;
    /**
     * Type of the creature on the intro screen, or -1 for none. While it is set, drawScreen
     * animates sprite 0, and a value of 5 selects a different background fill.
     */
    public int activeSprite = -1;
    /**
     * Id last passed to loadLevelImage, shared by all instances, so the same image is not decoded
     * twice in a row.
     */
    public static int lastImageId = -1;
    /**
     * Lets only the first item of template kind 66 in a room become a randomly turning arrow;
     * startLevel resets it.
     */
    public boolean randomTurnUsed = false;
    /** index of the current room */
    public int playerIndex = 4;
    /**
     * Look of the current room, copied from roomTypes (1 to 4). It picks the tile sheet
     * resource in startLevel and the floor tile tileFrames[tileSet - 1] in drawMapRegion.
     */
    public byte tileSet;
    /**
     * Set by state 13 once a room has started and cleared when a game ends; buildMenu offers
     * Continue and Restart from it, and saveGame clears it when lives are below zero.
     */
    public boolean gameRunning = false;
    public boolean scoreRecorded = false;
    /**
     * True while the save store holds a usable record; buildMenu shows Continue and Web score from
     * it.
     */
    public boolean hasSave = false;
    /**
     * Passes of run since the room started; creatures spawn only after 40 of them.
     */
    public int levelTicks = 0;
    public boolean menuVisible = true;
    public boolean canRepaint = true;
    /**
     * View position last applied to the map buffer; updateViewport compares it with viewX and
     * viewY to find how many pixels to scroll.
     */
    public int targetScrollX;
    public int targetScrollY;
    public static int gridSize;
    public static int scrollMask;
    public static int scrollMode;
    /**
     * Top-left of the view in map pixels, kept by clampViewport inside the map except for 16 spare
     * pixels above row 0.
     */
    public int viewX = 0;
    public int viewY = -16;
    /**
     * Marks that a creature of type 7 or 8 is alive. spawnSpriteOfType then demotes a second one
     * of that type to type 1, and a collision with the creature clears the mark.
     */
    public boolean type7Alive;
    public boolean type8Alive;
    public boolean statusDirty;
    /**
     * Makes updateViewport redraw the whole map buffer through refreshViewport on its next call.
     */
    public boolean mapChanged;
    public boolean firstLoad = true;
    /**
     * Set by keyPressed when fire is pressed on the canvas outside the pause and text screens;
     * message screens treat it as a dismissal.
     */
    public boolean actionPending;
    /** set by clampWrap and when a key closes a message */
    public boolean wrapped;
    public boolean introDone = false;
    /**
     * Index of the first of the two page lines drawn on screens 26 and 30; state 25 advances it by
     * two.
     */
    public int pageIndex;
    /**
     * Items placed so far by startLevel; it indexes the box arrays.
     */
    public int tileCount = 0;
    public Image ghostSheet;
    public Image springSheet;
    public Image hammerSheet;
    public Image trapSheet;
    public Image playerSheet;
    public Image digitSheet;
    public Image tileSheet;
    public Image itemSheet;
    public Image helpImage;
    /**
     * 16 pixel tiles cut from resource 18 by splitTiles, used for floor, wall and door graphics.
     */
    public Image[] tileFrames;
    /**
     * A single saved clip: saveClip overwrites it, so save and restore calls cannot be nested.
     */
    public int savedClipX, savedClipY, savedClipWidth, savedClipHeight;
    public int spareT, spareQ, spareV, spareE;
    /**
     * Capacity of messageQueue; enqueueMessage drops images once five are waiting.
     */
    public static int maxQueue = 5;
    public int queueSize = 0;
    /**
     * Ids of the images of queued messages, oldest first; the head is the one on screen.
     */
    public int[] messageQueue = new int[maxQueue];
    /**
     * State entered once the last queued message is dismissed.
     */
    public static byte defaultState;
    /**
     * Non-zero while a message animation runs; state 15 scrolls only while it is 0.
     */
    public static int messageShowing = 0;
    public static int messageFrame = 0;
    /**
     * Per-direction x and y offsets into the creature sheets, indexed by the frame row that
     * moveSpritesStep picks (0 horizontal, 2 up, 3 down) and packed as x << 8 plus y into
     * spriteDrawOffset.
     */
    public static final int[][] type7FrameOffsets = {{0, 0}, {0, 0}, {0, 36}, {0, 18}};
    public static final int[][] type8FrameOffsets = {{0, 0}, {0, 0}, {0, 32}, {0, 64}};
    public static final int[][] type6FrameOffsets = {{0, 0}, {0, 19}, {0, 38}, {0, 19}};
    public static final int[][] type2FrameOffsets = {{0, 0}};
    public static final int[][] type4FrameOffsets = {{48, 16}};
    public static final int[][] type5FrameOffsets = {{48, 32}};
    public static final int[][] type3FrameOffsets = {{0, 16}};
    public static final int[][] type1FrameOffsets = {{0, 32}};
    /**
     * Creature intro texts, each a title and a body separated by '|'; state 29 picks one by
     * levelNumber, not in array order.
     */
    public static final String[] levelHints = {"Introducing the scale...|There's nothing that can make Garfield more scared than this dreaded thing, so don't let these two meet!",
            "Introducing Jon...|Jon's longing to see the beautiful vet again, so if he finds Garfield, he'll take him to her to have some fun with the syringe... Try to avoid him!",
            "Introducing Nermal...|He's so cute... But he makes Garfield feel terrible when he shows him how utterly un-cute he is compared to Nermal. Keep your distance from him!",
            "Introducing the evil cabbage...|This is a nightmare, so parts of Garfield's diet emerge from the darkness here and there. And Garfield doesn't exactly like these guys!",
            "Introducing the evil carrot...|Another part of Garfield's diet. It always brings back bad memories when he sees one, so make sure he doesn't.",
            "Introducing the evil cauliflower...|This is the worst thing that can happen to Garfield - a cooked cauliflower stinks so bad it can make his nightmare a hell. Avoid it!",
            "Introducing soap...|No cat likes water and soap is the symbol for taking a bath. Nonono, Garfield wouldn't like this a bit!",
            "Introducing the big big spider...|This one's bigger than any spider Garfield's ever smashed will a rolled newspaper. And he's going to take revenge if they meet!"};
    /**
     * Per room, a random value from 1 to 4 chosen in loadLevelData; it becomes tileSet when the
     * room is entered.
     */
    public byte[] roomTypes = new byte[9];
    /**
     * Per room, true once the player has left it through an open door after clearing it. When
     * every other room has it, clearing the current room turns on the exit.
     */
    public boolean[] roomCleared = new boolean[9];
    /**
     * Nine rooms, each made of nine 4x4 blocks of tile codes, indexed [room][block][row][column];
     * the blocks are laid out three per row to make a 12x12 room.
     */
    public byte[][][][] levelTiles = new byte[9][9][4][4];
    /**
     * Per room, the number of item cells (codes 64 to 66), which later sizes the box arrays;
     * solidCounts does the same for all other non-zero cells.
     */
    public byte[] objectCounts = new byte[9];
    public byte[] solidCounts = new byte[9];
    /**
     * Time of the player's last step for isReadyToMove(-1); a new step needs more than 75 ms since
     * then.
     */
    public long freezeUntil;
    /**
     * Time the last 76 item was taken, or -1. While it is not -1, creature collisions are skipped,
     * and run resets it 3000 ms after it was set.
     */
    public long boostUntil;
    /**
     * Cell codes of the current room, indexed [column][row], 12 by 12. computeMoveDistance reads
     * it for blocking and drawMapRegion for drawing.
     */
    public int[][] mapGrid;
    public int mapWidthPx, mapHeightPx;
    public int mapCols, mapRows;
    public int bonusBase, bonusNext;
    public String[] menuLabels;
    public byte[] menuActions;
    public int lastChosen = -1;
    /**
     * Lives and score now and at the start of the room; showStatusMessage prints the differences.
     */
    public int lives, livesAtStart, score, scoreAtStart;
    public boolean flagged = false;
    /**
     * Up to four door cells of the current room, with their codes 42 to 45 and their index into
     * the cell arrays; a type of 0 marks an empty slot.
     */
    public int[] doorCols = new int[4];
    public int[] doorRows = new int[4];
    public byte[] doorTypes = new byte[4];
    public int[] doorIndexes = new int[4];
    /**
     * Per solid cell and per item cell of the room: positions, codes, template kind and the
     * current item type, which is 79 once the item is taken and 0 once it has become an arrow.
     */
    public byte[] cellCols, cellRows, cellValues, boxCols, boxRows, boxTypes, boxKinds;
    /**
     * True while the player overlaps that item; collectPickups turns the item into an arrow when
     * this goes back to false.
     */
    public boolean[] boxPushed;
    /**
     * Arrow tiles left behind by items, indexed by boxCount: cell, turn rule (1 keep, 2 reverse, 3
     * and 4 rotate) and facing 1 to 4 (left, right, up, down).
     */
    public byte[] boxTargetCols, boxTargetRows, boxMoveKinds, boxFacings;
    /**
     * Arrow state used by checkBoxAt: the player stands on it, the player has just left it, and it
     * has not been stood on since it was made. An arrow turns by its rule only after it has been
     * stood on and left.
     */
    public boolean[] boxOnTarget, boxWasOff, boxLocked;
    /**
     * Four creature slots: position in map pixels, animation frame, packed sheet offset, size and
     * number of frames.
     */
    public int[] spriteX = new int[4], spriteY = new int[4], spriteFrame = new int[4], spriteDrawOffset = new int[4], spriteWidth = new int[4], spriteHeight = new int[4], spriteFrames = new int[4];
    /**
     * Creature type (0 marks a free slot), current direction, target cell, and pixels per step on
     * each axis.
     */
    public byte[] spriteTypes = new byte[4], spriteDirections = new byte[4], spriteTargetX = new byte[4], spriteTargetY = new byte[4], spriteStepX = new byte[4], spriteStepY = new byte[4];
    /**
     * Milliseconds between moves of each creature, compared with spriteTimers by isReadyToMove.
     */
    public int[] spriteDelays = new int[4];
    public long[] spriteTimers = new long[4];
    public byte spriteCount;
    /**
     * Graphics.TOP | Graphics.LEFT (16 + 4), the anchor for every drawImage and drawString here.
     */
    public static int anchorFlags = Graphics.TOP | Graphics.LEFT;
    public GameMIDlet midlet;
    public Display display;
    public final Command exitCommand, okCommand, backCommand, menuCommand, selectCommand, cancelCommand;
    /**
     * Thread that run serves; run leaves its loop once this no longer refers to the running
     * thread.
     */
    public volatile Thread runnerThread = null;
    public boolean stopRequested = false;
    public boolean sizeKnown = false;
    public boolean initDone = false;
    public int screenWidth, screenHeight;
    /**
     * Off-screen picture of the room, 32 pixels larger than the screen each way; tileBuffer is one
     * eighth of its size and stages the blocks copied during a scroll.
     */
    public Image mapBuffer;
    public Image tileBuffer;
    public Graphics bufferGraphics;
    public Graphics tileGraphics;
    public Form form;
    public List menuList;
    /**
     * Game action of the held key (1 up, 2 left, 5 right, 6 down, 8 fire), cleared on release;
     * movePlayer reads it to start a step.
     */
    public volatile int keyAction;
    /**
     * Player position in map pixels; playerY is the top of a 20 pixel tall sprite, 4 pixels above
     * the top of the cell it stands in.
     */
    public int playerX, playerY;
    /**
     * Cell-aligned end of the current 16 pixel step.
     */
    public int targetX, targetY;
    /**
     * True during a step. The key is read again only once the step reaches its target, so a tap
     * moves one full cell.
     */
    public boolean moving;
    public int moveDirection;
    /**
     * Last non-zero direction moved; it gives the idle frame and the facing of new arrows.
     */
    public byte turnDirection;
    /**
     * Number of arrows placed in the room, which is also the next free arrow slot.
     */
    public int boxCount;
    /**
     * Guards paint against running inside itself.
     */
    public boolean painting = false;
    boolean repaintNeeded;
    /**
     * Number of uncleared rooms entered this game, up to 8; it caps the creature count and picks
     * creature types and intro texts.
     */
    public byte levelNumber;
    /**
     * Shared generator for randomBelow; many methods replace it with a new instance before drawing
     * numbers.
     */
    public static Random random;
    public int threadPriority;
    /**
     * viewOffsetX and viewOffsetY are the negated view position added to map coordinates when
     * drawing; gridOffset holds that offset as of the last whole-tile shift, and delta the pixels
     * moved since then.
     */
    public int viewOffsetX, viewOffsetY, gridOffsetX, gridOffsetY, deltaX, deltaY;
    /**
     * Edge counters for redrawing: roomCountY and roomCountX track the left and right visible
     * columns, roomIndexX and roomIndexY the top and bottom visible rows.
     */
    public int roomCountY, roomCountX, roomIndexX, roomIndexY;
    public int ticksB, ticksA;

    /**
     * Builds the commands and keeps the MIDlet and Display; nothing else is loaded until the
     * thread starts.
     */
    public GarfieldHouseCanvas(GameMIDlet midlet, Display display) {
        super();
        // When List.SELECT_COMMAND has an empty label, a command with the same type and priority
        // but the label Select is used instead; otherwise the system command itself is kept.
        selectCommand = List.SELECT_COMMAND.getLabel().equals("") ? new Command("Select", List.SELECT_COMMAND.getCommandType(), List.SELECT_COMMAND.getPriority()) : List.SELECT_COMMAND;
        exitCommand = new Command("Exit", Command.EXIT, 5);
        okCommand = new Command("OK", Command.OK, 2);
        backCommand = new Command("Back", Command.BACK, 4);
        menuCommand = new Command("Menu", Command.SCREEN, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        this.midlet = midlet;
        this.display = display;
    }

    /**
     * Changes the calling thread's priority only when it differs from the last value set, so run
     * can call this on every pass.
     */
    public void setThreadPriority(int priority) {
        if (priority != threadPriority) {
            Thread self = Thread.currentThread();
            threadPriority = priority;
            self.setPriority(priority);
        }
    }

    /**
     * Runs on the UI thread and only sets fields; the game thread picks up the changes on its next
     * pass.
     */
    public void commandAction(Command cmd, Displayable disp) {
        if (cmd == null) {
            return;
        }
        if (cmd == exitCommand) {
            midlet.quit();
        } else if (cmd == okCommand) {
            // OK and Cancel both end in state 43, which reads dialogResult to choose between
            // selectedIndex and returnState.
            screenState = 43;
            dialogResult = 1;
        } else if (cmd == cancelCommand) {
            screenState = 43;
            dialogResult = 0;
        } else if (cmd == menuCommand) {
            // Only remembers the current state; nothing else here reacts to this command.
            savedState = screenState;
        } else if (cmd == selectCommand || cmd == List.SELECT_COMMAND) {
            // State 5 reads this index and turns it into a state through menuActions.
            selectedIndex = (byte) menuList.getSelectedIndex();
        } else if (cmd == backCommand) {
            // Back leaves the settings list for the main menu and rebuilds the labels right away.
            mainMenuMode = true;
            screenState = 4;
            buildMenu();
        }
    }

    /**
     * Adds a message image to the queue. The first message also loads its image, switches to state
     * and remembers followState for when the queue empties; later ones wait until the message
     * before them is dismissed.
     */
    public void enqueueMessage(int imageId, int duration, int margin, int state, int followState, int flags, int frame, int option) {
        // A full queue drops the new message silently.
        if (queueSize < maxQueue) {
            messageQueue[queueSize] = imageId;
            queueSize++;
            if (queueSize == 1) {
                try {
                    // Image id -1 means no picture, so the message is drawn over a plain
                    // background.
                    if (imageId != -1) {
                        levelImage = loadLevelImage(levelImage, imageId);
                    } else {
                        levelImage = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                defaultState = (byte) followState;
                screenState = (byte) state;
                // Clears any fire or key press already pending, so only a later key dismisses this
                // message.
                clearActionPending();
                clearKeyDown();
                if (display.getCurrent() != this) {
                    display.setCurrent(this);
                }
                messageShowing = 1;
            }
        }
    }

    /**
     * Drops references chosen by a bit mask, then runs the collector: 0x10 text, 1 message image,
     * 2 queue and cached images, 4 map buffers, 8 tile frames, 0x20 cached images. Callers combine
     * bits, for example 6 = 2 + 4, 38 = 0x20 + 4 + 2 and 54 = 0x20 + 0x10 + 4 + 2.
     */
    public void releaseAssets(int mask) {
        if ((mask & 0x10) > 0) {
            pageLines = null;
            footerText = null;
            titleText = null;
        }
        if ((mask & 1) > 0) {
            levelImage = null;
        }
        if ((mask & 2) > 0) {
            queueSize = 0;
            levelImage = null;
            messageShowing = 0;
            messageFrame = 0;
            cachedMapImage = null;
            cachedTitleImage = null;
            helpImage = null;
        }
        if ((mask & 4) > 0) {
            // Without a map buffer, updateViewport builds a new one and redraws the room on its
            // next call.
            mapBuffer = null;
            bufferGraphics = null;
            tileBuffer = null;
            tileGraphics = null;
        }
        if ((mask & 8) > 0) {
            tileFrames = null;
        }
        if ((mask & 0x20) > 0) {
            cachedMapImage = null;
            cachedTitleImage = null;
            helpImage = null;
            messageShowing = 0;
            messageFrame = 0;
        }
        runGc();
    }

    /**
     * Draws text in a box of the given width and wraps it with wrapText when it is wider; align 1
     * is right, 2 is centred, anything else is left. A null font falls back to small plain
     * proportional (64, 0, 8).
     */
    public void drawAlignedText(Graphics graphics, int x, int y, int width, int align, String text, int red, int green, int blue, Font font) {
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        String[] lines;
        if (font.stringWidth(text) > width) {
            lines = wrapText(text, '\0', width, font);
        } else {
            lines = new String[1];
            lines[0] = text;
        }
        for (int i = 0; i < lines.length; i++) {
            int offset = 0;
            switch (align) {
                case 1:
                    offset = width - font.stringWidth(lines[i]);
                    break;
                case 2:
                    // Shift binds looser than minus, so this is (width - lineWidth) / 2: a box 128
                    // wide and a 60 pixel line give 34.
                    offset = width - font.stringWidth(lines[i]) >> 1;
                    break;
                default:
                    break;
            }
            drawTextLine(graphics, x + offset, y + i * font.getHeight(), lines[i], red, green, blue, font);
        }
    }

    /**
     * Draws a message or text screen: the background, then the panel, pause or page text chosen by
     * screenState, the intro creature when activeSprite is set, and the help image.
     */
    public void drawScreen(Graphics graphics, int x, int y) {
        int offsetY = 0;
        int offsetX = 0;
        if (levelImage != null) {
            // Centres the image vertically; it stays at the left edge.
            offsetY = screenHeight - levelImage.getHeight() >> 1;
            graphics.drawImage(levelImage, offsetX, offsetY, anchorFlags);
        } else if (activeSprite == 5) {
            graphics.setColor(7697781);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        // 15 is the text panel, 45 shows the pause text, and 26 and 30 show two page lines, the
        // first in bold.
        if (screenState == 15) {
            drawMessageBox(graphics, offsetX, offsetY);
        } else if (screenState != 26 && screenState != 30) {
            if (screenState == 45) {
                drawAlignedText(graphics, offsetX, offsetY + (screenHeight >> 1) - 15, screenWidth, 2, "PAUSED", textRed, textGreen, textBlue, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                drawAlignedText(graphics, offsetX, offsetY + (screenHeight >> 1) + 5, screenWidth, 2, "(press fire to continue)", textRed, textGreen, textBlue,
                        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            }
        } else if (pageLines != null && pageIndex > -1) {
            if (pageLines.length > pageIndex) {
                drawAlignedText(graphics, offsetX, offsetY + (screenHeight >> 1) - 55, screenWidth, 2, pageLines[pageIndex], textRed, textGreen, textBlue, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            }
            if (pageLines.length > pageIndex + 1) {
                drawAlignedText(graphics, offsetX, offsetY + (screenHeight >> 1), screenWidth, 2, pageLines[pageIndex + 1], textRed, textGreen, textBlue, textFont);
            }
        }
        // The intro creature uses slot 0 and is centred horizontally near the top: on a 128 pixel
        // screen with a 16 pixel tall creature the translation is 56 + viewX across and 25 + 8 +
        // viewY down.
        if (activeSprite != -1) {
            moveSpritesStep(false);
            graphics.translate(viewX + (screenWidth - 16 >> 1), viewY + (25 + (32 - spriteHeight[0] >> 1)));
            drawCreature(graphics, 0);
            // Undoes the translation so that later drawing uses screen coordinates again.
            graphics.translate(-viewX - (screenWidth - 16 >> 1), -viewY - (25 + (32 - spriteHeight[0] >> 1)));
            // isReadyToMove also stamps the sprite timer, so the frame advances at most once per
            // sprite delay.
            if (isReadyToMove(0)) {
                spriteFrame[0]++;
            }
            if (spriteFrame[0] > spriteFrames[0]) {
                spriteFrame[0] = 0;
            }
        }
        if (helpVisible) {
            // Loaded on first use and kept until releaseAssets drops it with bit 2 or 0x20.
            if (helpImage == null) {
                byte[] bytes = readResource(17);
                helpImage = Image.createImage(bytes, 0, bytes.length);
            }
            graphics.drawImage(helpImage, screenWidth - helpImage.getWidth() >> 1, screenHeight - 2 - helpImage.getHeight(), anchorFlags);
        }
    }

    /**
     * Shows the loading screen (34); run moves on to the given state once loadStep reaches
     * loadTotal.
     */
    public void showLoadingScreen(int state) {
        screenState = 34;
        nextState = (byte) state;
    }

    /**
     * Points cachedTitleImage at what loadLevelImage returns for id -1, the map buffer, and
     * repaints at once.
     */
    public void refreshTitleImage() {
        cachedTitleImage = loadLevelImage(cachedTitleImage, -1);
        repaint();
        serviceRepaints();
    }

    /**
     * Loads the player sheet the first time only. A failure is printed and leaves assetsLoaded
     * false, so a later call tries again.
     */
    public void loadPlayerSheet() {
        if (assetsLoaded) {
            return;
        }
        try {
            loadStep = 0;
            loadTotal = 4;
            byte[] playerBuffer = readResource(10);
            playerSheet = Image.createImage(playerBuffer, 0, playerBuffer.length);
            loadStep = 1;
            loadStep = 2;
            loadStep = 3;
            loadStep = 4;
            playerBuffer = null;
            assetsLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads tile frames (resource 18), the item sheet (11), the creature sheet (6) and the digit
     * sheet (12), updating loadStep on the way; a failure stops at that point and is only printed.
     */
    public void loadSprites() {
        try {
            loadStep = 0;
            loadTotal = 7;
            tileFrames = splitTiles(18, 16);
            loadStep = 1;
            byte[] spriteBuffer = readResource(11);
            itemSheet = Image.createImage(spriteBuffer, 0, spriteBuffer.length);
            loadStep = 2;
            spriteBuffer = readResource(6);
            ghostSheet = Image.createImage(spriteBuffer, 0, spriteBuffer.length);
            loadStep = 3;
            spriteBuffer = readResource(12);
            digitSheet = Image.createImage(spriteBuffer, 0, spriteBuffer.length);
            spriteBuffer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the platform on the UI thread. It draws for the current screenState and, apart
     * from the flash counter, the message animation fields and the clamping in drawHud, only reads
     * game fields.
     */
    public void paint(Graphics graphics) {
        // painting blocks re-entry while a paint is in progress.
        if (painting) {
            return;
        }
        // One-shot black fill requested by the menu state.
        if (clearPending) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            painting = false;
            clearPending = false;
            return;
        }
        painting = true;
        switch (screenState) {
            case 0:
                // Flash trace with flashCount 2 and the toggle false: the toggle turns true, fills
                // red and leaves 1; next it turns false and the room is drawn; then red again with
                // 0 left, then the room; after that the toggle stays false.
                if (flashCount > 0) {
                    flashToggle = !flashToggle;
                    if (flashToggle) {
                        flashCount--;
                        graphics.setColor(0xAA0000);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    }
                } else {
                    flashToggle = false;
                }
                // The room is drawn in layers: map buffer, placed at deltaX and deltaY minus its
                // 16 pixel margin, then open doors, items, arrows, creatures, the player and the
                // score line.
                if (mapBuffer != null && mapReady && !flashToggle) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(mapBuffer, deltaX - 16, deltaY - 16, anchorFlags);
                    // Doors are drawn on top only once they are open, because the map buffer still
                    // holds the closed door tiles.
                    if (gameMode == 1 || gameMode == 4) {
                        drawDoors(graphics);
                    }
                    drawItems(graphics);
                    drawBoxes(graphics);
                    drawSprites(graphics);
                    drawPlayer(graphics);
                    drawHud(graphics);
                }
                break;
            case 1:
            case 7:
            case 15:
            case 17:
            case 26:
            case 45:
                // Message screens lock the canvas object, the same monitor that tick and sleepFor
                // wait on.
                synchronized (this) {
                    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    if (messageShowing == 0) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        if (levelImage != null) {
                            graphics.setColor(0x000000);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                        }
                    }
                    graphics.setClip(0, 0, screenWidth + 2000, screenHeight + 2000);
                    // While a message animates, messageFrame cycles 1 to 4 and animOffset moves 12
                    // pixels every 200 ms.
                    if (messageShowing != 0) {
                        long waitTime = 200;
                        if ((currentTime - lastAnimTime) > waitTime) {
                            lastAnimTime = currentTime;
                            messageFrame++;
                            animOffset += 12;
                        }
                        if (messageFrame > 4) {
                            messageFrame = 1;
                        }
                        if (animOffset > screenWidth) {
                            animOffset = -128;
                        }
                        if (messageShowing == 0 || messageFrame == 0) {
                            clearScreen(graphics, false);
                        }
                        // The clip was widened above, so this fills at least the whole screen:
                        // white behind an image, black otherwise.
                        if (levelImage == null) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(0xffffff);
                        }
                        graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
                    }
                    drawScreen(graphics, animOffset, 49);
                }
                break;
            case 34:
                // Nothing is drawn until a loader has set loadTotal, which also keeps the division
                // below away from zero.
                if (loadTotal == 0) {
                    break;
                }
                // The screen is cleared only at step 0; later steps draw over it.
                if (loadStep == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                graphics.setColor(0xffffff);
                graphics.drawLine(0, 10, loadStep * screenWidth / loadTotal, 10);
                graphics.drawLine(0, 11, loadStep * screenWidth / loadTotal, 11);
                Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                graphics.setFont(smallFont);
                graphics.drawString("loading...", (screenWidth - smallFont.stringWidth("loading...")) >> 1, 15, anchorFlags);
                break;
            default:
                break;
        }
        painting = false;
    }

    /**
     * Resets translation and clip to the whole canvas and fills it black when a message image is
     * set or clearAll is true.
     */
    public void clearScreen(Graphics graphics, boolean clearAll) {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        repaintNeeded = false;
        graphics.setClip(0, 0, getWidth(), getHeight());
        if (levelImage != null || clearAll) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Starts a new game thread; an older thread sees on its next pass that runnerThread no longer
     * refers to it and leaves its loop.
     */
    public synchronized void startThread() {
        runnerThread = new Thread(this);
        runnerThread.start();
    }

    /**
     * run checks runnerThread at the top of each pass, so the loop ends after the pass in
     * progress.
     */
    public void stopThread() {
        runnerThread = null;
    }

    public void requestStop() {
        pauseRequested = true;
    }

    /**
     * Repaints and waits for the paint to finish before returning.
     */
    public void requestRepaint() {
        repaintNeeded = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Commands are removed before being added, so none is attached twice; the main menu gets Exit,
     * the settings list Back.
     */
    public void updateMenuCommands() {
        menuList.removeCommand(exitCommand);
        menuList.removeCommand(selectCommand);
        menuList.removeCommand(backCommand);
        menuList.addCommand(selectCommand);
        menuList.addCommand(mainMenuMode ? exitCommand : backCommand);
        menuList.setCommandListener(this);
    }

    /** keeps every frame at least 50 ms long */
    public synchronized void tick(long start) {
        // Spare time in a short frame is first spent on a garbage collection.
        try {
            if (System.currentTimeMillis() - start < 50) {
                runGc();
            }
            // Measured again after the collection. frameDelta is at least 50 even for short
            // frames, so timers driven by it advance as if every frame were 50 ms.
            long elapsed = System.currentTimeMillis() - start;
            frameDelta = (int) Math.max(50L, elapsed);
            if (inputLockTimer > 0) {
                inputLockTimer -= frameDelta;
            }
            // Sleeps for the rest of the 50 ms; sleepFor waits on this object and so releases the
            // lock that tick holds.
            if (elapsed < 50) {
                sleepFor(50 - elapsed, true);
            }
        } catch (Exception e) {
        }
        // During live play every 20th call raises playSeconds by one.
        if (screenState == 0) {
            idleTicks++;
            if (idleTicks == 20) {
                idleTicks = 0;
                playSeconds++;
            }
        }
    }

    /**
     * Adds delta to position and wraps to the other end when the result leaves [min, max]; wrapped
     * tells whether it did. With min 0 and max 4, 4 + 1 gives 0 and true, 2 - 1 gives 1 and false.
     * A delta of 0 goes through the lower-bound branch.
     */
    public final int clampWrap(int position, int min, int max, int delta) {
        int updated = position + delta;
        if (delta > 0) {
            if (updated > max) {
                updated = min;
                wrapped = true;
            } else {
                wrapped = false;
            }
        } else {
            if (updated < min) {
                updated = max;
                wrapped = true;
            } else {
                wrapped = false;
            }
        }
        return updated;
    }

    /**
     * Sends data as the query string of a fixed server address and returns the whole response as
     * text, while a form with a five-step gauge shows progress. Each byte read becomes one char.
     * On any failure an error form is shown, the state becomes 40 and the default text is
     * returned.
     */
    public String fetchFromServer(String data, String statusTitle) {
        form = new Form(statusTitle);
        progressGauge = new Gauge("Progress", false, 5, 0);
        form.append(progressGauge);
        display.setCurrent(form);
        // The default starts with '~' and a bar, the same shape as a server error, so callers show
        // the part after the bar.
        String result = "~|Error occured while trying to access game server";
        String address = "http://www.gamestudio.example/midp6/ghouse.php?" + data;
        InputConnection connection = null;
        InputStream input = null;
        try {
            connection = (InputConnection) Connector.open(address);
            progressGauge.setValue(1);
            input = connection.openInputStream();
            progressGauge.setValue(3);
            StringBuffer buffer = new StringBuffer();
            progressGauge.setValue(4);
            int value;
            while ((value = input.read()) != -1) {
                buffer.append((char) value);
            }
            result = buffer.toString();
            progressGauge.setValue(5);
            input.close();
            connection.close();
        } catch (Exception e) {
            // The stream and the connection are closed on the error path too.
            try {
                if (input != null) {
                    input.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception x) {
            }
            showError(e, "httpConn: " + data);
            screenState = 40;
        }
        return result;
    }

    /**
     * Cuts value to 20 characters, upper-cases it and keeps A-Z and 0-9; every other character
     * becomes two letters from a to p, one per hex digit of its low byte. A space (0x20) becomes
     * ca and a dash (0x2D) becomes cn. null gives an empty string.
     */
    public String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        if (value.length() > 20) {
            value = value.substring(0, 20);
        }
        String upper = value.toUpperCase();
        StringBuffer buffer = new StringBuffer();
        for (int pos = 0; pos < upper.length(); pos++) {
            char ch = upper.charAt(pos);
            if ((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
                buffer.append(ch);
            } else {
                buffer.append((char) ('a' + ((ch >> 4) & 0x0F)));
                buffer.append((char) ('a' + (ch & 0x0F)));
            }
        }
        return buffer.toString();
    }

    /**
     * Trims and upper-cases the name, then requires 3 to 10 characters, each A-Z, 0-9, space,
     * dash, dot or underscore.
     */
    public boolean isValidNickname(String nick) {
        nick = nick.trim().toUpperCase();
        int length = nick.length();
        if (length < 3 || length > 10) {
            return false;
        }
        for (int pos = 0; pos < nick.length(); pos++) {
            char ch = nick.charAt(pos);
            if ((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || (ch == ' ') || (ch == '-') || (ch == '.') || (ch == '_')) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Shows a form with OK, plus Cancel unless stateB is 41; state 43 later goes to stateA on OK
     * and stateB on Cancel. While the form is up the state is 40, for which run does nothing.
     */
    public void showWarning(String title, String text, int stateA, int stateB) {
        dialogResult = -1;
        selectedIndex = (byte) stateA;
        returnState = (byte) stateB;
        form = new Form(title);
        form.append(text);
        form.setCommandListener(this);
        form.addCommand(okCommand);
        if (stateB != 41) {
            form.addCommand(cancelCommand);
        }
        display.setCurrent(form);
        screenState = 40;
    }

    /**
     * Shows the pause screen (45): drops the map buffers and the queue and enqueues an imageless
     * message that stays in state 45 until fire or '#' is pressed.
     */
    public void showPauseScreen(boolean fromIntro) {
        helpVisible = false;
        releaseAssets(6);
        queueSize = 0;
        screenState = 45;
        enqueueMessage(-1, 1, 0, 45, 45, 0, -1, 0);
        messageShowing = 1;
        requestRepaint();
    }

    public void run() {
        // Each pass stamps currentTime, adjusts the thread priority, runs the branch for
        // screenState, repaints and waits out the rest of 50 ms.
        Thread currentThread = Thread.currentThread();
        // random is first created here, so randomBelow must not run before this thread has
        // started.
        random = new Random();
        try {
            // Loops only while this thread is the current runnerThread.
            while (currentThread == runnerThread) {
                currentTime = System.currentTimeMillis();
                // Work is done only while the canvas, the current form or the menu list is on
                // screen.
                if ((display.getCurrent() == this && isShown()) || display.getCurrent() == form || display.getCurrent() == menuList) {
                    if (pauseRequested) {
                        pauseRequested = false;
                        display.setCurrent(display.getCurrent());
                        if (screenState == 5) {
                            screenState = 4;
                        } else if (screenState == 0) {
                            showPauseScreen(false);
                        }
                    }
                    // Menu, dialog and pause states run at minimum priority and, with no animation
                    // pending, wait an extra 350 ms per pass.
                    if (screenState != 45 && screenState != 5 && screenState != 40) {
                        setThreadPriority(Thread.NORM_PRIORITY);
                    } else {
                        setThreadPriority(Thread.MIN_PRIORITY);
                        if (messageShowing == 0) {
                            sleepFor(350L, false);
                        }
                    }
                    levelTicks++;
                    updateScreenSize();
                    switch (screenState) {
                        case 0:
                        case 2:
                            // First play pass after a creature intro: removes the intro creature
                            // from slot 0 together with the type 7 and 8 marks it may have set.
                            if (levelSetup) {
                                activeSprite = -1;
                                spriteTypes[0] = 0;
                                type7Alive = false;
                                type8Alive = false;
                                spriteCount = 0;
                                levelSetup = false;
                            }
                            // Ends the collision immunity from a 76 item 3000 ms after it was
                            // taken.
                            if (boostUntil != -1 && currentTime > boostUntil + 3000) {
                                boostUntil = -1L;
                            }
                            // After 40 passes in the room, one pass in three (randomBelow(3) == 1)
                            // adds a creature while fewer than levelNumber + 1 exist; spawnSprite
                            // still fails when all four slots are taken.
                            if (levelTicks > 40 && randomBelow(3) == 1 && spriteCount < levelNumber + 1) {
                                spawnSprite();
                            }
                            // Order per pass: creatures move, the view follows, the player moves
                            // and picks up items, then collisions and doors are checked against
                            // the new positions.
                            updateSprites();
                            updateViewport();
                            movePlayer();
                            updatePlayerCollisions();
                            // gameMode 2 means a door was used: the status panel appears and leads
                            // to state 13, which starts the new room, and progress is saved.
                            if (gameMode == 2) {
                                showStatusMessage(13);
                                gameMode = 0;
                                saveGame();
                            }
                            break;
                        case 1:
                            random = null;
                            random = new Random();
                            levelImage = null;
                            keyAction = 0;
                            // The first time, shows message image 1 in state 7 with state 10 to
                            // follow, and loads the sprite sheets while it is up.
                            if (!introDone) {
                                messageShowing = 1;
                                pausedOnce = false;
                                helpVisible = false;
                                enqueueMessage(1, 2000, 0, 7, 10, 0, -1, 0);
                                introDone = true;
                                loadSprites();
                                refreshTitleImage();
                                break;
                            }
                            // Later visits go straight to the menu setup in state 10.
                            screenState = 10;
                            break;
                        case 3:
                            midlet.quit();
                            break;
                        case 33:
                            // Settings flips between the two lists and falls through to rebuild
                            // the menu.
                            mainMenuMode = !mainMenuMode;
                            screenState = 4;
                        case 4:
                            // 38 drops cached images, the queue and the map buffers before the
                            // list is shown.
                            releaseAssets(38);
                            clearPending = true;
                            buildMenu();
                            if (menuList == null) {
                                menuList = new List("G-House", List.IMPLICIT);
                            }
                            for (int i = 0; i < menuLabels.length; i++) {
                                if (i < menuList.size()) {
                                    // Entries are compared by reference and replaced only when
                                    // they differ; extra labels are appended.
                                    if (menuLabels[i] != menuList.getString(i)) {
                                        menuList.set(i, menuLabels[i], null);
                                    }
                                } else {
                                    menuList.append(menuLabels[i], null);
                                }
                            }
                            updateMenuCommands();
                            lastChosen = -1;
                            display.setCurrent(menuList);
                            selectedIndex = -1;
                            // Falls through into state 5 with nothing picked yet.
                            screenState = 5;
                        case 5:
                            // A pick in the list turns into the state stored in menuActions. Picks
                            // of 4, 7, 18 and 19 keep the menu objects; any other pick switches
                            // back to the canvas and drops them so buildMenu starts afresh.
                            if (selectedIndex > -1) {
                                requestRepaint();
                                screenState = menuActions[selectedIndex];
                                if (screenState != 4 && screenState != 7 && screenState != 18 && screenState != 19) {
                                    if (display.getCurrent() != this) {
                                        display.setCurrent(this);
                                    }
                                    requestRepaint();
                                    menuLabels = null;
                                    menuActions = null;
                                    menuList = null;
                                }
                            }
                            // New game over an unfinished save first asks for confirmation: OK
                            // goes to 11, passed as stateA, and Cancel to the menu.
                            if (screenState == 11) {
                                restoreSave = false;
                                if (hasSave && !scoreRecorded) {
                                    showWarning("Warning", "If you start a new game the current game save will be overwritten!", screenState, 4);
                                } else if (display.getCurrent() != this) {
                                    display.setCurrent(this);
                                }
                            }
                            break;
                        case 6: {
                            // Game over by losing all lives: 22 drops text, the queue and buffers,
                            // the state is saved, and the score panel leads to 31, which returns
                            // to the menu.
                            releaseAssets(22);
                            saveGame();
                            needsLevelInit = true;
                            gameRunning = false;
                            scoreRecorded = true;
                            helpVisible = true;
                            String scoreText = "Score: " + score;
                            helpVisible = true;
                            queueSize = 0;
                            showTextPanel(25, 10, 10, 0, 0, scoreText, "", "", 0, 31, null, 32, 0, 0);
                            break;
                        }
                        case 7:
                        case 17:
                        case 26:
                        case 30:
                            // Message states 7, 17, 26 and 30: first waits out the frame, then
                            // keeps repainting while the animation runs and no key has been
                            // pressed.
                            tick(currentTime);
                            if (messageShowing != 0 && messageFrame != 0 && !isActionPending() && !isKeyDown()) {
                                repaint();
                                serviceRepaints();
                                break;
                            }
                            // A key or fire press dismisses the current message.
                            if (isActionPending() || isKeyDown()) {
                                wrapped = true;
                                clearKeyDown();
                                clearActionPending();
                            }
                            if (wrapped) {
                                messageFrame = 0;
                                messageShowing = 0;
                                // States other than 26, 25 and 7 restart the animation for the
                                // next message; for those three, the second and later dismissals
                                // also free cached images and buffers.
                                if (screenState != 26 && screenState != 25 && screenState != 7) {
                                    messageFrame = 1;
                                    messageShowing = 1;
                                    repaintNeeded = false;
                                } else {
                                    if (pausedOnce) {
                                        releaseAssets(38);
                                    }
                                    pausedOnce = true;
                                    runGc();
                                }
                                // Removes the head of the queue by shifting the rest down; if
                                // another message waits, its image is loaded and its animation
                                // starts.
                                for (int i = 0; i < queueSize - 1; i++) {
                                    messageQueue[i] = messageQueue[i + 1];
                                }
                                queueSize--;
                                if (queueSize > 0) {
                                    levelImage = loadLevelImage(levelImage, messageQueue[0]);
                                    messageShowing = 1;
                                    messageFrame = 1;
                                }
                                // Queue empty: go to defaultState, remembering state 7 in
                                // savedState first. Screens other than 26, 25 and 7 also drop the
                                // message image.
                                if (queueSize <= 0) {
                                    messageShowing = 1;
                                    queueSize = 0;
                                    if (screenState != 26 && screenState != 25 && screenState != 7) {
                                        levelImage = null;
                                        runGc();
                                    } else {
                                        messageShowing = 1;
                                        repaintNeeded = false;
                                    }
                                    switch (screenState) {
                                        case 7:
                                            savedState = screenState;
                                            break;
                                        default:
                                            break;
                                    }
                                    screenState = defaultState;
                                }
                                break;
                            }
                            repaint();
                            serviceRepaints();
                            break;
                        case 10:
                            // After the intro: loads preferences, shows message image 3 and queues
                            // the menu (4) to follow, unless loadPreferences put up its memory
                            // warning (state 40).
                            helpVisible = true;
                            loadPreferences();
                            if (screenState == 40) {
                                break;
                            }
                            messageFrame = 1;
                            messageShowing = 1;
                            keyAction = 0;
                            newRecord = true;
                            enqueueMessage(3, 2000, 0, 7, 4, 0, -1, -1);
                            if (display.getCurrent() != this) {
                                display.setCurrent(this);
                            }
                            break;
                        case 11:
                            // New game or resumed save: resets the player, shows the loading
                            // screen that leads to 13 and builds the nine rooms; a loaded save
                            // then overwrites lives, score, room index and room flags.
                            releaseAssets(6);
                            initGameLayout();
                            resetPlayer();
                            screenState = 13;
                            needsLevelInit = true;
                            showLoadingScreen(13);
                            loadLevelData();
                            if (restoreSave) {
                                loadGame();
                            }
                            // A save from a finished game (lives below 0) cannot be continued, so
                            // the player is reset and the menu comes back.
                            if (lives < 0) {
                                resetPlayer();
                                restartFlag = false;
                                restoredFlag = false;
                                screenState = 4;
                            }
                            break;
                        case 12:
                            if (display.getCurrent() != this) {
                                display.setCurrent(this);
                            }
                            requestRepaint();
                            repaint();
                            // Continue with a save and no game running in memory reloads the save
                            // through state 11; otherwise play resumes in savedState.
                            if (hasSave && !gameRunning) {
                                restoreSave = true;
                                screenState = 11;
                                break;
                            }
                            // Resuming a creature intro page drops the intro creature.
                            if (savedState == 26 && spriteCount > 0) {
                                spriteCount = 0;
                                spriteTypes[0] = 0;
                            }
                            screenState = savedState;
                            break;
                        case 35:
                            // Restart costs a life in startLevel and replays the current room.
                            restartFlag = true;
                            screenState = 13;
                        case 13:
                            // Rooms are generated only when needsLevelInit is set; startLevel then
                            // sets up the room the player is in.
                            loadLevelData();
                            startLevel((byte) playerIndex);
                            gameRunning = true;
                            // The creature intro is shown once per levelNumber; after that, play
                            // starts straight away.
                            if (levelNumber <= levelCode) {
                                screenState = 0;
                                break;
                            }
                            // Otherwise the creature intro for the new levelNumber (state 29)
                            // comes first, and play (state 0) follows once it is dismissed.
                            enqueueMessage(-1, 2000, 0, 29, 0, 0, 0, 0);
                            break;
                        case 14:
                            repaint();
                            serviceRepaints();
                            // Repaints once, then enters state 7.
                            screenState = 7;
                            break;
                        case 15:
                            if (messageShowing == 0) {
                                if (scrollStep > 0) {
                                    if (listOffset < pageLines.length - visibleLines) {
                                        // With scrollStep 100 and frameDelta 50, the counter goes
                                        // 100, 50, 0, -50, so the list moves one line every third
                                        // pass.
                                        scrollCounter -= frameDelta;
                                        if (scrollCounter < 0) {
                                            listOffset++;
                                            scrollCounter = scrollStep;
                                        }
                                    }
                                    repaint();
                                    serviceRepaints();
                                }
                                if (moveKey == UP && listOffset > 0 || moveKey == DOWN && listOffset < pageLines.length - visibleLines) {
                                    scrollCounter -= frameDelta;
                                    if (scrollCounter < 0) {
                                        if (moveKey == UP) {
                                            listOffset--;
                                        } else {
                                            listOffset++;
                                        }
                                        // A manual scroll stops auto-scrolling (scrollStep 0), and
                                        // the key must be pressed again for the next line.
                                        scrollCounter = 50;
                                        scrollStep = 0;
                                        moveKey = 0;
                                    }
                                    repaint();
                                    serviceRepaints();
                                } else if (moveKey != 0) {
                                    previousState = screenState;
                                    screenState = 16;
                                }
                            } else {
                                repaint();
                                serviceRepaints();
                            }
                            sleepFor(10L, false);
                            tick(currentTime);
                            break;
                        case 16:
                            // Closing a panel frees its text and the map buffers and enters the
                            // panel's textAction state.
                            releaseAssets(22);
                            screenState = textAction;
                            break;
                        case 18:
                            // Vibration on (18) or off (19) is saved at once and the menu rebuilt.
                            vibraOn = true;
                            savePreferences();
                            screenState = 4;
                            lastChosen = selectedIndex;
                            break;
                        case 19:
                            vibraOn = false;
                            savePreferences();
                            screenState = 4;
                            lastChosen = selectedIndex;
                            break;
                        case 20:
                            // Web score: submit straight away when a nickname is known, otherwise
                            // ask for one.
                            if (nickname != null) {
                                screenState = 44;
                                break;
                            }
                            screenState = 38;
                            break;
                        case 23:
                            // Instructions: frees memory, then state 27 shows the panel; closing
                            // it goes back to previousState, which is play or the menu.
                            releaseAssets(6);
                            messageShowing = 0;
                            screenState = 27;
                        case 27:
                            helpVisible = true;
                            showTextPanel(10, 25, 10, 25, -1, "Garfield's sleeping. He's haunted by a nightmare in which the mice went sour and scattered food and furniture all around the house. But the worst thing is - they took the fridge hostage! It's hidden somewhere in the house - and it may be switched off! Okay, Garfield, off you go, eat everything you find so that it doesn't rot and find the fridge. Or else you'll be put on a diet because you let the mice do such a terrible mess.", "Instructions", "", 0, previousState, null, 32, 0, 0);
                            break;
                        case 24:
                            // About: splits the text at each '|' into lines that state 25 shows
                            // two at a time.
                            helpVisible = true;
                            textWidth = 98;
                            textX = 15;
                            textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                            pageLines = wrapText("Garfield's House (c) 2003 by Example Studio.|(c) 2003 PAWS, INCORPORATED.  ALL RIGHTS RESERVED.|\"GARFIELD\" and the GARFIELD characters are registered and unregistered trademarks of Paws, Inc.|Garfield's House is part of the Garfield on the Phone pack of wireless services.|Please see the web at http://garfield.operator.example or its wap version at http://www.gamestudio.example /wap/garfield/en/", '|', textWidth, textFont);
                            pageIndex = -2;
                            screenState = 25;
                            break;
                        case 25:
                            // Shows the next two lines while any remain: with 5 lines pageIndex
                            // goes -2, 0, 2, 4, and the next check (5 >= 7) returns to the menu.
                            if (pageLines.length >= pageIndex + 3) {
                                pageIndex += 2;
                                screenState = 26;
                                // The page message returns to 25 once dismissed.
                                enqueueMessage(-1, 2000, 0, 26, 25, 0, 0, 0);
                                tick(currentTime);
                                break;
                            }
                            screenState = 4;
                            requestRepaint();
                            break;
                        case 29:
                            // Creature intro. Levels 6, 7 and 8 need their own sheet (resources 9,
                            // 8 and 7), and only one of the three is kept at a time.
                            loadPlayerSheet();
                            switch (levelNumber) {
                                case 6:
                                    if (trapSheet == null) {
                                        hammerSheet = null;
                                        springSheet = null;
                                        runGc();
                                        byte[] bytes = readResource(9);
                                        trapSheet = Image.createImage(bytes, 0, bytes.length);
                                    }
                                    break;
                                case 7:
                                    if (hammerSheet == null) {
                                        trapSheet = null;
                                        springSheet = null;
                                        runGc();
                                        byte[] bytes = readResource(8);
                                        hammerSheet = Image.createImage(bytes, 0, bytes.length);
                                    }
                                    break;
                                case 8:
                                    if (springSheet == null) {
                                        trapSheet = null;
                                        hammerSheet = null;
                                        runGc();
                                        byte[] bytes = readResource(7);
                                        springSheet = Image.createImage(bytes, 0, bytes.length);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            runGc();
                            textWidth = 98;
                            textX = 15;
                            textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                            pageIndex = 0;
                            screenState = 26;
                            // The intro creature goes into slot 0 at pixel (1, 1), with its type
                            // taken from levelNumber; levelCode records that this intro has been
                            // seen.
                            if (!levelSetup) {
                                spawnSpriteOfType(levelNumber);
                                spriteTargetX[0] = 1;
                                spriteX[0] = 1;
                                spriteTargetY[0] = 1;
                                spriteY[0] = 1;
                                levelCode = levelNumber;
                            }
                            // levelHints are not taken in order: level 1 uses entry 0, 2 uses 4, 3
                            // uses 5, 4 uses 3, 5 uses 7, 6 uses 6, 7 uses 2 and 8 uses 1.
                            switch (levelNumber) {
                                case 1:
                                    pageLines = wrapText(levelHints[0], '|', textWidth, textFont);
                                    break;
                                case 2:
                                    pageLines = wrapText(levelHints[4], '|', textWidth, textFont);
                                    break;
                                case 3:
                                    pageLines = wrapText(levelHints[5], '|', textWidth, textFont);
                                    break;
                                case 4:
                                    pageLines = wrapText(levelHints[3], '|', textWidth, textFont);
                                    break;
                                case 5:
                                    pageLines = wrapText(levelHints[7], '|', textWidth, textFont);
                                    break;
                                case 6:
                                    pageLines = wrapText(levelHints[6], '|', textWidth, textFont);
                                    break;
                                case 7:
                                    pageLines = wrapText(levelHints[2], '|', textWidth, textFont);
                                    break;
                                case 8:
                                    pageLines = wrapText(levelHints[1], '|', textWidth, textFont);
                                    break;
                                default:
                                    break;
                            }
                            // activeSprite makes drawScreen show the intro creature; levelSetup
                            // tells the first play pass to remove it.
                            levelSetup = true;
                            activeSprite = levelNumber;
                            helpVisible = true;
                            break;
                        case 31:
                            // After the game-over panel: free memory and show the menu.
                            releaseAssets(6);
                            screenState = 4;
                            break;
                        case 32:
                            showStatusMessage(4);
                            break;
                        case 34:
                            // Leaves the loading screen once the loader reports its last step.
                            if (loadStep >= loadTotal) {
                                screenState = nextState;
                            }
                            break;
                        case 36:
                            // After the game-won panel: free memory and go to web score.
                            releaseAssets(6);
                            screenState = 20;
                            break;
                        case 37: {
                            // The player reached the exit. Lives of -1 are saved so the game
                            // cannot be continued, and the score panel then leads to 36 and the
                            // web score.
                            releaseAssets(4);
                            lives = -1;
                            saveGame();
                            gameRunning = false;
                            scoreRecorded = true;
                            helpVisible = true;
                            String scoreText = "Score: " + score;
                            queueSize = 0;
                            showTextPanel(25, 15, 10, 0, 4, scoreText, "", "", 0, 36, null, 32, 0, 0);
                            tick(currentTime);
                            scoreRecorded = true;
                            gameRunning = false;
                            needsLevelInit = true;
                            saveGame();
                            break;
                        }
                        case 38:
                            // Already registered: skip the form.
                            if (nickname != null && playerId != -1) {
                                screenState = 20;
                                break;
                            }
                            form = new Form("Player's nickname");
                            // Up to 10 characters, constraint 0 (TextField.ANY).
                            nicknameField = new TextField("input your nickname", nickname, 10, TextField.ANY);
                            form.append(nicknameField);
                            form.setCommandListener(this);
                            form.addCommand(okCommand);
                            form.addCommand(cancelCommand);
                            // OK and Cancel both lead to 39, which checks dialogResult itself.
                            selectedIndex = 39;
                            returnState = selectedIndex;
                            screenState = 40;
                            display.setCurrent(form);
                            break;
                        case 39: {
                            String newNickname = nicknameField.getString().trim();
                            nicknameField = null;
                            // Cancel returns to the menu.
                            if (dialogResult == 0) {
                                screenState = 4;
                                nicknameField = null;
                                break;
                            }
                            // An invalid name shows a warning whose OK reopens the nickname form
                            // (38).
                            if (!isValidNickname(newNickname)) {
                                showWarning("Warning", "Nickname should be 3 to 10 characters long. Only letters A-Z and numbers can be used.", 38, 4);
                                break;
                            }
                            try {
                                // Registration query: a= then the encoded nickname, the code EN,
                                // the encoded platform name and the MIDlet version, separated by
                                // commas.
                                String query = "a=" + urlEncode(newNickname) + "," + "EN" + "," + urlEncode(System.getProperty("microedition.platform")) + "," + midlet.getAppProperty("MIDlet-Version");
                                String response = fetchFromServer(query, "Registering player");
                                // A reply starting with '~' or '!' is an error whose text follows
                                // the first bar; anything else must be the numeric player id, and
                                // a parse failure lands in the catch below.
                                if (!response.startsWith("~") && !response.startsWith("!")) {
                                    nickname = newNickname;
                                    playerId = Integer.parseInt(response);
                                    savePreferences();
                                    screenState = 20;
                                    break;
                                }
                                // OK reopens the form; Cancel goes to the menu.
                                showWarning("Warning", response.substring(response.indexOf("|", 0) + 1, response.length()), 38, 4);
                            } catch (Exception e) {
                                showWarning("Warning", "Error occured while trying to access game server", 4, 4);
                            }
                            break;
                        }
                        case 42:
                            repaint();
                            // Waits for a dialog result, then moves to 40.
                            if (dialogResult == -1) {
                                break;
                            }
                            screenState = 40;
                            break;
                        case 43:
                            // Dialog finished: waits briefly, goes to selectedIndex on OK or
                            // returnState otherwise, and tears the form down before showing the
                            // canvas again.
                            sleepFor(100L, true);
                            screenState = dialogResult == 1 ? selectedIndex : returnState;
                            form.removeCommand(okCommand);
                            form.removeCommand(cancelCommand);
                            form.setCommandListener(null);
                            form = null;
                            if (display.getCurrent() != this) {
                                display.setCurrent(this);
                            }
                            requestRepaint();
                            runGc();
                            break;
                        case 44: {
                            // Submits the best score: loadGame restores the saved score, and the
                            // larger of that and the value in memory is kept, as is the larger
                            // playSeconds.
                            int oldScore = score;
                            int oldPlaySeconds = playSeconds;
                            loadGame();
                            restoredFlag = false;
                            if (oldPlaySeconds > playSeconds) {
                                playSeconds = oldPlaySeconds;
                            }
                            if (oldScore >= score) {
                                score = oldScore;
                            }
                            try {
                                // Score query: b= then player id, EN, score, two zeros, encoded
                                // platform and version.
                                String query = "b=" + playerId + "," + "EN" + "," + score + ",0,0" + "," + urlEncode(System.getProperty("microedition.platform")) + "," + midlet.getAppProperty("MIDlet-Version");
                                String response = fetchFromServer(query, "Processing data flow");
                                if (!response.startsWith("~") && !response.startsWith("!")) {
                                    // Reply layout: a first field, rank, score, then five name and
                                    // score pairs, every field ended by '|'. For
                                    // "X|7|150|AA|900|..." the rank is 7 and the score 150. A
                                    // missing bar makes indexOf return -1 and substring throw,
                                    // which the outer catch reports.
                                    int position = response.indexOf("|", 0) + 1;
                                    int endPosition = response.indexOf("|", position);
                                    playerRank = Integer.parseInt(response.substring(position, endPosition));
                                    position = endPosition + 1;
                                    endPosition = response.indexOf("|", position);
                                    playerScore = Integer.parseInt(response.substring(position, endPosition));
                                    position = endPosition + 1;
                                    for (int i = 0; i < 5; i++) {
                                        endPosition = response.indexOf("|", position);
                                        topNames[i] = response.substring(position, endPosition);
                                        position = endPosition + 1;
                                        endPosition = response.indexOf("|", position);
                                        String data = response.substring(position, endPosition);
                                        try {
                                            topScores[i] = Integer.parseInt(data);
                                        } catch (Exception e) {
                                            topScores[i] = -1;
                                        }
                                        position = endPosition + 1;
                                    }
                                    progressGauge = null;
                                    form = new Form("TOP 5");
                                    form.append(new StringItem("Your rank:", null));
                                    form.append(new StringItem("Rank " + playerRank + ", " + "Score" + " " + playerScore, nickname));
                                    form.append(new StringItem("\nTop 5:", null));
                                    form.append(new StringItem("Rank 1, Score " + topScores[0], topNames[0]));
                                    form.append(new StringItem("Rank 2, Score " + topScores[1], topNames[1]));
                                    form.append(new StringItem("Rank 3, Score " + topScores[2], topNames[2]));
                                    form.append(new StringItem("Rank 4, Score " + topScores[3], topNames[3]));
                                    form.append(new StringItem("Rank 5, Score " + topScores[4], topNames[4]));
                                    form.setCommandListener(this);
                                    form.addCommand(cancelCommand);
                                    display.setCurrent(form);
                                    // Cancel on the result form returns to the menu through state
                                    // 43.
                                    returnState = 4;
                                    screenState = 40;
                                    break;
                                }
                                showWarning("Warning", response.substring(response.indexOf("|", 0) + 1, response.length()), 4, 4);
                            } catch (Exception e) {
                                showWarning("Warning", "Error occured while trying to access game server", 4, 4);
                            }
                            break;
                        }
                        case 45:
                            // Pause screen: only waits, and repaints while the pause message
                            // shows.
                            tick(currentTime);
                            if (messageShowing == 0) {
                                break;
                            }
                            repaint();
                            serviceRepaints();
                            break;
                        case 46:
                            // Entered by '#' or fire: from live play (previousState 0) it pauses,
                            // from the pause screen it resumes play with the queue emptied.
                            if (previousState == 0) {
                                showPauseScreen(true);
                                break;
                            }
                            releaseAssets(2);
                            screenState = 0;
                            queueSize = 0;
                            break;
                        default:
                            break;
                    }
                    repaint();
                    serviceRepaints();
                    // After every branch: repaint, collect garbage and wait out the rest of 50 ms
                    // on this object's monitor.
                    runGc();
                    long playTime = System.currentTimeMillis() - currentTime;
                    if (playTime < 50) {
                        synchronized (this) {
                            wait(50 - playTime);
                            continue;
                        }
                    }
                    Thread.yield();
                }
            }
        } catch (Exception e) {
            // Any uncaught exception ends the loop, and an error form shows the state it happened
            // in.
            showError(e, "loadLevel " + screenState);
            e.printStackTrace();
        }
    }

    /**
     * Starting values of a new game: 3 lives, score 0, level 0 and no creatures; levelCode -1
     * makes the first intro show.
     */
    public void resetPlayer() {
        score = 0;
        lives = 3;
        levelTicks = 0;
        levelNumber = 0;
        spriteCount = 0;
        statusDirty = true;
        type8Alive = false;
        type7Alive = false;
        levelCode = -1;
    }

    /**
     * Reads the canvas size once; later calls keep the first values.
     */
    public void updateScreenSize() {
        if (!sizeKnown) {
            screenWidth = getWidth();
            screenHeight = getHeight();
            sizeKnown = true;
        }
    }

    /**
     * Fixes the screen size and the static scroll settings; gridSize 7 gives scrollMask ~7.
     */
    public void initGameLayout() {
        updateScreenSize();
        initDone = true;
        gridSize = 7;
        scrollMask = ~gridSize;
        scrollMode = 3;
    }

    /**
     * Shows the room summary panel, then followupState. With 2 lives after starting the room with
     * 3, score 150 after 115 and 42 s played it reads "Lives: 2/-1", "Score: 150/+35", "Time:
     * 42s". A '+' is added only for zero or positive changes, since negatives carry their own
     * sign.
     */
    public void showStatusMessage(int followupState) {
        // 54 drops text, cached images, the queue and the map buffers.
        releaseAssets(54);
        String message = "Lives: " + lives + "/" + (lives - livesAtStart >= 0 ? "+" : "") + (lives - livesAtStart) + "\n" + "Score" + ": " + score + "/" + (score - scoreAtStart >= 0 ? "+" : "") + (score - scoreAtStart) + "\n" + "Time" + ": " + ((currentTime - levelStartTime) / 1000) + "s";
        queueSize = 0;
        helpVisible = true;
        showTextPanel(10, 12, 10, 85, 2, message, "", "", 0, followupState, null, 32, 0, 0);
    }

    /**
     * Draws one string with the shared anchor in white; the previous graphics colour is saved and
     * put back afterwards.
     */
    public void drawTextLine(Graphics graphics, int x, int y, String text, int red, int green, int blue, Font font) {
        int oldColor = graphics.getColor();
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        graphics.setFont(font);
        graphics.setColor(0xffffff);
        graphics.drawString(text, x, y, anchorFlags);
        graphics.setColor(oldColor);
    }

    /**
     * Draws the text panel: the title centred and underlined, lines from listOffset down until
     * textHeight is filled, red triangles above and below when more text lies that way, then the
     * footer. It counts visibleLines as it goes.
     */
    public void drawMessageBox(Graphics graphics, int x, int y) {
        int width = levelImage == null ? screenWidth : levelImage.getWidth();
        int lineY = textY;
        int line = listOffset;
        int usedHeight = textFont.getHeight();
        int lineHeight = usedHeight;
        graphics.setFont(textFont);
        Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        visibleLines = 0;
        drawTextLine(graphics, x + (width - titleFont.stringWidth(titleText) >> 1), textY + y - 17, titleText, textRed, textGreen, textBlue, titleFont);
        // Six lines, each one pixel wider on both sides than the last, form a small triangle at
        // the right edge of the text area.
        if (listOffset > 0) {
            graphics.setColor(192, 0, 0);
            for (int i = 0; i < 6; i++) {
                graphics.drawLine(textX + textWidth + x - i, textY + y + i - 5, textX + textWidth + x + i, textY + y + i - 5);
            }
        }
        graphics.setColor(textRed, textGreen, textBlue);
        graphics.drawLine(x + (width - titleFont.stringWidth(titleText) >> 1), textY + y,
                x + (width - titleFont.stringWidth(titleText) >> 1) + titleFont.stringWidth(titleText), textY + y);
        // Starts at listOffset, which may be negative: such slots use up height but draw nothing,
        // so text started at -10 scrolls in from below.
        while (usedHeight < textHeight && line < pageLines.length) {
            if (line >= 0 && line < pageLines.length) {
                drawTextLine(graphics, textX + x, lineY + y + 5, pageLines[line], textRed, textGreen, textBlue, textFont);
            }
            line++;
            lineY += lineHeight;
            usedHeight += lineHeight;
            visibleLines++;
        }
        // More lines lie below the visible part, so the lower marker is drawn.
        if (listOffset + visibleLines < pageLines.length) {
            graphics.setColor(192, 0, 0);
            for (int i = 0; i < 6; i++) {
                graphics.drawLine(textX + textWidth + x - i, textY + textHeight + y - i + 10, textX + textWidth + x + i, textY + textHeight + y - i + 10);
            }
        }
        drawTextLine(graphics, x + (width - titleFont.stringWidth(footerText) >> 1), textY + textHeight + y, footerText, textRed, textGreen, textBlue, titleFont);
    }

    /**
     * Breaks text into at most 100 lines no wider than width. With a delimiter, lines end at the
     * delimiter or at the end of text and may be four times longer; without one ('\0'), a line
     * ends at a newline, at the last space seen before the width runs out, or at the character
     * limit. Empty text gives an empty array.
     */
    public String[] wrapText(String text, char delimiter, int width, Font font) {
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        int length = text.length();
        int count = 0;
        String[] outputLines = new String[100];
        boolean noDelimiter = delimiter == '\0';
        // Character limit per line from the width of 'i': with a 3 pixel 'i', 98 pixels allow 32
        // characters, or 128 with a delimiter.
        int lineLimit = Math.max(width / font.stringWidth("i") * (noDelimiter ? 1 : 4), 1);
        char[] charBuffer = text.toCharArray();
        int writeIndex = 0;
        while (length > 0 && count < 100) {
            int currentWidth = 0;
            length = Math.min(lineLimit, charBuffer.length - writeIndex);
            int lineEnd = -1;
            int newlineIndex = -1;
            int spaceIndex = -1;
            if (length <= 0) {
                break;
            }
            // Scans up to the limit or a newline; without a delimiter it also stops once the width
            // is used, with one it keeps going at least until a delimiter is found.
            for (int charIndex = 0; charIndex < length && (!noDelimiter && lineEnd == -1 || currentWidth < width) && newlineIndex == -1;
                    currentWidth += font.charWidth(charBuffer[writeIndex + charIndex]), charIndex++) {
                char ch = charBuffer[writeIndex + charIndex];
                if (ch == ' ') {
                    spaceIndex = charIndex;
                } else if (newlineIndex == -1 && ch == '\n') {
                    newlineIndex = charIndex;
                } else if (lineEnd == -1 && ch == delimiter) {
                    lineEnd = charIndex;
                } else if (lineEnd == -1 && charIndex == length - 1 && writeIndex + length == charBuffer.length) {
                    lineEnd = charIndex + 1;
                }
            }
            // Break priority is end of text or delimiter, then newline, then last space. For "Hi
            // there" with room to spare, the space gives 2 but the end of text gives 8, so the
            // whole string is one line.
            if (spaceIndex > -1) {
                length = spaceIndex;
            }
            if (newlineIndex > -1) {
                length = newlineIndex;
            }
            if (lineEnd > -1) {
                length = lineEnd;
            }
            int delimiterLen = 1;
            outputLines[count] = new String(charBuffer, writeIndex, length);
            // Also skips the character that ended the line; past the end of the text the next
            // length is negative and the loop stops.
            writeIndex += length + delimiterLen;
            count++;
            repaint();
        }
        String[] results = new String[count];
        System.arraycopy(outputLines, 0, results, 0, count);
        repaintNeeded = true;
        return results;
    }

    /**
     * Sets up the scrolling text panel (state 15) and shows it. The text area starts at (x, y) and
     * spans screenWidth - x - paddingX - 10 by screenHeight - y - paddingY: on a 128 pixel screen
     * with x 10 and paddingX 10 that is 98. abortAction is the state entered when the panel
     * closes.
     */
    public void showTextPanel(int x, int y, int paddingX, int paddingY, int imageId, String text, String title, String footer, int scrollDelay, int abortAction, Font font, int red, int green, int blue) {
        moveKey = 0;
        releaseAssets(20);
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
        int availableWidth = screenWidth - x - paddingX - 10;
        int availableHeight = screenHeight - y - paddingY;
        textAction = (byte) abortAction;
        textX = x;
        textY = y;
        textWidth = availableWidth;
        textHeight = availableHeight;
        listOffset = 0;
        scrollStep = scrollDelay;
        titleText = title;
        footerText = footer;
        // Auto-scroll starts ten lines above the text, so the text enters from the bottom.
        if (scrollDelay > 0) {
            scrollCounter = scrollDelay;
            listOffset = -10;
        }
        textRed = red;
        textGreen = green;
        textBlue = blue;
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        textFont = font;
        pageLines = wrapText(text, '\0', textWidth, textFont);
        // The panel becomes the head of the queue, and so shows at once, only when the queue was
        // empty; messageShowing 0 then tells state 15 that no animation runs, so scrolling works
        // straight away.
        enqueueMessage(imageId, 1, 0, 15, 15, 0, 0, 0);
        messageShowing = 0;
    }

    public void clearActionPending() {
        actionPending = false;
    }

    public boolean isActionPending() {
        return actionPending;
    }

    public boolean isKeyDown() {
        return keyDown;
    }

    public void clearKeyDown() {
        keyDown = false;
    }

    /**
     * Releasing any key stops new steps; a step in progress still finishes.
     */
    public void keyReleased(int keyCode) {
        keyAction = 0;
    }

    /**
     * Repeats count as fresh presses, so a held direction keeps the player walking.
     */
    public void keyRepeated(int code) {
        keyPressed(code);
    }

    /**
     * Runs on the UI thread and mostly sets fields the game loop reads. Order matters: the input
     * lock comes first, soft keys in play open the menu, '*' and '#' are handled before fire, and
     * the text panel gets the raw game action.
     */
    public void keyPressed(int code) {
        if (inputLockTimer > 0) {
            return;
        }
        keyDown = true;
        // In play, the key codes -6, -7 and -5 open the menu unless they map to fire; savedState
        // lets Continue resume play.
        if ((code == -6 || code == -7 || code == -5) && screenState == 0) {
            try {
                if (getGameAction(code) != FIRE) {
                    savedState = screenState;
                    screenState = 4;
                    return;
                }
            } catch (Exception e) {
            }
        }
        try {
            keyAction = getGameAction(code);
        } catch (Exception e) {
        }
        // '*' (42) opens the instructions in play and closes the text panel when it is up.
        if (code == KEY_STAR && screenState == 0) {
            previousState = screenState;
            screenState = 23;
            return;
        }
        if (code == KEY_STAR) {
            if (screenState == 15) {
                previousState = screenState;
                screenState = 16;
                return;
            }
        } else if (code == KEY_POUND && (screenState == 0 || screenState == 45)) {
            previousState = screenState;
            screenState = 46;
            return;
        }
        try {
            actionPending = false;
            // Fire resumes from pause, closes the text panel, and otherwise becomes a pending
            // action for message screens.
            if (keyAction == FIRE && display.getCurrent() == this) {
                if (screenState == 45) {
                    previousState = screenState;
                    screenState = 46;
                } else if (screenState == 15) {
                    previousState = screenState;
                    screenState = 16;
                } else {
                    actionPending = true;
                }
            }
        } catch (Exception e) {
        }
        // The text panel receives the game action as a scroll or close request.
        if (screenState == 15) {
            moveKey = keyAction;
        }
    }

    /**
     * Called after each item turns into an arrow. If any other room is not yet cleared it only
     * reports whether this room is; once all others are, finishing this one sets gameMode 4 so the
     * exit counts.
     */
    public boolean checkLevelComplete() {
        boolean allTargetsSolved = checkPuzzleSolved();
        for (int i = 0; i < levelTiles.length; i++) {
            if (!roomCleared[i] && i != playerIndex) {
                return allTargetsSolved;
            }
        }
        if (allTargetsSolved) {
            gameMode = 4;
            return true;
        }
        return false;
    }

    /**
     * The room is done once every item has become an arrow (type 0); taken items not yet left (79)
     * still count as present. The first time, the doors open and the screen flashes red twice.
     */
    public boolean checkPuzzleSolved() {
        for (int i = 0; i < objectCount; i++) {
            if (boxTypes[i] != 0) {
                return false;
            }
        }
        if (gameMode != 1 && gameMode != 4) {
            gameMode = 1;
            openDoors();
            flashCount = 2;
        }
        return true;
    }

    /**
     * Writes the open door codes 42 to 45 into mapGrid where the closed codes 32 to 35 stood,
     * which computeMoveDistance lets the player through in gameMode 1, and zeroes the matching
     * cell values.
     */
    public void openDoors() {
        random = new Random();
        for (int i = 0; i < 4; i++) {
            if (doorTypes[i] != 0) {
                mapGrid[doorCols[i]][doorRows[i]] = doorTypes[i];
                cellValues[doorIndexes[i]] = 0;
            }
        }
    }

    /**
     * Per pass: creature hits unless immune after item 76, arrow turns, then, once the doors are
     * open, the exit and the doors.
     */
    public void updatePlayerCollisions() {
        if (boostUntil == -1) {
            for (int i = 0; i < 4; i++) {
                // Overlap between the creature's rectangle, shrunk by 8 pixels at its left and
                // top, and the player's area from x + 8 to x + 18 and y + 8 to y + 20.
                if (spriteTypes[i] != 0 && spriteX[i] + 8 < playerX + 18 && spriteX[i] + spriteWidth[i] > playerX + 8
                        && spriteY[i] + spriteHeight[i] > playerY + 8 && spriteY[i] + 8 < playerY + 20) {
                    switch (spriteTypes[i]) {
                        case 7:
                            type7Alive = false;
                            break;
                        case 8:
                            type8Alive = false;
                            break;
                        default:
                            break;
                    }
                    // A hit costs a life and 50 points, removes the creature, saves the game and
                    // vibrates.
                    lives--;
                    spriteTypes[i] = 0;
                    spriteCount--;
                    score -= 50;
                    statusDirty = true;
                    hitFlag = 1;
                    saveGame();
                    vibrate(50, 50);
                }
            }
            // Fewer than zero lives ends the game through state 6.
            if (lives < 0) {
                screenState = 6;
                return;
            }
        }
        for (int i = 0; i < objectCount; i++) {
            // An arrow the player has stood on and just left turns: rule 2 reverses it (left and
            // right, up and down), rule 3 goes left, up, right, down, left, rule 4 goes left,
            // down, right, up, left; rule 1 keeps it.
            if (boxWasOff[i] && !boxLocked[i]) {
                boxWasOff[i] = false;
                switch (boxMoveKinds[i]) {
                    case 2:
                        switch (boxFacings[i]) {
                            case 1:
                                boxFacings[i] = 2;
                                break;
                            case 2:
                                boxFacings[i] = 1;
                                break;
                            case 3:
                                boxFacings[i] = 4;
                                break;
                            case 4:
                                boxFacings[i] = 3;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        switch (boxFacings[i]) {
                            case 1:
                                boxFacings[i] = 3;
                                break;
                            case 2:
                                boxFacings[i] = 4;
                                break;
                            case 3:
                                boxFacings[i] = 2;
                                break;
                            case 4:
                                boxFacings[i] = 1;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        switch (boxFacings[i]) {
                            case 1:
                                boxFacings[i] = 4;
                                break;
                            case 2:
                                boxFacings[i] = 3;
                                break;
                            case 3:
                                boxFacings[i] = 1;
                                break;
                            case 4:
                                boxFacings[i] = 2;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // Arrow codes are 46 to 49 for facings 1 to 4.
                mapGrid[boxTargetCols[i]][boxTargetRows[i]] = 46 + boxFacings[i] - 1;
            }
        }
        if (gameMode == 1 || gameMode == 4) {
            // The exit counts only in gameMode 4; reaching it adds 1000000 points and ends the
            // game in state 37.
            if (gameMode == 4 && hasExit && exitX * 16 > playerX - 16 && exitX * 16 < playerX + 16
                    && exitY * 16 > playerY + 4 - 16 && exitY * 16 < playerY + 20) {
                score += 1000000;
                screenState = 37;
                return;
            }
            for (int i = 0; i < 4; i++) {
                // A door within 16 pixels across and near the player's feet leads out of the room.
                // Rooms form a 3x3 grid, so left and right change playerIndex by 1 and up and down
                // by 3: from room 4, door 45 leads to room 7.
                if (doorTypes[i] != 0 && doorCols[i] * 16 > playerX - 16 && doorCols[i] * 16 < playerX + 16
                        && doorRows[i] * 16 > playerY + 4 - 16 && doorRows[i] * 16 < playerY + 20) {
                    gameMode = 2;
                    // The room being left is marked as cleared.
                    roomCleared[playerIndex] = true;
                    switch (doorTypes[i]) {
                        case 42:
                            playerIndex--;
                            lastDirection = 2;
                            break;
                        case 43:
                            playerIndex++;
                            lastDirection = 1;
                            break;
                        case 44:
                            playerIndex -= 3;
                            lastDirection = 4;
                            break;
                        case 45:
                            playerIndex += 3;
                            lastDirection = 3;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Takes the player's cell position (x, y + 4). An item the player overlaps is taken when the
     * player stands exactly on its cell; once the player no longer overlaps an item it has
     * touched, the item cell becomes an arrow facing the way the player went.
     */
    public void collectPickups(int px, int py) {
        for (int i = 0; i < objectCount; i++) {
            if (boxTypes[i] != 0 && boxCols[i] * 16 > px - 16 && boxCols[i] * 16 < px + 16 && boxRows[i] * 16 > py - 16
                    && boxRows[i] * 16 < py + 16) {
                if (boxCols[i] * 16 == px && boxRows[i] * 16 == py) {
                    // 72 adds a life, 76 starts collision immunity and 78 cancels the 5 points
                    // every item gives; a taken item is left as type 79, which scores nothing
                    // more.
                    switch (boxTypes[i]) {
                        case 72:
                            vibrate(50, 50);
                            lives++;
                            break;
                        case 76:
                            boostOffsetX = 16;
                            boostOffsetY = -8;
                            freezeUntil = currentTime;
                            boostUntil = currentTime;
                            break;
                        case 78:
                            score -= 5;
                            break;
                        default:
                            break;
                    }
                    if (boxTypes[i] != 79) {
                        score += 5;
                    }
                    boxTypes[i] = 79;
                }
                boxPushed[i] = true;
            } else {
                if (boxPushed[i]) {
                    random = new Random();
                    int kind;
                    // Turn rule from the template kind: 65 reverses, the first 66 in a room
                    // rotates one way chosen at random and later ones reverse, all others keep
                    // their facing.
                    switch (boxKinds[i]) {
                        case 65:
                            kind = 2;
                            break;
                        case 66:
                            if (!randomTurnUsed) {
                                if (randomBelow(2) == 0) {
                                    kind = 3;
                                } else {
                                    kind = 4;
                                }
                                randomTurnUsed = true;
                                break;
                            }
                            kind = 2;
                            break;
                        default:
                            kind = 1;
                            break;
                    }
                    boxTargetCols[boxCount] = boxCols[i];
                    boxTargetRows[boxCount] = boxRows[i];
                    boxFacings[boxCount] = turnDirection;
                    boxMoveKinds[boxCount] = (byte) kind;
                    // New arrows are locked until the player has stood on them, so they do not
                    // turn on the pass they appear.
                    boxLocked[boxCount] = true;
                    boxOnTarget[boxCount] = false;
                    boxWasOff[boxCount] = false;
                    mapGrid[boxTargetCols[boxCount]][boxTargetRows[boxCount]] = 46 + boxFacings[boxCount] - 1;
                    boxTypes[i] = 0;
                    boxCount++;
                    statusDirty = true;
                    checkLevelComplete();
                }
                boxPushed[i] = false;
            }
        }
    }

    /**
     * Called with the player's position before each move. Standing on an arrow allows only the
     * arrow's own direction (it returns true otherwise) and unlocks the arrow; an arrow the player
     * was on but has left is marked so that updatePlayerCollisions turns it.
     */
    public boolean checkBoxAt(int px, int py, int direction) {
        // Adding 4 turns the top of the 20 pixel sprite into the top of the cell it stands in.
        py += 4;
        for (int i = 0; i < objectCount; i++) {
            if (boxMoveKinds[i] != 0 && boxTargetCols[i] * 16 == px && boxTargetRows[i] * 16 == py) {
                boxOnTarget[i] = true;
                boxWasOff[i] = false;
                boxLocked[i] = false;
                if (boxFacings[i] != direction) {
                    return true;
                }
            } else {
                if (boxOnTarget[i]) {
                    boxWasOff[i] = true;
                }
                boxOnTarget[i] = false;
            }
        }
        return false;
    }

    /**
     * True when an arrow lies within 15 pixels of the creature's left edge and bottom and does not
     * face the given direction.
     */
    public boolean isBlockedByArrow(int spriteIndex, int direction) {
        int spriteLeft = spriteX[spriteIndex];
        int spriteBottom = spriteY[spriteIndex] + spriteHeight[spriteIndex];
        for (int i = 0; i < objectCount; i++) {
            if (boxMoveKinds[i] != 0 && boxTargetCols[i] * 16 >= spriteLeft - 16 + 1 && boxTargetCols[i] * 16 <= spriteLeft + 16 - 1
                    && boxTargetRows[i] * 16 >= spriteBottom - 16 + 1 && boxTargetRows[i] * 16 <= spriteBottom + 16 - 1
                    && boxFacings[i] != direction) {
                return true;
            }
        }
        return false;
    }

    /** returns how many pixels a sprite (or Garfield for -1) can move in the given direction */
    public byte computeMoveDistance(int spriteIndex, int direction) {
        // Returns 0 when blocked, the full step when free, or, when the next cell is blocked, only
        // the pixels left to the cell edge, so moves end aligned. Moving left at x 37 with step 2
        // into a blocked cell returns 37 % 16 = 5, and x becomes 32.
        byte step = 0;
        if (direction == 0) {
            return 0;
        }
        boolean canPush;
        boolean passTarget;
        int x;
        int y;
        byte stepX;
        byte stepY;
        int size;
        // The player: stopped when standing on an arrow that faces another way, 2 pixels per step,
        // 20 pixels tall.
        if (spriteIndex == -1) {
            if (checkBoxAt(playerX, playerY, direction)) {
                return 0;
            }
            canPush = false;
            passTarget = false;
            x = playerX;
            y = playerY;
            stepX = 2;
            stepY = 2;
            size = 20;
        } else {
            try {
                // Types 1 to 5 ignore codes up to 31 and arrows, types 6 and 7 ignore only arrows,
                // and any other type obeys both.
                switch (spriteTypes[spriteIndex]) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        passTarget = true;
                        canPush = true;
                        break;
                    case 6:
                    case 7:
                        passTarget = true;
                        canPush = false;
                        break;
                    default:
                        passTarget = false;
                        canPush = false;
                        break;
                }
                if (!passTarget && isBlockedByArrow(spriteIndex, direction)) {
                    return 0;
                }
                x = spriteX[spriteIndex];
                y = spriteY[spriteIndex];
                stepX = spriteStepX[spriteIndex];
                stepY = spriteStepY[spriteIndex];
                size = spriteHeight[spriteIndex];
            } catch (Exception e) {
                return 0;
            }
        }
        try {
            // A cell blocks when its code is above mask and below limit. For the player, limit 42
            // in gameMode 1 opens doors 42 to 45, and limit 40 in gameMode 4 also opens 40 and 41;
            // codes from 46 up, arrows and items, never block through this test.
            int mask = canPush ? 31 : 0;
            int limit = 46;
            if (spriteIndex == -1) {
                switch (gameMode) {
                    case 1:
                        limit = 42;
                        break;
                    case 4:
                        limit = 40;
                        break;
                    default:
                        break;
                }
            }
            switch (direction) {
                case 1:
                    // The probe is the cell just beyond the moving edge, on the row of the feet (y
                    // + size - 1).
                    if (mapGrid[(x - stepX) / 16][(y + size - 1) / 16] > mask && mapGrid[(x - stepX) / 16][(y + size - 1) / 16] < limit) {
                        return (byte) (x % 16);
                    }
                    // An arrow facing the opposite way, right for a move left, blocks like a wall.
                    if (!passTarget && mapGrid[(x - stepX + 1) / 16][(y + size - 1) / 16] >= 46
                            && mapGrid[(x - stepX + 1) / 16][(y + size - 1) / 16] <= 49
                            && mapGrid[(x - stepX + 1) / 16][(y + size - 1) / 16] - 46 + 1 == 2) {
                        return (byte) (x % 16);
                    }
                    step = stepX;
                    break;
                case 2:
                    if (mapGrid[(x + 16 + stepX - 1) / 16][(y + size - 1) / 16] > mask
                            && mapGrid[(x + 16 + stepX - 1) / 16][(y + size - 1) / 16] < limit) {
                        byte rem = (byte) (x % 16);
                        return rem == 0 ? (byte) 0 : (byte) (16 - rem);
                    }
                    if (!passTarget && mapGrid[(x + 16 + stepX - 1) / 16][(y + size - 1) / 16] >= 46
                            && mapGrid[(x + 16 + stepX - 1) / 16][(y + size - 1) / 16] <= 49
                            && mapGrid[(x + 16 + stepX - 1) / 16][(y + size - 1) / 16] - 46 + 1 == 1) {
                        byte rem = (byte) (x % 16);
                        return rem == 0 ? (byte) 0 : (byte) (16 - rem);
                    }
                    step = stepX;
                    break;
                case 3:
                    // Up and down measure from y + size - 16, the top of the cell the feet are in.
                    if (mapGrid[x / 16][(y + size - 16 - stepY) / 16] > mask && mapGrid[x / 16][(y + size - 16 - stepY) / 16] < limit) {
                        return (byte) ((y + size - 16) % 16);
                    }
                    if (!passTarget && mapGrid[x / 16][(y + size - 16 - stepY) / 16] >= 46
                            && mapGrid[x / 16][(y + size - 16 - stepY) / 16] <= 49
                            && mapGrid[x / 16][(y + size - 16 - stepY) / 16] - 46 + 1 == 4) {
                        return (byte) ((y + size - 16) % 16);
                    }
                    step = stepY;
                    break;
                case 4:
                    if (mapGrid[x / 16][(y + size + stepY) / 16] > mask && mapGrid[x / 16][(y + size + stepY) / 16] < limit) {
                        byte rem = (byte) ((y + size - 16) % 16);
                        return rem == 0 ? (byte) 0 : (byte) (16 - rem);
                    }
                    if (!passTarget && mapGrid[x / 16][(y + size + stepY) / 16] >= 46 && mapGrid[x / 16][(y + size + stepY) / 16] <= 49
                            && mapGrid[x / 16][(y + size + stepY) / 16] - 46 + 1 == 3) {
                        byte rem = (byte) ((y + size - 16) % 16);
                        return rem == 0 ? (byte) 0 : (byte) (16 - rem);
                    }
                    step = stepY;
                    break;
                default:
                    break;
            }
            return step;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Redraws every cell: the pixel sizes passed as the region are clamped to the last column and
     * row, so 192 becomes 11.
     */
    public void refreshViewport() {
        int[] region = {0, 0, mapWidthPx, mapHeightPx};
        mapChanged = false;
        drawMapRegion(region);
        mapReady = true;
    }

    /**
     * Draws the cells from (region[0], region[1]) to (region[2], region[3]) inclusive into the map
     * buffer, after clamping them into the grid. Each cell gets the floor tile, then an optional
     * sheet tile (bg), a tile frame (fg) and a frame one cell higher for tall objects (upper).
     */
    public synchronized void drawMapRegion(int[] region) {
        for (int i = 0; i < region.length; i++) {
            if (region[i] < 0) {
                region[i] = 0;
            }
        }
        if (region[0] >= mapCols) {
            region[0] = mapCols - 1;
        }
        if (region[1] >= mapRows) {
            region[1] = mapRows - 1;
        }
        if (region[2] >= mapCols) {
            region[2] = mapCols - 1;
        }
        if (region[3] >= mapRows) {
            region[3] = mapRows - 1;
        }
        for (int col = region[0]; col <= region[2]; col++) {
            for (int row = region[1]; row <= region[3]; row++) {
                // The map buffer has a 16 pixel margin, and gridOffset places cells relative to
                // the last whole-tile scroll.
                int drawX = 16 + col * 16 + gridOffsetX;
                int drawY = 16 + row * 16 + gridOffsetY;
                bufferGraphics.setClip(drawX, drawY, 16, 16);
                bufferGraphics.drawImage(tileFrames[tileSet - 1], drawX, drawY, anchorFlags);
                int bg = -1;
                int upper = -1;
                int fg = -1;
                switch (mapGrid[col][row]) {
                    case 1:
                        bg = 0;
                        break;
                    case 2:
                        bg = 1;
                        break;
                    case 3:
                        bg = 2;
                        break;
                    case 4:
                        bg = 3;
                        break;
                    case 5:
                        // Rooms of type 2 draw codes 5 and 6 with sheet tiles 0 and 1.
                        if (roomTypes[playerIndex] == 2) {
                            bg = 0;
                            break;
                        }
                        bg = 4;
                        break;
                    case 6:
                        if (roomTypes[playerIndex] == 2) {
                            bg = 1;
                            break;
                        }
                        bg = 5;
                        break;
                    case 7:
                        bg = 6;
                        break;
                    case 8:
                        bg = 7;
                        break;
                    // 36 and 37 fall through to 32 and 33 to share their frame and add a top part.
                    case 36:
                        upper = 10;
                    case 32:
                        fg = 12;
                        break;
                    case 37:
                        upper = 11;
                    case 33:
                        fg = 13;
                        break;
                    case 34:
                        upper = 17;
                        fg = 6;
                        break;
                    case 35:
                        fg = 18;
                        break;
                    case 38:
                        fg = 15;
                        break;
                    case 39:
                        fg = 16;
                        break;
                    case 40:
                        // 40 and 41 come from the item sheet, frames 15 and 11.
                        drawTile(bufferGraphics, itemSheet, 15, drawX, drawY);
                        break;
                    case 41:
                        drawTile(bufferGraphics, itemSheet, 11, drawX, drawY);
                        break;
                    case 42:
                        fg = 5;
                        break;
                    case 43:
                        fg = 4;
                        break;
                    case 44:
                        fg = 19;
                        upper = 14;
                        break;
                    case 45:
                        fg = 9;
                        break;
                    default:
                        break;
                }
                if (bg != -1) {
                    drawTile(bufferGraphics, tileSheet, bg, drawX, drawY);
                }
                if (fg != -1) {
                    bufferGraphics.setClip(drawX, drawY, 16, 16);
                    bufferGraphics.drawImage(tileFrames[fg], drawX, drawY, anchorFlags);
                }
                if (upper != -1) {
                    bufferGraphics.setClip(drawX, drawY - 16, 16, 16);
                    bufferGraphics.drawImage(tileFrames[upper], drawX, drawY - 16, anchorFlags);
                }
            }
        }
    }

    /**
     * Draws frame playerFrame from the player sheet, whose 18 by 20 pixel cells run row by row: on a 72
     * pixel wide sheet frame 6 is column 2, row 1. Walking left mirrors the walking frames (8192
     * is the horizontal flip of DirectGraphics).
     */
    public void drawPlayer(Graphics graphics) {
        saveClip(graphics);
        graphics.setClip(playerX + viewOffsetX, playerY + viewOffsetY, 18, 20);
        DirectUtils.getDirectGraphics(graphics).drawImage(playerSheet, playerX + viewOffsetX - playerFrame % (playerSheet.getWidth() / 18) * 18,
                playerY + viewOffsetY - playerFrame / (playerSheet.getWidth() / 18) * 20, anchorFlags,
                moveDirection == 1 && playerFrame > 3 ? DirectGraphics.FLIP_HORIZONTAL : 0);
        restoreClip(graphics);
    }

    /**
     * Arrows use item sheet frames 0 to 3 for rule 1 and 4 to 7 for the turning rules, chosen by
     * facing.
     */
    public void drawBoxes(Graphics graphics) {
        for (int i = 0; i < objectCount; i++) {
            if (boxMoveKinds[i] != 0) {
                int frameOffset = boxMoveKinds[i] == 1 ? -1 : 3;
                drawTile(graphics, itemSheet, frameOffset + boxFacings[i], boxTargetCols[i] * 16 + viewOffsetX, boxTargetRows[i] * 16 + viewOffsetY);
            }
        }
    }

    public void drawSprites(Graphics graphics) {
        for (int i = 0; i < 4; i++) {
            // Only creatures at least partly on screen are drawn.
            if (spriteTypes[i] != 0 && isOnScreen(spriteX[i] + viewOffsetX, spriteY[i] + viewOffsetY)) {
                drawCreature(graphics, i);
            }
        }
    }

    /**
     * Maps item types to item sheet frames; types 0, 79 and other unlisted codes draw nothing.
     */
    public void drawItems(Graphics graphics) {
        for (int i = 0; i < objectCount; i++) {
            int frame;
            switch (boxTypes[i]) {
                case 67:
                    frame = 17;
                    break;
                case 68:
                    frame = 16;
                    break;
                case 69:
                    frame = 19;
                    break;
                case 70:
                    frame = 8;
                    break;
                case 71:
                    frame = 9;
                    break;
                case 72:
                    frame = 10;
                    break;
                case 73:
                    frame = 12;
                    break;
                case 74:
                    frame = 14;
                    break;
                case 75:
                    frame = 9;
                    break;
                case 76:
                    frame = 21;
                    break;
                case 77:
                    frame = 20;
                    break;
                case 78:
                    frame = 13;
                    break;
                default:
                    frame = -1;
                    break;
            }
            if (frame != -1 && isOnScreen(boxCols[i] * 16 + viewOffsetX, boxRows[i] * 16 + viewOffsetY)) {
                if (frame != 21) {
                    drawTile(graphics, itemSheet, frame, boxCols[i] * 16 + viewOffsetX, boxRows[i] * 16 + viewOffsetY);
                } else {
                    // this item is 22 pixels tall
                    int clipX = boxCols[i] * 16 + viewOffsetX;
                    // Starts 6 pixels higher so that the 22 pixel frame stands on the cell.
                    int clipY = boxRows[i] * 16 + viewOffsetY - 6;
                    saveClip(graphics);
                    graphics.setClip(clipX, clipY, 16, 22);
                    graphics.drawImage(itemSheet, clipX - 21 % (itemSheet.getWidth() / 16) * 16, clipY - 21 / (itemSheet.getWidth() / 16) * 16, anchorFlags);
                    restoreClip(graphics);
                }
            }
        }
    }

    /**
     * One player update per pass: take items under the player, pick a direction if not in a step,
     * move at most once per 75 ms, then choose the animation frame.
     */
    public void movePlayer() {
        collectPickups(playerX, playerY + 20 - 16);
        // Targets are set only at the start of a step, one cell away.
        if (!moving) {
            switch (keyAction) {
                case UP:
                    moveDirection = 3;
                    targetY = playerY - 16;
                    targetX = playerX;
                    break;
                case LEFT:
                    moveDirection = 1;
                    targetX = playerX - 16;
                    targetY = playerY;
                    break;
                case RIGHT:
                    moveDirection = 2;
                    targetX = playerX + 16;
                    targetY = playerY;
                    break;
                case DOWN:
                    moveDirection = 4;
                    targetY = playerY + 16;
                    targetX = playerX;
                    break;
                default:
                    moveDirection = 0;
                    break;
            }
        }
        // isReadyToMove(-1) also stamps freezeUntil, which limits steps to one per 75 ms.
        if (!isReadyToMove(-1)) {
            return;
        }
        switch (moveDirection) {
            case 1: {
                byte dxLeft = computeMoveDistance(-1, 1);
                if (dxLeft > 0) {
                    playerX -= dxLeft;
                    moveDirection = 1;
                    moving = true;
                } else {
                    moveDirection = 0;
                    moving = false;
                }
                break;
            }
            case 2: {
                byte dxRight = computeMoveDistance(-1, 2);
                if (dxRight > 0) {
                    playerX += dxRight;
                    moveDirection = 2;
                    moving = true;
                } else {
                    moveDirection = 0;
                    moving = false;
                }
                break;
            }
            case 3: {
                byte dyUp = computeMoveDistance(-1, 3);
                if (dyUp > 0) {
                    playerY -= dyUp;
                    moveDirection = 3;
                    moving = true;
                } else {
                    moveDirection = 0;
                    moving = false;
                }
                break;
            }
            case 4: {
                byte dyDown = computeMoveDistance(-1, 4);
                if (dyDown > 0) {
                    playerY += dyDown;
                    moveDirection = 4;
                    moving = true;
                } else {
                    moveDirection = 0;
                    moving = false;
                }
                break;
            }
            default:
                break;
        }
        if (moveDirection != 0) {
            turnDirection = (byte) moveDirection;
        }
        // Idle frames 0 to 3 show the last direction; after the increment below, walking uses
        // frames 5 to 7 for left and right, 9 to 11 for down and 13 to 15 for up.
        int startFrame = 0;
        switch (moveDirection) {
            case 0:
                switch (turnDirection) {
                    case 1:
                        startFrame = 1;
                        break;
                    case 2:
                        startFrame = 0;
                        break;
                    case 3:
                        startFrame = 3;
                        break;
                    default:
                        startFrame = 2;
                        break;
                }
                break;
            case 1:
                startFrame = 4;
                break;
            case 2:
                startFrame = 4;
                break;
            case 3:
                startFrame = 12;
                break;
            case 4:
                startFrame = 8;
                break;
            default:
                break;
        }
        if (startFrame > 3) {
            startFrame++;
        }
        if (playerX == targetX && playerY == targetY) {
            moving = false;
        }
        // Cycles three frames: from start 5 the sequence is 5, 6, 7, 5.
        if (moving && playerFrame >= startFrame && playerFrame < startFrame + 4 - 2) {
            playerFrame++;
        } else {
            playerFrame = (byte) startFrame;
        }
    }

    /**
     * Orders the block offsets for copying the map buffer through tileBuffer: +1 lists columns
     * from the right edge, -1 from the left, and +2 and -2 do the same for rows. Copying from the
     * far side first keeps a block from being overwritten before it is read. A 160 pixel buffer
     * with 20 pixel blocks and +1 gives 140, 120, and so on down to 0.
     */
    public void scrollStrip(int index) {
        int columns = mapBuffer.getWidth() / tileBuffer.getWidth();
        int rows = mapBuffer.getHeight() / tileBuffer.getHeight();
        if (Math.abs(index) == 1) {
            for (int i = 0; i < columns; i++) {
                for (int j = 0; j < rows; j++) {
                    if (index < 0) {
                        tileOffsetsX[i * rows + j] = i * tileBuffer.getWidth();
                    } else {
                        tileOffsetsX[i * rows + j] = mapBuffer.getWidth() - (i + 1) * tileBuffer.getWidth();
                    }
                }
            }
        }
        if (Math.abs(index) == 2) {
            for (int i = 0; i < columns; i++) {
                for (int j = 0; j < rows; j++) {
                    if (index < 0) {
                        tileOffsetsY[i * rows + j] = j * tileBuffer.getHeight();
                    } else {
                        tileOffsetsY[i * rows + j] = mapBuffer.getHeight() - (j + 1) * tileBuffer.getHeight();
                    }
                }
            }
        }
    }

    /** follows Garfield with the view and scrolls the map buffer */
    public synchronized boolean updateViewport() {
        // Target view puts the player's centre (x + 8, y + 10) in the middle of the screen.
        int desiredX = playerX + 8 - (screenWidth >> 1);
        int desiredY = playerY + 10 - (screenHeight >> 1);
        // viewOffsetX is the negated view, so its absolute value is the view position already
        // applied.
        int distX = Math.abs(viewOffsetX) - desiredX;
        int distY = Math.abs(viewOffsetY) - desiredY;
        int directionX;
        // Moves 2 pixels per pass when more than a quarter screen away, else 1: on a 128 pixel
        // screen, 40 pixels off moves 2 and 10 pixels off moves 1.
        if (distX > screenWidth >> 2) {
            directionX = -2;
        } else if (distX < -(screenWidth >> 2)) {
            directionX = 2;
        } else if (distX > 0) {
            directionX = -1;
        } else if (distX < 0) {
            directionX = 1;
        } else {
            directionX = 0;
        }
        int directionY;
        if (distY > screenHeight >> 2) {
            directionY = -2;
        } else if (distY < -(screenHeight >> 2)) {
            directionY = 2;
        } else if (distY > 0) {
            directionY = -1;
        } else if (distY < 0) {
            directionY = 1;
        } else {
            directionY = 0;
        }
        clampViewport(directionX, directionY);
        if (mapBuffer != null && tileBuffer != null) {
            int currentViewX = viewX;
            int currentViewY = viewY;
            // Pixels the view has moved since the last applied position.
            int deltaPixelX = targetScrollX - currentViewX;
            int deltaPixelY = targetScrollY - currentViewY;
            if (deltaPixelX != 0 || deltaPixelY != 0) {
                viewOffsetX += deltaPixelX;
                viewOffsetY += deltaPixelY;
                deltaX = viewOffsetX - gridOffsetX;
                deltaY = viewOffsetY - gridOffsetY;
                // A whole tile of drift: snap gridOffset to the view, shift the buffer content by
                // 16 pixels block by block, and draw the newly exposed columns.
                if (Math.abs(deltaX) >= 16) {
                    gridOffsetX = viewOffsetX;
                    int rem;
                    // A remainder of ±1 or ±15 is pulled to the nearest multiple of 16: 33 becomes
                    // 32 and 47 becomes 48.
                    if ((rem = gridOffsetX % 16) != 0) {
                        switch (rem) {
                            case -15:
                                gridOffsetX--;
                                break;
                            case -1:
                            case 1:
                                gridOffsetX -= rem;
                                break;
                            case 15:
                                gridOffsetX++;
                                break;
                            default:
                                break;
                        }
                    }
                    // Positive drift shifts the picture right and redraws at the left edge;
                    // negative drift shifts it left and redraws at the right.
                    if (deltaX > 0) {
                        scrollStrip(deltaPixelX >= 0 ? 1 : -1);
                        scrollStrip(deltaPixelY >= 0 ? 2 : -2);
                        for (int i = 0; i < tileOffsetsX.length; i++) {
                            bufferGraphics.setClip(-2000, -2000, 4000, 4000);
                            tileGraphics.setClip(-2000, -2000, 4000, 4000);
                            tileGraphics.drawImage(mapBuffer, -tileOffsetsX[i], -tileOffsetsY[i], anchorFlags);
                            bufferGraphics.drawImage(tileBuffer, tileOffsetsX[i] + 16, tileOffsetsY[i], anchorFlags);
                        }
                        // deltaX drops by the 16 pixels the shifted buffer now covers, which keeps
                        // paint's deltaX - 16 placement in range.
                        deltaX -= 16;
                        if (roomCountY > 0) {
                            roomCountY--;
                        }
                        if (roomCountX > 0) {
                            roomCountX--;
                        }
                        // Redraws columns roomCountY - 1 and roomCountY over all rows, 11 being
                        // the last row.
                        drawMapRegion(new int[]{roomCountY - 1, 0, roomCountY, 11});
                    } else {
                        scrollStrip(deltaPixelX >= 0 ? 1 : -1);
                        scrollStrip(deltaPixelY >= 0 ? 2 : -2);
                        for (int i = 0; i < tileOffsetsX.length; i++) {
                            bufferGraphics.setClip(-2000, -2000, 4000, 4000);
                            tileGraphics.setClip(-2000, -2000, 4000, 4000);
                            tileGraphics.drawImage(mapBuffer, -tileOffsetsX[i], -tileOffsetsY[i], anchorFlags);
                            bufferGraphics.drawImage(tileBuffer, tileOffsetsX[i] - 16, tileOffsetsY[i], anchorFlags);
                        }
                        deltaX += 16;
                        if (roomCountY < mapCols) {
                            roomCountY++;
                        }
                        if (roomCountX < mapCols) {
                            roomCountX++;
                        }
                        // Redraws columns roomCountX and roomCountX + 1 over all rows.
                        drawMapRegion(new int[]{roomCountX, 0, roomCountX + 1, 11});
                    }
                }
                // Rows work the same way: positive drift shifts down and redraws at the top,
                // negative drift shifts up and redraws at the bottom.
                if (Math.abs(deltaY) >= 16) {
                    gridOffsetY = viewOffsetY;
                    int rem;
                    if ((rem = gridOffsetY % 16) != 0) {
                        switch (rem) {
                            case -15:
                                gridOffsetY--;
                                break;
                            case -1:
                            case 1:
                                gridOffsetY -= rem;
                                break;
                            case 15:
                                gridOffsetY++;
                                break;
                            default:
                                break;
                        }
                    }
                    if (deltaY > 0) {
                        scrollStrip(deltaPixelX >= 0 ? 1 : -1);
                        scrollStrip(deltaPixelY >= 0 ? 2 : -2);
                        for (int i = 0; i < tileOffsetsX.length; i++) {
                            bufferGraphics.setClip(-2000, -2000, 4000, 4000);
                            tileGraphics.setClip(-2000, -2000, 4000, 4000);
                            tileGraphics.drawImage(mapBuffer, -tileOffsetsX[i], -tileOffsetsY[i], anchorFlags);
                            bufferGraphics.drawImage(tileBuffer, tileOffsetsX[i], tileOffsetsY[i] + 16, anchorFlags);
                        }
                        deltaY -= 16;
                        if (roomIndexX > 0) {
                            roomIndexX--;
                        }
                        if (roomIndexY > 0) {
                            roomIndexY--;
                        }
                        // Redraws rows roomIndexX - 2 and roomIndexX - 1 across all columns.
                        drawMapRegion(new int[]{0, roomIndexX - 2, 11, roomIndexX - 1});
                    } else {
                        scrollStrip(deltaPixelX >= 0 ? 1 : -1);
                        scrollStrip(deltaPixelY >= 0 ? 2 : -2);
                        for (int i = 0; i < tileOffsetsX.length; i++) {
                            bufferGraphics.setClip(-2000, -2000, 4000, 4000);
                            tileGraphics.setClip(-2000, -2000, 4000, 4000);
                            tileGraphics.drawImage(mapBuffer, -tileOffsetsX[i], -tileOffsetsY[i], anchorFlags);
                            bufferGraphics.drawImage(tileBuffer, tileOffsetsX[i], tileOffsetsY[i] - 16, anchorFlags);
                        }
                        deltaY += 16;
                        if (roomIndexX < mapRows) {
                            roomIndexX++;
                        }
                        if (roomIndexY < mapRows) {
                            roomIndexY++;
                        }
                        // Redraws rows roomIndexY + 1 and roomIndexY + 2 across all columns.
                        drawMapRegion(new int[]{0, roomIndexY + 1, 11, roomIndexY + 2});
                    }
                }
                // The applied position now equals the view.
                targetScrollX = currentViewX;
                targetScrollY = currentViewY;
            }
            // A full redraw is still needed after a new room or new buffers.
            if (mapChanged || !mapReady) {
                refreshViewport();
            }
            return true;
        }
        // No buffers yet, so they are created: the map buffer is the screen plus 16 pixels on each
        // side and tileBuffer one eighth of it, giving 64 blocks; a 128 by 128 screen gets 160 by
        // 160 and 20 by 20.
        releaseAssets(38);
        if (mapBuffer == null) {
            mapBuffer = Image.createImage(screenWidth + 16 + 16, screenHeight + 16 + 16);
            bufferGraphics = mapBuffer.getGraphics();
        }
        tileBuffer = null;
        runGc();
        tileBuffer = Image.createImage(mapBuffer.getWidth() >> 3, mapBuffer.getHeight() >> 3);
        tileGraphics = tileBuffer.getGraphics();
        tileOffsetsX = new int[mapBuffer.getWidth() / tileBuffer.getWidth() * mapBuffer.getHeight() / tileBuffer.getHeight()];
        tileOffsetsY = new int[tileOffsetsX.length];
        mapChanged = true;
        mapReady = false;
        return true;
    }

    /**
     * Moves the view and keeps it inside the map, horizontally 0 to mapWidthPx - screenWidth and
     * vertically -16 to mapHeightPx - screenHeight; with a 192 pixel map and a 128 pixel screen
     * viewX stays within 0 to 64. Returns bit 1 and bit 2 for the axes that were not clamped.
     */
    public byte clampViewport(int directionX, int directionY) {
        byte flags = 0;
        boolean moveX = true;
        boolean moveY = true;
        viewX += directionX;
        viewY += directionY;
        if (viewX + screenWidth > mapWidthPx) {
            viewX = mapWidthPx - screenWidth;
            moveX = false;
        }
        if (viewX < 0) {
            viewX = 0;
            moveX = false;
        }
        if (viewY + screenHeight > mapHeightPx) {
            viewY = mapHeightPx - screenHeight;
            moveY = false;
        }
        if (viewY < -16) {
            viewY = -16;
            moveY = false;
        }
        if (moveX) {
            flags |= 1;
        }
        if (moveY) {
            flags |= 2;
        }
        return flags;
    }

    /**
     * Draws open doors straight onto the screen each frame, with the same frames drawMapRegion
     * uses for codes 42 to 45; 44 also has a frame one cell above.
     */
    public void drawDoors(Graphics graphics) {
        for (int i = 0; i < 4; i++) {
            int topFrame = -1;
            int bottomFrame = -1;
            switch (doorTypes[i]) {
                case 42:
                    bottomFrame = 5;
                    break;
                case 43:
                    bottomFrame = 4;
                    break;
                case 44:
                    bottomFrame = 19;
                    topFrame = 14;
                    break;
                case 45:
                    bottomFrame = 9;
                    break;
                default:
                    break;
            }
            if (doorTypes[i] != 0 && bottomFrame != -1) {
                graphics.setClip(doorCols[i] * 16 + viewOffsetX, doorRows[i] * 16 + viewOffsetY, 16, 16);
                graphics.drawImage(tileFrames[bottomFrame], doorCols[i] * 16 + viewOffsetX, doorRows[i] * 16 + viewOffsetY, anchorFlags);
                if (topFrame != -1) {
                    graphics.setClip(doorCols[i] * 16 + viewOffsetX, doorRows[i] * 16 - 16 + viewOffsetY, 16, 16);
                    graphics.drawImage(tileFrames[topFrame], doorCols[i] * 16 + viewOffsetX, doorRows[i] * 16 - 16 + viewOffsetY, anchorFlags);
                }
            }
        }
    }

    /**
     * True when a 16 pixel square at (x, y) overlaps the screen.
     */
    public boolean isOnScreen(int x, int y) {
        boolean result = false;
        if (x < screenWidth && y < screenHeight) {
            if ((x + 16) > 0 && (y + 16) > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * New target cell between 1 and mapCols - 1 across, and likewise for rows, so row and column 0
     * are never chosen.
     */
    public void randomizeSpriteTarget(int spriteIndex) {
        spriteTargetX[spriteIndex] = (byte) (randomBelow(mapCols - 1) + 1);
        spriteTargetY[spriteIndex] = (byte) (randomBelow(mapRows - 1) + 1);
    }

    /** true when enough time passed since the last move of a sprite (or Garfield for -1) */
    public boolean isReadyToMove(int spriteIndex) {
        // The player uses freezeUntil and a fixed 75 ms; creatures use their own timer and delay.
        long lastMoveAt;
        int delay;
        if (spriteIndex == -1) {
            lastMoveAt = freezeUntil;
            delay = 75;
        } else {
            lastMoveAt = spriteTimers[spriteIndex];
            delay = spriteDelays[spriteIndex];
        }
        // Stamping the time on success makes the next move wait a full delay.
        if ((currentTime - lastMoveAt) > delay) {
            if (spriteIndex == -1) {
                freezeUntil = currentTime;
            } else {
                spriteTimers[spriteIndex] = currentTime;
            }
            return true;
        }
        return false;
    }

    public void updateSprites() {
        // Moves creatures toward their targets, unlike drawScreen, whose call only animates.
        moveSpritesStep(true);
    }

    /**
     * For each creature whose delay has passed: with checkTarget it keeps its direction while that
     * still moves it, otherwise it tries random directions until one does, and reaching the
     * target's row or column picks a new target and skips the move. Without checkTarget it only
     * animates. Then it sets the sheet offset and advances the frame.
     */
    public void moveSpritesStep(boolean checkTarget) {
        random = new Random();
        int direction = 0;
        int frameRow = 0;
        int sheetOffset = 0;
        byte dist = 0;
        for (int spriteIndex = 0; spriteIndex < 4; spriteIndex++) {
            if (spriteTypes[spriteIndex] != 0 && isReadyToMove(spriteIndex)) {
                if (checkTarget) {
                    int totalTargetX = spriteTargetX[spriteIndex] * 16 - spriteX[spriteIndex];
                    int totalTargetY = spriteTargetY[spriteIndex] * 16 - spriteY[spriteIndex];
                    dist = computeMoveDistance(spriteIndex, spriteDirections[spriteIndex]);
                    if (dist > 0) {
                        direction = spriteDirections[spriteIndex];
                    } else {
                        // Keeps drawing directions 1 to 4 until computeMoveDistance allows a move,
                        // or until all four have been drawn and none does.
                        int tried = 0;
                        while (dist <= 0 && tried != 15) {
                            direction = randomBelow(4) + 1;
                            tried |= 1 << direction - 1;
                            dist = computeMoveDistance(spriteIndex, direction);
                        }
                    }
                    if (dist <= 0 || totalTargetX == 0 || totalTargetY == 0) {
                        randomizeSpriteTarget(spriteIndex);
                        direction = 0;
                    }
                } else {
                    direction = 0;
                }
                spriteDirections[spriteIndex] = (byte) direction;
                switch (direction) {
                    case 1:
                        frameRow = 0;
                        spriteX[spriteIndex] -= dist;
                        break;
                    case 2:
                        frameRow = 0;
                        spriteX[spriteIndex] += dist;
                        break;
                    case 3:
                        frameRow = 2;
                        spriteY[spriteIndex] -= dist;
                        break;
                    case 4:
                        frameRow = 3;
                        spriteY[spriteIndex] += dist;
                        break;
                    default:
                        break;
                }
                switch (spriteTypes[spriteIndex]) {
                    case 1:
                        // Offsets are packed as x << 8 plus y: the offsets (48, 16) of type
                        // 4 give 12304, which drawCreature unpacks again.
                        sheetOffset = (type1FrameOffsets[0][0] << 8) + type1FrameOffsets[0][1];
                        break;
                    case 2:
                        sheetOffset = (type2FrameOffsets[0][0] << 8) + type2FrameOffsets[0][1];
                        break;
                    case 3:
                        sheetOffset = (type3FrameOffsets[0][0] << 8) + type3FrameOffsets[0][1];
                        break;
                    case 4:
                        sheetOffset = (type4FrameOffsets[0][0] << 8) + type4FrameOffsets[0][1];
                        break;
                    case 5:
                        sheetOffset = (type5FrameOffsets[0][0] << 8) + type5FrameOffsets[0][1];
                        break;
                    case 6:
                        sheetOffset = (type6FrameOffsets[frameRow][0] << 8) + type6FrameOffsets[frameRow][1];
                        break;
                    case 7:
                        sheetOffset = (type7FrameOffsets[frameRow][0] << 8) + type7FrameOffsets[frameRow][1];
                        break;
                    case 8:
                        sheetOffset = (type8FrameOffsets[frameRow][0] << 8) + type8FrameOffsets[frameRow][1];
                        break;
                    default:
                        break;
                }
                if (direction != 0 || !checkTarget) {
                    spriteFrame[spriteIndex]++;
                }
                // Wraps the frame: with 3 frames it runs 0, 1, 2, 0.
                if (spriteFrame[spriteIndex] % spriteFrames[spriteIndex] == 0) {
                    spriteFrame[spriteIndex] = 0;
                }
                spriteDrawOffset[spriteIndex] = sheetOffset;
            }
        }
    }

    /**
     * Draws the score at the bottom left and the lives at the bottom right from 10 pixel digit
     * cells, each shown through its own clip by shifting the sheet left by 10 pixels per digit
     * value. It clamps a negative score or negative lives to 0 in the fields themselves.
     */
    public void drawHud(Graphics graphics) {
        statusDirty = false;
        if (score < 0) {
            score = 0;
        }
        if (lives < 0) {
            lives = 0;
        }
        int x = 0;
        String scoreString = Integer.toString(score);
        String livesString = Integer.toString(lives);
        x += 10;
        graphics.setClip(10, screenHeight - 16, 10, 16);
        graphics.drawImage(digitSheet, 0, screenHeight - 16, anchorFlags);
        // One cell per decimal digit, moving 10 pixels right each time.
        for (int i = 0; i < scoreString.length(); i++) {
            graphics.setClip(x + 10 + 10, screenHeight - 16, 10, 16);
            graphics.drawImage(digitSheet, x - 2 - Integer.parseInt("" + scoreString.charAt(i)) % (digitSheet.getWidth() / 10) * 10, screenHeight - 16, anchorFlags);
            x += 10;
        }
        int livesX = screenWidth - 40;
        graphics.setClip(livesX, screenHeight - 16, 10, 16);
        graphics.drawImage(digitSheet, livesX, screenHeight - 16, anchorFlags);
        for (int i = 0; i < livesString.length(); i++) {
            graphics.setClip(livesX + 20, screenHeight - 16, 10, 16);
            graphics.drawImage(digitSheet, livesX - 2 - Integer.parseInt("" + livesString.charAt(i)) % (digitSheet.getWidth() / 10) * 10, screenHeight - 16, anchorFlags);
            livesX += 10;
        }
    }

    /**
     * Builds menuLabels and menuActions, whose actions are the states run enters. Main menu:
     * Continue when a save exists with no final score recorded or a game is running, Restart when
     * a game runs with lives left, then New game, Settings, Web score (with a save), Instructions,
     * About and Exit. Settings holds only the vibration toggle.
     */
    public void buildMenu() {
        String[] labels = new String[12];
        byte[] actions = new byte[12];
        int index = 0;
        // The state that built the menu; the instructions panel returns to it.
        previousState = screenState;
        if (mainMenuMode) {
            if (hasSave && !scoreRecorded || gameRunning) {
                labels[index] = "Continue";
                actions[index] = 12;
                index++;
            }
            if (gameRunning && lives > 0) {
                labels[index] = "Restart";
                actions[index] = 35;
                index++;
            }
            labels[index] = "New game";
            actions[index] = 11;
            index++;
            labels[index] = "Settings";
            actions[index] = 33;
            index++;
            if (hasSave) {
                labels[index] = "Web score";
                actions[index] = 20;
                index++;
            }
            labels[index] = "Instructions";
            actions[index] = 23;
            index++;
            labels[index] = "About";
            actions[index] = 24;
            index++;
            labels[index] = "Exit";
            actions[index] = 3;
            index++;
        } else if (vibraAllowed) {
            if (vibraOn) {
                labels[index] = "Vibra off";
                actions[index] = 19;
                index++;
            } else {
                labels[index] = "Vibra on";
                actions[index] = 18;
                index++;
            }
        }
        menuLabels = new String[index];
        menuActions = new byte[index];
        System.arraycopy(labels, 0, menuLabels, 0, index);
        System.arraycopy(actions, 0, menuActions, 0, index);
    }

    /**
     * The first creature in a room has type levelNumber; later ones get a random type from 1 to
     * levelNumber.
     */
    public boolean spawnSprite() {
        random = new Random();
        byte type;
        if (bigCreatureSpawned) {
            type = (byte) (randomBelow(levelNumber) + 1);
        } else {
            type = levelNumber;
            bigCreatureSpawned = true;
        }
        return spawnSpriteOfType(type);
    }

    /**
     * Fills the first free slot with a creature on a random empty cell (code 0) and returns true,
     * or returns false when all four slots are in use. The search starts at cell (0, 0).
     */
    public boolean spawnSpriteOfType(byte type) {
        int col = 0;
        int row = 0;
        int size = 0;
        int frames = 0;
        int delay = 0;
        int stepX = 0;
        int stepY = 0;
        random = new Random();
        for (int i = 0; i < 4; i++) {
            if (spriteTypes[i] == 0) {
                while (mapGrid[col][row] != 0) {
                    col = randomBelow(mapCols);
                    row = randomBelow(mapRows);
                }
                spriteTypes[i] = type;
                // Only one creature of type 7 or 8 may be alive, so a second becomes type 1; types
                // 6 to 8 fall back to other types when their sheet is not loaded.
                if ((type7Alive && spriteTypes[i] == 7) || (type8Alive && spriteTypes[i] == 8)) {
                    spriteTypes[i] = 1;
                }
                if (spriteTypes[i] == 8 && springSheet == null) {
                    spriteTypes[i] = 2;
                } else if (spriteTypes[i] == 7 && hammerSheet == null) {
                    spriteTypes[i] = 4;
                } else if (spriteTypes[i] == 6 && trapSheet == null) {
                    spriteTypes[i] = 3;
                }
                // size holds width in the high byte and height in the low byte
                switch (spriteTypes[i]) {
                    case 1:
                        size = 4112;
                        frames = 3;
                        stepX = 3;
                        stepY = 2;
                        delay = 25;
                        break;
                    case 2:
                        size = 4112;
                        frames = 3;
                        stepX = 2;
                        stepY = 3;
                        delay = 40;
                        break;
                    case 3:
                        size = 4112;
                        frames = 3;
                        stepX = 2;
                        stepY = 2;
                        delay = 50;
                        break;
                    case 4:
                        size = 4112;
                        frames = 3;
                        stepX = 2;
                        stepY = 2;
                        delay = 70;
                        break;
                    case 5:
                        size = 4112;
                        frames = 2;
                        stepX = 1;
                        stepY = 1;
                        delay = 75;
                        break;
                    case 6:
                        size = 3603;
                        frames = 4;
                        stepX = 3;
                        stepY = 3;
                        delay = 50;
                        break;
                    case 7:
                        size = 3858;
                        frames = 4;
                        stepX = 3;
                        stepY = 3;
                        delay = 50;
                        type7Alive = true;
                        break;
                    case 8:
                        size = 4384;
                        frames = 4;
                        stepX = 5;
                        stepY = 3;
                        delay = 60;
                        type8Alive = true;
                        break;
                    default:
                        break;
                }
                // Unpacks size: 3603 gives width 14 and height 19, 4112 gives 16 by 16.
                spriteHeight[i] = size & 0xff;
                spriteWidth[i] = size >> 8;
                spriteFrames[i] = frames;
                spriteX[i] = col * 16;
                spriteY[i] = row * 16 - spriteHeight[i] + 16;
                spriteStepX[i] = (byte) stepX;
                spriteStepY[i] = (byte) stepY;
                spriteDelays[i] = delay;
                randomizeSpriteTarget(i);
                spriteCount++;
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the current screen with a form naming the exception's class, text and message and
     * the place it happened.
     */
    public void showError(Exception ex, String tag) {
        String detail = "";
        Form errorForm = new Form("ERROR");
        if (ex != null) {
            detail = "class: " + ex.getClass().getName() + "\nstring: " + ex.toString() + "\nmessage: " + ex.getMessage();
        }
        errorForm.append(detail + "\nwhere: " + tag);
        display.setCurrent(errorForm);
    }

    /**
     * Waits on this object's monitor, so a notify would end the sleep early; every exception is
     * swallowed.
     */
    public void sleepFor(long millis, boolean preserveInterrupt) {
        try {
            synchronized (this) {
                wait(millis);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws creature spriteIndex clipped to its size: types 6, 7 and 8 from their own sheets
     * through DirectGraphics, mirrored when moving left, the rest from the creature sheet. The
     * sheet is shifted by the packed offset and by frame times width.
     */
    public void drawCreature(Graphics graphics, int spriteIndex) {
        int screenX = spriteX[spriteIndex] + viewOffsetX;
        int screenY = spriteY[spriteIndex] + viewOffsetY;
        Image sheet;
        boolean direct;
        switch (spriteTypes[spriteIndex]) {
            case 6:
                sheet = trapSheet;
                direct = true;
                break;
            case 7:
                sheet = hammerSheet;
                direct = true;
                break;
            case 8:
                sheet = springSheet;
                direct = true;
                break;
            default:
                sheet = ghostSheet;
                direct = false;
                break;
        }
        saveClip(graphics);
        graphics.setClip(screenX, screenY, spriteWidth[spriteIndex], spriteHeight[spriteIndex]);
        if (direct) {
            DirectUtils.getDirectGraphics(graphics).drawImage(sheet, screenX - (spriteDrawOffset[spriteIndex] >> 8) - spriteFrame[spriteIndex] * spriteWidth[spriteIndex],
                    screenY - (spriteDrawOffset[spriteIndex] & 0xff), anchorFlags, spriteDirections[spriteIndex] == 1 ? DirectGraphics.FLIP_HORIZONTAL : 0);
        } else {
            graphics.drawImage(sheet, screenX - (spriteDrawOffset[spriteIndex] >> 8) - spriteFrame[spriteIndex] * spriteWidth[spriteIndex],
                    screenY - (spriteDrawOffset[spriteIndex] & 0xff), anchorFlags);
        }
        restoreClip(graphics);
    }

    /**
     * Draws frame index of a sheet of 16 pixel cells laid out row by row: on a 64 pixel wide sheet
     * index 13 is column 1, row 3, so the sheet is shifted by 16 and 48. A null sheet draws
     * nothing.
     */
    public void drawTile(Graphics graphics, Image source, int index, int x, int y) {
        if (source == null) {
            return;
        }
        saveClip(graphics);
        graphics.setClip(x, y, 16, 16);
        graphics.drawImage(source, x - index % (source.getWidth() / 16) * 16, y - index / (source.getWidth() / 16) * 16, anchorFlags);
        restoreClip(graphics);
    }

    /**
     * Keeps one clip rectangle, which restoreClip puts back.
     */
    public void saveClip(Graphics graphics) {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }

    public void restoreClip(Graphics graphics) {
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /** reads the resource offset table at the start of data.bin */
    public void openDataStream() {
        // The table is 20 little-endian four-byte values, so the bytes 0x50 0 0 0 give 80. After
        // it the stream sits at byte 80, which streamPosition records.
        try {
            dataStream = getClass().getResourceAsStream("/data.bin");
            byte[] data = new byte[4];
            resourceOffsets = new int[20];
            for (int i = 0; i <= 19; i++) {
                new DataInputStream(dataStream).readFully(data);
                resourceOffsets[i] = (data[0] & 255);
                resourceOffsets[i] |= (data[1] & 255) << 8;
                resourceOffsets[i] |= (data[2] & 255) << 16;
                resourceOffsets[i] |= (data[3] & 255) << 24;
            }
            streamPosition = resourceOffsets.length << 2;
        } catch (Exception e) {
        }
    }

    /**
     * Drops the stream and the table and marks the position unknown, so the next readResource
     * opens the stream again.
     */
    public void closeDataStream() {
        try {
            dataStream.close();
            dataStream = null;
            resourceOffsets = null;
            streamPosition = -1;
        } catch (Exception e) {
        }
    }

    public void runGc() {
        System.gc();
        System.gc();
    }

    /**
     * Returns the image for a message id. The same non-null id as last time returns levelImage
     * unchanged, -1 returns the map buffer, which may still be null, and other ids are decoded
     * from their resource, giving null when that fails.
     */
    public Image loadLevelImage(Image currentImage, int imageId) {
        if (currentImage != null && imageId == lastImageId && imageId != -1) {
            lastImageId = imageId;
            return levelImage;
        }
        lastImageId = imageId;
        if (imageId == -1) {
            if (mapBuffer == null) {
                try {
                    initGameLayout();
                } catch (Exception e) {
                }
            }
            return mapBuffer;
        }
        Image decoded = null;
        try {
            runGc();
            byte[] bytes = readResource(imageId);
            decoded = Image.createImage(bytes, 0, bytes.length);
            bytes = null;
        } catch (Exception e) {
        }
        runGc();
        return decoded;
    }

    /**
     * Returns the bytes of resource resourceIndex, from table entry i up to entry i + 1, so valid
     * indexes run from 0 to 18. A stream opened here is closed again before returning. On failure
     * an error form is shown and null is returned.
     */
    public synchronized byte[] readResource(int resourceIndex) {
        boolean shouldClose = false;
        byte[] bytes = null;
        try {
            if (dataStream == null || streamPosition == -1) {
                openDataStream();
                shouldClose = true;
            }
            int startOffset = resourceOffsets[resourceIndex];
            int endOffset = resourceOffsets[resourceIndex + 1];
            // The stream only moves forward, so a resource before the current position needs a
            // fresh stream.
            if (startOffset < streamPosition) {
                closeDataStream();
                openDataStream();
            }
            // skipBytes and readFully go on where a single skip or read stops short.
            DataInputStream input = new DataInputStream(dataStream);
            input.skipBytes(startOffset - streamPosition);
            bytes = new byte[endOffset - startOffset];
            input.readFully(bytes);
            streamPosition = endOffset;
            if (shouldClose) {
                closeDataStream();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError(e, "loadFile: " + resourceIndex);
        }
        return bytes;
    }

    /**
     * Cuts a sheet into square tiles, row by row. shift becomes the power of two of tileSize (4
     * for 16), so a 64 by 48 sheet gives 4 x 3 = 12 tiles. Returns null when the resource cannot
     * be decoded.
     */
    public Image[] splitTiles(int resourceIndex, int tileSize) {
        Image image;
        int shift;
        try {
            byte[] bytes = readResource(resourceIndex);
            image = Image.createImage(bytes, 0, bytes.length);
            shift = 0;
        } catch (Exception e) {
            return null;
        }
        while (shift < 9 && (tileSize >> shift) != 1) {
            shift++;
        }
        int sheetWidth = image.getWidth();
        Image[] result = new Image[(sheetWidth >> shift) * (image.getHeight() >> shift)];
        int x = 0;
        int y = 0;
        for (int i = 0; i < result.length; i++) {
            Image tile = Image.createImage(tileSize, tileSize);
            tile.getGraphics().drawImage(image, -x, -y, anchorFlags);
            result[i] = tile;
            x += tileSize;
            if (x >= sheetWidth) {
                x = 0;
                y += tileSize;
            }
        }
        return result;
    }

    /** builds all rooms of the house from randomly chosen 4x4 templates */
    public void loadLevelData() {
        // Runs once per new game.
        if (!needsLevelInit) {
            return;
        }
        needsLevelInit = false;
        int fridgePlaced = 0;
        byte[] rawData = readResource(5);
        byte[][][][] data = new byte[9][][][];
        int expectCount = 0;
        byte kind = -1;
        byte variant = 0;
        byte col = 0;
        byte row = 0;
        // Resource 5 format: -1 starts the next block kind and is followed by its variant count,
        // -2 starts the next variant, and other bytes fill 4x4 cells row by row. So -1, 2, 16
        // cells, -2, 16 cells gives kind 0 with two variants. Kind w supplies the templates for
        // block position w.
        for (int i = 0; i < rawData.length; i++) {
            if (expectCount != 0) {
                expectCount = 0;
                data[kind] = new byte[rawData[i]][4][4];
            } else {
                if (col == 4) {
                    col = 0;
                    row++;
                }
                if (rawData[i] == -2) {
                    row = 0;
                    col = 0;
                    variant++;
                } else if (rawData[i] == -1) {
                    row = 0;
                    col = 0;
                    variant = 0;
                    kind++;
                    expectCount = 1;
                } else {
                    data[kind][variant][row][col] = rawData[i];
                    col++;
                }
            }
        }
        rawData = null;
        tileCount = 0;
        loadStep = 0;
        // One step per room plus one at the end, for the loading bar.
        loadTotal = levelTiles.length + 1;
        repaint();
        serviceRepaints();
        for (int i = 0; i < levelTiles.length; i++) {
            loadStep++;
            repaint();
            serviceRepaints();
            solidCounts[i] = 0;
            objectCounts[i] = 0;
            // A restored save keeps its room types and cleared flags.
            if (!restoredFlag) {
                roomTypes[i] = (byte) (randomBelow(4) + 1);
                roomCleared[i] = false;
            }
            for (int w = 0; w < levelTiles[i].length; w++) {
                // Each block position picks one of its own variants at random.
                int chosen = randomBelow(data[w].length);
                for (int lj = 0; lj < levelTiles[i][w].length; lj++) {
                    for (int kj = 0; kj < levelTiles[i][w][lj].length; kj++) {
                        switch (data[w][chosen][lj][kj]) {
                            // Only the first 40 in the whole house is kept and later ones become
                            // 1; a 41 stays only until that first 40 and becomes 2 afterwards.
                            case 40:
                                solidCounts[i]++;
                                if (fridgePlaced != 0) {
                                    levelTiles[i][w][lj][kj] = 1;
                                    break;
                                }
                                levelTiles[i][w][lj][kj] = 40;
                                fridgePlaced = 1;
                                break;
                            case 41:
                                solidCounts[i]++;
                                if (fridgePlaced != 0) {
                                    levelTiles[i][w][lj][kj] = 2;
                                    break;
                                }
                                levelTiles[i][w][lj][kj] = 41;
                                break;
                            case 64:
                            case 65:
                            case 66:
                                objectCounts[i]++;
                                levelTiles[i][w][lj][kj] = data[w][chosen][lj][kj];
                                break;
                            default:
                                levelTiles[i][w][lj][kj] = data[w][chosen][lj][kj];
                                if (levelTiles[i][w][lj][kj] != 0) {
                                    solidCounts[i]++;
                                }
                                break;
                        }
                    }
                }
            }
        }
        // Doors are written last, over the template cells.
        placeDoors();
        loadStep++;
        repaint();
        serviceRepaints();
    }

    /** places the doors between neighbouring rooms of the 3x3 house */
    public void placeDoors() {
        // row is the room's row (0 to 2) and i % 3 its column.
        int row = -1;
        for (int i = 0; i < levelTiles.length; i++) {
            int column = i % 3;
            if (column == 0) {
                row++;
            }
            switch (column) {
                case 0:
                    // Door places by block: right (43) in block 2, row 1, column 3, which is cell
                    // (11, 1); left (42) in block 0, row 1, column 0, cell (0, 1); up (44) in
                    // block 0, row 0, column 3, cell (3, 0); down (45) in block 7, row 3, column
                    // 2, cell (6, 11). Rooms on the edge get no door toward the outside.
                    levelTiles[i][2][1][3] = 43;
                    if (row != 2) {
                        levelTiles[i][7][3][2] = 45;
                    }
                    if (row != 0) {
                        levelTiles[i][0][0][3] = 44;
                    }
                    break;
                case 2:
                    levelTiles[i][0][1][0] = 42;
                    if (row != 2) {
                        levelTiles[i][7][3][2] = 45;
                    }
                    if (row != 0) {
                        levelTiles[i][0][0][3] = 44;
                    }
                    break;
                default:
                    levelTiles[i][0][1][0] = 42;
                    levelTiles[i][2][1][3] = 43;
                    if (row != 2) {
                        levelTiles[i][7][3][2] = 45;
                    }
                    if (row != 0) {
                        levelTiles[i][0][0][3] = 44;
                    }
                    break;
            }
        }
    }

    /**
     * Turns room roomIndex into the live room: resets counters, loads the tile sheet for its type,
     * allocates the per-room arrays, fills mapGrid, items, doors and exit from levelTiles, then
     * places the player at cell (1, 1).
     */
    public void startLevel(byte roomIndex) {
        releaseAssets(54);
        if (firstLoad) {
            firstLoad = false;
            resetPlayer();
        }
        int cell = 0;
        int door = 0;
        byte currentX = -4;
        byte currentY = 0;
        levelTicks = 0;
        tileCount = 0;
        gameMode = 0;
        mapReady = false;
        // Restart costs a life.
        if (restartFlag) {
            lives--;
        }
        livesAtStart = lives;
        scoreAtStart = score;
        levelStartTime = currentTime;
        playerIndex = roomIndex;
        tileSet = roomTypes[roomIndex];
        randomTurnUsed = false;
        bigCreatureSpawned = false;
        hasExit = false;
        boxCount = 0;
        spriteCount = 0;
        // Array sizes come from the counts loadLevelData made for this room.
        objectCount = objectCounts[roomIndex];
        cellCount = solidCounts[roomIndex];
        // levelNumber goes up only on a fresh entry into an uncleared room, and no further than 8.
        if (!roomCleared[roomIndex] && levelNumber < 8 && !restartFlag && !restoredFlag) {
            levelNumber++;
        }
        restartFlag = false;
        restoredFlag = false;
        int resource;
        // Tile sheet resource by room type: 1 uses 16, 2 uses 15, 4 uses 13, and 3 uses 14.
        switch (tileSet) {
            case 1:
                resource = 16;
                break;
            case 2:
                resource = 15;
                break;
            case 4:
                resource = 13;
                break;
            default:
                resource = 14;
                break;
        }
        byte[] rawData = readResource(resource);
        tileSheet = Image.createImage(rawData, 0, rawData.length);
        rawData = null;
        mapCols = 12;
        mapRows = 12;
        mapWidthPx = mapCols * 16;
        mapHeightPx = mapRows * 16;
        boxCols = new byte[objectCount];
        boxRows = new byte[objectCount];
        boxTypes = new byte[objectCount];
        boxPushed = new boolean[objectCount];
        boxKinds = new byte[objectCount];
        boxTargetCols = new byte[objectCount];
        boxTargetRows = new byte[objectCount];
        boxMoveKinds = new byte[objectCount];
        boxFacings = new byte[objectCount];
        boxOnTarget = new boolean[objectCount];
        boxWasOff = new boolean[objectCount];
        boxLocked = new boolean[objectCount];
        cellCols = new byte[cellCount];
        cellRows = new byte[cellCount];
        cellValues = new byte[cellCount];
        mapGrid = new int[mapCols][mapRows];
        for (int x = 0; x < mapCols; x++) {
            for (int y = 0; y < mapRows; y++) {
                mapGrid[x][y] = 0;
            }
        }
        for (int x = 0; x < objectCount; x++) {
            boxMoveKinds[x] = 0;
            boxTypes[x] = 0;
        }
        for (int x = 0; x < 4; x++) {
            spriteTypes[x] = 0;
        }
        for (int x = 0; x < cellCount; x++) {
            cellValues[x] = 0;
        }
        for (int x = 0; x < 4; x++) {
            doorTypes[x] = 0;
        }
        random = new Random();
        int bonusPlaced = 0;
        // Blocks are placed three per row: block 0 at (0, 0), 1 at (4, 0), 2 at (8, 0), 3 at (0,
        // 4) and so on; currentX starts at -4 so the first increment gives 0.
        for (int q = 0; q < levelTiles[playerIndex].length; q++) {
            currentX += 4;
            if (currentX == 12) {
                currentX = 0;
                currentY += 4;
            }
            for (int w = 0; w < levelTiles[q][0].length; w++) {
                for (int e = 0; e < levelTiles[q][w][0].length; e++) {
                    switch (levelTiles[playerIndex][q][w][e]) {
                        case 0:
                            break;
                        case 42:
                        case 43:
                        case 44:
                        case 45:
                            // Doors start closed: their code minus 10 (32 to 35) goes into mapGrid
                            // and blocks the player until openDoors writes the open code.
                            cellValues[cell] = (byte) (levelTiles[playerIndex][q][w][e] - 10);
                            cellCols[cell] = (byte) (e + currentX);
                            cellRows[cell] = (byte) (w + currentY);
                            mapGrid[cellCols[cell]][cellRows[cell]] = cellValues[cell];
                            doorCols[door] = (byte) (e + currentX);
                            doorRows[door] = (byte) (w + currentY);
                            doorTypes[door] = levelTiles[playerIndex][q][w][e];
                            doorIndexes[door] = cell;
                            door++;
                            cell++;
                            break;
                        case 64:
                        case 65:
                        case 66:
                        case 67:
                        case 68:
                        case 69:
                        case 70:
                        case 71:
                        case 72:
                        case 73:
                        case 74:
                        case 75:
                        case 76:
                        case 77:
                        case 78:
                            // boxKinds keeps the template code (64 to 66), which later chooses the
                            // arrow's turn rule.
                            boxKinds[tileCount] = levelTiles[playerIndex][q][w][e];
                            // In a cleared room every item becomes 78, worth nothing. Otherwise
                            // one in ten becomes a random type from 67 to 77, with at most one 76
                            // per room, and the rest become 75.
                            if (roomCleared[roomIndex]) {
                                mapGrid[e + currentX][w + currentY] = 78;
                            } else if (randomBelow(10) == 0) {
                                mapGrid[e + currentX][w + currentY] = (byte) (64 + randomBelow(11) + 3);
                                if (mapGrid[e + currentX][w + currentY] == 76) {
                                    if (bonusPlaced != 0) {
                                        mapGrid[e + currentX][w + currentY] = 75;
                                    } else {
                                        bonusPlaced = 1;
                                    }
                                }
                            } else {
                                mapGrid[e + currentX][w + currentY] = 75;
                            }
                            boxCols[tileCount] = (byte) (e + currentX);
                            boxRows[tileCount] = (byte) (w + currentY);
                            boxTypes[tileCount] = (byte) mapGrid[e + currentX][w + currentY];
                            tileCount++;
                            break;
                        default:
                            cellValues[cell] = levelTiles[playerIndex][q][w][e];
                            // Code 40 marks the exit cell.
                            if (cellValues[cell] == 40) {
                                exitX = (byte) (e + currentX);
                                exitY = (byte) (w + currentY);
                                hasExit = true;
                            }
                            cellCols[cell] = (byte) (e + currentX);
                            cellRows[cell] = (byte) (w + currentY);
                            mapGrid[cellCols[cell]][cellRows[cell]] = cellValues[cell];
                            cell++;
                            break;
                    }
                }
            }
        }
        random = new Random();
        switch (lastDirection) {
            default:
                playerX = 1;
                playerY = 1;
                playerX *= 16;
                // Player at cell (1, 1): x 16 and y 16 - 20 + 16 = 12, so the 20 pixel sprite ends
                // at the bottom of the cell. The view and scroll counters are reset and mapChanged
                // forces a full redraw.
                playerY = playerY * 16 - 20 + 16;
                roomCountY = 0;
                roomCountX = screenWidth / 16 - 1;
                roomIndexX = 0;
                roomIndexY = screenHeight / 16 - 1;
                viewX = 0;
                viewY = 0;
                targetScrollY = 0;
                targetScrollX = 0;
                ticksA = 0;
                ticksB = 0;
                deltaY = 0;
                deltaX = 0;
                gridOffsetY = 0;
                gridOffsetX = 0;
                viewOffsetY = 0;
                viewOffsetX = 0;
                moving = false;
                moveDirection = 0;
                turnDirection = 0;
                mapChanged = true;
                break;
        }
    }

    /**
     * Uniform integer in [0, n): the random int read as unsigned, times n, keeping the top 32
     * bits. An unsigned value of 2^31 with n 4 gives 2; n 0 gives 0.
     */
    public static int randomBelow(int n) {
        return (int) (((random.nextInt() & 0xffffffffL) * n) >> 32);
    }

    /**
     * Reads the settings store: byte 1 of record 1 is the vibration flag (0 means off), record 2
     * is playSeconds, record 3 the nickname when longer than 2 bytes, record 4 playerId; a missing
     * or short record leaves the default. Then checks the save store, where a record 1 of at least
     * 2 bytes means a save exists.
     */
    public void loadPreferences() {
        try {
            RecordStore store = RecordStore.openRecordStore("GarfHousePrefs", true);
            byte[] data = new byte[2];
            data[0] = -1;
            data[1] = -1;
            vibraOn = true;
            try {
                if (store.getRecord(1)[1] == 0) {
                    vibraOn = false;
                }
            } catch (Exception e) {
            }
            try {
                if (store.getRecordSize(2) > 1) {
                    data = store.getRecord(2);
                    playSeconds = data[0] & 255;
                    playSeconds |= (data[1] & 255) << 8;
                    playSeconds |= (data[2] & 255) << 16;
                    playSeconds |= (data[3] & 255) << 24;
                }
            } catch (Exception e) {
            }
            nickname = null;
            try {
                if (store.getRecordSize(3) > 2) {
                    data = store.getRecord(3);
                    nickname = new String(data);
                }
            } catch (Exception e) {
                nickname = null;
            }
            playerId = -1;
            try {
                if (store.getRecordSize(4) > 1) {
                    data = store.getRecord(4);
                    playerId = data[0] & 255;
                    playerId |= (data[1] & 255) << 8;
                    playerId |= (data[2] & 255) << 16;
                    playerId |= (data[3] & 255) << 24;
                }
            } catch (Exception e) {
                playerId = -1;
            }
            closeStore(store);
        } catch (Exception e) {
            showError(e, "loadPrefs");
        }
        try {
            RecordStore store = RecordStore.openRecordStore("GarfHouseSave", true);
            hasSave = true;
            int recordSize = 0;
            try {
                if (store.getRecordSize(1) < 2) {
                    hasSave = false;
                } else {
                    recordSize = store.getRecordSize(1);
                }
            } catch (Exception e) {
                hasSave = false;
            }
            try {
                // A save needs 25 bytes; when the existing record plus the free space is less, a
                // warning is shown whose OK quits (state 3).
                if ((recordSize + store.getSizeAvailable()) < 25) {
                    closeStore(store);
                    showWarning("Not Enough Memory", "Not enough game save memory. Please free some memory and try again.", 3, 41);
                }
            } catch (Exception e) {
                showError(e, "spaceChecking");
            }
            closeStore(store);
        } catch (Exception e) {
            showError(e, "initializeLoad");
        }
    }

    /**
     * Recreates the settings store so the records get ids 1 to 4 again: vibration flag, playSeconds
     * little-endian, nickname bytes or a single placeholder byte, then playerId.
     */
    public synchronized void savePreferences() {
        try {
            RecordStore store = RecordStore.openRecordStore("GarfHousePrefs", true);
            if (store.getNumRecords() > 0) {
                closeStore(store);
                RecordStore.deleteRecordStore("GarfHousePrefs");
                store = RecordStore.openRecordStore("GarfHousePrefs", true);
            }
            byte[] vibraRecord = new byte[2];
            vibraRecord[0] = 0;
            vibraRecord[1] = vibraOn ? (byte) 1 : (byte) 0;
            store.addRecord(vibraRecord, 0, 2);
            byte[] scoreRecord = new byte[4];
            scoreRecord[0] = (byte) (playSeconds & 255);
            scoreRecord[1] = (byte) ((playSeconds >> 8) & 255);
            scoreRecord[2] = (byte) ((playSeconds >> 16) & 255);
            scoreRecord[3] = (byte) ((playSeconds >> 24) & 255);
            store.addRecord(scoreRecord, 0, 4);
            if (nickname != null) {
                // The byte count is the character count, which matches for the ASCII names
                // isValidNickname accepts.
                store.addRecord(nickname.getBytes(), 0, nickname.length());
            } else {
                // The one-byte placeholder keeps playerId at record 4; loadPreferences treats a
                // record of 2 bytes or less as no nickname.
                store.addRecord(scoreRecord, 0, 1);
            }
            byte[] idRecord = new byte[4];
            idRecord[0] = (byte) (playerId & 255);
            idRecord[1] = (byte) ((playerId >> 8) & 255);
            idRecord[2] = (byte) ((playerId >> 16) & 255);
            idRecord[3] = (byte) ((playerId >> 24) & 255);
            store.addRecord(idRecord, 0, 4);
            closeStore(store);
        } catch (Exception e) {
            showError(e, "savePrefs");
        }
    }

    /**
     * Writes the 25 byte save: lives, score as four little-endian bytes, room index, levelNumber,
     * nine cleared flags at bytes 7 to 15 and nine room types at bytes 16 to 24. The store is
     * recreated so the record always gets id 1, and the settings are saved as well.
     */
    public void saveGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("GarfHouseSave", true);
            if (store.getNumRecords() > 0) {
                closeStore(store);
                RecordStore.deleteRecordStore("GarfHouseSave");
                store = RecordStore.openRecordStore("GarfHouseSave", true);
            }
            // With lives below 0 or no game running, gameRunning and hasSave are cleared before
            // writing; hasSave is set again once the write succeeds.
            if (lives < 0 || !gameRunning) {
                gameRunning = false;
                hasSave = false;
            }
            byte[] saveRecord = new byte[25];
            int index = -1;
            index++;
            saveRecord[index] = (byte) lives;
            index++;
            saveRecord[index] = (byte) (score & 255);
            index++;
            saveRecord[index] = (byte) ((score >> 8) & 255);
            index++;
            saveRecord[index] = (byte) ((score >> 16) & 255);
            index++;
            saveRecord[index] = (byte) ((score >> 24) & 255);
            index++;
            saveRecord[index] = (byte) playerIndex;
            index++;
            saveRecord[index] = levelNumber;
            for (int i = 0; i < levelTiles.length; i++) {
                saveRecord[++index] = roomCleared[i] ? (byte) 1 : (byte) 0;
                saveRecord[index + levelTiles.length] = roomTypes[i];
            }
            // index is 15 after the loop, so 15 + 9 + 1 = 25 bytes are stored.
            store.addRecord(saveRecord, 0, index + levelTiles.length + 1);
            closeStore(store);
            hasSave = true;
            savePreferences();
        } catch (Exception e) {
            showError(e, "saveGame");
        }
    }

    /**
     * Reads record 1 in the layout saveGame writes and marks the state as restored, so
     * loadLevelData and startLevel keep it. Errors are only printed and may leave the fields
     * partly set.
     */
    public void loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("GarfHouseSave", true);
            byte[] saveRecord = store.getRecord(1);
            int index = -1;
            index++;
            lives = saveRecord[index];
            index++;
            score = saveRecord[index] & 255;
            index++;
            score |= (saveRecord[index] & 255) << 8;
            index++;
            score |= (saveRecord[index] & 255) << 16;
            index++;
            score |= (saveRecord[index] & 255) << 24;
            index++;
            playerIndex = saveRecord[index];
            index++;
            levelNumber = saveRecord[index];
            for (int i = 0; i < levelTiles.length; i++) {
                roomCleared[i] = saveRecord[++index] == 1;
                roomTypes[i] = saveRecord[index + levelTiles.length];
            }
            restoredFlag = true;
            firstLoad = false;
            closeStore(store);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** closes the store as many times as it was opened */
    public void closeStore(RecordStore store) {
        // The loop stops only when the store reports that it is no longer open; other exceptions
        // are swallowed and the close is tried again.
        boolean stopFlag = false;
        while (!stopFlag) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                stopFlag = true;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Vibrates only when vibration is allowed and switched on; exceptions from the device call are
     * ignored.
     */
    public final void vibrate(int time, int distance) {
        try {
            if (vibraAllowed && vibraOn) {
                DeviceControl.startVibra(time, distance);
            }
        } catch (Exception e) {
        }
    }

    public void stopVibrate() {
        if (vibraAllowed && vibraOn) {
            DeviceControl.stopVibra();
        }
    }
}
