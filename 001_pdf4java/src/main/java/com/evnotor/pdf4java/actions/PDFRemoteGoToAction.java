/*
 * Wraps a /GoToR action: the target file under /F, the destination inside it under /D, and the
 * /NewWindow flag. The destination is cached as an object and mirrored into /D. The file name and
 * the flag are read straight from the dictionary on each call.
 */
package com.evnotor.pdf4java.actions;

import com.evnotor.pdf4java.core.cos.PDFCosBoolean;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.destinations.PDFDestination;

/// Goes to a destination in another PDF file (/GoToR).
public class PDFRemoteGoToAction extends PDFAction
{
    private PDFDestination destination;

    public PDFRemoteGoToAction()
    {
        super("/GoToR");
    }

    public PDFRemoteGoToAction(PDFCosDictionary cosAction)
    {
        super(cosAction);
        // Parsed once at construction, so direct edits to /D afterwards do not update the cached
        // field.
        destination = PDFDestination.createDestination(cosAction.get(PDFCosNames.D));
    }

    public PDFDestination getDestination()
    {
        return destination;
    }

    public void setDestination(PDFDestination value)
    {
        destination = value;
        // Writes the converted destination back to /D so the cached field and the dictionary
        // agree.
        cosAction.put(PDFCosNames.D, PDFDestination.toCosDestination(value));
    }

    /// The file holding the destination (/F); null when absent or not a string.
    public String getFileName()
    {
        PDFCosObject fileName = cosAction.get(PDFCosNames.F);
        return fileName instanceof PDFCosString ? ((PDFCosString)fileName).getValue() : null;
    }

    public void setFileName(String value)
    {
        // A non-null value is always stored as a string, replacing whatever object was under /F;
        // null is passed to put unchanged.
        cosAction.put(PDFCosNames.F, value != null ? new PDFCosString(value) : null);
    }

    /// Whether the file opens in a new window (/NewWindow).
    public boolean getNewWindow()
    {
        // An absent /NewWindow reads as false.
        return cosAction.getAsBool(PDFCosNames.NewWindow, false);
    }

    public void setNewWindow(boolean value)
    {
        // Always writes an explicit boolean, even for false, rather than dropping the entry.
        cosAction.put(PDFCosNames.NewWindow, new PDFCosBoolean(value));
    }
}
