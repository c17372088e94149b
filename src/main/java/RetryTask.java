/**
 * Adds the confirmed direct melody to the download list.
 */
public final class RetryTask implements Runnable {

    private RingtoneBrowser browser;

    public RetryTask(RingtoneBrowser browser) {
        this.browser = browser;
    }

    public void run() {
        PriceInfo info = RingtoneBrowser.getPriceInfo(this.browser);
        // The song name is placed between the two quote characters before one of two endings is
        // added.
        String text = "\u300c" + info.songName + "\u300d";
        // The boolean returned by add picks which ending is shown.
        if (RingtoneBrowser.getPlaylist(this.browser).add(new Track(info.url, info.songName))) {
            text += "\u5df2\u88ab\u6dfb\u52a0\u5230\u4e0b\u8f7d\u5217\u8868";
        } else {
            text += "\u5df2\u5728\u4e0b\u8f7d\u5217\u8868\u4e2d";
        }
        // Opened in mode 2, the message mode.
        DialogBox.open(this.browser, 2, text, null);
    }
}
