import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Timer;

/**
 * Requests the price information of a direct entry and shows the price dialog.
 */
public class LoadTask implements Runnable {

    protected RingtoneBrowser browser;
    private String url;

    public LoadTask(RingtoneBrowser browser, String url) {
        this.browser = browser;
        this.url = url;
    }

    public void run() {
        Connection connection = RingtoneBrowser.getItemConnection(this.browser);
        connection.request(this.url, Globals.netMode);
        // A cancelled request has been forgotten by the browser: its answer is dropped.
        if (RingtoneBrowser.getWorker(this.browser) != Thread.currentThread()) {
            return;
        }
        Timer timer = RingtoneBrowser.getTimeoutTimer(this.browser);
        if (timer != null) {
            timer.cancel();
        }
        try {
            if (connection.succeeded) {
                this.show(new ByteArrayInputStream(connection.data));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        RingtoneBrowser.setItemState(this.browser, RingtoneBrowser.STATE_ERROR);
        Globals.needsRepaint = true;
    }

    /** Shows the answer's dialog; throws when the answer is unusable. */
    protected void show(InputStream answer) throws Exception {
        PriceInfo info = ResultParser.parsePrice(answer);
        RingtoneBrowser.setPriceInfo(this.browser, info);
        RingtoneBrowser.setItemState(this.browser, RingtoneBrowser.STATE_IDLE);
        RingtoneBrowser.showPriceDialog(this.browser, info);
    }
}
