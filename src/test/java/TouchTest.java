import static org.junit.Assert.*;

import org.junit.Test;

// level 1 played on the touch screen
public class TouchTest {
    @Test
    public void tapOnACellWalksTheFoundPath() throws Exception {
        LizardCanvas game = Phone.newGame();
        assertEquals(1, LizardCanvas.controlMode);
        Phone.tap(Phone.cellX(2), Phone.cellY(5));
        Phone.waitFor("the player at the tapped cell", () -> Phone.px() == 2 && Phone.py() == 5);
    }

    @Test
    public void dragFromThePlayerDrawsAPath() throws Exception {
        LizardCanvas game = Phone.newGame();
        int x = Phone.cellX(1);
        int y = Phone.cellY(3);
        game.pointerPressed(x, y);
        Phone.frames(2);
        for (int i = 1; i <= 8; i++) {
            game.pointerDragged(x, y + i * 5);
            Phone.frames(1);
        }
        game.pointerReleased(x, y + 40);
        Phone.waitFor("the player at the end of the path", () -> Phone.py() == 5 && !game.player.isMoving());
        assertEquals(1, Phone.px());
    }

    @Test
    public void onScreenArrowsMoveThePlayer() throws Exception {
        LizardCanvas game = Phone.startToMainMenu();
        Phone.select(201);
        Phone.waitFor("the question", () -> game.menu.screenId == 600);
        Phone.select(601);
        Phone.waitFor("the controls question", () -> game.levelReady && game.menu.screenId == 750);
        Phone.select(751);
        Phone.waitFor("the level", () -> game.gameActive);
        Phone.skipHints();
        assertEquals(2, LizardCanvas.controlMode);
        game.pointerPressed(LizardCanvas.screenWidth - 5, LizardCanvas.screenHeight / 2);
        Phone.waitFor("the player moving right", () -> Phone.px() > 1);
        game.pointerReleased(LizardCanvas.screenWidth - 5, LizardCanvas.screenHeight / 2);
    }

    @Test
    public void menuAndMapButtons() throws Exception {
        LizardCanvas game = Phone.newGame();
        int bottom = LizardCanvas.screenHeight - MenuScreen.readSpriteField(game.tileCodes, 24, 3);
        Phone.tap(10, bottom - 10);
        assertTrue(game.showMinimap);
        Phone.tap(10, bottom - 10);
        assertFalse(game.showMinimap);
        Phone.tap(LizardCanvas.screenWidth - 10, bottom - 10);
        Phone.waitFor("the pause menu", () -> game.inMenu && game.menu.screenId == 700);
    }
}
