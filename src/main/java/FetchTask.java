/**
 * Downloads the confirmed melody into the cache and asks whether to save it.
 */
public final class FetchTask implements Runnable {

    private RingtoneBrowser browser;

    public FetchTask(RingtoneBrowser browser) {
        this.browser = browser;
    }

    public void run() {
        Connection connection = new Connection();
        // Requests the browser's base url with the shared network mode, holding the whole body in
        // memory.
        connection.request(RingtoneBrowser.getBaseUrl(this.browser), Globals.netMode);
        // DialogBox.open also returns the request state to idle, so a failure ends the job.
        if (!connection.succeeded) {
            DialogBox.open(this.browser, 2, "\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", null);
            return;
        }
        // Keeps the body in the browser's cache, named after the order's song with .mp3 appended,
        // for the save question of mode 1.
        RingCache cache = RingtoneBrowser.getCache(this.browser);
        cache.name = RingtoneBrowser.getAccountInfo(this.browser).songName + ".mp3";
        cache.data = connection.data;
        DialogBox.open(this.browser, 1, "\u4e0b\u8f7d\u5b8c\u6210\uff0c\u662f\u5426\u4fdd\u5b58\uff1f", "\u041d\u0430\u0437\u0430\u0434");
    }
}
