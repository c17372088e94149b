/**
 * Popup commands that do not concern the browser.
 */
public final class MenuActions {

    static final int EXIT = 99;

    static void execute(int id, Midlet midlet) {
        if (id == EXIT) {
            midlet.notifyDestroyed();
        }
    }

    /** Flips the check entry; marked means only the incoming menu slides. */
    static void toggleMark(MenuCommand item) {
        item.marked = !item.marked;
        Globals.animationMode = item.marked ? 2 : 0;
    }
}
