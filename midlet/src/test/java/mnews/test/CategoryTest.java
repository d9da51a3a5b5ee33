package mnews.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import stubs.server.NewsServer;

/**
 * A category: getnews, then its article list; the same category again within 30 minutes opens with no
 * request; a reply "2" (the server does not know the copy id) shows the invalid page, whose Exit leaves.
 */
public class CategoryTest extends NetTestBase {

    /** The rows of the article list (ChannelScreen's list). */
    private String articleRows() throws Exception {
        return String.valueOf(field(field(screen(2), "menu"), "items"));
    }

    /** The category at this row of the category list (a unnamed.Catalog). */
    private Object category(int row) throws Exception {
        return ((Vector<?>) call(call(midletClass("unnamed.CatalogStore"), "getInstance"), "getCatalogs")).get(row);
    }

    private void backToCategories() throws Exception {
        waitForSlide();
        press(KEY_SOFT_RIGHT);
        waitForScreen("NewsListScreen", 3000);
        waitForSlide();
    }

    @Test
    public void getnewsThenTheArticleListAndNoRequestWithinHalfAnHour() throws Exception {
        startAtMainMenu();
        openCategories();
        press(KEY_FIRE);                                       // 1. Thời sự
        waitForScreen("ChannelScreen", 5000);
        NewsServer.Request getnews = server.getRequests("getnews").get(0);
        assertEquals("[1]", getnews.args.toString());
        assertEquals(accountId(), getnews.params.get("copy_id"));
        assertEquals(call(account(), "getToken"), getnews.params.get("token"));
        assertTrue("asks for gzip", getnews.gzip);
        assertEquals("[1. Hà Nội mở thêm tuyến xe buýt mới, 2. Thời tiết miền Bắc chuyển lạnh, 3. Giá xăng giữ nguyên]",
            articleRows());
        assertEquals("Thời sự", headerTitle(currentScreen()));

        backToCategories();
        press(KEY_FIRE);
        waitForScreen("ChannelScreen", 3000);
        assertEquals("no second getnews", 1, server.getRequests("getnews").size());
        assertEquals(3, ((Vector<?>) field(field(screen(2), "menu"), "items")).size());
        assertNoErrors("RecordStoreNotFoundException");
    }

    @Test
    public void afterHalfAnHourTheCategoryIsFetchedAgain() throws Exception {
        startAtMainMenu();
        openCategories();
        press(KEY_DOWN, KEY_FIRE);                             // 2. Thể thao
        waitForScreen("ChannelScreen", 5000);
        backToCategories();
        Object sport = category(1);
        setField(sport, "lastLoaded", ((Long) field(sport, "lastLoaded")) - 30 * 60 * 1000L - 1000);
        press(KEY_FIRE);
        waitForScreen("ChannelScreen", 5000);
        assertEquals(2, server.getRequests("getnews").size());
        assertEquals("[2]", server.getRequests("getnews").get(1).args.toString());
        assertTrue("loaded anew", System.currentTimeMillis() - (Long) field(sport, "lastLoaded") < 60000);
        assertNoErrors("RecordStoreNotFoundException");
    }

    @Test
    public void replyTwoShowsTheInvalidPageWhoseExitLeaves() throws Exception {
        startAtMainMenu();
        Line socket = line(moveServer()[0], server.getSocketPort());
        openCategories();
        // A new server takes over: it does not know this copy id and answers "2".
        server.stop();
        server = new NewsServer(0, 0);
        server.start();
        socket.target = server.getSocketPort();
        Object list = currentScreen();
        press(KEY_FIRE);
        waitFor("the invalid page", 5000, () -> intField(list, "pageMode") == 8);
        NewsServer.Request getnews = server.getRequests("getnews").get(0);
        assertEquals("2", new String(getnews.gzip ? ungzip(getnews.reply) : getnews.reply, "UTF-8"));
        assertEquals("NewsListScreen", currentScreenName());
        assertEquals(string("EPR_INVALID").replace("\\n", "\n"), field(list, "message"));
        assertEquals("Thoat", field(list, "rightText"));
        press(KEY_DOWN);                                       // other keys scroll the text and stay
        assertEquals(8, intField(list, "pageMode"));
        DisplayAccess phone = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        phone.pointerPressed(88, 80);                          // a tap on the text: the list under it is hidden
        phone.pointerReleased(88, 80);
        Thread.sleep(300);
        assertEquals(8, intField(list, "pageMode"));
        assertEquals(1, server.getRequests("getnews").size());
        press(KEY_SOFT_RIGHT);
        waitFor("the MIDlet to end", 5000, () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().startsWith("com.talsavel"));
        assertNoErrors("RecordStoreNotFoundException");
    }
}
