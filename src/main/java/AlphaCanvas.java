import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Helpers for filling rectangles with a translucent color; the canvas itself never paints
 * anything.
 */
public class AlphaCanvas extends FullCanvas {
	static int alphaSupport = 0; // 0 = check, 60 = no, 40 = yes
	static int[] alphaBuffer;

	public int getWidth()  { return 240; }
	public int getHeight() { return 320; }   
	public void paint(Graphics g) { }	// dummy for FullCanvas

	/**
	 * The probe runs once; later calls only read the cached alphaSupport value.
	 */
	static final boolean supportsAlpha() {
		if (alphaSupport != 0) {
			return alphaSupport == 40;
		}
		// Set to "no" before probing, so a probe that throws is remembered as unsupported and
		// never retried.
		alphaSupport = 60;

		// check if DirectGraphics is available
		try {
			Class.forName("com.nokia.mid.ui.DirectUtils");
			Class.forName("com.nokia.mid.ui.DirectGraphics");
			Image alphaCheck = Image.createImage(1, 1);
			Graphics g = alphaCheck.getGraphics();
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 1, 1);
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);

			// draw 50% transparent black over white; a mid-range blue value means blending works
			dg.setARGBColor(0x7F000000);
			g.fillRect(0, 0, 1, 1);
			int[] alphaRGB = new int[1];
			alphaCheck.getRGB(alphaRGB, 0, 1, 0, 0, 1, 1);
			int blue = alphaRGB[0] & 0xFF;
			// White blended half with black gives about 128 per channel; the 96 to 160 window
			// allows for rounding on low color depths, while an ignored alpha would leave 0.
			if (blue > 96 && blue < 160) {
				alphaSupport = 40;
			}
		} catch (Exception ex) { }
		return (alphaSupport == 40);
	}

	static final void fillRectArgb(Graphics g, int x, int y, int w, int h, int argb, int alpha) {
		// the alpha value (0 - 255) becomes the top byte of the color
		try {
			int savedColor = g.getColor();
			// Alpha is added, not ORed, so argb must have a zero top byte; e.g. 0x00112233 with
			// alpha 0x80 gives 0x80112233.
			int color = argb + (alpha << 24);
			try {
				DirectUtils.getDirectGraphics(g).setARGBColor(color);
			} catch (Exception e) { }
			g.fillRect(x, y, w, h);
			// Restores the plain color so later drawing on g does not keep the ARGB color.
			g.setColor(savedColor);
		} catch (Exception e) { }
	}


	static final void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb, int alpha) {

		// use DirectGraphics when it blends alpha correctly:
		if (supportsAlpha()) {
			fillRectArgb(g, x, y, w, h, argb, alpha);
			return;
		}

		// otherwise draw an ARGB buffer in untranslated coordinates
		int tx = g.getTranslateX();
		int ty = g.getTranslateY();
		g.translate( -tx, -ty );
		// calculate translation:
		x += tx;
		y += ty;
		int maxWidth = w;// is the buffer big enough?
		// The buffer holds at least 480 ints, and drawRGB reads w values from it, so it must never
		// be shorter than w.
		if (maxWidth < 480) {
			maxWidth = 480;
		}
		if ((alphaBuffer != null) && (maxWidth < alphaBuffer.length)) {
			// reuse the larger existing buffer
			maxWidth = alphaBuffer.length;
		}
		boolean setFailed = true;
		try {
			int rgb = argb + (alpha << 24);
			// More than two alpha levels means real blending; otherwise the opaque fill below is
			// used.
			if (Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2) {
				// Checking only element 0 is enough because the whole buffer is always filled with
				// one value.
				if (alphaBuffer == null
						|| alphaBuffer.length != maxWidth
						|| alphaBuffer[0] != rgb) {
					if (alphaBuffer == null || alphaBuffer.length != maxWidth) {
						// create new transparent buffer:
						if (alphaBuffer != null) {
							alphaBuffer = null;
						}
						alphaBuffer = new int[ maxWidth ];
					}
					int[] buffer = alphaBuffer;
					for (int i = 0;  i < buffer.length;  i++) {
						buffer[ i ] = rgb;
					}
				}
				// scan length 0 repeats the same row for every line
				g.drawRGB( alphaBuffer, 0, 0, x, y, w, h, true);
				setFailed = false;
			}
		} catch (Exception e) { }
		if (setFailed) {
			try {
				int savedColor = g.getColor();
				// This fill is opaque; the alpha value is ignored.
				g.setColor(argb);
				g.fillRect(x, y, w, h);
				g.setColor(savedColor);
			} catch (Exception e) {  }
		}
		// Every failure above is caught, so the translation is always restored here.
		g.translate( tx, ty );
	}

	static final int identity(int i) { return i; }
}
