package mnews.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The right soft key on the menu asks before leaving; yes shows the thanks page with the kilobytes and
 * kbps of NetworkFetcher's traffic totals, and the app ends 3 s later.
 */
public class ExitTest extends NetTestBase {

    private boolean askingToExit(Object main) throws Exception {
        return Boolean.TRUE.equals(field(main, "exitConfirm"));
    }

    @Test
    public void thanksPageTellsTheTrafficThenTheAppEnds() throws Exception {
        Object main = startAtMainMenu();
        openCategories();                     // getid, getmessage and getcatalog go over the network
        press(KEY_SOFT_RIGHT);                // back to the menu
        waitForScreen("MainScreen", 3000);
        waitForSlide();
        Class<?> fetcher = midletClass("unnamed.NetworkFetcher");
        int bytes = intField(fetcher, "totalBytes"), ms = intField(fetcher, "totalTimeMs");
        assertTrue("traffic counted", bytes > 0);

        pressAndTake(KEY_SOFT_RIGHT);
        assertTrue(askingToExit(main));
        Thread loop = (Thread) gameLoop();
        pressAndTake(KEY_SOFT_RIGHT);
        assertEquals(STATE_THANKS, mainState());
        int kb = Math.max(bytes / 1024, 1), s = Math.max(ms / 1000, 1), kbps = Math.max(kb / s, 1);
        String thanks = (String) field(main, "messageText");
        assertTrue(thanks, thanks.contains(kb + "kb\n") && thanks.contains(kbps + "kbps"));
        assertTrue(lines(field(main, "textView")).contains("kbps"));

        // The loop thread itself then waits in serviceRepaints for a canvas no longer shown (MicroEmulator's way).
        waitFor("the MIDlet to end", 6000, () -> Boolean.TRUE.equals(field(loop, "stopped"))
            && !(MIDletBridge.getCurrentMIDlet().getClass().getName().startsWith("com.talsavel")));
        long after = System.currentTimeMillis() - ((Long) field(main, "messageTime")).longValue();
        assertTrue("ended " + after + " ms after the thanks page", after >= 3000);
        assertNoErrors("RecordStoreNotFoundException"); // the first getid replaces a store that is not there yet
    }

    @Test
    public void noReturnsToTheMenuAndFireConfirmsWithZeroTraffic() throws Exception {
        Object main = startAtMainMenu();
        pressAndTake(KEY_SOFT_RIGHT);
        assertTrue(askingToExit(main));
        assertEquals("", headerTitle(main));
        pressAndTake(KEY_DOWN);               // other keys leave the question up
        assertTrue(askingToExit(main));
        pressAndTake(KEY_SOFT_LEFT);          // no
        assertFalse(askingToExit(main));
        assertEquals(STATE_MENU, mainState());
        assertEquals(string("MENU_TITLE"), headerTitle(main));

        pressAndTake(KEY_SOFT_RIGHT, KEY_FIRE); // fire says yes as well
        assertEquals(STATE_THANKS, mainState());
        String thanks = (String) field(main, "messageText");
        assertTrue(thanks, thanks.contains("0kb\n") && thanks.contains("0kbps"));
        assertNoErrors();
    }
}
