/*
 * Drives the news reader with key presses, swipes and taps on the emulated phone. It then checks
 * two things: the screens' private state, read by reflection through the base class helpers, and
 * the requests the stub NewsServer logged. Each step that opens or turns a screen waits for that
 * screen and then for its slide before the next input. The turn, articleCursor and openDetail
 * helpers bundle those waits. Tests cover the summary, the detail with its pictures and gallery,
 * and the retry and invalid pages.
 */
package mnews.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

import stubs.server.NewsServer;

/**
 * The article list to the summary; left/right go to the previous/next article; Back returns with the cursor on
 * that article. The summary to the detail: getcontent, the full text, the first picture from getimage; with
 * several pictures the gallery (picture n of m), offered on screens at least 240 px wide.
 */
public class ArticleTest extends ReaderTestBase {

    /** Presses left or right on a summary and waits for the summary of that article. */
    private Object turn(int key, String toId) throws Exception {
        press(key);
        // Polls the current screen's article id for up to 3 s, so the turn is known to have
        // reached toId before the slide wait starts.
        waitFor("the summary of " + toId, 3000, () -> toId.equals(newsId(currentScreen())));
        waitForSlide();
        return currentScreen();
    }

    private int articleCursor() throws Exception {
        // Row index of the article list's cursor; screen(2) is the ChannelScreen, so in the first
        // category a value of 2 means the third article, 103.
        return intField(field(screen(2), "menu"), "cursor");
    }

    /** The detail (NewsImageScreen) once its picture request is done. */
    private Object openDetail(int pictures) throws Exception {
        press(KEY_FIRE);
        waitForScreen("NewsImageScreen", 5000);
        Object detail = currentScreen();
        // Both conditions are needed: the request count shows the picture was asked for, and a
        // null loader shows its reply was handled. The count is the running total of getimage
        // requests for the whole test, not a count for this detail alone.
        waitFor("the picture", 5000, () -> server.getRequests("getimage").size() == pictures
            && field(detail, "loader") == null);
        waitForSlide();
        return detail;
    }

    @Test
    public void summaryThenPreviousAndNextArticleAndBackOnThatArticle() throws Exception {
        startAtMainMenu();
        openCategories();
        openCategory(0);                                       // Thời sự: 101, 102, 103
        Object summary = openSummary(1);
        // Row 1 is the second article, 102, so both left and right below have a neighbour to go
        // to.
        assertEquals("102", newsId(summary));
        assertEquals("Thời sự", headerTitle(summary));
        assertEquals("Thời tiết miền Bắc chuyển lạnh Không khí lạnh tràn về, nhiệt độ thấp nhất 12 độ C. (12/03/2010)",
            text(field(summary, "contentView")));
        turn(KEY_LEFT, "101");
        turn(KEY_RIGHT, "102");
        Object last = turn(KEY_RIGHT, "103");
        assertTrue(text(field(last, "contentView")).startsWith("Giá xăng giữ nguyên Giá bán lẻ xăng dầu"));
        // No screen is waited for here because none should appear; assertSame shows the summary
        // object itself was not replaced.
        pressAndTake(KEY_RIGHT);                               // the last article: right stays
        assertSame(last, currentScreen());
        assertEquals("103", newsId(last));

        press(KEY_SOFT_RIGHT);
        waitForScreen("ChannelScreen", 3000);
        waitForSlide();
        // Row 2 is 103, the article turned to last, not row 1 where the summary was opened.
        assertEquals("the cursor on the article read last", 2, articleCursor());
        // Turning between summaries needs no further request: there is one getnews and no
        // getcontent, which only the detail asks for.
        assertEquals("no request for summaries", 1, server.getRequests("getnews").size());
        assertEquals(0, server.getRequests("getcontent").size());
        assertNoErrors("RecordStoreNotFoundException");
    }

    @Test
    public void swipesTurnTheArticleAndATapOnTheRightSoftKeyGoesBack() throws Exception {
        startAtMainMenu();
        openCategories();
        openCategory(0);
        Object summary = openSummary(0);
        int w = intField(summary, "width"), h = intField(summary, "height");
        // Both swipes run along the middle of the screen, 20 px in from each edge; only the
        // horizontal direction picks next or previous.
        swipe(w - 20, 20, h / 2);                              // right to left: the next article
        waitFor("the next article", 3000, () -> "102".equals(newsId(currentScreen())));
        waitForSlide();
        swipe(20, w - 20, h / 2);                              // left to right: the previous one
        waitFor("the previous article", 3000, () -> "101".equals(newsId(currentScreen())));
        waitForSlide();
        tap(w - 10, h - 5);                                    // the right half of the soft key bar: back
        waitForScreen("ChannelScreen", 3000);
        // The swipes ended on 101, the first row, so the cursor is back at 0.
        assertEquals(0, articleCursor());
        assertNoErrors("RecordStoreNotFoundException");
    }

    @Test
    public void detailWithTheFullTextTheFirstPictureAndTheGalleryOnAWideScreen() throws Exception {
        startPaidAtCategories(240, 320);
        // The gallery is offered only at 240 px or wider, so the start width is checked before the
        // gallery steps rely on it.
        assertEquals(240, intField(currentScreen(), "width"));
        openCategory(0);
        openSummary(0);                                        // 101, two pictures
        // One getimage: opening the detail fetches only the first of 101's two pictures.
        Object detail = openDetail(1);

        NewsServer.Request content = server.getRequests("getcontent").get(0);
        // The content request names the article in its args and carries the account's copy id and
        // token as parameters.
        assertEquals("[101]", content.args.toString());
        assertEquals(accountId(), content.params.get("copy_id"));
        assertEquals(call(account(), "getToken"), content.params.get("token"));
        assertEquals("Hà Nội mở thêm tuyến xe buýt mới Từ tháng tới, thành phố có thêm ba tuyến xe buýt nối trung tâm"
            + " với các khu đô thị mới. Sở Giao thông cho biết ba tuyến mới chạy từ 5 giờ sáng đến 10 giờ tối, mỗi"
            + " chuyến cách nhau 15 phút. Giá vé không đổi. Người dân có thể mua vé tháng tại các điểm bán vé quen"
            + " thuộc. (12/03/2010)", text(field(detail, "contentView")));
        NewsServer.Request first = server.getRequests("getimage").get(0);
        assertEquals("101", first.args.get(0));
        // Picture indexes are sent as zero-based strings: "0" here, "1" for the second picture
        // below.
        assertEquals("the first picture", "0", first.args.get(1));
        Vector<?> shown = (Vector<?>) field(field(detail, "contentView"), "images");
        assertEquals(1, shown.size());
        // The server's reply is decoded with ImageIO and its width compared with the shown
        // image's, tying the picture on screen to that reply.
        assertEquals("the picture the server drew", ImageIO.read(new ByteArrayInputStream(first.reply)).getWidth(),
            ((Image) shown.get(0)).getWidth());

        press(KEY_FIRE);                                       // the gallery: picture 2 of 2
        // The same double condition as openDetail, with the running total of getimage requests now
        // 2.
        waitFor("the second picture", 5000, () -> server.getRequests("getimage").size() == 2
            && field(detail, "loader") == null);
        assertEquals("1", server.getRequests("getimage").get(1).args.get(1));
        assertEquals(Boolean.TRUE, field(detail, "showingImage"));
        assertNotNull(field(detail, "image"));
        // imageIndex is zero-based, so index 1 with an imageCount of 2 reads "2/2".
        assertEquals("2/2", (intField(detail, "imageIndex") + 1) + "/" + field(field(detail, "article"), "imageCount"));
        pressAndTake(KEY_FIRE);                                // no third picture
        assertEquals(2, server.getRequests("getimage").size());
        pressAndTake(KEY_SOFT_RIGHT);                          // closes the gallery
        // Only the gallery closed; the detail stays, and the next right soft key leaves it.
        assertEquals(Boolean.FALSE, field(detail, "showingImage"));
        press(KEY_SOFT_RIGHT);
        waitForScreen("ChannelScreen", 3000);
        assertEquals(0, articleCursor());
        assertNoErrors("RecordStoreNotFoundException");
    }

    @Test
    public void narrowScreenHasNoGalleryAndTheSameArticleOpensWithNoRequest() throws Exception {
        // With sizes 0, 0 the screen is 176 px wide, as asserted below, which is under the 240 px
        // the gallery needs.
        startPaidAtCategories(0, 0);
        openCategory(0);
        openSummary(0);
        Object detail = openDetail(1);
        assertEquals(176, intField(detail, "width"));
        pressAndTake(KEY_FIRE);                                // two pictures, but no gallery
        assertEquals(Boolean.FALSE, field(detail, "showingImage"));
        press(KEY_SOFT_RIGHT);
        waitForScreen("ChannelScreen", 3000);
        waitForSlide();
        // The same article is opened again; the counts below show its content and picture come
        // back with no new request.
        openSummary(0);
        press(KEY_FIRE);
        waitForScreen("NewsImageScreen", 5000);
        waitForSlide();
        assertEquals("101", newsId(currentScreen()));
        assertEquals("no second getcontent or getimage", 1, server.getRequests("getcontent").size());
        assertEquals(1, server.getRequests("getimage").size());
        assertNoErrors("RecordStoreNotFoundException");
    }

    @Test
    public void failedDetailShowsTheRetryPageAndAReplyTwoTheInvalidPageWhoseExitLeaves() throws Exception {
        startPaidAtCategories(0, 0);
        openCategory(0);
        Object summary = openSummary(0);
        // The ports are kept so the new server can listen where the MIDlet already connects.
        int socketPort = server.getSocketPort(), httpPort = server.getHttpPort();
        server.stop();
        press(KEY_FIRE);
        // The 15 s allows for the failed connection attempt; a retryState of 0 marks the retry
        // page.
        waitFor("the retry page", 15000, () -> intField(summary, "retryState") == 0);
        // The resource string holds literal backslash-n pairs while the page shows real line
        // breaks, hence the replace.
        assertEquals(string("MENU_RETRY").replace("\\n", "\n"), field(summary, "message"));
        assertEquals(string("SFK_YES"), field(summary, "leftText"));
        // Started afresh on the same ports, the server no longer knows this copy id and answers "2".
        server = new NewsServer(socketPort, httpPort);
        server.start();
        press(KEY_SOFT_LEFT);                                  // Yes: the request again
        // Mode 8 is the invalid page, the same value CategoryTest reads from pageMode.
        waitFor("the invalid page", 10000, () -> intField(summary, "mode") == 8);
        assertEquals("2", replyText(server.getRequests("getcontent").get(0)));
        assertEquals(string("EPR_INVALID").replace("\\n", "\n"), field(summary, "message"));
        assertEquals("Thoat", field(summary, "rightText"));
        press(KEY_SOFT_RIGHT);
        // The MIDlet has ended once the emulator's current MIDlet class is no longer in the app's
        // package.
        waitFor("the MIDlet to end", 5000,
            () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().startsWith("com.talsavel"));
        // ConnectException is expected from the request made while the server was stopped.
        assertNoErrors("RecordStoreNotFoundException", "ConnectException");
    }
}
