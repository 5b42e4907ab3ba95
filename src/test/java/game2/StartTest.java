/*
 * Checks start-up: loading reaches phase 7, the intro runs to step 2, and the language screen then
 * lists the five language names in labels.
 */
package game2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends PhoneTest {
    @Test
    public void loadsRunsTheIntroAndAsksForTheLanguage() throws Exception {
        start();
        Phone.await("loading finishes", () -> game.loadPhases == 7);
        Phone.await("the intro reaches its last step", () -> game.currentScreen == 1 && game.introStep == 2);
        phone.awaitScreen(11);
        String[] names = {"English", "Deutsch", "Francais", "Espanol", "Italiano"};
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], GameScreen.labels[i].toString());
        }
    }
}
