/*
 * Parses a server message report and routes each message by its numeric type. parseMessages
 * replaces the static list, then walks the children of "messages". Each message's text comes from
 * the textstr attribute of its first child. Type 3 adds subscription options to SubscriptionStore,
 * and type 5 copies notify, type and token into AccountStore. Type 4 stores the text in
 * AccountStore. Any other type is kept in the list getMessages returns, which is empty until a
 * parse adds to it.
 */
package unnamed;

import com.talsavel.mnews.AccountStore;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Parsed from a server message report.
 */
public final class SystemMessage {
	/**
	 * system message classification code
	 */
	private int type;
	/**
	 * The textual component of the message.
	 */
	private String text;

	private static Vector messages = new Vector();

	public SystemMessage() {
	}

	private SystemMessage(final int type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public int getType() {
		return type;
	}

	public static Vector getMessages() {
		return messages;
	}

	public static void parseMessages(final byte[] data) throws IOException {
		System.out.println("SystemMessage: " + Utf8Text.decode(data));
		// A new list is assigned first, so a vector taken earlier from getMessages keeps its old
		// contents. An exception partway leaves the new list holding only the messages before it.
		messages = new Vector();
		final XmlElement root = XmlParser.parse(new ByteArrayInputStream(data), "UTF-8");
		final XmlNode messagesNode = root.getChild("messages");

		// A null child ends the loop early, before the remaining count is reached.
		for (int i = 0; i < messagesNode.getChildCount(); i++) {
			final XmlElement mElement = messagesNode.getChild(i);
			if (mElement == null) {
				break;
			}

			// A missing type attribute makes getAttribute return null, and parseInt then throws
			// NumberFormatException out of this method.
			SystemMessage message = new SystemMessage(Integer.parseInt(mElement
				.getAttribute("type")));

			final XmlElement dataNode = mElement.getChild(0);
			message.text = dataNode.getAttribute("textstr");
			if (message.type == 3) {
				//list of subscription options
				for (int j = 0; j < dataNode.getChildCount(); j++) {
					final XmlElement subNode = dataNode.getChild(j);
					final Subscription sub = new Subscription();
					sub.setNumber(subNode.getAttribute("number"));
					sub.setPrice(subNode.getAttribute("price"));
					sub.setNotify(subNode.getAttribute("notify"));
					sub.setSyntax(subNode.getAttribute("syntax"));
					// Each option element adds one entry, on every parse of a type 3 message.
					SubscriptionStore.getInstance().add(sub);

				}
			} else if (message.type == 5) {
				//notification settings
				if (dataNode.getChildCount() > 0) {
					// Without a child element, a type 5 message changes nothing in AccountStore.
					final XmlElement dataElement = dataNode.getChild(0);
					AccountStore.getInstance().setCount(dataElement.getAttribute("notify"));
					AccountStore.getInstance().setAccessFlags(dataElement.getAttribute("type"));
					AccountStore.getInstance().setToken(dataElement.getAttribute("token"));
				}
			} else if (message.type == 4) {
				//the sync message
				AccountStore.getInstance().setMessage(message.text);

			} else {
				//notification-like message
				SystemMessage.getInstance();
				messages.addElement(message);
			}
		}
	}

	public static SystemMessage getInstance() {
		if (SystemMessage.instance == null) {
			SystemMessage.instance = new SystemMessage();
		}
		return SystemMessage.instance;
	}

	public String toString() {
		return "[" + type + "; " + text + "]";
	}

	private static SystemMessage instance;

}
