/*
 * Stand-in for the phone's SMS device under MicroEmulator: MicroEmulator's ConnectorImpl opens a
 * "<protocol>:..." URL through the class org.microemu.cldc.<protocol>.Connection, so this class makes
 * Connector.open("sms://<number>[:<port>]") return a javax.wireless.messaging.MessageConnection.
 * Nothing is sent anywhere: send() records each message (number, port, text) in memory (sent()) and
 * appends one line "<number>\t<text>" (UTF-8) to the file named by the system property mnews.sms.log
 * (default sms-sent.txt in the working directory).
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    /** One recorded message. */
    public static final class Sent {
        public final String number;
        public final int port;
        public final String text;

        Sent(String number, int port, String text) {
            this.number = number;
            this.port = port;
            this.text = text;
        }

        public String toString() {
            return number + (port > 0 ? ":" + port : "") + "\t" + text;
        }
    }

    private static final List<Sent> SENT = new ArrayList<Sent>();

    /** A copy of the messages sent so far in this JVM, oldest first. */
    public static List<Sent> sent() {
        synchronized (SENT) {
            return new ArrayList<Sent>(SENT);
        }
    }

    public static void clearSent() {
        synchronized (SENT) {
            SENT.clear();
        }
    }

    private String address;
    private boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException {
        parse(name); // rejects a malformed address at open, as a phone does
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only " + TEXT_MESSAGE + " messages: " + type);
        }
        Text m = new Text();
        m.setAddress(address);
        return m;
    }

    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (!(msg instanceof TextMessage)) {
            throw new IllegalArgumentException("not a text message");
        }
        String to = msg.getAddress() != null ? msg.getAddress() : address;
        String[] np = parse(to);
        String text = ((TextMessage) msg).getPayloadText();
        Sent s = new Sent(np[0], Integer.parseInt(np[1]), text == null ? "" : text);
        synchronized (SENT) {
            SENT.add(s);
            String file = System.getProperty("mnews.sms.log", "sms-sent.txt");
            OutputStream out = new FileOutputStream(file, true);
            try {
                out.write((s.number + "\t" + s.text.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        }
    }

    public void close() throws IOException {
        closed = true;
    }

    /** "sms://5550100:5000" -> {"5550100", "5000"}; port "0" when none. */
    private static String[] parse(String url) throws IOException {
        if (url == null || !url.startsWith("sms://") || url.length() == 6) {
            throw new IllegalArgumentException("bad sms address: " + url);
        }
        String rest = url.substring(6);
        int colon = rest.indexOf(':');
        String number = colon < 0 ? rest : rest.substring(0, colon);
        String port = colon < 0 ? "0" : rest.substring(colon + 1);
        try {
            Integer.parseInt(port);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad sms port: " + url);
        }
        if (number.length() == 0) {
            throw new IllegalArgumentException("no sms number: " + url);
        }
        return new String[] {number, port};
    }

    static final class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
