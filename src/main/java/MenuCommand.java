/**
 * One popup entry. name is the command handed to DataListener.onCommand(); submenu is empty for a
 * plain entry.
 */
public final class MenuCommand {
    public String label;
    public String name;
    public int id;
    public boolean isAction = true;
    public boolean marked;
    public PopupMenu submenu = new PopupMenu();

    public MenuCommand(String label, String name, int id) {
        this.label = label;
        this.name = name;
        this.id = id;
    }
}
