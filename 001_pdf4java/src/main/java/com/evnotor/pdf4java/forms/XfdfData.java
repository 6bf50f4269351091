package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.core.internal.xml.XmlNode;
import com.evnotor.pdf4java.core.io.Stream;

import java.util.ArrayList;

/// Form data read from an XFDF file: the fields and the annotation elements.
public class XfdfData
{
    private XfdfFieldList fields;
    private ArrayList<XmlNode> annotationNodes;

    /// Reads XFDF data from the stream.
    public static XfdfData parse(Stream stream)
    {
        throw new UnsupportedOperationException("gap: forms");
    }

    /// Gets the fields, or null when the data has no fields element.
    public XfdfFieldList getFields()
    {
        return fields;
    }

    /// Gets the elements under the annots element, or null when there is none.
    public ArrayList<XmlNode> getAnnotationNodes()
    {
        return annotationNodes;
    }
}
