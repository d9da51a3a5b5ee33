/*
 * Watches ArticleLoader, the download overlay, by polling its static instance and its fields while
 * requests run. moveServer and line route the MIDlet's connection through a Line, and each test
 * sets that Line's pause, target port or DROP or HANG mode before pressing. The tests check the
 * overlay's steps and percent, Cancel, and the retry pages after a dropped or timed-out request,
 * reading MainScreen's state and message text.
 */
package mnews.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The download overlay (ArticleLoader): progress; Cancel shows the cancelled page; a failed or timed-out
 * request shows the retry page, and Yes retries.
 */
public class DownloadTest extends NetTestBase {

    /**
     * Values of MainScreen's state as mainState returns them: 3 is the yes/no page and 4 a plain
     * message.
     */
    private static final int STATE_CONF_YES_NO = 3, STATE_MSG = 4;

    private Object loader() throws Exception {
        // Read from a Class, field gets the static instance, so each call sees the overlay that is
        // current at that moment.
        return field(midletClass("com.talsavel.mnews.ArticleLoader"), "instance");
    }

    private String pageText(Object main) throws Exception {
        return (String) field(main, "messageText");
    }

    @Test
    public void progressThenCancelShowsTheCancelledPage() throws Exception {
        Object main = startAtMainMenu();
        // A 40 ms pause on the socket line stretches the downloads, so the 10 ms sampling below
        // catches each page and several percent values.
        line(moveServer()[0], server.getSocketPort()).pauseMs = 40; // a slow line to the socket
        press(KEY_FIRE);                                       // channels: getid, getmessage, getcatalog
        String loading = string("DL_LOADING");
        List<String> seen = new ArrayList<String>();
        // rises counts samples where the percent grew since the previous sample. lastPercent
        // starts at -1, so the first sample only sets the baseline; for example, samples 0, 5, 5,
        // 12 give two rises.
        int lastPercent = -1, rises = 0;
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && !seen.contains(loading + " page 3")) {
            Object loader = loader();
            int percent = intField(loader, "percent");
            String step = field(loader, "statusText") + " page " + field(loader, "currentPage");
            // A step is recorded only when it differs from the last one, so seen holds distinct
            // consecutive steps.
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(step)) {
                seen.add(step);
            }
            rises += percent > lastPercent && lastPercent >= 0 ? 1 : 0;
            lastPercent = percent;
            assertNotNull("the overlay is up", field(main, "loader"));
            Thread.sleep(10);
        }
        // Loading pages 1, 2 and 3 must appear in that order, one page for each of the three
        // requests.
        assertTrue(seen.toString(), seen.indexOf(loading + " page 1") >= 0
            && seen.indexOf(loading + " page 1") < seen.indexOf(loading + " page 2")
            && seen.indexOf(loading + " page 2") < seen.indexOf(loading + " page 3"));
        // More than three increases shows the bar moved in steps rather than jumping straight to
        // the end.
        assertTrue("the bar grows: " + rises, rises > 3);
        assertEquals(string("SFK_CANCEL"), field(loader(), "rightText"));

        press(KEY_SOFT_RIGHT);                                 // cancel during getcatalog
        waitFor("the cancelled page", 3000, () -> mainState() == STATE_MSG);
        assertNull(field(main, "loader"));
        assertEquals(string("MENU_CANCEL"), pageText(main));
        Thread.sleep(1500);                                    // the rest of the reply arrives to no one
        assertEquals(STATE_MSG, mainState());
        press(KEY_SOFT_RIGHT);                                 // no: back to the menu
        assertEquals(STATE_MENU, mainState());
        assertEquals("MainScreen", currentScreenName());
        // the cancel's closer may clear the fetcher's stream between two reads
        assertNoErrors("RecordStoreNotFoundException", "SocketException", "IOException", "\"this.input\" is null");
    }

    @Test
    public void failedRequestShowsTheRetryPageAndYesRetries() throws Exception {
        Object main = startAtMainMenu();
        // Index 0 of moveServer is the socket port's line; index 1, used in the timeout test, is
        // the HTTP port's line.
        Line socket = line(moveServer()[0], Line.DROP);        // the server drops the connection; HTTP is closed
        press(KEY_FIRE);
        waitFor("the retry page", 10000, () -> mainState() == STATE_CONF_YES_NO);
        // The first failed request asks the user to check the settings; a later failure on the
        // category list shows MENU_RETRY instead.
        assertEquals("the first request asks to check the settings", string("MENU_CHECK_CONF"), pageText(main));
        assertEquals(string("SFK_YES"), field(main, "leftText"));

        socket.target = server.getSocketPort();                // the server is back
        press(KEY_SOFT_LEFT);                                  // yes
        waitForInfoPage();
        assertEquals("[getid, getmessage, getcatalog]", endpoints().toString());
        press(KEY_SOFT_RIGHT);
        waitForScreen("NewsListScreen", 5000);
        waitForSlide();

        Object list = currentScreen();
        socket.target = Line.DROP;                             // a later request fails: the plain retry page
        press(KEY_FIRE);
        // On the category list the retry page is viewState 3, read from the list screen rather
        // than from mainState.
        waitFor("the retry page", 10000, () -> intField(list, "viewState") == 3);
        assertEquals(string("MENU_RETRY"), field(list, "message"));
        socket.target = server.getSocketPort();
        press(KEY_SOFT_LEFT);                                  // yes: getnews again
        waitForScreen("ChannelScreen", 5000);
        // After the retry the log holds one getnews, so the dropped attempt left no logged
        // request.
        assertEquals(1, server.getRequests("getnews").size());
        assertNoErrors("RecordStoreNotFoundException", "ConnectException", "EOFException", "SocketException");
    }

    @Test
    public void timedOutRequestShowsTheRetryPage() throws Exception {
        Object main = startAtMainMenu();
        line(moveServer()[1], Line.HANG);                      // the socket port is closed; HTTP never answers
        // Time of the press, used to measure how long the loader waits before giving up.
        long asked = System.currentTimeMillis();
        press(KEY_FIRE);
        Thread.sleep(1000);
        // After 1 s the overlay still shows the connecting step, since the HTTP line never
        // answers.
        assertEquals("waits for the connection", string("DL_CONNECTING"), field(loader(), "statusText"));
        assertNotNull(field(main, "loader"));
        waitFor("the retry page", 10000, () -> mainState() == STATE_CONF_YES_NO);
        long waited = System.currentTimeMillis() - asked;
        // At least 5 s pass before the retry page, and timedOut shows that the wait ended by
        // timeout rather than by an error.
        assertTrue("gave up after " + waited + " ms", waited >= 5000);
        assertTrue((Boolean) field(loader(), "timedOut"));
        assertEquals(string("MENU_CHECK_CONF"), pageText(main));
        press(KEY_SOFT_RIGHT);                                 // no: back to the menu
        assertEquals(STATE_MENU, mainState());
        assertNoErrors("RecordStoreNotFoundException", "SocketException", "IOException");
    }
}
