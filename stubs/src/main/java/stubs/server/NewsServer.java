/*
 * The news server stand-in (stands in for the product's news service at 203.0.113.x, which no run may reach):
 * on loopback only, one handler (NewsService) behind both
 *  - the FLXN socket frame: "FLXN\n<url>\n<POST|GET>\n<k=v&...>\n<Header:value\n>*end"; reply: a header line
 *    ending '\n', a 4-byte big-endian body length, the body;
 *  - HTTP (POST body or GET query).
 * The body is gzip-compressed when the request carries Accept-Encoding: gzip. Routing is by the endpoint's name
 * in the URL path, whatever the prefix (/bamservice/index.php/data/, /data2/, /service/..., /mtin/..., /news/...).
 *
 * Command line: java -cp mnews-stubs.jar stubs.server.NewsServer [--socket-port 5500] [--http-port 8080]
 *               [--version 1.0.0] [--accounts FILE]   (0 = a free port; the chosen ports are printed; stop it
 *               with a kill; FILE keeps the accounts that getid issues across runs, see NewsService)
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class NewsServer {

    /** One served request, as the request log keeps it. */
    public static final class Request {
        /** "socket" or "http". */
        public final String transport;
        public final String method;
        /** The URL as sent (socket) or the path and query (http). */
        public final String url;
        /** getid, getmessage, ... or "" when the path names none. */
        public final String endpoint;
        /** The path segments after the endpoint, e.g. {"101", "0", "156", "176"} for getimage. */
        public final List<String> args;
        public final Map<String, String> params;
        public final boolean gzip;
        public volatile int status;
        /** The reply body as sent (compressed when gzip). */
        public volatile byte[] reply;

        Request(String transport, String method, String url, String endpoint, List<String> args,
                Map<String, String> params, boolean gzip) {
            this.transport = transport;
            this.method = method;
            this.url = url;
            this.endpoint = endpoint;
            this.args = args;
            this.params = params;
            this.gzip = gzip;
        }

        public String toString() {
            return transport + " " + method + " " + endpoint + args + " " + params + (gzip ? " gzip" : "")
                + " -> " + status + " (" + (reply == null ? 0 : reply.length) + " bytes)";
        }
    }

    private final NewsService service = new NewsService(NewsData.load());
    private final List<Request> log = new ArrayList<Request>();
    private final int wantedSocketPort, wantedHttpPort;
    private ServerSocket socketServer;
    private Thread socketAcceptor;
    private HttpServer httpServer;
    private volatile boolean verbose;

    /** Ports 0 = pick free ones (see getSocketPort/getHttpPort after start()). */
    public NewsServer(int socketPort, int httpPort) {
        this.wantedSocketPort = socketPort;
        this.wantedHttpPort = httpPort;
    }

    public synchronized void start() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        socketServer = new ServerSocket(wantedSocketPort, 50, lo);
        httpServer = HttpServer.create(new InetSocketAddress(lo, wantedHttpPort), 50);
        httpServer.createContext("/", this::serveHttp);
        httpServer.setExecutor(Executors.newCachedThreadPool(r -> daemon(new Thread(r, "news-http"))));
        httpServer.start();
        service.downloadUrl = "http://127.0.0.1:" + getHttpPort() + "/mnews.jad";
        final ServerSocket ss = socketServer;
        socketAcceptor = daemon(new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    final Socket s = ss.accept();
                    daemon(new Thread(() -> serveSocket(s), "news-socket-conn")).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "news-socket"));
        socketAcceptor.start();
    }

    public synchronized void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
        }
        if (socketServer != null) {
            try {
                socketServer.close();
                socketAcceptor.join(); // the port is free once the blocked accept() has returned
            } catch (IOException | InterruptedException e) {
                // already closed
            }
        }
    }

    public int getSocketPort() {
        return socketServer.getLocalPort();
    }

    public int getHttpPort() {
        return httpServer.getAddress().getPort();
    }

    /** A copy of the requests served so far, oldest first. */
    public List<Request> getRequestLog() {
        synchronized (log) {
            return new ArrayList<Request>(log);
        }
    }

    /** The served requests to one endpoint (e.g. "getnews"), oldest first. */
    public List<Request> getRequests(String endpoint) {
        List<Request> r = new ArrayList<Request>();
        for (Request q : getRequestLog()) {
            if (q.endpoint.equals(endpoint)) {
                r.add(q);
            }
        }
        return r;
    }

    /** FOR TESTS ONLY: the billing side marks the account (copy id) paid for 30 days, or unpaid again. */
    public void setPaid(String copyId, boolean paid) {
        service.setPaid(copyId, paid);
    }

    /** The version the server offers; accounts that reported an older one get a type-1 update offer. */
    public void setCurrentVersion(String version) {
        service.currentVersion = version;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    // ---- the socket frame

    private void serveSocket(Socket s) {
        try {
            s.setSoTimeout(20000);
            InputStream in = s.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                buf.write(b);
                byte[] sofar = buf.toByteArray();
                if (sofar.length >= 4 && sofar[sofar.length - 4] == '\n' && sofar[sofar.length - 3] == 'e'
                        && sofar[sofar.length - 2] == 'n' && sofar[sofar.length - 1] == 'd') {
                    break;
                }
            }
            String[] lines = new String(buf.toByteArray(), StandardCharsets.UTF_8).split("\n", -1);
            OutputStream out = s.getOutputStream();
            if (lines.length < 5 || !"FLXN".equals(lines[0]) || !"end".equals(lines[lines.length - 1])) {
                writeFrame(out, "FLXN 400", new byte[0]);
                return;
            }
            boolean gzip = false;
            for (int i = 4; i < lines.length - 1; i++) {
                int c = lines[i].indexOf(':');
                if (c > 0 && lines[i].substring(0, c).trim().equalsIgnoreCase("Accept-Encoding")
                        && lines[i].substring(c + 1).toLowerCase().contains("gzip")) {
                    gzip = true;
                }
            }
            String url = lines[1];
            String query = url.indexOf('?') >= 0 ? url.substring(url.indexOf('?') + 1) : "";
            String path = url.replaceFirst("^[a-zA-Z]+://[^/]*", "").replaceFirst("\\?.*$", "");
            Request r = serve("socket", lines[2], url, path, query + "&" + lines[3], gzip);
            writeFrame(out, "FLXN " + r.status, r.reply);
        } catch (IOException e) {
            if (verbose) {
                System.out.println("socket: " + e);
            }
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // gone
            }
        }
    }

    private static void writeFrame(OutputStream out, String header, byte[] body) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.write((header + "\n").getBytes(StandardCharsets.UTF_8));
        d.writeInt(body.length);
        d.write(body);
        d.flush();
    }

    // ---- HTTP

    private void serveHttp(HttpExchange x) throws IOException {
        try {
            InputStream in = x.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0;) {
                body.write(b, 0, n);
            }
            String ae = x.getRequestHeaders().getFirst("Accept-Encoding");
            boolean gzip = ae != null && ae.toLowerCase().contains("gzip");
            String query = x.getRequestURI().getRawQuery();
            Request r = serve("http", x.getRequestMethod(), x.getRequestURI().toString(), x.getRequestURI().getRawPath(),
                (query == null ? "" : query) + "&" + new String(body.toByteArray(), StandardCharsets.UTF_8), gzip);
            if (r.gzip && r.reply.length > 0) {
                x.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            x.getResponseHeaders().set("Content-Type", r.status == 200 ? typeOf(r) : "text/plain");
            x.sendResponseHeaders(r.status, r.reply.length == 0 ? -1 : r.reply.length);
            x.getResponseBody().write(r.reply);
        } finally {
            x.close();
        }
    }

    private static String typeOf(Request r) {
        return "getimage".equals(r.endpoint) ? "image/png"
            : "getaccount".equals(r.endpoint) ? "text/plain; charset=utf-8" : "text/xml; charset=utf-8";
    }

    // ---- one handler

    private Request serve(String transport, String method, String url, String path, String params, boolean gzip) {
        List<String> segs = new ArrayList<String>();
        for (String s : path.split("/")) {
            if (s.length() > 0) {
                segs.add(decode(s));
            }
        }
        String endpoint = "";
        List<String> args = new ArrayList<String>();
        for (int i = 0; i < segs.size(); i++) {
            if (Arrays.asList(NewsService.ENDPOINTS).contains(segs.get(i))) {
                endpoint = segs.get(i);
                args = new ArrayList<String>(segs.subList(i + 1, segs.size()));
                break;
            }
        }
        Map<String, String> p = new LinkedHashMap<String, String>();
        for (String kv : params.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) {
                p.put(decode(kv.substring(0, e)), decode(kv.substring(e + 1)));
            }
        }
        Request r = new Request(transport, method, url, endpoint, args, p, gzip);
        byte[] reply;
        try {
            NewsService.Reply rep = endpoint.length() == 0 ? new NewsService.Reply(404, new byte[0], "")
                : service.handle(endpoint, args.toArray(new String[0]), p);
            r.status = rep.status;
            reply = rep.body;
            if (gzip && reply.length > 0) {
                ByteArrayOutputStream z = new ByteArrayOutputStream();
                GZIPOutputStream gz = new GZIPOutputStream(z);
                gz.write(reply);
                gz.close();
                reply = z.toByteArray();
            }
        } catch (Exception e) {
            r.status = 500;
            reply = new byte[0];
            e.printStackTrace();
        }
        r.reply = reply;
        synchronized (log) {
            log.add(r);
        }
        if (verbose) {
            System.out.println(r);
        }
        return r;
    }

    /** Lenient %XX decoding (the client encodes its form keys and values, and spaces in the URL); '+' stays. */
    private static String decode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] raw = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] == '%' && i + 2 < raw.length && Character.digit(raw[i + 1], 16) >= 0
                    && Character.digit(raw[i + 2], 16) >= 0) {
                b.write(Character.digit(raw[i + 1], 16) * 16 + Character.digit(raw[i + 2], 16));
                i += 2;
            } else {
                b.write(raw[i]);
            }
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Thread daemon(Thread t) {
        t.setDaemon(true);
        return t;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int socketPort = 5500, httpPort = 8080;
        String version = null, accounts = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--socket-port".equals(args[i])) {
                socketPort = Integer.parseInt(args[i + 1]);
            } else if ("--http-port".equals(args[i])) {
                httpPort = Integer.parseInt(args[i + 1]);
            } else if ("--version".equals(args[i])) {
                version = args[i + 1];
            } else if ("--accounts".equals(args[i])) {
                accounts = args[i + 1];
            } else {
                throw new IllegalArgumentException(
                    "usage: NewsServer [--socket-port N] [--http-port N] [--version V] [--accounts FILE]");
            }
        }
        NewsServer server = new NewsServer(socketPort, httpPort);
        if (version != null) {
            server.setCurrentVersion(version);
        }
        if (accounts != null) {
            server.service.useAccountsFile(Paths.get(accounts));
        }
        server.setVerbose(true);
        server.start();
        System.out.println("news server on 127.0.0.1: socket port " + server.getSocketPort() + ", http port "
            + server.getHttpPort());
        Thread.currentThread().join(); // until killed
    }
}
