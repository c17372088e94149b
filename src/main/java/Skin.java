import javax.microedition.lcdui.Image;

/**
 * The installed skin. None is installed, so the background stays null and AppResources'
 * background is drawn instead.
 */
public final class Skin {
    public Image background;
}
