/*
 * Runs a side-scrolling platform game on one GameCanvas. A frame thread calls paintScreen once per
 * frame, which reads the key queues and first steps through startup loading of sounds, image
 * sheets and text blocks behind a progress bar. After that it either runs the menu state machine
 * in updateFrame or, on screen 0, loads a level in numbered steps and plays it through endPlay,
 * collectNearbyObjects, updatePlayer and paintGame. Nearly all state is public fields, including
 * scratch fields such as index, baseIndex, objX and objY that loops and helpers both read and
 * overwrite. Resources are read at fixed byte offsets, and sheets and texts go into 11-slot
 * caches.
 */
package game2;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runnable supplies the frame loop's thread body, and PlayerListener lets a finished sound stop
 * itself through playerUpdate.
 */
public class GameScreen extends GameCanvas implements Runnable, PlayerListener
{


        // ====== рендеринг ===========
        public long frameTime;
        /**
         * Target milliseconds per frame for run(): 0 during startup loading, 250 right after it,
         * 40 on menu screens and 100 while a level loads or plays.
         */
        public long frameDelay;
        /**
         * Time the current frame started, from System.currentTimeMillis; frameTime is measured
         * against it.
         */
        public long frameStart;
        public boolean paused = false;

        /**
         * Soft-key labels drawn in the bottom 20-pixel band by updateFrame; a null side is not
         * drawn.
         */
        public StringBuffer rightText = null;
        public StringBuffer leftText = null;
        /**
         * Frames since the current screen began. paintScreen adds one before drawing, so setting
         * it to -1 makes the next frame tick 0, which screens treat as their first frame.
         */
        public int screenTick = 0;

        /**
         * Both point at the paint Graphics only while paintScreen runs and are nulled at its end,
         * so the drawing helpers work only inside a frame.
         */
        public Graphics graphics;
        public Graphics screenGraphics;

        /**
         * hideNotify and showNotify clear bit 1 of this mask, so paintScreen goes back into its
         * loading branch and reruns only the sound phase.
         */
        public int loadPhases = 0;
        /**
         * Position of the startup progress bar, in steps out of the three phases' combined total.
         */
        public int loadProgress = 0;
        /**
         * 0 means sound off. It is kept in byte 5 of the settings record and set from the sound
         * menus to the chosen cursor row.
         */
        public int sound = 1;

        /**
         * Index of the loaded sound bank, or -1 when none; loadData starts it at -1.
         */
        public byte soundBank;

        public byte soundLoaded = 0;

        /**
         * Read from the first byte of resource SB.
         */
        public byte soundBankCount;
        public byte[] bankTable;
        public byte soundCount;
        /**
         * One byte per sound, read from SB right after the sound count.
         */
        public byte[] tileData;
        /**
         * Zero-terminated names read from the end of SB, one StringBuffer each.
         */
        public StringBuffer[] resourcePaths;
        public short[] soundEntries;
        public int bankSoundsLoaded = 0;
        /**
         * One Player per sound id: null until createPlayer builds it, and null again after
         * closePlayer.
         */
        public Player[] audioPlayers;
        /**
         * Id of the player last started by playMusic, or -1; setVolume and stopMusic act only on
         * this player.
         */
        public int currentPlayerIndex;
        public int playerCount = 0;

        /**
         * Shared by all text helpers: drawWrappedText and drawMenu replace it, and other code
         * measures with whatever it holds at the time.
         */
        public static Font font;
        /**
         * Width in pixels of the widest line from the last drawWrappedText call without option bit
         * 1; it is set even when that call had no Graphics.
         */
        public static int maxLineWidth;
        /**
         * Replacement strings for "&n" in drawWrappedText, with label n at index n-1; menu screens
         * fill entries before building their rows.
         */
        public static StringBuffer[] labels;
        /**
         * Size of the image last returned by loadImage; a failed load leaves the old values in
         * place.
         */
        public static int imageWidth;
        public static int imageHeight;

        /**
         * Ring positions in the 16-slot key queues: the reader trails the writer, and both wrap at
         * 16.
         */
        public int keyReadCursor;
        public int keyWriteCursor;
        /**
         * Mask of keys held right now, changed at once by pressKey and releaseKey.
         */
        public int pendingKeys;
        /**
         * Held mask rebuilt one queue slot per frame by advanceKeyQueue.
         */
        public int queuedKeys;
        public int[] pressedQueue;
        public int[] releasedQueue;
        /**
         * Held mask for this frame, taken from pendingKeys during gameplay or from queuedKeys on
         * menus.
         */
        public int currentKeys;
        public int lastKeys;
        /**
         * Keys that went down this frame: bits of currentKeys that were clear in lastKeys.
         */
        public int keyState;
        /**
         * Raw code of the last pressed key. editName compares it with '0' to '9', which MIDP's
         * KEY_NUM codes equal.
         */
        public int lastKeyCode;
        public int lastKeyTick;
        /**
         * Presses of the same key in a row, used by editName's multi-tap entry.
         */
        public int charIndex;
        //=== меню ===
        public int[] activeTable;
        /**
         * Three 35-entry tables from D0 that turn a keyToIndex result into a key bit mask;
         * activeTable points at one of them.
         */
        public int[] menuTable;
        public int[] gameTable;
        public int[] editTable;
        /**
         * random picks the slide direction of each new screen's rows.
         */
        public Random random;
        public Random randomB;
        /**
         * Parallax backdrop layers, one entry per layer in each of these arrays, all sized by
         * allocateLayers.
         */
        public int[] layerWidths;
        public int[] layerHeights;
        public int[] layerX;
        public int[] layerY;
        public int[] layerColors;
        public int[] layerBaseColors;
        public int[] layerBaseY;
        public Image[] layerImages;
        public byte layerCount;
        /**
         * Top-left corner of the view in map pixels.
         */
        public int cameraX;
        public int cameraY;
        /**
         * Size of the tile ring in tiles, 12 by 14, one tile more in each direction than the
         * 176x208 view covers.
         */
        public int ringCols;
        public int ringRows;
        public int layerPixelWidth;
        public int layerPixelHeight;
        /**
         * Map size in blocks; each block is 4x4 tiles of 16 pixels, so 64 pixels on a side.
         */
        public int blockCols;
        public int blockRows;
        /**
         * Map size in pixels: blockCols*64 by blockRows*64.
         */
        public int mapWidth;
        public int mapHeight;
        public int blockMapSize;
        /**
         * The view plus a 24-pixel margin on every side, set by smoothScrollTo.
         */
        public int activeLeft;
        public int activeRight;
        public int activeTop;
        public int activeBottom;
        /**
         * Sixteen tile ids per block, row by row: tile (sx, sy) of block b is mapData[b*16 + sy*4
         * + sx].
         */
        public byte[] mapData;
        /**
         * One block id per map block, row by row, with blockCols blocks per row.
         */
        public byte[] blockMap;
        /**
         * Indexed by tile id; getTileType keeps its low four bits as the collision type.
         */
        public byte[] attributeMap;
        /**
         * Screen position where the tile ring is painted.
         */
        public int tileViewX;
        public int tileViewY;
        public TiledLayer tileLayer;
        /**
         * Tile sheet for tileLayer, cut into 16-pixel tiles.
         */
        public Image backImage;
        /**
         * State of loadNextStage: 80 means idle or finished, and 20, 40, 60 and 65 name the next
         * part to load.
         */
        public int stageLoadStep = 80;
        public byte walkCounter;
        /**
         * Player position in map pixels. Tile and object tests treat y as the player's base.
         */
        public int[] playerPos;
        /**
         * Slot 0 is the tile type under the player, slots 1 and 2 the types to the left and right,
         * and slots 3 and 4 the hit codes scanActions collects.
         */
        public byte[] actionStates;
        public byte playerFrame;
        public byte effectFrame;
        public byte effectTimer;
        /**
         * Non-zero once the player is out of lives; screen 18 then offers only the game-over menu.
         */
        public byte dying;
        /**
         * 1-based message to show on screen 18, 0 for none. checkTrigger sets it from the high
         * nibble of an item's byte 7.
         */
        public byte messageIndex;
        public byte lives;
        public byte coinCount;
        public byte ammo;
        /**
         * Bit currentLevel-1 is set when a type 0x20027 object is collected; 4095 means the bits
         * for levels 1 to 12 are all set.
         */
        public int levelMask;
        public byte health;
        /**
         * objectCount includes the player entry, the extras and the spawn pool; pairCount*2 is the
         * pool size.
         */
        public short objectCount;
        public short pairCount;
        public short extraCount;
        public short itemCount;
        // Eight bytes of state per level object.
        public byte[] entryData;
        /**
         * Raw 8-byte item records from the level file; checkTrigger and loadLevel read them.
         */
        public byte[] itemData;
        /**
         * Five shorts per box: owner object index at 0, left edge at 2, right edge at 4.
         */
        public short[] boxData;
        /**
         * Indices of the objects updated this frame, at most 30; visibleCount says how many are
         * used.
         */
        public byte[] visibleObjects;
        public byte[] activeList;
        public byte visibleCount;
        public byte attackFlag;
        public byte dashFlag;
        /**
         * Index into checkpointX and checkpointY used by respawn, -1 for the level start. The
         * value 10 ends the level in paintScreen.
         */
        public byte checkpoint;
        /**
         * Index of the type -1 object where the player starts the level.
         */
        public byte startObject;
        /**
         * Frame counter for push-back and invulnerability in updatePlayer.
         */
        public byte inputLock;
        public byte checkpointCount;
        public byte itemState;
        public byte itemTimer;
        public byte collectedMask;
        /**
         * Bits set by type 14 triggers, bit n taken from the low nibble of item byte 7;
         * saveProgress stores 16 of them.
         */
        public int progressFlags;
        public byte characterType;
        /**
         * Index of the type 0x2001B entry, placed right after the file's objects.
         */
        public short playerIndex;
        /**
         * First of the extra type 0x30001 entries that startLevel places beside 0x30000 objects.
         */
        public short extraObjectBase;
        public byte extraObjectCount;
        public byte attackFrame;
        /**
         * Index of the type 0x40016 object; on level 14 minus levelOffset, updateSprites moves it
         * toward the player.
         */
        public byte specialObject;
        /**
         * Sprite id per object, with the sheet in the high 16 bits and the base frame in the low
         * 16; the values -1 and -2 mark hidden marker objects.
         */
        public int[] objectTypes;
        /**
         * Base position from the level file; objectOffsetX and objectOffsetY hold movement
         * relative to it.
         */
        public short[] objectX;
        public short[] objectY;
        public short[] objectOffsetX;
        public short[] objectOffsetY;
        /**
         * Respawn points, taken from trigger items whose byte 6 equals their 1-based position.
         */
        public short[] checkpointX;
        public short[] checkpointY;
        // Six entries per effect slot.
        public short[] effectSlots;
        public short boxCount;
        /**
         * Four bytes per shape (x offset, y offset, width, height) read from D13; entries 4, 6 and
         * 13 are rewritten while playing.
         */
        public byte[] shapeData;
        /**
         * Last tile type found by moveVertically or by a type 0x30001 probe; the walker code in
         * updateSprites reads the value the previous call left.
         */
        public byte contactState;
        /**
         * Scratch result: a tile type while shots move, or 2 or 0 as the extra rise of the player
         * entry.
         */
        public byte moveResult;
        /**
         * screenTick at which the player entry last moved, so that step runs at most once per
         * tick.
         */
        public int levelStartTick;
        /**
         * Scratch copies of an object's bytes 3, 0, 7 and 5 while updateSprites works on it; they
         * are written back when it is done.
         */
        public byte objectFlags;
        public byte objectFrame;
        public byte objectPhase;
        public byte objectTimer;
        /**
         * Number of health points; drawHud draws one pip for each.
         */
        public byte maxHealth;
        /**
         * velocityY at the start of a jump, negative so the player rises.
         */
        public byte jumpPower;
        /**
         * Added to velocityY each airborne frame; jumpLimit caps the resulting fall speed.
         */
        public byte gravity;
        public byte jumpLimit;
        public byte idleFrameCount;
        public byte moveFrameCount;
        public byte jumpFrameCount;
        public byte fallFrameCount;
        public byte actionFrameCount;
        public byte hurtFrameCount;
        /**
         * Sprite ids of the player's poses, each sheet<<16 | frame, set through setSpriteParams.
         */
        public int specialFrame;
        public int specialFrameMirrored;
        public int idleFrameMirrored;
        public int idleFrameBase;
        public int walkFrameMirrored;
        public int walkFrameBase;
        public int actionFrameMirrored;
        public int actionFrameBase;
        /**
         * Outputs of getTileType: block and in-block tile position of the last probe.
         */
        public int blockCol;
        public int blockRow;
        public int tileSubX;
        public int tileSubY;
        public int tileBlockIndex;
        public int tileType;
        /**
         * Frames spent falling without support; past 2 the falling pose begins.
         */
        public byte attackIndex = -1;
        public byte jumpPhase = 0;
        public byte saveState = 0;
        public byte index;
        public byte scanIndex;
        public byte hasEntered;
        public byte controlMode;
        public int pixelWidth;
        public int objBase;
        public int objX;
        public int objY;
        public int baseIndex;
        public int clipHeight2;
        /**
         * Player state bits: 1 airborne, 8 facing left, 0x10 falling pose, 0x20 accepts input,
         * 0x40 push-back, 0x80 blinking, 0x100 hurt effect, 0x200 held, 0x400 carried, 0x800
         * drowning, 0x1000 gliding.
         */
        public short playerFlags;
        /**
         * While non-zero, drawHud leaves viewY where it is during pose 6.
         */
        public byte verticalLock;
        /**
         * Pose drawn by drawPlayer; -1 draws nothing.
         */
        public byte playerAnim;
        /**
         * 0 while unsupported, 1 on the first supported frame, 2 after that.
         */
        public byte airState;
        /**
         * Distance from a box's bottom to an object's top, stored as a byte.
         */
        public byte landingGap;
        public byte actionIndex;
        /**
         * Vertical speed in pixels per frame; negative values move up.
         */
        public int velocityY;
        public int landingY;
        /**
         * Left and top pixel of the tile found by the last getTileType call; the slope code reads
         * them.
         */
        public int tileLeft;
        public int tileTop;
        /**
         * 1 once the level is built and play has begun, 0 while it loads.
         */
        public int loaded = 0;
        /**
         * Point the camera centres on, copied from playerPos each frame.
         */
        public int viewX = 64;
        public int viewY = 150;
        /**
         * World 1 to 3, chosen from the level number on the level select screen; it picks the
         * level resources and backdrop.
         */
        public byte world = 1;
        public byte currentLevel = 1;
        public byte listIndex;
        public byte flag;
        /**
         * 1 once sheet 8 has been released for the current level load.
         */
        public byte titleSheetReleased = 0;
        /**
         * Level-load step that the progress bar shows; 80 to 100 run the steps that follow
         * loadNextStage.
         */
        public int loadStep = 0;
        /**
         * Cache slot of each image sheet, -1 when the sheet is not loaded.
         */
        public byte[] cacheSlots;
        /**
         * Per slot and frame: source position, size and anchor read from D0. The top bit of a
         * width marks a mirrored frame.
         */
        public short[][] frameSourceX;
        public short[][] frameSourceY;
        public short[][] frameWidths;
        public short[][] frameHeights;
        public short[][] frameAnchorX;
        public short[][] frameAnchorY;
        /**
         * Image held by each cache slot.
         */
        public Image[] images;
        /**
         * Clip rectangle that drawClippedTile applies itself, separate from the Graphics clip.
         */
        public int clipX;
        public int clipY;
        public int clipWidth;
        public int clipHeight;
        public int imageLoadStep = 0;
        /**
         * Language whose text blocks are loaded; loadTextSlot reads this language's column of the
         * index.
         */
        public byte loadedLanguage;
        /**
         * dialogLines slot of each text block id, -1 when the block is not loaded.
         */
        public byte[] textSlots;
        /**
         * Per slot, the lines of one text block.
         */
        public StringBuffer[][] dialogLines;
        public int textLoadStep = 0;
        /**
         * Fourteen cached lists of text ids, one per menu or page.
         */
        public int[][] textGroups;
        /**
         * Horizontal offset of the sliding dialog, between -70 and 0.
         */
        public int slideOffset = 0;
        public int slideInSpeed;
        public int slideOutSpeed;
        /**
         * 1 when the top banner sprite is drawn this frame.
         */
        public int showFrame;
        public int globalTick = 0;
        /**
         * 1 once the menu backdrop layers and sheets 6 and 8 are loaded.
         */
        public byte backdropReady = 0;
        public byte overwriteSlot = 0;
        public byte transitionState = 0;
        /**
         * Top edge of the menu clip area.
         */
        public int clipTop = 2;
        public int frameIndex = 0;
        public int menuWidth;
        public int menuHeight;
        /**
         * Intro step 0 to 2; reaching 3 leaves the intro.
         */
        public byte introStep = 0;
        public int[] packedEntries = {458752, 458753, 458754};
        /**
         * 1 on the first frame back after the canvas was hidden, so screens redraw.
         */
        public int redrawNeeded = 0;
        /**
         * Text group index used by the dialog screens.
         */
        public int dialogMenu;
        public char[] playerName;
        public char[] slotNames;
        public int slotIndex;
        /**
         * Highest unlocked level; the level select starts only levels up to it.
         */
        public byte highestLevel = 1;
        /**
         * Moves the world 3 level numbers down; every check shown compares with the level number
         * minus it.
         */
        public byte levelOffset = 0;
        /**
         * Text block of the current level's messages, stored as block << 16.
         */
        public int messageBase = 0;
        /**
         * Screen being run; nextScreen is the one requested, drawnScreen the one last drawn and
         * prevScreen the one before.
         */
        public byte currentScreen = 1;
        public byte drawnScreen = 0;
        public byte nextScreen = 1;
        public byte prevScreen;
        /**
         * 0 while sliding in, 1 while active, 2 while sliding out.
         */
        public byte animState = 0;
        /**
         * 1 once every row of the current list is built.
         */
        public byte layoutDone = 0;
        /**
         * Chosen language, kept in byte 6 of the settings record.
         */
        public byte language = 0;
        /**
         * Frames spent in the current animation state of a screen.
         */
        public int animTick = 0;
        public int helpPage = 0;
        /**
         * Character position being edited by editName.
         */
        public int charSlot;
        public StringBuffer inputText;
        public int charTick;
        public int lastTapKey;
        /**
         * Key table restored when name entry ends.
         */
        public int[] savedTable;
        /**
         * Highlighted row, or -1 for lists without a selection.
         */
        public int menuCursor = 1;
        public int lastSelection = 1;
        /**
         * Top y of the first list row.
         */
        public int listTop = 0;
        /**
         * Number of list rows built so far.
         */
        public int rowsBuilt = 0;
        /**
         * Per row, x at index 2i and y at 2i+1; itemSizes, lastPositions and slideStarts use the
         * same layout.
         */
        public int[] itemPositions;
        public int[] lastPositions;
        /**
         * Prebuilt row images, at most 15.
         */
        public Image[] panelImages;
        public int[] itemSizes;
        /**
         * Row to highlight when each screen's list opens, indexed by screen number.
         */
        public int[] screenCursors;
        /**
         * Slide direction of rows: 0 from above, 1 from below, 2 from the left, 3 from the right.
         */
        public int alignMode = 2;
        public int[] slideStarts;
        /**
         * Current and target list scroll, in pixels.
         */
        public int scrollOffset;
        public int scrollTarget;
        /**
         * 1 while the title music still has to start.
         */
        public int musicPending = 0;
        /**
         * 1 after loadSettings has run.
         */
        public int settingsLoaded = -1;
        public int slotRead = -1;
        public int draggedButton = -1;
        public int namesLoaded = 0;
        public int dragDistanceY = 0;
        /**
         * 0 when the chosen slot holds a save, 1 when it is empty or about to be restarted.
         */
        public byte slotUsed;
        public int menuX;
        private MainMidlet midlet;
        /**
         * Set by hideNotify; paintScreen handles the return and clears it.
         */
        public boolean hidden = false;

        /**
         * Frame loop on the canvas thread. While midlet.estado is not 0, each frame in which the
         * canvas is shown is painted, flushed and padded to frameDelay. After the loop, audio is
         * stopped and the midlet is destroyed.
         */
        public void run()
        {
                Thread t = Thread.currentThread();
                int i = 0;

                // Full-screen mode is requested before getGraphics, and this one Graphics object
                // is reused for every frame.
                setFullScreenMode(true);
                Graphics graphics = getGraphics();

                // The loop ends only when estado becomes 0; screen 16 sets it when the quit choice
                // is confirmed.
                while (midlet.estado != 0) {
                        // While the canvas is hidden, nothing is painted and the loop only yields.
                        if (isShown()) {
                                frameStart = System.currentTimeMillis();

                                paintScreen(graphics);

                                flushGraphics();

                                frameTime = System.currentTimeMillis() - frameStart;

                                // Pads short frames: for example, with frameDelay 40 and a 15 ms
                                // paint, the thread waits about 25 ms. frameTime is measured again
                                // after the wait.
                                if (frameTime < frameDelay) {
                                        try {
                                                synchronized (this) {
                                                        wait(frameDelay - frameTime);
                                                }
                                                frameTime = System.currentTimeMillis() - frameStart;
                                        } catch (Exception e) {
                                        }
                                }
                        }

                        // Lets other threads run once per pass, including the one delivering key
                        // events.
                        Thread.yield();
                }

                // Audio stops before destroyApp and notifyDestroyed end the midlet.
                stopAllAudio();
                midlet.destroyApp(false);
                midlet.notifyDestroyed();
        }

        /**
         * Labels are drawn by updateFrame on a frame whose animTick is 0.
         */
        public void setMessages(StringBuffer leftText, StringBuffer rightText)
        {
                this.leftText = leftText;
                this.rightText = rightText;
        }

        public void setLanguage(int choice)
        {
                // Texts are reloaded only when the choice really changes.
                if (loadedLanguage != choice) {
                        // clearTexts drops every loaded block and the dialogLines array, so
                        // loadAllTexts rebuilds each mapped block from scratch.
                        clearTexts();
                        // Stored before loadAllTexts runs, because loadTextSlot picks its index
                        // column from loadedLanguage.
                        this.loadedLanguage = (byte) choice;
                        loadAllTexts();
                }
        }

        /**
         * Synchronized on the canvas, the same monitor the frame loop waits on. stopMusic works on
         * currentPlayerIndex, so the end of any sound stops whichever player is current.
         */
        public synchronized void playerUpdate(Player p, String event, Object data)
        {

                if (event.compareTo("endOfMedia") == 0) {
                        stopMusic(0);
                }
        }

        /**
         * Returns the current bank's sound count from bankTable, or 0 with no bank loaded.
         */
        public int getBankSoundCount()
        {
                int pos;

                if (soundBank == -1) {
                        return 0;
                }

                // Each bank has a two-byte little-endian offset into bankTable at index bank*2. The
                // byte at that offset is the bank's sound count, and the sound ids follow it. The
                // bytes are added signed, so an offset byte of 128 or more comes out negative.
                pos = bankTable[soundBank * 2] + (bankTable[soundBank * 2 + 1] << 8);

                return bankTable[pos];
        }

        /**
         * Loads one more sound of the current bank per call, so paintScreen can show progress; it
         * returns true once the whole bank is in.
         */
        public boolean loadNextSound()
        {
                int pos;
                int id;
                InputStream stream;

                // With no bank selected there is nothing to load, so the phase counts as finished.
                // loadData sets soundBank to -1, so at first start this phase ends on its first
                // step.
                if (soundBank == -1) {
                        return true;
                }

                pos = bankTable[soundBank * 2] + (bankTable[soundBank * 2 + 1] << 8);
                // bankSoundsLoaded counts the sounds of the current bank loaded so far, so repeated calls
                // load one sound each, in table order.
                id = bankTable[pos + 1 + bankSoundsLoaded];

                try {
                        stream = getClass().getResourceAsStream("S0");
                        // soundEntries holds two shorts per sound: the byte offset of that sound
                        // inside resource "S0", then its length. Each sound reopens "S0" and skips
                        // to its own offset.
                        stream.skip(soundEntries[id * 2]);

                        // createPlayer skips ids that already hold a player, so a retry after a
                        // failure does not build a second one.
                        createPlayer(id, stream, soundEntries[id * 2 + 1]);

                        bankSoundsLoaded++;
                } catch (Exception e) {
                }

                // This returns true once every sound in the bank has been loaded. An exception
                // leaves bankSoundsLoaded where it was, so the next call retries the same sound.
                return bankSoundsLoaded == getBankSoundCount();
        }

        /**
         * Loads every sound of a bank in one call, releasing the previous bank first; paintScreen
         * uses it for the title and gameplay banks.
         */
        public void loadSoundBank(int bank)
        {
                int pos;
                InputStream stream;
                int count;
                int id;

                if (soundBank == bank) {
                        return;
                }

                // Bank numbers at or above soundBankCount are ignored, which leaves the current bank
                // loaded.
                if (bank >= soundBankCount) {
                        return;
                }

                if (soundBank != -1) {
                        releaseSounds(false);
                }

                pos = bankTable[bank * 2] + (bankTable[bank * 2 + 1] << 8);

                try {
                        count = 0;
                        count = bankTable[pos++];

                        // Each sound reopens S0 and skips to its own offset, the same scheme
                        // loadNextSound uses.
                        while (count > 0) {
                                id = bankTable[pos++];

                                stream = getClass().getResourceAsStream("S0");
                                stream.skip(soundEntries[id * 2]);

                                createPlayer(id, stream, soundEntries[id * 2 + 1]);

                                count--;
                        }
                } catch (Exception e) {
                }

                // soundBank is set even if loading threw part way through, so a later call for the
                // same bank returns early and does not retry.
                soundBank = (byte) bank;
        }

        /**
         * Mutes and stops the current player, then closes every player listed for the current
         * bank.
         */
        public void releaseSounds(boolean keepIndex)
        {
                int pos;
                int count;

                if (soundBank == -1) {
                        return;
                }

                // Both setVolume calls act on currentPlayerIndex. The first stopMusic clears that
                // index, so the second stopMusic returns at once.
                setVolume(0, 0);
                setVolume(1, 0);

                stopMusic(0);
                stopMusic(1);

                pos = bankTable[soundBank * 2] + (bankTable[soundBank * 2 + 1] << 8);
                count = bankTable[pos++];

                // Walks the bank's id list from bankTable and closes each player in turn.
                while (count != 0) {
                        closePlayer(bankTable[pos++]);
                        count--;
                }

                // With keepIndex the bank stays current and only the incremental loader restarts.
                // Without it, soundBank -1 marks that no bank is loaded.
                if (!keepIndex) {
                        soundBank = -1;
                } else {
                        bankSoundsLoaded = 0;
                }
        }

        /**
         * Allocates an empty player table for count sound ids.
         */
        public void initPlayers(int bank, int count)
        {
                // With count 0 or less, audioPlayers stays as it was; while it is null, playMusic,
                // setVolume and closePlayer return at once.
                if (count <= 0) {
                        return;
                }

                audioPlayers = new Player[count];

                // playerCount holds the table size, and playMusic uses it as its bound for ids.
                playerCount = count;
                // No player is current after a reset.
                currentPlayerIndex = -1;

                for (int i = 0; i < playerCount; i++) {
                        audioPlayers[i] = null;
                }
        }

        /**
         * Builds a MIDI player for the id from the stream and prefetches it. Exceptions from
         * Manager reach the caller, whose catch ends that load attempt.
         */
        public void createPlayer(int id, InputStream stream, int length) throws Exception
        {
                if (audioPlayers[id] == null) {
                        audioPlayers[id] = Manager.createPlayer(stream, "audio/midi");
                        audioPlayers[id].prefetch();

                        // Yields until the player reports PREFETCHED, so callers get a ready
                        // player.
                        while (audioPlayers[id].getState() != Player.PREFETCHED) {
                                Thread.currentThread();
                                Thread.yield();
                        }
                }
        }

        /**
         * Restarts player id from its beginning with loopCount repeats, after stopping the current
         * player, then records it as current and sets its volume.
         */
        public void playMusic(int id, int volume, int sound, int loopCount)
        {

                if (audioPlayers == null) {
                        return;
                }

                // A sound value of 0 means sound is switched off, so nothing plays. Otherwise the
                // volume is set to sound*99, which gives 99 for a sound value of 1.
                if (sound == 0) {
                        return;
                }

                // Ids at or above playerCount are ignored.
                if (id >= playerCount) {
                        return;
                }

                if (audioPlayers[id] == null) {
                        return;
                }

                try {
                        // Only one player sounds at a time: the current one stops before the new
                        // one starts.
                        stopMusic(currentPlayerIndex);

                        // Rewinds so a replayed sound starts from its beginning.
                        audioPlayers[id].setMediaTime(0);
                        audioPlayers[id].setLoopCount(loopCount);
                        audioPlayers[id].start();

                        // Waits until the player reports STARTED before recording it as current.
                        while (audioPlayers[id].getState() != Player.STARTED) {
                                Thread.currentThread();
                                Thread.yield();
                        }

                        currentPlayerIndex = id;

                        // setVolume acts on currentPlayerIndex, so the id has to be recorded
                        // first.
                        setVolume(volume, sound * 99);

                } catch (Exception e) {
                        // A failure leaves no player recorded as current.
                        currentPlayerIndex = -1;
                }
        }

        /**
         * A volume of 0 mutes the current player; any other value unmutes it and sets the
         * VolumeControl level, whose range is 0 to 100.
         */
        public void setVolume(int type, int volume)
        {
                VolumeControl volumeControl;

                if (currentPlayerIndex == -1) {
                        return;
                }

                if (audioPlayers == null) {
                        return;
                }

                if (audioPlayers[currentPlayerIndex] != null) {
                        try {
                                volumeControl = (VolumeControl) audioPlayers[currentPlayerIndex].getControl("VolumeControl");

                                if (volume == 0) {
                                        volumeControl.setMute(true);
                                } else {
                                        volumeControl.setMute(false);
                                }
                                volumeControl.setLevel(volume);

                        } catch (Exception e) {
                        }
                }
        }

        /**
         * Steps a player down through STARTED, PREFETCHED, REALIZED and CLOSED, waiting at each
         * state, then drops it. A player already in a later state skips the earlier steps.
         */
        public void closePlayer(int id)
        {
                if (audioPlayers == null) {
                        return;
                }

                try {
                        if (audioPlayers[id] != null) {
                                if (audioPlayers[id].getState() == Player.STARTED) {
                                        audioPlayers[id].stop();

                                        while (audioPlayers[id].getState() != Player.PREFETCHED) {
                                                Thread.currentThread();
                                                Thread.yield();
                                        }
                                }

                                if (audioPlayers[id].getState() == Player.PREFETCHED) {
                                        audioPlayers[id].deallocate();

                                        while (audioPlayers[id].getState() != Player.REALIZED) {
                                                Thread.currentThread();
                                                Thread.yield();
                                        }
                                }

                                if (audioPlayers[id].getState() == Player.REALIZED) {
                                        audioPlayers[id].close();

                                        while (audioPlayers[id].getState() != Player.CLOSED) {
                                                Thread.currentThread();
                                                Thread.yield();
                                        }
                                }

                                // Clearing the entry lets createPlayer build the id again later.
                                audioPlayers[id] = null;
                        }

                } catch (Exception e) {
                }
        }

        /**
         * Stops the current player if it is started. currentPlayerIndex is then set to -1, except
         * when audioPlayers is null.
         */
        public void stopMusic(int id)
        {

                if (currentPlayerIndex == -1) {
                        return;
                }

                if (audioPlayers == null) {
                        return;
                }

                try {
                        if (audioPlayers[currentPlayerIndex] != null) {

                                if (audioPlayers[currentPlayerIndex].getState() == Player.STARTED) {
                                        audioPlayers[currentPlayerIndex].stop();

                                        while (audioPlayers[currentPlayerIndex].getState() != Player.PREFETCHED) {
                                                Thread.currentThread();
                                                Thread.yield();
                                        }
                                }
                        }
                } catch (Exception e) {
                }

                currentPlayerIndex = -1;
        }

        /**
         * Same mute-then-stop sequence that releaseSounds starts with, but every player stays
         * open.
         */
        public void stopAllAudio()
        {
                setVolume(0, 0);
                setVolume(1, 0);

                stopMusic(0);
                stopMusic(1);
        }

        /**
         * Maps a signed byte to 0..255: -1 gives (255 & 0xFF) = 255, and -128 gives 128.
         */
        public static int toUnsigned(byte b)
        {
                return ((b + 256) & 0xFF);
        }

        /**
         * Little-endian read. The low three bytes are taken unsigned and the top byte signed, so
         * bytes 21,0,0,0 give 21 and 0,0,0,255 gives -16777216.
         */
        public static int readLittleEndianInt(byte[] buffer, int offset)
        {
                return toUnsigned(buffer[offset++]) | toUnsigned(buffer[offset++]) << 8
                        | toUnsigned(buffer[offset++]) << 16 | buffer[offset] << 24;
        }

        /**
         * Writes value low byte first and returns the offset just past the four bytes; 21 becomes
         * 21,0,0,0.
         */
        public static int writeLittleEndianInt(int value, byte[] buffer, int offset)
        {
                buffer[offset++] = (byte) (value & 0xFF);
                buffer[offset++] = (byte) ((value >> 8) & 0xFF);
                buffer[offset++] = (byte) ((value >> 16) & 0xFF);
                buffer[offset++] = (byte) ((value >> 24) & 0xFF);
                return offset;
        }

        public InputStream getResource(String name)
        {
                return getClass().getResourceAsStream(name);
        }

        /**
         * Returns one byte, or -1 if read throws. An end-of-stream -1 also casts to the byte -1,
         * so it looks the same as a 255 byte.
         */
        public static byte readByte(InputStream stream)
        {
                byte result = -1;
                try {
                        result = (byte) stream.read();
                } catch (Exception e) {
                }
                return result;
        }

        /**
         * Little-endian 16-bit read: bytes 0x34 then 0x12 give 0x1234.
         */
        public static short readShort(InputStream stream)
        {
                short result = 0;
                try {
                        result = (short) stream.read();
                        result = (short) (result | (stream.read() << 8));
                } catch (Exception e) {
                }
                return result;
        }

        /**
         * Little-endian 32-bit read; bytes 1,0,0,0 give 1.
         */
        public static int readInt(InputStream stream)
        {
                int result = 0;
                try {
                        result = (short) stream.read();
                        result = result | (stream.read() << 8);
                        result = result | (stream.read() << 16);
                        result = result | (stream.read() << 24);
                } catch (Exception e) {
                }
                return result;
        }

        /**
         * Fills length bytes from offset, one readByte each.
         */
        public static void readBytes(InputStream stream, byte[] buffer, int offset, int length)
        {
                try {
                        for (int i = 0; i < length; i++) {
                                buffer[offset++] = readByte(stream);
                        }
                } catch (Exception e) {
                }
        }

        public static void readShorts(InputStream stream, short[] buffer, int offset, int length)
        {
                try {
                        for (int i = 0; i < length; i++) {
                                buffer[offset++] = readShort(stream);
                        }
                } catch (Exception e) {
                }
        }

        public static void readInts(InputStream stream, int[] buffer, int offset, int length)
        {
                try {
                        for (int i = 0; i < length; i++) {
                                buffer[offset++] = readInt(stream);
                        }
                } catch (Exception e) {
                }
        }

        /**
         * Returns the count InputStream.skip reports, which may be below count, or -1 if skip
         * throws.
         */
        public static int skipBytes(InputStream stream, int count)
        {
                int result = -1;
                try {
                        result = (int) stream.skip(count);
                } catch (Exception e) {
                }
                return result;
        }

        public static void closeStream(InputStream stream)
        {
                try {
                        stream.close();
                } catch (Exception e) {
                }
        }

        /**
         * Writes data as record index of store name, creating the store and padding with empty
         * records until that record exists. RMS record ids start at 1, so index 0 is record 1. It
         * returns size on success and -1 on failure or lack of space.
         */
        public static int saveRecord(String name, int index, int size, byte[] data)
        {
                RecordStore rms = null;
                int result = -1;
                index++;
                try {
                        rms = RecordStore.openRecordStore(name, true);
                        while (rms.getNumRecords() < index) {
                                rms.addRecord(null, 0, 0);
                        }
                        // The old record's size is added back because setRecord replaces it; if
                        // the total is still below size, nothing is written.
                        if (rms.getSizeAvailable() + rms.getRecordSize(index) < size) {
                                rms.closeRecordStore();
                                return -1;
                        }
                        rms.setRecord(index, data, 0, size);
                        result = size;
                        if (rms != null) {
                                rms.closeRecordStore();
                        }
                } catch (RecordStoreException e) {
                        // On a store error the store is closed and -1 is returned.
                        result = -1;
                        try {
                                if (rms != null) {
                                        rms.closeRecordStore();
                                }
                        } catch (RecordStoreException e2) {
                        }
                }
                return result;
        }

        /**
         * Returns record index+1 of store name, or null when the store or the record does not
         * exist.
         */
        public static byte[] loadRecord(String name, int index)
        {
                RecordStore rms = null;
                byte[] result = null;
                index++;
                try {
                        // The store is opened without creating it; a missing store throws a
                        // RecordStoreException, which is turned into null.
                        rms = RecordStore.openRecordStore(name, false);
                        if (rms.getNumRecords() < index) {
                                rms.closeRecordStore();
                                return null;
                        }
                        result = rms.getRecord(index);
                        if (rms != null) {
                                rms.closeRecordStore();
                        }
                } catch (RecordStoreException e) {
                        result = null;
                }
                return result;
        }

        /**
         * Draws text at the nine positions of a 3x3 grid around (dx, dy), centre included, in the
         * current colour; the caller then draws the text once more in its main colour, leaving a
         * 1-pixel outline.
         */
        public static void drawOutlinedString(String text, Graphics g, int dx, int dy, int anchor)
        {
                for (int i = -1; i < 2; i++) {
                        for (int j = -1; j < 2; j++) {
                                g.drawString(text, dx + i, dy + j, anchor);
                        }
                }
        }

        // Options: bit 0 draws an outline, bit 1 measures the text first and centres it vertically.
        // In the text, "@" ends a line and "&n" inserts label n.
        public static int drawWrappedText(StringBuffer text, Graphics g, int xDraw, int yDraw, int anchor,
                int fontFace, int fontStyle, int fontSize, int lineSpacing, int maxWidth, int color,
                int options, int borderColor)
        {
                // Works on a String copy, because "&" substitution rebuilds buf; text itself is
                // left unchanged, which the centring second pass relies on.
                String buf = text.toString();
                font = Font.getFont(fontFace, fontStyle, fontSize);
                if (g != null)
                        g.setFont(font);
                String delim = " ";
                String txtDraw;
                String labelText;
                int it = 0;
                int ref = 0;
                int textlen = buf.length();
                StringBuffer line = new StringBuffer();
                // maxLineWidth starts over on each call.
                maxLineWidth = 0;
                int yBase = yDraw;
                int pos;
                int w;
                int replaceLen;

                if ((options & 2) != 0) {
                        // The measuring pass starts at y 0, so its final yDraw is the block's
                        // total height.
                        yDraw = 0;
                }

                while (it < textlen) {
                        // Text is cut into pieces at spaces, each piece keeping its trailing
                        // space.
                        int index = buf.indexOf(delim, ref);
                        if (index == -1) {
                                // With no space left, the last piece runs to the end of buf.
                                index = buf.length() - 1;
                        }
                        txtDraw = buf.substring(ref, index + 1);

                        pos = txtDraw.indexOf("@");
                        if (pos != -1) {
                                txtDraw = txtDraw.substring(0, pos);
                                // it counts characters consumed, and the "@" itself counts as one.
                                it++;
                        } else {
                                int nReplace = txtDraw.indexOf("&");
                                if (nReplace != -1) {
                                        replaceLen = 0;
                                        int i;
                                        for (i = 1; i < txtDraw.length() && txtDraw.charAt(i) != ' '; i++) {
                                                // The digits after "&" are read as a decimal label
                                                // number starting at 1. For example, "&12" picks
                                                // labels[11]. The piece's trailing space ends the
                                                // number and stays in the text after the label.
                                                replaceLen = 10 * replaceLen + (txtDraw.charAt(i) - 48);
                                        }
                                        labelText = labels[replaceLen - 1].toString();
                                        // The label replaces the "&" and its digits at ref, and
                                        // ref stays put, so the next pass cuts the label text into
                                        // pieces. it grows by the removed length and textlen by
                                        // the label length, which keeps the end test in step with
                                        // the new buffer.
                                        buf = buf.substring(0, ref) + labelText + buf.substring(ref + i);
                                        it += i;
                                        textlen += labelText.length();
                                        txtDraw = "";
                                } else {
                                        // An ordinary piece is consumed by moving ref past it.
                                        ref += txtDraw.length();
                                }
                        }

                        // Width of the current line with this piece added.
                        w = font.stringWidth(txtDraw + line.toString());

                        // A piece is flushed as a line when adding it would exceed maxWidth, when
                        // the remaining text is used up, or when it held an "@" line break.
                        if (w > maxWidth || it + line.length() >= textlen || pos != -1) {
                                if (pos != -1) {

                                        if (font.stringWidth(txtDraw + line.toString()) < maxWidth) {
                                                line.append(txtDraw);
                                                // ref skips the part before the "@" and the "@"
                                                // itself.
                                                ref += pos + 1;
                                        }
                                        txtDraw = "";
                                }
                                // Lines are drawn only outside the measuring pass; with a null
                                // Graphics they are measured but not drawn.
                                if ((options & 2) == 0) {
                                        if (g != null) {

                                                // The outline goes behind, then the text goes on top
                                                // in color.
                                                if ((options & 1) != 0) {
                                                        g.setColor(borderColor);
                                                        drawOutlinedString(line.toString(), g, xDraw, yDraw, anchor);
                                                }
                                                g.setColor(color);
                                                g.drawString(line.toString(), xDraw, yDraw, anchor);
                                        }
                                        int j = font.stringWidth(line.toString());
                                        if (j > maxLineWidth) {
                                                maxLineWidth = j;
                                        }
                                }
                                // Flushed characters count as consumed.
                                it += line.length();
                                line.setLength(0);
                                // Each flushed line moves down by lineSpacing, so the return value
                                // is the y below the last line. With yDraw 0 that is the total
                                // height, which is how buildRow and drawList measure with a null
                                // Graphics.
                                yDraw += lineSpacing;
                        }
                        // An overflowing piece opens the next line instead of joining the flushed
                        // one.
                        line.append(txtDraw);
                }
                if ((options & 2) != 0) {
                        // Second pass centred on the caller's y: three lines at spacing 16 measure
                        // 48, so drawing starts 24 above yBase.
                        return drawWrappedText(text, g, xDraw, yBase - (yDraw >> 1), anchor, fontFace, fontStyle, fontSize, lineSpacing, maxWidth, color, options & ~2, borderColor);
                } else {
                        return yDraw;
                }
        }

        /**
         * Reads player input for one frame: walking, jumping, gliding and firing. paintScreen
         * calls it only while playerFlags bit 0x20 is set.
         */
        public void endPlay()
        {
                // Push-back and drowning restore the pose themselves, so input waits for them.
                if ((playerFlags & 0x840) != 0) {
                        return;
                }
                // Held inside an object, only a new jump press frees the player.
                if ((playerFlags & 0x200) != 0) {
                        if ((keyState & 4) == 0) {
                                return;
                        }
                        // A new jump press ends the hold and then goes on to start the jump below.
                        playerFlags &= ~0x200;
                }
                // A wall pushes back the same 6 pixels in fixPlayerPosition, so it holds the player.
                if ((currentKeys & 1) != 0) {
                        // Key bit 1 moves 6 pixels left and sets facing bit 8; key bit 2 moves 6
                        // right and clears it.
                        playerFlags |= 8;
                        playerPos[0] -= 6;
                } else if ((currentKeys & 2) != 0) {
                        playerFlags &= ~8;
                        playerPos[0] += 6;
                }
                // On support (airborne bit clear, airState non-zero) the fall counter resets and
                // the falling pose ends.
                if ((playerFlags & 1) == 0 && airState != 0) {
                        playerFlags &= ~0x10;
                        attackIndex = 0;
                        if ((keyState & 4) != 0) {
                                playerFlags |= 1;
                                // A jump starts at jumpPower, which is negative, so the player
                                // rises: -18 for character 0, -22 for character 2.
                                velocityY = jumpPower;
                                playerAnim = (byte) ((playerFlags & 8) != 0 ? 2 : 3);
                                playerFrame = 0;
                        } else {
                                // Standing or walking pose by facing. While a direction key is
                                // held the frame cycles 1 to moveFrameCount: with 4 it goes 1, 2,
                                // 3, 4, 1. With no direction key it rests at 0.
                                playerAnim = (byte) ((playerFlags & 8) != 0 ? 0 : 1);
                                if ((currentKeys & 3) == 0) {
                                        playerFrame = 0;
                                } else if (playerFrame < moveFrameCount) {
                                        playerFrame++;
                                } else {
                                        playerFrame = 1;
                                }
                        }
                } else {
                        // In the air the jump pose is kept.
                        playerAnim = (byte) ((playerFlags & 8) != 0 ? 2 : 3);
                }
                // Character 2 glides while jump is held in the air; drawPlayer slows the fall.
                if (characterType == 2 && (playerFlags & 1) != 0 && (currentKeys & 4) != 0) {
                        playerFlags |= 0x1000;
                } else {
                        playerFlags &= ~0x1000;
                }
                // Fire (key bit 0x10) needs a character other than 0 and at least one shot; the
                // first slot with x -1 takes the shot.
                if ((keyState & 0x10) != 0 && characterType != 0 && ammo > 0) {
                        for (int i = 0; i < 24; i += 6) {
                                if (effectSlots[i] == -1) {
                                        effectSlots[i] = (short) playerPos[0];
                                        effectSlots[i + 2] = (short) (playerPos[1] - 15);
                                        effectSlots[i + 4] = 0;
                                        // Direction 1 (facing left) makes updateSprites move the
                                        // shot left.
                                        effectSlots[i + 5] = (short) ((playerFlags & 8) != 0 ? 1 : 0);
                                        ammo--;
                                        // drawPlayer turns the firing pose back after one frame.
                                        playerAnim = (byte) ((playerFlags & 8) != 0 ? 10 : 11);
                                        break;
                                }
                        }
                }
        }

        /**
         * Sets the parallax offsets for the given camera x and paints the layers.
         */
        public void drawBackground(int offsetX, int offsetY, int scroll)
        {
                updateLayerOffsets(offsetX, offsetY, scroll);
                paintLayers();
        }

        /**
         * Draws every object whose byte-3 bit 0 is clear and whose x is near the camera. The
         * sprite is its type plus frame byte 0: type 0x20017 at frame 2 draws sheet 2, frame 25.
         */
        public void drawObjects()
        {
                int x;

                // An object's type is its sprite id and byte 0 its animation frame.
                for (int i = 0; i < objectCount; i++) {
                        x = objectX[i] + objectOffsetX[i];
                        // isOnScreen tests only x, so objects far above or below are still drawn
                        // and clipped.
                        if ((entryData[i * 8 + 3] & 1) == 0 && isOnScreen(x) != 0) {
                                drawClippedTile(x - cameraX, objectY[i] + objectOffsetY[i] - cameraY,
                                        objectTypes[i] + entryData[i * 8], graphics, screenGraphics);
                        }
                }
        }

        public void updateEnemies()
        {
                int base;

                // A hit 0x20017 object steps on to frame 3, where updateSprites releases the bubble.
                for (int i = 0; i < visibleCount; i++) {
                        base = visibleObjects[i] * 8;
                        // Bit 0x10 of byte 3 is the hit flag that checkSpriteHit sets.
                        if (objectTypes[visibleObjects[i]] == 131095 && (entryData[base + 3] & 0x10) != 0
                                && entryData[base] < 3) {
                                entryData[base]++;
                        }
                }
        }

        public void drawEffects()
        {
                // A shot stopped by a wall, a tile or a hit (field 5 is 2) frees its slot.
                for (int i = 0; i < 24; i += 6) {
                        // Slots with x -1 are free and are skipped.
                        if (effectSlots[i] != -1) {
                                if (effectSlots[i + 5] == 2) {
                                        effectSlots[i + 4] = 0;
                                        effectSlots[i] = -1;
                                        effectSlots[i + 2] = -1;
                                } else {
                                        // Draws the shot at its start x plus distance travelled,
                                        // using sheet 2, frame 9.
                                        drawClippedTile(effectSlots[i] + effectSlots[i + 4] - cameraX,
                                                effectSlots[i + 2] - cameraY, 131081, graphics, screenGraphics);
                                }
                        }
                }
        }

        public void storeResult()
        {
                // Nothing reads a stored result: the level stays loaded and its progress unsaved.
        }
    
    /**
     * White box with a border and an inner bar of value/max of the inner width. For example, width
     * 176, value 5 and max 10 give an 86-pixel bar. max must not be 0, since it divides.
     */
    public static void drawProgressBar(int x, int y, int width, int height, int value, int max, int borderColor, int fillColor, Graphics g)
    {   
        int innerWidth = width - 4;
        
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, width, height);
        
        g.setColor(borderColor);
        g.drawRect(x, y, width - 1, height - 1);
        
        int fillWidth = value * innerWidth / max; 
        g.setColor(fillColor);
        g.fillRect(x + 2, y + 2, fillWidth, height - 4);
    }
    
    /**
     * Maps a key code to an index 0..34 in the 35-entry key tables. Digits give 0-9, star 10 and
     * pound 11, and a fixed set of other codes give 12-21, 32 or 33. Anything else goes by game
     * action to 23-31, and 34 when none matches.
     */
    public int keyToIndex(int keyCode)
    {   
        switch (keyCode)
        {
            case Canvas.KEY_NUM0: return 0;
            case Canvas.KEY_NUM1: return 1;
            case Canvas.KEY_NUM2: return 2;
            case Canvas.KEY_NUM3: return 3;
            case Canvas.KEY_NUM4: return 4;
            case Canvas.KEY_NUM5: return 5;
            case Canvas.KEY_NUM6: return 6;
            case Canvas.KEY_NUM7: return 7;
            case Canvas.KEY_NUM8: return 8;
            case Canvas.KEY_NUM9: return 9;
            case Canvas.KEY_STAR: return 10;
            case Canvas.KEY_POUND: return 11;
            
            case 32768: return 32;
            case 32769: return 33;
            case -3: return 20;
            case -4: return 21;
            case -1: return 18;
            case -2: return 19;
            case -6: return 15;
            case -7: return 16;
            case -10: return 12;
            case -8: return 14;
                
            default:
                switch (getGameAction(keyCode))
                {
                case Canvas.UP: return 23;
                case Canvas.DOWN: return 24;
                case Canvas.LEFT: return 25;
                case Canvas.RIGHT: return 26;
                case Canvas.FIRE: return 27;
                case Canvas.GAME_A: return 28;
                case Canvas.GAME_B: return 29;
                case Canvas.GAME_C: return 30;
                case Canvas.GAME_D: return 31;
                default: return 34;
                }
        }
    }
    
    public void keyReleased(int keyCode)
    {   
        // A release clears the bits the active table gives for the key.
        releaseKey(activeTable[keyToIndex(keyCode)]);
    }
    
    public void keyPressed(int keyCode)
    {   
        // lastKeyTick records the frame of the press.
        lastKeyTick = screenTick;
        
        // charIndex counts repeated presses of the same key, restarting at 1 when a different key
        // is pressed.
        if (lastKeyCode == keyCode) charIndex++;
        else charIndex = 1;
        
        lastKeyCode = keyCode;
        pressKey(activeTable[keyToIndex(keyCode)]);
    }
    
    /**
     * Presses and releases go into two 16-slot ring queues sharing the write cursor keyWriteCursor, so a
     * press and release within one frame are both seen in order.
     */
    public void pressKey(int keyMask)
    {   
        // pendingKeys holds the live mask that updateKeyState reads in gameplay.
        pendingKeys |= keyMask;
        // ORed in, so several presses landing in one slot merge.
        pressedQueue[keyWriteCursor++] |= keyMask;
        keyWriteCursor &= 0xF;
    }
    
    public void releaseKey(int keyMask)
    {   
        // XOR with all ones is the complement, so this clears keyMask's bits.
        pendingKeys &= (0xFFFFFFFF^keyMask);
        releasedQueue[keyWriteCursor++] |= keyMask;
        keyWriteCursor &= 0xF;
    }
    
    /**
     * Gameplay input: reads the live mask directly, so a press and release that both happen
     * between two frames are not seen.
     */
    public void updateKeyState()
    {   
        currentKeys = pendingKeys;
        // Newly pressed bits: last 0b0100 and current 0b0110 give keyState 0b0010.
        keyState = (currentKeys ^ lastKeys) & currentKeys;
        lastKeys = currentKeys;
    }

    /**
     * Menu input: applies one ring slot per frame, its releases first and then its presses, and
     * clears the slot. A tap written as a press in one slot and a release in the next shows as
     * held for one frame.
     */
    public void advanceKeyQueue()
    {   
        queuedKeys &= ~releasedQueue[keyReadCursor];
        queuedKeys |= pressedQueue[keyReadCursor];
        releasedQueue[keyReadCursor] = pressedQueue[keyReadCursor] = 0;
        
        // The reader advances only while it trails the writer. After resetKeyState (reader 15,
        // writer 0), the first frame reads empty slot 15 and a press in slot 0 shows up one frame
        // later.
        if (keyReadCursor != keyWriteCursor) keyReadCursor = (keyReadCursor + 1) & 15;
        
        currentKeys = queuedKeys;
        keyState = (currentKeys ^ lastKeys) & currentKeys;
        lastKeys = currentKeys;
    }
    
    public void resetKeyState()
    {   
        // The clearing loop runs on screenTick, so it leaves screenTick at 16; callers that need a
        // fresh tick set it afterwards, as paintScreen does.
        for (screenTick = 0; screenTick < 16; screenTick++)
        { 
            pressedQueue[screenTick] = 0;
            releasedQueue[screenTick] = 0;
        }
        
        charIndex = lastKeyTick = lastKeyCode = keyState = lastKeys = currentKeys = queuedKeys = pendingKeys = keyWriteCursor = 0;
        // Reader one slot behind writer, so the queue starts empty.
        keyReadCursor = 15;
    }
    
    public static Image loadImage(String filename)
    {   
        Image image = null;
        // Images live under /Z/ in the jar.
        String fullname = "/Z/" + filename;
        
        try
        {   
            image = Image.createImage(fullname);
        }
        catch (Exception e)
        {   
            // On failure nothing is updated and null is returned.
            return null;
        }
        
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        
        return image;
    }
    
    /**
     * Replaces all layer arrays with new ones of size layerNum, dropping any earlier layers.
     */
    public void allocateLayers(int layerNum)
    {   
        layerCount = (byte)layerNum;
        layerWidths = new int[layerCount];
        layerHeights = new int[layerCount];
        layerX = new int[layerCount];
        layerY = new int[layerCount];
        layerColors = new int[layerCount];
        layerBaseColors = new int[layerCount];
        layerBaseY = new int[layerCount];
        layerImages = new Image[layerCount];
    }
    
    /**
     * Loads a layer image and records its size; the return value is always 100.
     */
    public int setLayerImage(StringBuffer filename, int layerIdx)
    {   
        layerBaseY[layerIdx] = 0;
        layerBaseColors[layerIdx] = 0x64A7FF;
        layerImages[layerIdx] = loadImage(filename.toString());
        layerWidths[layerIdx] = imageWidth;
        layerHeights[layerIdx] = imageHeight;
        return 100;
    }
    
    /**
     * Paints each layer tiled across the 176-pixel width. For example, width 100 and layerX -30
     * give 70, so copies go at x -70, 30 and 130. The loop runs on the shared index field.
     */
    public void paintLayers()
    {   
        for (index = 0; index < layerCount; index++)
        { 
            // A single add of the width brings an offset of down to -width into range before the
            // modulo.
            if (layerX[index] < 0) layerX[index] += layerWidths[index];
            layerX[index] %= layerWidths[index];
            
            int drawX = -layerX[index];
            
            do
            { 
                graphics.drawImage(layerImages[index], drawX, layerY[index], Graphics.TOP | Graphics.LEFT);
                drawX += layerWidths[index];
            }
            while (drawX < 176);
        }
        
        // Fills the band above layer 0 with its colour, so no gap shows above the backdrop.
        if (layerCount > 0 && layerY[0] > 0)
        { 
            graphics.setColor(layerColors[0]);
            graphics.fillRect(0, 0, 176, layerY[0]);
        }
    }
    
    /**
     * Sets layer offsets from a camera x. In game mode (scroll 0) back layers move slower: with 2
     * layers and offsetX 311, layer 0 gets (320 >> 2) >> 1 = 40 and layer 1 gets (320 >> 1) >> 1 =
     * 80.
     */
    public void updateLayerOffsets(int offsetX, int offsetY, int scroll)
    {   
        for (index = 0; index < layerCount; index++)
        { 
            if (scroll == 0) layerX[index] = (offsetX + 9) >> (layerCount - index) >> 1;
            else layerX[index] = (offsetX >> (index + 1)) >> 1;
            
            // Vertical positions go back to their base values each call.
            layerY[index] = layerBaseY[index];
        }
    }
    
    /**
     * Makes the next level load release sheet 8 once more.
     */
    public void resetStep()
    {   
        titleSheetReleased = 0;
    }
    /**
     * Loads one part of a level's graphics per call and returns the new stage: 80 loads the tile
     * image, 20 the tile blocks and attributes, 40 the block map, 60 builds the tile ring, and 65
     * goes back to 80. paintScreen calls it until it returns 80.
     */
    public int loadNextStage(StringBuffer imgFile, StringBuffer mapFile, int mapOffset, StringBuffer tileFile, int tileOffset)
    {   
        int blockCount, attributeCount;
        
        if (stageLoadStep == 80)
        {
            backImage = loadImage(imgFile.toString());
            return stageLoadStep = 20;
        }
                
        else if (stageLoadStep == 20)
        {
            InputStream tileStream = getResource(tileFile.toString());
            skipBytes(tileStream, tileOffset);

            // The tile data starts with a block count, and each block holds 16 tile ids.
            blockCount = readByte(tileStream);
            mapData = new byte[blockCount * 4 * 4];

            for (int i = 0; i < blockCount; i++)
            {
                readBytes(tileStream, mapData, i * 4 * 4, 16);
            }

            // Attribute count is read unsigned, so up to 255 entries.
            attributeCount = toUnsigned(readByte(tileStream));
            attributeMap = new byte[attributeCount];
            readBytes(tileStream, attributeMap, 0, attributeCount);
            closeStream(tileStream);
            
            return stageLoadStep = 40;
        }
        
        else if (stageLoadStep == 40)
        {
            InputStream mapStream = getResource(mapFile.toString());
            skipBytes(mapStream, mapOffset);

            // The map header gives its size in blocks, one byte each.
            blockCols = readByte(mapStream);
            blockRows = readByte(mapStream);

            // The map is blockCols blocks wide and blockRows blocks high; one byte per block.
            blockMapSize = blockCols * blockRows;
            blockMap = new byte[blockMapSize];
            readBytes(mapStream, blockMap, 0, blockMapSize);
            closeStream(mapStream);

            // Example: 20 block columns make a 1280-pixel-wide map.
            mapWidth = blockCols * 4 * 16;
            mapHeight = blockRows * 4 * 16;

            // The camera resets here and startLevel moves it to the start point.
            cameraX = 0;
            cameraY = 0;
            
            return stageLoadStep = 60;
        }
                
        else if (stageLoadStep == 60)
        {
            // 12 by 14 tiles of 16 pixels is 192 by 224, one tile more each way than the view.
            ringCols = 12;
            layerPixelWidth = ringCols * 16;
            tileViewX = 0;
            ringRows = 14;
            layerPixelHeight = ringRows * 16;
            tileViewY = 0;

            // The ring's cells start empty; drawAllRows and the row and column writers fill them.
            tileLayer = new TiledLayer(ringCols, ringRows, backImage, 16, 16);
            
            return stageLoadStep = 65;
        }
        
        // From 65, or any unknown stage, the loader returns to idle.
        return stageLoadStep = 80;
    }
        
    /**
     * Drops the level graphics so the collector can reclaim them.
     */
    public void releaseAssets()
    {   
        mapData = null;
        blockMap = null;
        backImage = null;
        attributeMap = null;
        tileLayer = null;
        System.gc();
    }
    
    /**
     * Jumps the camera to centre on a point and refills every ring row; like smoothScrollTo a
     * negative result is set to 0.
     */
    public void scrollTo(int pixelX, int pixelY)
    {   
        // 88 and 104 are half of the 176x208 view, so the point ends up centred: (100, 50) becomes
        // camera (12, 0) after clamping.
        pixelX -= 88;
        pixelY -= 104;

        if (pixelX < 0) pixelX = 0;
        if (pixelY < 0) pixelY = 0;

        // Upper clamp keeps the 176x208 view inside the map; mapWidth and mapHeight are the map
        // size in pixels.
        if (pixelX > mapWidth - 176) pixelX = mapWidth - 176;
        if (pixelY > mapHeight - 208) pixelY = mapHeight - 208;

        cameraX = pixelX;
        cameraY = pixelY;
        // Refills the whole ring, since the jump may be any distance.
        drawAllRows();
    }
    
    public void centerOn(int pixelX, int pixelY)
    {   
        // Centres on the point, moving at most 16 pixels per axis because of smoothScrollTo.
        smoothScrollTo(pixelX - 88, pixelY - 104);
    }
    
    /**
     * Moves the camera toward a top-left target by at most 16 pixels (one tile) per axis, then
     * rewrites the ring column and row that came into view.
     */
    public void smoothScrollTo(int pixelX, int pixelY)
    {   
        if (pixelX < 0) pixelX = 0;
        if (pixelY < 0) pixelY = 0;
        
        if (pixelX > mapWidth - 176) pixelX = mapWidth - 176;
        if (pixelY > mapHeight - 208) pixelY = mapHeight - 208;

        int deltaX = pixelX;
        int deltaY = pixelY;
        
        // Moving right, the new column is the one at the view's right edge: camera 0 with target
        // 40 moves to 16 and writes the column at x 192.
        if (cameraX <= pixelX)
        {   
            if (cameraX + 16 < pixelX) pixelX = cameraX + 16;
            deltaX = pixelX + 176;
        }
        else
        {   
            // Moving left, the new column is at the camera's new left edge.
            if (cameraX - 16 > pixelX) pixelX = cameraX - 16;
            deltaX = pixelX;
        }

        cameraX = pixelX;

        if (cameraY <= pixelY)
        {   
            if (cameraY + 16 < pixelY) pixelY = cameraY + 16;
            deltaY = pixelY + 208;
        }
        else
        {   
            if (cameraY - 16 > pixelY) pixelY = cameraY - 16;
            deltaY = pixelY;
        }

        cameraY = pixelY;

        // drawColumn clamps an x past the map's right edge to the last column.
        drawColumn(deltaX, cameraY);
        drawRow(cameraX, deltaY);

        activeLeft = cameraX - 24;
        activeTop = cameraY - 24;
        activeRight = cameraX+ 176 + 24;
        activeBottom = cameraY + 208 + 24;
    }
    
    /**
     * Writes every ring row from the camera position, refreshing the whole ring.
     */
    public void drawAllRows()
    {     
        for (int rowIdx = 0; rowIdx < ringRows; rowIdx++)
        {   
            drawRow(cameraX, cameraY + (rowIdx << 4));
        }
    }
    
    /**
     * Writes one ring column from the map column at pixelX, going down from pixelY.
     */
    public void drawColumn(int pixelX, int pixelY)
    {   
        // A negative coordinate is mirrored to positive rather than clamped.
        if (pixelX < 0) pixelX = -pixelX;
        if (pixelY < 0) pixelY = -pixelY;
        if (pixelX >= mapWidth) pixelX = mapWidth - 1;
        
        int tileCol = pixelX >> 4;
        // Ring column is the tile column modulo 12, so map column 13 lands in ring column 1.
        int layerCol = tileCol % ringCols;
        
        int tileRow = pixelY >> 4;
        int layerRow = tileRow % ringRows;
        
        int subX = tileCol & 0x03;
        int subY = tileRow & 0x03;
        
        // Block index from block column plus block row times blockCols.
        int blockIndex = (tileCol >> 2) + (tileRow >> 2) * blockCols;
        // Each block byte picks a 16-entry slice of mapData; inside it the tile sits at subX +
        // subY*4. Example: block 3, subX 1, subY 2 gives 48 + 1 + 8 = 57.
        int tileIndex = (blockMap[blockIndex] << 4) + subX + (subY << 2);
        
        // Row count is limited by the map's pixel height so the walk never reads past the last
        // block row, and by ringRows so the ring is written at most once.
        // It includes the last row; after that row the walk takes no further block step.
        int rowCount = ((mapHeight - 1 - pixelY) >> 4) + 1;
        if (rowCount >= ringRows) rowCount = ringRows;
        
        for (int step = 0; step < rowCount; step++)
        {   
            // The ring row wraps at ringRows, the same way the column wraps at ringCols.
            setTileCell(layerCol, layerRow, mapData[tileIndex]);
            layerRow++;
            
            if (layerRow == ringRows) layerRow = 0;
            
            subY++;
            
            // Crossing a block boundary steps down one block row (blockCols blocks per row) and
            // recomputes the slice base; otherwise moving one tile down adds 4.
            if (subY == 4 && step + 1 < rowCount)
            {   
                // Moves to the next block down and rebuilds the slice base.
                blockIndex += blockCols;
                subY = 0;
                tileIndex = (blockMap[blockIndex] << 4) + subX + (subY << 2);
            }
            else
            {   
                tileIndex += 4;
            }
        }
    }
    
    /**
     * Writes one ring row from the map row at pixelY, going right from pixelX.
     */
    public void drawRow(int pixelX, int pixelY)
    {
        if (pixelX < 0) pixelX = -pixelX;
        if (pixelY < 0) pixelY = -pixelY;
        // Only y is clamped to the map; x is not.
        if (pixelY >= mapHeight) pixelY = mapHeight - 1;
        
        int tileCol = pixelX >> 4;
        int layerCol = tileCol % ringCols;
        
        int tileRow = pixelY >> 4;
        int layerRow = tileRow % ringRows;
        
        int subX = tileCol & 0x03;
        // subY is the tile's row inside its block, already multiplied by 4.
        int subY = (tileRow & 0x03) << 2;
        
        int blockIndex = (tileCol >> 2) + (tileRow >> 2) * blockCols;
        int tileIndex = (blockMap[blockIndex] << 4) + subX + subY;
        
        // Counts tiles to the map's right edge, capped at the ring width. With mapWidth 1280 and
        // pixelX 1200, count is 4; it becomes 5 and stop 4, so the tiles at columns 75 to 79 are
        // written.
        int count = (mapWidth - 1 - pixelX) >> 4;
        if (count >= ringCols) count = ringCols;
        byte stop;
        // The post-increment gives stop the old count, so the last tile is written without a
        // further step.
        if (count < ringCols) stop = (byte)count++;
        else stop = (byte)(count + 1);
        
        for (int step = 0; step < count; step++)
        {   
            setTileCell(layerCol, layerRow, mapData[tileIndex]);
            
            // Past stop no step is taken, so blockIndex never moves beyond the row's last block.
            if (step < stop)
            {   
                layerCol++;
                
                if (layerCol == ringCols) layerCol = 0;
                
                subX++;
                
                if (subX == 4)
                {   
                    // Moves to the next block to the right.
                    blockIndex += 1;
                    subX = 0;
                    tileIndex = (blockMap[blockIndex] << 4) + subX + subY;
                }
                else
                {   
                    tileIndex++;
                }
            }
        }
    }
    
    /**
     * Writes one ring cell from a map byte.
     */
    public void setTileCell(int col, int row, int tile)
    {   
        // Map bytes are read unsigned.
        if (tile < 0) tile += 256;
        
        // 0 stays an empty cell; every other id is shifted by one because TiledLayer tile numbers
        // start at 1, so map tile 5 shows sheet tile 6.
        if (tile != 0) tileLayer.setCell(col, row, tile + 1);
        else tileLayer.setCell(col, row, 0);
    }
    
    public void paintTiles()
    {
        // The layer is a ring of ringCols x ringRows tiles; cameraX modulo the ring size gives where
        // the view starts inside it, and up to four copies are painted to cover wrap-around at the
        // right and bottom edges.
        graphics.setClip(tileViewX, tileViewY, 176, 208);
        
        // Example: cameraX 100 gives offX 100; since 192 - 100 = 92 is less than 176, a second
        // copy is painted 192 pixels further right.
        int offX = cameraX % layerPixelWidth;
        int offY = cameraY % layerPixelHeight;
        
        tileLayer.setPosition(tileViewX - offX, tileViewY - offY);
        tileLayer.paint(graphics);
        
        if (layerPixelWidth - offX < 176)
        {
            tileLayer.setPosition(tileViewX - offX + layerPixelWidth, tileViewY - offY);
            tileLayer.paint(graphics);
        }
        
        // Bottom copies work the same way, and the corner copy is needed only when both edges
        // wrap.
        if (layerPixelHeight - offY < 208)
        {
            tileLayer.setPosition(tileViewX - offX, tileViewY - offY + layerPixelHeight);
            tileLayer.paint(graphics);
            
            if (layerPixelWidth - offX < 176)
            {
                tileLayer.setPosition(tileViewX - offX + layerPixelWidth, tileViewY - offY + layerPixelHeight);
                tileLayer.paint(graphics);
            }
        }
    }
    
    /**
     * Reads the shape table, then the current level's objects, trigger items and boxes from its
     * world's resource, building every per-object array.
     */
    public void loadLevel()
    {
        InputStream levelStream;
        
        levelStream = getResource("D13");
        // Fifteen shapes of four bytes each.
        shapeData = new byte[4 * 5 * 3];
        readBytes(levelStream, shapeData, 0, shapeData.length);
        closeStream(levelStream);
        
        if (world == 1) levelStream = getResource("D9");
        else if (world == 2) levelStream = getResource("D10");
        else if (world == 3)
        {
            // For world 3 the resource changes at stage 13 minus levelOffset; the skip
            // offsets below are byte positions of each stage within its resource.
            if (currentLevel >= 13 - levelOffset) levelStream = getResource("D12");
            else levelStream = getResource("D11");
        }
        else levelStream = getResource("D9");

        // Levels not listed read from the start of the resource.
        if (currentLevel == 1) skipBytes(levelStream, 0);
        else if (currentLevel == 2) skipBytes(levelStream, 360);
        else if (currentLevel == 3) skipBytes(levelStream, 904);
        else if (currentLevel == 4) skipBytes(levelStream, 1808);
        else if (currentLevel == 5) skipBytes(levelStream, 0);
        else if (currentLevel == 6) skipBytes(levelStream, 512);
        else if (currentLevel == 7) skipBytes(levelStream, 1216);
        else if (currentLevel == 8) skipBytes(levelStream, 2130);
        else if (currentLevel == (byte)(9 - levelOffset)) skipBytes(levelStream, 0);
        else if (currentLevel == (byte)(10 - levelOffset)) skipBytes(levelStream, 691);
        else if (currentLevel == (byte)(11 - levelOffset)) skipBytes(levelStream, 1951);
        else if (currentLevel == (byte)(12 - levelOffset)) skipBytes(levelStream, 3361);
        else if (currentLevel == (byte)(13 - levelOffset)) skipBytes(levelStream, 0);
        else if (currentLevel == (byte)(14 - levelOffset)) skipBytes(levelStream, 192);
        
        // The level starts with three 16-bit counts: objects, extras and pool pairs.
        objectCount = readShort(levelStream);
        extraCount = readShort(levelStream);
        pairCount = readShort(levelStream);

        // Room for the file objects, one player entry, the extras and the spawn pool: 40, 2 and 3
        // give 49 entries and 392 bytes of entryData.
        entryData = new byte[8 * (objectCount + 1 + extraCount + pairCount * 2)];
        baseIndex = objectCount + 1 + extraCount + pairCount * 2;
        
        objectTypes = new int[baseIndex];
        objectX = new short[baseIndex];
        objectY = new short[baseIndex];
        
        objectOffsetX = new short[baseIndex];
        objectOffsetY = new short[baseIndex];

        effectSlots = new short[8 * 3];
        
        // baseIndex doubles as the byte offset of the current entry while reading
        for (index = 0; index < objectCount; index++)
        {
            // Each file object is 12 bytes: 16-bit x and y, then the 8 entry bytes.
            objectX[index] = readShort(levelStream);
            objectY[index] = readShort(levelStream);
            
            baseIndex = index * 8;
            entryData[baseIndex + 0] = readByte(levelStream);
            entryData[baseIndex + 1] = readByte(levelStream);
            entryData[baseIndex + 2] = readByte(levelStream);
            // Type is byte 2 (signed) plus byte 7 shifted up 16: byte 2 0x17 and byte 7 2 give
            // 0x20017, while byte 2 0xFF with byte 7 0 gives -1, the start marker.
            objectTypes[index] = entryData[index * 8 + 2];
            
            entryData[baseIndex + 3] = readByte(levelStream);
            entryData[baseIndex + 4] = readByte(levelStream);
            entryData[baseIndex + 5] = readByte(levelStream);
            entryData[baseIndex + 6] = readByte(levelStream);
            entryData[baseIndex + 7] = readByte(levelStream);
            
            objectTypes[index] += entryData[baseIndex + 7] << 16;
            // 0x2000C objects get byte 4 = 4, the tracking mode that updateSprites checks.
            if (objectTypes[index] == 0x2000C) entryData[baseIndex + 4] = 4;
        }
        
        // The player entry sits right after the file objects.
        playerIndex = objectCount;
        fillEntries(0x2001B, 1, 0, 6);
        objectCount++;
        extraObjectBase = objectCount;
        // Extras follow the player entry and use shape 11.
        fillEntries(0x30001, extraCount, 0, 11);
        objectCount += extraCount;
        // The spawn pool comes last, with byte-3 bit 0 set on each entry.
        fillEntries(0x2000C, pairCount * 2, 1, 0);
        // objectCount passes through a byte cast, so the total has to stay below 128 to keep its
        // value.
        objectCount = (short)(byte)(objectCount + pairCount * 2);
        
        // Items are copied raw, 8 bytes each.
        itemCount = readShort(levelStream);
        itemData = new byte[8 * itemCount];
        checkpointX = new short[itemCount];
        checkpointY = new short[itemCount];
        readBytes(levelStream, itemData, 0, itemData.length);
        
        // checkpointCount counts only the kept items.
        checkpointCount = 0;
        
        for (index = 0; index < itemCount; index++)
        {
            // Only items whose byte 6 equals their 1-based position are kept; checkpointCount counts
            // them.
            if (itemData[index * 8 + 6] == index + 1)
            {
                // Little-endian x from item bytes 0-1: bytes 0x20, 0x01 give 288.
                checkpointX[checkpointCount] = (short)toUnsigned(itemData[index * 8 + 0 + 0]);
                checkpointX[checkpointCount] += (short)(toUnsigned(itemData[index * 8 + 0 + 1]) << 8);
                
                checkpointY[checkpointCount] = (short)toUnsigned(itemData[index * 8 + 2 + 0]);
                checkpointY[checkpointCount] += (short)(toUnsigned(itemData[index * 8 + 2 + 1]) << 8);
                // y gets the item's height byte 5 added, so the point sits at the item's bottom.
                checkpointY[checkpointCount] += itemData[index * 8 + 5];
                
                checkpointCount++;
            }
        }
        
        // Each box in the file is three shorts: owner object, left edge, right edge.
        boxCount = readShort(levelStream);
        boxData = new short[5 * boxCount];
        
        for (index = 0; index < boxCount; index++)
        {
            boxData[index * 5 + 0] = readShort(levelStream);
            boxData[index * 5 + 2] = readShort(levelStream);
            boxData[index * 5 + 4] = readShort(levelStream);
        }
        closeStream(levelStream);
    }
    
    /**
     * Initialises count entries from objectCount onward with the given type, flag and shape.
     */
    public void fillEntries(int objectType, int count, int flag, int bonusType)
    {
        for (index = (byte)objectCount; index < objectCount + count; index++)
        {
            // x and y of -1 mark the entry as unplaced; the spawner looks for this value.
            objectX[index] = objectY[index] = -1;
            
            baseIndex = index * 8;
            entryData[baseIndex + 0] = 0;
            // Byte 1 of -1 means no parent link.
            entryData[baseIndex + 1] = -1;
            objectTypes[index] = objectType;
            
            // ORed into a freshly allocated zero byte, so byte 3 ends equal to flag.
            entryData[baseIndex + 3] |= flag;
            entryData[baseIndex + 4] = entryData[baseIndex + 5] = 0;
            // bonusType lands in byte 6, the shape index that checkObjectHit and checkSpriteHit
            // read.
            entryData[baseIndex + 6] = (byte)bonusType;
            entryData[baseIndex + 7] = 0;
        }
    }
    
    /**
     * Stores the sprite ids drawPlayer combines with playerFrame; each id is sheet << 16 | frame.
     */
    public void setSpriteParams(int special, int specialMirrored,
            int idleMirrored, int idleBase, int walkMirrored,
            int walkBase, int actionMirrored, int actionBase)
    {
        specialFrame = special;
        specialFrameMirrored = specialMirrored;
        idleFrameMirrored = idleMirrored;
        idleFrameBase = idleBase;
        walkFrameMirrored = walkMirrored;
        walkFrameBase = walkBase;
        actionFrameMirrored = actionMirrored;
        actionFrameBase = actionBase;
    }

    /**
     * Sets jump physics and pose frames for characterType 0, 1 or 2; any other value keeps the
     * previous settings.
     */
    public void setupCharacter() {
        if (characterType == 0) {
            jumpPower = -18;
            gravity = 4;
            jumpLimit = 8;
            // Character 0's ids lie on sheet 0, character 1's on sheet 9 (589825 is 0x90001) and
            // character 2's on sheet 1, the sheets endLevel releases for each.
            setSpriteParams(0, 0, 6, 1, 13, 11, 15, 17);
            idleFrameCount = 4;
            moveFrameCount = 4;
            jumpFrameCount = 1;
            fallFrameCount = 1;
            actionFrameCount = 1;
            hurtFrameCount = 1;
        } else if (characterType == 1) {
            jumpPower = -20;
            gravity = 4;
            jumpLimit = 8;
            setSpriteParams(589825, 589824, 589832, 589826, 589842, 589838, 589846, 589848);
        } else if (characterType == 2) {
            jumpPower = -22;
            gravity = 4;
            jumpLimit = 8;
            setSpriteParams(65537, 65536, 65544, 65538, 65554, 65550, 65558, 65560);
        }
        // Characters 1 and 2 share the same frame counts.
        if (characterType == 1 || characterType == 2) {
            idleFrameCount = 5;
            moveFrameCount = 5;
            jumpFrameCount = 3;
            fallFrameCount = 3;
            actionFrameCount = 1;
            hurtFrameCount = 1;
        }
    }

    /**
     * Marks all four shot slots free; x -1 is the free marker.
     */
    public void clearEffects() {
        index = 0;
        while (index < 4) {
            baseIndex = index * 6;
            effectSlots[baseIndex + 0] = -1;
            effectSlots[baseIndex + 2] = -1;
            effectSlots[baseIndex + 4] = -1;
            effectSlots[baseIndex + 5] = -1;
            index++;
        }
    }

    /**
     * Resets per-life and per-level state, then puts every object back into its start state. The
     * object arrays and shapeData must already be loaded, and entryData must hold 8 bytes
     * for each of the objectCount objects.
     */
    public void startLevel() {
        // velocityY is read from gravity before setupCharacter runs, so it takes the value left
        // from the previous level or character.
        velocityY = gravity;
        // Fresh arrays each level, so no pose or hit codes carry over.
        playerPos = new int[2];
        actionStates = new byte[5];
        jumpPhase = 0;
        dying = 0;
        messageIndex = 0;
        playerFlags = 0;
        playerFrame = 0;
        effectFrame = 0;
        effectTimer = 0;
        playerAnim = 1;
        dashFlag = 0;
        visibleCount = 0;
        startObject = 0;
        inputLock = 0;
        // Health is refilled to the maximum.
        health = maxHealth;
        // -1 makes respawn use the start object.
        checkpoint = -1;
        extraObjectCount = 0;
        hasEntered = 0;
        // Matching screenTick stops the player entry's step in updateSprites from running on the
        // first tick.
        levelStartTick = screenTick;
        // Bit 0x20 lets paintScreen call endPlay.
        playerFlags |= 0x20;
        // Both lists hold 30 entries, so no more than 30 objects may be listed at once.
        visibleObjects = new byte[30];
        activeList = new byte[30];
        // setupCharacter must run before the health and frame fields are used. It sets jumpPower,
        // speeds and frame bases, so calling it here also undoes gravity changes made while
        // walking.
        setupCharacter();
        if (characterType == 0) {
            // Entry 13 is shape 3's y offset: 16 for character 0, 10 for the others.
            shapeData[13] = 16;
        } else {
            shapeData[13] = 10;
        }
        clearEffects();
        index = 0;
        while (index < objectCount) {
            objectOffsetX[index] = 0;
            objectOffsetY[index] = 0;
            // Every object starts visible before the per-type rules below hide some.
            entryData[index * 8 + 3] &= ~1;
            entryData[index * 8 + 0] = 0;
            entryData[index * 8 + 7] = 0;
            entryData[index * 8 + 1] = 0;
            // First visible list, from an x test against the camera.
            if (isOnScreen(objectX[index]) != 0) {
                visibleObjects[visibleCount] = index;
                visibleCount++;
            }
            // Types -1 and -2 are invisible markers; -1 also gives the start position.
            if (objectTypes[index] == -1) {
                startObject = index;
                entryData[index * 8 + 3] |= 1;
            }
            if (objectTypes[index] == -2) {
                entryData[index * 8 + 3] |= 1;
            }
            // Each type 0x30000 object gets one extra entry placed 22 right and 18 below it, and
            // bit 4 keeps the 0x30000 object itself out of collectNearbyObjects.
            if (objectTypes[index] == 196608) {
                objectX[extraObjectBase + extraObjectCount] = (short) (objectX[index] + 22);
                objectY[extraObjectBase + extraObjectCount] = (short) (objectY[index] + 18);
                entryData[index * 8 + 3] |= 4;
                extraObjectCount++;
            }
            if (objectTypes[index] == 131094 || objectTypes[index] == 196617 || objectTypes[index] == 131102) {
                entryData[index * 8 + 3] |= 4;
            }
            // Byte 1 of -1 marks a 0x2000C object as having no spawner.
            if (objectTypes[index] == 131084) {
                entryData[index * 8 + 1] = -1;
            }
            // Type 0x2001E starts in phase 2.
            if (objectTypes[index] == 131102) {
                entryData[index * 8 + 7] = 2;
            }
            // Bit currentLevel-1 of levelMask marks this object type as done for the level, e.g.
            // level 3 tests bit 4. Level 1 is the lowest valid value.
            if (objectTypes[index] == 131111 && (levelMask & 1 << currentLevel - 1) != 0) {
                entryData[index * 8 + 3] |= 1;
            }
            if (objectTypes[index] == 196613) {
                entryData[index * 8 + 1] = 0;
            }
            // Clears a leftover hit flag.
            if (objectTypes[index] == 131095) {
                entryData[index * 8 + 3] &= ~0x10;
            }
            if (objectTypes[index] == 262166) {
                specialObject = index;
            }
            // On level 13 minus levelOffset, once bit 0x800 of progressFlags is set, these
            // two object types start hidden by setting bit 1 of byte 3.
            if (currentLevel == 13 - levelOffset && (objectTypes[index] == 327680 || objectTypes[index] == 131084) && (progressFlags & 0x800) != 0) {
                entryData[index * 8 + 3] |= 1;
            }
            // Byte 5 of type 0x20020 is its bit in collectedMask, so collected ones stay hidden;
            // every other type's byte 5 timer restarts at 0.
            if (objectTypes[index] == 131104) {
                if ((collectedMask & 1 << entryData[index * 8 + 5]) != 0) {
                    entryData[index * 8 + 3] |= 1;
                }
            } else {
                entryData[index * 8 + 5] = 0;
            }
            index++;
        }
        // The player entry starts hidden.
        entryData[playerIndex * 8 + 3] |= 1;
        // The player and the view start at the start object, then the camera is centred and the
        // ring filled.
        viewX = playerPos[0] = objectX[startObject];
        viewY = playerPos[1] = objectY[startObject];
        centerOn(viewX, viewY);
        drawAllRows();
    }

    /**
     * Drops the level arrays and releases the text blocks, image sheets and sounds that the level
     * load acquired.
     */
    public void endLevel() {
        playerPos = null;
        actionStates = null;
        visibleObjects = null;
        activeList = null;
        itemData = null;
        boxData = null;
        entryData = null;
        objectTypes = null;
        objectX = null;
        objectY = null;
        objectOffsetX = null;
        objectOffsetY = null;
        effectSlots = null;
        checkpointX = null;
        checkpointY = null;
        shapeData = null;
        // Releases the level's message block, matching the blocks paintScreen acquires at step 85.
        if (currentLevel == 1) {
            releaseTextSlot(5);
        } else if (currentLevel == 2) {
            releaseTextSlot(6);
        } else if (currentLevel == 3) {
            releaseTextSlot(7);
        } else if (currentLevel == 5) {
            releaseTextSlot(8);
        } else if (currentLevel == 9) {
            releaseTextSlot(9);
        } else if (currentLevel == 13 - levelOffset) {
            releaseTextSlot(10);
        }
        releaseTextSlot(2);
        // Releases the character's sheet, the shared sheet 2 and the world's sheet, matching steps
        // 87 and 90 of the level load.
        if (characterType == 0) {
            releaseImageSlot(0);
        }
        if (characterType == 1) {
            releaseImageSlot(9);
        }
        if (characterType == 2) {
            releaseImageSlot(1);
        }
        releaseImageSlot(2);
        if (world == 1) {
            releaseImageSlot(3);
        }
        if (world == 2) {
            releaseImageSlot(10);
        }
        if (world == 3) {
            if (currentLevel == 13) {
                releaseImageSlot(5);
            } else {
                releaseImageSlot(4);
            }
        }
        // soundBank becomes -1, so the next loadSoundBank call reloads in full.
        releaseSounds(false);
        releaseAssets();
        verticalLock = 0;
        System.gc();
    }

    /**
     * Puts the player back after a lost life. Unlike startLevel it keeps health, lives,
     * coinCount and the checkpoint, and it clears byte 5 for every object before the collected
     * check. That check therefore always tests bit 0 of collectedMask.
     */
    public void respawn() {
        jumpPhase = 0;
        playerFlags = 0;
        playerFrame = 0;
        playerAnim = 1;
        verticalLock = 0;
        inputLock = 0;
        effectFrame = 0;
        effectTimer = 0;
        visibleCount = 0;
        inputLock = 0;
        // Shots go back to 3 on each respawn.
        ammo = 3;
        playerFlags |= 0x20;
        clearEffects();
        // Clears the pose and hit codes of the lost life.
        index = 0;
        while (index < 5) {
            actionStates[index] = 0;
            index++;
        }
        index = 0;
        while (index < objectCount) {
            objectOffsetX[index] = 0;
            objectOffsetY[index] = 0;
            entryData[index * 8 + 3] &= ~1;
            entryData[index * 8 + 0] = 0;
            entryData[index * 8 + 5] = 0;
            entryData[index * 8 + 7] = 0;
            entryData[index * 8 + 1] = 0;
            // Type 0x20023 objects stay hidden after a respawn.
            if (objectTypes[index] == 131107) {
                entryData[index * 8 + 3] |= 1;
            }
            if (objectTypes[index] == -1) {
                startObject = index;
                entryData[index * 8 + 3] |= 1;
            }
            if (objectTypes[index] == 131094 || objectTypes[index] == 196617) {
                entryData[index * 8 + 3] |= 4;
            }
            if (objectTypes[index] == 131111 && (levelMask & 1 << currentLevel - 1) != 0) {
                entryData[index * 8 + 3] |= 1;
            }
            if (objectTypes[index] == 131095) {
                entryData[index * 8 + 3] &= ~0x10;
            }
            if (objectTypes[index] == 131104 && (collectedMask & 1 << entryData[index * 8 + 5]) != 0) {
                entryData[index * 8 + 3] |= 1;
            }
            index++;
        }
        entryData[playerIndex * 8 + 3] |= 1;
        // Returns to the last checkpoint when one was reached, or otherwise to the start object.
        if (checkpoint != -1) {
            viewX = playerPos[0] = checkpointX[checkpoint];
            viewY = playerPos[1] = checkpointY[checkpoint];
            centerOn(viewX, viewY);
        } else {
            viewX = playerPos[0] = objectX[startObject];
            viewY = playerPos[1] = objectY[startObject];
            centerOn(viewX, viewY);
        }
        // Refills the ring, since centerOn moves the camera only 16 pixels.
        drawAllRows();
    }

    /**
     * Draws one gameplay frame and runs object logic between the drawing steps: backdrop, tiles,
     * camera, object updates, objects, player, shots and HUD.
     */
    public void paintGame() {
        drawBackground(cameraX, 0, 0);
        graphics.setClip(0, 0, 176, 208);
        paintTiles();
        // The camera moves after the tiles are painted, so this frame's tiles use the previous
        // frame's camera, and scrollTo rewrites the whole ring every frame.
        scrollTo(viewX, viewY);
        // Object logic runs before the objects are drawn, so positions drawn are the updated ones.
        updateSprites();
        drawObjects();
        updateEnemies();
        // A held or carried player is not drawn; a blinking one shows on odd ticks, unless the
        // drowning sequence is running.
        if ((playerFlags & 0x200) == 0 && (playerFlags & 0x400) == 0) {
            if ((playerFlags & 0x80) == 0) {
                drawPlayer();
            } else if ((playerFlags & 0x800) != 0) {
                drawPlayer();
            } else if ((screenTick & 1) != 0) {
                // Blink the player on alternate frames.
                drawPlayer();
            }
        }
        drawEffects();
        drawHud();
        // The view follows the player for the next frame's scrollTo.
        viewX = playerPos[0];
        viewY = playerPos[1];
    }

    /**
     * Draws the player's pose and advances its frame, then plays the hurt and drowning overlays;
     * the drowning sequence ends by taking a life or ending the game.
     */
    public void drawPlayer() {
        if (playerAnim != -1) {
            if (playerAnim == 0) {
                // Poses 0 and 1 are standing, mirrored or not, using the frame endPlay chose.
                drawClippedTile(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, idleFrameMirrored + playerFrame, graphics, screenGraphics);
            } else if (playerAnim == 1) {
                drawClippedTile(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, idleFrameBase + playerFrame, graphics, screenGraphics);
            } else if (playerAnim != 2 && playerAnim != 3) {
                if (playerAnim != 8 && playerAnim != 7) {
                    if (playerAnim == 9) {
                        if (playerFrame < 3) {
                            playerFrame++;
                        } else {
                            playerFrame = 0;
                        }
                        // Pose 9 cycles sheet 0 frames 19 to 22.
                        drawClippedTile(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, 19 + playerFrame, graphics, screenGraphics);
                    } else if (playerAnim != 11 && playerAnim != 10) {
                        if (playerAnim == 12) {
                            drawClippedTile(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, specialFrame, graphics, screenGraphics);
                        } else if (playerAnim == 13) {
                            drawClippedTile(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, specialFrameMirrored, graphics, screenGraphics);
                        }
                    } else {
                        // Firing poses use a fixed sprite per character and direction, then
                        // updatePlayerAnim restores the base pose.
                        if (characterType == 1) {
                            if (playerAnim == 11) {
                                drawClippedTile(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, 589850, graphics, screenGraphics);
                            } else {
                                drawClippedTile(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, 589851, graphics, screenGraphics);
                            }
                        } else if (playerAnim == 11) {
                            drawClippedTile(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, 65562, graphics, screenGraphics);
                        } else {
                            drawClippedTile(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, 65563, graphics, screenGraphics);
                        }
                        updatePlayerAnim();
                    }
                } else {
                    // Poses 7 and 8 cycle frames 0 to actionFrameCount.
                    if (playerFrame < actionFrameCount) {
                        playerFrame++;
                    } else {
                        playerFrame = 0;
                    }
                    if (playerAnim == 8) {
                        drawClippedTile(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, actionFrameBase + playerFrame, graphics, screenGraphics);
                    }
                    if (playerAnim == 7) {
                        drawClippedTile(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, actionFrameMirrored + playerFrame, graphics, screenGraphics);
                    }
                }
            } else {
                // In the air the frame follows velocityY: 0 while rising; while falling, frame 1
                // for character 0, and frames cycling 1 to 3 for the others.
                if ((playerFlags & 1) != 0) {
                    if (velocityY < 0) {
                        playerFrame = 0;
                    }
                    if (velocityY > 0) {
                        if (characterType == 0) {
                            playerFrame = 1;
                        } else if (characterType == 1) {
                            if (playerFrame < 3) {
                                playerFrame++;
                            } else {
                                playerFrame = 1;
                            }
                        } else if (characterType == 2) {
                            // While gliding, walkCounter holds frame 2 for six frames, cycles on
                            // frames 7 and 8, then starts over.
                            if ((playerFlags & 0x1000) != 0) {
                                walkCounter++;
                                if (walkCounter <= 6) {
                                    playerFrame = 2;
                                } else if (walkCounter > 6 && walkCounter < 9) {
                                    if (playerFrame < 3) {
                                        playerFrame++;
                                    } else {
                                        playerFrame = 1;
                                    }
                                } else {
                                    walkCounter = 0;
                                }
                            } else if (playerFrame < 3) {
                                playerFrame++;
                            } else {
                                playerFrame = 1;
                            }
                        }
                        // Gliding lowers gravity to 0 on three ticks of four and 1 on the fourth,
                        // and caps the fall at 2; screenTick 8 gives gravity 1.
                        if (characterType == 2) {
                            if ((playerFlags & 0x1000) != 0) {
                                if ((screenTick & 3) != 0) {
                                    gravity = 0;
                                } else {
                                    gravity = 1;
                                }
                                jumpLimit = 2;
                            } else {
                                gravity = 4;
                                jumpLimit = 8;
                            }
                        }
                    }
                } else if (airState == 1 || airState == 2) {
                    playerFrame = 1;
                }
                if (playerAnim == 2) {
                    drawClippedTile(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, walkFrameMirrored + playerFrame, graphics, screenGraphics);
                }
                if (playerAnim == 3) {
                    drawClippedTile(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, walkFrameBase + playerFrame, graphics, screenGraphics);
                }
            }
        }
        // The hurt overlay cycles sheet 2 frames 0 to 2 and ends after effectTimer reaches 20.
        if ((playerFlags & 0x100) != 0) {
            drawClippedTile(playerPos[0] - cameraX, playerPos[1] - cameraY, 131072 + effectFrame, graphics, screenGraphics);
            if (effectFrame < 2) {
                effectFrame++;
            } else {
                effectFrame = 0;
            }
            if (effectTimer < 20) {
                effectTimer++;
            } else {
                playerFlags &= ~0x100;
            }
        }
        // The drowning overlay plays sheet 10 frames 4 to 7, 24 pixels above the player, then
        // clears the bit.
        if ((playerFlags & 0x800) != 0) {
            drawClippedTile(playerPos[0] - cameraX, playerPos[1] - 24 - cameraY, 655364 + effectFrame, graphics, screenGraphics);
            if (effectFrame < 3) {
                effectFrame++;
            } else {
                playerFlags &= ~0x800;
                effectFrame = 0;
                // A life is lost unless the player was blinking; with no lives left the game-over
                // screen is requested instead.
                if ((playerFlags & 0x80) == 0) {
                    if (lives > 0) {
                        lives--;
                        health = maxHealth;
                    } else {
                        dying = 1;
                        playMusic(1, 0, sound, 1);
                        nextScreen = 18;
                        currentScreen = 18;
                    }
                }
                // Respawn happens only while the game goes on.
                if (dying == 0) {
                    respawn();
                }
            }
        }
    }

    /**
     * Picks the base pose from the airborne and facing bits: 2 or 3 in the air, 0 or 1 on the
     * ground.
     */
    public void updatePlayerAnim() {
        if ((playerFlags & 1) != 0) {
            if ((playerFlags & 8) != 0) {
                playerAnim = 2;
            } else {
                playerAnim = 3;
            }
        } else if ((playerFlags & 8) != 0) {
            playerAnim = 0;
        } else {
            playerAnim = 1;
        }
    }

    /**
     * Returns 1 when x lies between 88 left of the camera and the view's right edge; y is not
     * tested.
     */
    public int isOnScreen(int i) {
        if (i >= cameraX - 88 && i <= cameraX + 176) {
            return 1;
        }
        return 0;
    }

    /**
     * Rebuilds the list of objects updated this frame: those within the band from 128 left to 32
     * right of the player and, except on level 14, from 48 above to 16 below. Objects with byte-3
     * bit 1, 2 or 4 set are left out.
     */
    public void collectNearbyObjects() {
        visibleCount = 0;
        index = 0;
        while (index < objectCount) {
            objX = objectX[index] + objectOffsetX[index];
            objY = objectY[index] + objectOffsetY[index];
            if (objX < playerPos[0] + 64) {
                // On level 14 the vertical band is not applied.
                if (currentLevel != 14) {
                    if (objY > playerPos[1] - 48 && objY < playerPos[1] + 16) {
                        baseIndex = index * 8;
                        if ((entryData[baseIndex + 3] & 1) == 0 && (entryData[baseIndex + 3] & 4) == 0 && objX > playerPos[0] - 128 && objX < playerPos[0] + 32
                                && (entryData[baseIndex + 3] & 2) == 0) {
                            visibleObjects[visibleCount] = index;
                            visibleCount++;
                        }
                    }
                } else {
                    baseIndex = index * 8;
                    if ((entryData[baseIndex + 3] & 1) == 0 && (entryData[baseIndex + 3] & 4) == 0 && objX > playerPos[0] - 128 && objX < playerPos[0] + 32
                            && (entryData[baseIndex + 3] & 2) == 0) {
                        visibleObjects[visibleCount] = index;
                        visibleCount++;
                    }
                }
            }
            index++;
        }
    }

    /**
     * Draws the HUD at fixed screen positions: frame, health pips, coins, shot count and lives.
     */
    public void drawHud() {
        // In pose 6 the view follows the player here, vertically only while verticalLock is 0.
        if (playerAnim == 6) {
            viewX = playerPos[0];
            if (verticalLock == 0) {
                viewY = playerPos[1];
            }
        }
        drawClippedTile(0, 0, 131075, graphics, screenGraphics);
        drawClippedTile(176, 0, 131076, graphics, screenGraphics);
        int hudX = 52;
        drawClippedTile(hudX, 0, 131077, graphics, screenGraphics);
        // Filled pips for current health and empty ones up to maxHealth, 13 pixels apart from x
        // 56.
        if (health >= 0) {
            index = 0;
            while (index < health) {
                drawClippedTile(hudX + 4 + index * 13, 4, 131080, graphics, screenGraphics);
                index++;
            }
            index = health;
            while (index < maxHealth) {
                drawClippedTile(hudX + 4 + index * 13, 4, 131079, graphics, screenGraphics);
                index++;
            }
        }
        // One coin icon per coin, 8 pixels apart.
        index = 0;
        while (index < coinCount) {
            drawClippedTile(hudX - 4 + (index << 3), 20, 131078, graphics, screenGraphics);
            index++;
        }
        // ammo is drawn as two digits, so values from 0 to 99 show correctly. For example,
        // 37 draws 3 at x=152 and 7 at x=160.
        int tens = ammo / 10;
        drawClippedTile(152, 26, 393216 + tens, graphics, screenGraphics);
        drawClippedTile(160, 26, 393216 + (ammo - tens * 10), graphics, screenGraphics);
        // Lives use sheet 6 digit frames; a negative count shows 0.
        if (lives >= 0) {
            drawClippedTile(12, 26, 393216 + lives, graphics, screenGraphics);
        } else {
            drawClippedTile(12, 26, 393216, graphics, screenGraphics);
        }
    }

    /**
     * Draws a framed box at (x, y) of size width by height, as nested fills inset by 1, 3 and 4 pixels,
     * with corner sprites. An icon of 1 also adds an icon inside the border.
     */
    public void drawPanel(int x, int y, int width, int height, int icon) {
        // 0xFF000000 black, a lighter border, black again, then the fill: the same layering
        // buildRow bakes into its row images.
        graphics.setColor(-16777216);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(-2843587);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(-16777216);
        graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
        graphics.setColor(-204147);
        graphics.fillRect(x + 4, y + 4, width - 8, height - 8);
        // Corner sprites are sheet 6 frames 10 to 13, placed at the panel's four corners.
        drawClippedTile(x, y, 393226, graphics, screenGraphics);
        drawClippedTile(x + width, y, 393227, graphics, screenGraphics);
        drawClippedTile(x + width, y + height, 393229, graphics, screenGraphics);
        drawClippedTile(x, y + height, 393228, graphics, screenGraphics);
        if (icon == 1) {
            drawClippedTile(x + 3 + 4, y + 3 + 4, 131083, graphics, screenGraphics);
        }
    }
    
    /**
     * Moves the shots, the level 14 follower and every listed object by its type's rules, using
     * the scratch copies of each entry's bytes, and moves the player entry once per tick.
     */
    public void updateSprites() {
        //精灵们的状态控制
        index = 0;
        
        while (index < 4) {
            baseIndex = index * 6;
            // objBase serves here as a "shot finished" flag.
            objBase = 0;
            if (effectSlots[baseIndex + 0] != -1) {
                if (effectSlots[baseIndex + 0] != -1) {
                    // The shot's current x is its start plus distance; past the map's right edge
                    // it counts as stopped (2).
                    if (effectSlots[baseIndex + 0] + effectSlots[baseIndex + 4] < mapWidth) {
                        moveResult = getTileType(effectSlots[baseIndex + 0] + effectSlots[baseIndex + 4],
                                effectSlots[baseIndex + 2]);
                    } else {
                        moveResult = 2;
                    }
                    
                    // An empty tile (0) tests for a hit; tile type 1 lets the shot pass; any other
                    // type stops it.
                    if (moveResult == 0) {
                        if (checkSpriteHit(effectSlots[baseIndex + 0] + effectSlots[baseIndex + 4],
                                effectSlots[baseIndex + 2]) == 1) {
                            effectSlots[index * 6 + 5] = 2;
                        }
                    } else {
                        if (moveResult != 1) {
                            effectSlots[index * 6 + 5] = 2;
                        }
                    }
                }
                
                // Left shots move 12 per frame until past -100 and right shots until past 100: 0,
                // 12, ... 96, 108, then the slot is freed. Direction 2 shots are freed by
                // drawEffects.
                if (effectSlots[baseIndex + 5] == 1) {
                    if (effectSlots[baseIndex + 4] > -100) {
                        effectSlots[baseIndex + 4] -= 12;
                    } else {
                        objBase = 1;
                    }
                }
                
                if (effectSlots[baseIndex + 5] == 0) {
                    if (effectSlots[baseIndex + 4] < 100) {
                        effectSlots[baseIndex + 4] += 12;
                    } else {
                        objBase = 1;
                    }
                }
                
                // 超出范围后清空该槽位
                if (objBase == 1) {
                    effectSlots[baseIndex + 4] = 0;
                    effectSlots[baseIndex + 0] = -1;
                    effectSlots[baseIndex + 2] = -1;
                }
            }
            index++;
        }
        
        // specialObject 对象跟随玩家
        if (currentLevel == (14 - levelOffset))
        {
            // objY is taken 47 below the follower's position.
            objX = objectX[specialObject] + objectOffsetX[specialObject];
            objY = objectY[specialObject] + objectOffsetY[specialObject] + 47;
            baseIndex = specialObject * 8;
            // Byte 5 counts ticks and byte 7 picks the bob direction, which flips every 4 ticks.
            entryData[baseIndex + 5]++;
            entryData[baseIndex + 0] = 1;
            
            if (entryData[baseIndex + 7] == 0) {
                objectOffsetY[specialObject]--;
            } else {
                if (entryData[baseIndex + 7]
                        == 1) {
                    objectOffsetY[specialObject]++;
                }
            }
            
            if (entryData[baseIndex + 5] == 4) {
                if (entryData[baseIndex + 7] ==
                        0) {
                    entryData[baseIndex + 7]++;
                } else {
                    entryData[baseIndex + 7]--;
                }
                entryData[baseIndex + 5] = 0;
            }
            // The follower moves 5 toward the player until within 6 pixels, then closes in
            // vertically.
            clipHeight2 = objX - playerPos[0];
            if ((clipHeight2 > 6) || (clipHeight2 < -6)) {
                if (clipHeight2 < 0) {
                    objectX[specialObject] += 5;
                } else {
                    objectX[specialObject] -= 5;
                }
            } else {
                clipHeight2 = playerPos[1] - objY;
                if (clipHeight2 > 0) {
                    objectOffsetY[specialObject]++;
                }
                if (clipHeight2 < 0) {
                    objectOffsetY[specialObject]--;
                }
            }
        }
        
        
        index = 0;
        
        // Each listed object's bytes are copied into the scratch fields, changed by its type's
        // rules, then written back.
        while (index < visibleCount) {
            baseIndex = visibleObjects[index] * 8;
            pixelWidth = visibleObjects[index];
            objectFlags = entryData[baseIndex + 3];
            objectFrame = entryData[baseIndex + 0];
            objectPhase = entryData[baseIndex + 7];
            objectTimer = entryData[baseIndex + 5];
            
            objX = objectX[pixelWidth] + objectOffsetX[pixelWidth];
            objY = objectY[pixelWidth] + objectOffsetY[pixelWidth];//第二参数Y相对位置
            
            // Byte-3 bit 1 (value 2) freezes an object.
            if ((objectFlags & 0x2) == 0) {
                // A 0x20023 object with bit 0x20 plays frames 0 to 3, then is hidden, loses flags
                // 0x10 and 0x20, and gets position -1, which frees a pool entry.
                if ((objectTypes[pixelWidth] == 0x20023)
                        && ((objectFlags & 0x20) != 0)) {
                    if (objectFrame <
                            3) {
                        objectFrame++;
                    } else {
                        objectFlags |= 1;
                        objectFlags &= ~0x30;
                        objectFrame = 0;
                        
                        objectY[pixelWidth]
                                = objectX[pixelWidth]
                                = -1;
                    }
                }
                
                if ((objectTypes[pixelWidth] == 0x2001e))
                {
                    // Every 50 ticks the spawner uses one charge from objectPhase and looks for a free
                    // object. objectTimer is reset even when no charge is left, so the timer keeps
                    // cycling.
                    if (objectTimer
                            >= 50) {
                        if (objectPhase
                                > 0) {
                            objectPhase--;
                            // Only the last pairCount*2 entries of the object pool are searched. An
                            // entry is free when objectX is -1, which is the value written when an
                            // object finishes its 0x20023 sequence. The result is cast to byte, so
                            // pool indices must stay below 128.
                            scanIndex = (byte) (objectCount - (pairCount * 2));
                            
                            // 寻找空闲对象
                            while (scanIndex < objectCount) {
                                if (objectX[scanIndex] == -1)
                                {
                                    objectX[scanIndex] = objectX[pixelWidth];
                                    objectY[scanIndex] = objectY[pixelWidth];
                                    entryData[scanIndex * 8 + 4] = 4;
                                    // Byte 1 links the new object to its spawner; when the object
                                    // is destroyed, that spawner's byte 7 gains a charge back.
                                    entryData[scanIndex * 8 + 1] = visibleObjects[index];
                                    entryData[scanIndex * 8
                                            + 3] &= ~0x31;
                                    
                                    objectTypes[scanIndex] = 0x2000c;
                                    objectOffsetX[scanIndex] = objectOffsetY[scanIndex] = 0;
                                    // Odd charges spawn 8 left and even charges 8 right. The
                                    // relative x is set opposite, so the visible start point
                                    // (objectX + objectOffsetX) stays at the spawner's x. The visible
                                    // y ends 16 - 16 = 0 away as well.
                                    if ((objectPhase & 0x1) != 0) {
                                        objectX[scanIndex] -= 8;
                                        objectY[scanIndex] += 16;
                                        objectOffsetX[scanIndex] += 8;
                                    } else {
                                        objectX[scanIndex] += 8;
                                        objectY[scanIndex] += 16;
                                        objectOffsetX[scanIndex] -= 8;
                                    }
                                    objectOffsetY[scanIndex] -=
                                            16;
                                    break;
                                }
                                scanIndex++;
                            }
                        }
                        objectTimer = 0;
                    }
                    objectTimer++;
                }
                
                // With field 4 equal to 3 the object runs a timed sequence. While bit 0 is set it
                // waits 40 ticks, then clears the bit and switches to 0x20010. Otherwise it
                // switches to 0x20011 after 80 ticks and to 0x20012 at 100. Counting stops once it
                // is 0x20012. All these limits stay within the byte range of objectTimer.
                if ((entryData[baseIndex + 4] == 3)) {
                    if ((objectFlags & 1) != 0) {
                        objectTimer++;
                        if (objectTimer == 0x28) {
                            objectFlags &= ~1;
                            objectTypes[pixelWidth] = 0x20010;
                            objectTimer = objectPhase = 0;
                        }
                    } else {
                        if (objectTypes[pixelWidth] != 0x20012) {
                            objectTimer++;
                        }
                        
                        if (objectPhase == 0) {
                            if (objectTimer == 0x50) {
                                objectTypes[pixelWidth] = 0x20011;
                                objectTimer = 0;
                                objectPhase = 1;
                            }
                        } else {
                            if ((objectPhase == 1) && (objectTimer == 0x64)) {
                                objectTypes[pixelWidth] = 0x20012;
                            }
                        }
                    }
                }
                // Type 0x40004 shows frame 0 while its timer is below 10 and frame 1 until it
                // passes 20, then restarts.
                if ((objectTypes[pixelWidth] == 0x40004))
                {
                    if (objectTimer < 10) {
                        objectFrame = 0;
                    } else {
                        objectFrame = 1;
                    }
                    
                    if (objectTimer > 20) {
                        objectTimer = 0;
                    }
                    objectTimer++;
                }
                
                // Phases 0 and 1 toggle frames 0-1 while objectTimer is below 10. Phase 2 counts
                // the frame up to 3, and phase 3 counts it back to 0, then returns to phase 0.
                if ((objectTypes[pixelWidth] == 655375))
                {
                    if ((objectPhase == 1) || (objectPhase == 0)) {
                        if (objectTimer < 10) {
                            if (objectFrame < 1) {
                                objectFrame++;
                            } else {
                                objectFrame = 0;
                            }
                        }
                    }
                    if (objectPhase == 2) {
                        if (objectFrame < 0x3) {
                            objectFrame++;
                        } else {
                            objectPhase++;
                        }
                    }
                    if (objectPhase == 0x3) {
                        if (objectFrame != 0) {
                            objectFrame--;
                        } else {
                            objectPhase = 0;
                            objectTimer = 0;
                        }
                    }
                }
                
                // Patrols between the box's left edge (field 2) and right edge (field 4), moving 4
                // per frame. The objectTypes value flips between 0x40010 and 0x40013 at each edge.
                if ((objectTypes[pixelWidth] == 0x40010) || (objectTypes[pixelWidth] == 0x40013))
                {
                    if ((objectFlags & 0x10) == 0) {
                        scanIndex = 0;
                        while (scanIndex < boxCount) {
                            // Finds the box owned by this object; when none matches, box 0 is
                            // used.
                            if (pixelWidth != boxData[scanIndex * 5 + 0]) {
                                scanIndex++;
                            } else {
                                break;
                            }
                        }
                        if (scanIndex == boxCount) {
                            scanIndex = 0;
                        }
                        if (objectFrame < 0x2) {
                            objectFrame++;
                        } else {
                            objectFrame = 0;
                        }
                        if (objectPhase == 0) {
                            if (objX > boxData[scanIndex * 5 + 2]) {
                                objectOffsetX[pixelWidth] -= 0x4;
                            } else {
                                objectTypes[pixelWidth] = 0x40013;
                                objectPhase++;
                            }
                        } else {
                            if (objectPhase == 1) {
                                if (objX < boxData[scanIndex * 5 + 4]) {
                                    objectOffsetX[pixelWidth] += 0x4;
                                } else {
                                    objectTypes[pixelWidth] = 0x40010;
                                    objectPhase = 0;
                                }
                            }
                        }
                    } else {
                        // A hit turns it into a dying 0x20023 object moved 29 to the left.
                        knockBack(0x1d, 0);
                    }
                }
                
                if ((objectTypes[pixelWidth] == 0xa0008))
                {
                    if ((objectFlags & 0x10) != 0) {
                        knockBack(0xd, 0);
                    } else {
                        // Phases 0 and 1 each wait until the timer reaches 12, then phase 2
                        // launches.
                        if ((objectPhase != 0)
                                && (objectPhase != 1)) {
                            if (objectPhase == 0x2) {
                                // 0xE6 as a byte is -26: the launch speed upward, with flag 0x40
                                // marking the flight.
                                entryData[baseIndex + 1] = (byte) 0xe6;
                                objectFrame = 0x3;
                                objectPhase++;
                                objectFlags |= 0x48;
                                attackFrame = 0;
                            }
                        } else if (objectTimer == 0xc) {
                            objectTimer = 0;
                            objectPhase++;
                        }
                        
                        // Each frame the offset changes by the speed, and then the speed grows by
                        // 8 while below 8: -26, -18, -10, -2, 6, 14. That puts the offset at -26,
                        // -44, -54, -56, -50, -36, -22, -8 and 6.
                        objectOffsetY[pixelWidth] += entryData[baseIndex + 1];
                        if ((objectFlags & 0x40) != 0) {
                            if (entryData[baseIndex + 1]
                                    < 8)
                            {
                                entryData[baseIndex + 1] += (byte) 8;
                            }
                            
                            if (entryData[baseIndex + 1] < 0) {
                                objectFrame = 0x3;
                            } else if (objectFrame < 0x6) {
                                objectFrame++;
                            }
                            
                            // Once the object comes back below its start, it lands in phase 6,
                            // where no phase rule changes it any further.
                            if ((objectY[pixelWidth]
                                    + objectOffsetY[pixelWidth]) > objectY[pixelWidth]) {
                                objectFlags &= ~0x40;
                                objectFrame = 0;
                                
                                objectPhase = 0x6;
                                objectTimer = 0;
                                entryData[baseIndex + 1] = 0;
                                objectOffsetY[pixelWidth] = 0;
                                
                                objectFlags |= 0x9;
                                attackFrame = 0;
                            }
                        }
                        objectTimer++;
                    }
                }
                
                // Extras wait 20 ticks, then fall 8 per frame until a tile lies 8 below, then go
                // back to their start; phase 3 is set by checkObjectHit.
                if (objectTypes[pixelWidth] == 0x30001)
                {
                    if (objectPhase
                            != 0) {
                        if (objectPhase == 1) {
                            // contactState set here is also what a later walker's rule reads this
                            // frame.
                            contactState = getTileType(objX, objY + 8);
                            if (contactState == 0) {
                                objectOffsetY[pixelWidth] += 0x8;
                            } else {
                                objectFrame++;
                                objectPhase++;
                                objectTimer = 0;
                            }
                        } else if (objectPhase == 0x2) {
                            objectOffsetY[pixelWidth] = 0;
                            objectTimer = 0;
                            objectPhase = 0;
                            objectFrame = 0;
                        } else if (objectPhase == 0x3) {
                            objectFrame = 1;
                            objectPhase = 0x2;
                            objectTimer = 0;
                        }
                    } else {
                        objectFrame = 0;
                        
                        if (objectTimer == 0x14) {
                            objectPhase++;
                            objectTimer = 0;
                        }
                    }
                    objectTimer++;
                }
                
                // Bobs 1 pixel per tick, turning every 4 ticks.
                if (objectTypes[pixelWidth] == 0x20027)
                {
                    if (objectPhase == 0) {
                        objectOffsetY[pixelWidth]++;
                    } else {
                        if (objectPhase == 1) {
                            objectOffsetY[pixelWidth]--;
                        }
                    }
                    
                    if (objectTimer == 0x4) {
                        if (objectPhase == 0) {
                            objectPhase++;
                        } else {
                            objectPhase = 0;
                        }
                        objectTimer = 0;
                    }
                    objectTimer++;
                }
                
                // The test uses the base position, without offsets: a player inside the 80-by-120
                // area beside it sets checkpoint 10, which paintScreen treats as the level's end.
                if ((objectTypes[pixelWidth] == 0x20028))
                {
                    // 玩家进入该对象的范围
                    if (playerPos[0]
                            > (objectX[pixelWidth] + 0x0)
                            && playerPos[0]
                            < (objectX[pixelWidth] + 0x50)
                            && playerPos[1]
                            > (objectY[pixelWidth] + -0x28)
                            && playerPos[1]
                            < (objectY[pixelWidth] + 0x50))
                    {
                        checkpoint = 0xa;
                    }
                    
                    // Sways 2 pixels per tick, turning every 4 ticks.
                    if (objectPhase == 0) {
                        objectOffsetX[pixelWidth] += 0x2;
                    } else {
                        objectOffsetX[pixelWidth] -=
                                0x2;
                    }
                    
                    if (objectTimer == 0x4) {
                        if (objectPhase == 0) {
                            objectPhase++;
                        } else {
                            objectPhase = 0;
                        }
                        objectTimer = 0;
                    }
                    objectTimer++;
                }
                
                // Walker: while the player is inside its box's span it faces the player (beyond 4
                // pixels) and walks 4 per frame toward them. Otherwise phases 1 and 3 walk to the
                // box's left and right edges, and phases 0 and 2 are single turning frames.
                if ((objectTypes[pixelWidth] == 0x30005) || (objectTypes[pixelWidth] == 0x30007))
                {
                    if ((objectFlags & 0x10) == 0) {
                        scanIndex = 0;
                        while (scanIndex < boxCount) {
                            if (pixelWidth != boxData[scanIndex * 5 + 0]) {
                                scanIndex++;
                            } else {
                                break;
                            }
                        }
                        if (scanIndex == boxCount) {
                            scanIndex = 0;
                        }
                        if (objectFrame < 1) {
                            objectFrame++;
                        } else {
                            objectFrame = 0;
                        }
                        if ((playerPos[0] >= boxData[scanIndex * 5 + 2])
                                && (playerPos[0] <= boxData[scanIndex * 5 + 4])) {
                            // contactState here is the value left by the last ground probe.
                            if (contactState != 0) {
                                clipHeight2 = objX - playerPos[0];
                                if (clipHeight2 < 0) {
                                    clipHeight2 =
                                            -clipHeight2;
                                }
                                
                                if (clipHeight2 > 0x4) {
                                    if (playerPos[0] < objX) {
                                        objectTypes[pixelWidth] = 0x30005;
                                    } else {
                                        objectTypes[pixelWidth] = 0x30007;
                                    }
                                }
                                
                                if (objectTimer == 0x4) {
                                    objectTimer = 0;
                                }
                                objectTimer++;
                            }
                            if (objectTypes[pixelWidth] == 0x30007) {
                                objectOffsetX[pixelWidth] += 0x4;
                            } else {
                                objectOffsetX[pixelWidth] -= 0x4;
                            }
                        } else {
                            if (objectPhase == 0) {
                                if (contactState != 0) {
                                    if (objectTimer == 0x4) {
                                        objectTimer = 0;
                                    }
                                    objectTimer++;
                                }
                                objectPhase++;
                            } else {
                                if (objectPhase == 1) {
                                    if (contactState != 0) {
                                        objectPhase = 0;
                                    }
                                    objectTypes[pixelWidth] = 0x30005;
                                    if (objX < boxData[scanIndex * 5 + 2]) {
                                        objectPhase = 0x2;
                                    } else {
                                        objectOffsetX[pixelWidth] -= 0x4;
                                    }
                                } else {
                                    if (objectPhase == 0x2) {
                                        if (contactState != 0) {
                                            if (objectTimer == 0x4) {
                                                objectTimer = 0;
                                            }
                                            objectTimer++;
                                        }
                                        objectPhase++;
                                    } else {
                                        if (objectPhase == 0x3) {
                                            if (contactState != 0) {
                                                objectPhase = 0x2;
                                            }
                                            objectTypes[pixelWidth] = 0x30007;
                                            if (objX > boxData[scanIndex * 5 + 4]) {
                                                objectPhase = 0;
                                            } else {
                                                objectOffsetX[pixelWidth] += 0x4;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Probe distance 23 keeps the walker's anchor 23 pixels above the ground
                        // it stands on.
                        moveVertically(pixelWidth, 0x17);
                        // Off the ground the fall speed in byte 1 is raised by 8 while it is below
                        // 8.
                        if (contactState == 0) {
                            if (entryData[baseIndex + 1] < 0x8) {
                                entryData[baseIndex + 1] += (byte) 0x8;
                            }
                        }
                    } else {
                        knockBack(0x11, 0);
                    }
                }
                
                // Flyer: bobs 2 pixels every 4 ticks and faces the player; the first hit turns it
                // into a dying 0x20023 object.
                if ((objectTypes[pixelWidth] == 0x2000c) || (objectTypes[pixelWidth] == 0x2000e))
                {
                    if ((objectFlags & 0x10) != 0) {
                        if ((objectFlags & 0x20) == 0) {
                            
                            // The dying sprite is placed 22 left and 17 up of the flyer.
                            objectTypes[pixelWidth] = 0x20023;
                            objectX[pixelWidth] -= 0x16;
                            
                            objectY[pixelWidth] -= 0x11;
                            objectFlags |= 0x20;
                            objectFrame = 0;
                            
                            // Gives its spawner back one charge and clears the link so this
                            // happens only once.
                            if (entryData[baseIndex + 1] != -1) {
                                entryData[entryData[baseIndex + 1] * 8 + 7]++;
                                entryData[baseIndex + 1] = -1;
                            }
                        }
                    } else {
                        objectTimer++;
                        clipHeight2 = objX - playerPos[0];
                        if (clipHeight2 < 0) {
                            clipHeight2 =
                                    -clipHeight2;
                        }
                        // Facing changes only when the player is more than 4 pixels away, which
                        // avoids flicker when directly above or below.
                        if (clipHeight2 > 4) {
                            if (playerPos[0] > objX) {
                                objectTypes[pixelWidth] = 0x2000e;
                            } else {
                                objectTypes[pixelWidth] = 0x2000c;
                            }
                        }
                        if (objectFrame < 1) {
                            objectFrame++;
                        } else {
                            objectFrame = 0;
                        }
                        if (objectPhase == 0) {
                            objectOffsetY[pixelWidth] -= 0x2;
                        } else {
                            if (objectPhase == 1) {
                                objectOffsetY[pixelWidth] += 0x2;
                            }
                        }
                        if (objectTimer == 0x4) {
                            if (objectPhase == 1) {
                                objectPhase--;
                            } else {
                                objectPhase++;
                            }
                            objectTimer = 0;
                        }
                        
                        // A tracking object drifts back toward offset 0 when the player is more
                        // than 40 away horizontally or flag 0x200 is set. Otherwise it closes in
                        // horizontally and keeps its y between 15 and 45 above a point 30 above
                        // the player.
                        // It closes in only while its x offset is within 40 of 0.
                        if (entryData[baseIndex + 4] == 0x4) {
                            clipHeight2 = objX - playerPos[0];
                            if (clipHeight2 < 0) {
                                clipHeight2 =
                                        -clipHeight2;
                            }
                            if ((clipHeight2 > 40) || ((playerFlags & 0x200) != 0)) {
                                if (objectOffsetY[pixelWidth] > 0) {
                                    objectOffsetY[pixelWidth]--;
                                } else {
                                    objectOffsetY[pixelWidth]++;
                                }
                                if (objectOffsetX[pixelWidth] > 0) {
                                    objectOffsetX[pixelWidth]--;
                                } else {
                                    objectOffsetX[pixelWidth]++;
                                }
                            } else {
                                if ((objectOffsetX[pixelWidth] < 40) && (objectOffsetX[pixelWidth] > -40)) {
                                    if (objectTypes[pixelWidth] == 0x2000c) {
                                        objectOffsetX[pixelWidth]--;
                                    } else {
                                        objectOffsetX[pixelWidth]++;
                                    }
                                }
                                clipHeight2 = playerPos[1] - 0x1e - objY;
                                if (clipHeight2 < -45) {
                                    objectOffsetY[pixelWidth]--;
                                }
                                if (clipHeight2 > -15) {
                                    objectOffsetY[pixelWidth]++;
                                }
                            }
                        }
                    }
                }
                // Faces the player and bobs 2 pixels every 4 ticks; a hit turns it into a dying
                // object moved 20 left and 18 up.
                if ((objectTypes[pixelWidth] == 0x40006) || (objectTypes[pixelWidth] == 0x40008))
                {
                    if ((objectFlags & 0x10) != 0) {
                        knockBack(0x14, 0x12);
                    } else {
                        if (playerPos[0] > objX) {
                            objectTypes[pixelWidth] = 0x40008;
                        } else {
                            objectTypes[pixelWidth] = 0x40006;
                        }
                        
                        if (objectFrame < 1) {
                            objectFrame++;
                        } else {
                            objectFrame = 0;
                        }
                        if (objectPhase == 0) {
                            objectOffsetY[pixelWidth] -= 0x2;
                            if (objectTimer == 0x4) {
                                objectPhase++;
                                objectTimer = 0;
                            }
                        } else {
                            if (objectPhase == 1) {
                                objectOffsetY[pixelWidth] += 0x2;
                                if (objectTimer == 0x4) {
                                    objectPhase--;
                                    objectTimer = 0;
                                }
                            }
                        }
                        objectTimer++;
                    }
                }
                
                
                if ((objectTypes[pixelWidth] == 0x20017)) {
                    if ((objectFlags & 0x10) != 0) {
                        // When the player has bit 0 set and this object reaches frame 3, the
                        // player is placed at this object's position with relative x 12. The
                        // player's direction comes from the parity of screenTick.
                        if ((entryData[playerIndex * 8 + 3] & 1) != 0) {
                            if (objectFrame == 0x3) {
                                objectX[playerIndex] = objectX[pixelWidth];
                                objectY[playerIndex] = objectY[pixelWidth];
                                objectOffsetX[playerIndex] = 0xc;
                                objectOffsetY[playerIndex] = objectOffsetY[pixelWidth];
                                entryData[playerIndex * 8 + 3]
                                        &= ~1;
                                entryData[playerIndex * 8
                                        + 3] &= ~0x10;
                                
                                entryData[playerIndex * 8 + 0] = 0;
                                objectFlags &= ~0x10;
                                objectFrame = 0;
                                dashFlag = 0;
                                if ((screenTick & 1) != 0) {
                                    entryData[playerIndex * 8 + 7] = 0;
                                } else {
                                    entryData[playerIndex * 8 + 7] = 1;
                                }
                            }
                        } else {
                            // With the player entry active, the hit is passed to that entry and
                            // any carry ends.
                            entryData[playerIndex * 8 + 3] |= 0x10;
                            objectFlags &= ~0x10;
                            playerFlags &= ~0x400;
                            dashFlag = 0;
                        }
                    }
                }
                // Type 0x30003 alternates frames 0 and 1.
                if ((objectTypes[pixelWidth] == 0x30003)) {
                    if (objectFrame == 0) {
                        objectFrame = 1;
                    } else {
                        objectFrame = 0;
                    }
                }
                // 每帧只处理一次玩家对象
                if ((objectTypes[playerIndex] == 0x2001b)
                        && (levelStartTick != screenTick)
                        &&
                        (entryData[playerIndex * 8 + 3] & 1) == 0) {
                    // A carried player rises 3 per tick instead of 1.
                    if ((playerFlags & 0x400) != 0) {
                        moveResult = 2;
                    } else {
                        moveResult = 0;
                    }
                    // Byte 7 picks the drift direction: 0 moves left 4 and 1 moves right 4. Byte 5
                    // counts ticks and flips it every 4.
                    if (entryData[playerIndex * 8 + 7] == 0) {
                        
                        if (entryData[playerIndex * 8 + 5] == 0x4) {
                            entryData[playerIndex * 8 + 7]++;
                            
                            entryData[playerIndex * 8 + 5] = 0;
                        }
                        
                        
                        objectOffsetX[playerIndex] -= 0x4;
                        objectOffsetY[playerIndex] -= 1 + moveResult;
                        
                    } else {
                        if (entryData[playerIndex * 8 + 7]
                                == 1) {
                            if (entryData[playerIndex * 8 + 5] ==
                                    0x4) {
                                entryData[playerIndex * 8 + 7] = entryData[playerIndex * 8
                                        + 5] = 0;
                            }
                            objectOffsetX[playerIndex] += 0x4;
                            objectOffsetY[playerIndex] -= 1 + moveResult;
                        }
                    }
                    
                    // At frame 6 the entry hides and returns to its base position.
                    if (entryData[playerIndex * 8 + 0] == 0x6) {
                        entryData[playerIndex * 8 + 3] |= 1;
                        entryData[playerIndex * 8 + 0] = 0;
                        
                        objectOffsetY[playerIndex] = objectOffsetX[playerIndex] = 0;
                    }
                    // A hit or a rise of more than 140 ends the carry and sets frame 6 for the
                    // reset above.
                    if (((entryData[playerIndex * 8 + 3] & 0x10) != 0)
                            || (objectOffsetY[playerIndex] < -140)) {
                        entryData[playerIndex * 8 + 3] &= ~0x10;
                        entryData[playerIndex * 8 + 0] = 0x6;
                        playerFlags &= ~0x400;
                        dashFlag = 0;
                        
                        if ((playerFlags & 1) != 0) {
                            setWalkAnim();
                        } else {
                            setStandAnim();
                        }
                    }
                    entryData[playerIndex * 8 + 5]++;
                    // A carried player follows the entry.
                    if ((playerFlags & 0x400) != 0) {
                        playerPos[0] = objectX[playerIndex] + objectOffsetX[playerIndex];
                        playerPos[1] = objectY[playerIndex] + objectOffsetY[playerIndex];
                    }
                    // Marks this tick as done, so the step runs once per tick however many objects
                    // are listed.
                    levelStartTick = screenTick;
                }
                
                // Type 0x40000 rests on frame 0 for 30 ticks, then cycles frames 1 to 3 until its
                // timer passes 60.
                if ((objectTypes[pixelWidth] == 0x40000))
                {
                    if (objectTimer < 30) {
                        objectFrame = 0;
                    } else {
                        if (objectFrame < 0x3) {
                            objectFrame++;
                        } else {
                            objectFrame = 1;
                        }
                        if (objectTimer > 60) {
                            objectTimer = 0;
                        }
                    }
                    objectTimer++;
                    
                }
                
                
                
                // Six four-tick phases trace a closed loop: the x steps +16, -32, +32, -16, +32,
                // -32 and the y steps +16, -8, -8, +16, -8, -8 each add up to 0.
                if ((objectTypes[pixelWidth] == 0x30009)) {
                    if (objectFrame < 0x5) {
                        objectFrame++;
                    } else {
                        objectFrame = 0;
                    }
                    
                    if (objectPhase == 0) {
                        objectOffsetX[pixelWidth] += 0x4;
                        objectOffsetY[pixelWidth] += 0x4;
                    } else if (objectPhase == 1) {
                        objectOffsetX[pixelWidth] -= 0x8;
                        objectOffsetY[pixelWidth] -= 0x2;
                    } else if (objectPhase == 0x2) {
                        objectOffsetX[pixelWidth] += 0x8;
                        objectOffsetY[pixelWidth] -= 0x2;
                    } else if (objectPhase == 0x3) {
                        objectOffsetX[pixelWidth] -= 0x4;
                        objectOffsetY[pixelWidth] += 0x4;
                    } else if (objectPhase == 0x4) {
                        objectOffsetX[pixelWidth] += 0x8;
                        objectOffsetY[pixelWidth] -= 0x2;
                    } else if (objectPhase == 0x5) {
                        objectOffsetX[pixelWidth] -= 0x8;
                        objectOffsetY[pixelWidth] -= 0x2;
                    }
                    
                    if (objectTimer == 0x4) {
                        if (objectPhase == 0x5) {
                            objectPhase = 0;
                        } else {
                            objectPhase++;
                        }
                        objectTimer = 0;
                    }
                    
                    clipHeight2 = objX - playerPos[0];
                    if (clipHeight2 < 0) {
                        clipHeight2 =
                                -clipHeight2;
                    }
                    
                    // Close above the player it shifts 6 further away horizontally.
                    if ((clipHeight2 < 20) && (objY < playerPos[1])) {
                        if ((objX - playerPos[0]) > 0) {
                            objectOffsetX[pixelWidth] += 6;
                        } else {
                            objectOffsetX[pixelWidth] -= 6;
                        }
                    }
                    
                    objectTimer++;
                }
                
                // Eight phases alternate between walking and 15-tick pauses: left to the box's
                // left edge twice, then right to the right edge twice. An even objectPhase means
                // walking.
                if ((objectTypes[pixelWidth] == 0xa0000)) {
                    if ((objectFlags & 0x10) == 0) {
                        scanIndex = 0;
                        while (scanIndex < boxCount) {
                            if (pixelWidth != boxData[scanIndex * 5 + 0]) {
                                scanIndex++;
                            } else {
                                break;
                            }
                        }
                        if (scanIndex == boxCount) {
                            scanIndex = 0;
                        }
                        
                        // objY is briefly used as an object index before being recomputed as a
                        // position.
                        objY = pixelWidth;
                        
                        objX = objectX[objY] + objectOffsetX[objY];
                        objY = objectY[objY] + objectOffsetY[objY];
                        // objX here is the position just recomputed above.
                        if (objectPhase == 0) {
                            if (objX > boxData[scanIndex * 5 + 2]) {
                                objectOffsetX[pixelWidth] -= 0x4;
                            } else {
                                objectPhase++;
                                objectTimer = 0;
                            }
                        } else if (objectPhase == 1) {
                            if (objectTimer == 0xf) {
                                objectPhase++;
                                objectTimer = 0;
                            }
                        } else if (objectPhase == 0x2) {
                            if (objX > boxData[scanIndex * 5 + 2]) {
                                objectOffsetX[pixelWidth] -= 0x4;
                            } else {
                                objectPhase++;
                                objectTimer = 0;
                            }
                        } else if (objectPhase == 0x3) {
                            if (objectTimer == 0xf) {
                                objectPhase++;
                                objectTimer = 0;
                            }
                        } else if (objectPhase == 0x4) {
                            
                            if (objX < boxData[scanIndex * 5 + 4]) {
                                objectOffsetX[pixelWidth] += 0x4;
                            } else {
                                objectPhase++;
                                objectTimer = 0;
                            }
                        } else if (objectPhase == 0x5) {
                            if (objectTimer == 0xf) {
                                objectPhase++;
                                objectTimer = 0;
                            }
                        } else if (objectPhase == 0x6) {
                            if (objX < boxData[scanIndex * 5 + 4]) {
                                objectOffsetX[pixelWidth] += 0x4;
                            } else {
                                objectPhase++;
                                objectTimer = 0;
                            }
                        } else if (objectPhase == 0x7) {
                            if (objectTimer == 0xf) {
                                objectPhase = 0;
                                objectTimer = 0;
                            }
                        }
                        
                        // Walking phases and pausing phases write different values into
                        // shapeData[4] and shapeData[6], and use different animation loops (0-1
                        // versus 2-3).
                        if ((objectPhase & 1) == 0) {
                            // Entries 4 and 6 are shape 1's x offset and width, so this changes
                            // the hit box of every object using shape 1: -12 and 20 while walking,
                            // -24 and 41 while pausing.
                            shapeData[4] = -12;
                            
                            shapeData[0x6] = 20;
                            if (objectFrame < 1) {
                                objectFrame++;
                            } else {
                                objectFrame = 0;
                            }
                        } else {
                            shapeData[4] = -24;
                            shapeData[0x6] = 41;
                            
                            if (objectFrame < 0x3) {
                                objectFrame++;
                            } else {
                                objectFrame = 2;
                            }
                        }
                        
                        // Probe distance 24 keeps this object 24 pixels above its ground.
                        moveVertically(pixelWidth, 0x18);
                        objectTimer++;
                        
                        if (contactState == 0) {
                            if (entryData[baseIndex + 1] < 0x8) {
                                entryData[baseIndex + 1] += (byte) 0x8;
                            }
                        }
                    } else {
                        knockBack(0x18, 0);
                    }
                }
            }
            
            // 玩家对象的状态不在此写回
            if ((playerIndex * 8) != baseIndex) {
                // The player entry keeps the bytes written during its own step; other objects get
                // their scratch values, including changes from knockBack.
                entryData[baseIndex + 3] = objectFlags;
                entryData[baseIndex + 0] = objectFrame;
                entryData[baseIndex + 7] = objectPhase;
                entryData[baseIndex + 5] = objectTimer;
            }
            index++;
        }
        
        
    }

	/**
	 * Applies once per hit: bit 0x20 of objectFlags blocks repeats until it is cleared elsewhere.
	 */
	public void knockBack(int dx, int dy) {
		// Acts on visibleObjects[index], the entry updateSprites is processing, so it relies on
		// the shared index field; the base position moves by (-dx, -dy).
		if ((objectFlags & 0x20) == 0) {
			// Allows knockback
			objectTypes[visibleObjects[index]] = 0x020023;
			objectX[visibleObjects[index]] -= dx;
			objectY[visibleObjects[index]] -= dy;
			objectFlags = (byte) (objectFlags | 0x20);
			objectFrame = 0;
		}
	}

	/**
	 * Each item record is 8 bytes: x and y as little-endian 16-bit, width, height, type, then a
	 * packed byte whose low nibble is a bit in progressFlags and high nibble the exit side.
	 */
	public void checkTrigger(int x, int y) {
		// Check character hit specific object
		for (index = 0; index < itemCount; index++) {
			// Item x and y are little-endian 16-bit values.
			baseIndex = index * 8;
			objX = toUnsigned(itemData[baseIndex + 0]) + (toUnsigned(itemData[baseIndex + 0 + 1]) << 8);
			objY = toUnsigned(itemData[baseIndex + 2]) + (toUnsigned(itemData[baseIndex + 2 + 1]) << 8);
			// A byte 7 of -1 marks a spent trigger.
			if (itemData[baseIndex + 7] != -1) {
				// Only items near the camera that lie strictly around (x, y) and whose flag bit is
				// still clear can fire.
				if (isOnScreen(objX) != 0) {
					if (x > objX) {
						if (x < objX + itemData[baseIndex + 4]) {
							if ((progressFlags & (1 << (itemData[baseIndex + 7] & 0xf))) == 0) {
								if (y > objY) {
									if (y < objY + itemData[baseIndex + 5]) {
										// Type 14 fires once: its progressFlags bit is set and byte 7
										// becomes -1 so later scans skip it, and a screen change
										// starts.
										if (itemData[baseIndex + 6] == 14) {
											// The high nibble picks the message: byte 7 0x23 gives
											// message 2 and flag bit 3.
											messageIndex = (byte) (itemData[baseIndex + 7] >> 4);
											progressFlags |= (1 << (itemData[baseIndex + 7] & 0xf));
											itemData[baseIndex + 7] = -1;
											currentScreen = 18;
											nextScreen = 18;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Tests the player's 20x30 box against each listed unfrozen object. The first hit code goes to
	 * slot 3 and is handled at once, and a second object's code goes to slot 4 from a box 1 pixel
	 * higher.
	 */
	public void scanActions() {
		for (index = 0; index < visibleCount; index++) {
			if (!((entryData[visibleObjects[index] * 8 + 3] & 2) != 0)) {
				if (actionStates[3] == 0) {
					actionStates[3] = checkObjectHit(playerPos[0] - 10,
							playerPos[1], (byte) 20, (byte) 30,
							visibleObjects[index],
							entryData[(visibleObjects[index] * 8) + 6]);
					// handleAction sets slot 3 back to 0 for pickups and most contacts, so the
					// scan goes on; the codes it turns into 1 count as standing on the object.
					handleAction(index, 3);
					if (actionStates[3] != 0) {
						actionIndex = index;
						// After a hit the scan restarts so slot 4 can look at the other objects;
						// the loop's increment makes it resume at position 1.
						index = 0;
					}
				} else {
					if (actionStates[4] == 0) {
						if (actionIndex != index) {
							actionStates[4] = checkObjectHit(playerPos[0] - 10,
									playerPos[1] - 1, (byte) 20, (byte) 30,
									visibleObjects[index],
									entryData[(visibleObjects[index] * 8) + 6]);
						}
					}
				}
				// Stops once both slots hold codes.
				if (actionStates[3] != 0) {
					if (actionStates[4] != 0) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Keeps the player off the map's left edge and pushes them out of wall tiles 6 pixels to
	 * either side.
	 */
	public void fixPlayerPosition() {
		if (playerPos[0] - 6 <= 0) {
			playerPos[0] = 6;
		}
		// Side probes sit 1 pixel above the base, so the floor tile itself is not seen as a wall.
		actionStates[1] = getTileType(playerPos[0] - 6, playerPos[1] - 1);
		actionStates[2] = getTileType(playerPos[0] + 6, playerPos[1] - 1);
		if (world == 2) {
			// In world 2 the respawn point follows the player's x.
			findCheckpoint(playerPos[0], playerPos[1] - 30);
		}
		// Type 8 is a wall; a wall on one side pushes the player 6 toward the other.
		if (actionStates[1] == 8) {
			playerPos[0] += 6;
		}
		if (actionStates[2] == 8) {
			playerPos[0] -= 6;
		}
	}

	/**
	 * Standing pose by facing, frame 0.
	 */
	public void setStandAnim() {
		playerFrame = 0;
		if ((playerFlags & 0x08) != 0) {
			playerAnim = 0;
		} else {
			playerAnim = 1;
		}
	}

	/**
	 * Jump pose by facing, frame 0.
	 */
	public void setWalkAnim() {
		playerFrame = 0;
		if ((playerFlags & 0x08) != 0) {
			playerAnim = 2;
		} else {
			playerAnim = 3;
		}
	}

	/**
	 * Returns the collision type of the map tile at a pixel and leaves that tile's tileLeft and
	 * tileTop behind. Example: (100, 70) is tile (6, 4), block (1, 1), tileLeft 96 and tileTop 64.
	 */
	public byte getTileType(int x, int y) {
		blockCol = x >> 4;
		blockRow = y >> 4;
		tileSubX = blockCol & 0x03;
		tileSubY = blockRow & 0x03;
		blockCol = blockCol >> 2;
		blockRow = blockRow >> 2;
		// blockCols is used as the block map's row width in blocks; a negative or off-map x or y
		// indexes outside blockMap.
		tileBlockIndex = blockCol + blockRow * blockCols;
		tileType = (blockMap[tileBlockIndex] << 4) + tileSubX + (tileSubY << 2);
		// Tile ids are read unsigned before the attribute lookup.
		tileType = mapData[tileType];
		if (tileType < 0) {
			tileType = tileType + 0x100;
		}
		// Types seen in this code: 0 empty, 1 flat top, 2 to 7 slopes, 8 wall.
		tileType = attributeMap[tileType] & 0x0f;
		// The tile's top-left in pixels, from block position times 64 plus tile position times 16.
		tileTop = (blockRow << 6) + (tileSubY << 4);
		tileLeft = (blockCol << 6) + (tileSubX << 4);
		return (byte) tileType;
	}

	/**
	 * Returns 0x10 when x lies left of objX (the object from checkObjectHit) and 0x11 otherwise;
	 * handleAction turns these into a push-back away from the object.
	 */
	public byte getWallResult(int x) {
		// A wall contact only counts while playerFlags bits 0x40 and 0x80 are both clear.
		if (x < objX) {
			if ((playerFlags & 0x40) == 0) {
				if ((playerFlags & 0x80) == 0) {
					return 0x10;
				}
			}
		} else {
			if ((playerFlags & 0x40) == 0) {
				if ((playerFlags & 0x80) == 0) {
					return 0x11;
				}
			}
		}

		return 0;
	}

	// Returns the collision result code of the given box against an object
	public byte checkObjectHit(int x, int y, byte width, byte height,
			byte objIndex, byte shape) {
		// objBase addresses the object's entry, while byte 7 of 0x30001 below is written through
		// baseIndex, the shared field.
		objBase = objIndex * 8;
		objX = objectX[objIndex] + objectOffsetX[objIndex];
		objY = objectY[objIndex] + objectOffsetY[objIndex];
		// shapeData holds four bytes per shape: x offset, y offset, width, height. Shape 3 uses
		// entries 12 to 15.
		objX += shapeData[(shape << 2) + 0];
		objY += shapeData[(shape << 2) + 1];
		// Positive when the box's bottom is below the object's top.
		landingGap = (byte) (y - objY);
		// The types listed here are pickups and are tested in the else branch.
		if (objectTypes[objIndex] != 0x020010 && objectTypes[objIndex] != 0x020011
				&& objectTypes[objIndex] != 0x020012 && objectTypes[objIndex] != 0x020015
				&& objectTypes[objIndex] != 0x020013 && objectTypes[objIndex] != 0x020014
				&& objectTypes[objIndex] != 0x020027 && objectTypes[objIndex] != 0x020020) {
			// Horizontal overlap: the box's start inside the object, its end inside, or the box
			// spanning it.
			if (x >= objX
					&& x <= objX + shapeData[(shape << 2) + 2]
					|| (x + (width)) >= objX
					&& (x + (width)) <= objX
							+ shapeData[(shape << 2) + 2]
					|| x < objX
					&& (x + (width)) >= objX
							+ shapeData[(shape << 2) + 2]) {
				// Landing window: the box's bottom lies within velocityY pixels above and under
				// 6 pixels below the object's top.
				if (landingGap <= velocityY && landingGap > -6) {
					// A second horizontal test, using the player's own x narrowed to half the box
					// width.
					if ((playerPos[0] - 5 + (width >> 1)) >= objX
							&& (playerPos[0] - 5 + (width >> 1)) <= objX
									+ shapeData[(shape << 2) + 2]
							|| (playerPos[0] - 5) < objX
							&& (playerPos[0] - 5 + (width >> 1)) >= objX
									+ shapeData[(shape << 2) + 2]
							|| (playerPos[0] - 5) >= objX
							&& (playerPos[0] - 5) <= objX
									+ shapeData[(shape << 2) + 2]
							|| (playerPos[0] - 5) >= objX
							&& (playerPos[0] - 5 + (width >> 1)) <= objX
									+ shapeData[(shape << 2) + 2]) {
						// Landing on an enemy type returns 0x0f, the stomp that handleAction
						// rewards with a bounce; type 0xa0008 counts only once its frame is past
						// 2.
						if (objectTypes[objIndex] == 0x02000c
								|| objectTypes[objIndex] == 0x02000e
								|| objectTypes[objIndex] == 0x040010
								|| objectTypes[objIndex] == 0x040013
								|| objectTypes[objIndex] == 0x030005
								|| objectTypes[objIndex] == 0x030007
								|| objectTypes[objIndex] == 0x0a0008
								|| objectTypes[objIndex] == 0x040006
								|| objectTypes[objIndex] == 0x040008) {
							if (!(objectTypes[objIndex] == 0x0a0008)
									|| entryData[objBase + 0] > 2) {
								return 0x0f;
							}
						} else {
							// Character 0 landing on type 0x20017 gets 0x12, which handleAction
							// turns into a hold.
							if (objectTypes[objIndex] == 0x020017
									&& characterType == 0) {
								return 0x12;
							} else {
								// Type 0xa0000 on frames 2 and up acts as a side contact, and on
								// frames 0 and 1 can be stomped.
								if (objectTypes[objIndex] == 0x0a0000) {
									if (entryData[objBase + 0] > 1) {
										return getWallResult(playerPos[0] - 5);
									} else {
										return 0x0f;
									}
								} else {
									// Landing on the player entry while airborne gives 0x13, which
									// makes handleAction start the carry.
									if (objectTypes[objIndex] == 0x02001b
											&& (entryData[objBase
													+ 3] & 0x10) == 0
											&& (playerFlags & 0x01) != 0) {
										return 0x13;
									} else {
										if ((objectTypes[objIndex] == 0x030001)
												|| (objectTypes[objIndex] == 0x030003)
												|| (objectTypes[objIndex] == 0x040004)
												|| (objectTypes[objIndex] == 0x040016)) {
											// These types only act on frame 0; with frame 0 they
											// give a side result.
											if (entryData[objBase
													+ 0] == 0) {
												if (objectTypes[objIndex] == 0x030001) {
													entryData[baseIndex + 7] = 3;
												}
												// Type 0x30003 lets a rising player through.
												if (objectTypes[objIndex] == 0x030003
														&& (playerFlags & 0x01) != 0
														&& velocityY < 0) {
													return 0;
												} else {
													return getWallResult(playerPos[0] - 5);
												}
											}
										} else {
											if (objectTypes[objIndex] == 0x040000
													&& entryData[objBase
															+ 0] != 0) {
												return getWallResult(playerPos[0] - 5);
											} else {
												// Types 0xa000f and 0x4000a place the player on
												// their top and return 0x14 or 0x15 for
												// handleAction.
												if (objectTypes[objIndex] == 0x0a000f) {
													playerPos[1] = objY;
													return 0x14;
												} else {
													if (objectTypes[objIndex] == 0x04000a) {
														playerPos[1] = objY;
														return 0x15;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				} else if ((objY < y || objY < y - (height))
						&& (objY + shapeData[(shape << 2) + 3] > y
						|| objY + shapeData[(shape << 2) + 3] > y - (height))) {
					// Side branch: the box's height range overlaps the object's.
					if (objectTypes[objIndex] == 0x02001b
							&& (entryData[objBase + 3] & 0x10) == 0
							&& (playerFlags & 0x01) != 0) {
						return 0x13;
					}
					// Touching an enemy from the side gives a push-back code from getWallResult.
					if (objectTypes[objIndex] == 0x030003
							|| objectTypes[objIndex] == 0x02000c
							|| objectTypes[objIndex] == 0x030001
							|| objectTypes[objIndex] == 0x02000e
							|| objectTypes[objIndex] == 0x030005
							|| objectTypes[objIndex] == 0x030007
							|| objectTypes[objIndex] == 0x040006
							|| objectTypes[objIndex] == 0x040008
							|| objectTypes[objIndex] == 0x0a0000
							|| objectTypes[objIndex] == 0x040010
							|| objectTypes[objIndex] == 0x040013
							|| objectTypes[objIndex] == 0x040016
							|| objectTypes[objIndex] == 0x0a0008) {
						if (objectTypes[objIndex] == 0x030001) {
							entryData[baseIndex + 7] = 3;
						}
						if (objectTypes[objIndex] == 0x030003
								&& (playerFlags & 0x01) != 0
								&& velocityY < 0) {
							return 0;
						}
						// Uses the box's own x rather than the player's.
						return getWallResult(x);
					}
					if (objectTypes[objIndex] == 0x040004
							&& entryData[objBase + 0] == 0) {
						return getWallResult(x);
					}
					if (objectTypes[objIndex] == 0x040000
							&& entryData[objBase + 0] != 0) {
						return getWallResult(x);
					}
				}
			}
		} else {
			// Pickups only need the box to overlap the object; characterType > 0 makes every listed code
			// collectable.
			if ((x >= objX && x <= objX + shapeData[(shape << 2) + 2])
					|| ((x) + (width)) >= objX
					&& ((x) + (width)) <= objX + shapeData[(shape << 2) + 2]
					|| (x) < objX
					&& ((x) + (width)) >= objX
							+ shapeData[(shape << 2) + 2]) {
				if ((objY < y && objY > y - (height))
						|| (objY + shapeData[(shape << 2) + 3]) < y
						&& (objY + shapeData[(shape << 2) + 3]) > y
								- (height)) {
					// Characters 1 and 2 can collect every listed pickup; character 0 cannot
					// collect the three shot types.
					if (characterType > 0) {
						return 14;
					} else {
						if (objectTypes[objIndex] != 0x020010 && objectTypes[objIndex] != 0x020011
								&& objectTypes[objIndex] != 0x020012) {
							return 0x0E;
						}
					}
				}
			}
		}
		// 0 means no contact.
		return 0;
	}

	/**
	 * Tests a shot's point against the shape of each listed enemy-type object, including the
	 * player entry. The first object hit gets hit flag 0x10 and the method returns 1.
	 */
	public int checkSpriteHit(int x, int y) {
		scanIndex = 0;
		while (scanIndex < visibleCount) {
			objX = objectX[visibleObjects[scanIndex]]
					+ objectOffsetX[visibleObjects[scanIndex]];
			objY = objectY[visibleObjects[scanIndex]]
					+ objectOffsetY[visibleObjects[scanIndex]];
			if ((objectTypes[visibleObjects[scanIndex]] == 0x020017
					|| objectTypes[visibleObjects[scanIndex]] == 0x02000c
					|| objectTypes[visibleObjects[scanIndex]] == 0x02000e
					|| objectTypes[visibleObjects[scanIndex]] == 0x0a0000
					|| objectTypes[visibleObjects[scanIndex]] == 0x040010
					|| objectTypes[visibleObjects[scanIndex]] == 0x040013
					|| objectTypes[visibleObjects[scanIndex]] == 0x030005 || objectTypes[visibleObjects[scanIndex]] == 0x030007)
					|| objectTypes[visibleObjects[scanIndex]] == 0x0a0008
					|| objectTypes[visibleObjects[scanIndex]] == 0x040006
					|| objectTypes[visibleObjects[scanIndex]] == 0x040008
					|| objectTypes[visibleObjects[scanIndex]] == 0x02001b) {
				objBase = visibleObjects[scanIndex] * 8;
				// clipHeight2 serves here as the shape index from byte 6.
				clipHeight2 = entryData[objBase + 6];
				objX += shapeData[(clipHeight2 << 2) + 0];
				objY += shapeData[(clipHeight2 << 2) + 1];
				if (x >= objX
						&& x <= objX
								+ shapeData[(clipHeight2 << 2) + 2]
						&& y > objY
						&& objY
								+ shapeData[(clipHeight2 << 2) + 3] > y) {
					// A hit 0x20017 restarts its frames, which updateEnemies then advances.
					if (objectTypes[visibleObjects[scanIndex]] == 0x020017) {
						entryData[objBase + 0] = 0;
					}
					entryData[objBase + 3] = (byte) (entryData[objBase + 3] | 0x10);
					return 1;
				}
			}
			scanIndex++;
		}
		return 0;
	}

	/**
	 * Sets the object's y offset so its base sits on the slope surface at objX, using the last
	 * probe's tileLeft and tileTop. Type 3 at 5 pixels into the tile gives tileTop + 5; the
	 * formulas match updateArcY up to rounding.
	 */
	public void adjustSlope(int index) {
		if (objX - tileLeft >= 0) {
			if (contactState == 3) {
				objectOffsetY[index] = (short) -(objectY[index] - (tileTop + (objX - tileLeft)));
			} else {
				if (contactState == 2) {
					objectOffsetY[index] = (short) -(objectY[index] - (tileTop + (16 - (objX - tileLeft))));
				} else {
					if (contactState == 4) {
						objectOffsetY[index] = (short) -(objectY[index] - (tileTop
								+ 8 + ((16 - (objX - tileLeft)) >> 1)));
					} else {
						if (contactState == 5) {
							objectOffsetY[index] = (short) -(objectY[index] - (tileTop + ((16 - (objX - tileLeft)) >> 1)));
						} else {
							if (contactState == 6) {
								objectOffsetY[index] = (short) -(objectY[index] - (tileTop + ((objX - tileLeft) >> 1)));
							} else {
								if (contactState == 7) {
									objectOffsetY[index] = (short) -(objectY[index] - (tileTop
											+ 8 + ((objX - tileLeft) >> 1)));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Ground-follows one object: probes dy below its anchor plus its fall speed, snaps to flat
	 * tops and slopes, then either lifts it so the anchor stays dy above the surface or lets it
	 * fall by byte 1. With tileTop 320, objectY 280 and dy 23, the offset becomes 17 and the y
	 * 297.
	 */
	public void moveVertically(int index, int dy) {
		byte pending = 0;
		objX = objectX[index] + objectOffsetX[index];
		objY = objectY[index] + objectOffsetY[index];
		// The probe adds the fall speed, so a fast fall sees the ground before passing it.
		contactState = getTileType(objX, objY + dy
				+ entryData[(index * 8) + 1]);
		if (contactState == 1) {
			// Snap onto the top of the tile
			objectOffsetY[index] = (short) -(objectY[index] - tileTop);
		}

		// adjustSlope changes nothing unless contactState is a slope type 2 to 7.
		adjustSlope(index);
		pending = contactState;
		objX = objectX[index] + objectOffsetX[index];
		objY = objectY[index] + objectOffsetY[index];
		// After a flat snap, a probe 1 pixel higher catches a slope rising from that spot.
		if (contactState == 1) {
			contactState = getTileType(objX, objY - 0x01);
		}
		if (contactState != 0) {
			adjustSlope(index);
		} else {
			// With nothing found higher up, the first contact type is kept.
			contactState = pending;
		}
		if (contactState != 0) {
			// Contact stops the fall, and the offset is raised by dy, matching the anchor height.
			objectOffsetY[index] -= dy;
			entryData[(index * 8) + 1] = 0;
		} else {
			objectOffsetY[index] += entryData[(index * 8) + 1];
		}
	}

	/**
	 * Runs over every collected checkpoint, so the latest one to the left wins.
	 */
	public void findCheckpoint(int x, int y) {
		// Leaves checkpoint as the last item whose checkpointX is left of x; if none is, it keeps its old
		// value.
		for (index = 0; index < checkpointCount; index++) {
			if (x > checkpointX[index]) {
				checkpoint = index;
			}
		}
	}

	/**
	 * Applies the effect of hit code actionStates[slot] for the listed object at position index,
	 * then sets the slot to its follow-up value: 0 to keep scanning, 1 for support.
	 */
	public void handleAction(int index, int slot) {
		// The type is read through this.index and the entry through the index argument;
		// scanActions passes the same value for both.
		pixelWidth = objectTypes[visibleObjects[this.index]];
		baseIndex = visibleObjects[index] * 0x08;
		if (actionStates[slot] == 0x0e) {
			// Coin, health, life or energy handler
			if (pixelWidth == 0x020010
					|| pixelWidth == 0x020011
					|| pixelWidth == 0x020012) {
				// Shot pickups are taken only below 20: for example, 17 plus 5 becomes 22 and is
				// cut to 20.
				if (ammo < 20) {
					entryData[baseIndex + 3] = (byte) (entryData[baseIndex + 3] | 0x01);
					entryData[baseIndex + 7] = 0;
					if (pixelWidth == 0x020010) {
						ammo += 2;
					} else {
						if (pixelWidth == 0x020011) {
							ammo += 5;
						} else {
							if (pixelWidth == 0x020012) {
								ammo += 8;
							}
						}
					}
					if (ammo > 20) {
						ammo = 20;
					}
					entryData[baseIndex + 5] = 0;
					playMusic(2, 0, sound, 1); // Sound 2
				}
			} else {
				if (pixelWidth == 0x020027) {
					// currentLevel starts at 1, so level 1 sets bit 0.
					levelMask |= (1 << currentLevel - 1);
					entryData[baseIndex + 5] = 0;
					entryData[baseIndex + 3] = (byte) (entryData[baseIndex + 3] | 0x01);
					playMusic(2, 0, sound, 1);
				} else if (pixelWidth == 0x020015) {
					entryData[baseIndex + 3] = (byte) (entryData[baseIndex + 3] | 0x01);
					// The eleventh coin turns into a life: 10 coins plus one makes 11, which
					// resets to 0 and adds a life.
					coinCount++;
					if (coinCount > 10) {
						coinCount = 0;
						lives++;
					}
					// Lives stop at 9, the highest single digit drawHud can show.
					if (lives > 9) {
						lives = 9;
					}
					playMusic(2, 0, sound, 1);
				} else if (pixelWidth == 0x020013
						|| pixelWidth == 0x020014) {
					// max or add health
					if (pixelWidth == 0x020014) {
						// Code 0x020014 adds maxHealth, clamped to it below; code 0x020013 adds
						// one.
						if (health < maxHealth) {
							health += maxHealth;
							entryData[baseIndex + 3] = (byte) (entryData[baseIndex + 3] | 0x01);
							playMusic(2, 0, sound, 1);
						}
					} else {
						if (health < maxHealth) {
							health++;
							entryData[baseIndex + 3] = (byte) (entryData[baseIndex + 3] | 0x01);
							playMusic(2, 0, sound, 1);
						}
					}
					if (health > maxHealth) {
						health = maxHealth;
					}
				} else if (pixelWidth == 0x020020) {
					// Add Max life
					if (maxHealth < 5) {
						maxHealth++;
					}
					entryData[baseIndex + 3] = (byte) (entryData[baseIndex + 3] | 0x01);
					// Byte 5 names this object's bit in collectedMask, so startLevel keeps it
					// hidden afterwards.
					collectedMask |= (1 << entryData[baseIndex + 5]);
					playMusic(2, 0, sound, 1);
				}
			}

			actionStates[slot] = 0;
		} else if (actionStates[slot] == 0x0f) {
			if (pixelWidth == 0x02000c
					|| pixelWidth == 0x02000e
					|| pixelWidth == 0x040006
					|| pixelWidth == 0x040008
					|| pixelWidth == 0x0a0000
					|| pixelWidth == 0x040010
					|| pixelWidth == 0x040013
					|| pixelWidth == 0x030005
					|| pixelWidth == 0x030007 || pixelWidth == 0x0a0008) {
				// Stomp: the player becomes airborne with normal gravity, gliding ends, and the
				// enemy gets the hit flag that updateSprites acts on.
				playerFlags |= 1;
				playerFlags &= ~0x1000;
				gravity = 4;
				jumpLimit = 8;
				attackFlag = 1;
				verticalLock = 0;
				// Hurt knockback: velocityY is set to half the jumpPower value and it widens the
				// landing window in checkObjectHit.
				velocityY = jumpPower >> 1;
				jumpPhase = 0;
				setWalkAnim();
				actionStates[slot] = 0;
				entryData[baseIndex + 3] |= 0x10;
			}
		} else if (actionStates[slot] == 0x14) {
			// The player counts as supported. Byte 5 counts contact frames up to 10, then byte 0
			// counts frames up to 3, and then a hurt bounce happens.
			actionStates[slot] = 0x01;
			if (entryData[baseIndex + 5] < 10) {
				entryData[baseIndex + 5]++;
				entryData[baseIndex + 7] = 1;
			} else {
				if (entryData[baseIndex + 0] < 3) {
					entryData[baseIndex + 0]++;
				} else {
					entryData[baseIndex + 7] = 3;
					entryData[baseIndex + 5] = 0;
					hasEntered = 1;
					playerFlags = (short) (playerFlags | 0x01);
					attackFlag = 1;
					velocityY = jumpPower >> 1;
					if (!((playerFlags & 0x40) != 0)) {
						playerFlags = (short) (playerFlags | 0x40);
						if ((playerFlags & 0x08) != 0) {
							playerAnim = 8;
						} else {
							playerAnim = 7;
						}

					}
					
					// Damage takes health first; at 0 a life is lost and health refills, and going
					// below 0 lives clears playerFlags bit 0x20.
					if(health > 0){
						health--;
					}else
					{
						lives--;
						playerFlags |= 0x100;
						effectTimer = 0;
						if (lives >= 0) {
							health = maxHealth;
						} else {
							playerFlags &= ~0x20;
							playMusic(1, 0, sound, 1);
						}
					}
				}
			}
		} else if (actionStates[slot] == 0x10
				|| actionStates[slot] == 0x11) {
			// Bit 0x40 marks a wall bounce in progress, so each contact costs health only once until
			// it is cleared.
			if (!((playerFlags & 0x40) != 0)) {
				playerFlags = (short) (playerFlags | 0x40);
				if (actionStates[slot] == 0x10) {
					if ((playerFlags & 0x08) != 0) {
						playerFlags &= ~0x08;
					}
					playerAnim = 7;
				} else {
					if (!((playerFlags & 0x08) != 0)) {
						playerFlags |= 0x08;
					}
					playerAnim = 8;
				}
				// With hasEntered set, the slot reports support, so the player stays on the
				// object.
				if (hasEntered == 0) {
					actionStates[slot] = 0;
				} else {
					actionStates[slot] = 1;
				}
				// Touching type 0x40016 ends the game at once.
				if (pixelWidth == 0x040016) {
					dying = 1;
					playMusic(1, 0, sound, 1);
					nextScreen = 18;
					currentScreen = 18;
				}
				
				if(health > 0){
					health--;
				}else
				{
					lives--;
					playerFlags |= 0x100;
					effectTimer = 0;
					if (lives >= 0) {
						health = maxHealth;
					} else {
						playerFlags &= ~0x20;
						
					}
				}
			}
		} else if (actionStates[slot] == 0x12) {
			// Only takes hold while velocityY is positive and bit 0x200 is not already set.
			if (!((playerFlags & 0x200) != 0)) {
				if (velocityY > 0) {
					playerFlags = (short) (playerFlags | 0x0200);
					// The player is placed 12 right of the holding object's base.
					playerPos[0] = objectX[visibleObjects[index]] + 12;
					playerPos[1] = objectY[visibleObjects[index]];
					entryData[baseIndex + 3] |= 0x40;
				}
			}
			actionStates[slot] = 0x00;
		} else if (actionStates[slot] == 0x13) {
			// Carry starts only while the player entry is on frame 0; the player moves to that
			// entry's position.
			if (entryData[baseIndex + 0] == 0) {
				playerFlags = (short) (playerFlags | 0x0400);
				dashFlag = 1;
				playerPos[0] = objectX[visibleObjects[index]]
						+ objectOffsetX[visibleObjects[index]];
				playerPos[1] = objectY[visibleObjects[index]]
						+ objectOffsetY[visibleObjects[index]];
				jumpPhase = 0;
			}
			actionStates[slot] = 0x00;
		} else if (actionStates[slot] == 0x15) {
			// The player launches with the full jumpPower and counts as supported this frame; byte
			// 5 of the object is set to 1.
			actionStates[slot] = 1;
			
			playerFlags |= 1;
			playerFlags &= ~0x1000;
			gravity = 4;
			jumpLimit = 8;
			attackFlag = 1;
			verticalLock = 0;
			velocityY = jumpPower;
			jumpPhase = 0;
			setWalkAnim();
			entryData[baseIndex + 5] = (byte) 1;

		} else {
			

			// Phase 1 of type 0xa000f moves to 2, which updateSprites plays as frames 0 to 3 and
			// back.
			if (pixelWidth == 0x0a000f) {
				if (entryData[baseIndex + 7] == 1) {
					entryData[baseIndex + 7] = 2;
				}
			}
		}
	}
  /**
   * Scratch copy of velocityY used by the world 2 edge test.
   */
  public byte currentSpeed;
  /**
   * Ground top saved by the ground branch of updatePlayer.
   */
  public int savedGroundY;

  /**
   * For slope tile types 2..7, sets the player's y from the distance past tileLeft: full slopes
   * rise or fall one pixel per pixel, half slopes one per two, offset 0, 8 or 16 from
   * tileTop.
   */
  public void updateArcY() {
    if (playerPos[0] - tileLeft >= 0) {
      if (actionStates[0] == 3) {
        playerPos[1] = tileTop + (playerPos[0] - tileLeft);
      } else if (actionStates[0] == 2) {
        playerPos[1] = tileTop + 16 - (playerPos[0] - tileLeft);
      } else if (actionStates[0] == 4) {
        playerPos[1] = tileTop + 16 - ( (playerPos[0] - tileLeft) >> 1);
      } else if (actionStates[0] == 5) {
        playerPos[1] = tileTop + 8 - ( (playerPos[0] - tileLeft) >> 1);
      } else if (actionStates[0] == 6) {
        playerPos[1] = tileTop + ( (playerPos[0] - tileLeft) >> 1);
      } else if (actionStates[0] == 7) {
        playerPos[1] = tileTop + 8 + ( (playerPos[0] - tileLeft) >> 1);
      }
    }
  }

  /**
   * Runs one frame of player physics: push-back and invulnerability timers, the world 2 bottom
   * edge, tile probes and snapping, object contacts through scanActions, gravity, and finally
   * triggers and landing.
   */
  public void updatePlayer() {
    if (playerAnim != -1) {
      // Push-back lasts five frames, moving 6 per frame the way the player faces away from, unless
      // the contact came through hasEntered.
      if ( (playerFlags & 64) != 0) {
        if (inputLock < 5) {
          inputLock++;
          if (hasEntered == 0) {
            if ( (playerFlags & 8) != 0) {
              playerPos[0] = playerPos[0] + 6;
            } else {
              playerPos[0] = playerPos[0] - 6;
            }
          }
        } else {
          // 65471 clears 0x40; push-back then turns into 0x80 blinking.
          playerFlags = (short) (playerFlags & 65471);
          playerFlags = (short) (playerFlags | 128);
          inputLock = 0;
          if (hasEntered == 1) {
            hasEntered = 0;
          }
          // A life count that went negative, or health below 0 on the last life, ends the game.
          if ( (lives == 0 && health < 0) || lives < 0) {
            dying = 1;
            playMusic(1, 0, sound, 1);
            nextScreen = 18;
            currentScreen = 18;
          }
          if ( (playerFlags & 1) != 0) {
            setWalkAnim();
          } else {
            setStandAnim();
          }
        }
      }
      // Blinking lasts ten frames; 65407 clears 0x80.
      if ( (playerFlags & 128) != 0) {
        if (inputLock < 10) {
          inputLock++;
        } else {
          playerFlags = (short) (playerFlags & 65407);
          inputLock = 0;
        }
      }
      // Stops the rise once the player nears or would pass mapHeight this frame.
      if (world == 2) {
        currentSpeed = (byte) velocityY;
        if (currentSpeed > jumpLimit) {
          currentSpeed = jumpLimit;
        }
        if (playerPos[1] > mapHeight - 12 ||
            playerPos[1] + currentSpeed >= mapHeight) {
          // 65279 clears the hurt bit 0x100, bit 2048 starts the drowning sequence, and the player
          // sprite is hidden.
          playerFlags = (short) (playerFlags & 65279);
          playerFlags = (short) (playerFlags | 2048);
          playerAnim = -1;
          effectFrame = 0;
        }
      }
      // tile collision
      actionStates[3] = 0;
      actionStates[4] = 0;
      if ( (playerFlags & 2048) == 0) {
        if ( (playerFlags & 1) != 0) {
          if ( (playerFlags & 2048) == 0) {
            // Away from the map's left and right edges the full probe runs; near them only the
            // tile straight below is read.
            if (playerPos[0] - 6 - 8 > 0 &&
                playerPos[0] + 6 + 8 < mapWidth - 6) {
              // The airborne probe looks ahead by this frame's speed plus gravity.
              actionStates[0] = getTileType(playerPos[0],
                                            playerPos[1] + velocityY + gravity);
              // Character 0 snaps onto a flat top when within 13 pixels above it.
              if ( (actionStates[0] == 1 || (playerFlags & 2048) != 0) &&
                  characterType == 0 && playerPos[1] - tileTop <= 13) {
                playerPos[1] = tileTop;
              }
              // A wall tile below slows the fall to 1.
              if (actionStates[0] == 8) {
                velocityY = 1;
              }
              clipHeight2 = playerPos[1];
              landingY = tileTop;
              updateArcY();
              // Slopes may pull the player down at most 8 pixels per frame.
              if (playerPos[1] - clipHeight2 > 8) {
                playerPos[1] = clipHeight2 + 8;
              }
              fixPlayerPosition();
            } else {

              actionStates[0] = getTileType(playerPos[0], playerPos[1] + velocityY);
              fixPlayerPosition();
            }
            // Object contacts are skipped while held, carried, or in pose 6.
            if ( (playerAnim != 6 && (playerFlags & 512) == 0) && (playerFlags & 1024) == 0) {
              scanActions();
            }
            // With no tile or object below, or while rising, the player moves by the full speed;
            // otherwise it lands on landingY when that lies within this frame's fall.
            if (actionStates[0] == 0 && actionStates[3] == 0 || velocityY < 0) {
              playerPos[1] = playerPos[1] + velocityY; //直落
            } else if (landingY - playerPos[1] <= velocityY &&
                       landingY - playerPos[1] > 0) {
              // snap onto the ground when it is within this frame's fall
              playerPos[1] = playerPos[1] + (landingY - playerPos[1]);
            }
            // Gravity adds up to jumpLimit: character 0 goes -18, -14, ... -2, 2, 6, then stays at
            // 8.
            velocityY = velocityY + gravity;
            if (velocityY > jumpLimit) {
              velocityY = jumpLimit;
            }
          }
        } else {
          if ( (playerFlags & 2048) == 0) {
            if (playerPos[0] - 6 - 8 > 0 &&
                playerPos[0] + 6 + 8 < mapWidth - 6) {
              // On the ground the probe looks ahead by velocityY only.
              actionStates[0] = getTileType(playerPos[0], playerPos[1] + velocityY);
              if (actionStates[0] == 1 || actionStates[0] == 8 ||
                  (playerFlags & 2048) != 0) {
                playerPos[1] = tileTop;
              }
              savedGroundY = tileTop;
              updateArcY();
              // The first probe is kept while a second probe 1 pixel higher looks for a slope.
              byte tempType = actionStates[0]; //作为二次碰撞检测的临时值
              if (tempType != 0) {
                actionStates[0] = getTileType(playerPos[0],
                                              playerPos[1] + velocityY - 1);
              }
              if (actionStates[0] == 0) {
                actionStates[0] = tempType;
              }
              if (tempType == 1) {
                updateArcY();
              }
              // Being on the ground path marks the player as supported for at least one frame.
              airState = 2;
              fixPlayerPosition();
              // A wall tile below counts as empty when a side probe also finds a wall, so the
              // player can fall between walls.
              if (actionStates[0] == 8) {
                if (actionStates[1] == 8 || actionStates[2] == 8) {
                  actionStates[0] = 0;
                }
              } else if (actionStates[0] == 0) {
                actionStates[0] = tempType;
              }
            } else {

              actionStates[0] = getTileType(playerPos[0], playerPos[1] + velocityY);
              fixPlayerPosition();
            }
          }
          if ( (playerAnim != 6 && (playerFlags & 512) == 0) && (playerFlags & 1024) == 0) {
            scanActions();
          }
          // Walking off an edge: the player starts falling unless slot 3 or 4 reports support.
          if (actionStates[0] == 0 && (playerFlags & 2048) == 0) {
            if (actionStates[4] == 1 ||
                ( (actionStates[3] == 1 && actionStates[3] != 10 && actionStates[3] != 9))) {
              ;
            } else {
              velocityY = velocityY + gravity;
              playerPos[1] = playerPos[1] + velocityY; //直落
              if (velocityY > jumpLimit) {
                velocityY = jumpLimit;
              }
              // After three unsupported frames the falling pose begins.
              attackIndex++;
              if (attackIndex > 2) {
                playerFlags = (short) (playerFlags | 16);
              }
              if ( (playerFlags & 16) != 0) {
                if ( (playerFlags & 8) != 0) {
                  playerAnim = 2;
                } else {
                  playerAnim = 3;
                }
                if (characterType == 0) {
                  playerFrame = 1;
                } else if (characterType == 1 || characterType == 2) {
                  if (playerFrame < 3) {
                    playerFrame++;
                  } else {
                    playerFrame = 1;
                  }
                }
              }
            }
          } else {
            if ( (playerFlags & 16) != 0) {
              if (characterType == 0) {
                playerFrame = 1;
              } else if (characterType == 1 || characterType == 2) {
                if (playerFrame < 3) {
                  playerFrame++;
                } else {
                  playerFrame = 1;
                }
              }
            }
          }
        }
      }
    }
    // Triggers are tested with the point 30 above the player's base.
    checkTrigger(playerPos[0], playerPos[1] - 30);
    // objectFlags holds the tile type here, as scratch.
    objectFlags = actionStates[0];
    // Any tile type 1 to 8 below, or support in either contact slot, counts as standing.
    if (objectFlags == 1 || objectFlags == 3 || objectFlags == 2 ||
        objectFlags == 6 || objectFlags == 7 ||
        objectFlags == 4 || objectFlags == 5 ||
        objectFlags == 8 || actionStates[3] == 1 || actionStates[4] == 1) {
      // airState becomes 1 on the first supported frame and 2 afterwards.
      if (airState == 0) {
        airState = 1;
      } else {
        airState = 2;
      }

      // landed while falling: reset the jump state
      if (velocityY > 0) {
        // 61434 clears bits 1, 4 and 4096 together; 2048 stays until its sequence ends.
        playerFlags = (short) (playerFlags & 61434);
        attackFlag = 0;
        jumpPhase = 0;
        jumpLimit = 8;
        gravity = 4;
        velocityY = 0;
      }
    } else {
      airState = 0;
    }
  }

  /**
   * One step per image sheet, 11 in all.
   */
  public int getImageLoadStepCount() {
    return 11;
  }

  /**
   * Loads the next sheet, but only if it is already mapped to a slot; true after the eleventh
   * step.
   */
  public boolean loadImageStep() {
    // loadImageSheet returns at once when the image is already present, so in practice only the
    // missing sheets reload.
    if (cacheSlots[imageLoadStep] >= 0) {
      loadImageSheet(imageLoadStep, cacheSlots[imageLoadStep]);
    }
    imageLoadStep++;
    return imageLoadStep == 11;
  }

  /**
   * Drops the image cached for the sheet, if any, and marks it unmapped.
   */
  public void releaseImageSlot(int sheet) {
    byte slot = cacheSlots[sheet];
    if (slot < 0) {
      return;
    }
    images[slot] = null;
    frameSourceX[slot] = frameSourceY[slot] = frameWidths[slot] = frameHeights[
        slot] = frameAnchorX[slot] = frameAnchorY[slot] = null;
    cacheSlots[sheet] = -1;
    System.gc();
  }

  /**
   * Returns the slot holding this sheet, otherwise loads it into the first free slot 1..10,
   * falling back to evicting slot 0. A sheet cached in slot 0 fails the > 0 test and is loaded
   * again.
   */
  public int acquireImageSlot(int sheet) {
    // Slot 0 is the fallback slot, so a mapping to it is not trusted.
    if (cacheSlots[sheet] > 0) {
      return cacheSlots[sheet];
    }
    for (int slot = 1; slot < 11; ++slot) {
      if (images[slot] == null) {
        return loadImageSheet(sheet, slot);
      }
    }
    return loadImageSheet(sheet, 0);
  }

  /**
   * Loads the sheet into the cache slot, evicting whatever was there, and returns slot. Returns at
   * once when sheet is already in slot and its image is present.
   */
  public int loadImageSheet(int sheet, int slot) {
    if (cacheSlots[sheet] == (byte) slot) {
      if (images[slot] != null) {
        return slot;
      }
    }
    // retry until the sheet has been read completely
    boolean done = false;
    // Every pass first drops whatever occupies the slot and unlinks any sheet mapped to it, so a
    // retry starts from an empty slot.
    while (!done) {
      // Unmaps every sheet that points to this slot.
      for (int i = 0; i < 11; i++) {
        if (cacheSlots[i] == slot) {
          cacheSlots[i] = -1;
        }
      }
      images[slot] = null;
      frameSourceX[slot] = frameSourceY[slot] = frameWidths[slot] =
          frameHeights[slot] = frameAnchorX[slot] = frameAnchorY[slot] = null;
      System.gc();
      try {
        // Frame tables live in D0 after a 656-byte header, as 11 16-bit frame counts followed by
        // 12-byte frame records for all sheets in order.
        InputStream resourceAsStream = getClass().getResourceAsStream(
            "D"
            + 0);
        resourceAsStream.skip(144 + 512);
        int n = 0;
        int i;
        // Sums the 16-bit little-endian frame counts of every sheet before it; each frame record
        // is 12 bytes, so n * 12 later skips straight to this sheet's records.
        for (i = 0; i < sheet; i++) {
          n += resourceAsStream.read() | resourceAsStream.read() << 8;
        }
        // Frame count of the sheet itself, reusing i after the loop.
        i = resourceAsStream.read() | resourceAsStream.read() << 8;
        // Skips the counts of later sheets: for sheet 2 that is 16 bytes.
        for (int k = 0; k < (11 - sheet - 1) * 2; k++) {
          resourceAsStream.read();
        }
        // Skips the earlier sheets' records: counts of 30 and 20 before sheet 2 mean 600 bytes.
        resourceAsStream.skip(n * 12);
        frameSourceX[slot] = new short[i];
        frameSourceY[slot] = new short[i];
        frameWidths[slot] = new short[i];
        frameHeights[slot] = new short[i];
        frameAnchorX[slot] = new short[i];
        frameAnchorY[slot] = new short[i];
        // Each record is six little-endian shorts: source x and y, width and height, anchor x and
        // y.
        for (int k = 0; k < i; k++) {
          frameSourceX[slot][k]
              = (short)
              resourceAsStream.read();
          frameSourceX[slot][k]
              |=
              resourceAsStream.read()
              <<
              8;
          frameSourceY[slot][k]
              = (short)
              resourceAsStream.read();
          frameSourceY[slot][k]
              |=
              resourceAsStream.read()
              <<
              8;
          frameWidths[slot][k]
              = (short)
              resourceAsStream.read();
          frameWidths[slot][k]
              |=
              resourceAsStream.read()
              <<
              8;
          frameHeights[slot][k]
              = (short)
              resourceAsStream.read();
          frameHeights[slot][k]
              |=
              resourceAsStream.read()
              <<
              8;
          frameAnchorX[slot][k]
              = (short)
              resourceAsStream.read();
          frameAnchorX[slot][k]
              |=
              resourceAsStream.read()
              <<
              8;
          frameAnchorY[slot][k]
              = (short)
              resourceAsStream.read();
          frameAnchorY[slot][k]
              |=
              resourceAsStream.read()
              <<
              8;
        }
        resourceAsStream.close();
        // The sheet image is /Z/BS followed by the sheet number and .png.
        images[slot] =
            Image.createImage("/Z/"
                              +
                              "BS"
                              +
                              sheet + ".png");
        // The mapping is recorded only after the image and all tables loaded, so a failed pass
        // leaves cacheSlots[sheet] at -1.
        done = true;
        cacheSlots[sheet] = (byte) slot;
      } catch (Exception ex) {
        done = false;
      }
    }
    return slot;
  }

  /**
   * Sets the clip that drawClippedTile trims frames to.
   */
  public void setClip(int x, int y, int width, int height) {
    clipX = x;
    clipY = y;
    clipWidth = width;
    clipHeight = height;
  }

  /**
   * Draws frame type of its sheet at (x, y) minus the frame's anchor, trimmed to the software
   * clip. A mirrored frame reads its source from the far end, so the part that stays visible is
   * the right one after mirroring.
   */
  public void drawClippedTile(int x, int y, int type, Graphics fg, Graphics bg) {
    // type holds the sheet index in the high 16 bits and the frame index in the low 16 bits
    int sheet = type >> 16;
    // 0x20017 is sheet 2, frame 23.
    int frame = type & 65535;
    int slot = cacheSlots[sheet];
    // An unloaded sheet is loaded into slot 0, evicting whatever slot 0 held.
    if (slot < 0) {
      slot = loadImageSheet(sheet, 0);
    }
    int transform = 0;
    if ( (frameWidths[slot][frame] & 32768) != 0) { //|--2 reverse horizontally
      transform = Sprite.TRANS_MIRROR;
    }
    x = x - frameAnchorX[slot][frame];
    y = y - frameAnchorY[slot][frame];
    int drawX = x;
    int drawY = y;
    int visibleWidth = frameWidths[slot][frame] & 32767;
    int visibleHeight = frameHeights[slot][frame] & 32767;
    // The right and bottom trims come first, then the left and top trims, which also move the draw
    // point.
    if (drawX + visibleWidth > clipX + clipWidth) {
      visibleWidth = clipX + clipWidth - drawX;
    }
    if (drawY + visibleHeight > clipY + clipHeight) {
      visibleHeight = clipY + clipHeight - drawY;
    }
    if (drawX < clipX) {
      visibleWidth = visibleWidth - (clipX - drawX);
      drawX = clipX;
    }
    if (drawY < clipY) {
      visibleHeight = visibleHeight - (clipY - drawY);
      drawY = clipY;
    }
    // A frame entirely outside the clip draws nothing.
    if (visibleWidth > 0 && visibleHeight > 0) {
      if (transform != 0) {
        // Mirrored source x: frame width 20 with 5 pixels clipped on the left (visible 15) reads
        // from source x + 0, while the unmirrored frame reads from source x + 5.
        fg.drawRegion(
            images[slot], (frameSourceX[slot][frame] + ( (frameWidths[slot][frame] & 32767)
                                                       - drawX + x)
                          - visibleWidth), (frameSourceY[slot][frame] +
                drawY - y), visibleWidth, visibleHeight, transform, drawX, drawY, 0);
      } else {
        // Anchor 0 in drawRegion is treated as TOP|LEFT.
        fg.drawRegion(images[slot],
                      (frameSourceX[slot][frame] + drawX - x), (frameSourceY[slot][frame] +
            drawY - y), visibleWidth, visibleHeight, transform, drawX, drawY, 0);
      }
    }
  }

  /**
   * One step per text block id, 11 in all.
   */
  public int getTextLoadStepCount() {
    return 11;
  }

  /**
   * Loads the next mapped text block; on step 0 it also loads the menu text when textSlots[0] is
   * -2.
   */
  public boolean loadTextStep() {
    if (textSlots[textLoadStep] >= 0) {
      loadTextSlot(textLoadStep, textSlots[textLoadStep]);
    }
    if (textLoadStep == 0) {
      if (textSlots[0] == -2) {
        loadMenuText();
      }
    }
    textLoadStep++;
    return textLoadStep == 11;
  }

  /**
   * Drops every loaded block and the dialogLines array; loadTextSlot creates it again when needed.
   */
  public void clearTexts() {
    if (dialogLines == null) {
      return;
    }
    for (int i = 0; i < 11; ++i) {
      if (dialogLines[i] == null) {
        continue;
      }
      for (int j = 0; j < dialogLines[i].length; ++j) {
        dialogLines[i][j] = null;
      }
      dialogLines[i] = null;
    }
    dialogLines = null;
    System.gc();
  }

  /**
   * Reloads every mapped block, which setLanguage uses after a language change.
   */
  public void loadAllTexts() {
    for (int i = 0; i < 11; ++i) {
      if (textSlots[i] >= 0) {
        loadTextSlot(i, textSlots[i]);
      }
    }
    if (textSlots[0] == -2) {
      loadMenuText();
    }
  }

  /**
   * Frees the block loaded for id, if any, and unmaps it.
   */
  public void releaseTextSlot(int id) {
    byte slot = textSlots[id];
    if (slot != -1) {
      for (int i = 0; i < dialogLines[slot].length; ++i) {
        dialogLines[slot][i] = null;
      }
      dialogLines[slot] = null;
      textSlots[id] = -1;
    }
    System.gc();
  }

  /**
   * Loads the menu text block into slot 0 without recording an id, and returns 5.
   */
  public int loadMenuText() {
    loadTextSlot( -2, 0);
    return 5;
  }

  public StringBuffer getText(int id) {
    byte s = textSlots[id >> 16];
    // An unloaded block is loaded into slot 0, evicting and unmapping whatever was there.
    if (s < 0) {
      s = (byte) loadTextSlot(id >> 16, 0);
    }
    return dialogLines[s][ (id & 65535)];
  }

  /**
   * Returns the slot of block id, loading it into the first empty slot 1 to 10, or slot 0 if none
   * is empty. A block in slot 0 fails the > 0 test and is loaded again.
   */
  public int acquireTextSlot(int id) {
    if (textSlots[id] > 0) {
      return textSlots[id];
    }
    for (int i = 1; i < 11; ++i) {
      if (dialogLines == null ||
          (dialogLines != null && dialogLines[i] == null)) {
        return loadTextSlot(id, i);
      }
    }
    return loadTextSlot(id, 0);
  }

  /**
   * Loads a block of text lines into dialogLines[slot] and records id -> slot. id -2
   * reads the menu text entry and records no mapping.
   */
  public int loadTextSlot(int id, int slot) {
    if (dialogLines == null) {
      dialogLines = new StringBuffer[11][];
    }
    // Any id mapped to this slot loses its mapping before the slot is refilled.
    for (int i = 0; i < 11; i++) {
      if (textSlots[i] == slot) {
        textSlots[i] = -1;
      }
    }

    if (dialogLines[slot] != null) {
      for (int i = 0; i < dialogLines[slot].length; ++i) {
        dialogLines[slot][i] = null;
      }
      dialogLines[slot] = null;
      System.gc();
    }

    try {
      // Defaults for the menu entry: 5 lines at offset 60 of the file named in the index.
      int lineCount = 5;
      int fileNumber = 60;
      int fileOffset = 60;
      InputStream resourceAsStream = getClass().getResourceAsStream("D13");
      // The text index starts at byte 12645 of D13.
      resourceAsStream.skip(12618 + 27);
      // Each entry is 16 bytes; for id 3 in language 1, four entries are read and the second
      // triple of the last one is kept.
      if (id != -2) {
        resourceAsStream.read();
        // Walks the index up to entry id: each entry is a line count followed by five (file,
        // 16-bit offset) triples, one per language; the triple for loadedLanguage is kept.
        for (int i = 0; i <= id; i++) {
          lineCount = resourceAsStream.read();
          int j;
          for (j = 0; j <= loadedLanguage; j++) {
            fileNumber = resourceAsStream.read();
            fileOffset = resourceAsStream.read() | (resourceAsStream.read() << 8);
          }
          // Skips the unused language triples so the next entry starts in step.
          for (; j < 5; j++) {
            resourceAsStream.read();
            resourceAsStream.read();
            resourceAsStream.read();
          }
        }
      } else {
        fileNumber = resourceAsStream.read();
      }
      resourceAsStream.close();
      // Lines come from resource D plus the file number.
      resourceAsStream = getClass().getResourceAsStream("D"
                         + Integer.toString(fileNumber));
      resourceAsStream.skip(fileOffset);
      // The block keeps its line count even if a read fails part way, since errors end the try
      // silently.
      dialogLines[slot] = new StringBuffer[lineCount];
      for (int i = 0; i < lineCount; i++) {
        dialogLines[slot][i] = new StringBuffer();
        // Each line is a zero-terminated run of bytes, each byte taken as one char.
        for (int j = resourceAsStream.read(); j != 0; j = resourceAsStream.read()) {
          dialogLines[slot][i].append( (char) j);
        }
      }
      resourceAsStream.close();
    } catch (Exception ex) {}

    // The mapping is recorded only for real ids, not for the menu entry -2.
    if (id >= 0) {
      textSlots[id] = (byte) slot;
    }
    return slot;
  }

  /**
   * Loaded once on first use; each 16-bit value keeps its low 10 bits as a line index and moves
   * the top 6 bits up to bit 16, the text block field used by getText. Example: 0x0405 becomes
   * block 1, line 5.
   */
  public int[] getTextGroup(int id) {
    // The groups are read once; nothing resets textGroups, so they stay for the whole run.
    if (textGroups == null) {
      textGroups = new int[14][];
      try {

        InputStream resourceAsStream = getClass().getResourceAsStream("D13");
        // Groups start at byte 12822 of D13, each a 16-bit length followed by 16-bit entries.
        resourceAsStream.skip(12795 + 27);
        for (int i = 0; i < 14; i++) {
          int length = resourceAsStream.read() | (resourceAsStream.read() << 8);
          textGroups[i] = new int[length];
          for (int j = 0; j < length; j++) {
            int info = resourceAsStream.read() | (resourceAsStream.read() << 8);
            textGroups[i][j] = ( (info & 64512) << 6) | (info & 1023);
          }
        }
        resourceAsStream.close();
      } catch (Exception ex) {}
    }
    return textGroups[id];
  }

  /**
   * Record layout: a 4-byte little-endian length of 7, then sound at byte 5 and language at byte
   * 6. On a short write the length is rewritten as 0 so loadSettings rejects the record.
   */
  public void saveSettings() {
    byte[] buffer = new byte[7];

    // Byte 4 stays 0.
    buffer[5] = (byte) sound;
    buffer[6] = language;

    writeLittleEndianInt(7, buffer, 0);
    int actual = saveRecord("S" + "0", 0, 7, buffer);

    if (actual != 7) {
      writeLittleEndianInt(0, buffer, 0);
      saveRecord("S" + "0", 0, 4, buffer);
    }
  }

  /**
   * Runs only once; later calls return early. Falls back to sound 1 when no valid record exists.
   */
  public void loadSettings() {
    if (settingsLoaded == 1) {
      return;
    }
    settingsLoaded = 1;

    byte[] buffer = loadRecord("S" + "0", 0);
    // The length marker must be exactly 7, so a zeroed marker from a failed save is rejected.
    if (buffer != null && readLittleEndianInt(buffer, 0) == 7) {
      sound = buffer[5];
      language = buffer[6];
    } else {
      sound = 1;
    }
  }

		
	/**
	 * Record layout: bytes 0-3 length, 4-6 three name characters, 7-19 progress fields, 20 the
	 * slotUsed flag, which is always written as 0 here. Fields wider than a byte are split low byte
	 * first.
	 */
	public void saveProgress() {
		//сохраняемые данные общей кол-вг 21 - все в байтах для экономии
		byte[] dynamicData = new byte[21];
					
		// Name characters are stored as single bytes.
		for(int i = 0; i < 3; i++) dynamicData[4 + i] = (byte) playerName[i];

			// Signed byte fields are stored as they are and read back the same way by loadSlot.
			dynamicData[7]  = this.lives;
			dynamicData[8]  = this.maxHealth;
			dynamicData[9]  = this.health;
			
		// levelMask is stored in two bytes, so only its low 16 bits survive a save; for example,
		// 70000 reloads as 4464.
		dynamicData[10] = (byte) this.levelMask;
		dynamicData[11] = (byte) (this.levelMask >> 8);
			
			// currentLevel and highestLevel fit in a byte.
			dynamicData[12] = this.currentLevel;
			dynamicData[13] = this.highestLevel;
			dynamicData[14] = this.coinCount;
			dynamicData[15] = this.ammo;
			dynamicData[16] = this.characterType;
			dynamicData[17] = this.collectedMask;
			// progressFlags is kept to 16 bits like levelMask; loadSlot rebuilds it unsigned, so it
			// reloads in the range 0..65535.
			dynamicData[18] = (byte) this.progressFlags;
		dynamicData[19] = (byte) (this.progressFlags >> 8);
		dynamicData[20] = 0;
		
		//в 4-байтном значении общей длины стоит размер первого массива
		writeLittleEndianInt(dynamicData.length, dynamicData, 0); //=21
		
		// Save slot 0 uses store S1, and so on; store S0 holds the settings.
		StringBuffer recordSlotName = new StringBuffer().append("S").append(slotIndex + 1);
		
		// A short write is followed by a 4-byte record with length 0, which loadSlot and loadName
		// reject.
		if (saveRecord(recordSlotName.toString(), 0, dynamicData.length, dynamicData) != dynamicData.length) {
			writeLittleEndianInt(0, dynamicData, 0);
			saveRecord(recordSlotName.toString(), 0, 4, dynamicData);
		}
	}
	
	/**
	 * Загружает все необходимые переменные из слота сохранения.
	 *
	 * @param slot номер слота сохранения. 
	 */
	public void loadSlot(int slot) {
		// Returns early when slot equals slotRead.
		if (slot == slotRead) {
			return;
		}
		
		// Record 0 of store S1 to S3.
		byte[] data = loadRecord("S" + (slot + 1), 0);
		
		// A missing record or a wrong length marker (including the zeroed marker from a failed
		// save) resets progress and sets slotUsed to 1; a valid record restores slotUsed from byte 20.
		if ((data == null) || (readLittleEndianInt(data, 0) != 21)) {
			resetProgress();
			this.slotUsed = 1;		
	
			return;
		}
			//4 байта - размер массива, 3 - ник, с 7 - переменные
			this.lives    	   = data[7];
			this.maxHealth  = data[8];
			this.health  = data[9];		
			this.levelMask   = toUnsigned(data[10]);	
			this.levelMask  += toUnsigned(data[11]) << 8;
			this.currentLevel         = data[12];
			this.highestLevel  = data[13];
			this.coinCount   = data[14];
			this.ammo = data[15];
			this.characterType = data[16];
			this.collectedMask = data[17];
			this.progressFlags  = toUnsigned(data[18]);
			this.progressFlags += toUnsigned(data[19]) << 8;
			this.slotUsed  = data[20];
	}

	/**
	 * Сбрасывает прогресс игрока к значениям по умолчанию.
	 */
	public void resetProgress() {
		// A new game starts with 2 lives, 2 health of 2, level 1 and character 0.
		this.lives    	   = 2;
		this.maxHealth  = 2;
		this.health   = 2;
		
		this.levelMask   = 0;	
		this.currentLevel         = 1;
		this.highestLevel  = 1;
		this.coinCount   = 0;
		this.ammo = 0;
		this.characterType = 0;
		this.collectedMask = 0;
		this.progressFlags  = 0;
		this.slotUsed  = 0;
	}
	
		/**
		 * Loads the saved three-letter name of a slot into playerName, or AAA when the slot has no
		 * valid record; it returns 1 either way.
		 */
		public int loadName(int slot) {
			// At most three name loads are performed; once namesLoaded reaches 3, further calls return 0
			// and leave playerName unchanged.
			if (namesLoaded == 3) {
				return 0;
			}
			
			StringBuffer recordSlotName = new StringBuffer().append("S").append(slot + 1);
			
			byte[] data;	
			// The counter grows even when the record is missing.
			namesLoaded++;
			data = loadRecord(recordSlotName.toString(), 0);
			
			if ((data == null) || (readLittleEndianInt(data, 0) != 21)) {
				playerName[0] = 'A';
				playerName[1] = 'A';
				playerName[2] = 'A';
				
				return 1;
			}
			// Name bytes are read unsigned into chars.
			for (int j = 0; j < 3; j++) {
				playerName[j] = (char) toUnsigned(data[4 + j]);
			}
				return 1;
			}
		/**
		 * Освобождает изображения пунктов списка.
		 */
		public void releaseImages() {
			// Clears the 15 cached row images so the collector can reclaim them; panelImages must hold
			// at least 15 entries.
			for (int i = 0; i < 15; i++) {
				panelImages[i] = null;
			}			
			System.gc();
		}
	
		
	//=== управление выпадающими и выскакивающими меню ===

	/**
	 * Строит изображение пункта списка по указанным параметрам.
	 *
	 * @param g       графика (не используется)
	 * @param textIdx индекс текста, содержащего отображаемое значение
	 * @param i       индекс пункта
	 * @param y       стартовая координата пункта по оси Y
	 * @param height  не используется
	 * @param width   доступная пункту ширина
	 *
	 * @return высота пункта
	 */
	public int buildRow(Graphics g, int textIdx, int i, int y
						 , int height, int width) {
		
		int margin = 0              //отступ
				  ,   margin2 = 0;
				  
		int padding3 = 0, padding4 = 0;

		// расчет размеров пункта
		int stringHeight = drawWrappedText(getText(textIdx), null, 88, 0
				           , 17, 0, 0, 0
				           , 16, width - 10, -1, 0, 0) + 1;	
		// The row adds 6 pixels to the text height.
		int stringMargin = stringHeight;                                                //границы строки
		int rowHeight = stringHeight + 6;                 // итоговая высота

		// Vertical margin that centres the text in the row: 3 pixels for 6 of padding.
		int margin3 = (rowHeight - stringMargin) >> 1;                            //центрирование по вертикали		
		// Rounds up to a multiple of 8; for example, maxLineWidth 20 gives 33, which becomes 40.
		int width2 = ((maxLineWidth + 6 + 7) >> 3) << 3;     //для клетчатости                            
		int width3 = width;  
		// начальная позиция
		itemPositions[i << 1] =  (width - width3) / 2 + 2 * 2 + 1;
		itemPositions[(i << 1) + 1] = y;			
		
		// заполнение пункта
		panelImages[i] = Image.createImage(width, rowHeight);

		// The row's frame is baked into its image once, so later frames only blit it.
		Graphics g1 = panelImages[i].getGraphics();

		int width4 = width3;                                           //отрисовка боди
		int height2 = panelImages[i].getHeight();					
		
		g1.setColor(0xFF000000);
		g1.fillRect(margin, margin2, width4, height2);
		
		g1.setColor(0xFFD49C3D);
		g1.fillRect(margin + 1, margin2 + 1, width4 - 2, height2 - 2);
		
		g1.setColor(0xFF000000);
		g1.fillRect(margin + 3, margin2 + 3, width4 - 6, height2 - 6);
		
		g1.setColor(0xFFFCE28D);
		g1.fillRect(margin + 4, margin2 + 4, width4 - 8, height2 - 8);		
		
		

		//рисуется надпись;
    	drawWrappedText(getText(textIdx), g1,
        (panelImages[i].getWidth() >> 1) + (1 * 2), margin3 + 1, 17, 0, 0, 0, 16, width - 10
			, -1, 1, 0);
		
		// slideStarts begins as the final position.
		slideStarts[i << 1] = itemPositions[i << 1];
		slideStarts[(i << 1) + 1] = itemPositions[(i << 1) + 1];
		
		// slideStarts holds the off-screen start point of the slide-in; only the coordinate
		// along alignMode's axis moves off-screen, and the other stays at the row's final
		// position.
		if (alignMode == 3) {
			slideStarts[i << 1] = 10 + width;
		} else if (alignMode == 2) {
			slideStarts[i << 1] = -width;
		} else if (alignMode == 0) {
			slideStarts[(i << 1) + 1] = -rowHeight;
		} else if (alignMode == 1) {
			slideStarts[(i << 1) + 1] = 188;
		}
		
		// itemSizes keeps the row image's size for layout and scrolling.
		itemSizes[i << 1]       = width4;
		itemSizes[(i << 1) + 1] = rowHeight;
				
		return rowHeight;
	}
	
	/**
	 * Рисует пункт списка на экране, анимируя его появление или исчезновение.
	 *
	 * @param i индекс пункта
	 * @param first не используется
	 * @param showSelector рисовать ли стрелки у выбранного пункта
	 * @param display отображать ли пункт
	 */
	public void drawItem(int i, boolean first, boolean showSelector, boolean display) {
		// Draws row i at its position, eased in or out by animTick, plus the list scroll; it also
		// records the position drawn.
		int x = itemPositions[i << 1];
		int y = itemPositions[(i << 1) + 1];
		
		if (animState == 0) {
			// Slide-in runs over 10 ticks: start -166 and target 5 at animTick 5 give -166 +
			// 5*171/10 = -81.
			x = slideStarts[i << 1] + (animTick * (x - slideStarts[i << 1]) / 10);
			y = slideStarts[(i << 1) + 1] + 
					(animTick * (y - slideStarts[(i << 1) + 1]) / 10);
		} else if (animState == 2) {
			// Slide-out moves toward the start point over 5 ticks.
			x += (animTick * (slideStarts[i << 1] - x) / 5);
			y += (animTick * (slideStarts[(i << 1) + 1] - y) / 5);
		}

		if (display) {			
			graphics.drawImage(panelImages[i], x, y + scrollOffset, 0);

			// Corner sprites go on the row image's four corners, like drawPanel.
			drawClippedTile(x, y + scrollOffset, 393226, graphics, screenGraphics);
			drawClippedTile(x + panelImages[i].getWidth(), y + scrollOffset,
					393227, graphics, screenGraphics);
			drawClippedTile(x + panelImages[i].getWidth(), y + scrollOffset + panelImages[i].getHeight()
				, 393229, graphics, screenGraphics);
			drawClippedTile(x, y + scrollOffset + panelImages[i].getHeight()
					, 393228, graphics, screenGraphics);
			
			if ((i == menuCursor) && showSelector) {
				// globalTick & 3 makes the cursor arrows shift back and forth by 0 to 3 pixels.
				drawClippedTile(x + 4 + (globalTick & 3), y + panelImages[i].getHeight() / 2 + scrollOffset - 9, 393230, graphics, screenGraphics);
				drawClippedTile(x + panelImages[i].getWidth() - 8 - 16 
							- (globalTick & 3), y + panelImages[i].getHeight() / 2 + scrollOffset - 9, 393231, graphics, screenGraphics);
			}
		}
					
		// The position actually drawn this frame is recorded, including the animation offset but
		// not scrollOffset.
		lastPositions[i << 1]       = x;
		lastPositions[(i << 1) + 1] = y;
		
	}
	
	/**
	 * Рисует и обслуживает список.
	 *
	 * @param g        графика, на которую рисуется список
	 * @param textIdx  таблица индексов пунктов текста
	 * @param offset   смещение таблицы
	 * @param count    кол-во пунктов
	 * @param height   передается при построении пунктов
	 * @param selectable рисовать ли стрелки у выбранного пункта
	 * @param bg выравнивать ли список по высоте
	 *
	 * @return 128, пока список строится; -1 при выходе; индекс пункта при выборе;
	 *         0x80 | индекс при перемещении по списку; иначе 0
	 */
	public int drawList(Graphics g, int[] textIdx, int offset, int count, int height
			                , boolean selectable, boolean bg) {
		// Builds a list one row per call while returning 128, then draws it each frame and handles
		// navigation. It returns the chosen row, the cursor | 0x80 while browsing, -1 for back,
		// and 0 otherwise.
		int headerWidth;
		
		if (layoutDone == 0) {
			// The first build call clears the old row images and the held keys.
			if (animTick == 0) {
				for (int i = 0; i < 15; i++) {
					panelImages[i] = null;
				}
				
				rowsBuilt = 0;
				
				currentKeys = 0;
			}
			
			System.gc();

			int rowY = listTop;

			// последовательно рисуются пункты списка
			if (rowsBuilt != 0) {
				// Each new row goes 4 pixels below the previous one.
				rowY = itemPositions[1 + ((rowsBuilt - 1) << 1)] 
				        + itemSizes[1 + ((rowsBuilt - 1) << 1)] + 4;
			}
			final int LIST_TOP = 4;

			// Screens 20, 7 and 14 start their list at the top.
			if ((currentScreen == 20) || (currentScreen == 7) || (currentScreen == 14)) {
				rowY = LIST_TOP;
			}

			if ((currentScreen == 14) || (currentScreen == 7)) {
				headerWidth = drawWrappedText(getText(textIdx[rowsBuilt + offset]), null
						, 88, 0, 17, 0, 0, 0, 16, 156
						                , -1, 0, 0) + 1;
				// A header shorter than 188 is centred around y 94.
				if (headerWidth < 188) {
					rowY = 94 - (headerWidth >> 1);
				}
			}

			// All rows are 166 pixels wide.
			buildRow(g, textIdx[rowsBuilt + offset], rowsBuilt
					, rowY, height, 166);

			rowsBuilt++;
			
			// Only one row is built per frame, so long lists appear over several frames.
			if (rowsBuilt != count) {
				return 128;
			}
	
			layoutDone = 1;
			
			if (bg) {
				final int LIST_BOTTOM = 183;
				if ((currentScreen == 20) || (currentScreen == 7) || (currentScreen == 14)) {
					// On the text screens, the first row's start on the slide axis is set to its
					// left or top edge (5 or 4).
					if (alignMode == 3) {
						slideStarts[0] = 5;
					} else if (alignMode == 2) {
						slideStarts[0] = 5;
					} else if (alignMode == 0) {
						slideStarts[1] = 4;
					} else if (alignMode == 1) {
						slideStarts[1] = 4;
					}	
				} else {
					// Other lists shorter than y 183 are centred in the space below listTop: rows
					// from 73 to 133 leave 50 pixels, so every row moves down 25.
					if ((itemPositions[1 + ((rowsBuilt - 1) << 1)] + itemSizes[1 
					                                                 + ((rowsBuilt - 1) << 1)]) < LIST_BOTTOM) {
						int spacing = LIST_BOTTOM - listTop;
						int itemSpacing = (itemPositions[1 + ((rowsBuilt - 1) << 1)] + itemSizes[1 +
							                                                     ((rowsBuilt - 1) << 1)] - itemPositions[1]);

						spacing -= itemSpacing;
					
						for (int i = 0; i < rowsBuilt ; i++) {
							itemPositions[1 + (i << 1)] += spacing >> 1;

							// For side slides the start y moves with the row; vertical slides keep
							// their off-screen start.
							if ((alignMode == 2) || (alignMode == 3)) {
								slideStarts[1 + (i << 1)] += spacing >> 1;
							}
						}
					}
				}	
			}
			
			
			animTick = 0;                      
			// screenCursors maps currentScreen to the initially highlighted row; -1 means no selection and
			// the list only scrolls.
			menuCursor = screenCursors[currentScreen];
			
			// Screen 20 keeps its scroll across rebuilds.
			if (currentScreen != 20) {scrollOffset = 0;
				scrollTarget = 0;
			}
		}
		
		// While active, the list scrolls so the selected row's bottom stays above 183.
		if (animState == 1) {
			if (menuCursor != -1) {
				scrollTarget = 0;
				
				if ((itemPositions[(menuCursor << 1) + 1] 
				          + itemSizes[(menuCursor << 1) + 1]) > 183) 
					
				{scrollTarget = 183 - (itemPositions[(menuCursor << 1) + 1] 
				           + itemSizes[(menuCursor << 1) + 1]);
				}
			}
			
			int delta = scrollOffset - scrollTarget;
			
			// scrollOffset moves halfway toward scrollTarget each frame, which gives eased scrolling.
			if (delta != 0) {scrollOffset -= delta >> 1;
			}
		}
		

		for (int i = 0; i < rowsBuilt; i++) {
			drawItem(i, false, selectable, true);
		}	
		
		
		// Screen 14's list is never selectable.
		if (currentScreen == 14) {menuCursor = -1;
		}

		if (menuCursor != -1) {
			// Key bit 0x80 is back, 8 moves down, 4 moves up and 0x10 picks the row.
			if ((keyState & 0x80) != 0) {
				return -1;
			}
		
			if ((keyState & 8) != 0) {menuCursor++;
			} else if ((keyState & 4) != 0) {
				menuCursor--;
			} else if ((keyState & 0x10) != 0) {
				return menuCursor;
			}
		
			// The cursor wraps at both ends.
			if (menuCursor < 0) {
				menuCursor = count - 1;
			} else if (menuCursor == count) {
				menuCursor = 0;
			}
			
			// A cursor of 0 also makes 128 here, the same value as while building.
			return menuCursor | 0x80;
		}
		

		// Lists too tall for the screen scroll 8 pixels per press, or 2 per frame while a key is
		// held.
		if ((itemPositions[1 + ((rowsBuilt - 1) << 1)] + itemSizes[1 
		                       + ((rowsBuilt - 1) << 1)] + 4) > 188) {
			if ((keyState & 4) != 0) {
				scrollTarget += 8;
			} else if ((keyState & 8) != 0) {
				scrollTarget -= 8;
			} else if ((currentKeys & 4) != 0) {
				scrollTarget += 2;
			} else if ((currentKeys & 8) != 0) {
				scrollTarget -= 2;
			} else if ((keyState & 0x80) != 0) {	
				return -1;
			}
		} else {if ((keyState & 0x10) != 0) {
				return -1;
			}
		}

		// On the text screens the scroll target is kept between 0 and maxSteps.
		if ((currentScreen == 20) || (currentScreen == 7) || (currentScreen == 14)) {
			int delta = scrollOffset;
			int currentStep = scrollOffset - scrollTarget;
			// maxSteps is the most negative scroll allowed; the clamps keep scrollTarget between
			// maxSteps and 0.
			int maxSteps = -(itemSizes[1] >> 1) + 40 
					             - itemPositions[1 + ((rowsBuilt - 1) << 1)];

			int newDelta = delta - (currentStep >> 1);
		
			if (currentStep != 0) {
				if (newDelta > 0) {scrollTarget = 0;	
				}
				if (newDelta < maxSteps) {scrollTarget = maxSteps;
				}
			}
		}
		
			// 0 is returned after scrolling or when nothing was pressed.
			return 0;
		
	}

	
	//=== отрисовка диалоговых окон и надписей в них ===	

	 /**
	  * Рисует меню из пунктов текста и обрабатывает перемещение по нему.
	  *
	  * @param g       графика, на которую выполняется прорисовка
	  * @param textIdx индексы текстов пунктов
	  *
	  * @return -1, если нажат back, индекс пункта при выборе, в противоположном случае 128
	  */
	public int drawMenu(Graphics g, int[] textIdx) {
		// Rows are 20 pixels apart, centred on y 104: three items start the panel at 104 - 32 =
		// 72.
		int strCount = textIdx.length;
		int centerX = 88;
		int centerY = 104 - (strCount * 20 + 4) / 2;
		menuWidth = 0;
		menuHeight = 0;
		
		// In this state, with dying and messageIndex both 0, only the first two entries are shown.
		if ((currentScreen == 18) && (dying == 0)
				&& (messageIndex == 0)) {
			strCount = 2;
		}
		// strList holds each row's y.
		int[] strList = new int[strCount];
		// The font is chosen on the first frame; drawWrappedText's face, style and size 0 pick the
		// same system medium font.
		if (animTick == 0) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			

			if (g != null) {
				g.setFont(font);
			}
		}
		
		for (int i = 0; i < strCount; i++)
		{
			strList[i] = centerY + 4 + i * 20 - 2;
		
			// The menu width is the widest item plus 40 pixels of margin.
			if (font.stringWidth(getText(textIdx[i]).toString()) + 0 * getText(textIdx[i]).length() > menuWidth) {
				menuWidth = font.stringWidth(getText(textIdx[i]).toString()) + 0 * getText(textIdx[i]).length();
			}
		}
		
		menuWidth += 40;

		menuHeight = strCount * 20 + 4;

		// menuX centres the panel on x 88.
		menuX = centerX - (menuWidth >> 1) - 1;
		
		g.setColor(0xFFFCE28D);
		// A single item gets no cursor and sits 8 pixels lower in its panel.
		if (strCount == 1) {
			drawPanel(menuX, strList[0], menuWidth, menuHeight + 14, 0);
			strList[0] += 8;
		} else {drawPanel(menuX, strList[0] - 14, menuWidth, menuHeight + 14, 0);
		}

		for (int i = 0; i < strCount; i++) {
		
			// The cursor arrow shows only when there is a choice.
			if ((i == menuCursor) && (strCount > 1)) {
				drawClippedTile(menuX + 1, strList[i] + 8 - 9, 393230, g, screenGraphics);
			}
			
			 drawWrappedText(getText(textIdx[i]), g, centerX, strList[i], 17, 0, 0, 0, 16, 171
		                      , 0xFF000000, 0, 0);
				
		}
		
		// Navigation works as in drawList, but drawMenu returns 128 on every frame without a
		// choice.
		if (menuCursor != -1) {
			if ((keyState & 0x80) != 0) {
				return -1;
			}
		
			if ((keyState & 8) != 0) {menuCursor++;
			} else if ((keyState & 4) != 0) {
				menuCursor--;
			} else if ((keyState & 0x10) != 0) {
				return menuCursor;
			}
			
			if (menuCursor < 0) {
				menuCursor = strCount - 1;
			} else if (menuCursor == strCount) {
				menuCursor = 0;
			}
		}
		
	
		return 128;
		
	}
	
	
	
	
	/**
	 * Позволяет пользователю ввести свое имя в приложение.
	 *
	 * @param s          исходное значение строки
	 * @param maxLength  максимально допустимое количество символов в строке
	 *
	 * @return 1, если ввод завершен, -1, если нажата отмена ввода, 0 при изменении
	 *         строки, в противоположном случае - 128
	 */
	public int editName(char[] s, int maxLength) {
			// The first frame copies s into inputText and switches to the edit key table; it
			// returns 0 so the caller builds the row.
			if ((animTick == 0) && (animState == 0)) {
				charTick = 0;
				charSlot = 0;
			
				inputText = new StringBuffer().append(s);
			
				// The active key table is swapped while editing and restored from savedTable on
				// confirm or cancel.
				if (activeTable != editTable) {
					resetKeyState();
					savedTable = activeTable;
					activeTable = editTable;
				}
			
				return 0;
			}
			
			// специальная обработка цифровых клавиш	
			if (keyState != 0) {
				// Any key resets the idle timer used for auto-advance.
				charTick = animTick;
				
				// смена символа в поле ввода
				if (lastKeyCode >= '0' && lastKeyCode <= '9') {
					// получение строки возможных вариантов для символа 
					StringBuffer currCharSet = getText(lastKeyCode - '0' + 65551);
	
					// A different digit key moves to the next position before it starts.
					if (lastTapKey != lastKeyCode) {
						if (lastTapKey != 0) {
							if (charSlot < (maxLength - 1)) {
								charSlot++;
							}
						}
	
						// keyPressed has already counted this press, so charIndex restarts at 0
						// here; each later press of the same key picks the next character of its
						// set.
						charIndex = 0;
						lastTapKey = lastKeyCode;
					}
	
					inputText.setCharAt(charSlot, currCharSet.charAt(charIndex 
							% currCharSet.length()));
	
					return 0;
				} else {lastTapKey = 0;	
				}
	
				/** 
				 * проверка нажатий кнопок, отличных от цифровых ('0'-'9')
				 */
				
				// выход, подтверждение или отмена ввода
				if ((keyState & 0x80) != 0) {
					// Back and confirm both restore the saved key table and reset the queues.
					resetKeyState();
					activeTable = savedTable;	
					return -1;
				} else if ((keyState & 0x10) != 0) {
					resetKeyState();
					activeTable = savedTable;
				
					return 1;
				}
					
				// переход к следующему символу
				if ((charSlot > 0) && ((keyState & 1) != 0)) {
					charSlot--;
				}

				// Key bits 1 and 2 move the edit position within 0 to maxLength-1.
				if ((charSlot < (maxLength - 1))
						&& ((keyState & 2) != 0)) {
					charSlot++;	
				}
					
				// увеличение/уменьшение значения текущего символа
				if ((keyState & 0xc) != 0) {
					String valuesString = getText(65550).toString();
				
					// Text 65550 is the full character list. A character not in it gives -1, so
					// down picks the first entry and up wraps to the last.
					int charIndex = valuesString.indexOf(inputText.charAt(charSlot));
				
					charIndex++;
				
					// Up (keyState 4) steps back one: add 1, take 2.
					if (keyState == 4) {
						charIndex -= 2;
					}
				
					if (charIndex >= valuesString.length()) {
						charIndex = 0;
					}
				
					if (charIndex < 0) {
						charIndex = valuesString.length() - 1;
					}
				
					inputText.setCharAt(charSlot, valuesString.charAt(charIndex));
				
					return 0;	
				}	
				
			// переход к следующему символу, если нет
			// нажатий в течение 15 тиков
			} else if (animTick - charTick > 15) {
				// After 15 idle ticks a pending multi-tap entry is committed and the position
				// moves right.
				if (charSlot  < (maxLength - 1)) {
					if (lastTapKey != 0) {
						lastTapKey = 0;
						charIndex = 0;
						charSlot++;
					}
				}
			}
		
		return 128;
		
	}
  /**
   * y of the title logo, which slides up from 188 to 94.
   */
  public int logoY;

  /**
   * Runs one frame of the menu and screen state machine, keyed by currentScreen. Each screen picks
   * nextScreen, and the switch happens at the end of the frame. Any screen except 1 and 2 first
   * slides out (animState 2) until animTick reaches 5.
   */
  public void updateFrame() {
    // Menus run at 40 ms per frame.
    frameDelay = 40L;
    if (screenTick == 0) {
      // Texts reload only when the language changed.
      setLanguage(language);
      layoutDone = 0;
      animTick = 0;
      animState = 0;
      // Reset entry animation when coming from another screen
      if (prevScreen == 2 || prevScreen == 0 || prevScreen == -1) {
        globalTick = 0;
        slideOffset = -70;
        slideInSpeed = 7;
        slideOutSpeed = 14;
        listTop = 73;
      }
    }

    // Screens 1, 2 and 18 skip the shared backdrop, banner and clip handling.
    if (currentScreen != 1 && currentScreen != 2 && currentScreen != 18) {
      globalTick++;

      // Screens outside this list draw the top banner.
      if (currentScreen != 19 && currentScreen != 20 && currentScreen != 22 && currentScreen != 14 && currentScreen != 7
          && currentScreen != 11 && currentScreen != 23) {
        showFrame = 1;
      } else {
        showFrame = 0;
      }

      // The backdrop is loaded once and reused until backdropReady is cleared.
      if (currentScreen != 23 && currentScreen != 11 && backdropReady == 0) {
        acquireImageSlot(6);
        acquireImageSlot(8);
        allocateLayers(2);

        index = 0;
        while (index < layerCount) {
          setLayerImage(new StringBuffer("D" + (1 + index)), index);
          index++;
        }

        logoY = 188;
        layerColors[0] = 3056886;
        // Both backdrop layers are bottom-aligned to 188, then layer 0 is raised by layer 1's
        // height so it sits on top. With heights 60 and 40: layerBaseY[1] = 148 and layerBaseY[0] =
        // 128 - 40 = 88.
        layerBaseY[0] = 188 - layerHeights[0];
        layerBaseY[1] = 188 - layerHeights[1];
        layerBaseY[0] -= layerHeights[1];
        if (currentScreen != 14 && currentScreen != 22) {
          layerBaseY[0] += logoY >> 1;
          layerBaseY[1] += logoY >> 1;
        }
        backdropReady = 1;
      }

      // Slide the dialog in or out
      if (animState == 0) {
        // The slide-in waits until the list layout is done.
        if (layoutDone == 1) {
          if (currentScreen != 19 && currentScreen != 20 && currentScreen != 22 && currentScreen != 14 && currentScreen != 7
              && currentScreen != 11 && currentScreen != 23) {
            slideOffset += slideInSpeed;
          }
          if (slideOffset >= 0) {
            slideOffset = 0;
          }
          // The slide-in ends after 10 frames, or sooner when key bit 0x10 is pressed. Clearing
          // keyState stops the same press from also picking a menu item.
          if (animTick == 10 || (keyState & 0x10) != 0) {
            slideOffset = 0;
            animState = 1;
            keyState = 0;
          }
        }
      } else if (animState == 2) {
        // The slide-out moves 14 per frame and stops at -70.
        slideOffset -= slideOutSpeed;
        if (slideOffset <= -70) {
          slideOffset = -70;
        }

        if (animTick == 5 || (keyState & 0x10) != 0) {
          animTick = 5;
          keyState = 0;
        }
      } else if (animTick != 0) {
        if (currentScreen != 19 && currentScreen != 20 && currentScreen != 14 && currentScreen != 22 && currentScreen != 7
            && currentScreen != 11 && currentScreen != 23) {
          showFrame = 1;
        } else {
          showFrame = 0;
          slideOffset = 0;
        }
      } else {
        slideOffset = 0;
      }

      // Layer 0 drifts one pixel every 8 frames: frameIndex 40 gives offset 5.
      if (currentScreen != 23 && currentScreen != 11 || currentScreen == 11 && prevScreen == 8) {
        layerX[0] = frameIndex++ >> 2 >> 1;
        layerY[0] = layerBaseY[0];
        layerY[1] = layerBaseY[1];
        graphics.setClip(0, 0, 176, 208);
        paintLayers();
      }

      // The banner is sheet 8, frame 1 at (88, 37).
      if (showFrame == 1 || redrawNeeded == 1) {
        setClip(0, 0, 176, 188);
        drawClippedTile(88, 37, 524289, graphics, screenGraphics);
      }

      if (currentScreen == 20) {
        // Clip areas are shrunk by clipTop so graphics scrolls under the frame. Screens drawn
        // without the top band start their clip 70 pixels lower.
        graphics.setClip(0, clipTop, 176, 188 - clipTop);
        setClip(0, clipTop, 176, 188 - clipTop);
        graphics.setColor(-16777216);
        graphics.fillRect(5, 6 - clipTop, 171, 4);
        graphics.setColor(-2843587);
        graphics.fillRect(5, 7 - clipTop, 171, 2);
        graphics.setColor(-16777216);
        graphics.fillRect(5, 184 - clipTop, 171, 4);
        graphics.setColor(-2843587);
        graphics.fillRect(5, 185 - clipTop, 171, 2);
        drawClippedTile(5, 4, 393226, graphics, screenGraphics);
        drawClippedTile(171, 4, 393227, graphics, screenGraphics);
        drawClippedTile(171, 188 - clipTop, 393229, graphics, screenGraphics);
        drawClippedTile(5, 188 - clipTop, 393228, graphics, screenGraphics);
        graphics.setClip(0, 8, 176, 176 - clipTop);
        setClip(0, 8, 176, 176 - clipTop);
      } else if (currentScreen != 19 && currentScreen != 22 && currentScreen != 14 && currentScreen != 7 && currentScreen != 11
          && currentScreen != 23) {
        // Menu screens clip below the 70-pixel banner.
        graphics.setClip(0, 70 + clipTop, 176, 188 - (70 + clipTop));
        setClip(0, 70 + clipTop, 176, 188 - (70 + clipTop));
      } else {
        graphics.setClip(0, clipTop, 176, 188 - clipTop);
        setClip(0, clipTop, 176, 188 - clipTop);
      }
    } else {
      // Screens 1, 2 and 18 clear the soft keys first, and their own code may set them again.
      setMessages(null, null);
    }

    if (currentScreen == 1) {
      // After three intro steps the language screen starts.
      if (introStep == 3) {
        introStep = 0;
        nextScreen = 11;
        currentScreen = 11;
      } else if (animTick == 0 && animState == 0) {
        setMessages(null, null);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(3056886);
        graphics.fillRect(0, 0, 176, 208);

        if (introStep == 0) {
          drawClippedTile(88, 94, 458752 + introStep, graphics, screenGraphics);
        } else if (introStep == 1) {
          drawClippedTile(88, 94, 458753, graphics, screenGraphics);
          drawClippedTile(88, 126, 458754, graphics, screenGraphics);
        } else if (introStep == 2) {
          drawClippedTile(88, 51, 458755, graphics, screenGraphics);
          drawClippedTile(88, 94, 458756, graphics, screenGraphics);
          drawClippedTile(88, 126, 458757, graphics, screenGraphics);
        }
      } else if (animTick == 30) {
        introStep++;
        // -1 becomes 0 at the frame's end, so the next step draws on a fresh tick.
        animTick = -1;
      }
    } else if (currentScreen == 2) {
      if (animTick == 0 && animState == 0) {
        // The title screen resets the key table, frees sheet 7 and reads the settings.
        activeTable = menuTable;
        releaseImageSlot(7);
        loadSettings();
        setMessages(getText(1), null);

        showFrame = 0;
        graphics.setClip(0, 0, 176, 188);
        setClip(0, 0, 176, 188);
        graphics.setColor(3056886);
        graphics.fillRect(0, 0, 176, 188);

        // The backdrop starts half a screen lower so it can rise with the logo.
        if (backdropReady == 0) {
          allocateLayers(2);

          index = 0;
          while (index < layerCount) {
            setLayerImage(new StringBuffer("D" + (1 + index)), index);
            index++;
          }

          logoY = 188;
          layerColors[0] = 3056886;
          layerBaseY[0] = 188 - layerHeights[0];
          layerBaseY[1] = 188 - layerHeights[1];
          layerBaseY[0] -= layerHeights[1];
          layerBaseY[0] += logoY >> 1;
          layerBaseY[1] += logoY >> 1;

          backdropReady = 1;
        } else {
          logoY = 94;
        }

        // Music is requested only on a fresh visit, not after a redraw.
        if (redrawNeeded == 0) {
          musicPending = 1;
        }
      } else {
        updateLayerOffsets(0, 0, 1);
        graphics.setClip(0, 0, 176, 188);
        paintLayers();
        // logoY goes 188, 184, ... 96, 92 and then stops. The else branch then snaps it to 94
        // and puts the layers back at their unshifted positions.
        if (logoY > 94) {
          logoY -= 4;
          layerBaseY[0] -= 4;
          layerBaseY[1] -= 4;
        } else {
          layerBaseY[0] = 188 - layerHeights[0];
          layerBaseY[1] = 188 - layerHeights[1];
          layerBaseY[0] -= layerHeights[1];
          logoY = 94;
          drawClippedTile(88, logoY, 524288, graphics, screenGraphics);
        }
      }

      // Music is started only after the first title frame has set musicPending, and only when
      // screenTick is 0.
      if (musicPending == 1 && screenTick == 0) {
        loadSoundBank(0);
        playMusic(0, 0, sound, 1);
        musicPending = 0;
      }

      // Any select press leaves the title for the main menu, without a slide-out.
      if ((keyState & 0x10) != 0) {
        releaseSounds(false);
        layerBaseY[0] = 188 - layerHeights[0];
        layerBaseY[1] = 188 - layerHeights[1];
        layerBaseY[0] -= layerHeights[1];
        nextScreen = 3;
      }
    } else if (currentScreen == 11) {
      listTop = 0;
      if (animTick == 0 && animState == 0) {
        // The cursor starts on the current language.
        screenCursors[currentScreen] = language;
        loadMenuText();
        // labels 0 to 4 take the five menu text lines, which group 13's rows show through "&n".
        for (int i = 0; i < 5; i++) {
          labels[i] = null;
          labels[i] = new StringBuffer().append(dialogLines[0][i]);
        }

        // Coming from the options, a back label is offered.
        if (prevScreen == 8) {
          setMessages(getText(3), getText(4));
        } else {
          setMessages(getText(3), null);
        }
      }

      if (animState == 2) {
        setMessages(null, null);
      }

      if (prevScreen != 8) {
        graphics.setClip(0, 0, 176, 188);
        setClip(0, 0, 176, 188);
        graphics.setColor(3056886);
        graphics.fillRect(0, 0, 176, 188);
      }

      // The returned selection is read below only when select was pressed.
      int selection = drawList(graphics, getTextGroup(13), 0, 5, 1, true, true);

      if ((keyState & 0x80) != 0 && prevScreen == 8) {
        nextScreen = 8;
      } else if ((keyState & 0x10) != 0) {
        // The low 7 bits of the selection give the row.
        language = (byte) (selection & 0x7f);
        // Block 1 is freed so setLanguage reloads it in the new language.
        releaseTextSlot(1);
        setLanguage(language);

        // On first run the sound screen follows; from the options it goes back there.
        if (prevScreen == 8) {
          nextScreen = 8;
        } else {
          nextScreen = 23;
        }

        saveSettings();
      }
    } else if (currentScreen == 23) {
      graphics.setClip(0, 0, 176, 188);
      setClip(0, 0, 176, 188);
      graphics.setColor(3056886);
      graphics.fillRect(0, 0, 176, 188);
      if (animState == 1) {
        drawPanel(5, 0, 166, 24, 0);
        drawWrappedText(getText(65564), graphics, 88, 4, 17, 0, 0, 0, 16, 156, -1, 1, 0);
      }
      listTop = 0;
      if (animTick == 0 && animState == 0) {
        setMessages(getText(3), null);
        // screenCursors[10] is set here, while drawList reads this screen's own entry.
        screenCursors[10] = sound;
      }
      // Until the slide-in ends, the cursor mirrors the stored sound: any positive sound shows
      // item 1.
      if (animState == 0) {
        if (sound > 0) {
          menuCursor = 1;
        } else {
          menuCursor = 0;
        }
      }

      // When the 0x80 bit is clear a choice was confirmed, and menuCursor holds it. Cursor 1 maps
      // to sound 1 and cursor 0 to sound 0.
      if ((drawList(graphics, getTextGroup(10), 0, getTextGroup(10).length, 1, true, true) & 0x80) == 0) {
        sound = menuCursor;
        nextScreen = 2;
        saveSettings();
      }
    } else if (currentScreen == 3) {
      // The main menu reads every slot's saved name into slotNames, three characters per slot.
      if (animTick == 0 && animState == 0) {
        setMessages(getText(3), getText(4));

        for (int j = 0; j < 3; j++) {
          if (loadName(j) == 1) {
            for (int i = j * 3; i < 3 * (1 + j); i++) {
              slotNames[i] = playerName[i - j * 3];
            }
          }
        }

        loadSettings();
      }

      int selection = drawList(graphics, getTextGroup(0), 0, getTextGroup(0).length, 1, true, true);

      // The four choices lead to the slot list, help, options and the quit dialog (dialog 3).
      if ((keyState & 0x80) != 0) {
        nextScreen = 2;
      } else if (selection == 0) {
        nextScreen = 13;
      } else if (selection == 1) {
        nextScreen = 6;
      } else if (selection == 2) {
        nextScreen = 8;
      } else if (selection == 3) {
        dialogMenu = 3;
        nextScreen = 16;
      }
    } else if (currentScreen == 13) {
      if (animTick == 0 && animState == 0) {
        setMessages(getText(3), getText(4));

        // labels 0 to 2 hold the slot names for the slot rows.
        for (int j = 0; j < 3; j++) {
          labels[j] = null;
          labels[j] = new StringBuffer();

          for (int i = 0; i < 3; i++) {
            labels[j].append(slotNames[j * 3 + i]);
          }
        }
      }

      int selection = drawList(graphics, getTextGroup(13), 0, 3, 1, true, true);

      if ((keyState & 0x80) != 0) {
        nextScreen = 3;
      } else if (0 <= selection && selection < 3) {
        if (slotIndex != selection) {
          slotIndex = selection;
        }

        // loadSlot sets slotUsed: 0 for a valid save, which leads to dialog 4, and 1 for an empty
        // slot, which leads straight to name entry.
        loadSlot(slotIndex);
        for (int i = 0; i < 3; i++) {
          // playerName is taken from the label shown, which needs three characters in
          // labels[slotIndex].
          playerName[i] = labels[slotIndex].charAt(i);
        }

        if (slotUsed == 0) {
          dialogMenu = 4;
          nextScreen = 16;
        } else {
          nextScreen = 17;
        }
      }
    } else if (currentScreen == 14) {
      if (screenTick == 0) {
        setMessages(getText(3), null);
        // Block 3 is loaded for the result text and freed when leaving.
        acquireTextSlot(3);
        activeTable = menuTable;
      }

      if (animTick == 0 && animState == 0 && redrawNeeded == 0) {
        // Advance to the next level after the current one was passed
        if (highestLevel == 15 - levelOffset && currentLevel == 14 - levelOffset) {
          // Winning the newest level unlocks the next one.
          currentLevel++;
        } else if (currentLevel == highestLevel) {
          highestLevel++;
          currentLevel++;
        }

        // With all 12 level bits collected, the next level unlocks early.
        if (levelMask == 4095 && highestLevel < 13 - levelOffset) {
          highestLevel++;
          currentLevel = highestLevel;
        }

        loaded = 0;
        System.gc();
        labels[0] = null;
        labels[1] = null;

        // characterType makes the level 5 and level 9 messages show only once each, in order:
        // stage 0 goes to 1, then 1 goes to 2.
        if (currentLevel == 5 && highestLevel == 5 && characterType == 0) {
          labels[0] = new StringBuffer().append(getText(196608));
          characterType = 1;
        } else if (currentLevel == 9 && highestLevel == 9 && characterType == 1) {
          labels[0] = new StringBuffer().append(getText(196609));
          characterType = 2;
        } else if (currentLevel == 13 - levelOffset && highestLevel == 13 - levelOffset) {
          if (levelMask == 4095) {
            labels[0] = new StringBuffer().append(getText(196610));
          } else {
            labels[0] = new StringBuffer().append(getText(196611));
            highestLevel--;
            currentLevel--;
          }
        } else if (currentLevel == 15 - levelOffset && highestLevel == 15 - levelOffset) {
          labels[0] = new StringBuffer().append(getText(65574));
        } else {
          labels[0] = new StringBuffer().append(getText(65572));
        }
        labels[1] = new StringBuffer().append(getText(65572));

        // Progress is saved each time a result is shown.
        saveProgress();
      }

      // A one-row, non-selectable list.
      drawList(graphics, getTextGroup(13), 0, 1, 1, false, false);

      if ((keyState & 0x10) != 0) {
        dialogMenu = -1;
        releaseTextSlot(3);

        // The last level leads to the ending picture; every other level leads to level select.
        if (highestLevel == 15 - levelOffset && currentLevel == 15 - levelOffset) {
          nextScreen = 22;
        } else {
          nextScreen = 19;
        }
      }
    } else if (currentScreen == 16) {
      if (animTick == 0) {
        setMessages(getText(3), getText(4));
        screenCursors[currentScreen] = 0;
        alignMode = 0;
      }

      // overwriteSlot follows slotUsed.
      if (slotUsed == 1) {
        overwriteSlot = 1;
      } else {
        overwriteSlot = 0;
      }

      int selection = drawList(graphics, getTextGroup(dialogMenu), 0, 2, 1, true, true);

      // From the main menu this is the quit question: choice 1 sets estado 0 and ends the frame
      // loop.
      if (prevScreen == 3) {
        if (selection == 1) {
          midlet.estado = 0;
        } else if (selection == 0 || selection == -1) {
          nextScreen = 3;
        }
      } else if (prevScreen == 13) {
        if ((keyState & 0x80) != 0) {
          nextScreen = 13;
        }

        // From the slot list: choice 0 continues, and choice 1 marks the slot for a restart and
        // goes to name entry.
        if (selection == 0) {
          if (overwriteSlot == 1) {
            nextScreen = 20;
          } else {
            nextScreen = 19;
          }
        } else if (selection == 1) {
          slotUsed = 1;
          nextScreen = 17;
        }
      }
    } else if (currentScreen == 17) {
      if (animTick == 0 && animState == 0) {
        setMessages(getText(3), getText(4));
      }

      // editName returns 1 on confirm, -1 on cancel, 0 after a change and 128 otherwise.
      int selection = editName(playerName, 3);
      if (selection == 1) {
        for (int i = 0; i < 3; i++) {
          playerName[i] = inputText.charAt(i);
          slotNames[i + slotIndex * 3] = inputText.charAt(i);
        }

        // A restarted slot resets its progress and shows screen 20 before level select.
        if (slotUsed == 1) {
          overwriteSlot = 1;
          resetProgress();
          nextScreen = 20;
        } else {
          overwriteSlot = 0;
          nextScreen = 19;
        }

        saveProgress();
      } else if (selection == -1) {
        nextScreen = 13;
      } else if ((selection & 0x80) == 0) {
        // Each change rebuilds row 0 from text 65575, with labels[0] holding the edited name.
        alignMode = 1;
        labels[0] = null;
        labels[0] = inputText;
        buildRow(graphics, 65575, 0, 94, 1, 166);
        layoutDone = 1;
      }
      drawItem(0, false, false, true);
      // Blinking cursor box around the edited character
      if (animState == 1 && (animTick & 2) == 2) {
        // The cursor box shows on two ticks of every four.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        int textWidth = font.stringWidth(inputText.toString());
        int xpos = font.stringWidth(inputText.toString().substring(0, charSlot)) + 0 * charSlot;
        xpos++;
        // boxX is the text's left edge in the centred row plus the width of the characters before
        // charSlot.
        int boxX = xpos + ((itemSizes[0] - textWidth >> 1) + itemPositions[0] - 1);
        graphics.setColor(-1);
        // The box width is the width of the single character at charSlot plus 2. charSlot must
        // be less than inputText.length(), or substring throws.
        graphics.drawRect(boxX, 94,
            font.stringWidth(inputText.toString().substring(charSlot, charSlot + 1)) + 0 * (charSlot + 1) + 2,
            itemSizes[1] - 2);
      }
    } else if (currentScreen == 18) {
      if (animTick == 0 && animState == 0) {
        setMessages(getText(3), null);
        activeTable = menuTable;
        // This screen opens from gameplay on back, on death, or to show a trigger's message.
        menuCursor = 0;
        if (loaded == 1) {
          storeResult();
        }
        scrollOffset = 0;
      }

      // With a message pending it is shown once; select then resumes play with a fresh startLevel.
      if (dying == 0) {
        if (messageIndex != 0) {
          if (animTick == 0 && animState == 0) {
            animState = 1;
            // The panel height is the text height plus 51 pixels.
            drawPanel(5, 38, 166,
                47 + (drawWrappedText(getText(messageBase + (messageIndex - 1)), null, 88, 0, 17, 0, 0, 0, 16, 156,
                    -1, 0, 0) + 4),
                1);
            drawWrappedText(getText(messageBase + (messageIndex - 1)), graphics, 88, 76, 17, 0, 0, 0, 16, 156,
                -16777216, 0, 0);
          }

          if ((keyState & 0x10) != 0) {
            animState = 2;
            messageIndex = 0;
            activeTable = gameTable;
            startLevel();
            nextScreen = 0;
            currentScreen = 0;
          }
        } else {
          // The menu's choice 0 restarts the level, and choice 1 quits to level select after
          // reloading the saved progress.
          int selection = drawMenu(graphics, getTextGroup(11));
          if (selection == 0) {
            setMessages(null, getText(0));
            activeTable = gameTable;
            startLevel();
            nextScreen = 0;
            currentScreen = 0;
          } else if (selection == 1) {
            loaded = 0;
            endLevel();
            loadSlot(slotIndex);
            nextScreen = 19;
            currentScreen = 19;
          }
        }
      } else if (drawMenu(graphics, getTextGroup(12)) == 0) {
        loaded = 0;
        endLevel();
        loadSlot(slotIndex);
        nextScreen = 19;
        currentScreen = 19;
      }
    } else if (currentScreen == 19) {
      loadStep = 0;
      if (animTick == 0 && animState == 0) {
        setMessages(getText(3), getText(4));
        activeTable = menuTable;
        // The backdrop returns to its resting position.
        if (backdropReady == 1) {
          layerBaseY[0] = 188 - layerHeights[0];
          layerBaseY[1] = 188 - layerHeights[1];
          layerBaseY[0] -= layerHeights[1];
        }

        // The cursor starts on the current level, zero-based.
        menuCursor = currentLevel - 1;
        layoutDone = 1;
        loaded = 0;
        titleSheetReleased = 0;
        if (currentLevel > 1) {
          menuCursor = currentLevel - 1;
        }
      }

      if (animState == 1) {
        // Left and right (key bits 1 and 2) browse, select starts an unlocked level, and back
        // returns to the slot list.
        if ((keyState & 0x80) != 0) {
          nextScreen = 13;
        } else if ((keyState & 1) != 0) {
          menuCursor--;
        } else if ((keyState & 2) != 0) {
          menuCursor++;
        } else if ((keyState & 0x10) != 0) {
          // A locked level shows screen 21 instead.
          if (menuCursor + 1 <= highestLevel) {
            currentLevel = (byte) menuCursor;
            currentLevel++;

            // Levels 5 to 8 use world 2, levels 9 to 14 use 3, and all others use 1.
            if (currentLevel >= 5 && currentLevel < 9) {
              world = 2;
            } else if (currentLevel >= 9 && currentLevel < 15) {
              world = 3;
            } else {
              world = 1;
            }

            nextScreen = 0;
            currentScreen = 0;
            backdropReady = 0;
            resetStep();
          } else {
            dialogMenu = 0;
            nextScreen = 21;
          }
        }

        // The cursor stays between 0 and 13 minus levelOffset.
        if (menuCursor < 0) {
          menuCursor = 0;
        } else if (menuCursor == 14 - levelOffset) {
          menuCursor = 13 - levelOffset;
        }
      }

      if (animState != 2) {
        int group;
        // Groups 0, 1 and 2 match worlds 1, 2 and 3 (levels 1-4, 5-8, 9-14).
        if (menuCursor < 4) {
          group = 0;
        } else if (menuCursor >= 4 && menuCursor < 8) {
          group = 1;
        } else if (menuCursor >= 8 && menuCursor < 14) {
          group = 2;
        } else {
          group = 0;
        }

        // The row is rebuilt only when the cursor moves or on the first frame.
        if (animTick == 0 && animState == 0 || lastSelection != menuCursor) {
          labels[0] = null;
          labels[0] = new StringBuffer().append(menuCursor + 1);
          buildRow(graphics, 65544 + group, 0, 8, 1, 166);
        }

        drawItem(0, false, false, true);
        // lastPositions[1] follows itemPositions[1] only while slideStarts[1] lies above it.
        if (slideStarts[1] < itemPositions[1]) {
          lastPositions[1] = itemPositions[1];
        }

        drawPanel(lastPositions[0], lastPositions[1] + 20 + 94 - 62, panelImages[0].getWidth(), 124, 0);
        drawClippedTile(88 + (lastPositions[0] - itemPositions[0]), lastPositions[1] + 20 + 94 - 62 + 42 + 20 + 5,
            524293, graphics, screenGraphics);

        if (animState == 1) {
          drawWrappedText(getText(65547), graphics, 88, lastPositions[1] + 20 + 94 - 62 + 5, 17, 0, 0, 0, 32, 168,
              -1, 1, 0);
        }

        // The arrows show only when there is a level further in that direction.
        if (menuCursor != 0) {
          drawClippedTile(lastPositions[0] + 4 + (globalTick & 3), lastPositions[1] + 20 + 94 - 62 + 5 + scrollOffset,
              524291, graphics, screenGraphics);
        }

        if (menuCursor != 13) {
          drawClippedTile(lastPositions[0] + panelImages[0].getWidth() - 4 - 30 - (globalTick & 3),
              lastPositions[1] + 20 + 94 - 62 + 5 + scrollOffset, 524292, graphics, screenGraphics);
        }

        int xoffs = 0;
        int yoffs = 0;

        if (group == 0) {
          xoffs = -50;
          yoffs = 10;
        } else if (group == 1) {
          xoffs = 0;
          yoffs = 15;
        } else if (group == 2) {
          xoffs = 25;
          yoffs = 8;
        }

        // Levels beyond highestLevel show a different marker.
        if (menuCursor + 1 > highestLevel) {
          drawClippedTile(88 + (lastPositions[0] - itemPositions[0]) + xoffs,
              lastPositions[1] - itemPositions[1] + 10 + 94 + yoffs, 524295, graphics, screenGraphics);
        } else {
          drawClippedTile(88 + (lastPositions[0] - itemPositions[0]) + xoffs,
              lastPositions[1] - itemPositions[1] + 10 + 94 + yoffs, 524294, graphics, screenGraphics);
        }

        // Bit menuCursor of levelMask picks the marker sprite. Below cursor 12, a clear bit
        // shows the other marker, and from 12 on nothing is drawn.
        if ((levelMask & 1 << menuCursor) != 0) {
          drawClippedTile(88 + (lastPositions[0] - itemPositions[0]) + 32,
              lastPositions[1] - itemPositions[1] + 42 + lastPositions[1] + 20 + 94 - 62 + 42, 524296, graphics, screenGraphics);
        } else if (menuCursor < 12) {
          drawClippedTile(88 + (lastPositions[0] - itemPositions[0]) + 32,
              lastPositions[1] - itemPositions[1] + 42 + lastPositions[1] + 20 + 94 - 62 + 42, 524297, graphics, screenGraphics);
        }
      }
    } else if (currentScreen == 20) {
      if (animTick == 0 && animState == 0) {
        setMessages(getText(3), null);
        // The text page is pinned to x 5.
        lastPositions[0] = itemPositions[0] = 5;
        // Block 1 is swapped out for block 4 while this page shows, and back on exit.
        releaseTextSlot(1);
        acquireTextSlot(4);
        scrollOffset = 0;
      }

      screenCursors[currentScreen] = -1;
      drawList(graphics, getTextGroup(6), 0, 1, 1, false, true);

      if (animState == 1 && (keyState & 0x10) != 0) {
        releaseTextSlot(4);
        acquireTextSlot(1);
        nextScreen = 19;
      }
    } else if (currentScreen == 21) {
      if (animTick == 0 && animState == 0) {
        setMessages(getText(3), null);
      }

      // dialogMenu chooses the row of group 5.
      drawList(graphics, getTextGroup(5), dialogMenu, 1, 1, false, true);

      if ((keyState & 0x10) != 0) {
        if (dialogMenu == 3) {
          nextScreen = 22;
        } else {
          nextScreen = 19;
        }
      }
    } else if (currentScreen == 22) {
      if (animTick == 0 && animState == 0) {
        setMessages(getText(3), null);
        showFrame = 0;
      }
      // A fixed panel with sheet 8, frame 2 in its centre.
      drawPanel(34, 54, 108, 91, 0);
      drawClippedTile(88, 99, 524290, graphics, screenGraphics);
      if ((keyState & 0x10) != 0) {
        nextScreen = 2;
      }
    } else if (currentScreen == 8) {
      listTop = 74;
      if (animTick == 0 && animState == 0) {
        setMessages(getText(3), getText(4));
      }

      // Options: language, sound, or help page 9.
      int selection = drawList(graphics, getTextGroup(2), 0, getTextGroup(2).length, 1, true, true);

      if ((keyState & 0x80) != 0) {
        nextScreen = 3;
      } else if (selection == 0) {
        nextScreen = 11;
      } else if (selection == 1) {
        nextScreen = 10;
      } else if (selection == 2) {
        nextScreen = 4;
      }
    } else if (currentScreen == 6) {
      if (animTick == 0 && animState == 0) {
        setMessages(getText(3), getText(4));
      }

      int selection = drawList(graphics, getTextGroup(1), 0, getTextGroup(1).length, 1, true, true);

      if ((keyState & 0x80) != 0) {
        nextScreen = 3;
      } else if ((selection & 0x80) == 0) {
        // Help rows open text groups 7 and up.
        helpPage = 7 + (selection & 0x7f);
        nextScreen = 7;
      }
    } else if (currentScreen == 10) {
      if (animTick == 0 && animState == 0) {
        setMessages(getText(3), getText(4));
        screenCursors[10] = sound;
      }

      int selection = drawList(graphics, getTextGroup(10), 0, getTextGroup(10).length, 1, true, true);

      if ((keyState & 0x80) != 0) {
        nextScreen = 8;
      } else if ((selection & 0x80) == 0) {
        // The sound choice becomes the sound value directly: row 0 is off.
        sound = menuCursor;
        nextScreen = 8;
        saveSettings();
      }
    } else if (currentScreen == 7 || currentScreen == 4) {
      if (animTick == 0 && animState == 0) {
        // Screen 4 always shows page 9.
        if (currentScreen == 4) {
          helpPage = 9;
        }
        setMessages(null, getText(4));
      }

      screenCursors[currentScreen] = -1;
      drawList(graphics, getTextGroup(helpPage), 0, 1, 1, true, true);

      if ((keyState & 0x80) != 0) {
        if (currentScreen == 4) {
          nextScreen = 8;
        } else {
          nextScreen = 6;
        }
      }
    }

    // Switch to the next screen once the slide-out has finished
    if (currentScreen != 1 && currentScreen != 2 && animState == 2) {
      // The scroll halves on each slide-out frame.
      scrollOffset >>= 1;
      if (animTick == 5) {
        scrollOffset = 0;
        layoutDone = 0;
        // The switch happens when the 5-tick slide-out ends.
        prevScreen = currentScreen;
        currentScreen = nextScreen;
        animTick = 0;
        animState = 0;
        rowsBuilt = 0;
        // nextInt % 4 lies in -3..3, and the sign is dropped: -2 gives 2.
        alignMode = this.random.nextInt() % 4;
        if (alignMode < 0) {
          alignMode = -alignMode;
        }
      }
    }

    // Draw soft-key labels at the bottom of the screen
    if ((rightText != null || leftText != null) && animTick == 0) {
      if (rightText != null || leftText != null) {
        graphics.setColor(-1);
        graphics.setClip(0, 188, 176, 208);
        graphics.fillRect(0, 188, 176, 20);
        graphics.setColor(0);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
      }

      if (rightText != null) {
        // The right label is anchored at its right end, x 174, and the
        // left one starts at x 2.
        graphics.drawString(rightText.toString(), 174, 190, Graphics.RIGHT | Graphics.TOP);
      }

      if (leftText != null) {
        graphics.drawString(leftText.toString(), 2, 190, Graphics.LEFT | Graphics.TOP);
      }
    }

    // animTick counts frames in the current state; several branches above set it to -1 or 5
    // knowing this increment follows.
    animTick++;
    redrawNeeded = 0;

    // Screen 0 hands over to gameplay: menu music stops, menu images are unloaded, and sound 1 is
    // loaded. screenTick is set to -1 unless the previous screen was 5.
    if (currentScreen == 0) {
      // Going to gameplay: menu music stops, the row images go, and bank 1 loads.
      graphics.setClip(0, 0, 176, 208);
      setClip(0, 0, 176, 208);
      stopMusic(0);
      setMessages(null, null);
      releaseImages();
      loadSoundBank(1);
      // A new level load starts on screen 0 only when not coming from screen 5.
      if (prevScreen != 5) {
        drawnScreen = 0;
        screenTick = -1;
      }
    } else if (nextScreen != currentScreen) {
      // The title screen (2) switches at once with no slide-out. Every other screen stores its
      // cursor in screenCursors and starts the slide-out first.
      if (currentScreen != 2) {
        // The cursor is kept so the list reopens on the same row.
        screenCursors[currentScreen] = menuCursor;

        if (animState != 2) {
          animState = 2;
          animTick = 0;
        }
      } else {
        layoutDone = 0;
        currentScreen = nextScreen;
        animTick = 0;
        animState = 0;
        rowsBuilt = 0;
        alignMode = this.random.nextInt() % 4;
        if (alignMode < 0) {
          alignMode = -alignMode;
        }
      }
    } else if (menuCursor != lastSelection) {
      lastSelection = menuCursor;
    }
  }

	/**
	 * Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased.
	 */
	public GameScreen(MainMidlet midlet) {
		super(false);
		this.midlet = midlet;
	}

	/**
	 * Called when the canvas is hidden: sounds are released but the bank stays selected, so
	 * paintScreen reloads it one sound per frame when shown again.
	 */
	public void hideNotify() {
		paused = true;
		releaseSounds(true);
		loadPhases &= ~1;
		loadProgress = 0;
		hidden = true;
		// -1 makes the next painted frame tick 0.
		screenTick = -1;
	}

	/**
	 * Called when the canvas is shown again; the sound loader restarts from the bank's first
	 * sound.
	 */
	public void showNotify() {
		loadPhases &= ~1;
		bankSoundsLoaded = 0;
		loadProgress = 0;
		screenTick = -1;
		paused = false;
	}

	/**
	 * Builds the run-wide tables: sound bank data from SB, the three key tables from D0, key
	 * queues, image and text cache maps, list arrays, menu sheets 6 and 8, the settings and the
	 * random sources.
	 */
	public void loadData() {
		// No bank is loaded yet, so the first startup sound phase finishes at once.
		soundBank = -1;

		try {
			InputStream in = getClass().getResourceAsStream("SB");
			soundBankCount = (byte) in.read();
			// The bank table length is 16 bits.
			short length = readShort(in);
			bankTable = new byte[length];
			readBytes(in, bankTable, 0, length);
			soundCount = (byte) in.read();
			tileData = new byte[this.soundCount];
			readBytes(in, tileData, 0, this.soundCount);
			// Two shorts per sound: offset and length inside S0.
			soundEntries = new short[soundCount << 1];
			readShorts(in, soundEntries, 0, soundCount << 1);

			// Zero-terminated strings follow the count byte
			int pathCount = in.read();
			resourcePaths = new StringBuffer[pathCount];
			for (int i = 0; i < pathCount; i++) {
				resourcePaths[i] = new StringBuffer();
				for (int nextByte = in.read(); nextByte != 0; nextByte = in.read()) {
					resourcePaths[i].append((char) nextByte);
				}
			}

			in.close();
		} catch (Exception e) {
		}

		// One player slot per sound id.
		initPlayers(2, soundCount);

		menuTable = new int[35];
		gameTable = new int[35];
		editTable = new int[35];

		// Three 35-entry tables stored at fixed offsets in D0
		InputStream in = getResource("D0");
		// The three key tables sit 140 bytes apart (35 ints of 4 bytes) at offsets 3222, 3362 and
		// 3502 of D0.
		skipBytes(in, 3222);
		readInts(in, menuTable, 0, 35);
		closeStream(in);

		InputStream in1 = getResource("D0");
		skipBytes(in1, 3362);
		readInts(in1, gameTable, 0, 35);
		closeStream(in1);

		InputStream in2 = getResource("D0");
		skipBytes(in2, 3502);
		readInts(in2, editTable, 0, 35);
		closeStream(in2);

		activeTable = menuTable;

		// Both queues hold 16 slots, matching the cursor wrap.
		releasedQueue = new int[16];
		pressedQueue = new int[16];

		resetKeyState();
		setClip(0, 0, 176, 208);

		cacheSlots = new byte[11];
		frameSourceX = new short[11][];
		frameSourceY = new short[11][];
		frameWidths = new short[11][];
		frameHeights = new short[11][];
		frameAnchorX = new short[11][];
		frameAnchorY = new short[11][];
		images = new Image[11];

		// Every sheet starts unmapped.
		int j = 0;
		while (j < 11) {
			cacheSlots[j++] = -1;
		}

		// Every text block starts unmapped, in language 0.
		textSlots = new byte[11];
		loadedLanguage = 0;
		int k = 0;
		while (k < 11) {
			textSlots[k++] = -1;
		}

		labels = new StringBuffer[20];

		screenCursors = new int[24];
		itemPositions = new int[30];
		slideStarts = new int[30];
		lastPositions = new int[30];
		itemSizes = new int[30];
		panelImages = new Image[15];
		playerName = new char[3];
		slotNames = new char[9];
		// The menu sheets are loaded before the first frame.
		acquireImageSlot(6);
		acquireImageSlot(8);

		loadSettings();

		random = new Random();
		randomB = new Random();
	}

	/**
	 * Paints one frame: it handles screen changes and key input, then runs a startup loading step,
	 * the menu screens, a level load step or one gameplay frame.
	 */
	public void paintScreen(Graphics g) {
		// -1 set elsewhere becomes 0 here, the first tick of a screen.
		this.screenTick++;

		graphics = g;
		screenGraphics = g;
		graphics.setClip(0, 0, 176, 208);
		// currentScreen names the requested screen and drawnScreen the one last drawn. When they differ,
		// key state is reset and screenTick restarts at 0 for the new screen, and prevScreen keeps
		// the old one.
		if (drawnScreen != currentScreen) {
			resetKeyState();
			prevScreen = drawnScreen;
			drawnScreen = currentScreen;
			screenTick = 0;
		}
		// Gameplay reads the live key mask, and menus the queued one.
		if (currentScreen == 0)
			updateKeyState();
		else
			advanceKeyQueue();

		// loadPhases is a bit mask of startup loading phases: bit 1 sounds, bit 2 images, bit 4
		// texts. Only when all three are set (value 7) does normal drawing run; until then each
		// paint advances one loading step.
		if (loadPhases != 7) {
			// Startup loading: sounds, then images, then texts
			if (screenTick == 0) {
				// The screen is cleared once when loading starts.
				g.setColor(-1);
				g.fillRect(0, 0, 176, 208);
			}
			// Loading runs with no frame delay.
			frameDelay = 0;
			// The progress bar spans all three phases. For example, 4 sounds, 6 image steps and 3
			// text steps give max = 13, and the image phase starts drawing at loadProgress 4.
			int max = getImageLoadStepCount() + getTextLoadStepCount()
					+ getBankSoundCount();
			// The phases run strictly in order, because each else-if tests a phase bit only once
			// the bits before it are set. loadProgress is raised to the start of each phase's share of the
			// bar, so the bar never moves back when a phase begins.
			if ((loadPhases & 1) == 0) {
				if (loadNextSound()) {
					// The bar jumps to the end of the sound share, and the increment below
					// completes it.
					loadProgress = getBankSoundCount() - 1;
					loadPhases |= 1;
				}
			} else if ((loadPhases & 2) == 0) {
				if (loadProgress < getBankSoundCount())
					loadProgress = getBankSoundCount();
				// One image sheet per frame.
				if (loadImageStep()) {
					loadProgress = getImageLoadStepCount() - 1;
					loadProgress += getBankSoundCount();
					loadPhases |= 2;
				}
			} else if ((loadPhases & 4) == 0) {
				if (loadProgress < getBankSoundCount() + getImageLoadStepCount())
					loadProgress = getBankSoundCount() + getImageLoadStepCount();
				// One text block per frame.
				if (loadTextStep())
					loadPhases |= 4;
			}
			// Once loading ends, loadProgress is set to max - 1 so the increment below draws a full bar.
			// The paint delay also goes from 0 to 250.
			if (loadPhases == 7) {
				// A finished load draws a full bar and restarts the screen tick.
				loadProgress = max - 1;
				screenTick = -1;
				frameDelay = 250;
			}
			loadProgress++;
			drawProgressBar(0, 188, 176, 20, loadProgress, max, 0, 0, g);
		} else {
			// After the screen was hidden, a running play screen (currentScreen 0) is sent to screen
			// 0x12. Any other screen gets redrawNeeded 1 instead. hidden is cleared only at the end
			// of this branch.
			if (hidden) {
				// After the canvas was hidden, the screen is cleared and the key state reset.
				g.setColor(-1);
				g.fillRect(0, 0, 176, 208);
				resetKeyState();
				if (currentScreen == 0) {
					nextScreen = currentScreen = 0x12;
				} else {
					redrawNeeded = 1;
				}
				screenTick = 0;
			}

			if (currentScreen != 0)
				updateFrame();
			else {
				if (loaded == 0) {
					// loadNextStage keeps its own stage, so loadStep is only its last result,
					// reset before each call.
					if (loadStep < 80)
						loadStep = 0;
					// Sheet 8 is released once per level load.
					if (titleSheetReleased == 0) {
						releaseImageSlot(8);
						titleSheetReleased = 1;
					}
					// Each world's levels read their map from a fixed offset of D9 to D12, with
					// tiles from D6 to D8.
					if (loadStep < 80) {
						if (world == 1) {
							flag = 1;
							if (currentLevel == 1) {
								loadStep = loadNextStage(
										new StringBuffer("D6"),
										new StringBuffer("D9"), 250,
										new StringBuffer("D6"), 9036);
							} else if (currentLevel == 2) {
								loadStep = loadNextStage(
										new StringBuffer("D6"),
										new StringBuffer("D9"), 762,
										new StringBuffer("D6"), 9036);
							} else if (currentLevel == 3) {
								loadStep = loadNextStage(
										new StringBuffer("D6"),
										new StringBuffer("D9"), 1602,
										new StringBuffer("D6"), 9036);
							} else if (currentLevel == 4) {
								loadStep = loadNextStage(
										new StringBuffer("D6"),
										new StringBuffer("D9"), 2718,
										new StringBuffer("D6"), 9036);
							}
						} else if (world == 2) {
							flag = 1;
							if (currentLevel == 5) {
								loadStep = loadNextStage(
										new StringBuffer("D7"),
										new StringBuffer("D10"), 294,
										new StringBuffer("D7"), 7925);
							} else if (currentLevel == 6) {
								loadStep = loadNextStage(
										new StringBuffer("D7"),
										new StringBuffer("D10"), 950,
										new StringBuffer("D7"), 7925);
							} else if (currentLevel == 7) {
								loadStep = loadNextStage(
										new StringBuffer("D7"),
										new StringBuffer("D10"), 1816,
										new StringBuffer("D7"), 7925);
							} else if (currentLevel == 8) {
								loadStep = loadNextStage(
										new StringBuffer("D7"),
										new StringBuffer("D10"), 2906,
										new StringBuffer("D7"), 7925);
							}
						} else if (world == 3) {
							flag = 1;
							// On world 3 the matching level numbers move down by levelOffset,
							// so the same six stage offsets serve a shifted level range.
							if (currentLevel == (byte) (9 - levelOffset)) {
								loadStep = loadNextStage(
										new StringBuffer("D8"),
										new StringBuffer("D11"), 414,
										new StringBuffer("D8"), 8211);
							} else if (currentLevel == (byte) (10 - levelOffset)) {
								loadStep = loadNextStage(
										new StringBuffer("D8"),
										new StringBuffer("D11"), 1445,
										new StringBuffer("D8"), 8211);
							} else if (currentLevel == (byte) (11 - levelOffset)) {
								loadStep = loadNextStage(
										new StringBuffer("D8"),
										new StringBuffer("D11"), 2879,
										new StringBuffer("D8"), 8211);
							} else if (currentLevel == (byte) (12 - levelOffset)) {
								loadStep = loadNextStage(
										new StringBuffer("D8"),
										new StringBuffer("D11"), 4373,
										new StringBuffer("D8"), 8211);
							} else if (currentLevel == (byte) (13 - levelOffset)) {
								loadStep = loadNextStage(
										new StringBuffer("D8"),
										new StringBuffer("D12"), 150,
										new StringBuffer("D8"), 8211);
							} else if (currentLevel == (byte) (14 - levelOffset)) {
								loadStep = loadNextStage(
										new StringBuffer("D8"),
										new StringBuffer("D12"), 586,
										new StringBuffer("D8"), 8211);
							}
						}
					}
					// Steps 80, 85, 87, 90 and 95 run one per frame after loadNextStage: shared
					// text, the level's message block, the character sheet, the shared and world
					// sheets, then the backdrop.
					if (loadStep == 80) {
						acquireTextSlot(2);
					}
					// messageBase is block << 16, so getText(messageBase + n) reads line n of the
					// level's block.
					if (loadStep == 85) {
						if (currentLevel == 1) {
							messageBase = (5 << 16);
							acquireTextSlot(5);
						} else if (currentLevel == 2) {
							messageBase = (6 << 16);
							acquireTextSlot(6);
						} else if (currentLevel == 3) {
							messageBase = (7 << 16);
							acquireTextSlot(7);
						} else if (currentLevel == 5) {
							messageBase = (8 << 16);
							acquireTextSlot(8);
						} else if (currentLevel == 9) {
							messageBase = (9 << 16);
							acquireTextSlot(9);
						} else if (currentLevel == 13) {
							messageBase = (10 << 16);
							acquireTextSlot(10);
						}
					}
					if (loadStep == 87) {
						if (characterType == 0) {
							acquireImageSlot(0);
						} else if (characterType == 1) {
							acquireImageSlot(9);
						} else if (characterType == 2) {
							acquireImageSlot(1);
						}
					}
					if (loadStep == 90) {
						acquireImageSlot(2);
						if (world == 1) {
							acquireImageSlot(3);
						} else if (world == 2) {
							acquireImageSlot(10);
						} else if (world == 3) {
							if (currentLevel == 13 - levelOffset) {
								acquireImageSlot(5);
							} else {
								acquireImageSlot(4);
							}
						}
					}
					// World 1 uses D1 and D2, world 2 D3 alone, and world 3 D4 and D5.
					if (loadStep == 95) {
						if (world == 1) {
							allocateLayers(2);
							index = 0;
							while (index < layerCount) {
								setLayerImage(
										new StringBuffer(new StringBuffer()
												.append("D").append(1 + index)
												.toString()), index);
								layerX[index] = 0;
								index++;
							}
							layerColors[0] = 3056886;
							// Each layer is aligned to the bottom of the 208-pixel screen by its
							// layerHeights height. On world 1, layer 0 also sits above layer 1, so
							// its offset drops by layer 1's height as well.
							layerBaseY[0] = 208 - layerHeights[0];
							layerBaseY[1] = 208 - layerHeights[1];
							layerBaseY[0] -= layerHeights[1];
						} else if (world == 2) {
							allocateLayers(1);
							layerColors[0] = 8961527;
							index = 0;
							while (index < layerCount) {
								setLayerImage(
										new StringBuffer(new StringBuffer().append("D").append(3 + index).toString()),
										index);
								layerX[index] = 0;
								index++;
							}
							layerBaseY[0] = 208 - layerHeights[0];
						} else if (world == 3) {
							allocateLayers(2);
							layerColors[0] = 9682172;
							layerBaseY[0] = 0;
							layerBaseY[1] = 0;
							index = 0;
							while (index < layerCount) {
								setLayerImage(
										new StringBuffer(new StringBuffer().append("D").append(4 + index).toString()),
										index);
								layerX[index] = 0;
								index++;
							}
							layerBaseY[0] = 208 - layerHeights[0];
							layerBaseY[1] = 208 - layerHeights[1];
						}
					}
					// At 100 the level is built and started.
					if (loadStep == 100) {
						activeTable = gameTable;
						setClip(0, 0, 176, 208);
						loadLevel();
						startLevel();
						scrollTo(viewX, viewY);
						drawAllRows();
						loaded = 1;
						// Play starts on tick 0 of the next frame.
						screenTick = -1;
						listIndex = 0;
					}
					if (loadStep == 80) {
						loadStep += 5;
					} else if (loadStep == 85) {
						loadStep += 2;
					} else if (loadStep == 87) {
						loadStep += 3;
					} else if (loadStep == 90) {
						loadStep += 5;
					} else if (loadStep == 95) {
						loadStep += 5;
					}
					// The level-load bar runs to 100.
					drawProgressBar(0, 188, 176, 20, loadStep, 100, 0,
							-16776961, g);
				} else {
					if (screenTick == 0) {

					}
					if (listIndex == 0) {
						// Back opens screen 18.
						if ((keyState & 0x80) != 0) {
							nextScreen = currentScreen = 0x12;
						}
						if ((playerFlags & 0x20) != 0) {
							endPlay();
						}
						// The gameplay order is input, nearby-object list, physics, then the
						// drawing and object logic in paintGame.
						collectNearbyObjects();
						updatePlayer();
						paintGame();
					} else if ((keyState & 0x80) != 0) {
						nextScreen = currentScreen = 0x12;
					}
					// The value 10 in checkpoint triggers level teardown once. It is set to -1
					// first, so the teardown does not repeat on the next frame.
					if (checkpoint == 10) {
						checkpoint = -1;
						endLevel();
						nextScreen = currentScreen = 0x0e;
					}
				}
				// Gameplay and level loading run at 100 ms per frame.
				frameDelay = 100;
			}
			hidden = false;
		}
		// Graphics references live only for the frame.
		graphics = null;
		screenGraphics = null;
	}
}
