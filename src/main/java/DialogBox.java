import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A message box: title, text wrapped to its width and scrolled by line, and the labels of its two
 * keys at its bottom corners.
 */
public final class DialogBox {

    private String title;
    private String text;
    private String leftKey;
    private String rightKey;
    private int font;
    /** First text line shown. */
    private int line;
    /** The wrapped lines and how many fit, from the last paint. */
    private Vector lines;
    private int rows;

    public DialogBox(String title, String text, String leftKey, String rightKey, int font) {
        this.title = title;
        this.text = text;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        this.font = font;
    }

    /** Shows a message from a task in the browser's dialog, and ends the task's job. */
    static void open(RingtoneBrowser browser, int mode, String text, String rightKey) {
        RingtoneBrowser.setDialog(browser,
                new DialogBox("\u0414\u043e\u0441\u0442\u0443\u043f", text, "\u786e\u5b9a", rightKey, 26));
        RingtoneBrowser.setDialogMode(browser, mode);
        RingtoneBrowser.setDialogShown(browser, true);
        RingtoneBrowser.resetRequestState(browser, RingtoneBrowser.STATE_IDLE);
        Globals.needsRepaint = true;
    }

    public void paint(Graphics g, int x, int y, int width, int height) {
        Font f = AppResources.fonts[this.font];
        int lineHeight = f.getHeight();
        g.setFont(f);
        g.setColor(AppResources.panelFrame.color);
        g.fillRect(x, y, width, height);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, width - 1, height - 1);
        g.drawString(this.title, x + width / 2, y + 4, Graphics.HCENTER | Graphics.TOP);

        if (this.lines == null) {
            this.lines = wrap(this.text, f, width - 12);
        }
        this.rows = Math.max(1, (height - 2 * lineHeight - 12) / lineHeight);
        int end = Math.min(this.lines.size(), this.line + this.rows);
        for (int i = this.line; i < end; i++) {
            g.drawString((String) this.lines.elementAt(i), x + 6,
                    y + 8 + lineHeight * (1 + i - this.line), Graphics.TOP | Graphics.LEFT);
        }

        int keyY = y + height - 3;
        if (this.leftKey != null) {
            g.drawString(this.leftKey, x + 6, keyY, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (this.rightKey != null) {
            g.drawString(this.rightKey, x + width - 6, keyY, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public void scrollUp() {
        if (this.line > 0) {
            this.line--;
        }
    }

    public void scrollDown() {
        if (this.lines != null && this.line + this.rows < this.lines.size()) {
            this.line++;
        }
    }

    /** Breaks the text at its newlines and wherever a line would pass the width. */
    private static Vector wrap(String text, Font f, int width) {
        Vector result = new Vector();
        StringBuffer current = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                result.addElement(current.toString());
                current.setLength(0);
                continue;
            }
            if (current.length() > 0 && f.stringWidth(current.toString() + c) > width) {
                result.addElement(current.toString());
                current.setLength(0);
            }
            current.append(c);
        }
        result.addElement(current.toString());
        return result;
    }
}
