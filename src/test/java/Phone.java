import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the MIDlet started in-process by MicroEmulator's Headless host, with its own empty
 * user.home, against the stand-in server on a copy of the catalogue. One phone a JVM.
 */
final class Phone {

    static final String MELODIES = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043c\u0435\u043b\u043e\u0434\u0438\u0438";
    static final String RINGTONES = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0440\u0438\u043d\u0433\u0442\u043e\u043d\u0430";
    static final String HOME = "\u0413\u043b\u0430\u0432\u043d\u0430\u044f";
    static final String UP = "\u0412\u0432\u0435\u0440\u0445";
    static final String PAGE_UP = "\u041d\u0430\u0437\u0430\u0434";
    static final String PAGE_DOWN = "\u0412\u043f\u0435\u0440\u0435\u0434";
    static final String RING_START = "\u0412 \u043d\u0430\u0447\u0430\u043b\u043e";
    static final String MELODY_START = "\u041a \u043d\u0430\u0447\u0430\u043b\u0443";

    static File home;
    static File catalog;
    static HttpServer server;
    static int port;
    static RingtoneBrowser browser;

    /** Starts the phone and waits until init() has cached both feeds. */
    static void start() throws Exception {
        home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        catalog = new File(home, "catalog.txt");
        Files.copy(Paths.get("stubs/catalog.txt"), catalog.toPath());
        server = RingFeedServer.start(0, catalog);
        port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "Midlet"});
        waitFor(() -> KuGouPlayer.canvas != null && KuGouPlayer.canvas.browser.getMenu() != null);
        browser = KuGouPlayer.canvas.browser;
        waitFor(() -> file("0.xml").exists() && file("111111111111111111.xml").exists() && browser.isIdle());
    }

    /** Starts the phone and shows the root menu rebuilt from the cached feeds: melodies, then Home. */
    static void startAtRoot() throws Exception {
        start();
        key(-5);
        waitFor(() -> labels().size() > 2);
        key(-1);
        key(-5);
        waitFor(() -> labels().size() == 12);
    }

    /** Restarts the stand-in on the same port (after stop()). */
    static void restartServer() throws Exception {
        server = RingFeedServer.start(port, catalog);
    }

    /** A file in the phone's ring folder. */
    static File file(String name) {
        return new File(home, ".microemulator/filesystem/e/ring/" + name);
    }

    /** Presses and releases a key as the host sends it, and lets the frames handle it. */
    static void key(int code) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(100);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(150);
    }

    /** Opens the popup and runs its entry at row (from the top). */
    static void command(int row) throws InterruptedException {
        key(-6);
        keys(-2, row);
        key(-5);
    }

    /** Goes back until the root menu shows. */
    static void home() throws Exception {
        for (int i = 0; i < 6 && !(((java.util.Vector) field(browser, "pages")).isEmpty()
                && field(browser, "currentPage") == null); i++) {
            key(-7);
        }
    }

    /** Holds a key down for the given time, so that it repeats. */
    static void hold(int code, long millis) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(150);
    }

    static void keys(int code, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Moves the cursor to the row whose label ends with the text, and presses fire. */
    static void open(String label) throws InterruptedException {
        int index = -1;
        for (int i = 0; i < labels().size(); i++) {
            if (labels().get(i).endsWith(label)) {
                index = i;
            }
        }
        if (index < 0) {
            throw new AssertionError(label + " not in " + labels());
        }
        select(index);
        key(-5);
    }

    static void select(int index) throws InterruptedException {
        for (int i = 0; i < 30 && browser.getMenu().getSelectedIndex() != index; i++) {
            key(browser.getMenu().getSelectedIndex() < index ? -2 : -1);
        }
        if (browser.getMenu().getSelectedIndex() != index) {
            throw new AssertionError("cursor stuck at " + selected() + ": idle " + browser.isIdle()
                    + ", error " + browser.hasError() + ", dialog " + browser.isDialogShown());
        }
    }

    static List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (Object item : browser.getMenu().items) {
            labels.add(((MenuItem) item).label);
        }
        return labels;
    }

    static String selected() {
        return browser.getMenu().getSelected().label;
    }

    /** The text of the browser's dialog, once it shows. */
    static String dialogText() throws Exception {
        waitFor(() -> browser.isDialogShown());
        return (String) field(field(browser, "dialog"), "text");
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
        Thread.sleep(100);
    }
}
