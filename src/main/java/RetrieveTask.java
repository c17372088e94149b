import java.io.InputStream;

/**
 * Requests the order information of an entry and shows the order dialog.
 */
public final class RetrieveTask extends LoadTask {

    public RetrieveTask(RingtoneBrowser browser, String url) {
        super(browser, url);
    }

    protected void show(InputStream answer) throws Exception {
        AccountInfo info = ResultParser.parseOrder(answer);
        RingtoneBrowser.setAccountInfo(this.browser, info);
        RingtoneBrowser.setItemState(this.browser, RingtoneBrowser.STATE_IDLE);
        RingtoneBrowser.showAccountDialog(this.browser, info);
    }
}
