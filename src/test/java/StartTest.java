/*
 * Starts the phone, goes to the root menu and checks its twelve rows: each header followed by the
 * five cached entries under it, numbered as the feed sends them.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {

    /** The started MIDlet reaches the root menu: both headers, five cached entries under each. */
    @Test
    public void reachesRootMenu() throws Exception {
        Phone.startAtRoot();
        assertEquals(Arrays.asList(
                "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043c\u0435\u043b\u043e\u0434\u0438\u0438",
                "1\u3001New melodies", "2\u3001Spring Rain", "3\u3001Free Song A", "4\u3001Direct Free", "5\u3001Summer Night",
                "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0440\u0438\u043d\u0433\u0442\u043e\u043d\u0430",
                "1\u3001Pop hits", "2\u3001Classics", "3\u3001Morning Bell", "4\u3001City Lights", "5\u3001Old Tape"),
                Phone.labels());
        // The cursor starts on the first header, so one press down selects row 1.
        Phone.key(-2);
        assertEquals(1, Phone.browser.getMenu().getSelectedIndex());
    }
}
