package com.evnotor.pdf4java.core.internal.xml;

import java.util.ArrayList;
import java.util.HashMap;

/// An element of an XmlDocument.
public class XmlElement extends XmlNode
{
    private final XmlDocument document;
    private final ArrayList<XmlElement> elements = new ArrayList<>();

    public XmlElement(XmlDocument document, XmlName name)
    {
        super(name);
        this.document = document;
    }

    /// Gets the document the element belongs to.
    public XmlDocument getDocument()
    {
        return document;
    }

    /// Gets the element name; the same as getName.
    public XmlName getTagName()
    {
        return getName();
    }

    /// Gets the child elements, without the text nodes.
    public ArrayList<XmlElement> getElements()
    {
        return elements;
    }

    /// Appends a child node.
    void appendChild(XmlNode child)
    {
        child.parent = this;
        getChildren().add(child);
        if (child instanceof XmlElement)
            elements.add((XmlElement) child);
    }

    /// Gets the properties of the style attribute ("name: value; ..."), or null when it is absent.
    public HashMap<String, String> getStyle()
    {
        String style = (String) getAttributes().get(new XmlName("style"));
        return style == null ? null : parseDeclarations(style);
    }

    /// Parses "name: value; ..." into its properties.
    static HashMap<String, String> parseDeclarations(String style)
    {
        HashMap<String, String> properties = new HashMap<>();
        for (String declaration : style.split(";"))
        {
            int colon = declaration.indexOf(':');
            if (colon > 0)
                properties.put(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
        }
        return properties;
    }
}
