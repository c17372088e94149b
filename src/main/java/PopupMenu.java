/*
 * Menu levels form a chain of child links from the root, and that chain marks the open path; each
 * cursor move, selection and submenu step works on the deepest open level, found by walking the
 * chain. Opening a submenu resets its cursor, cuts its own child, and then links it under the
 * current level. Closing unlinks the last child, or hides the root when nothing is open. Painting
 * starts at the root just above the soft bar and recurses down the chain, drawing each level
 * beside the row that opened it. Activation passes the selected command's name and the command to
 * the listener.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The popup menu over the left soft key. A submenu is a PopupMenu of its own, opened beside the
 * entry that holds it.
 */
public final class PopupMenu {

    /**
     * Receives the selected command on activation.
     */
    public DataListener listener;
    public boolean isOpen;
    public Vector entries = new Vector();

    private Image icon;
    /** Cursor of this level. */
    int index;
    /** The open submenu, or null. */
    PopupMenu child;

    /**
     * Keeps the caller's vector itself, so later changes to that vector show in the menu; a null
     * icon paints rows without one.
     */
    public void setEntries(Vector entries, Image icon) {
        this.entries = entries;
        this.icon = icon;
    }

    public void setVisible(boolean visible) {
        this.isOpen = visible;
        // Raises the shared repaint flag so the next paint pass shows or hides the popup.
        Globals.needsRepaint = true;
    }

    /** The deepest open level. */
    private PopupMenu current() {
        PopupMenu level = this;
        while (level.child != null) {
            level = level.child;
        }
        return level;
    }

    public void moveUp() {
        PopupMenu level = this.current();
        // Stops at the first row; there is no wrap-around.
        if (level.index > 0) {
            level.index--;
        }
    }

    public void moveDown() {
        PopupMenu level = this.current();
        // Stops at the last row; on an empty level size() - 1 is -1, so the index stays put.
        if (level.index < level.entries.size() - 1) {
            level.index++;
        }
    }

    public MenuCommand getSelected() {
        PopupMenu level = this.current();
        // elementAt throws ArrayIndexOutOfBoundsException when the deepest level has no entries.
        return (MenuCommand) level.entries.elementAt(level.index);
    }

    /** Opens the submenu of the selected entry; false when it has none. */
    public boolean openSubmenu() {
        PopupMenu level = this.current();
        // submenu.entries is read here and in paint without a null check, so each entry is
        // expected to carry a submenu object, empty when it has no children.
        PopupMenu submenu = this.getSelected().submenu;
        if (submenu.entries.size() == 0) {
            return false;
        }
        // Reset so a reopened submenu starts at its first row and shows no open level left from an
        // earlier visit.
        submenu.index = 0;
        submenu.child = null;
        // Linking under the deepest level, not under this, keeps the open path a single chain.
        level.child = submenu;
        return true;
    }

    /** Closes the open submenu, or the popup itself when none is open. */
    public void closeSubmenu() {
        if (this.child == null) {
            this.setVisible(false);
            return;
        }
        PopupMenu parent = this;
        // Stops at the parent of the deepest level: with root, A and B open, root.child.child is
        // B, so parent moves to A; A.child.child is null, so the loop ends and cutting A.child
        // closes only B.
        while (parent.child.child != null) {
            parent = parent.child;
        }
        parent.child = null;
    }

    public void activateSelected() {
        MenuCommand command = this.getSelected();
        // The popup is not closed here.
        this.listener.onCommand(command.name, command);
    }

    public void paint(Graphics g) {
        // Resets any clip left from earlier drawing so the popup can draw over the whole screen.
        g.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
        // The root level's bottom edge sits on the top of the soft bar frame.
        this.paint(g, 0, Globals.screenHeight - AppResources.softBarFrame.height);
    }

    /** Draws this level with its bottom edge at bottom, and its open submenu beside it. */
    private void paint(Graphics g, int x, int bottom) {
        Font font = AppResources.fonts[26];
        int rowHeight = AppResources.fontHeights[26] + 4;
        int width = Globals.screenWidth / 2;
        // Levels grow upward from bottom: with 3 entries and a row height of 20, y is bottom - 60.
        int y = bottom - this.entries.size() * rowHeight;
        g.setFont(font);
        g.setColor(0x203050);
        g.fillRect(x, y, width, bottom - y);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, width - 1, bottom - y - 1);
        for (int i = 0; i < this.entries.size(); i++) {
            MenuCommand command = (MenuCommand) this.entries.elementAt(i);
            int rowY = y + i * rowHeight;
            // The highlight is inset by one pixel so the border stays visible.
            if (i == this.index) {
                g.setColor(0x4070C0);
                g.fillRect(x + 1, rowY + 1, width - 2, rowHeight - 1);
            }
            int textX = x + 4;
            // A set icon is centred vertically in the row and pushes the text right by its width
            // plus 4.
            if (this.icon != null) {
                g.drawImage(this.icon, textX, rowY + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                textX += this.icon.getWidth() + 4;
            }
            g.setColor(0xFFFFFF);
            g.drawString(command.label, textX, rowY + 2, Graphics.TOP | Graphics.LEFT);
            // A mark takes precedence over the submenu arrow, so a row shows at most one of them.
            if (command.marked) {
                g.drawString("\u221a", x + width - 4, rowY + 2, Graphics.TOP | Graphics.RIGHT);
            } else if (command.submenu.entries.size() > 0) {
                g.drawString(">", x + width - 4, rowY + 2, Graphics.TOP | Graphics.RIGHT);
            }
        }
        if (this.child != null) {
            // The child is drawn a third of the way across this level, with its bottom at the
            // bottom edge of the selected row: index 1 and a row height of 20 give y + 40, so the
            // child rises above that row.
            this.child.paint(g, x + width / 3, y + (this.index + 1) * rowHeight);
        }
    }
}
