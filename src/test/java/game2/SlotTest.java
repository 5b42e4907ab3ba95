/*
 * Exercises the three save slots. The slot list shows each slot's name, an empty slot starts a new
 * game through name entry, a saved one offers continue or a fresh start, and level select opens
 * only reached levels. Saves are written with Phone.save before the list opens. The records S1 to
 * S3 are then read back: the name is at bytes 4 to 6, the gem mask starts at byte 10, and the
 * highest level is at byte 13.
 */
package game2;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class SlotTest extends PhoneTest {
    /**
     * Main-menu row 0 opens the slot list, screen 13.
     */
    void toSlots() throws Exception {
        phone.toMainMenu();
        phone.choose(0);
        phone.awaitScreen(13);
    }

    /**
     * The list keeps slot names in labels, one per slot index.
     */
    String slotName(int slot) {
        return GameScreen.labels[slot].toString();
    }

    @Test
    public void newGameInAnEmptySlotTakesATypedName() throws Exception {
        start();
        toSlots();
        // Empty slots show AAA.
        assertEquals("AAA", slotName(0));
        assertEquals("AAA", slotName(2));
        // Back from name entry returns to the list, and the cursor stays on slot 1 for the next
        // FIRE.
        phone.choose(1);
        phone.awaitScreen(17);
        phone.press(Phone.BACK);
        phone.awaitScreen(13);

        phone.press(Phone.FIRE);
        phone.awaitScreen(17);
        // Pressing 2 twice gives B in the first place; pressing 9 then fills the next place with
        // W, and the third stays A.
        phone.press(Canvas.KEY_NUM2);
        phone.press(Canvas.KEY_NUM2);
        phone.press(Canvas.KEY_NUM9);
        assertEquals("BWA", game.inputText.toString());
        // RIGHT moves to the third place, and DOWN, DOWN, UP step A forward to B. LEFT twice
        // reaches the first place, where UP twice steps B to A and then wraps to 9, the last
        // character of the set.
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.UP);
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        assertEquals("9WB", game.inputText.toString());
        // Confirming writes S2 for slot 1 as a 21-byte record with the highest level at 1.
        phone.press(Phone.FIRE);
        phone.awaitScreen(20);
        byte[] record = GameScreen.loadRecord("S2", 0);
        assertEquals(21, record.length);
        assertEquals("9WB", new String(record, 4, 3, "ISO-8859-1"));
        assertEquals(1, record[13]);
        phone.press(Phone.FIRE);
        phone.awaitScreen(19);
        phone.press(Phone.BACK);
        phone.awaitScreen(13);
        assertEquals("9WB", slotName(1));
        assertEquals("AAA", slotName(0));
    }

    @Test
    public void savedSlotContinuesOrStartsAnew() throws Exception {
        start();
        // Slot 0 holds ZED with 4 lives, 3 hearts, gem mask 5, and level and highest level 3.
        Phone.save(0, "ZED", 4, 3, 5, 3, 3, 0, 0, 0);
        toSlots();
        assertEquals("ZED", slotName(0));
        assertEquals("AAA", slotName(1));
        // A saved slot opens dialog 4. Its first option continues with the stored values, and
        // level select's cursor sits on level 3 (index 2).
        phone.choose(0);
        phone.awaitScreen(16);
        assertEquals(4, game.dialogMenu);
        phone.press(Phone.FIRE);
        phone.awaitScreen(19);
        assertEquals(3, game.highestLevel);
        assertEquals(3, game.currentLevel);
        assertEquals(4, game.lives);
        assertEquals(3, game.health);
        assertEquals(2, game.menuCursor);

        // New game on the same slot goes through name entry and keeps the name, but resets the
        // highest level to 1, lives to 2 and gem byte 10 to 0.
        phone.press(Phone.BACK);
        phone.awaitScreen(13);
        phone.choose(0);
        phone.awaitScreen(16);
        phone.choose(1);
        phone.awaitScreen(17);
        phone.press(Phone.FIRE);
        phone.awaitScreen(20);
        phone.press(Phone.FIRE);
        phone.awaitScreen(19);
        assertEquals(1, game.highestLevel);
        assertEquals(2, game.lives);
        byte[] record = GameScreen.loadRecord("S1", 0);
        assertEquals("ZED", new String(record, 4, 3, "ISO-8859-1"));
        assertEquals(1, record[13]);
        assertEquals(0, record[10]);
    }

    @Test
    public void levelSelectOpensOnlyReachedLevelsInTheirWorld() throws Exception {
        start();
        // At level 4 with highest 5 the list starts on level 4. RIGHT twice reaches cursor 5,
        // level 6, which shows screen 21 and leaves the level at 4.
        Phone.save(0, "ZED", 2, 2, 0, 4, 5, 0, 0, 0);
        toSlots();
        phone.press(Phone.FIRE);
        phone.awaitScreen(16);
        phone.press(Phone.FIRE);
        phone.awaitScreen(19);
        assertEquals("4", GameScreen.labels[0].toString());
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        assertEquals(5, game.menuCursor);
        assertEquals("6", GameScreen.labels[0].toString());
        phone.press(Phone.FIRE);
        phone.awaitScreen(21);
        assertEquals(4, game.currentLevel);
        phone.press(Phone.FIRE);
        phone.awaitScreen(19);

        // The cursor is back on level 4, so one RIGHT plays level 5, which is in world 2.
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.awaitScreen(0);
        assertEquals(5, game.currentLevel);
        assertEquals(2, game.world);
    }
}
