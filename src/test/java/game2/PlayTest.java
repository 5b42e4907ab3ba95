/*
 * Checks play itself on the levels written by tools/Resources.java: loading and drawing each
 * world, walking, jumping and the camera, collecting, enemy contact and shooting. Each test seeds
 * save slots through start(int[][]) and enters a slot's level with playSlot. It then drives the
 * player with held keys and reads GameScreen fields such as playerPos, playerFlags, objectTypes
 * and entryData. The x targets follow Resources.objects: object 0 at 32, coins at 100 and 130, a
 * pickup at 160, an enemy at 220, a gem at 280 and the exit at 400.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends PhoneTest {
    @Test
    public void eachWorldLoadsItsSheetsAndDrawsThePlayScreen() throws Exception {
        // hearts, level, coins, ammo, character
        start(new int[][] {{2, 1, 0, 0, 0}, {2, 5, 0, 0, 1}, {2, 9, 0, 0, 2}});
        // Each row lists two sprite sheets the world must have cached and the colour expected at
        // (32, 136). That colour is the fill of the character's sheet (0, 9 or 1 in
        // Resources.SHEET_COLORS). The row ends with the colour expected at (120, 60).
        int[][] worlds = {{0, 3, 0x2060E0, 0x2EA4F6}, {9, 10, 0x3080F0, 0x88BDF7}, {1, 4, 0xE04080, 0x93BCFC}};
        // The first level's load steps show one a frame, under the bar.
        phone.continueSlot(0);
        // Records every loadStep seen while screen 0 is current; index 0 also absorbs polls made
        // before play starts. FIRE is pressed directly so that polling begins at once.
        final boolean[] steps = new boolean[101];
        game.keyPressed(Phone.FIRE);
        Phone.await("the level loads", () -> {
            steps[game.currentScreen == 0 ? game.loadStep : 0] = true;
            return game.currentScreen == 0 && game.loaded == 1;
        });
        game.keyReleased(Phone.FIRE);
        // Each of these steps must have been seen at least once on the way to 100.
        int[] shown = {20, 40, 60, 65, 85, 87, 90, 95, 100};
        for (int i = 0; i < shown.length; i++) {
            assertTrue("load step " + shown[i], steps[shown[i]]);
        }
        for (int w = 0; w < 3; w++) {
            if (w > 0) {
                phone.playSlot(w);
            }
            // Two frames after loading, the step is 100 and sheet 2 is cached in every world; the
            // second world draws one layer and the others draw two.
            phone.frames(2);
            assertEquals(100, game.loadStep);
            assertTrue(game.cacheSlots[worlds[w][0]] >= 0);
            assertTrue(game.cacheSlots[worlds[w][1]] >= 0);
            assertTrue(game.cacheSlots[2] >= 0);
            assertEquals(w == 1 ? 1 : 2, game.layerCount);
            // (120, 152) shows the ground-top tile colour, and (100, 136) and (64, 12) show sheet
            // 2's fill 0xF0C020; only the first world checks the D1 background colour.
            assertEquals(worlds[w][3], phone.pixel(120, 60));
            assertEquals(0x40C040, phone.pixel(120, 152));
            assertEquals(worlds[w][2], phone.pixel(32, 136));
            assertEquals(0xF0C020, phone.pixel(100, 136));
            assertEquals(0xF0C020, phone.pixel(64, 12));
            if (w == 0) {
                assertEquals(0x60A060, phone.pixel(120, 130));
            }
            // Quitting and then Back return to the slot list for the next playSlot.
            phone.quitToLevelSelect();
            phone.press(Phone.BACK);
        }
    }

    @Test
    public void thePlayerWalksTurnsJumpsGlidesAndStopsAtTheWall() throws Exception {
        start(new int[][] {{2, 11, 0, 0, 2}});
        phone.playSlot(0);
        // The first layer's offset is kept so the test can show that walking scrolls it.
        int layer = game.layerX[0];
        phone.walkTo(Phone.RIGHT, 130);
        // Facing right clears flag 8 and the camera keeps the player 88 pixels from its left edge;
        // facing left sets flag 8 and keeps the same distance.
        assertEquals(0, game.playerFlags & 8);
        assertEquals(game.playerPos[0] - 88, game.cameraX);
        assertTrue(game.layerX[0] != layer);
        phone.walkTo(Phone.LEFT, 100);
        assertEquals(8, game.playerFlags & 8);
        assertEquals(0, game.cameraX + 88 - game.playerPos[0]);

        // A tapped jump rises and lands; a held one glides down more slowly.
        int[] airborne = new int[2];
        // Pass 0 releases UP after one frame, and pass 1 keeps it held, which sets flag 0x1000
        // throughout. Flag 1 stays set while airborne, and each frame in the air is counted. Both
        // jumps must rise above y 150 and land on the floor at 192.
        for (int held = 0; held < 2; held++) {
            game.keyPressed(Phone.UP);
            phone.frames(1);
            if (held == 0) {
                game.keyReleased(Phone.UP);
            }
            int top = 192;
            while ((game.playerFlags & 1) != 0) {
                top = Math.min(top, game.playerPos[1]);
                if (held == 1) {
                    assertEquals(0x1000, game.playerFlags & 0x1000);
                }
                airborne[held]++;
                phone.frames(1);
                assertTrue(airborne[held] < 100);
            }
            game.keyReleased(Phone.UP);
            assertTrue(top < 150);
            assertEquals(192, game.playerPos[1]);
        }
        // The held glide must stay up more than five frames longer than the tap.
        assertTrue(airborne[1] > airborne[0] + 5);

        // The wall column stops the player between 470 and 496, and the camera has stopped at 336.
        phone.walkTo(Phone.RIGHT, 496);
        assertTrue(game.playerPos[0] > 470 && game.playerPos[0] < 496);
        assertEquals(336, game.cameraX);
    }

    @Test
    public void coinsGemsAndAmmoAreCollected() throws Exception {
        // Slot 0 starts with 10 coins and character 0; slot 1 starts with 3 ammo and character 1.
        start(new int[][] {{2, 1, 10, 0, 0}, {2, 5, 0, 3, 1}});
        phone.playSlot(0);
        phone.walkTo(Phone.RIGHT, 100);
        // The coin at 100 is the eleventh, which gives a life: coins wrap to 0, lives go from 2 to
        // 3, and audio player 2 becomes current.
        assertTrue(phone.hidden(1));
        assertEquals(0, game.coinCount);
        assertEquals(3, game.lives);
        assertEquals(2, game.currentPlayerIndex);
        phone.walkTo(Phone.RIGHT, 130);
        assertTrue(phone.hidden(2));
        assertEquals(1, game.coinCount);
        phone.walkTo(Phone.RIGHT, 170);
        // Character 0 leaves the pickup at 160 in place and gains no ammo; character 1 in slot 1
        // takes it, going from 3 to 5.
        assertTrue(!phone.hidden(3));
        assertEquals(0, game.ammo);
        phone.walkTo(Phone.RIGHT, 290);
        // The gem at 280 on level 1 sets bit 0 of levelMask.
        assertTrue(phone.hidden(5));
        assertEquals(1, game.levelMask);

        phone.quitToLevelSelect();
        phone.press(Phone.BACK);
        phone.playSlot(1);
        phone.walkTo(Phone.RIGHT, 170);
        assertTrue(phone.hidden(3));
        assertEquals(5, game.ammo);
    }

    @Test
    public void enemiesDieFromAboveAndHurtFromTheSide() throws Exception {
        // Both slots are on level 1; slot 0 has two hearts and slot 1 has none.
        start(new int[][] {{2, 1, 0, 0, 0}, {0, 1, 0, 0, 0}});
        phone.playSlot(0);
        // A jump from 160 lands on the enemy at 220. Its type changes from 0x2000C to 0x20023, the
        // player bounces upward with both hearts, and the object is hidden when its explosion
        // ends.
        phone.walkTo(Phone.RIGHT, 160);
        game.keyPressed(Phone.UP);
        phone.frames(1);
        game.keyReleased(Phone.UP);
        phone.walkTo(Phone.RIGHT, 212);
        for (int i = 0; i < 20 && game.objectTypes[4] == 0x2000C; i++) {
            phone.frames(1);
        }
        assertEquals(0x20023, game.objectTypes[4]);
        assertTrue(game.velocityY < 0);
        assertEquals(2, game.health);
        Phone.await("the explosion ends", () -> phone.hidden(4));

        // Replaying resets the level; walking into the enemy from the side costs one heart and no
        // life.
        phone.quitToLevelSelect();
        phone.press(Phone.BACK);
        phone.playSlot(0);
        phone.walkTo(Phone.RIGHT, 230);
        assertEquals(1, game.health);
        assertEquals(2, game.lives);

        phone.quitToLevelSelect();
        phone.press(Phone.BACK);
        // With no hearts, side contact costs a life instead. The x recorded just before flag 0x40
        // appears must exceed the x at the time flag 0x80 is set, showing the player was pushed
        // back.
        phone.playSlot(1);
        int x = 0;
        game.keyPressed(Phone.RIGHT);
        while ((game.playerFlags & 0x40) == 0) {
            x = game.playerPos[0];
            phone.frames(1);
        }
        game.keyReleased(Phone.RIGHT);
        assertEquals(1, game.lives);
        Phone.await("the push-back ends in blinking", () -> (game.playerFlags & 0x80) != 0);
        assertTrue(game.playerPos[0] < x);
    }

    @Test
    public void shotsCostAmmoAndKillEnemies() throws Exception {
        // Character 1 on level 5 with no ammo; passing the pickup at 160 gives it two.
        start(new int[][] {{2, 5, 0, 0, 1}});
        phone.playSlot(0);
        // Shots hit what is near the player: up to 32 pixels ahead.
        phone.walkTo(Phone.RIGHT, 190);
        assertEquals(2, game.ammo);
        // Each shot costs one. From 190 the enemy at 220 is in reach and dies, after which effect
        // slot 0 is back at -1.
        phone.press(Phone.FIRE);
        assertEquals(1, game.ammo);
        Phone.await("the shot hits the enemy", () -> game.objectTypes[4] == 0x20023);
        phone.frames(2);
        assertEquals(-1, game.effectSlots[0]);

        // Facing left at 110 nothing is in reach, so the shot becomes a flying effect:
        // effectSlots[5] is 1, and slot 0 returns to -1 when it has gone.
        phone.walkTo(Phone.LEFT, 110);
        phone.press(Phone.FIRE);
        assertEquals(0, game.ammo);
        assertEquals(1, game.effectSlots[5]);
        Phone.await("the shot flies out", () -> game.effectSlots[0] == -1);
        // Firing with no ammo does nothing.
        phone.press(Phone.FIRE);
        assertEquals(0, game.ammo);
        assertEquals(-1, game.effectSlots[0]);
    }
}
