package mnews.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

import stubs.server.NewsServer;

/**
 * Job 13: the download overlay (ArticleLoader): progress; Cancel shows the cancelled page; a failed or timed-out
 * request shows the retry page, and Yes retries.
 */
public class DownloadTest extends NetTestBase {

    private static final int STATE_CONF_YES_NO = 3, STATE_MSG = 4;

    private final List<Closeable> relays = new ArrayList<Closeable>();

    @After
    public void closeRelays() throws IOException {
        for (Closeable r : relays) {
            r.close();
        }
        relays.clear();
    }

    /**
     * The network between the phone and the server on one of the ports the JAD names: the request goes on to the
     * server at target, its reply comes back in 8-byte pieces with pauseMs between them (a slow line); with target 0
     * nothing ever answers (a server that hangs).
     */
    private void relay(int port, int target, long pauseMs) throws IOException {
        ServerSocket listen = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        List<Socket> open = new CopyOnWriteArrayList<Socket>();
        relays.add(() -> {
            listen.close();
            for (Socket s : open) {
                s.close();
            }
        });
        Thread accept = new Thread(() -> {
            while (!listen.isClosed()) {
                try {
                    Socket phone = listen.accept();
                    open.add(phone);
                    if (target > 0) {
                        Socket server = new Socket(InetAddress.getLoopbackAddress(), target);
                        open.add(server);
                        daemon(() -> pass(phone.getInputStream(), server.getOutputStream(), 4096, 0));
                        daemon(() -> {
                            pass(server.getInputStream(), phone.getOutputStream(), 8, pauseMs);
                            phone.close();
                        });
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }, "relay");
        accept.setDaemon(true);
        accept.start();
    }

    private interface IoTask {
        void run() throws IOException, InterruptedException;
    }

    private static void daemon(IoTask task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (IOException | InterruptedException e) {
                // the line is gone
            }
        }, "relay-pass");
        t.setDaemon(true);
        t.start();
    }

    private static void pass(InputStream in, OutputStream out, int piece, long pauseMs)
            throws IOException, InterruptedException {
        byte[] b = new byte[piece];
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
            out.flush();
            Thread.sleep(pauseMs);
        }
    }

    /** Moves the stub server to free ports; the ports the JAD names are left closed. Returns {socket, http}. */
    private int[] moveServer() throws IOException {
        int[] old = {server.getSocketPort(), server.getHttpPort()};
        server.stop();
        server = new NewsServer(0, 0);
        server.start();
        return old;
    }

    private Object loader() throws Exception {
        return field(midletClass("com.talsavel.mnews.ArticleLoader"), "instance");
    }

    private String pageText(Object main) throws Exception {
        return (String) field(main, "title");
    }

    @Test
    public void progressThenCancelShowsTheCancelledPage() throws Exception {
        Object main = startAtMainMenu();
        int[] jad = moveServer();
        relay(jad[0], server.getSocketPort(), 40);             // a slow line in front of the socket
        press(KEY_FIRE);                                       // channels: getid, getmessage, getcatalog
        String loading = string("DL_LOADING");
        List<String> seen = new ArrayList<String>();
        int lastPercent = -1, rises = 0;
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && !seen.contains(loading + " page 3")) {
            Object loader = loader();
            int percent = intField(loader, "percent");
            String step = field(loader, "statusText") + " page " + field(loader, "currentPage");
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(step)) {
                seen.add(step);
            }
            rises += percent > lastPercent && lastPercent >= 0 ? 1 : 0;
            lastPercent = percent;
            assertNotNull("the overlay is up", field(main, "loader"));
            Thread.sleep(10);
        }
        assertTrue(seen.toString(), seen.indexOf(loading + " page 1") >= 0
            && seen.indexOf(loading + " page 1") < seen.indexOf(loading + " page 2")
            && seen.indexOf(loading + " page 2") < seen.indexOf(loading + " page 3"));
        assertTrue("the bar grows: " + rises, rises > 3);
        assertEquals(string("SFK_CANCEL"), field(loader(), "rightText"));

        press(KEY_SOFT_RIGHT);                                 // cancel during getcatalog
        waitFor("the cancelled page", 3000, () -> mainState() == STATE_MSG);
        assertNull(field(main, "loader"));
        assertEquals(string("MENU_CANCEL"), pageText(main));
        Thread.sleep(3000);                                    // the rest of the reply arrives to no one
        assertEquals(STATE_MSG, mainState());
        press(KEY_SOFT_RIGHT);                                 // no: back to the menu
        assertEquals(STATE_MENU, mainState());
        assertEquals("MainScreen", currentScreenName());
        assertNoErrors("RecordStoreNotFoundException", "SocketException", "IOException");
    }

    @Test
    public void failedRequestShowsTheRetryPageAndYesRetries() throws Exception {
        Object main = startAtMainMenu();
        int[] jad = moveServer();                              // nothing listens where the phone connects
        press(KEY_FIRE);
        waitFor("the retry page", 10000, () -> mainState() == STATE_CONF_YES_NO);
        assertEquals("the first request asks to check the settings", string("MENU_CHECK_CONF"), pageText(main));
        assertEquals(string("SFK_YES"), field(main, "leftText"));

        relay(jad[0], server.getSocketPort(), 0);              // the line is back
        press(KEY_SOFT_LEFT);                                  // yes
        waitForInfoPage();
        assertEquals("[getid, getmessage, getcatalog]", endpoints().toString());
        press(KEY_SOFT_RIGHT);
        waitForScreen("NewsListScreen", 5000);
        waitForSlide();

        Object list = currentScreen();
        closeRelays();                                         // a later request fails: the plain retry page
        press(KEY_FIRE);
        waitFor("the retry page", 10000, () -> intField(list, "viewState") == 3);
        assertEquals(string("MENU_RETRY"), field(list, "title"));
        relay(jad[0], server.getSocketPort(), 0);
        press(KEY_SOFT_LEFT);                                  // yes: getnews again
        waitForScreen("ChannelScreen", 5000);
        assertEquals(1, server.getRequests("getnews").size());
        assertNoErrors("RecordStoreNotFoundException", "ConnectException");
    }

    @Test
    public void timedOutRequestShowsTheRetryPage() throws Exception {
        Object main = startAtMainMenu();
        int[] jad = moveServer();
        relay(jad[1], 0, 0);                                   // the socket port is closed; HTTP never answers
        long asked = System.currentTimeMillis();
        press(KEY_FIRE);
        Thread.sleep(1000);
        assertEquals("waits for the connection", string("DL_CONNECTING"), field(loader(), "statusText"));
        assertNotNull(field(main, "loader"));
        waitFor("the retry page", 10000, () -> mainState() == STATE_CONF_YES_NO);
        long waited = System.currentTimeMillis() - asked;
        assertTrue("gave up after " + waited + " ms", waited >= 5000);
        assertTrue((Boolean) field(loader(), "cancelled"));
        assertEquals(string("MENU_CHECK_CONF"), pageText(main));
        press(KEY_SOFT_RIGHT);                                 // no: back to the menu
        assertEquals(STATE_MENU, mainState());
        assertNoErrors("RecordStoreNotFoundException", "SocketException", "IOException");
    }
}
