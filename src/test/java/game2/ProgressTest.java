/*
 * Covers what happens around a level rather than inside it: the pause menu, running out of lives,
 * one-time messages, finishing levels and worlds, the gem gate on level 13, the end of the game,
 * and hiding the screen. Levels come from the resource generator. reachExit stops at x 410, under
 * the exit that floats at (400, 120), and jumps into it, which opens screen 14. After a level
 * ends, record S1, which holds slot 0, is read back to check what was saved.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;

public class ProgressTest extends PhoneTest {
    /** Walks to the floating exit and jumps into it. */
    void reachExit() throws Exception {
        // The exit floats above the floor, so a single tap of UP from here reaches it.
        phone.walkTo(Phone.RIGHT, 410);
        phone.press(Phone.UP);
        phone.awaitScreen(14);
    }

    @Test
    public void pauseGoesBackIntoTheLevelOrQuitsToTheSavedProgress() throws Exception {
        start(new int[][] {{2, 1, 0, 0, 0}});
        phone.playSlot(0);
        // At 104 the first coin is taken; Back then pauses on screen 18.
        phone.walkTo(Phone.RIGHT, 104);
        assertEquals(1, game.coinCount);
        phone.press(Phone.BACK);
        phone.awaitScreen(18);
        // Back on the pause menu leaves it open.
        phone.press(Phone.BACK);
        phone.frames(5);
        assertEquals(18, game.currentScreen);

        // Continue restarts the level at x 32 with the coin shown again, yet the collected count
        // of 1 survives.
        phone.press(Phone.FIRE);
        phone.awaitScreen(0);
        phone.frames(2);
        assertEquals(32, game.playerPos[0]);
        assertTrue(!phone.hidden(1));
        assertEquals(1, game.coinCount);

        // Quitting drops the coins and the player and leaves the current level at 1.
        phone.quitToLevelSelect();
        assertEquals(0, game.coinCount);
        assertNull(game.playerPos);
        assertEquals(1, game.currentLevel);
    }

    @Test
    public void losingTheLastLifeEndsTheGameOnTheGameOverMenu() throws Exception {
        // hearts, level, coins, ammo, character, lives
        start(new int[][] {{0, 1, 0, 0, 0, 1}, {0, 1, 0, 0, 0, 0}});
        // Slot 0 has one life and no hearts; the first hit leaves lives at 0, yet play goes on on
        // screen 0.
        phone.playSlot(0);
        phone.walk(Phone.RIGHT, () -> game.lives == 0);
        phone.walkTo(Phone.LEFT, 100);
        phone.frames(20);
        assertEquals(0, game.currentScreen);
        assertEquals(0, game.lives);
        phone.quitToLevelSelect();
        phone.press(Phone.BACK);

        // Slot 1 starts with no lives, so the enemy's hit ends the game. Screen 18 opens with
        // dying set and audio player 1 current, and FIRE goes to level select with the level
        // unloaded.
        phone.playSlot(1);
        phone.walkTo(Phone.RIGHT, 215);
        phone.awaitScreen(18);
        assertEquals(1, game.dying);
        assertEquals(1, game.currentPlayerIndex);
        phone.press(Phone.FIRE);
        phone.awaitScreen(19);
        assertNull(game.entryData);
        assertEquals(0, game.loaded);
    }

    @Test
    public void aMessageShowsOnceAndGoesBackIntoTheLevel() throws Exception {
        start(new int[][] {{2, 1, 0, 0, 0}});
        phone.playSlot(0);
        // Level 1's trigger at (320, 130) shows message 1 and sets bit 0 of progressFlags;
        // continuing restarts the level at x 32.
        phone.walkTo(Phone.RIGHT, 360);
        phone.awaitScreen(18);
        assertEquals(1, game.messageIndex);
        assertEquals("Jump on the flyer or walk past it.", game.getText(game.messageBase).toString());
        assertEquals(1, game.progressFlags);
        phone.press(Phone.FIRE);
        phone.awaitScreen(0);
        phone.frames(2);
        assertEquals(32, game.playerPos[0]);

        // After finishing, byte 18 of the saved record holds that flag.
        reachExit();
        byte[] record = GameScreen.loadRecord("S1", 0);
        assertEquals(1, record[18]);
    }

    @Test
    public void endingLevelsAdvancesSavesAndChangesTheWorld() throws Exception {
        // Finishing level 4 moves the slot into the second world. Current and highest level become
        // 5, character 1 takes over, and bytes 13 and 16 of S1 store 5 and 1. Level select then
        // opens with cursor 4.
        start(new int[][] {{2, 4, 0, 0, 0}});
        phone.playSlot(0);
        reachExit();
        assertNull(game.entryData);
        assertEquals(5, game.currentLevel);
        assertEquals(5, game.highestLevel);
        assertEquals(1, game.characterType);
        assertEquals("World 2: a new hero takes over.", GameScreen.labels[0].toString());
        byte[] record = GameScreen.loadRecord("S1", 0);
        assertEquals(5, record[13]);
        assertEquals(1, record[16]);
        phone.press(Phone.FIRE);
        phone.awaitScreen(19);
        assertEquals(4, game.menuCursor);

        // On level 5 the message trigger fires first; the exit then raises the highest level to 6
        // with the plain completion text.
        phone.press(Phone.FIRE);
        phone.awaitScreen(0);
        phone.walkTo(Phone.RIGHT, 360);
        phone.awaitScreen(18);
        phone.press(Phone.FIRE);
        phone.awaitScreen(0);
        reachExit();
        assertEquals(6, game.highestLevel);
        assertEquals("Level complete!", GameScreen.labels[0].toString());
        assertEquals(6, GameScreen.loadRecord("S1", 0)[13]);
    }

    @Test
    public void levelThirteenNeedsAllGemsAndLevelFourteenEndsTheGame() throws Exception {
        // hearts, level, coins, ammo, character, lives, gems
        start(new int[][] {{2, 12, 0, 0, 2, 2, 2047}, {2, 12, 0, 0, 2, 2, 0}, {2, 14, 0, 0, 2}});
        // Slot 0 has gems 2047 (bits 0 to 10), and the gem on level 12 adds bit 11, giving 4095,
        // which opens level 13. Slot 1 has no gems, so it ends at 2048 and its highest level stays
        // 12.
        phone.playSlot(0);
        reachExit();
        assertEquals(4095, game.levelMask);
        assertEquals(13, game.highestLevel);
        assertEquals("Level 13 is open!", GameScreen.labels[0].toString());
        phone.press(Phone.FIRE);
        phone.awaitScreen(19);
        phone.press(Phone.BACK);

        phone.playSlot(1);
        reachExit();
        assertEquals(2048, game.levelMask);
        assertEquals(12, game.highestLevel);
        assertEquals("Find all twelve gems to open level 13.", GameScreen.labels[0].toString());
        phone.press(Phone.FIRE);
        phone.awaitScreen(19);
        phone.press(Phone.BACK);

        // Finishing level 14 ends the game: FIRE shows screen 22, and the next FIRE returns to the
        // title.
        phone.playSlot(2);
        reachExit();
        assertEquals("You finished the game!", GameScreen.labels[0].toString());
        phone.press(Phone.FIRE);
        phone.awaitScreen(22);
        phone.press(Phone.FIRE);
        phone.awaitScreen(2);
    }

    @Test
    public void hidingTheScreenReleasesTheSoundsAndPausesTheGame() throws Exception {
        start(new int[][] {{2, 1, 0, 0, 0}});
        // Showing another Displayable hides the canvas; showing the canvas again brings back the
        // slot list.
        Display display = Display.getDisplay(phone.midlet);
        display.setCurrent(new Form("call"));
        Phone.await("the screen is hidden", () -> game.hidden);
        display.setCurrent(game);
        phone.awaitScreen(13);

        // In play, audio player 1 exists and hiding releases it. Coming back lands on the pause
        // menu with players 1 and 2 re-created and loadPhases at 7.
        phone.playSlot(0);
        assertTrue(game.audioPlayers[1] != null);
        display.setCurrent(new Form("call"));
        Phone.await("the screen is hidden", () -> game.hidden);
        assertNull(game.audioPlayers[1]);
        display.setCurrent(game);
        phone.awaitScreen(18);
        assertTrue(game.audioPlayers[1] != null && game.audioPlayers[2] != null);
        assertEquals(7, game.loadPhases);
        phone.press(Phone.FIRE);
        phone.awaitScreen(0);
    }
}
