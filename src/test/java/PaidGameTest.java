/*
 * Runs with Overlay.paid set before each test, which makes the level select and the continue item
 * available. It checks levels 2 and 3 picked there: amoeba growth, wall-following enemies, lives
 * lost to enemies, an enemy crushed by a boulder, and continuing a saved game. A tile is the low
 * byte of a map cell. Enemy cells also carry their sprite's index above that byte.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// what only the paid game offers, and the levels chosen through the level select
public class PaidGameTest {
    @Before
    public void paid() {
        Overlay.paid = true;   // the billing stand-in's own test call
    }

    // starts level n (1-based) from the level select, by keys
    static LizardCanvas playLevel(int n) throws Exception {
        LizardCanvas game = Phone.startToMainMenu();
        Phone.select(205);
        Phone.waitFor("the level select", () -> game.menu.screenId == 500);
        for (int i = 1; i < n; i++) {
            // Each press of 8 moves the cursor one level down, so n = 3 presses it twice and
            // starts level index 2.
            Phone.press(56);
        }
        Phone.press(53);
        Phone.waitFor("the controls question", () -> game.levelReady && game.menu.screenId == 750);
        Phone.select(752);
        Phone.waitFor("the level", () -> game.gameActive);
        Phone.skipHints();
        return game;
    }

    static Sprite enemyAt(LizardCanvas game, int x, int y) {
        int cell = game.map[y][x];
        // Cells with low byte 14 or 16 are enemies, and the bits above that byte index
        // game.sprites: 0x310 is sprite 3. Any other cell gives null.
        return (cell & 0xff) == 14 || (cell & 0xff) == 16 ? game.sprites[cell >> 8] : null;
    }

    @Test
    public void levelSelectStartsTheChosenLevel() throws Exception {
        LizardCanvas game = playLevel(3);
        assertEquals(2, game.level);
        // Either the amoeba is still growing or it has already turned into a gem at (4, 4), since
        // it may change before this check.
        assertTrue(game.hasAmoeba || Phone.tile(4, 4) == 13);
    }

    @Test
    public void amoebaSpreadsAndTurnsIntoGemsWhenItCanNoLongerGrow() throws Exception {
        LizardCanvas game = playLevel(3);
        // Once it has no room to grow, the amoeba ends and leaves gems in all four cells from (4,
        // 4) to (5, 5).
        Phone.waitFor("the amoeba to turn into gems", () -> !game.hasAmoeba);
        for (int y = 4; y <= 5; y++) {
            for (int x = 4; x <= 5; x++) {
                assertEquals("cell " + x + "," + y, 13, Phone.tile(x, y));
            }
        }
    }

    @Test
    public void enemiesFollowTheWalls() throws Exception {
        LizardCanvas game = playLevel(2);
        Sprite enemy = null;
        for (int i = 0; i < game.sprites.length; i++) {
            // If several sprites have type 16, the last one found is the one watched.
            if (game.sprites[i] != null && game.sprites[i].type == 16) {
                enemy = game.sprites[i];
            }
        }
        boolean[] corners = new boolean[4];
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && !(corners[0] && corners[1] && corners[2] && corners[3])) {
            int x = enemy.x >> 8;
            int y = enemy.y >> 8;
            // The enemy must stay on the border of the rectangle from (13, 2) to (17, 5).
            assertTrue("in the ring at " + x + "," + y, (x == 13 || x == 17) && y >= 2 && y <= 5 || (y == 2 || y == 5) && x >= 13 && x <= 17);
            // A corner's index adds 1 for the right column and 2 for the bottom row: (13, 2) is 0
            // and (17, 5) is 3. The loop ends once all four corners are seen, or after 15 seconds.
            corners[(x == 17 ? 1 : 0) + (y == 5 ? 2 : 0)] |= (x == 13 || x == 17) && (y == 2 || y == 5);
            Thread.sleep(20);
        }
        assertTrue(corners[0] && corners[1] && corners[2] && corners[3]);
    }

    @Test
    public void touchingAnEnemyCostsALife() throws Exception {
        LizardCanvas game = playLevel(2);
        Phone.step(56);
        // One step down and then eleven steps right lead the player into the enemy's ring.
        for (int x = 1; x < 12; x++) {
            Phone.step(54);
        }
        Phone.waitFor("a life lost", () -> game.lives == 2);
        Phone.frames(10);
        for (int y = 2; y <= 5; y++) {
            for (int x = 13; x <= 17; x++) {
                // After the life is lost, none of the ring's twenty cells holds an enemy.
                assertNull(enemyAt(game, x, y));
            }
        }
    }

    @Test
    public void aBoulderDroppedOnAnEnemyExplodesIt() throws Exception {
        LizardCanvas game = playLevel(2);
        for (int y = 1; y < 8; y++) {
            Phone.step(56);
        }
        Phone.step(54);
        // As in level 1's push, the key is held until the player reaches x 3. The boulder pushed
        // ahead of him then goes down the shaft at x 4.
        game.keyPressed(54);
        Phone.waitFor("the boulder pushed", () -> game.player.x >> 8 == 3);
        game.keyReleased(54);
        Phone.waitFor("the enemy in the shaft gone", () -> enemyAt(game, 4, 8) == null && enemyAt(game, 4, 9) == null && enemyAt(game, 4, 10) == null);
        Phone.frames(10);
        // Killing the enemy costs the player no life.
        assertEquals(3, game.lives);
    }

    @Test
    public void continueResumesTheSavedLevelWithItsLivesAndGems() throws Exception {
        LizardCanvas game = Phone.newGame();
        // The same trap as in level 1 (right, up, down) costs a life, and a step right to (3, 3)
        // then takes a gem.
        Phone.step(54);
        Phone.step(50);
        Phone.step(56);
        Phone.waitFor("a life lost", () -> game.lives == 2);
        Phone.step(54);
        Phone.waitFor("a gem collected", () -> game.gemsCollected == 1);
        Phone.frames(3);
        // Going to the main menu saves the game. Continue (203) then restores it with its lives,
        // gems and the player's cell.
        Phone.pauseToMainMenu();
        Phone.select(203);
        Phone.waitFor("the controls question", () -> game.levelReady && game.menu.screenId == 750);
        Phone.select(752);
        Phone.waitFor("the level", () -> game.gameActive);
        assertEquals(0, game.level);
        assertEquals(2, game.lives);
        assertEquals(1, game.gemsCollected);
        assertEquals(3, Phone.px());
        assertEquals(3, Phone.py());
    }
}
