/**
 * Saves the downloaded melody and says whether it worked.
 */
public final class SaveTask implements Runnable {

    private RingtoneBrowser browser;

    public SaveTask(RingtoneBrowser browser) {
        this.browser = browser;
    }

    public void run() {
        RingCache cache = RingtoneBrowser.getCache(this.browser);
        // The store's boolean result alone picks between the two texts; the cached name and data
        // are passed as they are.
        boolean saved = RingtoneBrowser.getStore(this.browser).save(cache.name, cache.data);
        // Mode 2 is a message box.
        DialogBox.open(this.browser, 2, saved ? "\u4fdd\u5b58\u6210\u529f" : "\u4fdd\u5b58\u5931\u8d25", null);
    }
}
