package game2;

import org.junit.After;

/** A test that starts the game in the emulator and closes it afterwards. */
public abstract class PhoneTest {
    Phone phone;
    GameScreen game;

    void start() throws Exception {
        phone = Phone.start();
        game = phone.game;
    }

    /** Starts with saves in the first slots (see Phone.startWith) and opens the slot list. */
    void start(int[][] slots) throws Exception {
        phone = Phone.startWith(slots);
        game = phone.game;
    }

    /**
     * Closes the game after each test, so the next start sees a new MIDlet.
     */
    @After
    public void stop() throws Exception {
        phone.exit();
    }
}
