/**
 * A price document of a direct entry.
 */
public final class PriceInfo {
    public int status;
    public String price;
    public String songName;
    public String singerName;
    public String url;
}
