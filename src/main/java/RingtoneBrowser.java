/*
 * Lets the user browse two server-fed lists of entries and act on a chosen entry: open a sub-list,
 * queue an MP3 for download, or start an item request that leads to a dialog. Each list arrives as
 * XML that is parsed into a PageResult. A copy is cached in a file under Globals.storageRoot plus
 * Globals.ringDir, and fetchResult() reads pages back from that cache, while a background run()
 * loop downloads lists that are missing, taking them as PageState objects from pageStack. Key
 * presses recorded by onKeyPressed() are dispatched on the next tick() through handleKey().
 * handleKey() routes each key to the first layer that claims it: a running job, an error, the
 * popup menu, the download-list panel, a dialog, and finally the list itself. Three job fields
 * (listState, itemState, requestState) decide which keys are accepted and what status box
 * paintContent() draws. Helper task classes reach the private state through the static accessors
 * at the end.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * run() is the background loop over pageStack. The constructor starts it on its own thread, so
 * list downloads and the UI key and paint handling run on different threads and share fields such
 * as currentPage, currentResult, pages and listState.
 */
public final class RingtoneBrowser implements Runnable, DataListener {

    /**
     * Base URL for the root list of mode 1, stored in PageState.url when loadNextPage() builds the
     * root page state for that mode.
     */
    private static final String RING_FEED_URL = "http://m.ringfeed.example/EntCenter/MusicRing.aspx?";

    /**
     * Base URL for the root list of mode 2, stored in PageState.url when loadNextPage() builds
     * that mode's root page state.
     */
    private static final String MSG_FEED_URL = "http://m.ringfeed.example/EntCenter/Player/MsgRingList.aspx?";

    /**
     * Shared templates for navigation rows. handleKey() recognises a selected row by comparing its
     * label with these labels, and showPage() and addHomeItem() set a template's flag to 1 before
     * wrapping it in a new MenuItem. Being static, the flag changes are shared by every instance.
     */
    private static ListItem homeItem = new ListItem("\u0413\u043b\u0430\u0432\u043d\u0430\u044f");
    private static ListItem goBackItem = new ListItem("\u0412\u0432\u0435\u0440\u0445");
    private static ListItem pageUpItem = new ListItem("\u041d\u0430\u0437\u0430\u0434");
    private static ListItem pageDownItem = new ListItem("\u0412\u043f\u0435\u0440\u0435\u0434");
    /**
     * Bottom row of mode 2 sub-pages. Choosing it clears history and reopens the mode 2 root list
     * through the first-load path of loadNextPage().
     */
    private static ListItem msgRingItem = new ListItem("\u041a \u043d\u0430\u0447\u0430\u043b\u0443");
    /**
     * Bottom row of mode 1 sub-pages, handled the same way for mode 1.
     */
    private static ListItem musicRingItem = new ListItem("\u0412 \u043d\u0430\u0447\u0430\u043b\u043e");
    /**
     * Header row of the ringtone section in the root menu. Firing it opens the full mode 1 root
     * list.
     */
    private static ListItem loadRingtoneItem = new ListItem("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0440\u0438\u043d\u0433\u0442\u043e\u043d\u0430");
    /**
     * Header row of the melody section in the root menu, which sits first. Firing it opens the
     * full mode 2 root list.
     */
    private static ListItem loadMelodyItem = new ListItem("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043c\u0435\u043b\u043e\u0434\u0438\u0438");

    /**
     * Mode values held in mode. Besides choosing the feed, they choose the title drawn by
     * paintTitle(), the popup entries and the mType value ("1" or "2") sent with item requests.
     * Mode 0, set by resetPaging(), matches neither.
     */
    private static final int ACTION_LOAD_RINGTONE = 1;
    private static final int ACTION_LOAD_MELODY = 2;

    /**
     * Index of the first track row drawn in the download-list panel, which shows at most two rows
     * starting here.
     */
    private int scrollIndex = 0;

    private Midlet midlet;
    private HttpLoader loader;
    private MenuView menu;
    private MenuView overlay;
    /**
     * pageOffset and pageEnd bound the window of currentResult.items that is shown: from
     * pageOffset up to, but not including, pageEnd. With 45 items and pageSize 20, the window at
     * offset 20 shows items 20..39, sets pageEnd to 40 and adds a page-down row.
     */
    private int pageOffset;
    private int pageEnd;
    private int pageSize = 20;
    private ResultParser parser;
    /**
     * Parsed list that showPage() windows into the menu. Whenever another result replaces it, the
     * old one is released first.
     */
    private PageResult currentResult;
    /**
     * connection and connTimer belong to list downloads in fetchAndCache(). handleKey() cancels
     * the timer and aborts the connection when the user presses -7 during a list download.
     */
    private Connection connection;
    private Timer connTimer;
    /**
     * Connection reused by item requests. A new request aborts whatever it is doing instead of
     * creating another one.
     */
    private Connection itemConnection;
    private DataStore store;
    private AccountInfo accountInfo;
    /**
     * Set by showAccountDialog() to the URL the account info gives for the current mode, and read
     * by helper tasks through getBaseUrl().
     */
    private String baseUrl = "http://";
    private PriceInfo priceInfo;
    private ItemSource itemSource;
    private DialogPanel panel;
    private DialogBox dialog;
    /**
     * History of PageState objects for the pages above the current one. An empty vector means the
     * root menu is shown, and goBack() returns to the root menu when one entry is left.
     */
    private Vector pages;

    /**
     * dialogMode picks how fire and soft keys act on the shown dialog: 0 starts the mode task, 1
     * starts SaveTask, 2 only closes, and 3 starts RetryTask.
     */
    private boolean dialogShown;

    private int dialogMode;

    /**
     * Key tracking shared by onKeyPressed(), onKeyReleased() and tick(). pendingKey waits for one
     * dispatch, pressKey counts ticks while held, heldKey repeats up and down after the delay, and
     * lastKey marks a short press that was just released.
     */
    private int pressKey;
    private int pendingKey;
    private int lastKey;
    private int heldKey;
    private int holdCount;

    /**
     * Job states held in listState (list downloads), requestState (dialog-started requests) and
     * itemState (item requests).
     */
    static final int STATE_IDLE = -2;
    /**
     * While any job field is BUSY, handleKey() accepts only -7 and paintContent() draws the status
     * box. ERROR keeps the error box up until -6 clears it.
     */
    static final int STATE_BUSY = -1;
    static final int STATE_ERROR = -3;

    private int screenWidth;
    private int screenHeight;
    /**
     * Tracks queued for download and shown in the panel opened by popup command 86. The first
     * track is the one whose progress is drawn.
     */
    private DownloadQueue playlist;
    /**
     * One past the last root row that belongs to the ringtone section. handleKey() uses it with
     * ringtoneHeaderIndex to pick a mode for root rows.
     */
    private int boundary;
    /**
     * Set by loadMenu() and by cancelling a shortcut download, and cleared when a root-level page
     * is shown. Together with a null currentPage it sends loadNextPage() down the restart path and
     * makes getDepth() return -1.
     */
    private boolean needsReload = false;
    /**
     * True when the current list was entered from an entry in the root menu rather than from a
     * section header. Such sub-pages lead with a home row, and cancelling their download rebuilds
     * the root.
     */
    private boolean fromRootShortcut = false;
    /**
     * True until onShow() builds the menu once. handleKey() sets it again to force the first-load
     * path of loadNextPage() when a mode's bottom row is chosen.
     */
    private boolean firstLoad;
    private int ringtoneHeaderIndex;
    /**
     * Item count reported with the last root result shown from the cache. run() passes it to
     * requestUrl() for every download.
     */
    private int total;
    private PageState currentPage;
    /**
     * Download requests shared between the UI thread, which pushes, and run(), which pops. Stack
     * pops the most recent push first.
     */
    private Stack pageStack;
    /**
     * Set when the user cancels a list download. fetchAndCache() checks it to stop early, and
     * run() clears it once the pending page is settled.
     */
    private boolean cancelled;
    /**
     * Slide state: animOffset moves by listFrame.width / slideSteps per step until it reaches plus
     * or minus listFrame.width, and animDirection picks the sign.
     */
    private boolean animating;
    private boolean animDirection;
    private int animOffset;
    private boolean showingDownloadList;
    /**
     * Highlighted track row in the download-list panel. Up and down keep it inside the two visible
     * rows by moving scrollIndex.
     */
    private int selectedIndex = 0;

    // -----------------------------------------------------------------------
    // Utility: resetKeys
    // -----------------------------------------------------------------------
    private void resetKeys() {
        // Clearing every key field means a press that is in progress when onShow() or onCommand()
        // runs is neither dispatched by tick() nor repeated.
        holdCount = 0;
        heldKey = 0;
        lastKey = 0;
        pendingKey = 0;
        pressKey = 0;
    }

    // -----------------------------------------------------------------------
    // log helper
    // -----------------------------------------------------------------------
    private static void log(String msg){
        // Debug output to the console, prefixed with "@".
        System.out.println("@" + msg);
    }

    /**
     * The job fields are set to idle and pageStack is created before the thread starts, so run()
     * never sees a null stack or the default value 0 in a job field.
     */
    public RingtoneBrowser(Midlet midlet) {
        // Screen dimensions from Globals
        this.screenWidth = Globals.screenWidth;
        this.screenHeight = Globals.screenHeight;

        this.midlet = midlet;

        // All load-state flags start idle
        listState = STATE_IDLE;
        itemState = STATE_IDLE;
        requestState = STATE_IDLE;
        dialogShown = false;
        firstLoad = true;

        pageStack = new Stack();

        playlist = new DownloadQueue(midlet);

        // run() never returns, so this thread polls pageStack for the life of the object.
        new Thread(this).start();
    }

    // -----------------------------------------------------------------------
    // Init: download both feeds and cache them
    // -----------------------------------------------------------------------
    public final void init() {
        // Downloads both root feeds on the calling thread and caches them, so loadMenu() can later
        // build its root sections from the files. fetchAndCache() saves a file only when the feed
        // returns at least one item.
        this.parser = new ResultParser();
        this.store = new DataStore();
        this.loader = new HttpLoader();

        // listState stays busy through both downloads, so the loading box shows and every key but
        // -7 is ignored.
        listState = STATE_BUSY;

        // --- feed 1 ---
        StringBuffer msgUrl = new StringBuffer()
                .append("http://m.ringfeed.example/EntCenter/Player/MsgRingList.aspx?targetid=111111111111111111&num=5&userid=")
                .append(Globals.userId)
                .append("&os=")
                .append(Platform.osName());
        // The result is not kept. Only the saved file matters here, and fetchAndCache() writes it
        // to the same path that loadMenu() reads.
        this.fetchAndCache(
                msgUrl.toString(),
                new StringBuffer()
                        .append(Globals.storageRoot)
                        .append(Globals.ringDir)
                        .append("111111111111111111.xml")
                        .toString());

        // --- feed 2 ---
        StringBuffer ringUrl = new StringBuffer()
                .append("http://m.ringfeed.example/EntCenter/MusicRing.aspx?targetId=0&os=")
                .append(Platform.osName());
        // Same for the mode 1 root list, cached as "0.xml", the file that loadNextPage() reads for
        // a page with id "0".
        this.fetchAndCache(
                ringUrl.toString(),
                new StringBuffer()
                        .append(Globals.storageRoot)
                        .append(Globals.ringDir)
                        .append("0.xml")
                        .toString());

        // Set back to idle whatever happened, so a failed download here shows no error box and
        // simply leaves the cache as it was.
        listState = STATE_IDLE;
    }

    // -----------------------------------------------------------------------
    // onShow: called when the browser becomes visible
    // -----------------------------------------------------------------------
    public final void onShow() {
        // The menu, parser, store, cache, loader and pages vector are created only on the first
        // show. Later shows keep the list and history as they were.
        if (this.firstLoad) {
            // Create the top-level menu
            this.menu = new MenuView(
                    AppResources.listLayout[8], AppResources.listLayout[9], AppResources.listLayout[10]);
            this.menu.setSpacing(10, 2);

            this.parser = new ResultParser();
            this.store = new DataStore();
            this.cache = new RingCache();
            this.loader = new HttpLoader();
            this.pages = new Vector();

            // firstLoad is still true while loadMenu() runs, so the first root menu appears
            // without the slide animation.
            this.loadMenu();
            this.firstLoad = false;
        }

        // Registered again on every show so popup commands come back to onCommand() of this
        // browser.
        Globals.popupMenu.listener = this;
        this.resetKeys();
    }

    // -----------------------------------------------------------------------
    // loadMenu: populate root navigation menu
    // -----------------------------------------------------------------------
    private void loadMenu() {
        // Animate only when not on the very first load
        if (!this.firstLoad) {
            // The old menu is handed to beginAnimation() before clear(), so it can slide out as
            // the outgoing list.
            this.beginAnimation(true);
        }

        // Clear existing menu items
        this.menu.clear();

        // Force page-reload on next interaction
        this.needsReload = true;
        // needsReload with a null currentPage tells loadNextPage() to rebuild the root page state
        // before it opens a folder. It also makes getDepth() report -1.
        this.currentPage = null;

        // --- Section 1: melodies ---
        MenuItem melodyHeader = new MenuItem(loadMelodyItem);
        // The header keeps loadMelodyItem's label, which handleKey() matches, and shows this
        // separate caption.
        melodyHeader.caption = "\u0421\u043f\u0438\u0441\u043e\u043a";
        melodyHeader.icon = new ItemIcon(AppResources.melodyIcon);
        melodyHeader.selectedIcon = melodyHeader.icon;
        this.menu.add(melodyHeader);

        // Up to 5 cached melody entries
        PageResult melodyResult = this.fetchResult(
                new StringBuffer()
                        .append(Globals.storageRoot)
                        .append(Globals.ringDir)
                        .append("111111111111111111.xml")
                        .toString());

        // ringtoneHeaderIndex starts at 1 to cover the melody header at index 0. It grows by the
        // number of melody entries shown, so it ends as the index of the ringtone header.
        this.ringtoneHeaderIndex = 1;

        // A missing cache file, a failed parse, a non-zero status or an empty list all make
        // fetchResult() return null, and then the section shows only its header.
        if (melodyResult != null) {
            // At most five entries per section. With 8 cached items, items 0..4 are shown and
            // ringtoneHeaderIndex grows by 5.
            int count = Math.min(melodyResult.items.size(), 5);

            for (int i = 0; i < count; i++) {
                ListItem entry = (ListItem) melodyResult.items.elementAt(i);
                MenuItem menuEntry = new MenuItem(entry);
                // Entries with flag 1 use the mark icon for both the normal and the selected
                // state.
                if (entry.flag == 1) {
                    menuEntry.icon = new ItemIcon(AppResources.markIcon);
                    menuEntry.selectedIcon = menuEntry.icon;
                }
                this.menu.add(menuEntry);
            }
            this.ringtoneHeaderIndex += count;
        }

        // --- Section 2: ringtones ---
        MenuItem ringtoneHeader = new MenuItem(loadRingtoneItem);
        ringtoneHeader.caption = "\u0412\u044b\u0431\u043e\u0440";
        ringtoneHeader.icon = new ItemIcon(AppResources.ringtoneIcon);
        ringtoneHeader.selectedIcon = ringtoneHeader.icon;
        this.menu.add(ringtoneHeader);

        // Up to 5 cached ringtone entries
        PageResult ringResult = this.fetchResult(
                new StringBuffer()
                        .append(Globals.storageRoot)
                        .append(Globals.ringDir)
                        .append("0.xml")
                        .toString());

        // boundary counts the ringtone header too, so it ends one past the last root entry.
        // Example: 5 melody entries make ringtoneHeaderIndex 6. Then 3
        // ringtone entries take 7..9, and boundary becomes 6 + 1 + 3 = 10.
        this.boundary = this.ringtoneHeaderIndex + 1;

        // The ringtone section is read from the "0.xml" cache that init() and the mode 1 root page
        // write.
        if (ringResult != null) {
            int count = Math.min(ringResult.items.size(), 5);
            for (int i = 0; i < count; i++) {
                ListItem entry = (ListItem) ringResult.items.elementAt(i);
                MenuItem menuEntry = new MenuItem(entry);
                if (entry.flag == 1) {
                    menuEntry.icon = new ItemIcon(AppResources.markIcon);
                    menuEntry.selectedIcon = menuEntry.icon;
                }
                this.menu.add(menuEntry);
            }
            this.boundary += count;
        }

        // Restore the selection saved on the first page
        if (this.pages != null && this.pages.size() > 0) {
            // The root selection saved in pages[0] is restored before resetPaging() below empties
            // the history.
            PageState savedPage = (PageState) this.pages.elementAt(0);
            this.menu.select(savedPage.selection);
        }

        // Clear pagination state
        this.resetPaging();

        // Reset the popup menu entries
        Globals.popupMenu.setEntries(Globals.defaultMenuEntries, AppResources.menuIcons[0]);

        // Forces the next paint to redraw the list and the scroll bar.
        Globals.needsRepaint = true;
    }

    // -----------------------------------------------------------------------
    // loadNextPage: open the list behind the selected entry
    // -----------------------------------------------------------------------
    private void loadNextPage() {
        // Build a new PageState for the page we are about to fetch
        PageState nextPage = new PageState();
        // Opens the list behind the current selection, choosing one of two paths. The first-load
        // path builds the root page of the current mode. The other path opens the selected entry,
        // first rebuilding the root page state if needsReload is set. A cache hit is shown at
        // once. A miss marks the page pending and pushes it onto pageStack, so run() downloads it.
        PageResult result;

        // First-load path: when firstLoad is set, or when neither needsReload nor a current page
        // exists. A section header press (needsReload cleared, no current page) comes here, as
        // does the bottom restart row.
        if (this.firstLoad || (!this.needsReload && this.currentPage == null)) {
            // ---- FIRST LOAD: no prior page state ----
            this.firstLoad = false;

            // Save the emptyPage object as currentPage (so back-stack stays consistent)
            this.currentPage = this.emptyPage;
            // emptyPage is one shared PageState that stands for the root menu in history. Its
            // selection is overwritten on every first load, and loadMenu() restores it from
            // pages[0].
            this.currentPage.selection = this.menu.getSelectedIndex();
            this.pages.addElement(this.currentPage);

            // Fetch the first page of the first result set
            result = null;

            // Both modes start at depth 0 with the id of their cached root file. Any other mode
            // leaves result null, so the page goes to pageStack.
            switch (mode) {
                case ACTION_LOAD_RINGTONE:
                    nextPage.depth = 0;
                    nextPage.basePath = new StringBuffer()
                            .append(Globals.storageRoot)
                            .append(Globals.ringDir)
                            .toString();
                    nextPage.id = "0";
                    nextPage.version = "";
                    result = this.fetchResult(nextPage.cachePath());
                    nextPage.url = RING_FEED_URL;
                    nextPage.ringtone = true;
                    break;

                case ACTION_LOAD_MELODY:
                    nextPage.depth = 0;
                    nextPage.basePath = new StringBuffer()
                            .append(Globals.storageRoot)
                            .append(Globals.ringDir).toString();
                    nextPage.id = "111111111111111111";
                    nextPage.version = "";
                    result = this.fetchResult(nextPage.cachePath());
                    nextPage.url = MSG_FEED_URL;
                    nextPage.ringtone = false;
                    break;

                default:
                    result = null;
                    break;
            }

            // currentPage switches before the cache check. For a pending download, run() then
            // finds a current page of the same depth and does not push it into history a second
            // time.
            this.currentPage = nextPage;

            if (result == null) {
                // Add to retry stack
                nextPage.pending = true;
                this.pageStack.push(nextPage);
                return;
            }

            // Total item count reported by the server
            this.total = result.total;
            // The server's id and version replace the guessed id and empty version, so later
            // cachePath() and requestUrl() calls use them.
            nextPage.id = result.id;
            nextPage.version = result.version;

            // The previous result is released before it is dropped, so the next showPage() windows
            // only the new list.
            if (this.currentResult != null) {
                this.currentResult.release();
            }
            this.currentResult = result;

            // Slide direction false, window starting at item 0.
            this.showPage(false, 0);
            return;

        } else {
            // Restart path: loadMenu() or a cancelled shortcut download left needsReload set with
            // no current page. The root page state is rebuilt for the mode but not added to pages,
            // so the history stays as it is.
            if (this.needsReload && this.currentPage == null) {
                // ---- RESTART: rebuild the root page state ----
                this.needsReload = false;
                this.currentPage = new PageState();

                switch (mode) {
                    case ACTION_LOAD_RINGTONE:
                        this.currentPage.depth = 0;
                        this.currentPage.basePath = new StringBuffer()
                                .append(Globals.storageRoot)
                                .append(Globals.ringDir).toString();
                        this.currentPage.id = "0";
                        this.currentPage.version = "";
                        this.currentPage.url = RING_FEED_URL;
                        this.currentPage.ringtone = true;
                        break;

                    case ACTION_LOAD_MELODY:
                        this.currentPage.depth = 0;
                        this.currentPage.basePath = new StringBuffer()
                                .append(Globals.storageRoot)
                                .append(Globals.ringDir).toString();
                        this.currentPage.id = "111111111111111111";
                        this.currentPage.version = "";
                        this.currentPage.url = MSG_FEED_URL;
                        this.currentPage.ringtone = false;
                        break;

                    default:
                        break;
                }
            }

            // The selection and window offset are saved on the page being left, so goBack() can
            // later restore the same window and row.
            this.currentPage.selection = this.menu.getSelectedIndex();
            this.currentPage.offset = this.pageOffset;

            // Assign a sequential page number
            nextPage.depth = this.pages.size() + 1;

            // nextPage.depth was set to one more than the history size. From the root menu with an
            // empty history the new page gets depth 1, and from a root list with pages holding
            // emptyPage it gets depth 2.
            MenuItem selected = this.menu.getSelected();
            // With nothing selected, the method stops after the current page's selection and
            // offset have been updated, and nothing is opened.
            if (selected == null) {
                return;
            }

            nextPage.basePath = new StringBuffer()
                    .append(Globals.storageRoot)
                    .append(Globals.ringDir).toString();
            // The selected entry's id names the cache file and its url the download, so each
            // sub-list has its own cache file.
            nextPage.id = selected.id;
            nextPage.version = "";

            // Load the selected item's list from the cache
            result = this.fetchResult(nextPage.cachePath());
            nextPage.url = selected.url;

            // On a cache hit the page being left goes into history before the switch, so goBack()
            // can return to it.
            if (result != null) {
                nextPage.id = result.id;
                nextPage.version = result.version;

                if (this.currentResult != null) {
                    this.currentResult.release();
                }
                this.currentResult = result;

                this.pages.addElement(this.currentPage);
                this.currentPage = nextPage;

                this.showPage(false, 0);

            } else {
                // Push to retry stack
                nextPage.pending = true;
                // currentPage is left unchanged, so when run() finishes the download it sees a
                // shallower current page and pushes that page into history itself.
                this.pageStack.push(nextPage);
            }
        }
    }

    // -----------------------------------------------------------------------
    // goBack: navigate back one page (or to root)
    // -----------------------------------------------------------------------
    private void goBack() {
        // One history entry means the current list sits directly above the root menu. An empty
        // history, at the root, leaves the key with no effect.
        if (this.pages.size() == 1) {
            this.loadMenu();
        } else if (this.pages.size() > 1) {
            PageState prevPage = (PageState) this.pages.lastElement();

            // The previous page is shown again from its cache file. Its saved offset and selection
            // restore the window and row that were shown before.
            PageResult result = this.fetchResult(prevPage.cachePath());
            if (result != null) {
                prevPage.id = result.id;
                prevPage.version = result.version;

                this.currentResult.release();
                this.currentResult = result;

                // The entry comes off history only after its cache read succeeded. On a miss the
                // else branch resets everything instead.
                this.pages.removeElementAt(this.pages.size() - 1);
                this.currentPage = prevPage;

                this.showPage(true, prevPage.offset);
                this.menu.select(prevPage.selection);
            } else {
                // On a cache miss, history is dropped but the mode kept, so loadNextPage() reopens
                // the root list of that mode, from its cache or downloaded.
                int keptMode = this.mode;
                // resetPaging() also sets mode to 0, so the mode is saved before the reset and
                // restored after it.
                this.resetPaging();
                this.mode = keptMode;
                this.loadNextPage();
            }
        }
    }

    // -----------------------------------------------------------------------
    // resetPaging: clear pagination state
    // -----------------------------------------------------------------------
    private void resetPaging() {
        // Clears the current page, the window and the history, leaving the browser at the root
        // menu state that loadMenu() builds.
        this.currentPage = null;
        this.pageOffset = 0;
        this.pageEnd = 0;
        // Mode 0 means no list is open. Every selection at the root menu (pages empty) takes its
        // mode from the section index.
        this.mode = 0;
        if (this.pages != null) {
            this.pages.removeAllElements();
        }
    }

    // -----------------------------------------------------------------------
    // pageDown / pageUp
    // -----------------------------------------------------------------------
    private void pageDown() {
        // The next window starts where the current one ended. With 45 items shown at 20..39, it
        // starts at 40 and shows 40..44.
        this.showPage(false, this.pageEnd);
    }

    private void pageUp() {
        // Steps back one window. showPage() clamps a negative start to 0, so from offset 20 this
        // shows 0..19.
        this.showPage(true, this.pageOffset - this.pageSize);
    }

    // -----------------------------------------------------------------------
    // Rendering
    // -----------------------------------------------------------------------

    /** Called at the very start of each frame to paint background. */
    public final void paintBackground(Graphics g, boolean isOverlay) {
        // In background mode 0 the first available image is drawn: the skin background, then the
        // app background, then the corner image. Every other mode draws only the corner image.
        if (Globals.backgroundMode == 0) {
            // Prefer the skin background
            if (Globals.skin.background != null) {
                g.drawImage(Globals.skin.background, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else if (AppResources.backgroundImage != null) {
                g.drawImage(AppResources.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else if (AppResources.cornerImage != null) {
                g.drawImage(AppResources.cornerImage, this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }
        } else {
            // Other modes: corner image only
            if (AppResources.cornerImage != null) {
                g.drawImage(AppResources.cornerImage, this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

        // The banner is drawn here only for non-overlay paints. paintContent() draws it only for
        // overlay paints, so a pair of calls with the same flag draws it once.
        if (!isOverlay && Globals.bannerImage != null) {
            ImageDrawer.drawRegion(
                    g,
                    Globals.bannerImage,
                    AppResources.bannerLayout[2], AppResources.bannerLayout[3],
                    Globals.bannerSrcX, Globals.bannerSrcY,
                    16, 20,
                    AppResources.bannerLayout[2], AppResources.bannerLayout[3],
                    AppResources.bannerLayout[4], AppResources.bannerLayout[5]);
        }
    }

    /** Called after control-painting to draw the main content. */
    public final void paintContent(Graphics g, boolean isOverlay) {
        // Paints the list, or the slide between the outgoing and incoming lists, then the
        // download-list panel or the dialog, then the status box for jobs. Each overlay narrows
        // the clip and restores it before the next layer.
        g.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);

        // Draw the banner on top when painting as overlay
        if (isOverlay && Globals.bannerImage != null) {
            ImageDrawer.drawRegion(
                    g,
                    Globals.bannerImage,
                    AppResources.bannerLayout[2], AppResources.bannerLayout[3],
                    Globals.bannerSrcX, Globals.bannerSrcY,
                    16, 20,
                    AppResources.bannerLayout[2], AppResources.bannerLayout[3],
                    AppResources.bannerLayout[4], AppResources.bannerLayout[5]);
        }

        // Paint the main menu when there is something to show
        if (this.currentPage != null || this.menu.items.size() > 0) {
            // While sliding, both lists are drawn inside one translation by animOffset. tick()
            // moves animOffset step by step toward plus or minus listFrame.width, which carries
            // the incoming list toward its resting x.
            if (this.animating) {
                // Slide animation: draw both outgoing and incoming menus
                g.translate(this.animOffset, 0);

                // overlay is null when beginAnimation() ran with animationMode 2. Then only the
                // incoming list slides in.
                if (this.overlay != null) {
                    this.overlay.paint(
                            g,
                            AppResources.listLayout[5],
                            AppResources.listLayout[6],
                            AppResources.listLayout[7],
                            AppResources.listLayout[8],
                            true, null);
                }

                // Incoming menu sits one screen to the left (dir=true) or right (dir=false)
                int targetX = this.animDirection
                        ? AppResources.listLayout[5] - Globals.screenWidth
                        : Globals.screenWidth + AppResources.listLayout[5];

                this.menu.paint(
                        g, targetX,
                        AppResources.listLayout[6],
                        AppResources.listLayout[7],
                        AppResources.listLayout[8],
                        true, null);

                // Reset translate
                g.translate(-g.getTranslateX(), 0);

            } else {
                // The needsRepaint flag is passed through, so the menu and the scroll bar below
                // are redrawn only on flagged frames.
                this.menu.paint(
                        g,
                        AppResources.listLayout[5],
                        AppResources.listLayout[6],
                        AppResources.listLayout[7],
                        AppResources.listLayout[8],
                        Globals.needsRepaint, null);

                // Scroll-bar indicator
                if (this.menu.items.size() > 0 && Globals.needsRepaint) {
                    // The thumb position comes from the selected index out of the total row count,
                    // navigation rows included.
                    PaintUtil.drawScrollBar(
                            g,
                            AppResources.scrollbarLayout[2],
                            AppResources.listLayout[6],
                            AppResources.scrollTrack,
                            AppResources.listLayout[8],
                            AppResources.scrollThumb,
                            this.menu.getSelectedIndex(),
                            this.menu.items.size());
                }
            }

            // ---- Download list overlay ----
            if (this.showingDownloadList) {
                // The panel is clipped above the soft-key bar so it never covers the soft-key
                // labels.
                g.clipRect(0, 0, this.screenWidth, Globals.screenHeight - AppResources.softBarFrame.height);

                // The frame is drawn panelSlide pixels below its resting y. The translation that
                // follows moves the title and rows by the same amount, so the whole panel slides
                // as one piece.
                int drawY = AppResources.panelLayout[4];
                PaintUtil.drawFrame(
                        AppResources.panelFrame,
                        AppResources.panelLayout[3],
                        drawY + Globals.panelSlide,
                        g);

                g.translate(0, Globals.panelSlide);
                drawY += 30;

                // Title
                g.setFont(AppResources.fonts[26]);
                g.setColor(0xFFFFFF);
                g.drawString(
                        "\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u043e",
                        this.screenWidth / 2,
                        AppResources.panelLayout[6],
                        Graphics.HCENTER | Graphics.BOTTOM);

                drawY += 7;

                // Draw playlist items
                if (this.playlist != null) {
                    // Each row takes two font lines plus 2 pixels, and at most two rows are drawn
                    // starting at scrollIndex.
                    Vector items = this.playlist.tracks;

                    // two text lines plus a gap
                    int itemH = (AppResources.fontHeights[26] << 1) + 2;

                    // The end of the drawn rows is capped by the track count. With scrollIndex 1
                    // and 5 tracks, rows 1 and 2 are drawn. With 2 tracks only row 1 is drawn.
                    int maxVisible = Math.min(this.scrollIndex + 2, items.size());

                    for (int i = this.scrollIndex; i < maxVisible; i++) {
                        Track trackEntry = (Track) items.elementAt(i);
                        // A null track is skipped without moving drawY, so the next row takes its
                        // place.
                        if (trackEntry != null) {
                            int lineY = drawY;

                            // Clip to item bounds
                            g.clipRect(15, drawY, Globals.screenWidth - 29, itemH + 1);

                            // Track name
                            g.setColor(0xFFFFFF);
                            g.drawString(
                                    trackEntry.title,
                                    20, lineY,
                                    Graphics.TOP | Graphics.LEFT);

                            // Progress line
                            lineY += AppResources.fontHeights[26];
                            String progressStr;
                            // Only the first track shows a progress percentage. Every other row
                            // shows a fixed label.
                            if (i == 0) {
                                progressStr = "\u5b8c\u6210\u5ea6:" + trackEntry.progress + "%";
                            } else {
                                progressStr = "\u7b49\u5f85\u4e0b\u8f7d";
                            }
                            g.drawString(
                                    progressStr,
                                    20, lineY,
                                    Graphics.TOP | Graphics.LEFT);

                            lineY += AppResources.fontHeights[26] + 2;

                            // Selection box
                            if (this.selectedIndex == i) {
                                g.setColor(0xFFFFFF);
                                g.drawRect(15, drawY, Globals.screenWidth - 30, itemH);
                            }

                            // Each row narrows the clip to its own bounds. The clip is widened
                            // back to the panel area before the next row.
                            g.setClip(0, 0, this.screenWidth, Globals.screenHeight - AppResources.softBarFrame.height);
                            drawY += itemH;
                        }
                    }

                    // Scroll arrows
                    if (this.scrollIndex != 0) {
                        // An up arrow is drawn when rows are hidden above the first visible row,
                        // and a down arrow when rows remain after the two visible ones.
                        ImageDrawer.drawArrow(g, (this.screenWidth >> 1) - 9,
                                AppResources.panelLayout[4] + AppResources.panelFrame.height - 12, 8, 0xFFFFFF, true);
                    }
                    if ((this.scrollIndex + 2) < items.size()) {
                        ImageDrawer.drawArrow(g, (this.screenWidth >> 1) + 1,
                                AppResources.panelLayout[4] + AppResources.panelFrame.height - 12, 8, 0xFFFFFF, false);
                    }

                    // Keeps the highlight inside the list after tracks are removed. With no tracks
                    // left it becomes -1.
                    this.selectedIndex = Math.min(this.selectedIndex, items.size() - 1);
                }

                // Undoes the slide translation and restores the full clip before the animation
                // state is advanced.
                g.translate(0, -g.getTranslateY());
                g.setClip(0, 0, this.screenWidth, this.screenHeight);

                // Slide-in animation (state 1)
                if (Globals.panelSlideState == 1) {
                    // Slide-in (state 1) moves panelSlide toward 0 by 80% of the frame height
                    // while it is at least that large, then by 3 per frame. With height 200 and a
                    // start of 180 the values are 20, 17, 14 and so on down to 2, then -1, which
                    // is clamped to 0. The next frame switches to state 2.
                    if (Globals.panelSlide > 0) {
                        int step = (AppResources.panelFrame.height * 80) / 100;
                        if (Globals.panelSlide >= step) {
                            Globals.panelSlide -= step;
                        } else {
                            Globals.panelSlide -= 3;
                        }
                        if (Globals.panelSlide < 0) {
                            Globals.panelSlide = 0;
                        }
                        Globals.needsRepaint = true;
                    } else {
                        Globals.panelSlideState = 2;
                        Globals.needsRepaint = true;
                    }
                }
                // Slide-out animation (state 3)
                if (Globals.panelSlideState == 3) {
                    // Slide-out (state 3) moves the panel down: by 80% of the height while below
                    // that, then by 20 per frame. With height 100 from 0 the values are 80 and
                    // then 100. The next frame sets state 4 and hides the panel.
                    if (Globals.panelSlide < AppResources.panelFrame.height) {
                        int step = (AppResources.panelFrame.height * 80) / 100;
                        if (Globals.panelSlide < step) {
                            Globals.panelSlide += step;
                        } else {
                            Globals.panelSlide += 20;
                        }
                    } else {
                        Globals.panelSlideState = 4;
                        this.showingDownloadList = false;
                    }
                    Globals.needsRepaint = true;
                    Globals.fullRepaint = true;
                }

                // ---- Dialog overlay ----
            } else if (this.dialogShown) {
                // The dialog is drawn only when the download list is not shown, and is clipped
                // above the soft-key bar like the panel.
                g.clipRect(0, 0, this.screenWidth, Globals.screenHeight - AppResources.softBarFrame.height);
                this.dialog.paint(
                        g,
                        AppResources.panelLayout[3],
                        AppResources.panelLayout[4],
                        AppResources.panelFrame.width,
                        AppResources.panelFrame.height);
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
        }

        // Status box for running or failed jobs
        g.setFont(AppResources.fonts[AppResources.panelLayout[0]]);

        // The box covers all three jobs. itemState's message wins over listState's, and
        // requestState's shows only when it runs alone. A running job hides the error box.
        boolean isLoading = (requestState == STATE_BUSY)
                || (itemState == STATE_BUSY)
                || (listState == STATE_BUSY);

        // One box serves all three jobs. Its second line depends on which job runs, chosen in the
        // order itemState, listState, requestState.
        if (isLoading) {
            String statusMsg = "";
            if (itemState == STATE_BUSY) {
                statusMsg = "\u0421\u043f\u0438\u0441\u043e\u043a \u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d";
            } else if (listState == STATE_BUSY) {
                statusMsg = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...";
            } else if (requestState == STATE_BUSY) {
                statusMsg = "\u8bf7\u6c42\u5904\u7406\u4e2d";
            }

            // Clipped to the status frame so the box draws over the list without touching anything
            // outside it.
            g.setClip(
                    AppResources.statusLayout[3],
                    AppResources.statusLayout[4],
                    AppResources.panelFrame.width,
                    AppResources.panelFrame.height);

            PaintUtil.drawFrame(
                    AppResources.panelFrame,
                    AppResources.statusLayout[3],
                    AppResources.statusLayout[4],
                    g);

            g.setColor(0xFFFFFF);
            g.drawString(
                    "\u0414\u043e\u0441\u0442\u0443\u043f",
                    AppResources.statusLayout[5],
                    AppResources.statusLayout[6],
                    Graphics.HCENTER | Graphics.BOTTOM);

            g.drawString(
                    statusMsg,
                    this.screenWidth / 2,
                    AppResources.statusLayout[4] + AppResources.panelFrame.height / 2,
                    Graphics.HCENTER | Graphics.TOP);
        } else if (itemState == STATE_ERROR || listState == STATE_ERROR) {
            // Only itemState and listState have an error state that is shown here.
            g.setClip(
                    AppResources.statusLayout[3],
                    AppResources.statusLayout[4],
                    AppResources.panelFrame.width,
                    AppResources.panelFrame.height);

            // Error box: the same frame and heading with a fixed message. handleKey() clears it on
            // -6.
            PaintUtil.drawFrame(
                    AppResources.panelFrame,
                    AppResources.statusLayout[3],
                    AppResources.statusLayout[4],
                    g);

            g.setColor(0xFFFFFF);
            g.drawString(
                    "\u0414\u043e\u0441\u0442\u0443\u043f",
                    AppResources.statusLayout[5],
                    AppResources.statusLayout[6],
                    Graphics.HCENTER | Graphics.BOTTOM);

            g.drawString(
                    "\u0417\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u043e!",
                    this.screenWidth / 2,
                    AppResources.statusLayout[4] + AppResources.panelFrame.height / 2,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** Draws the title bar for the current mode. */
    public final void paintTitle(Graphics g) {
        System.out.println(this.mode);
        // Centers the mode's icon, a 4-pixel gap and its title as one group. With screen 240, icon
        // 16 and text 100 pixels wide, iconX is (240 - 120) / 2 = 60 and the text starts at 80.
        // Mode 0 draws nothing.
        g.setFont(AppResources.fonts[26]);
        int iconX;
        int iconY = AppResources.titleBarFrame.height / 2;
        g.setColor(0xFFFFFF);

        switch (this.mode) {
            case ACTION_LOAD_RINGTONE:
                iconX = (this.screenWidth - (AppResources.ringtoneIcon.getWidth() + 4
                        + AppResources.fonts[26].stringWidth("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0440\u0438\u043d\u0433\u0442\u043e\u043d\u0430")))
                        / 2;
                g.drawImage(AppResources.ringtoneIcon, iconX, iconY, Graphics.LEFT | Graphics.VCENTER);
                g.drawString(
                        "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0440\u0438\u043d\u0433\u0442\u043e\u043d\u0430",
                        iconX + 4 + AppResources.ringtoneIcon.getWidth(),
                        (AppResources.titleBarFrame.height - AppResources.fontHeights[26]) / 2,
                        Graphics.TOP | Graphics.LEFT);
                return;

            case ACTION_LOAD_MELODY:
                iconX = (this.screenWidth - (AppResources.melodyIcon.getWidth() + 4
                        + AppResources.fonts[26].stringWidth("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043c\u0435\u043b\u043e\u0434\u0438\u0438")))
                        / 2;
                g.drawImage(AppResources.melodyIcon, iconX, iconY, Graphics.LEFT | Graphics.VCENTER);
                g.drawString(
                        "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043c\u0435\u043b\u043e\u0434\u0438\u0438",
                        iconX + 4 + AppResources.melodyIcon.getWidth(),
                        (AppResources.titleBarFrame.height - AppResources.fontHeights[26]) / 2,
                        Graphics.TOP | Graphics.LEFT);
                break;

            default:
                break;
        }
    }

    // -----------------------------------------------------------------------
    // handleKey: main key dispatch
    // -----------------------------------------------------------------------
    private void handleKey(int key) {
        // While a job is running only the cancel key is handled
        if (itemState == STATE_BUSY
                || requestState == STATE_BUSY
                || listState == STATE_BUSY) {
            // While any job runs only -7 is handled. An itemState item request is cancelled before a
            // listState list download, and a running requestState request cannot be cancelled from
            // here.
            if (key == -7) {
                // An item request is cancelled before a list download. The timer is stopped so its
                // task never fires, and the connection is aborted but kept for reuse by the next
                // request.
                if (itemState == STATE_BUSY) {
                    // Cancel the item request
                    if (this.timeoutTimer != null) {
                        this.timeoutTimer.cancel();
                        this.timeoutTimer = null;
                    }
                    if (this.itemConnection != null) {
                        this.itemConnection.abort();
                    }
                    // Only the reference to the worker thread is dropped.
                    if (this.connectionWorker != null) {
                        this.connectionWorker = null;
                    }
                    itemState = STATE_IDLE;
                    Globals.needsRepaint = true;

                } else if (listState == STATE_BUSY) {
                    // Cancel the list download
                    this.cancelled = true;
                    // The timer is stopped and the connection is aborted and dropped.
                    // fetchAndCache() creates a new one on its next call, and the cancelled flag
                    // makes any call already in progress return null.
                    if (this.connTimer != null) {
                        this.connTimer.cancel();
                        this.connTimer = null;
                    }
                    if (this.connection != null) {
                        this.connection.abort();
                        this.connection = null;
                    }
                    // A cancelled shortcut download leaves no list to fall back to, so the root
                    // page state is rebuilt on the next loadNextPage().
                    if (this.fromRootShortcut) {
                        this.needsReload = true;
                        this.currentPage = null;
                    }
                    // listState goes idle at once. When run() later sees the null result with
                    // cancelled set, it leaves the state idle instead of ERROR.
                    listState = STATE_IDLE;
                    Globals.needsRepaint = true;
                }
                // Always re-paint after cancel
                Globals.needsRepaint = true;
            }
            // Every other key is dropped while a job runs, including arrows, so the list cannot
            // move under the status box.
            return;
        }

        // --- Error state: the left soft key clears the error ---
        if (itemState == STATE_ERROR || listState == STATE_ERROR) {
            // Only the left soft key clears an error, and itemState's error is cleared before
            // listState's.
            if (key == -6) {
                // Only one error is cleared per press. If both jobs failed, a second -6 is needed.
                if (itemState == STATE_ERROR) {
                    itemState = STATE_IDLE;
                } else if (listState == STATE_ERROR) {
                    listState = STATE_IDLE;
                }
                Globals.needsRepaint = true;
            }
            return;
        }

        // --- The popup menu is open ---
        if (Globals.popupMenu.isOpen) {
            // While the popup is open it takes every key. Keys it does not handle are dropped here
            // instead of reaching the list.
            if (key == -1) {
                Globals.popupMenu.moveUp();
                return;
            }
            if (key == -2) {
                Globals.popupMenu.moveDown();
                return;
            }
            if (key == -5 || key == -6) {
                // The command is read before openSubmenu() changes the popup. When no submenu
                // opens, the entry is run only if it is an action.
                MenuCommand command = Globals.popupMenu.getSelected();
                if (!Globals.popupMenu.openSubmenu()) {
                    if (command.isAction) {
                        Globals.popupMenu.activateSelected();
                    }
                }
                return;
            }
            // -4 opens the submenu only when the selected command has one with entries.
            if (key == -4 && Globals.popupMenu.getSelected().submenu.entries.size() > 0) {
                Globals.popupMenu.openSubmenu();
                return;
            }
            if (key == -3) {
                Globals.popupMenu.closeSubmenu();
                return;
            }
            return;
        }

        // --- The download list overlay is active ---
        if (this.showingDownloadList) {
            // -7 only starts the slide-out. paintContent() hides the panel when state 4 is
            // reached.
            if (key == -7) {
                // Close overlay (animate out)
                Globals.needsRepaint = true;
                Globals.panelSlideState = 3;
            } else if (key == -6) {
                // -6 on the first track requests its download start, and on any other track
                // removes that track. The highlight then moves up one row, stopping at 0.
                if (this.playlist != null) {
                    int selIdx = this.selectedIndex;
                    if (selIdx >= 0 && selIdx < this.playlist.tracks.size()) {
                        if (selIdx == 0) {
                            if (this.playlist.tracks.size() != 0) {
                                // Start downloading the first item
                                this.playlist.startRequested = true;
                            }
                        } else {
                            this.playlist.tracks.removeElementAt(selIdx);
                        }
                    }
                    this.selectedIndex = Math.max(0, this.selectedIndex - 1);
                }
            } else if (key == -1) {
                // Moving above the first visible row scrolls the window up by one row.
                this.selectedIndex = Math.max(0, this.selectedIndex - 1);
                if (this.selectedIndex < this.scrollIndex) {
                    this.scrollIndex = Math.max(0, this.scrollIndex - 1);
                }
            } else if (key == -2) {
                // Scrolling starts once the highlight reaches row 2. With 4 tracks, moving from 1
                // to 2 sets scrollIndex to 1 (rows 1 and 2), and moving to 3 sets it to 2 (rows 2
                // and 3), capped at track count minus 2.
                this.selectedIndex = Math.min(
                        this.playlist.tracks.size() - 1,
                        this.selectedIndex + 1);
                if (this.selectedIndex >= 2) {
                    this.scrollIndex = Math.min(
                            this.playlist.tracks.size() - 2,
                            this.scrollIndex + 1);
                }
            }
            return;
        }

        // --- A dialog is active ---
        if (this.dialogShown) {
            // The switch handles only -5, -6 and -7. Up and down fall through to the scroll code
            // after it.
            switch (this.dialogMode) {
                case 0:
                    // Order confirmation dialog
                    if (key == -7) {
                        this.dialogShown = false;
                        Globals.needsRepaint = true;
                        break;
                    }
                    // Any other key leaves the dialog open.
                    if (key != -6 && key != -5) {
                        break;
                    }
                    // Confirming the order dialog starts the task for the current mode. requestState
                    // is set and a paint is forced first, so the status box appears before the
                    // thread runs.
                    switch (mode) {
                        case ACTION_LOAD_RINGTONE:
                            this.dialogShown = false;
                            requestState = STATE_BUSY;
                            Globals.needsRepaint = true;
                            KuGouPlayer.canvas.repaint();
                            KuGouPlayer.canvas.serviceRepaints();
                            new Thread(new WorkerTask(this)).start();
                            break;
                        case ACTION_LOAD_MELODY:
                            this.dialogShown = false;
                            requestState = STATE_BUSY;
                            Globals.needsRepaint = true;
                            KuGouPlayer.canvas.repaint();
                            KuGouPlayer.canvas.serviceRepaints();
                            new Thread(new FetchTask(this)).start();
                            break;
                        default:
                            break;
                    }
                    break;

                // Mode 1 dialog: fire or -6 starts SaveTask with the status box already drawn, and
                // -7 only closes.
                case 1:
                    if (key != -6 && key != -5) {
                        if (key == -7) {
                            this.dialogShown = false;
                            Globals.needsRepaint = true;
                        }
                        break;
                    }
                    requestState = STATE_BUSY;
                    this.dialogShown = false;
                    Globals.needsRepaint = true;
                    KuGouPlayer.canvas.repaint();
                    KuGouPlayer.canvas.serviceRepaints();
                    new Thread(new SaveTask(this)).start();
                    break;

                // Mode 2 dialog has no cancel: only fire or -6 closes it.
                case 2:
                    // Message dialog
                    if (key != -6 && key != -5) {
                        break;
                    }
                    this.dialogShown = false;
                    Globals.needsRepaint = true;
                    break;

                // Mode 3 is the dialog that showPriceDialog() builds. Confirming it starts
                // RetryTask behind the status box.
                case 3:
                    // Price dialog
                    if (key == -7) {
                        this.dialogShown = false;
                        Globals.needsRepaint = true;
                        break;
                    }
                    if (key != -6 && key != -5) {
                        break;
                    }
                    this.dialogShown = false;
                    requestState = STATE_BUSY;
                    Globals.needsRepaint = true;
                    KuGouPlayer.canvas.repaint();
                    KuGouPlayer.canvas.serviceRepaints();
                    new Thread(new RetryTask(this)).start();
                    break;

                default:
                    break;
            }
            // UP/DOWN scroll the dialog text
            if (key == -1) {
                // Arrows scroll the dialog text and never close it.
                this.dialog.scrollUp();
                return;
            }
            if (key == -2) {
                this.dialog.scrollDown();
                return;
            }

        } else {
            // --- No overlay: main navigation ---
            if (key == -6) {
                // Left soft key opens the popup menu
                KuGouPlayer.canvas.prepareMenu();
                // The popup entries depend on the page depth and the selected row. With no current
                // page depth 0 is used, the same as a root list.
                Globals.menuOpened = true;
                if (this.currentPage != null) {
                    this.updateMenuEntries(this.currentPage.depth);
                } else {
                    this.updateMenuEntries(0);
                }
                Globals.popupMenu.setVisible(true);
                return;
            }

            // Fire checks, in this order: the navigation rows by label, folder rows, section
            // headers, then plain rows. Plain rows become a queued MP3, a direct item request or
            // an order-info request.
            if (key == -5) {
                // FIRE = select / drill-down
                MenuItem selectedItem = this.menu.getSelected();
                if (selectedItem != null) {
                    // Navigation rows are recognised by label text, compared against the static
                    // templates.
                    if (selectedItem.label.equals(msgRingItem.label)) {
                        // Switch to mode 2
                        this.firstLoad = true;
                        // Clearing the page and the history and setting firstLoad makes
                        // loadNextPage() take the first-load path for the new mode.
                        this.currentPage = null;
                        this.pages.removeAllElements();
                        this.mode = ACTION_LOAD_MELODY;
                        this.loadNextPage();
                        return;
                    }
                    if (selectedItem.label.equals(musicRingItem.label)) {
                        // Switch to mode 1
                        this.firstLoad = true;
                        this.currentPage = null;
                        this.pages.removeAllElements();
                        this.mode = ACTION_LOAD_RINGTONE;
                        this.loadNextPage();
                        return;
                    }
                    // Home rebuilds the root menu. That also clears the history through
                    // resetPaging().
                    if (selectedItem.label.equals(homeItem.label)) {
                        this.loadMenu();
                        return;
                    }
                    if (selectedItem.label.equals(goBackItem.label)) {
                        this.goBack();
                        return;
                    }
                    if (selectedItem.label.equals(pageUpItem.label)) {
                        this.pageUp();
                        return;
                    }
                    if (selectedItem.label.equals(pageDownItem.label)) {
                        this.pageDown();
                        return;
                    }
                    // Folder entries open a sub-list. fromRootShortcut marks a list entered from
                    // the root shortcuts. Such lists get a home item instead of back, and
                    // cancelling their download forces the root to be rebuilt.
                    if (selectedItem.folderFlag == 1) {
                        // Folder entry: pick the mode from the root section it belongs to
                        if (this.pages.isEmpty()) {
                            // A list entered from the root menu leads with a home row and, if its
                            // download is cancelled, rebuilds the root.
                            this.fromRootShortcut = true;
                            // At the root the section fixes the mode. Rows below ringtoneHeaderIndex
                            // are the melody header and melody entries, so they pick mode 2. From
                            // the ringtone header up to boundary the mode is 1. With 5 melody and
                            // 3 ringtone entries, indexes 1..5 give mode 2 and 6..9 give mode 1.
                            if (this.menu.getSelectedIndex() < this.ringtoneHeaderIndex) {
                                this.mode = ACTION_LOAD_MELODY;
                            } else if (this.menu.getSelectedIndex() < this.boundary) {
                                this.mode = ACTION_LOAD_RINGTONE;
                            }
                        }
                        // From the root menu, needsReload is still set by loadMenu() and
                        // currentPage is null, so loadNextPage() first rebuilds the root page
                        // state for the chosen mode.
                        this.loadNextPage();
                        return;
                    }
                    // A section header opens that section's full root list. Clearing needsReload
                    // and fromRootShortcut sends loadNextPage() down its first-load path, and makes
                    // sub-pages show a back item.
                    if (selectedItem.label.equals(loadRingtoneItem.label)) {
                        this.mode = ACTION_LOAD_RINGTONE;
                        this.needsReload = false;
                        this.fromRootShortcut = false;
                        this.loadNextPage();
                        return;
                    }
                    if (selectedItem.label.equals(loadMelodyItem.label)) {
                        this.mode = ACTION_LOAD_MELODY;
                        this.needsReload = false;
                        this.fromRootShortcut = false;
                        this.loadNextPage();
                        return;
                    }

                    // At root: pick the mode from the section of the selected entry
                    if (this.pages.isEmpty()) {
                        // Plain root rows get the same section-based mode as folder rows, so the
                        // request below carries the right mType.
                        this.fromRootShortcut = true;
                        if (this.menu.getSelectedIndex() < this.ringtoneHeaderIndex) {
                            this.mode = ACTION_LOAD_MELODY;
                        } else if (this.menu.getSelectedIndex() < this.boundary) {
                            this.mode = ACTION_LOAD_RINGTONE;
                        }
                    }

                    // Melody mode and an MP3: add to the download list
                    if (this.mode == ACTION_LOAD_MELODY
                            && selectedItem.url.endsWith(".mp3")) {

                        // The title is the label text after the first separator character given by
                        // the escape. When the label has none, indexOf gives -1 and substring(0)
                        // keeps the whole label.
                        String rawTitle = selectedItem.label.substring(selectedItem.label.indexOf("\u3001") + 1);

                        // The confirmation is shown through Globals.dialogHost, not this.dialog,
                        // and only when the queue accepted the track.
                        if (this.playlist.add(new Track(selectedItem.url, rawTitle))) {
                            // Show confirmation dialog
                            DialogBox confirm = new DialogBox(
                                    "\u0414\u043e\u0441\u0442\u0443\u043f",
                                    "\u514d\u8d39\u94c3\u58f0\u300c" + rawTitle + "\u300d\u5df2\u88ab\u6dfb\u52a0\u5230\u4e0b\u8f7d\u5217\u8868",
                                    "\u786e\u5b9a",
                                    null,
                                    26);
                            Globals.dialogHost.show(confirm);
                        }
                        return;
                    }

                    if (this.mode == ACTION_LOAD_MELODY && selectedItem.directFlag == 1) {
                        // Direct item: request it as is
                        itemState = STATE_BUSY;
                        // A running request on the shared connection is aborted first. The
                        // connection is created on first use only.
                        if (this.itemConnection != null) {
                            this.itemConnection.abort();
                        } else {
                            this.itemConnection = new Connection();
                        }
                        // TimeoutTask is scheduled 30000 ms ahead. handleKey() cancels it on -7,
                        // and getTimeoutTimer() lets other tasks reach it.
                        TimeoutTask timeoutTask = new TimeoutTask(this);
                        this.timeoutTimer = new Timer();
                        this.timeoutTimer.schedule(timeoutTask, 30000L);
                        log(selectedItem.url);
                        // Start session thread
                        this.connectionWorker = new Thread(new LoadTask(this, selectedItem.url));
                        // The request runs on its own thread at maximum priority while the status
                        // box keeps the UI busy.
                        this.connectionWorker.setPriority(Thread.MAX_PRIORITY);
                        this.connectionWorker.start();
                        return;
                    }

                    // Other items: fetch order info
                    itemState = STATE_BUSY;
                    // Order-info request: the same shared connection and 30-second timer pattern,
                    // with WatchdogTask as the timer task.
                    if (this.itemConnection != null) {
                        this.itemConnection.abort();
                    } else {
                        this.itemConnection = new Connection();
                    }
                    WatchdogTask watchdog = new WatchdogTask(this);
                    this.timeoutTimer = new Timer();
                    this.timeoutTimer.schedule(watchdog, 30000L);
                    // Append mode-specific URL params
                    String requestUrl = new StringBuffer()
                            .append(selectedItem.url)
                            .append("&mType=")
                            .append(this.mode == ACTION_LOAD_RINGTONE ? "1" : "2")
                            .append("&type=2")
                            .toString();
                    // Two parameters are appended to the item URL. An item URL ending in "id=7" in
                    // mode 1 becomes "id=7&mType=1&type=2".
                    log(requestUrl);
                    this.connectionWorker = new Thread(new RetrieveTask(this, requestUrl));
                    this.connectionWorker.setPriority(Thread.MAX_PRIORITY);
                    this.connectionWorker.start();
                }
                return;
            }

            if (key == -1) {
                this.menu.moveUp();
                return;
            }

            if (key == -2) {
                this.menu.moveDown();
                return;
            }

            // -7 steps back one page. At the root menu goBack() has no effect.
            if (key == -7) {
                // Right soft key = back
                this.goBack();
            }
        }
    }

    // -----------------------------------------------------------------------
    // onKeyPressed: records a key press for deferred handling
    // -----------------------------------------------------------------------
    protected final void onKeyPressed(int key) {
        // Presses during a slide are dropped entirely, so they are neither dispatched nor
        // repeated.
        if (this.animating) {
            return;
        }

        // pendingKey is dispatched once by the next tick(), and pressKey starts hold counting for
        // repeats.
        this.pendingKey = key;
        this.pressKey = key;
        this.holdCount = 0;
        this.heldKey = 0;
    }

    // -----------------------------------------------------------------------
    // onKeyReleased: called on key release
    // -----------------------------------------------------------------------
    protected final void onKeyReleased() {
        // A release before the repeat delay sets lastKey, which tick() consumes once.
        if (this.holdCount < Globals.keyRepeatDelay) {
            this.lastKey = this.pressKey;
        }
        // Clearing heldKey here is what stops the per-tick repeat of up and down.
        this.heldKey = 0;
        this.holdCount = 0;
        this.pressKey = 0;
    }

    // -----------------------------------------------------------------------
    // showPage: loads a page of items from currentResult into the menu
    //
    // direction : direction of the slide animation
    // offset    : starting item index in currentResult.items
    // -----------------------------------------------------------------------
    private void showPage(boolean direction, int offset) {
        // Rebuilds the menu as one window of currentResult. The window has a leading row (page up,
        // home or back), up to pageSize list rows, an optional page-down row and, on sub-pages,
        // the mode's restart row. The work is done while holding menu.lock.
        synchronized (this.menu.lock) {
            // The slide starts before clear(), so the outgoing menu is still intact for
            // beginAnimation().
            this.beginAnimation(direction);

            this.pageOffset = Math.max(0, offset);

            // Clear all items from the menu
            this.menu.clear();

            // ---- Leading navigation item ----
            if (this.pageOffset != 0) {
                // Inside a long list: page up
                pageUpItem.flag = 1;
                // Any window past the first leads with page-up instead of a home or back row.
                MenuItem pageUpEntry = new MenuItem(pageUpItem);
                pageUpEntry.selectedIcon = new ItemIcon(AppResources.pageUpIcon);
                this.menu.add(pageUpEntry);

            } else if (this.currentPage != null
                    && this.currentPage.depth != 0
                    && this.pageOffset < this.pageSize) {
                // First page of a sub-list
                if (this.fromRootShortcut) {
                    // Pages reached from the root shortcuts (fromRootShortcut) lead home instead of
                    // back one page.
                    this.addHomeItem();
                } else {
                    // Sub-pages opened from a section header lead with a back row, which goBack()
                    // handles.
                    goBackItem.flag = 1;
                    MenuItem goBackEntry = new MenuItem(goBackItem);
                    goBackEntry.selectedIcon = new ItemIcon(AppResources.backIcon);
                    this.menu.add(goBackEntry);
                }
            } else {
                // Root-level pages (depth 0 or no page state) lead with home and clear
                // needsReload, so getDepth() then reports the page depth.
                this.needsReload = false;
                this.addHomeItem();
            }

            // -------------------------------------------------------
            // Add items from currentResult for this page window
            // -------------------------------------------------------
            int pageEndCalc = Math.min(
                    this.currentResult.items.size(),
                    this.pageOffset + this.pageSize);

            // With 45 items and offset 40, rows 40..44 are added, pageEnd becomes 45 and no
            // page-down row follows.
            for (int i = this.pageOffset; i < pageEndCalc; i++) {
                ListItem sourceItem = (ListItem) this.currentResult.items.elementAt(i);
                MenuItem menuItemEntry = new MenuItem(sourceItem);

                // Flagged items get the mark icon
                if (sourceItem.flag == 1) {
                    menuItemEntry.icon = new ItemIcon(AppResources.markIcon);
                    menuItemEntry.selectedIcon = menuItemEntry.icon;
                }

                this.menu.add(menuItemEntry);
            }

            // pageEnd is saved for pageDown(), which starts the next window here.
            this.pageEnd = pageEndCalc;

            // ---- Trailing page-down item ----
            if (pageEndCalc < this.currentResult.items.size()) {
                // Page-down appears only when items remain after this window.
                pageDownItem.flag = 1;
                MenuItem pageDownEntry = new MenuItem(pageDownItem);
                pageDownEntry.selectedIcon = new ItemIcon(AppResources.pageDownIcon);
                this.menu.add(pageDownEntry);
            }

            // ---- Mode-specific bottom item on sub-pages ----
            if (!this.needsReload && this.currentPage != null
                    && this.currentPage.depth != 0) {
                // Sub-pages end with the restart row of their mode, which reopens that mode's root
                // list.
                if (this.mode == ACTION_LOAD_MELODY) {
                    msgRingItem.flag = 1;
                    MenuItem msgRingEntry = new MenuItem(msgRingItem);
                    msgRingEntry.selectedIcon = new ItemIcon(AppResources.markIcon);
                    msgRingEntry.icon = msgRingEntry.selectedIcon;
                    this.menu.add(msgRingEntry);

                } else if (this.mode == ACTION_LOAD_RINGTONE) {
                    musicRingItem.flag = 1;
                    MenuItem musicRingEntry = new MenuItem(musicRingItem);
                    musicRingEntry.selectedIcon = new ItemIcon(AppResources.markIcon);
                    musicRingEntry.icon = musicRingEntry.selectedIcon;
                    this.menu.add(musicRingEntry);
                }
            }

            // Default cursor to the item after the leading navigation item
            if (this.menu.items.size() > 1) {
                // Row 0 is always the leading navigation row, so the cursor starts on the first
                // row after it.
                this.menu.select(1);
            }

            Globals.needsRepaint = true;
        }
    }

    // -----------------------------------------------------------------------
    // fetchResult: read a cached XML file and parse it into a PageResult
    // -----------------------------------------------------------------------
    private PageResult fetchResult(String url) {
        // Reads a cached list file and parses it. Every failure, a non-zero status and an empty
        // list all give null, so callers treat them all as a cache miss and fall back to
        // downloading.
        if (url == null) {
            return null;
        }

        // openFile() returns the file's byte length through this one-element array.
        int[] length = new int[1];
        InputStream inStream = HttpLoader.openFile(url, length);
        if (inStream == null) {
            return null;
        }

        byte[] rawBytes = new byte[length[0]];
        try {
            // readFully() reads exactly that many bytes, and a shorter stream throws an
            // IOException, which makes the result null.
            new DataInputStream(inStream).readFully(rawBytes);
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        ByteArrayInputStream byteStream = new ByteArrayInputStream(rawBytes);
        try {
            PageResult pageResult = ResultParser.parse(byteStream);
            if (pageResult == null) {
                return null;
            }
            if (pageResult.status != 0) {
                return null;
            }
            // An empty cached list counts as a miss, so callers push the page for download instead
            // of showing nothing.
            return (pageResult.items.size() > 0) ? pageResult : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // -----------------------------------------------------------------------
    // Download a list and cache it to the given path.
    // Guarded by a 30-second timeout; honours the cancelled flag.
    // -----------------------------------------------------------------------
    private synchronized PageResult fetchAndCache(String url, String savePath) {
        // synchronized on this browser, so downloads from init() and run() never share the
        // connection at the same time. The connection is recreated when a cancel has dropped it.
        if (this.connection == null) {
            this.connection = new Connection();
        }
        // cancelled is checked before and after arming the timer, so a cancel that lands in
        // between still stops the call.
        if (this.cancelled) {
            return null;
        }
        // DelayTask fires after 30000 ms unless the request returns first and the timer is
        // cancelled.
        DelayTask delayTask = new DelayTask(this);
        this.connTimer = new Timer();
        this.connTimer.schedule(delayTask, 30000L); // 30-second timeout
        if (this.cancelled) {
            return null;
        }
        try {
            // succeeded and data are read only after request() returns.
            this.connection.request(url, Globals.netMode);
            this.connTimer.cancel();

            if (this.cancelled) {
                return null;
            }
            if (!this.connection.succeeded) {
                return null;
            }

            // Parse the downloaded XML
            ByteArrayInputStream byteStream = new ByteArrayInputStream(this.connection.data);
            PageResult result = ResultParser.parse(byteStream);
            byteStream.close();
            if (result == null) {
                return null;
            }

            log("old:" + (this.currentPage == null ? "" : this.currentPage.version));

            // A non-zero status is returned without caching. run() treats status 1 as a quiet
            // failure and any other status as an error.
            if (result.status != 0) {
                return result;
            }

            // Only a list with items is saved, so fetchResult() never reads back an empty list
            // from here. A list with no items but with extras is returned unsaved. With neither,
            // the result is released and null returned.
            if (result.items != null && result.items.size() > 0) {
                // Cache to local file
                HttpLoader.saveFile(savePath, this.connection.data);
            } else if (result.extras == null || result.extras.size() <= 0) {
                result.release();
                return null;
            }

            // The connection's buffer is released after parsing and saving, and the connection
            // object is kept for the next call.
            this.connection.release();
            log("new:" + result.version);
            log("ID:" + result.id);

            return result;

        } catch (Exception e) {
            // The timer is cancelled on this path too, so DelayTask does not fire after the
            // failure.
            e.printStackTrace();
            if (this.connTimer != null) {
                this.connTimer.cancel();
            }
            return null;
        }
    }

    // -----------------------------------------------------------------------
    // tick: called each frame
    // Handles key repeat and the slide animation.
    // -----------------------------------------------------------------------
    public final void tick() {
        // ---- Deferred key dispatch ----
        if (this.pendingKey != 0) {
            // A press is dispatched exactly once, on the first tick after onKeyPressed()
            // recorded it.
            this.handleKey(this.pendingKey);
            // Key work happens here on the tick, not in the key callbacks. pendingKey is cleared
            // after dispatch, so the press acts only once.
            this.pendingKey = 0;
        }

        // ---- Key hold logic ----
        if (this.pressKey != 0) {
            // Key is still held
            if (this.holdCount++ > Globals.keyRepeatDelay) {
                // holdCount is compared before it is incremented. With keyRepeatDelay 5 the press
                // becomes a held key on the 7th tick. Up and down then repeat once per tick, from
                // the next tick until onKeyReleased().
                this.heldKey = this.pressKey;
                // Clearing pressKey ends hold counting. heldKey keeps the key repeating on later
                // ticks.
                this.pressKey = 0;
            }
        } else if (this.lastKey != 0) {
            // Key was just released
            this.lastKey = 0;
        } else if (this.heldKey != 0) {
            // Repeat handler
            int h = this.heldKey;

            // Repeats follow the same layer order as handleKey(): popup, download list, dialog,
            // then the list. The list repeats only while no list download runs.
            if (Globals.popupMenu.isOpen) {
                // Popup menu is open
                if (h == -1) {
                    Globals.popupMenu.moveUp();
                } else if (h == -2) {
                    Globals.popupMenu.moveDown();
                }
            } else if (this.showingDownloadList) {
                // Playlist scroll
                if (h == -1) {
                    this.selectedIndex = Math.max(0, this.selectedIndex - 1);
                    if (this.selectedIndex < this.scrollIndex) {
                        this.scrollIndex = Math.max(0, this.scrollIndex - 1);
                    }
                } else if (h == -2) {
                    this.selectedIndex = Math.min(
                            this.playlist.tracks.size() - 1,
                            this.selectedIndex + 1);
                    if (this.selectedIndex >= 2) {
                        this.scrollIndex = Math.min(
                                this.playlist.tracks.size() - 2,
                                this.scrollIndex + 1);
                    }
                }
            } else if (this.dialogShown) {
                // Dialog scroll
                if (h == -1) {
                    this.dialog.scrollUp();
                } else if (h == -2) {
                    this.dialog.scrollDown();
                }
            } else if (this.listState == STATE_IDLE) {
                // Menu scroll
                if (h == -1) {
                    this.menu.moveUp();
                } else if (h == -2) {
                    this.menu.moveDown();
                }
            }
        }

        // ---- Slide animation ----
        while (this.animating) {
            // The whole slide runs inside this loop with a synchronous repaint at each step, so
            // tick() returns only after the slide is finished. With width 240 and slideSteps 8,
            // each step moves 30 pixels and eight steps reach 240.
            int step = AppResources.listFrame.width;

            if (this.animDirection) {
                // Move offset towards +width
                this.animOffset += step / Globals.slideSteps;
                // The offset is clamped to the full width, and a full repaint is requested to
                // clear what is left of the outgoing list.
                if (this.animOffset >= step) {
                    Globals.fullRepaint = true;
                    this.animating = false;
                    this.animOffset = step;
                }
            } else {
                // Move offset towards -width
                this.animOffset -= step / Globals.slideSteps;
                if (this.animOffset <= -step) {
                    Globals.fullRepaint = true;
                    this.animating = false;
                    this.animOffset = -step;
                }
            }

            // Repaint
            Globals.needsRepaint = true;
            // serviceRepaints() blocks until the paint is done, so each step is drawn before the
            // next.
            KuGouPlayer.canvas.repaint();
            KuGouPlayer.canvas.serviceRepaints();
        }

        // ---- Free overlay after animation settles ----
        if (this.overlay != null) {
            // The loop above has finished any slide, so the outgoing list is released in the same
            // tick it started.
            this.overlay.clear();
            this.overlay = null;
        }
    }

    // -----------------------------------------------------------------------
    // getDepth: returns current page depth or -1 if in reload mode
    // -----------------------------------------------------------------------
    public final int getDepth() {
        // -1 marks the state loadMenu() leaves: the root page state must be rebuilt before a list
        // opens.
        if (this.needsReload && this.currentPage == null) {
            return -1;
        }
        return this.currentPage.depth;
    }

    // -----------------------------------------------------------------------
    // updateMenuEntries: choose the popup menu entries for the current state
    // -----------------------------------------------------------------------
    private void updateMenuEntries(int depth) {
        // Nothing loaded yet: default entries
        if (this.currentResult == null) {
            // No list has been shown yet, so the popup gets the default entries.
            Globals.popupMenu.setEntries(Globals.defaultMenuEntries, AppResources.menuIcons[0]);
            return;
        }

        // Top-level list
        if (depth == 0) {
            // Row 0 is the leading navigation row. A non-folder row past it gets the item entries
            // of the mode. With mode 0 neither case matches and the popup keeps its previous
            // entries.
            if (this.menu.getSelectedIndex() != 0 && this.menu.getSelected().folderFlag == 0) {
                // A plain entry is selected
                switch (this.mode) {
                    case ACTION_LOAD_RINGTONE:
                        Globals.popupMenu.setEntries(Globals.ringtoneItemEntries, AppResources.menuIcons[0]);
                        break;
                    case ACTION_LOAD_MELODY:
                        Globals.popupMenu.setEntries(Globals.melodyItemEntries, AppResources.menuIcons[0]);
                        return;
                }
                return;
            }
            Globals.popupMenu.setEntries(Globals.topListEntries, AppResources.menuIcons[0]);
            return;
        }

        // Sub-list
        if (this.menu.getSelectedIndex() != 0 && this.menu.getSelected().folderFlag == 0) {
            switch (this.mode) {
                case ACTION_LOAD_RINGTONE:
                    Globals.popupMenu.setEntries(Globals.ringtoneSubItemEntries, AppResources.menuIcons[0]);
                    break;
                case ACTION_LOAD_MELODY:
                    Globals.popupMenu.setEntries(Globals.melodySubItemEntries, AppResources.menuIcons[0]);
                    return;
            }
            return;
        }
        Globals.popupMenu.setEntries(Globals.subListEntries, AppResources.menuIcons[0]);
    }

    // -----------------------------------------------------------------------
    // Utility: beginAnimation
    // -----------------------------------------------------------------------
    private void beginAnimation(boolean direction) {
        // The outgoing menu becomes overlay, which paintContent() draws as the list sliding away,
        // unless animationMode is 2.
        Globals.fullRepaint = true;
        if (Globals.animationMode != 2) {
            this.overlay = new MenuView(this.menu);
        }
        // The offset starts at 0, and tick() runs the slide to the edge set by direction.
        this.animOffset = 0;
        this.animating = true;
        this.animDirection = direction;
    }

    // =======================================================================
    // Runnable: background thread that processes the retry queue (pageStack).
    // =======================================================================
    public void run() {
        // Polls pageStack once a second. A page taken from it is downloaded through
        // fetchAndCache() and, if pending, becomes the current page on success.
        for (; ; ) {
            // Wait until there's something in the retry stack
            if (this.pageStack.isEmpty()) {
                try {
                    Thread.sleep(1000L);
                    continue;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
            }

            PageState retryPage = (PageState) this.pageStack.pop();

            // Only pending pages drive listState and the status box; other pages are downloaded
            // just to refresh their cache.
            if (retryPage.pending) {
                // listState goes busy before the repaint below, so the status box is on screen
                // before the blocking download.
                listState = STATE_BUSY;
            }

            KuGouPlayer.canvas.repaint();
            KuGouPlayer.canvas.serviceRepaints();

            log(retryPage.requestUrl(this.total));

            // Download and cache
            PageResult result = this.fetchAndCache(
                    retryPage.requestUrl(this.total),
                    retryPage.cachePath());

            // Status 0 with items shows the list. Status 1 and a 0 status with no items end
            // quietly. Other statuses and failures show the error box, except after a user cancel.
            if (retryPage.pending) {
                if (result != null) {
                    switch (result.status) {
                        case 0:
                            // Success: set as new current page
                            if (result.items.size() > 0) {
                                retryPage.id = result.id;
                                retryPage.version = result.version;

                                if (this.currentResult != null) {
                                    this.currentResult.release();
                                }
                                this.currentResult = result;

                                // The current page goes into history only if it is shallower. A
                                // first-load root page has the same depth as its pending copy and
                                // is replaced, while a current depth of 0 and a retry depth of 2
                                // push the depth-0 page.
                                if (this.currentPage != null
                                        && this.currentPage.depth < retryPage.depth) {
                                    this.pages.addElement(this.currentPage);
                                }
                                this.currentPage = retryPage;

                                // The new page slides in from the direction opposite to the one
                                // used by loadNextPage() cache hits.
                                this.showPage(true, 0);
                            }
                            listState = STATE_IDLE;
                            break;

                        case 1:
                            result.release();
                            listState = STATE_IDLE;
                            break;

                        default:
                            // Other error
                            listState = STATE_ERROR;
                            break;
                    }
                } else {
                    listState = STATE_ERROR;
                    if (this.cancelled) {
                        listState = STATE_IDLE;
                    }
                }
                // The cancel flag is cleared only after a pending page, so a cancel stops exactly
                // that download.
                this.cancelled = false;
                log("OK");
            } else {
                // Not pending: just dispose the result
                if (result != null) {
                    // A page that is not pending keeps its result only in the cache file written
                    // by fetchAndCache().
                    result.release();
                }
            }

            // The page's pending mark is cleared, and the next paint redraws the list and the
            // status box.
            retryPage.pending = false;
            Globals.needsRepaint = true;
        }
    }

    // -----------------------------------------------------------------------
    // onCommand: handle named actions from the popup menu
    // -----------------------------------------------------------------------
    public final void onCommand(String commandName, MenuCommand item) {
        // Key state is cleared so the key that chose the command does not also repeat or act on
        // the list.
        this.resetKeys();

        // This command does nothing beyond the key reset.
        if (commandName.equals("backto root")) {
            return;
        }

        if (commandName.equals("toggle mark")) {
            MenuActions.toggleMark(item);
            return;
        }

        // The popup is hidden before the command runs, so the list or panel it opens is not
        // covered.
        if (commandName.equals("into")) {
            Globals.popupMenu.setVisible(false);

            switch (item.id) {
                case 66:
                    this.pageDown();
                    return;

                case 67:
                    this.pageUp();
                    return;

                case 69:
                    // Reload current page: push to stack as pending
                    this.currentPage.pending = true;
                    this.pageStack.push(this.currentPage);
                    return;

                // These command ids act like fire on the selected list row.
                case 84:
                    this.handleKey(-5);
                    return;

                case 85:
                    this.handleKey(-5);
                    return;

                case 86:
                    // Show the download list
                    if (this.playlist != null) {
                        // The panel starts 20 pixels short of fully hidden, and state 1 makes
                        // paintContent() slide it up.
                        this.showingDownloadList = true;
                        Globals.panelSlide = AppResources.panelFrame.height - 20;
                        Globals.panelSlideState = 1;
                    }
                    return;

                case 87:
                    this.handleKey(-5);
                    return;

                default:
                    // Any other id is passed to MenuActions with the midlet.
                    MenuActions.execute(item.id, this.midlet);
                    break;
            }
        }
    }

    /**
     * Appends a home row. handleKey() sends it to loadMenu(), which rebuilds the root menu and
     * clears the history.
     */
    private void addHomeItem() {
        // Appends the item that leads back to the root menu
        homeItem.flag = 1;
        MenuItem item = new MenuItem(homeItem);
        item.selectedIcon = new ItemIcon(AppResources.backIcon);
        this.menu.add(item);
    }

    // -----------------------------------------------------------------------
    // Accessors
    // -----------------------------------------------------------------------

    /** Returns the MenuView. */
    public final MenuView getMenu() {
        return this.menu;
    }

    /** Returns true if the root list must be rebuilt. */
    public final boolean needsReload() {
        return this.needsReload;
    }

    /** Returns true if the browser is fully idle (no jobs, no overlay, no dialog). */
    public final boolean isIdle() {
        // Idle means no job in any of the three job fields, no download panel and no dialog.
        return !this.showingDownloadList
                && this.listState == STATE_IDLE
                && this.itemState == STATE_IDLE
                && this.requestState == STATE_IDLE
                && !this.dialogShown;
    }

    /** Returns true if the download list overlay is open. */
    public final boolean isDownloadListShown() {
        return this.showingDownloadList;
    }

    /** Returns true if a job ended in error. */
    public final boolean hasError() {
        return this.listState == STATE_ERROR || this.itemState == STATE_ERROR;
    }

    /** Returns true if a dialog is currently shown. */
    public final boolean isDialogShown() {
        return this.dialogShown;
    }

    /** Returns true if a dialog-started request is in flight. */
    public final boolean isBusy() {
        return this.requestState == STATE_BUSY;
    }

    /** Returns true if the playlist has any items. */
    public final boolean hasPlaylist() {
        return this.playlist != null && this.playlist.tracks.size() != 0;
    }

    // --- Static accessors for the helper tasks ------------------------------

    static DialogPanel getPanel(RingtoneBrowser ringtoneBrowser) {
        return ringtoneBrowser.panel;
    }

    /**
     * Each setter returns the value it stored, so a task can use the call as an assignment
     * expression.
     */
    static DialogBox setDialog(RingtoneBrowser ringtoneBrowser, DialogBox dialog) {
        ringtoneBrowser.dialog = dialog;
        return dialog;
    }

    static int setDialogMode(RingtoneBrowser ringtoneBrowser, int dialogMode) {
        ringtoneBrowser.dialogMode = dialogMode;
        return dialogMode;
    }

    static int resetRequestState(RingtoneBrowser ringtoneBrowser, int state) {
        ringtoneBrowser.requestState = STATE_IDLE;
        return STATE_IDLE;
    }

    static Connection getItemConnection(RingtoneBrowser ringtoneBrowser) {
        return ringtoneBrowser.itemConnection;
    }

    /**
     * A task can set ERROR here, which keeps the error box up and blocks keys until -6 clears it.
     */
    static int setItemState(RingtoneBrowser ringtoneBrowser, int state) {
        ringtoneBrowser.itemState = state;
        return state;
    }

    static Thread getWorker(RingtoneBrowser ringtoneBrowser) {
        return ringtoneBrowser.connectionWorker;
    }

    static Timer getTimeoutTimer(RingtoneBrowser ringtoneBrowser) {
        return ringtoneBrowser.timeoutTimer;
    }

    static RingCache getCache(RingtoneBrowser ringtoneBrowser) {
        return ringtoneBrowser.cache;
    }

    static PriceInfo setPriceInfo(RingtoneBrowser ringtoneBrowser, PriceInfo priceinfo) {
        ringtoneBrowser.priceInfo = priceinfo;
        return priceinfo;
    }

    static PriceInfo getPriceInfo(RingtoneBrowser ringtoneBrowser) {
        return ringtoneBrowser.priceInfo;
    }

    /**
     * Builds the mode 3 dialog from price info. Status 0 lists the details and offers a left soft
     * key. Status 1 shows a fixed message with no left key. Any other status gives an empty body.
     * A null argument leaves everything unchanged.
     */
    static void showPriceDialog(RingtoneBrowser ringtoneBrowser, PriceInfo priceinfo) {
        if (priceinfo != null) {
            String title = "";
            StringBuffer stringbuffer = new StringBuffer();
            String leftSoftKey = null;
            switch (priceinfo.status) {
                case 0:
                    // Float.parseFloat throws NumberFormatException for a price that is not a
                    // number. A price of exactly 0.0 picks the first title.
                    title = (Float.parseFloat(priceinfo.price) == 0.0F) ? "- \u514d\u8d39\u94c3\u58f0 -" : "- \u94c3\u58f0\u4e0b\u8f7d -";
                    stringbuffer.append("\u4e0b\u8f7d\u514dGPRS\u6d41\u91cf\n");
                    stringbuffer.append("\u6b4c\u66f2\u540d:\n");
                    stringbuffer.append(priceinfo.songName);
                    stringbuffer.append("\n\u6b4c\u624b\u540d:\n");
                    stringbuffer.append(priceinfo.singerName);
                    stringbuffer.append("\n\u4ea7\u54c1\u4ef7\u683c(\u5143):\n");
                    stringbuffer.append(priceinfo.price);
                    leftSoftKey = "\u786e\u5b9a";
                    break;

                case 1:
                    stringbuffer.append("\u8ba2\u8d2d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                    break;

                default:
                    break;
            }
            // dialogMode 3 makes a confirm in handleKey() start RetryTask.
            ringtoneBrowser.dialog = new DialogBox(title, stringbuffer.toString(), leftSoftKey, "\u041d\u0430\u0437\u0430\u0434", 26);
            ringtoneBrowser.dialogShown = true;
            ringtoneBrowser.dialogMode = 3;
        }
    }

    static DownloadQueue getPlaylist(RingtoneBrowser ringtoneBrowser) {
        return ringtoneBrowser.playlist;
    }

    static boolean setDialogShown(RingtoneBrowser ringtoneBrowser, boolean flag) {
        ringtoneBrowser.dialogShown = true;
        return true;
    }

    static String getBaseUrl(RingtoneBrowser ringtoneBrowser) {
        return ringtoneBrowser.baseUrl;
    }

    static ItemSource getItemSource(RingtoneBrowser ringtoneBrowser) {
        return ringtoneBrowser.itemSource;
    }

    static ItemSource setItemSource(RingtoneBrowser ringtoneBrowser, ItemSource itemSource) {
        ringtoneBrowser.itemSource = itemSource;
        return itemSource;
    }

    static AccountInfo getAccountInfo(RingtoneBrowser ringtoneBrowser) {
        return ringtoneBrowser.accountInfo;
    }

    static DialogPanel setPanel(RingtoneBrowser ringtoneBrowser, DialogPanel panel) {
        ringtoneBrowser.panel = panel;
        return panel;
    }

    static Connection getListConnection(RingtoneBrowser ringtoneBrowser) {
        return ringtoneBrowser.connection;
    }

    static AccountInfo setAccountInfo(RingtoneBrowser ringtoneBrowser, AccountInfo info) {
        ringtoneBrowser.accountInfo = info;
        return info;
    }

    static DataStore getStore(RingtoneBrowser ringtoneBrowser) {
        return ringtoneBrowser.store;
    }

    /**
     * Builds the mode 0 order dialog from account info. Code "000000" lists the details for the
     * current mode and stores that mode's URL in baseUrl. Three other codes show the server
     * message, and any other code gives an empty body. A confirm then starts WorkerTask in mode 1
     * or FetchTask in mode 2.
     */
    static void showAccountDialog(RingtoneBrowser ringtoneBrowser, AccountInfo info) {
        String title;
        StringBuffer stringbuffer;
        String leftSoftKey;
        if (info == null) {
            return;
        }
        title = "";
        stringbuffer = new StringBuffer();
        leftSoftKey = null;
        if (info.code.equals("000000")) {
            switch (ringtoneBrowser.mode) {
                case ACTION_LOAD_RINGTONE:
                    title = (Float.parseFloat(info.price) == 0.0F) ? "- \u514d\u8d39\u5f69\u94c3 -" : "- \u5f69\u94c3\u8ba2\u8d2d -";
                    // baseUrl now holds the mode 1 URL from the account info for the task started
                    // on confirm.
                    ringtoneBrowser.baseUrl = info.ringtoneUrl;
                    stringbuffer.append("\u6b4c\u66f2\u540d:\n");
                    stringbuffer.append(info.songName);
                    stringbuffer.append("\n\u6b4c\u624b\u540d:\n");
                    stringbuffer.append(info.singerName);
                    stringbuffer.append("\n\u5f69\u94c3\u6709\u6548\u671f\u81f3:\n");
                    stringbuffer.append(info.validUntil);
                    stringbuffer.append("\n\u4ea7\u54c1\u4ef7\u683c(\u5143):\n");
                    stringbuffer.append(info.price);
                    leftSoftKey = "\u8ba2\u8d2d";
                    break;

                case ACTION_LOAD_MELODY:
                    title = (Float.parseFloat(info.price) == 0.0F) ? "- \u514d\u8d39\u94c3\u58f0 -" : "- \u94c3\u58f0\u4e0b\u8f7d -";
                    // In mode 2 baseUrl takes the melody URL instead.
                    ringtoneBrowser.baseUrl = info.melodyUrl;
                    stringbuffer.append("\u4e0b\u8f7d\u514dGPRS\u6d41\u91cf\n");
                    stringbuffer.append("\u6b4c\u66f2\u540d:\n");
                    stringbuffer.append(info.songName);
                    stringbuffer.append("\n\u6b4c\u624b\u540d:\n");
                    stringbuffer.append(info.singerName);
                    stringbuffer.append("\n\u4ea7\u54c1\u4ef7\u683c(\u5143):\n");
                    stringbuffer.append(info.price);
                    leftSoftKey = "\u786e\u5b9a";
                    break;

                default:
                    break;
            }
        } else if (info.code.equals("999999")) {
            stringbuffer.append(info.message);
        } else if (info.code.equals("900001")) {
            stringbuffer.append(info.message);
        } else if (info.code.equals("900002")) {
            stringbuffer.append(info.message);
        }
        // A left soft key is offered only for code "000000" in mode 1 or 2, so the other dialogs
        // can only be closed.
        ringtoneBrowser.dialog = new DialogBox(title, stringbuffer.toString(), leftSoftKey, "\u041d\u0430\u0437\u0430\u0434", 26);
        ringtoneBrowser.dialogShown = true;
        ringtoneBrowser.dialogMode = 0;
    }

    private RingCache cache;
    private Thread connectionWorker;
    /**
     * Current mode: 1 or 2 while a list is open, 0 after resetPaging().
     */
    private int mode;
    private Timer timeoutTimer;
    /**
     * Job state of item requests started from the list. Tasks update it through setItemState().
     */
    private int itemState;
    /**
     * The single root history entry that the first-load path reuses each time.
     */
    private final PageState emptyPage = new PageState();
    /**
     * Job state of list downloads, driven by init(), run() and the -7 cancel.
     */
    private int listState;
    /**
     * Job state of requests started from dialogs. It is set busy in handleKey() before the task
     * thread starts.
     */
    private int requestState;

}
