/*
 * Keeps a Vector of MenuItem rows, a cursor index and the index of the first row shown. The
 * movement methods change only the cursor; paint works out the scroll offset from the cursor and
 * the number of rows that fit, so the cursor row is visible after each paint. paint and the copy
 * constructor hold lock while reading items, but add and clear take no lock themselves.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scrolling list of MenuItems with a cursor.
 */
public final class MenuView {

    public Vector items = new Vector();
    public final Object lock = new Object();

    private int height;
    private int rowHeight;
    private int font;
    private int indent;
    private int gap;
    private int selected;
    /** First row shown. */
    private int top;

    public MenuView(int height, int rowHeight, int font) {
        this.height = height;
        this.rowHeight = rowHeight;
        this.font = font;
    }

    /** A copy of the rows and cursor, for the outgoing side of a slide. */
    public MenuView(MenuView other) {
        // Takes the same row geometry and spacing, so both sides of a slide line up.
        this(other.height, other.rowHeight, other.font);
        this.setSpacing(other.indent, other.gap);
        synchronized (other.lock) {
            for (int i = 0; i < other.items.size(); i++) {
                // Only the Vector is new; the rows are the same MenuItem objects, so the copy
                // keeps the old rows while the original is cleared and refilled.
                this.items.addElement(other.items.elementAt(i));
            }
        }
        this.selected = other.selected;
        this.top = other.top;
    }

    public void setSpacing(int indent, int gap) {
        this.indent = indent;
        this.gap = gap;
    }

    /**
     * Resets the cursor and the first shown row, so a shorter new list never starts with the
     * cursor past its end.
     */
    public void clear() {
        this.items.removeAllElements();
        this.selected = 0;
        this.top = 0;
    }

    public void add(MenuItem item) {
        this.items.addElement(item);
    }

    /**
     * An out-of-range index is ignored, leaving the cursor where it was.
     */
    public void select(int index) {
        if (index >= 0 && index < this.items.size()) {
            this.selected = index;
        }
    }

    public int getSelectedIndex() {
        return this.selected;
    }

    /**
     * Null for an empty list; otherwise this relies on the cursor being within the rows, which
     * clear and the bounds of the move methods keep.
     */
    public MenuItem getSelected() {
        if (this.items.size() == 0) {
            return null;
        }
        return (MenuItem) this.items.elementAt(this.selected);
    }

    public void moveUp() {
        if (this.selected > 0) {
            this.selected--;
        }
    }

    public void moveDown() {
        if (this.selected < this.items.size() - 1) {
            this.selected++;
        }
    }

    /** Draws the rows that fit, scrolled so the cursor shows. */
    public void paint(Graphics g, int x, int y, int width, int height, boolean full, Image background) {
        synchronized (this.lock) {
            // For example, a height of 100 and a rowHeight of 22 give 4 rows; the value is at
            // least 1, so the cursor row shows even when the area is shorter than a row.
            int rows = Math.max(1, height / this.rowHeight);
            if (this.selected < this.top) {
                this.top = this.selected;
            } else if (this.selected >= this.top + rows) {
                this.top = this.selected - rows + 1;
            }
            Font rowFont = AppResources.fonts[this.font];
            g.setFont(rowFont);
            int end = Math.min(this.items.size(), this.top + rows);
            for (int i = this.top; i < end; i++) {
                MenuItem item = (MenuItem) this.items.elementAt(i);
                int rowY = y + (i - this.top) * this.rowHeight;
                ItemIcon icon = item.icon;
                if (i == this.selected) {
                    g.setColor(0x4070C0);
                    g.fillRect(x, rowY, width, this.rowHeight - 1);
                    // The highlighted row swaps in selectedIcon; if that is null, no icon is drawn
                    // and the text starts at the indent.
                    icon = item.selectedIcon;
                }
                int textX = x + this.indent;
                if (icon != null) {
                    g.drawImage(icon.image, textX, rowY + this.rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                    // Moves the text right by the icon's width plus the gap.
                    textX += icon.image.getWidth() + this.gap;
                }
                int textY = rowY + (this.rowHeight - rowFont.getHeight()) / 2;
                g.setColor(0xFFFFFF);
                g.drawString(item.label, textX, textY, Graphics.TOP | Graphics.LEFT);
                if (item.caption != null) {
                    // Right-aligned at the same indent from the right edge as the label's from the
                    // left.
                    g.drawString(item.caption, x + width - this.indent, textY, Graphics.TOP | Graphics.RIGHT);
                }
            }
        }
    }
}
