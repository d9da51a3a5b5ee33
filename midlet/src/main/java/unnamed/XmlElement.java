package unnamed;

import java.util.Vector;

/**
 * XML tree node, providing access to the source document string data and
 * hierarchy.
 */
public final class XmlElement extends XmlNode {
	/**
	 * Tag name of this element.
	 */
	protected String tagName;

    /** Element attributes. */
	private Vector attributes;

    /** Handle to the XML parent node. */
	private XmlNode parent;

    /**
     * Creation goes up to the top-most element, which makes the element with XmlNode's own
     * createElement.
     */
    public XmlElement createElement(final String tagName) {
        if (parent == null) {
            return super.createElement(tagName);
        }
        
        return parent.createElement(tagName);
    }

    /**
     * Returns the value of an attribute on the given element, or null if
     * the element has no such attribute.
     * 
     */
    public String getAttribute(final String key) {
        // First match wins; the key must not be null.
        for (int i = 0, limit = attributes == null ? 0 : attributes.size(); i < limit; i++) {
            if (key.equals(((String[]) attributes.elementAt(i))[0])) {
                return ((String[]) attributes.elementAt(i))[1];
            }
        }
        return null;
    }

    /**
     * Returns the string tag name.
     */
    public String getTagName() {
        return tagName;
    }

    /**
     * Returns the parent XmlNode, <br>
     * or null if this node is the top-most element.
     */
    public XmlNode getParent() {
        return parent;
    }

    /**
     * Adds or changes the value of an attribute; a null value removes it.
     * 
     */
    public void setAttribute(final String key, final String value) {
        if (attributes == null) {
            attributes = new Vector();
        }
        String[] keyValue;
        // An existing key is changed in place and keeps its position.
        for (int i = attributes.size() - 1; i >= 0; i--) {
            keyValue = (String[]) attributes.elementAt(i);
            if (keyValue[0].equals(key)) {
                if (value == null) {
                    attributes.removeElementAt(i);
                } else {
                    keyValue[1] = value;
                }
                return;
            }
        }
        // An absent key with a null value still appends a pair, which getAttribute reports as
        // null.
        attributes.addElement(new String[]{key, value});
    }

    /**
     * Changes the parent XmlNode.
     * 
     */
    protected void setParent(final XmlNode parent) {
        this.parent = parent;
    }
}
