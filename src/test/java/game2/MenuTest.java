/*
 * Drives the game's front-end menus through the emulated phone: language choice, the sound prompt,
 * the title, help and about pages, and the exit dialog. Each test starts the MIDlet with
 * PhoneTest.start. It then alternates Phone key presses with awaitScreen waits, so every key lands
 * on a screen that has finished sliding in. Afterwards it checks fields of the shared GameScreen
 * and the record store. Record stores live in the emulator's memory, so Phone.restart keeps saved
 * settings across a relaunch.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class MenuTest extends PhoneTest {
    @Test
    public void languageReloadsTheTextsIsStoredAndReturnsToOptions() throws Exception {
        start();
        phone.awaitScreen(11);
        // The untouched language screen shows the English soft-key text, with no language prefix.
        assertEquals("Select", game.leftText.toString());
        // The first language screen has no Back.
        phone.press(Phone.BACK);
        // A few frames pass so that a Back the game acted on would already have changed
        // currentScreen before the check.
        phone.frames(5);
        assertEquals(11, game.currentScreen);

        // One row down picks the second language: the texts reload with the DE prefix, and byte 6
        // of record S0 stores the index 1.
        phone.choose(1);
        phone.awaitScreen(23);
        assertEquals(1, game.loadedLanguage);
        assertEquals("DE Select", game.leftText.toString());
        assertEquals(1, GameScreen.loadRecord("S0", 0)[6]);

        // From the title to the main menu, whose third row opens options (8); the first option row
        // reopens the language screen.
        phone.press(Phone.FIRE);
        phone.awaitScreen(2);
        phone.press(Phone.FIRE);
        phone.awaitScreen(3);
        phone.choose(2);
        phone.awaitScreen(8);
        phone.choose(0);
        phone.awaitScreen(11);
        // On this later visit Back returns to options and leaves the loaded language at 1.
        phone.press(Phone.BACK);
        phone.awaitScreen(8);
        assertEquals(1, game.loadedLanguage);
        phone.choose(0);
        phone.awaitScreen(11);
        // UP moves from the second row back to the first language, and choosing it reloads the
        // English texts and stores 0.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.awaitScreen(8);
        assertEquals(0, game.loadedLanguage);
        assertEquals("Select", game.leftText.toString());
        assertEquals(0, GameScreen.loadRecord("S0", 0)[6]);
    }

    @Test
    public void soundIsSavedReadBackOnTheNextStartAndStartsTheTitleMusic() throws Exception {
        start();
        phone.awaitScreen(11);
        phone.press(Phone.FIRE);
        phone.awaitScreen(23);
        // UP then FIRE on screen 23 turns sound off: sound is 0, byte 5 of S0 is 0, and no player
        // becomes current (index stays -1).
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.awaitScreen(2);
        phone.frames(3);
        assertEquals(0, game.sound);
        assertEquals(0, GameScreen.loadRecord("S0", 0)[5]);
        assertEquals(0, game.soundBank);
        assertEquals(-1, game.currentPlayerIndex);

        // The relaunched MIDlet is a new instance, so game is re-read; it already holds the stored
        // 0 before any menu shows.
        phone = phone.restart();
        game = phone.game;
        assertEquals(0, game.sound);
        phone.awaitScreen(11);
        phone.press(Phone.FIRE);
        phone.awaitScreen(23);
        // DOWN picks sound on, and a few frames into the title player 0 is current.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.awaitScreen(2);
        phone.frames(3);
        assertEquals(1, game.sound);
        assertEquals(0, game.currentPlayerIndex);

        phone.press(Phone.FIRE);
        phone.awaitScreen(3);
        // Options row 1 opens screen 10, where UP and FIRE turn sound off again and save it.
        phone.choose(2);
        phone.awaitScreen(8);
        phone.choose(1);
        phone.awaitScreen(10);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.awaitScreen(8);
        assertEquals(0, game.sound);
        assertEquals(0, GameScreen.loadRecord("S0", 0)[5]);
    }

    @Test
    public void titleSlidesInAndOpensEachMainMenuChoice() throws Exception {
        start();
        phone.toTitle();
        // Right after the title appears, the backdrop is still below its rest position of 94 and
        // then slides up to it.
        assertTrue(game.logoY > 94);
        Phone.await("the backdrop has slid in", () -> game.logoY == 94);
        // The title has no Back.
        phone.press(Phone.BACK);
        assertEquals(2, game.currentScreen);

        phone.press(Phone.FIRE);
        phone.awaitScreen(3);
        // Back keeps the cursor where it was, so each later choose(1) moves one row further: rows
        // 0, 1 and 2 reach screens 13, 6 and 8. The final choose(1) reaches row 3, the exit dialog
        // with dialogMenu 3.
        int[] screens = {13, 6, 8};
        for (int i = 0; i < 3; i++) {
            phone.choose(i == 0 ? 0 : 1);
            phone.awaitScreen(screens[i]);
            phone.press(Phone.BACK);
            phone.awaitScreen(3);
        }
        phone.choose(1);
        phone.awaitScreen(16);
        assertEquals(3, game.dialogMenu);
    }

    @Test
    public void helpTopicsAndAboutShowTheirTexts() throws Exception {
        start();
        phone.toMainMenu();
        // Help is main-menu row 1; its topic 0 opens help page 7, whose first text begins with
        // Walk.
        phone.choose(1);
        phone.awaitScreen(6);
        phone.choose(0);
        phone.awaitScreen(7);
        assertEquals(7, game.helpPage);
        assertTrue(game.getText(game.getTextGroup(game.helpPage)[0]).toString().startsWith("Walk"));
        phone.press(Phone.BACK);
        phone.awaitScreen(6);
        // The cursor is still on topic 0, so one row down opens the next topic, whose first text
        // begins with Collect.
        phone.choose(1);
        phone.awaitScreen(7);
        assertTrue(game.getText(game.getTextGroup(game.helpPage)[0]).toString().startsWith("Collect"));
        phone.press(Phone.BACK);
        phone.awaitScreen(6);
        phone.press(Phone.BACK);
        phone.awaitScreen(3);

        // The main-menu cursor is still on Help, so one row down opens options; its third row
        // shows about as help page 9.
        phone.choose(1);
        phone.awaitScreen(8);
        phone.choose(2);
        phone.awaitScreen(4);
        assertEquals(9, game.helpPage);
        assertEquals("A MIDP 2.0 platform game.", game.getText(game.getTextGroup(game.helpPage)[0]).toString());
        phone.press(Phone.BACK);
        phone.awaitScreen(8);

        // A label inside a text keeps the space before the next word.
        phone.exit();
        // With the MIDlet closed, the static routine is called directly: labels[0] fills the &1
        // placeholder, and the widest measured line is left in maxLineWidth.
        GameScreen.labels[0] = new StringBuffer("7");
        GameScreen.drawWrappedText(new StringBuffer("Level &1 of 14"), null, 0, 0, 0, 0, 0, 0, 16, 176, 0, 0, 0);
        assertEquals(GameScreen.font.stringWidth("Level 7 of 14"), GameScreen.maxLineWidth);
    }

    @Test
    public void exitAsksFirstThenClosesTheMidlet() throws Exception {
        start();
        phone.toMainMenu();
        // Row 3 opens the exit dialog. FIRE on its first option returns to the main menu with the
        // MIDlet still running (estado 2).
        phone.choose(3);
        phone.awaitScreen(16);
        phone.press(Phone.FIRE);
        phone.awaitScreen(3);
        assertEquals(2, phone.midlet.estado);

        phone.press(Phone.FIRE);
        phone.awaitScreen(16);
        phone.press(Phone.DOWN);
        // The second option ends the game, so the key goes straight to the canvas; press would go
        // on waiting for frames after the loop stops. Once closed, estado is 0 and no player is
        // current.
        game.keyPressed(Phone.FIRE);
        game.keyReleased(Phone.FIRE);
        Phone.await("the emulator closes the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        assertEquals(0, phone.midlet.estado);
        assertEquals(-1, game.currentPlayerIndex);
    }
}
