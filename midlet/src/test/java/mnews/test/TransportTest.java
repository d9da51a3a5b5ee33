package mnews.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.Test;

import stubs.server.NewsServer;

/**
 * The transport: the FLXN socket frame first; HTTP when the socket cannot connect; gzip replies decoded.
 */
public class TransportTest extends NetTestBase {

    /** Channels, then the first category: getid, getmessage, getcatalog and getnews. */
    private void fetchAll() throws Exception {
        openCategories();
        press(KEY_FIRE);
        waitForScreen("ChannelScreen", 5000);
    }

    private int articles() throws Exception {
        return ((Vector<?>) field(field(screen(2), "menu"), "items")).size();
    }

    /** getcatalog and getnews asked for gzip, got it, and the app read the decoded lists. */
    private void assertGzipDecoded() throws Exception {
        for (String endpoint : new String[] {"getcatalog", "getnews"}) {
            NewsServer.Request r = server.getRequests(endpoint).get(0);
            assertTrue(endpoint + " asks for gzip", r.gzip);
            assertArrayEquals(endpoint + " came gzipped", new byte[] {0x1f, (byte) 0x8b}, new byte[] {r.reply[0], r.reply[1]});
        }
        assertEquals(4, ((Vector<?>) field(field(screen(7), "list"), "items")).size());
        assertEquals(3, articles());
        NewsServer.Request getid = server.getRequests("getid").get(0);
        assertFalse("getid asks for a plain reply", getid.gzip);
        assertTrue(new String(getid.reply, StandardCharsets.UTF_8).startsWith("<getid"));
    }

    @Test
    public void theSocketFrameFirstWithGzipRepliesDecoded() throws Exception {
        startAtMainMenu();
        fetchAll();
        for (NewsServer.Request r : server.getRequestLog()) {
            assertEquals(r.toString(), "socket", r.transport);
            assertEquals("POST", r.method);
        }
        assertEquals("http://127.0.0.1:" + server.getHttpPort() + "/bamservice/index.php/data/getnews/1",
            server.getRequests("getnews").get(0).url);
        assertGzipDecoded();
        assertNoErrors("RecordStoreNotFoundException");
    }

    @Test
    public void httpWhenTheSocketCannotConnect() throws Exception {
        startAtMainMenu();
        // The server comes back with its HTTP port where the JAD says, and its socket port elsewhere: the JAD's
        // Server-Port is closed.
        int httpPort = server.getHttpPort();
        server.stop();
        server = new NewsServer(0, httpPort);
        server.start();
        fetchAll();
        assertEquals("[getid, getmessage, getcatalog, getnews]", endpoints().toString());
        for (NewsServer.Request r : server.getRequestLog()) {
            assertEquals(r.toString(), "http", r.transport);
            assertEquals("POST", r.method);
        }
        assertEquals("/bamservice/index.php/data/getnews/1", server.getRequests("getnews").get(0).url);
        assertEquals(accountId(), server.getRequests("getnews").get(0).params.get("copy_id"));
        assertGzipDecoded();
        assertNoErrors("RecordStoreNotFoundException");
    }
}
