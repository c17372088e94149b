/**
 * An order document: the order of a ringtone or the download of a melody.
 */
public final class AccountInfo {
    public String code;
    public String message;
    public String songName;
    public String singerName;
    public String price;
    public String validUntil;
    public String ringtoneUrl;
    public String melodyUrl;
}
