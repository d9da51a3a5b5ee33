/*
 * Stand-in for the phone's WMA (JSR 120) javax.wireless.messaging.TextMessage: a message with a text payload.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String text);
}
