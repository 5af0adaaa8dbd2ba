import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the image loader and the game canvas, and shows it.
public class NET_Lizard extends MIDlet {
    public static NET_Lizard instance;
    static LizardCanvas canvas;

    protected void startApp() {
        if (instance == this) {
            return;    // resumed after a pause: the game is already running
        }
        instance = this;
        ImageLoader.create();
        canvas = new LizardCanvas();
        canvas.show();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void quit() {
        instance.notifyDestroyed();
    }
}
