/*
 * Drives the popup menu of one phone, started once for the class, by host key codes and checks the
 * menu state in Globals after each step. The tests share that phone and each continues from the
 * screen the previous one leaves, so their order matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Name order runs a_, b_ and c_ in turn; c_ must come last, as it ends the MIDlet the other tests
 * need.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PopupTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** Up/down move (held keys repeat), right opens the submenu, its check entry flips the slide mode. */
    @Test
    public void a_movesOpensSubmenuAndTogglesAnimation() throws Exception {
        Phone.key(-6);
        assertTrue(Globals.popupMenu.isOpen);
        assertSame(Globals.defaultMenuEntries, Globals.popupMenu.entries);
        // Held for a second, down repeats, so the cursor ends at index 3 rather than after a
        // single step.
        Phone.hold(-2, 1000);
        assertEquals(3, Globals.popupMenu.index);
        Phone.key(-1);
        Phone.key(-4);
        assertNotNull(Globals.popupMenu.child);
        // Fire on the check entry marks it and sets slide mode 2; a second fire sets it back to 0
        // while the submenu stays open.
        Phone.key(-5);
        assertTrue(Globals.popupMenu.getSelected().marked);
        assertEquals(2, Globals.animationMode);
        Phone.key(-5);
        assertEquals(0, Globals.animationMode);
        // Left closes the submenu first; only the next left closes the popup itself.
        Phone.key(-3);
        assertNull(Globals.popupMenu.child);
        assertTrue(Globals.popupMenu.isOpen);
        Phone.key(-3);
        assertFalse(Globals.popupMenu.isOpen);
    }

    /** The entries follow the selection, and the "into" entries act on it. */
    @Test
    public void b_entriesFollowTheSelectionAndAct() throws Exception {
        Phone.open(Phone.RINGTONES);
        Phone.key(-6);
        assertSame(Globals.topListEntries, Globals.popupMenu.entries);
        Phone.key(-3);
        // Row 3 holds the Morning Bell entry, whose name the dialog opened by the first popup
        // entry then shows.
        Phone.select(3);
        Phone.key(-6);
        assertSame(Globals.ringtoneItemEntries, Globals.popupMenu.entries);
        Phone.key(-5);
        assertTrue(Phone.dialogText().contains("Morning Bell"));
        Phone.key(-7);

        Phone.open("Classics");
        Phone.waitFor(() -> Phone.labels().contains("1\u3001Piano"));
        Phone.key(-6);
        assertSame(Globals.subListEntries, Globals.popupMenu.entries);
        Phone.key(-5);
        Phone.waitFor(() -> Phone.labels().contains("1\u3001Night Study"));
        Phone.key(-6);
        assertSame(Globals.ringtoneSubItemEntries, Globals.popupMenu.entries);
        // The fifth entry of this popup opens the download list; back closes it again.
        Phone.keys(-2, 4);
        Phone.key(-5);
        assertTrue(Phone.browser.isDownloadListShown());
        Phone.key(-7);
        Phone.waitFor(() -> !Phone.browser.isDownloadListShown());
    }

    @Test
    public void c_exitEndsTheMidlet() throws Exception {
        Phone.key(-6);
        // Pressing down one time fewer than there are entries lands on the last entry, which is
        // exit.
        Phone.keys(-2, Globals.popupMenu.entries.size() - 1);
        Phone.key(-5);
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Midlet));
    }
}
