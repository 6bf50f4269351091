package com.evnotor.pdf4java.annotations;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/// A popup annotation: the window that shows the contents of its parent annotation.
public class PDFPopupAnnotation extends PDFAnnotation
{
    /// Creates a new popup annotation.
    public PDFPopupAnnotation()
    {
        super();
        cosAnnotation.put(PDFCosNames.Subtype, PDFCosNames.Popup);
        type = PDFAnnotationType.POPUP;
    }

    /// Wraps a loaded popup annotation dictionary.
    public PDFPopupAnnotation(PDFCosDictionary annotation)
    {
        super(annotation, true);
        type = PDFAnnotationType.POPUP;
    }

    /// Links the popup to its parent annotation (/Parent).
    public void attachTo(PDFAnnotation parent)
    {
        cosAnnotation.put(PDFCosNames.Parent, parent.getCosAnnotation());
    }

    /// Removes the link to the parent annotation.
    public void detach()
    {
        cosAnnotation.remove(PDFCosNames.Parent);
    }

    /// Links a loaded popup and its parent annotation both ways.
    public void setParent(PDFAnnotation parent)
    {
        parent.setPopup(this);
    }

    @Override
    protected boolean writeXFDFStartElement(XMLStreamWriter writer)
    {
        try
        {
            writer.writeStartElement("popup");
            return true;
        }
        catch (XMLStreamException e)
        {
            return false;
        }
    }
}
