/**
 * A frame: a filled box with a border.
 */
public final class DialogPanel {
    public int width;
    public int height;
    public int color;

    public DialogPanel(int width, int height, int color) {
        this.width = width;
        this.height = height;
        this.color = color;
    }
}
