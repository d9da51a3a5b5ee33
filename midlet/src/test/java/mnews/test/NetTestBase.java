package mnews.test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import stubs.server.NewsServer;

/** What the channels, messages, category, download and transport tests share: the account and the server log. */
public abstract class NetTestBase extends MenuTestBase {

    /** The app's AccountStore singleton. */
    protected Object account() throws Exception {
        return call(midletClass("com.talsavel.mnews.AccountStore"), "getInstance");
    }

    protected String accountId() throws Exception {
        return (String) call(account(), "getAccountId");
    }

    /** The endpoints the server has served, oldest first. */
    protected List<String> endpoints() {
        List<String> e = new ArrayList<String>();
        for (NewsServer.Request r : server.getRequestLog()) {
            e.add(r.endpoint);
        }
        return e;
    }

    /** A gzip reply body as the server sent it, decoded. */
    protected static byte[] ungzip(byte[] body) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0;) {
                out.write(b, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Waits for MainScreen's info page (the type 2 notice shown after getcatalog, before the category list). */
    protected void waitForInfoPage() throws Exception {
        waitFor("the info page", 10000, () -> Boolean.TRUE.equals(field(screen(0), "showingPrompt")));
    }

    /** From the main menu: channels, past the info page, on to the category list. */
    protected void openCategories() throws Exception {
        press(KEY_FIRE);
        waitForInfoPage();
        press(KEY_SOFT_RIGHT);
        waitForScreen("NewsListScreen", 5000);
        waitForSlide();
    }
}
