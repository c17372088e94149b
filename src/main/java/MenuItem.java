/**
 * A row of a MenuView: an entry with its caption and icons.
 */
public class MenuItem extends ListItem {
    public String caption;
    public ItemIcon icon;
    public ItemIcon selectedIcon;

    public MenuItem(ListItem item) {
        super(item);
    }
}
