/*
 * Drives the app with key presses to open its help and about pages, then reads the page's fields
 * by reflection. The help test checks that the scroll offset topRow moves one line per key and
 * stays between 0 and the last full page, then that back returns to the main menu on the help row.
 * The about test sets JAD attributes before the start, checks that the page shows them, and checks
 * that left goes back.
 */
package mnews.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The help and about pages (ListScreen, slot 1), the about text built from the JAD, scrolling, back. */
public class PagesTest extends MenuTestBase {

    @Test
    public void helpPageScrollsLineByLineWithinTheTextAndBackReturnsToTheMenu() throws Exception {
        startAtMainMenu();
        // The two digit keys pick the menu entry directly; the final check confirms the cursor
        // sits on the help row.
        press('0', '4');
        waitForScreen("ListScreen", 3000);
        Object text = field(currentScreen(), "textView");
        String help = lines(text);
        assertTrue(help, help.contains("Di chuyển") && help.contains("Chuyển bài"));
        // The largest topRow that still fills the page: with 12 wrapped lines and 8 visible rows
        // it is 4.
        int last = ((java.util.Vector<?>) field(text, "items")).size() - intField(text, "visibleRows");
        assertTrue("the help text is longer than the page on this phone", last > 0);

        // Two downs from the top give topRow 2, so each press scrolls exactly one line.
        pressAndTake(KEY_DOWN, KEY_DOWN);
        assertEquals(2, intField(text, "topRow"));
        // Three ups from topRow 2 would reach -1; the page must stop at 0.
        pressAndTake(KEY_UP, KEY_UP, KEY_UP);
        assertEquals("no further up than the first line", 0, intField(text, "topRow"));
        // Presses one more down than the last page needs, so the extra press checks that topRow
        // stays at last.
        for (int i = 0; i <= last; i++) {
            press(KEY_DOWN);
        }
        pressAndTake();
        assertEquals("the last page stays full", last, intField(text, "topRow"));

        press(KEY_SOFT_RIGHT);
        waitForScreen("MainScreen", 3000);
        assertEquals(STATE_MENU, mainState());
        assertEquals(ROW_HELP, menuCursor());
        assertNoErrors();
    }

    @Test
    public void aboutPageTellsTheJadAttributesAndLeftGoesBack() throws Exception {
        // Set before the start so the app finds these attributes when it builds the about text.
        jadAttributes.put("Channel-source", "tin.example.org");
        jadAttributes.put("Channel-tos", "tin.example.org/dieu-khoan");
        jadAttributes.put("Support-Contact", "hotro@tin.example.org");
        startAtMainMenu();
        press('0', '5');
        waitForScreen("ListScreen", 3000);
        assertEquals(string("MENU_ABOUT"), headerTitle(currentScreen()));
        // Spaces are dropped so the checks hold whatever spacing the joined, wrapped lines put
        // between words.
        String about = lines(field(currentScreen(), "textView")).replace(" ", "");
        for (String shown : new String[] {"mNews", "Version1.0.0", "tin.example.org", "tin.example.org/dieu-khoan",
            "hotro@tin.example.org"}) {
            assertTrue(shown + " in " + about, about.contains(shown));
        }

        press(KEY_LEFT);
        waitForScreen("MainScreen", 3000);
        assertNoErrors();
    }
}
