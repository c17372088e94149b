import java.util.TimerTask;

/**
 * The 30-second limit of a list download: aborts the list connection.
 */
public final class DelayTask extends TimerTask {

    private RingtoneBrowser browser;

    public DelayTask(RingtoneBrowser browser) {
        this.browser = browser;
    }

    public void run() {
        Connection connection = RingtoneBrowser.getListConnection(this.browser);
        if (connection != null) {
            connection.abort();
        }
    }
}
