package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text SMS through the phone's messaging API (WMA).
 */
public final class SmsSender {
    private SmsSender() {
    }

    /**
     * Sends text to number; port > 0 addresses an application port.
     *
     * @throws Exception if the message cannot be sent.
     */
    public static void send(final String text, final String number, final int port) throws Exception {
        final String address = "sms://" + number + (port > 0 ? ":" + port : "");
        final MessageConnection conn = (MessageConnection) Connector.open(address);
        try {
            final TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(text);
            conn.send(msg);
        } finally {
            conn.close();
        }
    }
}
