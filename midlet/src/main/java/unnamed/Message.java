/*
 * Parses an XML reply of the form root, messages, entry, where each entry has a numeric type
 * attribute and a first child holding a textstr attribute and optional child objects. Each
 * parseMessages call replaces the static list, then routes every entry by type. Type 3 feeds
 * subscription items to SubscriptionStore, 5 copies one user object's attributes into
 * AccountStore, and 4 stores the text as the account message. Any other type is appended to the
 * list that getMessages returns.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import com.talsavel.mnews.AccountStore;

/**
 * Holds one parsed server message. parseMessages keeps only entries whose type is not 3, 4 or 5 in
 * the static list; those three types update SubscriptionStore or AccountStore instead.
 */
public final class Message {

    /**
     * Created lazily by getInstance and never filled by parseMessages; parsed entries are separate
     * objects held in messages.
     */
    private static Message instance;
    private int type;
    private String text;
    /**
     * Replaced by a fresh Vector at the start of each parse, so a reference taken earlier from
     * getMessages keeps the older list.
     */
    private static Vector messages = new Vector();

    public Message() {
    }

    private Message(int type) {
        this.type = type;
    }

    public final String getText() {
        return text;
    }

    public final int getType() {
        return type;
    }

    public static Vector getMessages() {
        return messages;
    }

    public static void parseMessages(byte[] bytes) throws IOException {
        messages = new Vector();
        
        XmlElement root = XmlParser.parse(new ByteArrayInputStream(bytes), "UTF-8");
        XmlElement messagesNode = root.getChild("messages");
        for (int i = 0; i < messagesNode.getChildCount(); i++) {
            XmlElement entry = messagesNode.getChild(i);
            // A null child stops the loop rather than being skipped, so later entries are not
            // read.
            if (entry == null) {
                break;
            }
            // A missing or non-numeric type attribute makes parseInt throw NumberFormatException,
            // which ends the parse with the list holding only the entries before it.
            Message message = new Message(Integer.parseInt(entry.getAttribute("type")));
            XmlElement content = entry.getChild(0);
            message.text = content.getAttribute("textstr");
            if (message.type == 3) {
                // Every child element of content becomes a Subscription.
                for (int j = 0; j < content.getChildCount(); j++) {
                    XmlElement itemObject = content.getChild(j);
                    Subscription item = new Subscription();
                    item.setNumber(itemObject.getAttribute("number"));
                    item.setPrice(itemObject.getAttribute("price"));
                    item.setNotify(itemObject.getAttribute("notify"));
                    item.setSyntax(itemObject.getAttribute("syntax"));
                    SubscriptionStore.getInstance().add(item);
                }
            } else if (message.type == 5) {
                // Only the first object is read, and an empty content leaves AccountStore
                // unchanged.
                if (content.getChildCount() > 0) {
                    XmlElement userObject = content.getChild(0);
                    AccountStore.getInstance().setCount(userObject.getAttribute("notify"));
                    AccountStore.getInstance().setAccessFlags(userObject.getAttribute("type"));
                    AccountStore.getInstance().setToken(userObject.getAttribute("token"));
                    AccountStore.getInstance().setExpiry(userObject.getAttribute("expired"));
                }
            } else if (message.type == 4) {
                AccountStore.getInstance().setMessage(message.text);
            } else {
                getInstance();
                messages.addElement(message);
            }
        }
    }

    public static Message getInstance() {
        if (instance == null) {
            instance = new Message();
        }
        return instance;
    }

    public final String toString() {
        return "[" + type + "; " + text + "]";
    }
}
