package com.evnotor.pdf4java.destinations;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosString;

/// A destination referred to by name; in the document's named destinations it also holds the page destination.
public class PDFNamedDestination extends PDFDestination
{
    private PDFCosObject cosDestinationName;
    private PDFDestination destination;

    public PDFNamedDestination()
    {
    }

    @Override
    public PDFDestinationType getType()
    {
        return PDFDestinationType.NAMED_DESTINATION;
    }

    /// The array of the destination the name stands for; null when unknown.
    @Override
    public PDFCosArray getCosDestination()
    {
        return destination != null ? destination.getCosDestination() : null;
    }

    /// The name, as a string or name object.
    public PDFCosObject getCosDestinationName()
    {
        return cosDestinationName;
    }

    public void setCosDestinationName(PDFCosObject value)
    {
        cosDestinationName = value;
    }

    /// The name as text; null when none is set.
    public String getName()
    {
        if (cosDestinationName instanceof PDFCosString)
            return ((PDFCosString)cosDestinationName).getValue();
        if (cosDestinationName instanceof PDFCosName)
            return ((PDFCosName)cosDestinationName).getValue().substring(1);
        return null;
    }

    public void setName(String value)
    {
        cosDestinationName = value != null ? new PDFCosString(value) : null;
    }

    /// The destination the name stands for.
    public PDFDestination getDestination()
    {
        return destination;
    }

    public void setDestination(PDFDestination value)
    {
        destination = value;
    }
}
