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
	private XmlElement currentNode, pendingNode;

	/**
	 * Tree grows by descending in onData and climbing in onComplete, so each onData needs a
	 * matching onComplete.
	 */
	XmlTreeBuilder(final XmlElement rootNode) {
		this.rootNode = rootNode;
	}

	public void onError(final String message) {
		// Text goes to the element it stands in, so this needs an onData first.
		currentNode.addText(4, message);
	}

	public void onComplete() {
		// Completing the root element leaves currentNode null.
		currentNode = (XmlElement) currentNode.getParent();
	}

	public void onStart() {
		// Must run before any onData; every parse starts from the root.
		currentNode = rootNode;
	}

	public void onData(final String tag, final Hashtable args) {
		pendingNode = currentNode.findElement(tag);
		pendingNode.setParent(currentNode);
		currentNode.addChild(2, pendingNode);

		Object attr;

		final Enumeration en;

		if ((args != null) && ((en = args.keys()) != null)) {
		    while (en.hasMoreElements()) {
		        attr = en.nextElement();
			    pendingNode.setAttribute(attr.toString(), args.get(attr).toString());
			}
		}

		// The new element becomes current, so later tags nest beneath it.
		currentNode = pendingNode;
	}
}
