package com.evnotor.pdf4java.core.internal.xml;

import java.util.ArrayList;
import java.util.HashMap;

/// A node of an XmlDocument: an element (XmlElement) or a text node.
///
/// Text nodes are named "#text" and have no attributes and no children.
public class XmlNode
{
    private final XmlName name;
    private final String text;
    private final HashMap<XmlName, String> attributes = new HashMap<>();
    private final ArrayList<XmlNode> children = new ArrayList<>();
    XmlElement parent;

    /// Creates a text node.
    XmlNode(String text)
    {
        this.name = new XmlName("#text");
        this.text = text;
    }

    XmlNode(XmlName name)
    {
        this.name = name;
        this.text = null;
    }

    public XmlName getName()
    {
        return name;
    }

    /// Gets the node name; the same as getName.
    public XmlName getTag()
    {
        return name;
    }

    /// Gets the parent element, or null for the root.
    public XmlElement getParent()
    {
        return parent;
    }

    /// Gets the attributes, keyed by XmlName, with String values.
    @SuppressWarnings("rawtypes")
    public HashMap getAttributes()
    {
        return attributes;
    }

    /// Gets the child nodes, text nodes included.
    public ArrayList<XmlNode> getChildren()
    {
        return children;
    }

    /// Gets the child nodes; the same as getChildren.
    public ArrayList<XmlNode> getChildNodes()
    {
        return children;
    }

    /// Gets the first child element with the given local name, or null.
    public XmlElement getChild(String localName)
    {
        for (XmlNode child : children)
        {
            if (child instanceof XmlElement && child.name.getLocalName().equals(localName))
                return (XmlElement) child;
        }
        return null;
    }

    /// Gets the first child element with the given local name; the same as getChild.
    public XmlElement getChildNode(String localName)
    {
        return getChild(localName);
    }

    /// Gets the text of the node: its own text for a text node, the text of all its descendants for an element.
    public String getText()
    {
        if (text != null)
            return text;

        StringBuilder sb = new StringBuilder();
        for (XmlNode child : children)
            sb.append(child.getText());
        return sb.toString();
    }

    /// Gets the text of the node; the same as getText.
    public String getValue()
    {
        return getText();
    }
}
