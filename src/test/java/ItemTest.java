/*
 * Tests actions on single root entries: ordering ringtones, downloading and saving melodies,
 * adding a direct melody after its price, server error texts, dialog scrolling, and request
 * cancellation, timeout and failure. After each test any open dialog is closed, so the next test
 * starts without one. Dialog fields are read by reflection through Phone.field. The cancellation
 * test stops the feed server, holds its port with a silent socket and restarts the server in
 * finally.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ItemTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtRoot();
    }

    @After
    public void closeDialog() throws Exception {
        if (Phone.browser.isDialogShown()) {
            // A message (mode 2) closes with fire, the others with the right soft key.
            Phone.key((Integer) Phone.field(Phone.browser, "dialogMode") == 2 ? -5 : -7);
        }
    }

    static Object dialog(String name) throws Exception {
        // Reads a field of the browser's current dialog object.
        return Phone.field(Phone.field(Phone.browser, "dialog"), name);
    }

    /** Fires on the root entry, confirms its dialog and returns the answer's text. */
    static String confirm(String entry) throws Exception {
        Phone.open(entry);
        Phone.dialogText();
        Phone.key(-5);
        return Phone.dialogText();
    }

    @Test
    public void ordersARingtone() throws Exception {
        Phone.open("Morning Bell");
        String text = Phone.dialogText();
        // The order dialog shows the song, the singer and the validity date.
        assertTrue(text, text.contains("Morning Bell") && text.contains("Anna Lee") && text.contains("2027-06-30"));
        // The dialog offers a left key for ordering.
        assertEquals("\u8ba2\u8d2d", dialog("leftKey"));
        Phone.key(-7);
        // The right soft key closes it without ordering.
        assertFalse(Phone.browser.isDialogShown());

        assertEquals("\u300cMorning Bell\u300d\u8ba2\u8d2d\u6210\u529f", confirm("Morning Bell"));
        // Fire dismisses the answer before the next entry is opened.
        Phone.key(-5);
        // Billing is not rebuilt: a priced ringtone is answered unpaid.
        assertEquals("\u672a\u4ed8\u8d39\uff0c\u8ba2\u8d2d\u672a\u6210\u529f", confirm("City Lights"));
    }

    @Test
    public void downloadsAndSavesAMelody() throws Exception {
        assertEquals("\u4e0b\u8f7d\u5b8c\u6210\uff0c\u662f\u5426\u4fdd\u5b58\uff1f", confirm("Spring Rain"));
        // The save question uses mode 1, so fire confirms it rather than just dismissing it.
        assertEquals(1, Phone.field(Phone.browser, "dialogMode"));
        Phone.key(-5);
        assertEquals("\u4fdd\u5b58\u6210\u529f", Phone.dialogText());
        // The file is named after the song and must hold the server's bytes.
        assertArrayEquals(RingFeedServer.bytes("m1", 20000), Files.readAllBytes(Phone.file("Spring Rain.mp3").toPath()));
        Phone.key(-5);
        // This download fails and is answered with the failure text.
        assertEquals("\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", confirm("Summer Night"));
    }

    @Test
    public void addsADirectMelodyAfterItsPrice() throws Exception {
        // The two answers differ only in the ending that RetryTask chooses from the playlist's add
        // result.
        assertEquals("\u300cDirect Free\u300d\u5df2\u88ab\u6dfb\u52a0\u5230\u4e0b\u8f7d\u5217\u8868", confirm("Direct Free"));
        Phone.key(-5);
        assertEquals("\u300cDirect Free\u300d\u5df2\u5728\u4e0b\u8f7d\u5217\u8868\u4e2d", confirm("Direct Free"));
        Phone.key(-5);
        // Row 0 holds the direct entry, with the URL from its price document.
        Track track = (Track) RingtoneBrowser.getPlaylist(Phone.browser).tracks.elementAt(0);
        assertEquals("http://m.ringfeed.example/files/m3.mp3", track.url);

        // An entry the server no longer prices: status 1, the failure text and only the back key.
        byte[] original = Files.readAllBytes(Phone.catalog.toPath());
        Files.write(Phone.catalog.toPath(), new String(original, "UTF-8").replace("m3|", "gone|").getBytes("UTF-8"));
        try {
            Phone.open("Direct Free");
            assertEquals("\u8ba2\u8d2d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", Phone.dialogText());
            assertNull(dialog("leftKey"));
        } finally {
            Files.write(Phone.catalog.toPath(), original);
        }
    }

    @Test
    public void showsTheServersErrorMessage() throws Exception {
        Phone.open("Old Tape");
        // The server's own message is shown instead of an order dialog, and it has no left key.
        assertEquals("\u8be5\u6b4c\u66f2\u4e0d\u652f\u6301\u6b64\u4e1a\u52a1", Phone.dialogText());
        assertNull(dialog("leftKey"));
    }

    @Test
    public void scrollsALongDialog() throws Exception {
        Phone.open("Morning Bell");
        Phone.dialogText();
        // Down scrolls the long dialog by one line, and up scrolls it back.
        Phone.key(-2);
        assertEquals(1, dialog("line"));
        Phone.key(-1);
        assertEquals(0, dialog("line"));
    }

    /** Cancel, the 30-second limit, and a server that is not there. */
    @Test
    public void cancelsTimesOutAndFails() throws Exception {
        Phone.server.stop(0);
        try {
            // The silent socket keeps each request pending until it is cancelled or the limit runs
            // out.
            try (ServerSocket silent = new ServerSocket(Phone.port)) {
                Phone.open("Morning Bell");
                assertFalse(Phone.browser.isIdle());
                Phone.key(-7);
                // The back key cancels at once.
                assertTrue(Phone.browser.isIdle());

                Phone.open("Morning Bell");
                // After 27 seconds the 30-second limit has not yet fired; waitFor then sees it
                // fire.
                Thread.sleep(27000);
                assertFalse(Phone.browser.hasError());
                Phone.waitFor(() -> Phone.browser.hasError());
                // The left soft key clears the error box.
                Phone.key(-6);
                assertTrue(Phone.browser.isIdle());
            }
            // With the port closed, the failure must come well before the limit, within 5 seconds.
            long start = System.currentTimeMillis();
            Phone.open("Morning Bell");
            Phone.waitFor(() -> Phone.browser.hasError());
            assertTrue(System.currentTimeMillis() - start < 5000);
            Phone.key(-6);
            // Clearing the error leaves no dialog open.
            assertFalse(Phone.browser.isDialogShown());
        } finally {
            Phone.restartServer();
        }
    }
}
