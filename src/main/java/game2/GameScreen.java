package game2;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener
{

        public long startTime;
        public long frameDelay;
        public long elapsedTime;
        public boolean paused = false;

        public StringBuffer message = null;
        public StringBuffer leftText = null;
        public int blinkPhase = 0;

        public Graphics graphics;
        public Graphics screenGraphics;

        public int frameCounter = 0;
        public int tick = 0;
        public int speed = 1;

        public byte stage;

        public byte soundLoaded = 0;

        public byte mode2;
        public byte[] buffer;
        public byte entryCount;
        public byte[] tileData;
        public StringBuffer[] resourcePaths;
        public short[] entryValues;
        public int pageIndex = 0;
        public Player[] audioPlayers;
        public int currentPlayerIndex;
        public int cursor = 0;

        public static Font font;
        public static int maxLineWidth;
        public static StringBuffer[] labels;
        public static int imageWidth;
        public static int cursorPos;

        public int viewWidth;
        public int viewHeight;
        public int halfWidth;
        public int halfHeight;
        public int[] posX;
        public int[] posY;
        public int posCount;
        public int cameraX;
        public int cameraY;
        public int targetX;
        public int targetY;
        public int scrollSpeed;
        public int[] objectX;
        public int[] objectY;
        public int[] objectSpeedX;
        public int[] objectSpeedY;
        public Random random;
        public Random levelRandom;
        public int[] enemyX;
        public int[] enemyY;
        public int[] enemyState;
        public int[] enemyTimer;
        public int[] enemyType;
        public int[] enemyFrame;
        public int[] enemyEnergy;
        public Image[] spriteImages;
        public byte spriteCount;
        public int playerX;
        public int playerY;
        public int playerSpeedX;
        public int playerSpeedY;
        public int playerFrame;
        public int playerState;
        public int playerTimer;
        public int playerEnergy;
        public int playerLives;
        public int score;
        public int highScore;
        public int bonus;
        public int levelTime;
        public int mapWidth;
        public int mapHeight;
        public byte[] mapData;
        public byte[] mapFlags;
        public byte[] mapObjects;
        public int mapColumns;
        public int mapRows;
        public TiledLayer tiledLayer;
        public Image tilesImage;
        public int tileAreaHeight = 80;
        public byte tileSetIndex;
        public int[] tileAnimation;
        public byte[] tileTypes;
        public byte weaponType;
        public byte weaponLevel;
        public byte weaponTimer;
        public byte shieldTimer;
        public byte comboCount;
        public byte hitCount;
        public byte direction;
        public byte animationStep;
        public int animationTimer;
        public byte animationFrame;
        public short bossX;
        public short bossY;
        public short bossEnergy;
        public short bossTimer;
        public byte[] bossPattern;
        public byte[] bossFrames;
        public short[] pathPoints;
        public byte[] waveEnemyTypes;
        public byte[] waveEnemyCounts;
        public byte waveIndex;
        public byte waveCount;
        public byte waveState;
        public byte spawnIndex;
        public byte spawnCount;
        public byte spawnTimer;
        public byte itemType;
        public byte itemState;
        public byte itemTimer;
        public byte itemFrame;
        public int itemX;
        public byte itemCount;
        public short itemY;
        public short itemSpeed;
        public byte effectType;
        public byte effectFrame;
        public byte effectCount;
        public int[] effectColors;
        public short[] effectX;
        public short[] effectY;
        public short[] effectSpeedX;
        public short[] effectSpeedY;
        public short[] effectLife;
        public short[] effectSize;
        public short[] effectState;
        public short effectTimer;
        public byte[] bulletTypes;
        public byte bulletCount;
        public byte bulletDelay;
        public int bulletTimer;
        public byte menuIndex;
        public byte menuCount;
        public byte menuState;
        public byte menuOffset;
        public byte subMenuIndex;
        public byte subMenuCount;
        public byte optionIndex;
        public byte optionValue;
        public byte pauseMenuIndex;
        public byte dialogState;
        public byte dialogIndex;
        public byte dialogPage;
        public byte dialogLines;
        public byte dialogType;
        public int textX;
        public int textY;
        public int textWidth;
        public int textHeight;
        public int textScroll;
        public int textSpeed;
        public int textTimer;
        public int textColor;
        public int backgroundColor;
        public int borderColor;
        public int fadeLevel;
        public int fadeSpeed;
        public int shakeTimer;
        public int shakeOffset;
        public byte selectedSlot = -1;
        public byte slotCount = 0;
        public byte saveState = 0;
        public byte gameMode;
        public byte difficulty;
        public byte language;
        public byte controlMode;
        public int keyState;
        public int keyPressed;
        public int keyReleased;
        public int lastKey;
        public int keyRepeatTimer;
        public int keyHoldTime;
        public short inputDelay;
        public byte cheatIndex;
        public byte unlockedLevels;
        public byte currentWorld;
        public byte worldCount;
        public byte levelCount;
        public int totalScore;
        public int stageScore;
        public int timeBonus;
        public int lifeBonus;
        public int loadingProgress = 0;
        public int loadingBarWidth = 64;
        public int splashTime = 150;
        public byte musicOn = 1;
        public byte effectsOn = 1;
        public byte vibrationOn;
        public byte lightOn;
        public byte introStep = 0;
        public int introTimer = 0;
        public byte[] saveData;
        public short[][] animationFrames;
        public short[][] frameOffsetsX;
        public short[][] frameOffsetsY;
        public short[][] frameWidths;
        public short[][] frameHeights;
        public short[][] frameModules;
        public Image[] frameImages;
        public int clipX;
        public int clipY;
        public int clipWidth;
        public int clipHeight;
        public int loadStep = 0;
        public byte levelIndex;
        public byte[] textFlags;
        public StringBuffer[][] texts;
        public int textCount = 0;
        public int[][] textOffsets;
        public int scrollOffset = 0;
        public int scrollTarget;
        public int scrollMax;
        public int listStart;
        public int listIndex = 0;
        public byte transitionType = 0;
        public byte transitionStep = 0;
        public byte transitionState = 0;
        public int transitionSpeed = 2;
        public int transitionTimer = 0;
        public int softKeyLeft;
        public int softKeyRight;
        public byte softKeyState = 0;
        public int[] packedEntries = {458752, 458753, 458754};
        public int entryIndex = 0;
        public int entryTotal;
        public char[] nameChars;
        public char[] inputChars;
        public int inputLength;
        public byte inputEnabled = 1;
        public byte inputCursor = 0;
        public int inputTimer = 0;
        public byte showHud = 1;
        public byte hudState = 0;
        public byte drawBackground = 1;
        public byte backgroundIndex;
        public byte weatherType = 0;
        public byte weatherState = 0;
        public byte flashState = 0;
        public int flashTimer = 0;
        public int flashColor = 0;
        public int lastFrameTime;
        public StringBuffer scoreText;
        public int scoreTextX;
        public int scoreTextY;
        public int[] rankingScores;
        public int rankPosition = 1;
        public int rankPage = 1;
        public int achievementCount = 0;
        public int achievementTimer = 0;
        public int[] starX;
        public int[] starY;
        public Image[] backgroundImages;
        public int[] layerX;
        public int[] layerSpeed;
        public int layerCount = 2;
        public int[] layerY;
        public int touchX;
        public int touchY;
        public int touchState = 0;
        public int pressedButton = -1;
        public int releasedButton = -1;
        public int draggedButton = -1;
        public int dragDistanceX = 0;
        public int dragDistanceY = 0;
        public byte orientation;
        public int memoryUsage;
        private MainMidlet midlet;
        public boolean initialized = false;

        public void run()
        {
                Thread t = Thread.currentThread();
                int i = 0;

                setFullScreenMode(true);
                Graphics graphics = getGraphics();

                // The loop runs until the midlet state becomes 0, then it stops the audio and ends
                // the app from this thread.
                while (midlet.state != 0) {
                        if (isShown()) {
                                elapsedTime = System.currentTimeMillis();

                                drawFrame(graphics);

                                flushGraphics();

                                startTime = System.currentTimeMillis() - elapsedTime;

                                if (startTime < frameDelay) {
                                        try {
                                                synchronized (this) {
                                                        // The frame is padded to frameDelay milliseconds. A
                                                        // notify on this object wakes it early.
                                                        wait(frameDelay - startTime);
                                                }
                                                startTime = System.currentTimeMillis() - elapsedTime;
                                        } catch (Exception e) {
                                        }
                                }
                        }

                        Thread.yield();
                }

                stopAllAudio();
                midlet.destroyApp(false);
                midlet.notifyDestroyed();
        }

        public void setMessages(StringBuffer leftText, StringBuffer rightText)
        {
                this.leftText = leftText;
                message = rightText;
        }

        public void setScreenMode(int mode)
        {
                // Texts are reloaded only when the mode really changes.
                if (levelIndex != mode) {
                        clearTexts();
                        this.levelIndex = (byte) mode;
                        loadAllTexts();
                }
        }

        public synchronized void playerUpdate(Player p, String event, Object data)
        {

                // When a track ends, the current player is stopped so it can be started again from
                // the beginning.
                if (event.compareTo("endOfMedia") == 0) {
                        stopMusic(0);
                }
        }

        public int getFrameCount()
        {
                int pos;

                if (stage == -1) {
                        return 0;
                }

                // Each bank has a two-byte little-endian offset into buffer at index bank*2. The
                // byte at that offset is the bank's sound count, and the sound ids follow it. The
                // bytes are added signed, so an offset byte of 128 or more comes out negative.
                pos = buffer[stage * 2] + (buffer[stage * 2 + 1] << 8);

                return buffer[pos];
        }

        public boolean loadNextSound()
        {
                int pos;
                int id;
                InputStream stream;

                if (stage == -1) {
                        return true;
                }

                pos = buffer[stage * 2] + (buffer[stage * 2 + 1] << 8);
                // pageIndex counts the sounds of the current bank loaded so far, so repeated calls
                // load one sound each, in table order.
                id = buffer[pos + 1 + pageIndex];

                try {
                        stream = getClass().getResourceAsStream("S0");
                        // entryValues holds two shorts per sound: the byte offset of that sound
                        // inside resource "S0", then its length. Each sound reopens "S0" and skips
                        // to its own offset.
                        stream.skip(entryValues[id * 2]);

                        createPlayer(id, stream, entryValues[id * 2 + 1]);

                        pageIndex++;
                } catch (Exception e) {
                }

                // This returns true once every sound in the bank has been loaded. An exception
                // leaves pageIndex where it was, so the next call retries the same sound.
                return pageIndex == getFrameCount();
        }

        public void loadSoundBank(int bank)
        {
                int pos;
                InputStream stream;
                int count;
                int id;

                if (stage == bank) {
                        return;
                }

                // Bank numbers at or above mode2 are ignored, which leaves the current bank
                // loaded.
                if (bank >= mode2) {
                        return;
                }

                if (stage != -1) {
                        // The old bank's players are closed first, so only one bank's sounds are
                        // held at a time.
                        releaseSounds(false);
                }

                pos = buffer[bank * 2] + (buffer[bank * 2 + 1] << 8);

                try {
                        count = 0;
                        count = buffer[pos++];

                        while (count > 0) {
                                id = buffer[pos++];

                                stream = getClass().getResourceAsStream("S0");
                                stream.skip(entryValues[id * 2]);

                                createPlayer(id, stream, entryValues[id * 2 + 1]);

                                count--;
                        }
                } catch (Exception e) {
                }

                // stage is set even if loading threw part way through, so a later call for the
                // same bank returns early and does not retry.
                stage = (byte) bank;
        }

        public void releaseSounds(boolean keepIndex)
        {
                int pos;
                int count;

                if (stage == -1) {
                        return;
                }

                setVolume(0, 0);
                setVolume(1, 0);

                stopMusic(0);
                stopMusic(1);

                pos = buffer[stage * 2] + (buffer[stage * 2 + 1] << 8);
                count = buffer[pos++];

                while (count != 0) {
                        closePlayer(buffer[pos++]);
                        count--;
                }

                // With keepIndex the bank stays current and only the incremental loader restarts.
                // Without it, stage -1 marks that no bank is loaded.
                if (!keepIndex) {
                        stage = -1;
                } else {
                        pageIndex = 0;
                }
        }

        public void initPlayers(int bank, int count)
        {
                if (count <= 0) {
                        return;
                }

                audioPlayers = new Player[count];

                // cursor holds the table size, and playMusic uses it as its bound for ids.
                cursor = count;
                currentPlayerIndex = -1;

                for (int i = 0; i < cursor; i++) {
                        audioPlayers[i] = null;
                }
        }

        public void createPlayer(int id, InputStream stream, int length) throws Exception
        {
                if (audioPlayers[id] == null) {
                        audioPlayers[id] = Manager.createPlayer(stream, "audio/midi");
                        audioPlayers[id].prefetch();

                        // This busy-waits until the player reaches PREFETCHED, yielding each time,
                        // so the first start has no load delay. A player that never reaches that
                        // state blocks this thread.
                        while (audioPlayers[id].getState() != Player.PREFETCHED) {
                                Thread.currentThread();
                                Thread.yield();
                        }
                }
        }

        public void playMusic(int id, int volume, int loop, int loopCount)
        {

                if (audioPlayers == null) {
                        return;
                }

                // A loop value of 0 means sound is switched off, so nothing plays. Otherwise the
                // volume is set to loop*99, which gives 99 for a loop value of 1.
                if (loop == 0) {
                        return;
                }

                if (id > cursor) {
                        return;
                }

                if (audioPlayers[id] == null) {
                        return;
                }

                try {
                        // Only one player sounds at a time, so the current one is stopped before
                        // this one starts from the beginning.
                        stopMusic(currentPlayerIndex);

                        audioPlayers[id].setMediaTime(0);
                        audioPlayers[id].setLoopCount(loopCount);
                        audioPlayers[id].start();

                        while (audioPlayers[id].getState() != Player.STARTED) {
                                Thread.currentThread();
                                Thread.yield();
                        }

                        currentPlayerIndex = id;

                        setVolume(volume, loop * 99);

                } catch (Exception e) {
                        // If starting fails, currentPlayerIndex is reset so later volume or stop
                        // calls do nothing.
                        currentPlayerIndex = -1;
                }
        }

        public void setVolume(int type, int volume)
        {
                VolumeControl volumeControl;

                // Volume always applies to the current player. The type argument is not used, and
                // a level of 0 also mutes.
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

        public void closePlayer(int id)
        {
                if (audioPlayers == null) {
                        return;
                }

                try {
                        if (audioPlayers[id] != null) {
                                // The player steps down STARTED, PREFETCHED, REALIZED, CLOSED one
                                // state at a time, waiting for each change before the next call.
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

                                // Clearing the slot lets createPlayer build a fresh player for
                                // this id later.
                                audioPlayers[id] = null;
                        }

                } catch (Exception e) {
                }
        }

        public void stopMusic(int id)
        {

                // The id argument is ignored, and only the current player is stopped. This means a
                // second call does nothing, because currentPlayerIndex is already -1.
                if (currentPlayerIndex == -1) {
                        return;
                }

                if (audioPlayers == null) {
                        return;
                }

                try {
                        if (audioPlayers[currentPlayerIndex] != null) {

                                // Stopping keeps the player PREFETCHED, so playMusic can restart
                                // it without reloading.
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

        public void stopAllAudio()
        {
                setVolume(0, 0);
                setVolume(1, 0);

                stopMusic(0);
                stopMusic(1);
        }

        public static int toUnsigned(byte b)
        {
                // This maps a signed byte to 0..255. For example, -1 becomes 255.
                return ((b + 256) & 0xFF);
        }

        public static int readLittleEndianInt(byte[] buffer, int offset)
        {
                // The top byte is not masked, so its sign sets the sign of the result. For
                // example, bytes 01 00 00 FF read as -255.
                return toUnsigned(buffer[offset++]) | toUnsigned(buffer[offset++]) << 8
                        | toUnsigned(buffer[offset++]) << 16 | buffer[offset] << 24;
        }

        public static int writeLittleEndianInt(int value, byte[] buffer, int offset)
        {
                buffer[offset++] = (byte) (value & 0xFF);
                buffer[offset++] = (byte) ((value >> 8) & 0xFF);
                buffer[offset++] = (byte) ((value >> 16) & 0xFF);
                buffer[offset++] = (byte) ((value >> 24) & 0xFF);
                // This returns the offset just past the four written bytes, so calls can be
                // chained.
                return offset;
        }

        public InputStream getResource(String name)
        {
                return getClass().getResourceAsStream(name);
        }

        public static byte readByte(InputStream stream)
        {
                // At end of stream, read() gives -1, which becomes byte -1. An exception also
                // leaves -1.
                byte result = -1;
                try {
                        result = (byte) stream.read();
                } catch (Exception e) {
                }
                return result;
        }

        public static short readShort(InputStream stream)
        {
                short result = 0;
                try {
                        result = (short) stream.read();
                        // This is low byte first. At end of stream the -1 values are ORed in,
                        // which gives -1.
                        result = (short) (result | (stream.read() << 8));
                } catch (Exception e) {
                }
                return result;
        }

        public static int readInt(InputStream stream)
        {
                int result = 0;
                try {
                        // The first byte goes through a short cast, but read() is already 0..255,
                        // so the value is unchanged. End of stream makes the result -1.
                        result = (short) stream.read();
                        result = result | (stream.read() << 8);
                        result = result | (stream.read() << 16);
                        result = result | (stream.read() << 24);
                } catch (Exception e) {
                }
                return result;
        }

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

        public static int skipBytes(InputStream stream, int count)
        {
                int result = -1;
                try {
                        // This returns the count actually skipped, which may be less than asked,
                        // or -1 on an exception.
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

        public static int saveRecord(String name, int index, int size, byte[] data)
        {
                RecordStore rms = null;
                int result = -1;
                // RMS record ids start at 1, so the zero-based index is shifted up by one.
                index++;
                try {
                        rms = RecordStore.openRecordStore(name, true);
                        // Empty records are added until the target id exists, so saving to a high
                        // slot never fails for a missing record.
                        while (rms.getNumRecords() < index) {
                                rms.addRecord(null, 0, 0);
                        }
                        // The old size of the record counts as free space, because setRecord
                        // replaces it.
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
                        result = -1;
                }
                return result;
        }

        public static byte[] loadRecord(String name, int index)
        {
                RecordStore rms = null;
                byte[] result = null;
                index++;
                try {
                        rms = RecordStore.openRecordStore(name, false);
                        // A slot not yet written gives null. A missing store also gives null
                        // through the exception.
                        if (rms.getNumRecords() < index) {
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

        public static void drawOutlinedString(String text, Graphics g, int dx, int dy, int anchor)
        {
                // The text is drawn at all nine offsets within one pixel, which makes a border one
                // pixel thick. Callers draw the main text over it in another colour.
                for (int i = -1; i < 2; i++) {
                        for (int j = -1; j < 2; j++) {
                                g.drawString(text, dx + i, dy + j, anchor);
                        }
                }
        }

        // Options: bit 0 draws an outline, bit 1 measures the text first and centres it vertically.
        // In the text, "@" ends a line and "&n" inserts label n.
        public static int drawWrappedText(StringBuffer text, Graphics g, int xDraw, int yDraw, int anchor,
                int FONT_NAME, int FONT_STYLE, int FONT_SIZE, int LINE_SPACING, int MAX_WIDTH, int color,
                int options, int BORDER_COLOR)
        {
                String buf = text.toString();
                font = Font.getFont(FONT_NAME, FONT_STYLE, FONT_SIZE);
                if (g != null)
                        g.setFont(font);
                String delim = " ";
                String txtDraw;
                String auxRef;
                int it = 0;
                int ref = 0;
                int textlen = buf.length();
                StringBuffer line = new StringBuffer();
                maxLineWidth = 0;
                int yBase = yDraw;
                int pos;
                int w;
                int replaceLen;
                int lineHeight;

                // When measuring only, y counts from 0, so the final yDraw equals the total height
                // of the text.
                if ((options & 2) != 0) {
                        yDraw = 0;
                }

                while (it < textlen) {
                        int index = buf.indexOf(delim, ref);
                        if (index == -1) {
                                // With no space left, the last piece runs to the end of the text.
                                index = buf.length() - 1;
                        }
                        txtDraw = buf.substring(ref, index + 1);

                        pos = txtDraw.indexOf("@");
                        if (pos != -1) {
                                txtDraw = txtDraw.substring(0, pos);
                                // For an "@" the text is cut at the break, and the break character
                                // is counted once here.
                                it++;
                        } else {
                                int nReplace = txtDraw.indexOf("&");
                                if (nReplace != -1) {
                                        replaceLen = 0;
                                        int i;
                                        for (i = 1; i < txtDraw.length(); i++) {
                                                // The digits after "&" are read as a decimal label
                                                // number starting at 1. For example, "&12" picks
                                                // labels[11]. The whole piece after "&" has to be
                                                // digits, or the number comes out wrong.
                                                replaceLen = 10 * replaceLen + (txtDraw.charAt(i) - 48);
                                        }
                                        auxRef = labels[replaceLen - 1].toString();
                                        // The "&n" token is replaced inside buf and textlen grows
                                        // to match. The loop then goes through the same spot
                                        // again, and this time it meets the label's own words.
                                        buf = buf.substring(0, ref) + auxRef + buf.substring(ref + i);
                                        it += i;
                                        textlen += auxRef.length();
                                        txtDraw = "";
                                } else {
                                        ref += txtDraw.length();
                                }
                        }

                        w = font.stringWidth(txtDraw + line.toString()) + (line.length() * 0);
                        lineHeight = MAX_WIDTH;

                        // A piece is flushed as a line when adding it would exceed MAX_WIDTH, when
                        // the remaining text is used up, or when it held an "@" line break.
                        if (w > lineHeight || it + line.length() >= textlen || pos != -1) {
                                if (pos != -1) {

                                        // The text before "@" is added only if it fits. Otherwise
                                        // it is dropped and ref does not move past it.
                                        if (font.stringWidth(txtDraw + line.toString()) + (line.length() * 0) < lineHeight) {
                                                line.append(txtDraw);
                                                ref += pos + 1;
                                        }
                                        txtDraw = "";
                                }
                                if ((options & 2) == 0) {
                                        if (g != null) {

                                                int fixxDraw = 0;
                                                if ((anchor & Graphics.HCENTER) != 0) {
                                                        fixxDraw = (line.length() * 0) >> 1;
                                                }
                                                if ((options & 1) != 0) {
                                                        g.setColor(BORDER_COLOR);
                                                        drawOutlinedString(line.toString(), g, xDraw - fixxDraw, yDraw, anchor);
                                                }
                                                g.setColor(color);
                                                g.drawString(line.toString(), xDraw - fixxDraw, yDraw, anchor);
                                        }
                                        int j = font.stringWidth(line.toString()) + (line.length() * 0);
                                        // maxLineWidth keeps the widest line drawn. It is not
                                        // updated during the measuring pass.
                                        if (j > maxLineWidth) {
                                                maxLineWidth = j;
                                        }
                                }
                                it += line.length();
                                line.setLength(0);
                                yDraw += LINE_SPACING;
                        }
                        line.append(txtDraw);
                }
                if ((options & 2) != 0) {
                        // In centring mode the first pass draws nothing and only counts height,
                        // then this second pass draws starting half the measured height above the
                        // given y. For example, three lines at spacing 12 give 36, so drawing
                        // starts 18 above yDraw.
                        return drawWrappedText(text, g, xDraw, yBase - (yDraw >> 1), anchor, FONT_NAME, FONT_STYLE, FONT_SIZE, LINE_SPACING, MAX_WIDTH, color, options & ~2, BORDER_COLOR);
                } else {
                        return yDraw;
                }
        }
}
