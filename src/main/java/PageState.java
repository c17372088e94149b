/**
 * One list page: where its cache file lies and how it is requested.
 */
public final class PageState {
    public int depth;
    public int selection;
    public int offset;
    public String basePath;
    public String id;
    public String version;
    public String url;
    public boolean ringtone;
    public boolean pending;

    public String cachePath() {
        return this.basePath + this.id + ".xml";
    }

    /** The ringtone feed takes the folder alone; the melody feed also the count and user. */
    public String requestUrl(int total) {
        StringBuffer buffer = new StringBuffer().append(this.url);
        if (this.ringtone) {
            buffer.append("targetId=").append(this.id);
        } else {
            buffer.append("targetid=").append(this.id)
                    .append("&num=").append(total)
                    .append("&userid=").append(Globals.userId);
        }
        return buffer.append("&os=").append(Platform.osName())
                .append("&version=").append(this.version)
                .toString();
    }
}
