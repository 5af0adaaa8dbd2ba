import java.io.File;

import org.microemu.app.Headless;

// Test helper: starts the MIDlet in MicroEmulator's headless mode, in-process, and drives its canvas.
final class Phone {
    static LizardCanvas game;

    // starts the MIDlet; the game thread then shows its splash
    static LizardCanvas start() throws Exception {
        NET_Lizard.canvas = null;
        String jad = new File("src/main/resources/META-INF/MANIFEST.MF").getAbsolutePath();
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "NET_Lizard", "--propertiesjad", jad});
        waitFor("the canvas", () -> NET_Lizard.canvas != null && NET_Lizard.canvas.menu != null);
        game = NET_Lizard.canvas;
        return game;
    }

    // starts the MIDlet and goes past the splash and the sound question (no) to the main menu
    static LizardCanvas startToMainMenu() throws Exception {
        start();
        waitFor("the splash prompt", () -> game.pressBlink > 0 && game.splashFadeOffset == 0);
        press(53);
        waitFor("the sound question", () -> game.menu.screenId == 100);
        select(102);
        waitFor("the main menu", () -> game.menu.screenId == 200);
        return game;
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static void frames(int count) throws InterruptedException {
        Thread.sleep(90L * count);
    }

    // presses a key until the game thread has taken it, then lets it go
    static void press(int key) throws InterruptedException {
        game.keyPressed(key);
        waitFor("key " + key + " to be taken", () -> game.keyProcessed);
        game.keyReleased(key);
        frames(4);
    }

    static void hold(int key, int frameCount) throws InterruptedException {
        game.keyPressed(key);
        frames(frameCount);
        game.keyReleased(key);
    }

    // moves the cursor of the current menu onto the item with this id and chooses it
    static void select(int id) throws InterruptedException {
        for (int i = 0; i < 20 && game.menu.itemCodes[cursorItem()] != id; i++) {
            press(56);
        }
        if (game.menu.itemCodes[cursorItem()] != id) {
            throw new AssertionError("no item " + id + " on screen " + game.menu.screenId);
        }
        press(53);
    }

    static int cursorItem() {
        int item = game.menu.cursor;
        for (int i = 1; i <= item; i++) {
            if (game.menu.itemEnabled[game.menu.menuIndex][i] == 0) {
                item++;
            }
        }
        return item;
    }

    static void tap(int x, int y) throws InterruptedException {
        game.pointerPressed(x, y);
        frames(1);
        game.pointerReleased(x, y);
        frames(3);
    }
}
