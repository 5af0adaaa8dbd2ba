package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

// Stand-in for the Nokia UI API's DirectGraphics. MIDP's Graphics has no alpha for fills, so the colour is
// set without it: AlphaCanvas.supportsAlpha() then finds no blending and draws its ARGB buffer instead.
public class DirectGraphics {
	private final Graphics graphics;

	DirectGraphics(Graphics g) {
		graphics = g;
	}

	public void setARGBColor(int argb) {
		graphics.setColor(argb & 0xFFFFFF);
	}
}
