package com.evnotor.pdf4java.core.internal.xml;

/// Gives the attribute keys used when annotations are read from XFDF. XFDF attributes carry no
/// namespace, so the key of an attribute is its plain name.
public class XfdfAnnotationContext
{
    public XfdfAnnotationContext()
    {
    }

    /// Gets the key of an XFDF attribute.
    public XmlName keyFor(String attributeName)
    {
        return new XmlName(attributeName);
    }

    /// Gets the key of an XFDF attribute; the same as keyFor.
    public XmlName getName(String attributeName)
    {
        return keyFor(attributeName);
    }

    /// Gets the key of an XFDF attribute; the same as keyFor.
    public XmlName lookup(String attributeName)
    {
        return keyFor(attributeName);
    }

    /// Gets the key of an XFDF attribute; the same as keyFor.
    public XmlName get(String attributeName)
    {
        return keyFor(attributeName);
    }

    /// Gets the key of an XFDF attribute; the same as keyFor.
    public XmlName getQualifiedName(String attributeName)
    {
        return keyFor(attributeName);
    }
}
