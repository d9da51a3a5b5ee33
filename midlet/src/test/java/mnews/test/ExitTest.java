package mnews.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 12: the right soft key on the menu asks before leaving; yes shows the thanks page with the kilobytes and
 * kbps of NetworkFetcher's traffic totals, and the app ends 3 s later.
 */
public class ExitTest extends MenuTestBase {

    private boolean askingToExit(Object main) throws Exception {
        return Boolean.TRUE.equals(field(main, "exitConfirm"));
    }

    @Test
    public void thanksPageTellsTheTrafficThenTheAppEnds() throws Exception {
        Object main = startAtMainMenu();
        press('0', '3');                      // the account page: getmessage and getaccount go over the network
        waitForScreen("ListScreen", 10000);
        Class<?> fetcher = midletClass("unnamed.NetworkFetcher");
        int bytes = intField(fetcher, "totalBytes"), ms = intField(fetcher, "totalTimeMs");
        assertTrue("traffic counted", bytes > 0);
        press(KEY_SOFT_RIGHT);
        waitForScreen("MainScreen", 3000);
        waitForSlide();

        press(KEY_SOFT_RIGHT);
        assertTrue(askingToExit(main));
        Thread loop = (Thread) gameLoop();
        press(KEY_SOFT_RIGHT);
        long thanked = System.currentTimeMillis();
        assertEquals(STATE_THANKS, mainState());
        int kb = Math.max(bytes / 1024, 1), s = Math.max(ms / 1000, 1), kbps = Math.max(kb / s, 1);
        String thanks = (String) field(main, "title");
        assertTrue(thanks, thanks.contains(kb + "kb\n") && thanks.contains(kbps + "kbps"));
        assertTrue(lines(field(main, "messageList")).contains("kbps"));

        waitFor("the MIDlet to end", 6000, () -> !loop.isAlive()
            && !(MIDletBridge.getCurrentMIDlet().getClass().getName().startsWith("com.talsavel")));
        long after = System.currentTimeMillis() - thanked;
        assertTrue("ended after " + after + " ms", after >= 2800);
        assertNoErrors();
    }

    @Test
    public void noReturnsToTheMenuAndFireConfirmsWithZeroTraffic() throws Exception {
        Object main = startAtMainMenu();
        press(KEY_SOFT_RIGHT);
        assertTrue(askingToExit(main));
        assertEquals("", headerTitle(main));
        press(KEY_DOWN);                      // other keys leave the question up
        assertTrue(askingToExit(main));
        press(KEY_SOFT_LEFT);                 // no
        assertFalse(askingToExit(main));
        assertEquals(STATE_MENU, mainState());
        assertEquals(string("MENU_TITLE"), headerTitle(main));

        press(KEY_SOFT_RIGHT, KEY_FIRE);      // fire says yes as well
        assertEquals(STATE_THANKS, mainState());
        String thanks = (String) field(main, "title");
        assertTrue(thanks, thanks.contains("0kb\n") && thanks.contains("0kbps"));
        assertNoErrors();
    }
}
