package com.evnotor.pdf4java.core.internal.xml;

/// The name of an XML element or attribute, kept as written ("prefix:local" or "local").
/// Two names are equal when their qualified names are.
public class XmlName
{
    private final String qualifiedName;

    public XmlName(String qualifiedName)
    {
        this.qualifiedName = qualifiedName;
    }

    /// Gets the name with its prefix, e.g. "xfdf:original".
    public String getQualifiedName()
    {
        return qualifiedName;
    }

    /// Gets the name without its prefix, e.g. "original".
    public String getLocalName()
    {
        return qualifiedName.substring(qualifiedName.indexOf(':') + 1);
    }

    /// Gets the local name; the same as getLocalName.
    public String getName()
    {
        return getLocalName();
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof XmlName && ((XmlName) other).qualifiedName.equals(qualifiedName);
    }

    @Override
    public int hashCode()
    {
        return qualifiedName.hashCode();
    }

    @Override
    public String toString()
    {
        return qualifiedName;
    }
}
