package mnews.test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import stubs.server.NewsServer;

/** What the article, subscription and account tests share: an account the server marks paid, articles, their text. */
public abstract class ReaderTestBase extends NetTestBase {

    /** Starts on a device of this size (0, 0 = the default device) and goes to the main menu. */
    protected void startAtMainMenu(int width, int height) throws Exception {
        startMidlet(width, height);
        waitForScreen("MainScreen", 10000);
        press(KEY_FIRE);
        waitFor("the main menu", 3000, () -> mainState() == STATE_MENU);
    }

    /**
     * Reaches the category list with an account the server has marked paid: the first start gets the copy id, the
     * server marks it paid, and the next start's getmessage tells the app (no info page then: it comes once).
     */
    protected void startPaidAtCategories(int width, int height) throws Exception {
        startPaidAtMainMenu(width, height);
        press(KEY_FIRE);
        waitForScreen("NewsListScreen", 10000);
        waitForSlide();
    }

    /** The first start gets the copy id, the server marks it paid, and the next start stops at the main menu. */
    protected void startPaidAtMainMenu(int width, int height) throws Exception {
        startAtMainMenu(width, height);
        openCategories();
        server.setPaid(accountId(), true);
        restartMidlet();
        waitForScreen("MainScreen", 10000);
        press(KEY_FIRE);
        waitFor("the main menu", 3000, () -> mainState() == STATE_MENU);
    }

    /** From the category list: the category at this row (0-based) and its article list. */
    protected void openCategory(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            press(KEY_DOWN);
        }
        press(KEY_FIRE);
        waitForScreen("ChannelScreen", 5000);
        waitForSlide();
    }

    /** From the article list: the summary of the article at this row (0-based). */
    protected Object openSummary(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            press(KEY_DOWN);
        }
        press(KEY_FIRE);
        waitForScreen("NewsDetailScreen", 5000);
        waitForSlide();
        return currentScreen();
    }

    /** Drags a finger across the screen from x1 to x2 at height y and lifts it there. */
    protected void swipe(int x1, int x2, int y) throws InterruptedException {
        DisplayAccess d = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        d.pointerPressed(x1, y);
        Thread.sleep(60);
        d.pointerDragged((x1 + x2) / 2, y);
        Thread.sleep(60);
        d.pointerReleased(x2, y);
        Thread.sleep(120);
    }

    /** The id of the article a summary or detail screen shows. */
    protected static String newsId(Object screen) throws Exception {
        return (String) field(field(screen, "article"), "newsId");
    }

    /** The text of an article view (NewsTextView): its wrapped lines joined, without the bold and paragraph marks. */
    protected static String text(Object articleView) throws Exception {
        StringBuilder s = new StringBuilder();
        for (Object line : (Vector<?>) field(articleView, "items")) {
            if (line != null) {
                s.append(line.toString().replaceAll("^[$#]", "")).append(' ');
            }
        }
        return s.toString().replaceAll("\\s+", " ").trim();
    }

    /** A reply as the app reads it: unzipped when the server sent it gzip. */
    protected static String replyText(NewsServer.Request r) throws IOException {
        InputStream in = new ByteArrayInputStream(r.reply);
        if (r.gzip) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
