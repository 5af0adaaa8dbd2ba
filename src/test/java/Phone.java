import java.io.File;

import org.microemu.app.Headless;

// Test helper: starts the MIDlet in MicroEmulator's headless mode, in-process, drives its canvas through its own
// key and pointer handlers, and waits for the game thread to show the result.
final class Phone {
    static LizardCanvas game;

    interface Condition {
        boolean holds();
    }

    // starts the MIDlet (ending one that still runs); the game thread then shows its splash
    static LizardCanvas start() throws Exception {
        stop();
        // Cleared so the wait below sees the new MIDlet's canvas, not the previous one.
        NET_Lizard.canvas = null;
        String jad = new File("src/main/resources/META-INF/MANIFEST.MF").getAbsolutePath();
        // The system class loader lets the tests read the same static fields the MIDlet writes.
        // Record stores are kept in memory.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "NET_Lizard", "--propertiesjad", jad});
        waitFor("the canvas", () -> NET_Lizard.canvas != null && NET_Lizard.canvas.menu != null);
        game = NET_Lizard.canvas;
        return game;
    }

    static void stop() throws InterruptedException {
        if (game != null) {
            game.running = false;
            // Waits at most ten seconds for the game loop to notice running is false.
            game.gameThread.join(10000);
            game = null;
        }
    }

    static void passSplash() throws InterruptedException {
        // Presses 5 only once the splash has finished fading and its prompt blinks.
        waitFor("the splash prompt", () -> game.pressBlink > 0 && game.splashFadeOffset == 0);
        press(53);
        waitFor("the sound question", () -> game.menu.screenId == 100);
    }

    // starts the MIDlet and goes past the splash and the sound question (no) to the main menu
    static LizardCanvas startToMainMenu() throws Exception {
        start();
        passSplash();
        select(102);
        waitFor("the main menu", () -> game.menu.screenId == 200);
        return game;
    }

    // a new game from the main menu: its question, then level 1 up to the controls question at its start
    static LizardCanvas newGameToControls() throws Exception {
        startToMainMenu();
        select(201);
        waitFor("the new game question", () -> game.menu.screenId == 600);
        select(601);
        waitFor("the controls question", () -> game.levelReady && game.inMenu && game.menu.screenId == 750);
        return game;
    }

    // a new game with touch paths, past the hints
    static LizardCanvas newGame() throws Exception {
        newGameToControls();
        select(752);
        waitFor("the level", () -> game.gameActive);
        skipHints();
        return game;
    }

    // walks level 1's row of gems to its exit; 5 on the level won screen starts level 2
    static void winLevelOne() throws InterruptedException {
        for (int x = 1; x < 10; x++) {
            step(54);
        }
        waitFor("the level won screen", () -> game.inMenu && game.menu.screenId == 800);
        press(53);
        waitFor("level 2", () -> game.level == 1 && game.gameActive);
        skipHints();
    }

    static void pause() throws InterruptedException {
        press(35);
        waitFor("the pause menu", () -> game.inMenu && game.menu.screenId == 700);
    }

    // the pause menu's main menu item and its question: the game is saved
    static void pauseToMainMenu() throws InterruptedException {
        pause();
        mainMenuFromPause();
    }

    static void mainMenuFromPause() throws InterruptedException {
        select(704);
        waitFor("the question", () -> game.menu.screenId == 600);
        select(601);
        waitFor("the main menu", () -> game.menu.screenId == 200 && !game.inLevel);
    }

    static void skipHints() throws InterruptedException {
        // At most 40 presses, so a hint that never closes can't loop forever.
        for (int i = 0; i < 40 && game.showingHint; i++) {
            press(53);
        }
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        // Polls every 10 ms for up to 20 seconds, then fails naming what it awaited.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static void frames(int count) throws InterruptedException {
        // Timing only, at 90 ms a frame: frames(10) sleeps 900 ms.
        Thread.sleep(90L * count);
    }

    // presses a key until the game thread has taken it, then lets it go
    static void press(int key) throws InterruptedException {
        game.keyPressed(key);
        // Released only after the game thread has taken the key, so a press that falls between two
        // ticks is not lost.
        waitFor("key " + key + " to be taken", () -> game.keyProcessed);
        game.keyReleased(key);
        frames(3);
    }

    // holds a direction key until the player has left his cell, then lets it go once he stands still
    static void step(int key) throws InterruptedException {
        // Compares targets rather than positions, because move sets the target at once.
        int x = game.player.targetX;
        int y = game.player.targetY;
        game.keyPressed(key);
        waitFor("the player to move", () -> game.player.targetX != x || game.player.targetY != y);
        game.keyReleased(key);
        waitFor("the player to stop", () -> !game.player.isMoving());
    }

    static void hold(int key, int frameCount) throws InterruptedException {
        game.keyPressed(key);
        frames(frameCount);
        game.keyReleased(key);
    }

    // moves the cursor of the current menu onto the item with this id
    static void moveTo(int id) throws InterruptedException {
        // Gives up after 20 presses and reports the screen.
        for (int i = 0; i < 20 && item() != id; i++) {
            press(56);
        }
        if (item() != id) {
            throw new AssertionError("no item " + id + " on screen " + game.menu.screenId);
        }
    }

    static void select(int id) throws InterruptedException {
        moveTo(id);
        press(53);
    }

    // the id of the item under the cursor, skipping hidden items as the menu does
    static int item() {
        // The cursor counts only shown items, so each hidden item before it shifts the index by
        // one. For example, cursor 2 with item 1 hidden reads index 3.
        short[] enabled = game.menu.itemEnabled[game.menu.menuIndex];
        int result = game.menu.cursor;
        int start = result;
        for (int i = 1; i < start; i++) {
            if (enabled[i] == 0) {
                result++;
                start++;
            }
        }
        while (enabled[result] == 0) {
            result++;
        }
        return game.menu.itemCodes[result];
    }

    static void tap(int x, int y) throws InterruptedException {
        game.pointerPressed(x, y);
        frames(2);
        game.pointerReleased(x, y);
        frames(3);
    }

    // the test's pointer events come from another thread than the painting that reads them, so one may fall
    // unseen between two paints: the tap is made again until it shows, three times at most
    static void tapUntil(int x, int y, String what, Condition done) throws InterruptedException {
        for (int i = 0; i < 3 && !done.holds(); i++) {
            tap(x, y);
            long end = System.currentTimeMillis() + 2000;
            while (!done.holds() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        }
        // Fails as waitFor does if three taps did not bring the result.
        waitFor(what, done);
    }

    // screen position of the middle of a map cell, as paintTiles draws it
    static int cellX(int x) {
        // cameraX is fixed point, 256 per cell. At cameraX 512 with 16-pixel tiles, -(512 * 4096)
        // >> 16 is -32, two tiles. Half a tile is added to reach the middle.
        return x * game.tileWidth + (-(game.cameraX * (game.tileWidth << 8)) >> 16) + game.drawOffsetX + game.viewOffsetX + (game.tileWidth >> 1);
    }

    static int cellY(int y) {
        return y * game.tileHeight + (-(game.cameraY * (game.tileHeight << 8)) >> 16) + game.drawOffsetY + game.viewOffsetY + (game.tileHeight >> 1);
    }

    static int px() {
        return game.player.x >> 8;
    }

    static int py() {
        return game.player.y >> 8;
    }

    static int tile(int x, int y) {
        return game.map[y][x] & 0xff;
    }
}
