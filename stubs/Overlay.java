import javax.microedition.lcdui.Graphics;

// Stand-in for the billing / trial module that the game hands its screen to. It is not rebuilt: it answers
// UNPAID. The trial stays on unless a test's own call sets `paid`; buying (menu item 290) ends unpaid, and the
// next update() sends the game back to the main menu. It shows nothing and takes no key.
public final class Overlay {
	static boolean paid;
	private static boolean purchaseEnded;

	static void init(LizardCanvas canvas, BitmapFont font) {
	}

	static boolean checkActive(boolean active) {
		return !paid;
	}

	static boolean shouldExit() {
		return false;
	}

	// the MIDlet's MIDlet-Info-URL property
	static String getInfo() {
		return NET_Lizard.instance.getAppProperty("MIDlet-Info-URL");
	}

	static void activate() {
		purchaseEnded = true;
	}

	// true once after a purchase ended: the game goes back to the main menu
	static boolean update(boolean inMenu) {
		boolean ended = purchaseEnded;
		purchaseEnded = false;
		return ended;
	}

	static boolean isShowing() {
		return false;
	}

	static boolean process() {
		return false;
	}

	static boolean paint(Graphics g) {
		return false;
	}

	static boolean handleKey(int keyCode) {
		return false;
	}

	static boolean isKeyBlocked() {
		return false;
	}
}
