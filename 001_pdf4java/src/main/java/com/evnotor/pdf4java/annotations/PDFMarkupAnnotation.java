package com.evnotor.pdf4java.annotations;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/// Base of the markup annotations: those that carry an opacity and may reply to another annotation.
public class PDFMarkupAnnotation extends PDFAnnotation
{
    /// Creates a new markup annotation.
    protected PDFMarkupAnnotation()
    {
        super();
    }

    /// Wraps a loaded markup annotation dictionary; its normal appearance and actions are loaded.
    public PDFMarkupAnnotation(PDFCosDictionary annotation)
    {
        super(annotation, true);
    }

    /// Gets the constant opacity (/CA) of the annotation, 1.0 when absent.
    public double getOpacity()
    {
        return cosAnnotation.getAsNumber(PDFCosNames.CA, 1.0);
    }

    /// Sets the annotation this one replies to (/IRT).
    public void setInReplyTo(PDFAnnotation value)
    {
        cosAnnotation.put(PDFCosNames.IRT, value != null ? value.getCosAnnotation() : null);
    }

    /// Writes the XFDF tag of the kinds without a writer of their own: the /Subtype in lower case
    /// (square, circle, polygon, polyline, highlight, underline, squiggly, strikeout, ink, stamp,
    /// sound), with style="cloudy" for the cloud variants.
    @Override
    protected boolean writeXFDFStartElement(XMLStreamWriter writer)
    {
        try
        {
            String subtype = cosAnnotation.getAsString(PDFCosNames.Subtype, "");
            if (subtype.isEmpty())
                return false;
            writer.writeStartElement(subtype.substring(1).toLowerCase(Locale.ROOT));
            if (this instanceof PDFCloudSquareAnnotation || this instanceof PDFCloudPolygonAnnotation)
                writer.writeAttribute("style", "cloudy");
            return true;
        }
        catch (XMLStreamException e)
        {
            return false;
        }
    }
}
