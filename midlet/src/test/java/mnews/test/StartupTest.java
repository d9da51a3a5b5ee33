package mnews.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Smoke test: the program starts, shows its splash, then reaches the main menu, without an exception. */
public class StartupTest extends MidletTestBase {

    private int mainScreenState() throws Exception {
        return ((Integer) field(currentScreen(), "screenState")).intValue();
    }

    @Test
    public void splashThenMainMenu() throws Exception {
        startMidlet();
        waitForScreen("MainScreen", 10000);
        assertEquals("splash first (STATE_SPLASH_LOAD)", 1, mainScreenState());
        waitFor("the main menu (STATE_SPLASH)", 10000, () -> mainScreenState() == 2);
        Thread.sleep(500);
        assertTrue("the game loop runs", ((Thread) gameLoop()).isAlive());
        assertEquals("MainScreen", currentScreenName());
        assertNoErrors();
    }
}
