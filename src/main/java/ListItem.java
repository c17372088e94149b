/**
 * One entry of a list document.
 */
public class ListItem {
    public String label;
    public String id;
    public String url;
    public int flag;
    public int folderFlag;
    public int directFlag;

    public ListItem(String label) {
        this.label = label;
    }

    /**
     * Copies every field, so a MenuItem built from a parsed entry shares its strings but keeps its
     * own flag values.
     */
    public ListItem(ListItem other) {
        this.label = other.label;
        this.id = other.id;
        this.url = other.url;
        this.flag = other.flag;
        this.folderFlag = other.folderFlag;
        this.directFlag = other.directFlag;
    }
}
