import javax.microedition.lcdui.Image;

/**
 * The icon of a menu row.
 */
public final class ItemIcon {
    public Image image;

    public ItemIcon(Image image) {
        this.image = image;
    }
}
