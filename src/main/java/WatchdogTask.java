/**
 * The 30-second limit of an order information request.
 */
public final class WatchdogTask extends TimeoutTask {

    public WatchdogTask(RingtoneBrowser browser) {
        super(browser);
    }
}
