/*
 * Two end-to-end tests drive the reader with simulated key presses against a stub news server
 * until it reaches the account text page. They check which endpoints were requested and the
 * getaccount parameters. They also check that the page text equals the server reply, once
 * whitespace is collapsed. The first test visits the categories first, so getmessage has already
 * run and opening the account adds only getaccount. The second starts as a paid account and
 * expects getmessage, then getaccount.
 */
package mnews.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import stubs.server.NewsServer;

/** The account: getaccount, and its text on the text page. */
public class AccountTest extends ReaderTestBase {

    /** From the main menu: 3. account, on to the text page. */
    private Object openAccount() throws Exception {
        // Down, down, fire picks the third main-menu entry. The helper then waits up to 10 s for
        // the ListScreen and for its slide to finish.
        press(KEY_DOWN, KEY_DOWN, KEY_FIRE);
        waitForScreen("ListScreen", 10000);
        waitForSlide();
        return currentScreen();
    }

    /** The text page's lines joined, without the paragraph marks. */
    private static String pageText(Object textPage) throws Exception {
        // A '#' standing alone between whitespace or at either end becomes a space, and whitespace
        // runs are then collapsed. For example, "a # b" becomes "a b".
        return lines(field(textPage, "textView")).replaceAll("(^|\\s)#(?=\\s|$)", " ").replaceAll("\\s+", " ").trim();
    }

    @Test
    public void getaccountAndItsTextOnTheTextPage() throws Exception {
        startAtMainMenu();
        openCategories();                                      // the copy id and the messages first
        press(KEY_SOFT_RIGHT);
        waitForScreen("MainScreen", 3000);
        waitForSlide();
        Object page = openAccount();
        // Only the last endpoint is checked, and getmessage must have been requested exactly once,
        // so opening the account did not fetch the messages again.
        assertEquals("the messages are known: getaccount only", "getaccount", endpoints().get(endpoints().size() - 1));
        assertEquals(1, server.getRequests("getmessage").size());
        NewsServer.Request account = server.getRequests("getaccount").get(0);
        assertEquals(accountId(), account.params.get("copy_id"));
        assertEquals(call(account(), "getRecordId"), account.params.get("rid"));
        assertEquals(string("MENU_ACC"), headerTitle(page));
        String reply = new String(account.reply, "UTF-8");
        assertTrue(reply, reply.startsWith("Mã thuê bao: " + accountId() + "\nTrạng thái: chưa đăng ký / hết hạn"));
        assertEquals(reply.replaceAll("\\s+", " ").trim(), pageText(page));
        press(KEY_SOFT_RIGHT);
        waitForScreen("MainScreen", 3000);
        assertNoErrors("RecordStoreNotFoundException");
    }

    @Test
    public void onANewStartTheMessagesComeFirstAndAPaidAccountShowsItsExpiry() throws Exception {
        startPaidAtMainMenu(0, 0);
        // The log size is taken before opening, so the subList below holds only the requests made
        // by opening the account.
        int served = server.getRequestLog().size();
        Object page = openAccount();
        List<String> now = endpoints().subList(served, endpoints().size());
        assertEquals("[getmessage, getaccount]", now.toString());
        assertEquals(Boolean.FALSE, call(account(), "isCanWrite"));
        assertTrue(pageText(page), pageText(page).matches(
            ".*Trạng thái: đang hoạt động Hạn dùng: \\d\\d/\\d\\d/\\d{4} .*Tài khoản của bạn đang hoạt động\\."));
        assertNoErrors("RecordStoreNotFoundException");
    }
}
