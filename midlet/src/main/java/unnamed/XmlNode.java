package unnamed;

import java.util.Vector;

/**
 * Node of an XML tree: holds the children (elements and text) in document order.
 */
public class XmlNode {
    /** Node type of an element child. */
    public static final int ELEMENT = 2;

    /** Node type of a text child. */
    public static final int TEXT = 4;

    /** Children in document order: XmlElement or String. */
    private Vector children;

    /** Adds a child node of the given type (ELEMENT). */
    public void addChild(final int type, final XmlNode child) {
        append(child);
    }

    /** Adds a text child (type TEXT). */
    public void addText(final int type, final String text) {
        if (text != null) {
            append(text);
        }
    }

    private void append(final Object child) {
        if (children == null) {
            children = new Vector();
        }
        children.addElement(child);
    }

    /** Creates a new element with the given tag name (the tree's element factory). */
    public XmlElement createElement(final String name) {
        final XmlElement element = new XmlElement();
        element.tagName = name;
        return element;
    }

    /** Number of element children. */
    public int getChildCount() {
        int count = 0;
        for (int i = 0, n = children == null ? 0 : children.size(); i < n; i++) {
            if (children.elementAt(i) instanceof XmlElement) {
                count++;
            }
        }
        return count;
    }

    /** The i-th element child, or null if out of range. */
    public XmlElement getChild(final int index) {
        int count = 0;
        for (int i = 0, n = children == null ? 0 : children.size(); i < n; i++) {
            final Object child = children.elementAt(i);
            if (child instanceof XmlElement) {
                if (count == index) {
                    return (XmlElement) child;
                }
                count++;
            }
        }
        return null;
    }

    /** The first element child with the given tag name, or null. */
    public XmlElement getChild(final String name) {
        for (int i = 0, n = children == null ? 0 : children.size(); i < n; i++) {
            final Object child = children.elementAt(i);
            if ((child instanceof XmlElement) && name.equals(((XmlElement) child).getTagName())) {
                return (XmlElement) child;
            }
        }
        return null;
    }

    /** Text of this node and its descendants in document order; never null. */
    public String getText() {
        final StringBuffer sb = new StringBuffer();
        appendText(sb);
        return sb.toString();
    }

    private void appendText(final StringBuffer sb) {
        for (int i = 0, n = children == null ? 0 : children.size(); i < n; i++) {
            final Object child = children.elementAt(i);
            if (child instanceof XmlNode) {
                ((XmlNode) child).appendText(sb);
            } else {
                sb.append((String) child);
            }
        }
    }

    /** Attribute value; a plain node has none. */
    public String getAttribute(final String key) {
        return null;
    }
}
