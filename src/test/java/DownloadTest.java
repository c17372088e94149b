/*
 * Checks the browser's download list: adding free and priced melodies from lists, editing the list
 * in its sliding view, and running the queue, which saves a finished file and stops at one that
 * fails. Message boxes are read from the canvas's message field, which is null once the box is
 * dismissed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class DownloadTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtRoot();
    }

    static Object message() throws Exception {
        return Phone.field(KuGouPlayer.canvas, "message");
    }

    static String title(Vector tracks, int row) {
        return ((Track) tracks.elementAt(row)).title;
    }

    @Test
    public void queuesDownloadsAndStopsOnFailure() throws Exception {
        // The playlist's live vector, read again after each action.
        Vector tracks = RingtoneBrowser.getPlaylist(Phone.browser).tracks;
        Phone.open("Free Song A");
        assertEquals("\u514d\u8d39\u94c3\u58f0\u300cFree Song A\u300d\u5df2\u88ab\u6dfb\u52a0\u5230\u4e0b\u8f7d\u5217\u8868",
                Phone.field(message(), "text"));
        Phone.key(-5);
        assertNull(message());
        // A second fire shows no message, and the count stays at one.
        Phone.key(-5);
        assertNull(message());
        assertEquals(1, tracks.size());

        Phone.open("New melodies");
        Phone.waitFor(() -> Phone.labels().contains("3\u3001Free Song C"));
        Phone.open("Free Song C");
        Phone.key(-5);
        Phone.open("Paid Song");
        Phone.key(-5);
        Phone.open("Free Song C");
        // Firing Free Song C a second time does not add it again, so there are three tracks.
        assertEquals(3, tracks.size());

        // The list slides in; down moves and scrolls, another row's left key removes it.
        Phone.command(4);
        assertTrue(Phone.browser.isDownloadListShown());
        // Two down presses select row 2 and scroll the view by one row.
        Phone.keys(-2, 2);
        assertEquals(2, Phone.field(Phone.browser, "selectedIndex"));
        assertEquals(1, Phone.field(Phone.browser, "scrollIndex"));
        // Up moves to row 1, Free Song C, and the left soft key removes it, leaving Free Song A
        // and Paid Song.
        Phone.key(-1);
        Phone.key(-6);
        assertEquals(2, tracks.size());
        assertEquals("Paid Song", title(tracks, 1));

        // Row 0 starts the queue: its progress rises, it is saved and leaves; the priced one fails.
        Phone.key(-6);
        // Progress must be seen strictly between 0 and 100 at least once.
        Phone.waitFor(() -> ((Track) tracks.elementAt(0)).progress > 0);
        assertTrue(((Track) tracks.elementAt(0)).progress < 100);
        Phone.waitFor(() -> tracks.size() == 1);
        // The saved file must match the server's bytes exactly.
        assertArrayEquals(RingFeedServer.bytes("m2", 131072), Files.readAllBytes(Phone.file("m2.mp3").toPath()));
        // The queue stops after the priced track fails; that track stays and no file is written
        // for it.
        Phone.waitFor(() -> !RingtoneBrowser.getPlaylist(Phone.browser).startRequested);
        assertEquals("Paid Song", title(tracks, 0));
        assertFalse(Phone.file("mn2.mp3").exists());

        // The right soft key slides the list away.
        Phone.key(-7);
        Phone.waitFor(() -> !Phone.browser.isDownloadListShown());
    }
}
