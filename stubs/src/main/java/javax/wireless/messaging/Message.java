/*
 * Stand-in for the phone's WMA (JSR 120) javax.wireless.messaging.Message: only the members
 * the MIDlet's SmsSender and the MicroEmulator sms connection (org.microemu.cldc.sms) use.
 */
package javax.wireless.messaging;

public interface Message {

    /** The address, e.g. "sms://5550100" or "sms://5550100:5000". */
    String getAddress();

    void setAddress(String address);
}
