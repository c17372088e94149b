/*
 * Holds static state shared by the canvas, browser, download queue and tasks: screen size, the
 * storage path and network mode used for Connector.open, repaint and animation flags, and the
 * popup entry lists. Each list is its own Vector, built from its leading entries followed by the
 * same three trailing ones. The MenuCommand objects are shared between lists, so marking the
 * settings check entry shows in every list.
 */
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

/**
 * Shared state of the whole program.
 */
public final class Globals {

    static int screenWidth;
    static int screenHeight;

    /** No sign-in exists, so every request goes out as the anonymous user. */
    static String userId = "0";
    static String storageRoot = "file:///e/";
    static String ringDir = "ring/";
    /**
     * Passed to every Connector.open of a list, price or melody request and of the download queue.
     */
    static int netMode = Connector.READ;

    /** Ticks a key must be held before it repeats. */
    static int keyRepeatDelay = 5;
    /** Steps of a list slide. */
    static int slideSteps = 8;
    /** 0: both menus slide; 2: only the incoming one. */
    static int animationMode = 0;
    static int backgroundMode = 0;

    /**
     * Set by worker threads such as the download queue and DialogBox.open after they change what
     * is shown.
     */
    static boolean needsRepaint;
    static boolean fullRepaint;
    static boolean menuOpened;
    static int panelSlide;
    static int panelSlideState;

    static Skin skin = new Skin();
    /** No banner ships. */
    static Image bannerImage;
    static int bannerSrcX;
    static int bannerSrcY;

    static PopupMenu popupMenu;
    static KuGouPlayer dialogHost;

    // -----------------------------------------------------------------------
    // Popup entries
    // -----------------------------------------------------------------------
    private static final MenuCommand OPEN = new MenuCommand("\u041e\u0442\u043a\u0440\u044b\u0442\u044c", "into", 84);
    private static final MenuCommand ORDER = new MenuCommand("\u0417\u0430\u043a\u0430\u0437\u0430\u0442\u044c", "into", 85);
    private static final MenuCommand DOWNLOAD = new MenuCommand("\u0421\u043a\u0430\u0447\u0430\u0442\u044c", "into", 87);
    private static final MenuCommand NEXT_PAGE = new MenuCommand("\u0421\u043b\u0435\u0434. \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430", "into", 66);
    private static final MenuCommand PREV_PAGE = new MenuCommand("\u041f\u0440\u0435\u0434. \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430", "into", 67);
    private static final MenuCommand RELOAD = new MenuCommand("\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c", "into", 69);
    private static final MenuCommand DOWNLOAD_LIST = new MenuCommand("\u0421\u043f\u0438\u0441\u043e\u043a \u0437\u0430\u0433\u0440\u0443\u0437\u043e\u043a", "into", 86);
    /**
     * An empty command name and id 0; the static block makes it a non-action that holds the check
     * submenu.
     */
    private static final MenuCommand SETTINGS = new MenuCommand("\u0410\u043d\u0438\u043c\u0430\u0446\u0438\u044f", "", 0);
    /**
     * Its id is MenuActions.EXIT, the one id MenuActions.execute handles, ending the MIDlet.
     */
    private static final MenuCommand EXIT = new MenuCommand("\u0412\u044b\u0445\u043e\u0434", "into", MenuActions.EXIT);

    static {
        // The one check entry: marked, only the incoming menu slides.
        SETTINGS.isAction = false;
        // Its command name toggle mark is what the listener receives, and MenuActions.toggleMark
        // flips this shared entry and animationMode together.
        SETTINGS.submenu.entries.addElement(
                new MenuCommand("\u0422\u043e\u043b\u044c\u043a\u043e \u043d\u043e\u0432\u043e\u0435 \u043c\u0435\u043d\u044e", "toggle mark", 0));
    }

    /**
     * The default and top lists hold the same entries but are separate Vectors.
     */
    static Vector defaultMenuEntries = entries(new MenuCommand[] {OPEN});
    static Vector topListEntries = entries(new MenuCommand[] {OPEN});
    static Vector subListEntries = entries(new MenuCommand[] {OPEN, NEXT_PAGE, PREV_PAGE, RELOAD});
    static Vector ringtoneItemEntries = entries(new MenuCommand[] {ORDER});
    static Vector melodyItemEntries = entries(new MenuCommand[] {DOWNLOAD});
    static Vector ringtoneSubItemEntries = entries(new MenuCommand[] {ORDER, NEXT_PAGE, PREV_PAGE, RELOAD});
    static Vector melodySubItemEntries = entries(new MenuCommand[] {DOWNLOAD, NEXT_PAGE, PREV_PAGE, RELOAD});

    /** The given entries, then the ones every list ends with. */
    private static Vector entries(MenuCommand[] first) {
        Vector list = new Vector();
        for (int i = 0; i < first.length; i++) {
            list.addElement(first[i]);
        }
        list.addElement(DOWNLOAD_LIST);
        list.addElement(SETTINGS);
        list.addElement(EXIT);
        return list;
    }
}
