package game2;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.exit();
        }
    }

    @Test
    public void loadsRunsTheIntroAndAsksForTheLanguage() throws Exception {
        phone = Phone.start();
        final GameScreen game = phone.game;
        Phone.await("loading finishes", new Phone.Condition() {
            public boolean holds() {
                return game.frameCounter == 7;
            }
        });
        Phone.await("the intro reaches its last step", new Phone.Condition() {
            public boolean holds() {
                return game.bodyState == 1 && game.introStep == 2;
            }
        });
        phone.awaitScreen(11);
        String[] names = {"English", "Deutsch", "Francais", "Espanol", "Italiano"};
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], GameScreen.labels[i].toString());
        }
    }
}
