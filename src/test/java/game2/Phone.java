package game2;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/** Starts game2.MainMidlet in MicroEmulator's headless host, as the phone would, and presses its keys. */
public class Phone {
    /**
     * Negative key codes for the arrows, fire and back, as the emulated phone sends them.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    public interface Condition {
        boolean holds();
    }

    public final MainMidlet midlet;
    public final GameScreen game;

    public static Phone start() throws Exception {
        // Remembered so the constructor waits for a new MIDlet, not one left current by an earlier
        // start.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // The system class loader lets the tests share GameScreen's statics with the game. Record
        // stores live in memory, so each start has no saves.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "game2.MainMidlet"});
        return new Phone(before);
    }

    /** Exits the game and starts it again from the emulator's launcher, which keeps the record stores. */
    public Phone restart() throws Exception {
        exit();
        // What the launcher does when the game is chosen from its list.
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The closed MIDlet is passed as before, so only the relaunched instance is accepted.
        return new Phone(midlet);
    }

    private Phone(final MIDlet before) throws Exception {
        // estado is 2 while the MIDlet runs; exit sets it to 0.
        await("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof MainMidlet
                && MIDletBridge.getCurrentMIDlet() != before && ((MainMidlet) MIDletBridge.getCurrentMIDlet()).estado == 2);
        midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.gameScreen;
    }

    public static void await(String what, Condition condition) throws InterruptedException {
        // Gives up after 20 seconds, polling every 5 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(5);
        }
    }

    /** Waits until the screen is currentScreen and its slide-in has finished, so it takes keys. */
    public void awaitScreen(final int screen) throws InterruptedException {
        // Play (0) is ready once its level is loaded; 2, 18 and 22 take keys without a slide-in.
        await("screen " + screen + " is ready", () -> screen == 0 ? game.currentScreen == 0 && game.loaded == 1
                : game.currentScreen == screen && game.drawnScreen == screen && game.animTick > 0
                        && (game.animState == 1 || screen == 2 || screen == 18 || screen == 22));
    }

    /** Waits for n more frames of the game's run loop, each of which moves its frame counter. */
    public void frames(final int n) throws InterruptedException {
        await(n + " frames", new Condition() {
            // Counts changes of the frame counter, so polls that miss frames make the wait longer,
            // never shorter.
            int seen = game.screenTick;
            int count = 0;

            public boolean holds() {
                if (game.screenTick != seen) {
                    seen = game.screenTick;
                    count++;
                }
                return count >= n;
            }
        });
    }

    /** Presses a key for a frame, a MIDP key code such as Canvas.KEY_NUM5 or one of the codes above. */
    public void press(int keyCode) throws InterruptedException {
        game.keyPressed(keyCode);
        // The key is held for two frames so the run loop sees it down. One more frame lets the
        // release be handled before the next key.
        frames(2);
        game.keyReleased(keyCode);
        frames(1);
    }

    /** Picks the language and sound the cursor shows, then waits for the title. */
    public void toTitle() throws InterruptedException {
        awaitScreen(11);
        press(FIRE);
        awaitScreen(23);
        press(FIRE);
        awaitScreen(2);
    }

    public void toMainMenu() throws InterruptedException {
        toTitle();
        press(FIRE);
        awaitScreen(3);
    }

    /**
     * Writes a save record as the game does: name, lives, max health, gem mask, current and highest
     * level, coins, ammo and character.
     */
    public static void save(int slot, String name, int lives, int hearts, int gems, int level, int highest,
            int coins, int ammo, int character) {
        // 21 bytes: a little-endian length, the name at 4..6, then one byte per field at 7..16.
        // Bytes 17..20 stay zero.
        byte[] data = new byte[21];
        GameScreen.writeLittleEndianInt(21, data, 0);
        for (int i = 0; i < 3; i++) {
            // Only three characters are kept, so the name must have at least three.
            data[4 + i] = (byte) name.charAt(i);
        }
        data[7] = (byte) lives;
        data[8] = (byte) hearts;
        // Bytes 8 and 9 both take hearts.
        data[9] = (byte) hearts;
        data[10] = (byte) gems;
        // Gems are 16 bits, low byte first: 2047 gives 0xFF, 0x07.
        data[11] = (byte) (gems >> 8);
        data[12] = (byte) level;
        data[13] = (byte) highest;
        data[14] = (byte) coins;
        data[15] = (byte) ammo;
        data[16] = (byte) character;
        // Slot 0 is store S1, because S0 holds the settings.
        GameScreen.saveRecord("S" + (slot + 1), 0, 21, data);
    }

    /**
     * Starts the game with saves in the first slots, one row each of hearts, level (also the highest),
     * coins, ammo, character and optionally lives (2 if not given) and gem mask, and opens the slot list.
     */
    public static Phone startWith(int[][] slots) throws Exception {
        Phone phone = start();
        for (int i = 0; i < slots.length; i++) {
            int[] s = slots[i];
            // Rows of five get 2 lives and no gems. The name is P, the slot number, then X.
            save(i, "P" + i + "X", s.length > 5 ? s[5] : 2, s[0], s.length > 6 ? s[6] : 0, s[1], s[1], s[2], s[3], s[4]);
        }
        phone.toMainMenu();
        phone.choose(0);
        return phone;
    }

    /** From the slot list, continues a saved slot to level select. */
    public void continueSlot(int slot) throws InterruptedException {
        awaitScreen(13);
        // The cursor wraps over three slots. From row 2, slot 0 is (0 - 2 + 3) % 3 = 1 row down.
        choose((slot - game.menuCursor + 3) % 3);
        awaitScreen(16);
        press(FIRE);
        awaitScreen(19);
    }

    /** From the slot list, continues a saved slot and plays its current level. */
    public void playSlot(int slot) throws InterruptedException {
        continueSlot(slot);
        press(FIRE);
        awaitScreen(0);
    }

    /** Holds a key until the player's x passes x (walking right) or falls below it (left), or play stops. */
    public void walkTo(final int key, final int x) throws InterruptedException {
        walk(key, () -> {
            int[] position = game.playerPos;
            // playerPos is null once play has ended, and that also ends the walk.
            return position == null || (key == RIGHT ? position[0] >= x : position[0] <= x);
        });
    }

    /** Holds a key until the condition holds or play stops. */
    public void walk(int key, Condition until) throws InterruptedException {
        game.keyPressed(key);
        // At most 200 frames, so a blocked walk still returns.
        for (int i = 0; i < 200 && game.currentScreen == 0 && !until.holds(); i++) {
            frames(1);
        }
        game.keyReleased(key);
        frames(1);
    }

    public boolean hidden(int object) {
        // entryData has 8 bytes per object; bit 0 of byte 3 marks the object hidden.
        return (game.entryData[object * 8 + 3] & 1) != 0;
    }

    public void quitToLevelSelect() throws InterruptedException {
        press(BACK);
        awaitScreen(18);
        // Row 1 of the pause menu quits the level.
        choose(1);
        awaitScreen(19);
    }

    /** The colour of the game's screen at (x, y), as last drawn. */
    public int pixel(int x, int y) throws Exception {
        // GameCanvas keeps what was drawn in this private buffer, which is read here by
        // reflection.
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        int[] rgb = new int[1];
        ((Image) buffer.get(game)).getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }

    /** Moves the list cursor down n rows and selects. */
    public void choose(int n) throws InterruptedException {
        // Counts from wherever the cursor already is, not from the top.
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Ends the game as its exit menu does, and waits until the emulator has closed it. */
    public void exit() throws InterruptedException {
        // Setting estado to 0 is what makes the game close itself.
        midlet.estado = 0;
        await("the emulator closes the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
