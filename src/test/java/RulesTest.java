import static org.junit.Assert.*;

import org.junit.Test;

// the rules the jobs rest on: text decoding, table parsing, word wrap, records and saved-game bytes
public class RulesTest {
    @Test
    public void textsDecodeFromXorLatinCyrillicAndUtf16() {
        ImageLoader.create();
        assertEquals("Hello", ResourceStore.decodeText("t_xor"));          // ";C" marks the xor-coded text, "_&" starts it
        assertEquals("\u0410\u0411 A", ResourceStore.decodeText("t_1251"));  // 192..255 are Cyrillic, < 10 a space, 0 ends
        assertEquals("Hi \u0416", ResourceStore.decodeText("t_utf16"));     // a byte order mark: UTF-16
        // A missing resource gives null.
        assertNull(ResourceStore.decodeText("missing"));
    }

    @Test
    public void tablesSplitAtEqualsSignsAndLineBreaks() {
        ImageLoader.create();
        String[][] table = ResourceStore.parseTable("t_table");
        assertArrayEquals(new String[] {"a", "b"}, table[0]);
        assertEquals(0, table[1].length);                  // a '=' right before '\n' ends no field
        assertArrayEquals(new String[] {"d"}, table[2]);
        // Row 3 of menu_s holds five fields.
        assertEquals(5, ResourceStore.parseTable("menu_s")[3].length);
        ResourceStore.create();   // a name with a dot is the file's own name
        assertArrayEquals(ResourceStore.instance.loadResource("t_table"), ResourceStore.instance.loadResource("t_table.png"));
    }

    @Test
    public void wordWrapBreaksAtSpacesCutsLongWordsAndKeepsLineBreaks() throws Exception {
        // The font exists only once the MIDlet has started.
        Phone.start();
        BitmapFont font = MenuScreen.fontRegular;
        // The width of "one two " fits "one two", so "three" begins the next line. "\r\n" counts
        // as one break.
        String[] lines = ResourceStore.wrapText("one two three four\r\nfive", font, font.stringWidth("one two "), true);
        assertArrayEquals(new String[] {"one two", "three", "four", "five"}, lines);
        lines = ResourceStore.wrapText("ab abcdefghij", font, font.stringWidth("abcd"), true);
        assertArrayEquals(new String[] {"ab", "abcd", "efgh", "ij"}, lines);   // a word wider than a line is cut
        // Without a font or width, only line breaks split, and a trailing "\n" leaves an empty
        // last line.
        assertArrayEquals(new String[] {"a", "b", ""}, ResourceStore.wrapText("a\r\nb\n", null, 0, false));
    }

    @Test
    public void recordsAreSavedAndLoadedAsBytes() throws Exception {
        LizardCanvas game = Phone.startToMainMenu();
        game.addRecord("Ann", 75000, 12);
        LizardCanvas.saveRecords();
        byte[] data = ResourceStore.readRecord(LizardCanvas.recordsName);
        // After 1, 3 come the three letters as two bytes each. 75000 ms then becomes 1 minute and
        // 15 seconds, followed by the 12 gems.
        assertArrayEquals(new byte[] {1, 3, 0, 'A', 0, 'n', 0, 'n', 1, 15, 12}, java.util.Arrays.copyOf(data, 11));
        // Cleared so the check below proves the record was loaded again.
        LizardCanvas.records[1][0] = null;
        Phone.start();
        // Written back before passSplash, after which records[1] is read again.
        ResourceStore.saveRecord(LizardCanvas.recordsName, data);
        Phone.passSplash();
        assertArrayEquals(new String[] {"Ann", "01:15", "12"}, LizardCanvas.records[1]);
    }

    @Test
    public void savedGameKeepsTheEnemiesAndTheirWay() throws Exception {
        Overlay.paid = true;   // continue is a paid game's item
        LizardCanvas game = Phone.newGame();
        Phone.winLevelOne();
        Phone.pause();
        // Taken at the pause, before going to the main menu saves the game.
        String before = enemies(game);
        Phone.mainMenuFromPause();
        Phone.select(203);
        Phone.waitFor("the controls question", () -> game.levelReady && game.menu.screenId == 750);
        assertEquals(before, enemies(game));
    }

    // each enemy's cell, type, wall side and direction
    static String enemies(LizardCanvas game) {
        String text = "";
        for (int y = 0; y < game.map.length; y++) {
            for (int x = 0; x < game.map[y].length; x++) {
                Sprite enemy = PaidGameTest.enemyAt(game, x, y);
                // Only the enemy's target cell counts, so an enemy between two cells is listed
                // once.
                if (enemy != null && enemy.targetX >> 8 == x && enemy.targetY >> 8 == y) {
                    text += x + "," + y + ":" + enemy.type + "/" + enemy.turnMode + "/" + enemy.direction + " ";
                }
            }
        }
        return text;
    }
}
