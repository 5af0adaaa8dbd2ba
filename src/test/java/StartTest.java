/*
 * Takes the game from start through the splash to the first question and on to main menu screen
 * 200, checking that selecting item 102 leaves LizardCanvas.soundOn at 0 and item 101 sets it to
 * 1, with item 305 of screen 300 matching each time.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenSoundQuestionThenMainMenu() throws Exception {
        LizardCanvas game = Phone.start();
        assertTrue(game.splashActive);
        Phone.passSplash();
        assertFalse(game.splashActive);
        Phone.select(102);
        Phone.waitFor("the main menu", () -> game.menu.screenId == 200);
        assertEquals(0, LizardCanvas.soundOn);
        assertEquals(0, game.menu.getItemValue(300, 305));
    }

    @Test
    public void yesToTheSoundQuestionSwitchesSoundOn() throws Exception {
        LizardCanvas game = Phone.start();
        Phone.passSplash();
        Phone.select(101);
        Phone.waitFor("the main menu", () -> game.menu.screenId == 200);
        assertEquals(1, LizardCanvas.soundOn);
        assertEquals(1, game.menu.getItemValue(300, 305));
    }
}
