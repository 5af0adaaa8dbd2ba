/*
 * Drives the trial game's main menu by key: settings, help, about, records, the info link and
 * buying. It checks screen ids, item values, wrapped texts and the stored settings record. Screens
 * are told apart by menu.screenId: 200 is the main menu, 300 settings, 600 a confirmation
 * question, 1100 help, 1200 about and 1300 records. Items are picked by their codes through
 * Phone.select.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

// the main menu and its screens, in the trial (unpaid) game
public class MenuTest {
    @Test
    public void settingsCycleAreSavedAtExitAndLoadedAtTheNextStart() throws Exception {
        LizardCanvas game = Phone.startToMainMenu();
        Phone.select(210);
        Phone.waitFor("the settings", () -> game.menu.screenId == 300);
        Phone.moveTo(302);
        // On a settings item, 6 and 4 change its value, and each change shows at once in
        // LizardCanvas's statics.
        Phone.press(54);
        assertEquals(0, LizardCanvas.vibrationOn);
        Phone.moveTo(304);
        Phone.press(52);
        assertEquals(0, LizardCanvas.hintsMode);
        Phone.moveTo(305);
        Phone.press(54);
        assertEquals(1, LizardCanvas.soundOn);
        Phone.moveTo(306);
        Phone.press(52);
        // Volume 3 shows as 75% and sets SoundPlayer.volume to 3 * 25 = 75.
        assertEquals(3, LizardCanvas.volume);
        assertEquals("Volume: 75%", game.menu.itemTexts[4]);
        assertEquals(75, SoundPlayer.volume);
        Phone.press(35);
        Phone.waitFor("the main menu", () -> game.menu.screenId == 200);
        Phone.select(299);
        Phone.waitFor("the exit question", () -> game.menu.screenId == 600);
        Phone.select(601);
        game.gameThread.join(10000);
        byte[] settings = ResourceStore.readRecord(LizardCanvas.storePrefix + "cfg");
        // The record is written on exit. Its bytes 0 to 2 and byte 15 are checked against the
        // values the test chose.
        assertArrayEquals(new byte[] {1, 3, 0}, new byte[] {settings[0], settings[1], settings[2]});
        assertEquals(0, settings[15]);

        // the next start, with the phone's stored record
        LizardCanvas.vibrationOn = 1;
        LizardCanvas.volume = 4;
        LizardCanvas next = Phone.start();
        // The saved bytes go back into the new emulator's store before the splash is passed. The
        // sound question is answered with 101 this time instead of startToMainMenu's 102.
        ResourceStore.saveRecord(LizardCanvas.storePrefix + "cfg", settings);
        Phone.passSplash();
        Phone.select(101);
        Phone.waitFor("the main menu", () -> next.menu.screenId == 200);
        assertEquals(0, LizardCanvas.vibrationOn);
        assertEquals(0, LizardCanvas.hintsMode);
        assertEquals(3, next.menu.getItemValue(300, 306));
        assertEquals(75, SoundPlayer.volume);
    }

    @Test
    public void helpAndAboutShowTheirTextsScrollAndIgnoreLeftAndRight() throws Exception {
        LizardCanvas game = Phone.startToMainMenu();
        Phone.select(211);
        Phone.waitFor("the help", () -> game.menu.screenId == 1100);
        assertEquals("|How to play", game.menu.wrappedLines[0]);
        int scroll = game.menu.scrollY;
        // Holding 8 for fifteen frames scrolls the text down.
        Phone.hold(56, 15);
        assertTrue(game.menu.scrollY > scroll);
        Phone.press(35);
        Phone.waitFor("the main menu", () -> game.menu.screenId == 200);
        Phone.select(211);
        Phone.waitFor("the help again", () -> game.menu.screenId == 1100);
        Phone.press(54);
        Phone.press(52);
        // Left and right on a text screen neither leave it nor end the game thread.
        assertTrue(game.gameThread.isAlive());
        Phone.press(35);
        Phone.waitFor("the main menu", () -> game.menu.screenId == 200);
        Phone.select(213);
        Phone.waitFor("the about screen", () -> game.menu.screenId == 1200);
        assertEquals("|Lizard digger", game.menu.wrappedLines[0]);
    }

    @Test
    public void recordsShowTheBestTimeAndGemsOfAFinishedLevel() throws Exception {
        LizardCanvas game = Phone.newGame();
        Phone.winLevelOne();
        Phone.pauseToMainMenu();
        Phone.select(212);
        Phone.waitFor("the records", () -> game.menu.screenId == 1300);
        String text = "";
        for (int i = 0; i < game.menu.wrappedLines.length; i++) {
            text += game.menu.wrappedLines[i] + " ";
        }
        // Level 01's best time must be under ten seconds (00:0\d) with all three gems, while the
        // unplayed level 02 shows zeros.
        assertTrue(text, text.matches("Best results .*\\|Level 01 Time 00:0\\d Gems 3 .*\\|Level 02 Time 00:00 Gems 0 .*"));
    }

    @Test
    public void infoLinkAsksThePlatformToOpenTheInfoUrl() throws Exception {
        LizardCanvas game = Phone.startToMainMenu();
        // Standard output is captured while the item is chosen and restored in the finally block,
        // even if the join or the sleep throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Phone.select(291);
            game.gameThread.join(10000);
            // A further half second passes before output is restored.
            Thread.sleep(500);
        } finally {
            System.setOut(out);
        }
        assertFalse(game.gameThread.isAlive());
        // Choosing the item ends the game thread, and the captured output must contain the info
        // address.
        assertTrue(printed.toString(), printed.toString().contains("http://localhost:8080/lizard"));
    }

    @Test
    public void trialHidesContinueAndLevelSelectAndBuyingEndsUnpaid() throws Exception {
        LizardCanvas game = Phone.startToMainMenu();
        assertTrue(LizardCanvas.overlayActive);
        short[] enabled = game.menu.itemEnabled[game.menu.menuIndex];
        for (int i = 1; i < enabled.length; i++) {
            int id = game.menu.itemCodes[i];
            // Index 0 is skipped. Of the remaining main menu items, only 203 and 205 are hidden in
            // the trial.
            assertEquals("item " + id, id == 203 || id == 205 ? 0 : 1, enabled[i]);
        }
        Phone.select(210);
        Phone.waitFor("the settings", () -> game.menu.screenId == 300);
        Phone.press(35);
        Phone.waitFor("the main menu", () -> game.menu.screenId == 200);
        // Item 290 leads back to the main menu, outside any level, with the overlay still active
        // because the game stays unpaid.
        Phone.select(290);
        Phone.waitFor("back at the main menu", () -> game.menu.screenId == 200 && !game.inLevel);
        assertTrue(LizardCanvas.overlayActive);
    }
}
