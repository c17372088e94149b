import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageDrawer {

    /**
     * Draws the width x height region at srcX, srcY of the image at x, y, inside the clip rectangle,
     * then restores the clip.
     */
    static void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height,
                           int clipX, int clipY, int clipWidth, int clipHeight) {
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    /** A filled triangle size wide, pointing up or down. */
    static void drawArrow(Graphics g, int x, int y, int size, int color, boolean up) {
        g.setColor(color);
        int half = size / 2;
        if (up) {
            g.fillTriangle(x + half, y, x, y + half, x + size, y + half);
        } else {
            g.fillTriangle(x, y, x + size, y, x + half, y + half);
        }
    }
}
