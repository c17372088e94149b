/*
 * Drives the running browser through the Phone helper against the test feed server and checks
 * lists by their row labels. The phone starts once at the root, and each test returns home first,
 * so every test begins at the root list. Several tests stop the server, sometimes holding its port
 * with a socket that never answers, to check cache reads and cancellation; they restart it in
 * finally so later tests find it running. One test rewrites the catalogue the feed serves and
 * restores the original bytes afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BrowseTest {

    /**
     * Expected ringtone root: a home row, then six numbered entries.
     */
    static final List<String> RING_ROOT = Arrays.asList(Phone.HOME, "1\u3001Pop hits", "2\u3001Classics",
            "3\u3001Morning Bell", "4\u3001City Lights", "5\u3001Old Tape", "6\u3001Blue River");
    /**
     * Expected Classics list: an up row, two entries and a ring-start row at the end.
     */
    static final List<String> CLASSICS = Arrays.asList(Phone.UP, "1\u3001Piano", "2\u3001Spring Waltz", Phone.RING_START);

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtRoot();
    }

    @Before
    public void root() throws Exception {
        Phone.home();
    }

    @Test
    public void opensListsFoldersAndGoesBack() throws Exception {
        Phone.open(Phone.RINGTONES);
        assertEquals(RING_ROOT, Phone.labels());
        Phone.open("Classics");
        Phone.waitFor(() -> Phone.labels().equals(CLASSICS));
        // The downloaded list is written to a cache file named after its folder id.
        assertTrue(Phone.file("rclassic.xml").exists());
        // The right soft key (-7) goes back to the parent list, and the selection returns to the
        // folder that was opened.
        Phone.key(-7);
        assertEquals(RING_ROOT, Phone.labels());
        assertEquals("2\u3001Classics", Phone.selected());

        // The second visit comes from the cache.
        Phone.server.stop(0);
        try {
            Phone.open("Classics");
            assertEquals(CLASSICS, Phone.labels());
            // The up row goes back just as the key does, and it restores the selection too.
            Phone.open(Phone.UP);
            assertEquals("2\u3001Classics", Phone.selected());
            Phone.open("Classics");
            // The ring-start row jumps straight to the ringtone root.
            Phone.open(Phone.RING_START);
            assertEquals(RING_ROOT, Phone.labels());
            Phone.open(Phone.HOME);
            // The home list has 12 rows.
            assertEquals(12, Phone.labels().size());
        } finally {
            // In finally, so a failed assertion cannot leave later tests without a server.
            Phone.restartServer();
        }

        // Back to a list whose cache file is gone downloads that list again.
        Phone.open(Phone.RINGTONES);
        Phone.open("Classics");
        assertTrue(Phone.file("0.xml").delete());
        Phone.key(-7);
        // waitFor is needed because the parent list now arrives over the network.
        Phone.waitFor(() -> Phone.labels().equals(RING_ROOT));
        assertTrue(Phone.file("0.xml").exists());
    }

    @Test
    public void pagesTwentyEntriesAtATime() throws Exception {
        Phone.open(Phone.RINGTONES);
        Phone.open("Pop hits");
        // 23 rows: the up row, the 20 entries of the first page, then the page-down and ring-start
        // rows.
        Phone.waitFor(() -> Phone.labels().size() == 23);
        assertEquals(Phone.UP, Phone.labels().get(0));
        assertEquals("20\u3001Pop Song 20", Phone.labels().get(20));
        assertEquals(Arrays.asList(Phone.PAGE_DOWN, Phone.RING_START), Phone.labels().subList(21, 23));
        Phone.open(Phone.PAGE_DOWN);
        // On a later page the first row is page-up instead of the up row.
        assertEquals(Arrays.asList(Phone.PAGE_UP, "21\u3001Pop Song 21"), Phone.labels().subList(0, 2));
        assertEquals("40\u3001Pop Song 40", Phone.labels().get(20));
        // Command 1 leads to the third page here: 45 entries leave rows 41 to 45 and no page-down
        // row.
        Phone.command(1);
        assertEquals(Arrays.asList(Phone.PAGE_UP, "41\u3001Pop Song 41", "42\u3001Pop Song 42", "43\u3001Pop Song 43",
                "44\u3001Pop Song 44", "45\u3001Pop Song 45", Phone.RING_START), Phone.labels());
        // Command 2 leads back to the second page.
        Phone.command(2);
        assertEquals("21\u3001Pop Song 21", Phone.labels().get(1));
        // Page-up from the second page returns to the first, where the up row is back at the top.
        Phone.open(Phone.PAGE_UP);
        assertEquals("1\u3001Pop Song 1", Phone.labels().get(1));
        assertEquals(Phone.UP, Phone.labels().get(0));
    }

    @Test
    public void reloadKeepsAnUnchangedListAndShowsANewVersion() throws Exception {
        // Kept so the catalogue can be restored in finally, because other tests rely on the
        // original entries.
        byte[] original = Files.readAllBytes(Phone.catalog.toPath());
        Phone.open(Phone.RINGTONES);
        Phone.open("Classics");
        Phone.waitFor(() -> Phone.labels().equals(CLASSICS));
        // Command 3 reloads the current list; with an unchanged version the labels stay the same
        // and no error appears.
        Phone.command(3);
        Phone.waitFor(() -> Phone.browser.isIdle());
        assertFalse(Phone.browser.hasError());
        assertEquals(CLASSICS, Phone.labels());

        // Raising the catalogue version and adding one Classics row makes the next reload return a
        // changed list.
        String catalog = new String(original, "UTF-8").replace("version|1", "version|2")
                + "rc2|rclassic|ring|Moon Song|Orchestra|0|0|0\n";
        Files.write(Phone.catalog.toPath(), catalog.getBytes("UTF-8"));
        try {
            Phone.command(3);
            Phone.waitFor(() -> Phone.labels().contains("3\u3001Moon Song"));
        } finally {
            Files.write(Phone.catalog.toPath(), original);
        }
        // Reloading the restored catalogue puts the cached list back for the other tests.
        Phone.command(3);
        Phone.waitFor(() -> Phone.labels().equals(CLASSICS));
    }

    @Test
    public void cancelsADownloadAndShowsAFailedOne() throws Exception {
        Phone.open(Phone.RINGTONES);
        Phone.open("Classics");
        Phone.waitFor(() -> Phone.labels().equals(CLASSICS));
        Phone.server.stop(0);
        try {
            // A socket that is bound but never answers keeps the request pending, so the browser
            // stays busy until the back key cancels it.
            try (ServerSocket silent = new ServerSocket(Phone.port)) {
                Phone.open("Piano");
                Phone.waitFor(() -> !Phone.browser.isIdle());
                Phone.key(-7);
                Phone.waitFor(() -> Phone.browser.isIdle());
                // Cancelling leaves the list as it was.
                assertEquals(CLASSICS, Phone.labels());
            }
            // With nothing listening on the port, the request fails and the browser enters its
            // error state.
            Phone.open("Piano");
            Phone.waitFor(() -> Phone.browser.hasError());
            // The back key does not clear the error; the left soft key (-6) does.
            Phone.key(-7);
            assertTrue(Phone.browser.hasError());
            Phone.key(-6);
            assertFalse(Phone.browser.hasError());
        } finally {
            Phone.restartServer();
        }
        // After the restart the same entry loads its list, shown by its second row.
        Phone.open("Piano");
        Phone.waitFor(() -> Phone.labels().contains("2\u3001Rain Drops"));
    }

    @Test
    public void rootEntriesTakeTheirOwnSectionsMode() throws Exception {
        // Root entries open a dialog at once, and the two sections show different titles.
        Phone.open("Spring Rain");
        Phone.dialogText();
        assertEquals("- \u514d\u8d39\u94c3\u58f0 -", Phone.field(Phone.field(Phone.browser, "dialog"), "title"));
        Phone.key(-7);
        Phone.open("Morning Bell");
        Phone.dialogText();
        assertEquals("- \u514d\u8d39\u5f69\u94c3 -", Phone.field(Phone.field(Phone.browser, "dialog"), "title"));
        Phone.key(-7);
    }

    @Test
    public void cacheMissesAndRequestUrls() throws Exception {
        // fetchResult is private, so it is called by reflection.
        Method fetch = RingtoneBrowser.class.getDeclaredMethod("fetchResult", String.class);
        fetch.setAccessible(true);
        String root = "file:///e/ring/";
        // A non-zero status and a list without entries both count as misses and give null.
        String[] misses = {"<list status=\"2\" id=\"x\" version=\"1\" total=\"0\"/>",
                "<list status=\"0\" id=\"x\" version=\"1\" total=\"0\"></list>"};
        for (String miss : misses) {
            Files.write(Phone.file("miss.xml").toPath(), miss.getBytes("UTF-8"));
            assertNull(miss, fetch.invoke(Phone.browser, root + "miss.xml"));
        }
        // A missing file gives null as well.
        assertNull(fetch.invoke(Phone.browser, root + "none.xml"));
        // The cached root list is a hit.
        assertNotNull(fetch.invoke(Phone.browser, root + "0.xml"));

        PageState page = new PageState();
        page.url = "http://m.ringfeed.example/EntCenter/MusicRing.aspx?";
        page.id = "7";
        page.version = "3";
        page.ringtone = true;
        // The ringtone form carries the id alone; the melody form adds num and userid, here 45 and
        // 0.
        assertEquals(page.url + "targetId=7&os=MicroEmulator&version=3", page.requestUrl(45));
        page.ringtone = false;
        assertEquals(page.url + "targetid=7&num=45&userid=0&os=MicroEmulator&version=3", page.requestUrl(45));
    }
}
