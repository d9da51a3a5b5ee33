/*
 * Tests what NetworkFetcher and HttpRequestThread send and read on the wire. Both take their
 * socket target from the static fields AppConfig.host and AppConfig.serverPort, so each test sets
 * these before starting a thread. The first test runs a NewsServer and sends one form parameter
 * over the socket and then over HTTP. The others use answerOnce, a one-shot socket listener that
 * replays chosen bytes in timed pieces, to feed truncated replies and a frame header split across
 * packets.
 */
package mnews.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

import stubs.server.NewsServer;
import unnamed.AppConfig;
import unnamed.HttpRequestThread;
import unnamed.NetworkFetcher;

/** What the two request threads send and read on the wire: form parameters, replies cut short, a split header. */
public class FetcherTest {

    /**
     * Only the parameter test starts a server, so the field stays null in the others.
     */
    private NewsServer server;

    @After
    public void stopServer() {
        // Skipped when the test ran without a server.
        if (server != null) {
            server.stop();
        }
    }

    /** Answers one socket request (read up to its closing "end") with these pieces, 200 ms apart, then closes. */
    private static int answerOnce(byte[]... pieces) throws IOException {
        // Port 0 picks a free port; with a backlog of 1 on loopback, the listener serves just the
        // thread under test.
        ServerSocket listen = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // Try-with-resources closes both sockets after the last piece, so the client sees end
            // of stream; the cut-short cases depend on that.
            try (ServerSocket l = listen; Socket phone = l.accept()) {
                InputStream in = phone.getInputStream();
                StringBuilder request = new StringBuilder();
                // Reads one byte at a time until the text "end" appears or the stream ends, so the
                // reply starts only after the whole request.
                for (int b; request.indexOf("end") < 0 && (b = in.read()) >= 0;) {
                    request.append((char) b);
                }
                for (byte[] piece : pieces) {
                    phone.getOutputStream().write(piece);
                    phone.getOutputStream().flush();
                    // The 200 ms gap makes each piece likely to reach the client in a separate
                    // read.
                    Thread.sleep(200);
                }
            } catch (Exception e) {
                // the test fails on what the thread under test did
            }
        });
        // Daemon, so a thread that never gets a connection cannot keep the JVM running.
        t.setDaemon(true);
        t.start();
        // The listener is already bound, so the port is valid before the thread calls accept.
        return listen.getLocalPort();
    }

    /**
     * Builds a frame from header bytes, an optional 4-byte big-endian length, and the body; a
     * negative length leaves the length out.
     */
    private static byte[] frame(String header, int length, String body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(header.getBytes(StandardCharsets.UTF_8));
        if (length >= 0) {
            d.writeInt(length);
        }
        d.write(body.getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    @Test
    public void parametersReachTheServerAsSent() throws Exception {
        server = new NewsServer(0, 0);
        server.start();
        // Points the socket attempt of both threads at the server's socket port.
        AppConfig.host = "127.0.0.1";
        AppConfig.serverPort = String.valueOf(server.getSocketPort());
        String url = "http://127.0.0.1:" + server.getHttpPort() + "/bamservice/index.php/data/getcatalog";
        Hashtable params = new Hashtable();
        // The value contains '&', '=' and non-ASCII letters; if these were sent unencoded, the
        // server would split it into an agent and an os parameter.
        params.put("agent", "Nokia 6300&os=S40 Tiếng Việt");
        NetworkFetcher fetcher = new NetworkFetcher(url, "POST", params, null);
        fetcher.start();
        fetcher.join(5000);
        // The socket is opened and closed again to get a port with nothing listening, so the next
        // thread's socket attempt fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            AppConfig.serverPort = String.valueOf(closed.getLocalPort());
        }
        HttpRequestThread thread = new HttpRequestThread(url, "POST", params, null); // over HTTP
        thread.start();
        thread.join(5000);
        assertEquals(2, server.getRequestLog().size());
        for (NewsServer.Request r : server.getRequestLog()) {
            // The transport name serves as the message, so a failure shows which path mangled the
            // value.
            assertEquals(r.transport, "Nokia 6300&os=S40 Tiếng Việt", r.params.get("agent"));
            assertFalse(r.params.containsKey("os"));
        }
    }

    @Test
    public void aSocketReplyCutShortEndsTheFetch() throws Exception {
        AppConfig.host = "127.0.0.1";
        // One frame has no line end after its header and no length; the other announces 100 bytes
        // but carries 10 before the socket closes.
        for (byte[] reply : new byte[][] {frame("FLXN 200", -1, ""), frame("FLXN 200\n", 100, "only ten b")}) {
            AppConfig.serverPort = String.valueOf(answerOnce(reply));
            NetworkFetcher fetcher = new NetworkFetcher("http://127.0.0.1:1/x/getcatalog", "POST", null, null);
            fetcher.start();
            fetcher.join(5000);
            assertFalse("no header line end, or a body short of its length: the fetch ends", fetcher.isAlive());
            // A fetch that ends on a short reply leaves no data at all, not a partial body.
            assertNull(fetcher.getData());
        }
    }

    @Test
    public void aFrameHeaderSplitOverPacketsIsReadWhole() throws Exception {
        AppConfig.host = "127.0.0.1";
        // The first packet stops two bytes into the frame, so the reader has to wait for the next
        // packet to finish the header before it reads the five-byte body.
        AppConfig.serverPort = String.valueOf(answerOnce(new byte[] {'F', 1}, new byte[] {0, 0, 0, 5, 'h', 'e', 'l', 'l', 'o'}));
        HttpRequestThread thread = new HttpRequestThread("http://127.0.0.1:1/x/getcatalog", "POST", null, null);
        // Off so the body bytes come back as sent and are not unzipped.
        thread.gzipEnabled = false;
        thread.start();
        thread.join(5000);
        // The response holds only the body, with no header bytes.
        assertEquals("hello", new String(thread.getResponse(), StandardCharsets.UTF_8));
    }
}
