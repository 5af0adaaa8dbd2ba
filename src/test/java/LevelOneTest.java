import static org.junit.Assert.*;

import org.junit.Test;

// level 1 of a new game, played by keys
public class LevelOneTest {
    @Test
    public void newGameLoadsLevelOneAndTimeCounts() throws Exception {
        LizardCanvas game = Phone.newGame();
        assertEquals(0, game.level);
        assertEquals(3, game.lives);
        assertEquals(3, game.foodNeeded);
        int time = game.levelTime;
        Phone.frames(10);
        assertTrue(game.levelTime > time);
    }

    @Test
    public void keysMoveDigAndWallsStop() throws Exception {
        LizardCanvas game = Phone.newGame();
        assertEquals(1, Phone.px());
        assertEquals(3, Phone.py());
        assertEquals(1, Phone.tile(1, 4));
        Phone.step(56);
        assertEquals(4, Phone.py());
        Phone.step(50);
        assertEquals(0, Phone.tile(1, 4));   // dug
        Phone.step(54);
        assertEquals(2, Phone.px());
        Phone.step(52);
        Phone.hold(52, 10);                     // the edge wall
        assertEquals(1, Phone.px());
        assertEquals(3, Phone.py());
    }

    @Test
    public void gemsCountAndTheExitEndsTheLevel() throws Exception {
        LizardCanvas game = Phone.newGame();
        for (int x = 1; x < 9; x++) {
            Phone.step(54);
        }
        assertEquals(3, game.foodCollected);
        Phone.step(54);
        Phone.waitFor("the level won screen", () -> game.inMenu && game.menu.screenId == 800);
        Phone.press(53);
        Phone.waitFor("level 2", () -> game.level == 1 && game.gameActive);
    }
}
