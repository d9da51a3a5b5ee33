package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import com.talsavel.mnews.AppSettings;

/**
 * Holds one parsed server message. parseMessages keeps only entries whose type is not 3, 4 or 5 in
 * the static list; those three types update NewsStore or AppSettings instead.
 */
public final class Message {

    private static Message instance;
    private int type;
    private String text;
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
        // A new Vector on every call, so a Vector returned earlier by getMessages() keeps the
        // previous entries.
        messages = new Vector();
        
        JsonObject root = JsonParser.parse(new ByteArrayInputStream(bytes), "UTF-8");
        JsonArray result = root.getArray("messages");
        for (int i = 0; i < result.size(); i++) {
            JsonObject entry = result.getObject(i);
            // Parsing stops at the first null entry, and the entries after it are skipped.
            if (entry == null) {
                break;
            }
            // "type" arrives as a string. A non-numeric value throws NumberFormatException,
            // leaving the list partly filled.
            Message message = new Message(Integer.parseInt(entry.getString("type")));
            JsonObject content = entry.getObject(0);
            message.text = content.getString("textstr");
            if (message.type == 3) {
                // Every object in content becomes a NewsItem, including index 0, which also
                // supplied the text.
                for (int j = 0; j < content.size(); j++) {
                    JsonObject itemObject = content.getObject(j);
                    NewsItem item = new NewsItem();
                    item.setNumber(itemObject.getString("number"));
                    item.setPrice(itemObject.getString("price"));
                    item.setNotify(itemObject.getString("notify"));
                    item.setSyntax(itemObject.getString("syntax"));
                    NewsStore.get().addItem(item);
                }
            } else if (message.type == 5) {
                // Only the first object is read, and an empty content leaves AppSettings
                // unchanged.
                if (content.size() > 0) {
                    JsonObject userObject = content.getObject(0);
                    AppSettings.get().setNotify(userObject.getString("notify"));
                    AppSettings.get().setType(userObject.getString("type"));
                    AppSettings.get().setToken(userObject.getString("token"));
                    AppSettings.get().setExpired(userObject.getString("expired"));
                }
            } else if (message.type == 4) {
                AppSettings.get().setText(message.text);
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
