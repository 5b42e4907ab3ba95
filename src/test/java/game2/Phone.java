package game2;

import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts game2.MainMidlet in MicroEmulator's headless host, as the phone would, and presses its keys. */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;

    public interface Condition {
        boolean holds();
    }

    public final MainMidlet midlet;
    public final GameScreen game;

    public Phone() throws Exception {
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "game2.MainMidlet"});
        await("the MIDlet starts", new Condition() {
            public boolean holds() {
                MIDlet now = MIDletBridge.getCurrentMIDlet();
                return now instanceof MainMidlet && now != before && ((MainMidlet) now).estado == 2;
            }
        });
        midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.pageLoader;
    }

    public static void await(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(5);
        }
    }

    /** Waits until the screen is bodyState and its slide-in has finished, so it takes keys. */
    public void awaitScreen(final int screen) throws InterruptedException {
        await("screen " + screen + " is ready", new Condition() {
            public boolean holds() {
                return game.bodyState == screen && game.edgeFlag == screen
                        && (game.animState == 1 || screen == 0 || screen == 2 || screen == 18);
            }
        });
    }

    /** Waits for n more frames of the game's run loop. */
    public void frames(int n) throws InterruptedException {
        final int end = game.globalTick + n;
        final int tick = game.blinkPhase + n;
        await(n + " frames", new Condition() {
            public boolean holds() {
                return game.globalTick >= end || game.blinkPhase >= tick;
            }
        });
    }

    /** Presses and releases a key, a MIDP key code such as Canvas.KEY_NUM5 or one of the codes above. */
    public void press(int keyCode) throws InterruptedException {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        frames(2);
    }

    /** Holds a key down for n frames. */
    public void hold(int keyCode, int n) throws InterruptedException {
        game.keyPressed(keyCode);
        frames(n);
        game.keyReleased(keyCode);
        frames(1);
    }

    public void exit() {
        midlet.estado = 0;
    }

}
