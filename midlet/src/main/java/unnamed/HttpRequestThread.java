/*
 * Performs one network request on its own thread and reports stages to an optional ArticleLoader
 * through onProgress. run() form-encodes the parameter table, sends a serialized HttpRequest over
 * the socket, and reads back a 6-byte header and a payload of the announced size. On the HTTP
 * fallback it sends POST or GET and reads until end of stream. The collected bytes are optionally
 * gunzipped into response. Stages are 0 before connecting, 1 once connected, 2 while downloading,
 * 3 on success, 4 on failure and 5 after a cancel.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

import com.talsavel.mnews.ArticleLoader;

/**
 * Runs one request. It first tries a raw socket to AppConfig.host:AppConfig.serverPort, which
 * answers with a framed reply. If any step of that fails, it retries over a plain HttpConnection.
 * Read the result with getResponse() after run() ends.
 */
public final class HttpRequestThread extends Thread {

    /**
     * Shared by all instances and added to under the class lock once each download finishes; it
     * counts bytes as received, before any gzip decoding.
     */
    public static int bytesReceived = 0; // how many bytes in total did we receive (just for info)
    public static int timeSpentMs = 0; // in milliseconds, how much time we spent on http requests

    /**
     * Read during run(): it adds the Accept-Encoding gzip header on either path and later runs
     * GzipDecoder over the reply.
     */
    public boolean gzipEnabled = true;
    private SocketConnection socket;
    private DataInputStream input;
    private DataOutputStream output;
    private HttpRequest request;
    private byte[] response;
    /**
     * One per request. Socket reads take at most 102 bytes at a time.
     */
    private byte[] buf = new byte[102]; // buffer for download
    private int totalBytesRead = 0;

    /**
     * Read after connecting to pick the reply format: a framed reply on the socket path, or a read
     * to end of stream on the HTTP path.
     */
    private boolean usingSocket = true;
    private String url;
    private String method;
    private Hashtable params;
    private ArticleLoader listener;
    private HttpConnection connection;
    private boolean cancelled;
    private boolean closing;

    public HttpRequestThread(String url, String method, Hashtable params, ArticleLoader listener) {
        this.url = url;
        this.method = method;
        this.params = params;
        this.listener = listener;
        cancelled = false;
    }

    public final void run() {
        try {
            closing = false; // request started

            try {
                StringBuffer textBuf = new StringBuffer("");
                // Builds form-encoded key=value pairs joined by '&'. The order follows Hashtable
                // enumeration, which is unspecified.
                if ((params != null) && (params.size() > 0)) {
                    Enumeration keys = params.keys();
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        textBuf.append(Utf8Text.encode(key)).append('=').append(Utf8Text.encode(String.valueOf(params.get(key))));
                        // The '&' is added only while more keys remain, so there is no trailing
                        // separator; a null or empty table leaves the body empty.
                        if (keys.hasMoreElements()) {
                            textBuf.append('&');
                        }
                    }
                }

                url = encodeUrl(url);

                // first, try using the socket
                try {
                    // Integer.parseInt makes a non-numeric AppConfig.serverPort throw, which, like
                    // any connect failure, lands in the catch below and switches to HTTP.
                    socket = (SocketConnection) Connector.open("socket://" + AppConfig.host + ":" + Integer.parseInt(AppConfig.serverPort));

                    if (listener != null) {
                        listener.onProgress(0, -1, -1);
                    }

                    output = socket.openDataOutputStream();

                    Hashtable headers = new Hashtable();
                    if (gzipEnabled) {
                        headers.put("Accept-Encoding", "gzip");
                    }
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    // The request text is written with getBytes(), which uses the platform default
                    // encoding, while the HTTP POST body below is written as UTF-8.
                    request = new HttpRequest("FLXN", url, method, textBuf.toString(), headers);
                    output.write(request.toString().getBytes());
                    output.flush();

                    // The input is opened only after the whole request has been flushed; a failure
                    // up to here, including this one, still moves to the HTTP path.
                    input = socket.openDataInputStream();

                    usingSocket = true;

                    if (listener != null) {
                        listener.onProgress(1, -1, -1);
                    }
                } catch (Exception ex) {
                    // fall back to a plain HTTP connection. The socket is released here: a closer
                    // thread would mark the request as closing and could close the HTTP connection.
                    try {
                        if (output != null) {
                            output.close();
                        }
                    } catch (Exception ex1) {
                    }
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (Exception ex1) {
                    }
                    output = null;
                    socket = null;

                    String body = textBuf.toString();

                    if (listener != null) {
                        listener.onProgress(0, -1, -1);
                    }

                    // The comparison is case-sensitive: any method other than exactly "POST" is
                    // sent as GET with the body in the query string.
                    if ("POST".equals(this.method)) { // POST
                        connection = (HttpConnection) Connector.open(url);
                        if (gzipEnabled) {
                            connection.setRequestProperty("Accept-Encoding", "gzip");
                        }
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        connection.setRequestMethod("POST");
                        if (!"".equals(body.toString())) {
                            final DataOutputStream bodyOutput = connection.openDataOutputStream();
                            bodyOutput.write(body.toString().getBytes("UTF-8"));
                            bodyOutput.flush();
                            try {
                                bodyOutput.close();
                            } catch (Exception ex1) {
                            }
                        }

                    } else {
                        url = encodeUrl(url + "?" + body.toString());

                        connection = (HttpConnection) Connector.open(url);
                        if (gzipEnabled) {
                            connection.setRequestProperty("Accept-Encoding", "gzip");
                        }
                        connection.setRequestMethod("GET");
                    }

                    // Opening the input moves the connection out of its setup state and sends the
                    // request; a failure here has no further fallback and reaches the outer catch.
                    input = connection.openDataInputStream();

                    usingSocket = false;

                    if (listener != null) {
                        listener.onProgress(1, -1, -1);
                    }
                }

                ByteArrayOutputStream out = new ByteArrayOutputStream();

                Thread.yield();

                StringBuffer debugBuf = new StringBuffer();

                // start time of the download
                long startTime = System.currentTimeMillis();

                if (usingSocket) {
                    // 6-byte header: magic, service, 4-byte payload size
                    byte[] frameHeader = new byte[6];
                    input.readFully(frameHeader);

                    byte magic = frameHeader[0];
                    byte service = frameHeader[1];
                    // Big-endian size from bytes 2 to 5; the masks drop the sign extension each
                    // byte gets when promoted to int. For bytes 00 00 01 2C the size is 0x12C =
                    // 300; a byte 0x80 in position 3 gives -128 << 16 = 0xFF800000, masked to
                    // 0x800000.
                    int payloadSize = ((frameHeader[2] << 24) & ~0xFFFFFF) | ((frameHeader[3] << 16) & 0xFF0000) | ((frameHeader[4] << 8) & 0xFF00) | (frameHeader[5] & 0xFF);
                    System.out.println("[magic = " + magic + "; size = " + payloadSize + "; service = " + service + "]");
                    // A zero or negative size (negative when byte 2 has its top bit set) leaves
                    // the response empty without reading further.
                    if (payloadSize > 0) {
                        int bytesReadNow = 0;
                        int targetReadSize = buf.length;
                        while (bytesReadNow < payloadSize) {
                            Thread.yield();

                            // The last read is shortened so no byte past the frame is consumed:
                            // with full reads, a 250-byte payload is requested as 102, 102 and
                            // then 46.
                            if (bytesReadNow + targetReadSize > payloadSize) {
                                targetReadSize = payloadSize - bytesReadNow;
                            }
                            int count = input.read(buf, 0, targetReadSize);
                            if (count < 0) {
                                throw new EOFException();
                            }
                            bytesReadNow += count;
                            totalBytesRead += count;
                            out.write(buf, 0, count);

                            if (listener != null) {
                                listener.onProgress(2, payloadSize, bytesReadNow);
                            }
                        }
                    }
                } else {
                    // getLength() returns -1 when the server sends no length, and that value is
                    // then passed to the listener as the total.
                    int totalSize = (int) connection.getLength();
                    int totalBytesReadNow = 0;
                    int nextByte;
                    while ((nextByte = input.read()) != -1) {
                        totalBytesReadNow++;
                        // Progress goes out at 512, 1024, 1536 bytes and so on; a reply shorter
                        // than 512 bytes reports no stage 2 at all.
                        if ((totalBytesReadNow % 0x200) == 0) { // every 512 bytes, publish progress
                            if (listener != null) {
                                listener.onProgress(2, totalSize, totalBytesReadNow);
                            }
                        }
                        out.write(nextByte);
                    }
                }

                try {
                    out.close();
                } catch (Exception ex) {
                }

                response = out.toByteArray();

                synchronized (HttpRequestThread.class) {
                    bytesReceived += response.length;
                    // startTime was taken after connecting, so this adds only the download time.
                    timeSpentMs += (System.currentTimeMillis() - startTime);
                }

                // decompress if necessary
                if (gzipEnabled) {
                    try {
                        // If decode throws, response keeps the raw bytes.
                        response = GzipDecoder.decode(response);
                    } catch (Exception ex) {
                    }
                }
            } catch (Exception ex) {
                // Rethrown so the outer catch reports the failure; closing starts only after that.
                throw ex;
            }
            if (listener != null) {
                listener.onProgress(3, -1, -1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // A cancel reports stage 5. Otherwise stage 4 is reported only while closing is still
            // false; ConnectionCloser sets it to true.
            if (cancelled) {
                if (listener != null) {
                    listener.onProgress(5, -1, -1);
                }
            } else if (!closing) {
                if (listener != null) {
                    listener.onProgress(4, -1, -1);
                }
            }
        }

        // Runs after success and failure alike, so every run ends by starting a ConnectionCloser;
        // a cancel starts one of its own as well.
        closeConnections();
    }

    /**
     * The flag is set before closing so that, if closing makes the pending read in run fail, the
     * catch reports stage 5 rather than 4.
     */
    public final void cancel() {
        cancelled = true;
        closeConnections();
    }

    public final void closeConnections() {
        (new ConnectionCloser(this)).start();
    }

    /**
     * Null until run() finishes the download; with gzipEnabled and a successful decode it holds
     * the decoded bytes.
     */
    public final byte[] getResponse() {
        return response;
    }
    
    /**
     * Prints the URL, then replaces each space with "%20": "a b c" becomes "a%20b%20c". The output
     * has no spaces, so a second pass, as in the GET branch, changes nothing already encoded.
     */
    private static String encodeUrl(String url) {
        System.out.println("URL: " + url);
        StringBuffer encoded = new StringBuffer();
        for (int i = 0; i < url.length(); i++) {
            if (url.charAt(i) == ' ') {
                encoded.append("%20");
            } else {
                encoded.append(url.charAt(i));
            }
        }
        return encoded.toString();
    }

    /**
     * The value argument is ignored; closing always becomes true.
     */
    static boolean markClosing(HttpRequestThread thread, boolean value) {
        thread.closing = true;
        return true;
    }

    /**
     * These static accessors, with the clear methods below, give other classes of the package
     * access to the private connection fields.
     */
    static SocketConnection getSocket(HttpRequestThread thread) {
        return thread.socket;
    }

    static HttpConnection getHttpConnection(HttpRequestThread thread) {
        return thread.connection;
    }

    static DataInputStream getInput(HttpRequestThread thread) {
        return thread.input;
    }

    static DataOutputStream getOutput(HttpRequestThread thread) {
        return thread.output;
    }

    /**
     * Each clear method nulls its field and returns null; the second argument is not used.
     */
    static SocketConnection clearSocket(HttpRequestThread thread, SocketConnection socket) {
        thread.socket = null;
        return null;
    }

    static HttpConnection clearHttpConnection(HttpRequestThread thread, HttpConnection httpConnection) {
        thread.connection = null;
        return null;
    }

    static DataInputStream clearInput(HttpRequestThread thread, DataInputStream input) {
        thread.input = null;
        return null;
    }

    static DataOutputStream clearOutput(HttpRequestThread thread, DataOutputStream output) {
        thread.output = null;
        return null;
    }
}
