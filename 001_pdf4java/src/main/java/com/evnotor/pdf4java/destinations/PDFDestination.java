package com.evnotor.pdf4java.destinations;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosString;

/// A place in a document a link, action or outline item leads to.
public abstract class PDFDestination
{
    public abstract PDFDestinationType getType();

    /// The destination array ([page /Mode values...]).
    public abstract PDFCosArray getCosDestination();

    /// The destination object for a /D or /Dest value: an array, a name, a string or a dictionary with /D; null for anything else.
    public static PDFDestination createDestination(PDFCosObject cosDestination)
    {
        if (cosDestination instanceof PDFCosArray)
        {
            PDFCosArray array = (PDFCosArray)cosDestination;
            if (array.length() > 0 && array.get(0) instanceof PDFCosNumber)
                return new PDFPageNumberDestination(array);
            return new PDFPageDirectDestination(array);
        }
        if (cosDestination instanceof PDFCosName || cosDestination instanceof PDFCosString)
        {
            PDFNamedDestination namedDestination = new PDFNamedDestination();
            namedDestination.setCosDestinationName(cosDestination);
            return namedDestination;
        }
        if (cosDestination instanceof PDFCosDictionary)
            return createDestination(((PDFCosDictionary)cosDestination).get(PDFCosNames.D));
        return null;
    }

    /// The object that stands for `destination` in a /D or /Dest entry: the name of a named destination, else the array.
    public static PDFCosObject toCosDestination(PDFDestination destination)
    {
        if (destination == null)
            return null;
        if (destination.getType() == PDFDestinationType.NAMED_DESTINATION)
            return ((PDFNamedDestination)destination).getCosDestinationName();
        return destination.getCosDestination();
    }
}
