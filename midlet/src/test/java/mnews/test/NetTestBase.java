package mnews.test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import java.util.zip.GZIPInputStream;

import org.junit.After;

import stubs.server.NewsServer;

/** What the channels, messages, category, download and transport tests share: the account and the server log. */
public abstract class NetTestBase extends MenuTestBase {

    private final List<Line> lines = new ArrayList<Line>();

    @After
    public void closeLines() throws IOException {
        for (Line l : lines) {
            l.close();
        }
    }

    /**
     * The network between the phone and the server on a port the JAD names, under the test's control. Each
     * connection goes on to the server port in target, and the reply comes back in 8-byte pieces with pauseMs
     * between them; target HANG accepts and never answers, DROP accepts and resets the connection at once.
     * (A line stays bound for the whole test: a port that served connections cannot be bound again at once.)
     */
    protected static final class Line implements Closeable {
        static final int HANG = 0, DROP = -1;
        volatile int target;
        volatile long pauseMs;
        private final ServerSocket listen;
        private final List<Socket> open = new CopyOnWriteArrayList<Socket>();

        private Line(int port, int target) throws IOException {
            this.target = target;
            listen = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            daemon(() -> {
                while (!listen.isClosed()) {
                    Socket phone = listen.accept();
                    open.add(phone);
                    int to = this.target;
                    if (to == DROP) {
                        phone.setSoLinger(true, 0);
                        phone.close();
                    } else if (to != HANG) {
                        daemon(() -> {
                            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), to)) {
                                open.add(server);
                                daemon(() -> pass(phone.getInputStream(), server.getOutputStream(), 4096, 0));
                                pass(server.getInputStream(), phone.getOutputStream(), 8, pauseMs);
                            } finally {
                                phone.close();
                            }
                        });
                    }
                }
            });
        }

        public void close() throws IOException {
            listen.close();
            for (Socket s : open) {
                s.close();
            }
        }

        private interface IoTask {
            void run() throws IOException, InterruptedException;
        }

        private static void daemon(IoTask task) {
            Thread t = new Thread(() -> {
                try {
                    task.run();
                } catch (IOException | InterruptedException e) {
                    // the line is closed
                }
            }, "test-line");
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
    }

    /**
     * Before the first request: moves the stub server to free ports and returns the ports the JAD names
     * ({socket, http}), now closed; open a line on them to reach the server again.
     */
    protected int[] moveServer() throws IOException {
        int[] jad = {server.getSocketPort(), server.getHttpPort()};
        server.stop();
        server = new NewsServer(0, 0);
        server.start();
        return jad;
    }

    /** Opens a line on a port the JAD names (see moveServer) to the given target (a server port, HANG or DROP). */
    protected Line line(int port, int target) throws IOException {
        Line l = new Line(port, target);
        lines.add(l);
        return l;
    }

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
        waitFor("the info page", 10000, () -> Boolean.TRUE.equals(field(screen(0), "showingNotice")));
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
