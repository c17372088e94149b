import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PaintUtil {

    /** Fills the frame and draws its border. */
    static void drawFrame(DialogPanel frame, int x, int y, Graphics g) {
        g.setColor(frame.color);
        g.fillRect(x, y, frame.width, frame.height);
        g.setColor(0xA0B0D0);
        g.drawRect(x, y, frame.width - 1, frame.height - 1);
    }

    /** The track tiled down height, and the thumb placed by index among count. */
    static void drawScrollBar(Graphics g, int x, int y, Image track, int height, Image thumb, int index, int count) {
        for (int trackY = 0; trackY < height; trackY += track.getHeight()) {
            g.drawImage(track, x, y + trackY, Graphics.TOP | Graphics.LEFT);
        }
        int range = height - thumb.getHeight();
        int thumbY = count > 1 ? range * index / (count - 1) : 0;
        g.drawImage(thumb, x, y + thumbY, Graphics.TOP | Graphics.LEFT);
    }
}
