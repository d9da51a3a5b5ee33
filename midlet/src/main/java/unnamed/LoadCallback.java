package unnamed;

import java.util.Hashtable;

/**
 * Receives the events of one XML document: its start, each start tag, end tag and text.
 */
public interface LoadCallback {
	void onStartDocument();
	void onStartTag(String tagName, Hashtable attributes);
	void onEndTag();
	void onText(String text);
}
