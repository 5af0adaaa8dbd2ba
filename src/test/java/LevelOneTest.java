/*
 * Plays level 1 through the canvas's own key handlers, using MIDP key codes: 50, 52, 54 and 56 are
 * keys 2, 4, 6 and 8, which the moves show to be up, left, right and down, while 53 is 5, 42 is *,
 * 48 is 0 and 35 is #. Each test starts a fresh game through Phone. It then checks the map's
 * tiles, the player's cell, the canvas's counters and the menu screen ids.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// level 1 of a new game, played by keys
public class LevelOneTest {
    @Test
    public void newGameLoadsLevelOneAndTimeCounts() throws Exception {
        LizardCanvas game = Phone.newGame();
        assertEquals(0, game.level);
        assertEquals(3, game.lives);
        assertEquals(3, game.gemsNeeded);
        int time = game.levelTime;
        // Ten frames at Phone's 90 ms each give the level clock time to advance.
        Phone.frames(10);
        assertTrue(game.levelTime > time);
    }

    @Test
    public void keysMoveDigAndWallsStop() throws Exception {
        Phone.newGame();
        assertEquals(1, Phone.px());
        assertEquals(3, Phone.py());
        assertEquals(1, Phone.tile(1, 4));
        // Cell (1, 4) holds tile 1. Walking into it and back out leaves tile 0 behind.
        Phone.step(56);
        assertEquals(4, Phone.py());
        Phone.step(50);
        assertEquals(0, Phone.tile(1, 4));   // dug
        Phone.step(54);
        assertEquals(2, Phone.px());
        Phone.step(52);
        // After a step right to (2, 3) and a step back, holding left for ten frames does not take
        // the player past column 1.
        Phone.hold(52, 10);                     // the edge wall
        assertEquals(1, Phone.px());
        assertEquals(3, Phone.py());
    }

    @Test
    public void gemsCountAndTheExitEndsTheLevel() throws Exception {
        LizardCanvas game = Phone.newGame();
        // Eight steps right take the player from x 1 to x 9 across the row's three gems. The ninth
        // step enters the exit.
        for (int x = 1; x < 9; x++) {
            Phone.step(54);
        }
        assertEquals(3, game.gemsCollected);
        Phone.step(54);
        Phone.waitFor("the level won screen", () -> game.inMenu && game.menu.screenId == 800);
        Phone.press(53);
        Phone.waitFor("level 2", () -> game.level == 1 && game.gameActive);
    }

    @Test
    public void bouldersAndGemsFallRollOffArePushedAndCostALife() throws Exception {
        LizardCanvas game = Phone.newGame();
        // at the start the upper boulder rolled off the lower one and fell; the gem fell onto the wall
        assertEquals(0, Phone.tile(12, 4));
        assertEquals(11, Phone.tile(11, 5));
        assertEquals(13, Phone.tile(16, 5));
        Phone.step(56);
        Phone.step(56);
        Phone.step(54);
        // The key is held by hand rather than through step, because step lets go as soon as the
        // player's target changes. The key is released once the boulder has reached (4, 5), which
        // leaves the player at x 3.
        game.keyPressed(54);
        Phone.waitFor("the boulder pushed", () -> Phone.tile(4, 5) == 11);
        game.keyReleased(54);
        Phone.waitFor("the player to stop", () -> !game.player.isMoving());
        assertEquals(3, Phone.px());
        // under the boulder at (2, 1), then out of the way: it falls on him
        Phone.step(50);
        Phone.step(50);
        Phone.step(52);
        Phone.step(50);
        assertEquals(3, game.lives);
        Phone.step(56);
        Phone.waitFor("a life lost", () -> game.lives == 2);
        // still invulnerable: the boulder on him stops him like any other
        Phone.hold(50, 10);
        assertEquals(3, Phone.py());
        assertEquals(11, Phone.tile(2, 2));
    }

    @Test
    public void losingAllLivesEndsTheGame() throws Exception {
        LizardCanvas game = Phone.newGame();
        for (int trap = 0; trap < 3; trap++) {
            int lives = game.lives;
            Phone.step(54);
            Phone.step(50);
            Phone.step(56);
            // Each trap is right, up and then down from the current cell. lives is copied into a
            // local so that the lambda compares against this round's count.
            Phone.waitFor("a life lost", () -> game.lives == lives - 1);
            // After the third loss the game ends, so the lives check stops this wait from
            // depending on the timer.
            Phone.waitFor("the end of the invulnerability", () -> game.invulnerableTimer < 0 || game.lives == 0);
            if (trap < 2) {
                Phone.step(54);
            }
        }
        Phone.waitFor("the game over screen", () -> game.inMenu && game.menu.screenId == 810);
        Phone.press(53);
        Phone.waitFor("the main menu", () -> game.menu.screenId == 200);
    }

    @Test
    public void minimapAndFreeLook() throws Exception {
        LizardCanvas game = Phone.newGame();
        Phone.press(42);
        assertTrue(game.showMinimap);
        Phone.press(42);
        assertFalse(game.showMinimap);
        Phone.press(48);
        assertTrue(game.freeLook);
        int cameraX = game.cameraX;
        // In free look the right key moves the camera, not the player, who stays in column 1.
        Phone.hold(54, 3);
        Phone.frames(2);
        assertTrue(game.cameraX > cameraX);
        assertEquals(1, Phone.px());
        Phone.press(48);
        assertFalse(game.freeLook);
    }

    @Test
    public void pauseMenuResumesAndRestarts() throws Exception {
        LizardCanvas game = Phone.newGame();
        Phone.step(56);
        Phone.pause();
        // Item 701 resumes the level. Item 703 asks the restart question (screen 600), which 601
        // answers yes.
        Phone.select(701);
        Phone.waitFor("the level", () -> game.gameActive && !game.inMenu);
        Phone.pause();
        Phone.select(703);
        Phone.waitFor("the restart question", () -> game.menu.screenId == 600);
        Phone.select(601);
        Phone.waitFor("the level again", () -> game.gameActive && !game.inMenu);
        // The restart puts the player back on row 3, undoing the earlier step down to row 4.
        assertEquals(3, Phone.py());
    }

    @Test
    public void pauseMenuGoesToTheMainMenuSavingAndExits() throws Exception {
        LizardCanvas game = Phone.newGame();
        Phone.step(56);
        Phone.pauseToMainMenu();
        byte[] saved = ResourceStore.readRecord(LizardCanvas.saveName);
        // The map is saved row by row with 40 cells per row, so cell (1, 4) is byte 4 * 40 + 1 =
        // 161.
        assertEquals(2, saved[4 * 40 + 1]);   // the saved map holds the player at (1, 4)
        Phone.select(299);
        Phone.waitFor("the question", () -> game.menu.screenId == 600);
        Phone.select(601);
        // Confirming the exit must end the game thread within the ten seconds given.
        game.gameThread.join(10000);
        assertFalse(game.gameThread.isAlive());
    }

    @Test
    public void hintsPageOnAndEnd() throws Exception {
        // The game stops at the controls question, so the hints that follow item 752 can be
        // checked before they are skipped.
        LizardCanvas game = Phone.newGameToControls();
        Phone.select(752);
        Phone.waitFor("the level", () -> game.gameActive);
        assertTrue(game.showingHint);
        int index = game.hintIndex;
        // Phone presses 5 while a hint shows, at most 40 times.
        Phone.skipHints();
        assertFalse(game.showingHint);
        assertTrue(game.hintIndex > index);
    }
}
