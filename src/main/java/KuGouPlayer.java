import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: it runs the browser's frames, paints the screen and hands on the keys.
 */
public final class KuGouPlayer extends Canvas implements Runnable {

    static KuGouPlayer canvas;

    RingtoneBrowser browser;
    /** The global message box, over everything else; null when none is shown. */
    private DialogBox message;

    public KuGouPlayer(Midlet midlet) {
        canvas = this;
        this.setFullScreenMode(true);
        Globals.screenWidth = this.getWidth();
        Globals.screenHeight = this.getHeight();
        try {
            AppResources.load(Globals.screenWidth, Globals.screenHeight);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        Globals.popupMenu = new PopupMenu();
        Globals.dialogHost = this;
        this.browser = new RingtoneBrowser(midlet);

        // The two feed downloads, beside the frames.
        new Thread() {
            public void run() {
                KuGouPlayer.this.browser.init();
            }
        }.start();
        new Thread(this).start();
    }

    protected void showNotify() {
        this.browser.onShow();
    }

    /** The frame thread: about 20 frames a second. */
    public void run() {
        for (; ; ) {
            this.browser.tick();
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                // next frame
            }
        }
    }

    protected void paint(Graphics g) {
        int width = Globals.screenWidth;
        int height = Globals.screenHeight;
        boolean overlay = Globals.popupMenu.isOpen;
        this.browser.paintBackground(g, overlay);
        if (this.browser.getMenu() != null) {
            this.browser.paintContent(g, overlay);
        }

        g.setClip(0, 0, width, height);
        PaintUtil.drawFrame(AppResources.titleBarFrame, 0, 0, g);
        this.browser.paintTitle(g);
        g.setClip(0, 0, width, height);
        if (overlay) {
            Globals.popupMenu.paint(g);
        }

        // Soft-key bar: the labels of the keys that act in the browser's state.
        String left = null;
        String right = null;
        if (this.message != null || this.browser.isDialogShown() || this.browser.isBusy()) {
            // the dialog shows its own keys; a dialog-started request takes none
        } else if (this.browser.hasError()) {
            left = "\u041e\u041a";
        } else if (this.browser.isDownloadListShown()) {
            left = "\u0412\u044b\u0431\u043e\u0440";
            right = "\u041d\u0430\u0437\u0430\u0434";
        } else if (overlay) {
            left = "\u0412\u044b\u0431\u043e\u0440";
        } else if (this.browser.isIdle()) {
            left = "\u041c\u0435\u043d\u044e";
            right = "\u041d\u0430\u0437\u0430\u0434";
        } else {
            right = "\u041e\u0442\u043c\u0435\u043d\u0430";
        }
        int barY = height - AppResources.softBarFrame.height;
        PaintUtil.drawFrame(AppResources.softBarFrame, 0, barY, g);
        g.setFont(AppResources.fonts[26]);
        g.setColor(0xFFFFFF);
        int textY = barY + (AppResources.softBarFrame.height - AppResources.fontHeights[26]) / 2;
        if (left != null) {
            g.drawString(left, 4, textY, Graphics.TOP | Graphics.LEFT);
        }
        if (right != null) {
            g.drawString(right, width - 4, textY, Graphics.TOP | Graphics.RIGHT);
        }

        if (this.message != null) {
            this.message.paint(g, AppResources.panelLayout[3], AppResources.panelLayout[4],
                    AppResources.panelFrame.width, AppResources.panelFrame.height);
        }
    }

    protected void keyPressed(int keyCode) {
        if (this.message != null) {
            if (keyCode == -5 || keyCode == -6) {
                this.message = null;
            } else if (keyCode == -1) {
                this.message.scrollUp();
            } else if (keyCode == -2) {
                this.message.scrollDown();
            }
            return;
        }
        this.browser.onKeyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        this.browser.onKeyReleased();
    }

    /** Called before the popup opens: it starts on its first entry with no submenu open. */
    void prepareMenu() {
        Globals.popupMenu.index = 0;
        Globals.popupMenu.child = null;
    }

    /** Shows the global message box until fire or the left soft key closes it. */
    void show(DialogBox box) {
        this.message = box;
    }
}
