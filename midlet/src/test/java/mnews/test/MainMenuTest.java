/*
 * Starts the MIDlet at the main menu and drives it with key codes, digits and taps. Afterwards it
 * reads, by reflection, the menu's cursor, origin and size, the bars flag and the rotation. Rows
 * are counted from 0 while typed numbers start at 1, so ROW_HELP (row 3) is item 4 and ROW_ABOUT
 * is item 5. A test that changes the JAD sets jadAttributes before startAtMainMenu.
 */
package mnews.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The main menu: keys go through the real GameCanvas and GameLoop into MainScreen's ScrollableList, whose
 * selection callback (MainScreen.onEvent) opens the chosen page. Then the menu's rules: wrap at both ends, the
 * typed item number, the tap, * for the bars and # for the rotation (refused when Rotate-Supported is "false").
 */
public class MainMenuTest extends MenuTestBase {

    @Test
    public void arrowsMoveTheCursorAndFireOpensTheChosenPage() throws Exception {
        startAtMainMenu();
        assertEquals(0, menuCursor());
        pressAndTake(KEY_UP);
        // Up from row 0 wraps to ROW_ABOUT, which is therefore the last row.
        assertEquals("up on the first row wraps to the last", ROW_ABOUT, menuCursor());
        pressAndTake(KEY_DOWN);
        assertEquals("down on the last row wraps to the first", 0, menuCursor());
        // Three downs from row 0 land on row 3, which is ROW_HELP.
        pressAndTake(KEY_DOWN, KEY_DOWN, KEY_DOWN);
        assertEquals(ROW_HELP, menuCursor());

        press(KEY_FIRE);
        waitForScreen("ListScreen", 3000);
        Object page = currentScreen();
        assertEquals(string("MENU_HELP"), headerTitle(page));
        assertTrue(lines(field(page, "textView")).contains("Xoay màn hình")); // Rotate-Supported: true in the JAD
        assertNoErrors();
    }

    @Test
    public void twoDigitsSelectAtOnceAndOneDigitAfterASecond() throws Exception {
        startAtMainMenu();
        // Typing 0 then 5 makes item 05, About; a second digit completes the number, so the page
        // opens within 1 s.
        press('0');
        long typed = System.currentTimeMillis();
        press('5');
        waitForScreen("ListScreen", 3000);
        assertTrue("the second digit selects at once", System.currentTimeMillis() - typed < 1000);
        assertEquals(string("MENU_ABOUT"), headerTitle(currentScreen()));

        press(KEY_SOFT_RIGHT);                // back
        waitForScreen("MainScreen", 3000);
        waitForSlide();
        typed = System.currentTimeMillis();
        // A lone 4 is held for a second in case another digit follows, then selects item 4, Help,
        // and moves the cursor to that row.
        press('4');
        waitForScreen("ListScreen", 3000);
        assertTrue("one digit waits a second for a second one", System.currentTimeMillis() - typed >= 1000);
        assertEquals(string("MENU_HELP"), headerTitle(currentScreen()));
        assertEquals(ROW_HELP, menuCursor());
        assertNoErrors();
    }

    @Test
    public void tapOnARowSelectsItAndOnTheBottomBarActsAsTheSoftKey() throws Exception {
        Object main = startAtMainMenu();
        Object menu = menu();
        int rowHeight = intField(menu, "rowHeight");
        // The tap's y is the middle of row ROW_ABOUT: originY plus ROW_ABOUT row heights plus half
        // a row. With an originY of 20, a rowHeight of 20 and row 4, that is 20 + 80 + 10 = 110.
        tap(20, intField(menu, "originY") + ROW_ABOUT * rowHeight + rowHeight / 2);
        waitForScreen("ListScreen", 3000);
        assertEquals(ROW_ABOUT, menuCursor());
        assertEquals(string("MENU_ABOUT"), headerTitle(currentScreen()));

        press(KEY_SOFT_RIGHT);
        waitForScreen("MainScreen", 3000);
        waitForSlide();
        // A tap 10 px from the right edge and 5 px from the bottom lands in the right half of the
        // soft key bar, which acts as the right soft key.
        tap(((Integer) call(main, "getWidth")).intValue() - 10, ((Integer) call(main, "getHeight")).intValue() - 5);
        waitFor("the exit question (right half of the bar = right soft key)", 3000,
            () -> Boolean.TRUE.equals(field(main, "exitConfirm")));
        assertNoErrors();
    }

    @Test
    public void starHidesAndShowsTheBars() throws Exception {
        Object main = startAtMainMenu();
        Object menu = menu();
        // barHeight is a static of Layout; while the bars are shown, the menu starts just below
        // the top bar.
        int barHeight = intField(midletClass("com.talsavel.mnews.Layout"), "barHeight");
        assertEquals(barHeight, intField(menu, "originY"));
        pressAndTake(KEY_STAR);
        assertFalse((Boolean) field(main, "drawEnabled"));
        assertEquals("the menu takes the whole screen", 0, intField(menu, "originY"));
        // With the bars hidden, the menu gets the canvas's full height as well as an origin of 0.
        assertEquals(call(main, "getHeight"), field(menu, "height"));
        pressAndTake(KEY_STAR);
        assertTrue((Boolean) field(main, "drawEnabled"));
        assertEquals(barHeight, intField(menu, "originY"));
        assertNoErrors();
    }

    @Test
    public void poundRotatesAQuarterTurnAndTheArrowsFollow() throws Exception {
        Object main = startAtMainMenu();
        int w = ((Integer) call(main, "getWidth")).intValue(), h = ((Integer) call(main, "getHeight")).intValue();
        // One press of # turns the screen a quarter: rotation becomes 1, and getWidth and
        // getHeight swap, so w by h becomes h by w.
        pressAndTake(KEY_POUND);
        waitForPaints();
        assertEquals(1, rotation());
        assertEquals("width and height swap", h, call(main, "getWidth"));
        assertEquals(w, call(main, "getHeight"));
        assertEquals("the menu is laid out again", h, field(menu(), "width"));
        pressAndTake(KEY_LEFT);               // at 90 degrees the phone's left key is the screen's down
        // The cursor went from row 0 to row 1, as the down key would move it.
        assertEquals(1, menuCursor());
        // Three more turns give rotations 2, 3 and 0 (4 % 4), a full circle, so the width is w
        // again.
        for (int turn = 2; turn <= 4; turn++) {
            pressAndTake(KEY_POUND);
            waitForPaints();                  // painted turned
            assertEquals(turn % 4, rotation());
        }
        assertEquals(w, call(main, "getWidth"));
        assertNoErrors();
    }

    @Test
    public void poundDoesNotRotateWhenTheJadSaysRotateSupportedFalse() throws Exception {
        // Set before startAtMainMenu, so the MIDlet reads the attribute from the JAD at start.
        jadAttributes.put("Rotate-Supported", "false");
        Object main = startAtMainMenu();
        int w = ((Integer) call(main, "getWidth")).intValue();
        pressAndTake(KEY_POUND);
        // The rotation stays 0 and the width is unchanged: # is refused.
        assertEquals(0, rotation());
        assertEquals(w, call(main, "getWidth"));
        // Two digits select Help at once, with no one-second wait.
        press('0', '4');                      // and the help page leaves out the rotation key
        waitForScreen("ListScreen", 3000);
        assertFalse(lines(field(currentScreen(), "textView")).contains("Xoay"));
        assertNoErrors();
    }
}
