package mnews.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;

/**
 * With the account unpaid (the server's default), a restricted category or article shows the extend page (or
 * the expired page, whose Exit leaves); the extend dialog lists the options with their price; confirming sends
 * "syntax copyid" to the option's number and shows the result alert.
 */
public class SubscriptionTest extends ReaderTestBase {

    /** The account message of getmessage (type 4) for an unpaid account: the text of the extend page. */
    private static final String UNPAID = "Tài khoản của bạn chưa đăng ký hoặc đã hết hạn. Hãy gia hạn để đọc các chuyên"
        + " mục dành cho thuê bao.";
    private static final int ROW_PREMIUM = 2;                  // 3. Kinh tế, for subscribers

    /** From the category list: the premium category, which shows a page instead of its articles. */
    private Object openPremiumCategory(int pageMode) throws Exception {
        Object list = currentScreen();
        for (int i = 0; i < ROW_PREMIUM; i++) {
            press(KEY_DOWN);
        }
        press(KEY_FIRE);
        waitFor("page " + pageMode, 3000, () -> intField(list, "pageMode") == pageMode);
        return list;
    }

    /** Waits for the result alert (the extend dialog's SMS thread waits 10 s first) and goes back to the canvas. */
    private Alert resultAlert() throws Exception {
        waitFor("the result alert", 20000, () -> currentDisplayable() instanceof Alert);
        Alert alert = (Alert) currentDisplayable();
        command("Quay lai");
        waitFor("the canvas again", 3000, () -> currentDisplayable() == call(gameLoop(), "getCanvas"));
        return alert;
    }

    @Test
    public void restrictedCategoryShowsTheExtendPageAndTheDialogSendsTheChosenOption() throws Exception {
        startAtMainMenu();
        openCategories();
        Object list = openPremiumCategory(6);
        assertEquals(UNPAID, field(list, "message"));          // NewsListScreen keeps its page text as "message"
        assertEquals(string("TITLE_EXTEND"), headerTitle(list));
        assertEquals(string("SFK_SELECT"), field(list, "leftText"));
        assertEquals(string("SFK_NO"), field(list, "rightText"));

        pressAndTake(KEY_SOFT_LEFT);                           // the extend dialog: the options
        Object dialog = field(list, "mSubMenu");
        assertEquals(1, intField(dialog, "state"));
        assertEquals("[Gói tuần, Gói tháng]", String.valueOf(field(field(dialog, "menu"), "items")));
        pressAndTake(KEY_DOWN, KEY_FIRE);                      // Gói tháng: its price
        assertEquals(0, intField(dialog, "state"));
        assertEquals(string("EXTEND_1") + "Gói tháng" + string("EXTEND_2") + "15.000đ/tháng"
            + string("EXTEND_3").replace("\\n", "\n"), field(dialog, "message"));
        press(KEY_SOFT_LEFT);                                  // confirm

        Alert alert = resultAlert();
        assertEquals("Thong tin", alert.getTitle());
        assertEquals("Gui tin nhan thanh cong", alert.getString());
        assertEquals(1, smsSent().size());
        Connection.Sent sms = smsSent().get(0);
        assertEquals("8777", sms.number);
        assertEquals("MN THANG " + accountId(), sms.text);
        // Sent: the app counts the account as extended and opens the category.
        waitForScreen("ChannelScreen", 5000);
        assertEquals("[3]", server.getRequests("getnews").get(0).args.toString());
        assertNull(field(list, "mSubMenu"));
        assertNoErrors("RecordStoreNotFoundException");
    }

    @Test
    public void restrictedArticleShowsTheExtendPageAndSendsTheFirstOptionThenTheDetail() throws Exception {
        startAtMainMenu();
        openCategories();
        openCategory(0);
        Object summary = openSummary(0);
        press(KEY_FIRE);
        waitFor("the extend page", 3000, () -> intField(summary, "mode") == 6);
        assertEquals(UNPAID, field(summary, "message"));
        assertEquals(string("TITLE_EXTEND"), headerTitle(summary));
        assertEquals(0, server.getRequests("getcontent").size());

        press(KEY_SOFT_LEFT);
        Alert alert = resultAlert();
        assertEquals("Gui tin nhan thanh cong", alert.getString());
        Connection.Sent sms = smsSent().get(0);
        assertEquals("8577", sms.number);
        assertEquals("MN TUAN " + accountId(), sms.text);
        waitForScreen("NewsImageScreen", 5000);
        assertEquals("[101]", server.getRequests("getcontent").get(0).args.toString());
        assertNoErrors("RecordStoreNotFoundException");
    }

    @Test
    public void expiredPageWhoseExitLeaves() throws Exception {
        startAtMainMenu();
        openCategories();
        call(account(), "setCount", "3");                     // status 3, expired (the stand-in sends 0 or 2 only)
        Object list = openPremiumCategory(8);
        assertEquals(UNPAID, field(list, "message"));
        assertEquals(string("TITLE_ERROR"), headerTitle(list));
        assertEquals("", field(list, "leftText"));
        assertEquals(string("SFK_EXIT"), field(list, "rightText"));
        press(KEY_SOFT_RIGHT);
        waitFor("the MIDlet to end", 5000,
            () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().startsWith("com.talsavel"));
        assertTrue(smsSent().isEmpty());
        assertNoErrors("RecordStoreNotFoundException");
    }

    @Test
    public void noOnTheExtendPageAndBackInTheDialogSendNothing() throws Exception {
        startAtMainMenu();
        openCategories();
        Object list = openPremiumCategory(6);
        pressAndTake(KEY_SOFT_RIGHT);                          // No: back to the category list
        assertEquals(0, intField(list, "pageMode"));
        press(KEY_FIRE);                                       // the same category: the page again
        waitFor("the extend page again", 3000, () -> intField(list, "pageMode") == 6);
        pressAndTake(KEY_SOFT_LEFT);
        Object dialog = field(list, "mSubMenu");
        pressAndTake(KEY_FIRE);                                // Gói tuần
        assertEquals(string("EXTEND_1") + "Gói tuần" + string("EXTEND_2") + "5.000đ/tuần"
            + string("EXTEND_3").replace("\\n", "\n"), field(dialog, "message"));
        pressAndTake(KEY_SOFT_RIGHT);                          // back to the options
        assertEquals(1, intField(dialog, "state"));
        pressAndTake(KEY_SOFT_RIGHT);                          // closes the dialog
        assertNull(field(list, "mSubMenu"));
        assertEquals("NewsListScreen", currentScreenName());
        assertTrue(smsSent().isEmpty());
        assertEquals(0, server.getRequests("getnews").size());
        assertNoErrors("RecordStoreNotFoundException");
    }

    @Test
    public void theAskingPageComesOnceAndNoReadsAnyway() throws Exception {
        startAtMainMenu();
        openCategories();
        call(account(), "setCount", "1");                     // status 1, extension due: ask once
        Object list = openPremiumCategory(7);
        assertEquals(string("TITLE_EXTEND"), headerTitle(list));
        press(KEY_SOFT_RIGHT);                                 // No: read the category all the same
        waitForScreen("ChannelScreen", 5000);
        assertEquals("[3]", server.getRequests("getnews").get(0).args.toString());
        assertTrue(smsSent().isEmpty());
        assertNoErrors("RecordStoreNotFoundException");
    }
}
