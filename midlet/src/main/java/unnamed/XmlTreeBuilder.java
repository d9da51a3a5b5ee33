package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Builds a tree of descendant elements from the given root element.
 */
final class XmlTreeBuilder implements LoadCallback {
    /** Top-level of the XML hierarchy. */
	private final XmlElement rootNode;

	/** Populated with elements as they are added to the hierarchy. */
	private XmlElement currentNode, newElement;

	/**
	 * Tree grows by descending in onStartTag and climbing in onEndTag, so each onStartTag needs a
	 * matching onEndTag.
	 */
	XmlTreeBuilder(final XmlElement rootNode) {
		this.rootNode = rootNode;
	}

	public void onText(final String text) {
		// Text goes to the element it stands in, so this needs an onStartTag first.
		currentNode.addText(XmlNode.TEXT, text);
	}

	public void onEndTag() {
		// Completing the root element leaves currentNode null.
		currentNode = (XmlElement) currentNode.getParent();
	}

	public void onStartDocument() {
		// Must run before any onStartTag; every parse starts from the root.
		currentNode = rootNode;
	}

	public void onStartTag(final String tag, final Hashtable attributes) {
		newElement = currentNode.createElement(tag);
		newElement.setParent(currentNode);
		currentNode.addChild(XmlNode.ELEMENT, newElement);

		Object attr;

		final Enumeration en;

		if ((attributes != null) && ((en = attributes.keys()) != null)) {
		    while (en.hasMoreElements()) {
		        attr = en.nextElement();
			    newElement.setAttribute(attr.toString(), attributes.get(attr).toString());
			}
		}

		// The new element becomes current, so later tags nest beneath it.
		currentNode = newElement;
	}
}
