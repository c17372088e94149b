/**
 * Receives the commands of the popup menu.
 */
public interface DataListener {
    void onCommand(String commandName, MenuCommand item);
}
