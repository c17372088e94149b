import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Fonts, images and layout, loaded once from the screen size. The art is missing: every image is a
 * blank one-colour placeholder.
 */
public final class AppResources {

    static Font[] fonts = new Font[27];
    static int[] fontHeights = new int[27];

    static Image melodyIcon;
    static Image ringtoneIcon;
    static Image markIcon;
    static Image pageUpIcon;
    static Image pageDownIcon;
    static Image backIcon;
    static Image[] menuIcons = new Image[1];
    static Image scrollTrack;
    static Image scrollThumb;
    static Image backgroundImage;
    /** No corner art ships. */
    static Image cornerImage;

    /** [5] x, [6] y, [7] width, [8] height, [9] row height, [10] font. */
    static int[] listLayout = new int[11];
    /** [2] x. */
    static int[] scrollbarLayout = new int[3];
    /** [0] font, [3] x, [4] y, [6] title y. */
    static int[] panelLayout = new int[7];
    /** [3] x, [4] y, [5] title x, [6] title y. */
    static int[] statusLayout = new int[7];
    /** [2] x, [3] y, [4] width, [5] height. */
    static int[] bannerLayout = new int[6];

    static DialogPanel panelFrame;
    static DialogPanel softBarFrame;
    static DialogPanel titleBarFrame;
    static DialogPanel listFrame;

    static void load(int width, int height) throws IOException {
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            fontHeights[i] = fonts[i].getHeight();
        }
        int fontHeight = fontHeights[26];

        melodyIcon = Image.createImage("/melody.png");
        ringtoneIcon = Image.createImage("/ringtone.png");
        markIcon = Image.createImage("/mark.png");
        pageUpIcon = Image.createImage("/pageup.png");
        pageDownIcon = Image.createImage("/pagedown.png");
        backIcon = Image.createImage("/back.png");
        menuIcons[0] = Image.createImage("/menu.png");
        scrollTrack = Image.createImage("/scrolltrack.png");
        scrollThumb = Image.createImage("/scrollthumb.png");
        backgroundImage = Image.createImage("/background.png");

        int barHeight = fontHeight + 8;
        titleBarFrame = new DialogPanel(width, barHeight, 0x203050);
        softBarFrame = new DialogPanel(width, barHeight, 0x203050);

        listLayout[5] = 0;
        listLayout[6] = barHeight + 2;
        listLayout[7] = width - scrollTrack.getWidth() - 2;
        listLayout[8] = height - 2 * barHeight - 4;
        listLayout[9] = fontHeight + 6;
        listLayout[10] = 26;
        listFrame = new DialogPanel(width, listLayout[8], 0x000000);
        scrollbarLayout[2] = width - scrollTrack.getWidth();

        // The panel holds a title and two download rows of two lines each, or a dialog.
        panelFrame = new DialogPanel(width - 20, 4 * fontHeight + 70, 0x304878);
        panelLayout[0] = 26;
        panelLayout[3] = 10;
        panelLayout[4] = (height - panelFrame.height) / 2;
        panelLayout[6] = panelLayout[4] + fontHeight + 8;
        statusLayout[3] = panelLayout[3];
        statusLayout[4] = panelLayout[4];
        statusLayout[5] = width / 2;
        statusLayout[6] = panelLayout[6];
    }
}
