import java.util.TimerTask;

/**
 * The 30-second limit of an item request: shows the error box and aborts the request.
 */
public class TimeoutTask extends TimerTask {

    private RingtoneBrowser browser;

    public TimeoutTask(RingtoneBrowser browser) {
        this.browser = browser;
    }

    public void run() {
        RingtoneBrowser.setItemState(this.browser, RingtoneBrowser.STATE_ERROR);
        Globals.needsRepaint = true;
        Connection connection = RingtoneBrowser.getItemConnection(this.browser);
        if (connection != null) {
            connection.abort();
        }
    }
}
