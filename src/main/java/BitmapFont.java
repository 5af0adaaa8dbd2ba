import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's bitmap font. "cf" is the glyph sheet: one row of glyphs, side by side, in the order of "fnt".
// "fnt" holds the glyph height (1 byte), then for every glyph its character (2 bytes, high byte first)
// and its width in pixels (1 byte). `scale` pixels of spacing follow each glyph and each line.
public final class BitmapFont {
    int scale = 1;
    Image sheet;
    int height;
    char[] chars;
    int[] offsets;
    int[] widths;

    static final BitmapFont create() {
        return create("", "");
    }

    static final BitmapFont create(String sheetSuffix, String metricsSuffix) {
        BitmapFont font = new BitmapFont();
        font.sheet = ImageLoader.loadImage("cf" + sheetSuffix);
        byte[] data = ImageLoader.instance.loadBytes("fnt" + metricsSuffix, -1);
        font.height = data[0] & 255;
        int count = (data.length - 1) / 3;
        font.chars = new char[count];
        font.offsets = new int[count];
        font.widths = new int[count];
        int x = 0;
        for (int i = 0; i < count; i++) {
            font.chars[i] = (char) ((data[1 + i * 3] & 255) << 8 | data[2 + i * 3] & 255);
            font.widths[i] = data[3 + i * 3] & 255;
            font.offsets[i] = x;
            x += font.widths[i];
        }
        return font;
    }

    // index of the glyph of c, or -1: a character the font lacks is drawn as a space
    private int glyph(char c) {
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == c) {
                return i;
            }
        }
        return c == ' ' ? -1 : glyph(' ');
    }

    final int charWidth(char c) {
        int i = glyph(c);
        return (i < 0 ? height / 3 : widths[i]) + scale;
    }

    final int stringWidthAt(String s, int start, int length) {
        int width = 0;
        for (int i = start; i < start + length; i++) {
            width += charWidth(s.charAt(i));
        }
        return width;
    }

    final int stringWidth(String s) {
        return stringWidthAt(s, 0, s.length());
    }

    final int getHeight() {
        return height + scale;
    }

    final int drawChar(Graphics g, char c, int x, int y, int anchor) {
        int width = charWidth(c);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= getHeight() / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= getHeight();
        }
        int i = glyph(c);
        if (i >= 0 && widths[i] > 0) {
            g.drawRegion(sheet, offsets[i], 0, widths[i], height, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
        return width;
    }

    final void drawStringBox(Graphics g, String s, int start, int length, int x, int y, int anchor) {
        int width = stringWidthAt(s, start, length);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        anchor = anchor & (Graphics.VCENTER | Graphics.BOTTOM | Graphics.BASELINE) | Graphics.LEFT;
        for (int i = start; i < start + length; i++) {
            x += drawChar(g, s.charAt(i), x, y, anchor);
        }
    }

    final void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawStringBox(g, s, 0, s.length(), x, y, anchor);
    }
}
