/*
 * Holds a parsed list document's header values and its entries, split into items and extras.
 */
import java.util.Vector;

/**
 * A parsed list document.
 */
public final class PageResult {
    public int status;
    public int total;
    public String id;
    public String version;
    public Vector items = new Vector();
    public Vector extras = new Vector();

    /**
     * Empties both vectors in place, so the result object can be reused.
     */
    public void release() {
        this.items.removeAllElements();
        this.extras.removeAllElements();
    }
}
