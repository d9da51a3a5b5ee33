/*
 * Each test starts the MIDlet at the main menu and presses fire to open the channels, then checks
 * MainScreen's fields and the order of endpoints the stub server logged. The two update tests
 * share startAtUpdateOffer. The Yes test also listens to MicroEmulator's log, because the address
 * handed to the phone appears only there. Every test ends with assertNoErrors, which lets
 * RecordStoreNotFoundException through and fails on any other error the base classes caught.
 */
package mnews.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * The server's messages (getmessage): an update offer (No goes on to the catalog, Yes hands the download
 * address to the phone and exits), an info page before the category list, the subscription options, and the
 * account's status, token and expiry.
 */
public class MessagesTest extends NetTestBase {

    /**
     * MainScreen's requestStep while the update offer is up; startAtUpdateOffer polls for this
     * value.
     */
    private static final int REQ_UPDATE = 5;

    /** Channels with a newer version on the server: waits for the update offer. */
    private Object startAtUpdateOffer() throws Exception {
        // Set before the MIDlet starts, so the getmessage reply already reports a newer version
        // than the app's.
        server.setCurrentVersion("1.0.1");
        Object main = startAtMainMenu();
        press(KEY_FIRE);
        waitFor("the update offer", 10000, () -> intField(main, "requestStep") == REQ_UPDATE);
        assertEquals(string("MENU_TITLE_UPDATE"), headerTitle(main));
        // The string table holds line breaks as a backslash followed by n; replacing them with
        // real newlines lets the text match messageText.
        assertEquals(string("MENU_UPDATE").replace("\\n", "\n"), field(main, "messageText"));
        assertEquals(string("SFK_NO"), field(main, "leftText"));
        assertEquals(string("SFK_YES"), field(main, "rightText"));
        return main;
    }

    @Test
    public void updateOfferNoGoesOnToTheCatalog() throws Exception {
        Object main = startAtUpdateOffer();
        // At the offer only getid and getmessage have been served; getcatalog is fetched only
        // after No, as the check below shows.
        assertEquals("[getid, getmessage]", endpoints().toString());
        press(KEY_SOFT_LEFT);                                  // no
        waitForInfoPage();
        assertEquals("[getid, getmessage, getcatalog]", endpoints().toString());
        press(KEY_SOFT_RIGHT);
        waitForScreen("NewsListScreen", 5000);
        // The running MIDlet is still the app's class, so No did not end it.
        assertTrue(MIDletBridge.getCurrentMIDlet().getClass().getName().startsWith("com.talsavel"));
        assertNoErrors("RecordStoreNotFoundException");
    }

    @Test
    public void updateOfferYesOpensTheDownloadAndExits() throws Exception {
        // Filled on the logger's thread and read by the polling test thread, so both sides lock
        // the list.
        List<String> handedOn = new ArrayList<String>();
        LoggerAppender phone = new LoggerAppender() {
            public void append(LoggingEvent e) {
                if (e.getMessage() != null && e.getMessage().contains("handle the following URL")) {
                    synchronized (handedOn) {
                        handedOn.add(e.getMessage());
                    }
                }
            }
        };
        Logger.addAppender(phone);
        try {
            startAtUpdateOffer();
            press(KEY_SOFT_RIGHT);                             // yes
            // Once the app has ended, the current MIDlet is no longer a com.talsavel class.
            waitFor("the MIDlet to end", 5000, () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().startsWith("com.talsavel"));
            String url = "http://127.0.0.1:" + server.getHttpPort() + "/mnews.jad";
            // Exactly one message is expected, and it ends with the JAD address on the server's
            // HTTP port.
            waitFor("the download address handed to the phone", 3000, () -> {
                synchronized (handedOn) {
                    return handedOn.size() == 1 && handedOn.get(0).endsWith(url);
                }
            });
            assertFalse("no catalog fetched", endpoints().contains("getcatalog"));
        } finally {
            // Removed in finally so that a failed wait does not leave the appender collecting
            // messages in later tests.
            Logger.removeAppender(phone);
        }
        assertNoErrors("RecordStoreNotFoundException");
    }

    @Test
    public void infoPageComesBeforeTheCategoryList() throws Exception {
        Object main = startAtMainMenu();
        press(KEY_FIRE);
        waitForInfoPage();
        // Slot 7's list already holds its 4 items while MainScreen still shows the info page.
        assertEquals("the list is ready behind it", 4, ((Vector<?>) field(field(screen(7), "list"), "items")).size());
        assertEquals("MainScreen", currentScreenName());
        assertEquals(string("MENU_TITLE_INFO"), headerTitle(main));
        assertEquals(string("SFK_BACK"), field(main, "rightText"));
        // Whitespace runs are collapsed because lines() joins the wrapped lines with spaces, so a
        // sentence can span a line break.
        String shown = lines(field(main, "textView")).replaceAll("\\s+", " ");
        assertTrue(shown, shown.contains("Chào mừng bạn đến với mNews! Tin tức mới được cập nhật hằng giờ."));
        // A key other than Back leaves showingNotice true.
        press(KEY_DOWN);                                       // other keys scroll the text and stay
        assertTrue(Boolean.TRUE.equals(field(main, "showingNotice")));
        press(KEY_SOFT_RIGHT);
        waitForScreen("NewsListScreen", 5000);
        assertNoErrors("RecordStoreNotFoundException");
    }

    @Test
    public void optionsAndAccountStatusTokenAndExpiryAreKept() throws Exception {
        startAtMainMenu();
        openCategories();
        List<String> options = new ArrayList<String>();
        Object store = call(midletClass("unnamed.SubscriptionStore"), "getInstance");
        for (Object o : (Vector<?>) call(store, "getSubscriptions")) {
            options.add(call(o, "getNumber") + " " + call(o, "getPrice") + " " + call(o, "getNotify") + " "
                + call(o, "getSyntax"));
        }
        // Each entry reads as number, price, notify text and syntax, in the order of
        // getSubscriptions.
        assertEquals("[8577 5.000đ/tuần Gói tuần MN TUAN, 8777 15.000đ/tháng Gói tháng MN THANG]", options.toString());

        Object account = account();
        // The token is read from the first getmessage reply body itself, so the check follows
        // whatever token the server sent.
        String reply = new String(server.getRequests("getmessage").get(0).reply, StandardCharsets.UTF_8);
        Matcher token = Pattern.compile("token=\"([^\"]+)\"").matcher(reply);
        assertTrue(reply, token.find());
        assertEquals("the token", token.group(1), call(account, "getToken"));
        assertEquals("status 2: expired", 2, call(account, "getCount"));
        // The expected expiry is today's date formatted as dd/MM/yyyy.
        assertEquals("the expiry", new SimpleDateFormat("dd/MM/yyyy").format(new Date()), call(account, "getExpiry"));
        assertTrue("type 3: the category list is locked", (Boolean) call(account, "isCanRead"));
        assertTrue("and the articles", (Boolean) call(account, "isCanWrite"));
        assertTrue((String) call(account, "getMessage"), ((String) call(account, "getMessage")).startsWith("Tài khoản của bạn chưa đăng ký"));
        assertNoErrors("RecordStoreNotFoundException");
    }
}
