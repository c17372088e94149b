import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the browser's canvas.
 */
public final class Midlet extends MIDlet {

    private KuGouPlayer player;

    protected void startApp() {
        if (this.player == null) {
            this.player = new KuGouPlayer(this);
        }
        Display.getDisplay(this).setCurrent(this.player);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
