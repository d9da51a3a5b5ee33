/*
 * Times MainScreen's splash by reading its screenState and splashStartTime fields by reflection:
 * state 1 means the splash is showing and 2 means the menu is up. One test waits for the splash to
 * end by itself and checks that at least 2.5 s passed and that the game loop thread still runs.
 * The other presses a key and checks that the menu comes at once, with the cursor still on the
 * first row.
 */
package mnews.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The program starts, shows its splash with the logo, then the main menu after 2.5 s or on a key. */
public class StartupTest extends MidletTestBase {

    private int mainScreenState() throws Exception {
        return ((Integer) field(currentScreen(), "screenState")).intValue();
    }

    /** When MainScreen started its splash (its onEnter has run). */
    private long splashStart() throws Exception {
        waitForScreen("MainScreen", 10000);
        // splashStartTime stays 0 until onEnter records it; reading it earlier would make the
        // elapsed-time checks measure from zero.
        waitFor("the splash", 2000, () -> ((Long) field(currentScreen(), "splashStartTime")).longValue() != 0);
        return ((Long) field(currentScreen(), "splashStartTime")).longValue();
    }

    @Test
    public void splashThenMainMenu() throws Exception {
        startMidlet();
        long shown = splashStart();
        assertEquals("splash first (STATE_SPLASH_LOAD)", 1, mainScreenState());
        assertNotNull("the logo is loaded for the splash", field(currentScreen(), "logoImage"));
        waitFor("the main menu (STATE_SPLASH)", 10000, () -> mainScreenState() == 2);
        // Measured from the recorded start: a start at t and state 2 seen at t+2600 ms passes.
        assertTrue("not before 2.5 s", System.currentTimeMillis() - shown >= 2500);
        // Waits a little so the game loop is seen alive after the menu has been up for a while.
        Thread.sleep(500);
        assertTrue("the game loop runs", ((Thread) gameLoop()).isAlive());
        assertEquals("MainScreen", currentScreenName());
        assertNoErrors();
    }

    @Test
    public void aKeyEndsTheSplashAtOnce() throws Exception {
        startMidlet();
        long shown = splashStart();
        press(KEY_DOWN);
        waitFor("the main menu", 1000, () -> mainScreenState() == 2);
        assertTrue("before the 2.5 s are up", System.currentTimeMillis() - shown < 2500);
        // A down that reached the menu would move the cursor to 1, so 0 shows the splash consumed
        // the key.
        assertEquals("the key only ends the splash", 0, field(field(currentScreen(), "menu"), "cursor"));
        assertNoErrors();
    }
}
