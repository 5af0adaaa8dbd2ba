/*
 * Plays level 1 through pointer events sent by the Phone helper: a tap on a cell walks the player
 * there, a drag from the player draws a path, a press at the right edge moves the player in
 * control mode 2, and taps near the bottom corners work the minimap and pause screen 700. Each
 * step waits on a condition instead of a fixed frame count.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// level 1 played on the touch screen
public class TouchTest {
    @Test
    public void tapOnACellWalksTheFoundPath() throws Exception {
        LizardCanvas game = Phone.newGame();
        // A plain new game runs in control mode 1, which answers taps with a path to the cell.
        assertEquals(1, LizardCanvas.controlMode);
        Phone.tapUntil(Phone.cellX(2), Phone.cellY(5), "the target", () -> game.targetX == 2 && game.targetY == 5);
        Phone.waitFor("the player at the tapped cell", () -> Phone.px() == 2 && Phone.py() == 5);
    }

    @Test
    public void dragFromThePlayerDrawsAPath() throws Exception {
        LizardCanvas game = Phone.newGame();
        int x = Phone.cellX(1);
        int y = Phone.cellY(3);
        game.pointerPressed(x, y);
        Phone.frames(2);
        for (int i = 0; i < 3 && !game.draggingPath; i++) {   // a press unseen between two paints is made again
            game.pointerReleased(x, y);
            Phone.frames(2);
            game.pointerPressed(x, y);
            Phone.frames(2);
        }
        assertTrue(game.draggingPath);
        // Eight drags of 5 pixels reach y + 40, where the release ends the path and the player
        // stops in row 5.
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
        LizardCanvas game = Phone.newGameToControls();
        // Item 751 on controls screen 750 gives control mode 2, the one with on-screen arrows.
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
        // Field 3 of entry 24 in tileCodes sets the height of the bottom bar; taps 10 pixels above
        // that line hit its left or right button.
        int bottom = LizardCanvas.screenHeight - MenuScreen.readSpriteField(game.tileCodes, 24, 3);
        Phone.tapUntil(10, bottom - 10, "the minimap", () -> game.showMinimap);
        // The same left tap again hides the minimap, so the button toggles it.
        Phone.tapUntil(10, bottom - 10, "no minimap", () -> !game.showMinimap);
        Phone.tapUntil(LizardCanvas.screenWidth - 10, bottom - 10, "the pause menu", () -> game.inMenu && game.menu.screenId == 700);
    }
}
