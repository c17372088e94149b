/*
 * Sends the order request to the browser's base URL in the current network mode, then opens a mode
 * 2 message. The message holds the order answer's text, or the preset failure text when the
 * request did not succeed or its answer cannot be parsed.
 */
import java.io.ByteArrayInputStream;

/**
 * Sends the confirmed ringtone order and shows the server's answer.
 */
public final class WorkerTask implements Runnable {

    private RingtoneBrowser browser;

    public WorkerTask(RingtoneBrowser browser) {
        this.browser = browser;
    }

    public void run() {
        Connection connection = new Connection();
        connection.request(RingtoneBrowser.getBaseUrl(this.browser), Globals.netMode);
        String text = "\u8ba2\u8d2d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
        try {
            if (connection.succeeded) {
                text = ResultParser.parseOrder(new ByteArrayInputStream(connection.data)).message;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DialogBox.open(this.browser, 2, text, null);
    }
}
