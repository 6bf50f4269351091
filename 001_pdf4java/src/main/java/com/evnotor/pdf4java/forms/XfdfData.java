package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.core.internal.xml.XmlDocument;
import com.evnotor.pdf4java.core.internal.xml.XmlElement;
import com.evnotor.pdf4java.core.internal.xml.XmlName;
import com.evnotor.pdf4java.core.internal.xml.XmlNode;
import com.evnotor.pdf4java.core.io.Stream;

import java.util.ArrayList;

/// Form data read from an XFDF file: the fields and the annotation elements.
public class XfdfData
{
    private static final XmlName NAME = new XmlName("name");

    private XfdfFieldList fields;
    private ArrayList<XmlNode> annotationNodes;

    /// Reads XFDF data from the stream.
    public static XfdfData parse(Stream stream)
    {
        XmlDocument document = new XmlDocument();
        document.load(stream);
        XfdfData data = new XfdfData();
        XmlElement fields = document.getRoot().getChild("fields");
        if (fields != null)
        {
            data.fields = new XfdfFieldList();
            data.collectFields(fields, "");
        }
        XmlElement annots = document.getRoot().getChild("annots");
        if (annots != null)
            data.annotationNodes = new ArrayList<XmlNode>(annots.getElements());
        return data;
    }

    /// Lists the field elements under the element with their full names; a field is listed when
    /// it has value elements.
    private void collectFields(XmlElement parent, String prefix)
    {
        for (XmlElement element : parent.getElements())
        {
            if (!element.getName().getLocalName().equals("field"))
                continue;
            Object name = element.getAttributes().get(NAME);
            String fullName = prefix.isEmpty() ? "" + name : prefix + "." + name;
            XfdfField field = new XfdfField(fullName);
            for (XmlElement child : element.getElements())
            {
                if (child.getName().getLocalName().equals("value"))
                    field.getValues().add(child.getText());
            }
            if (!field.getValues().isEmpty())
                fields.add(field);
            collectFields(element, fullName);
        }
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
