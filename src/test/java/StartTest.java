import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenSoundQuestionThenMainMenu() throws Exception {
        LizardCanvas game = Phone.start();
        assertTrue(game.splashActive);
        Phone.waitFor("the splash prompt", () -> game.pressBlink > 0 && game.splashFadeOffset == 0);
        Phone.press(53);
        Phone.waitFor("the sound question", () -> game.menu.screenId == 100);
        assertFalse(game.splashActive);
        Phone.select(102);
        Phone.waitFor("the main menu", () -> game.menu.screenId == 200);
    }
}
