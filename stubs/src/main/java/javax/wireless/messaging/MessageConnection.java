/*
 * Stand-in for the phone's WMA (JSR 120) javax.wireless.messaging.MessageConnection, as returned by
 * Connector.open("sms://<number>[:<port>]"). Under MicroEmulator it is org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {

    String TEXT_MESSAGE = "text";

    /** A new message of the type (TEXT_MESSAGE), addressed to the connection's address. */
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
