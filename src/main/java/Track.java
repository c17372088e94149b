/**
 * One row of the download list.
 */
public final class Track {
    public String url;
    public String title;
    /** 0..100 */
    public int progress;

    public Track(String url, String title) {
        this.url = url;
        this.title = title;
    }
}
