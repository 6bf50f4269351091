/*
 * Wraps a /GoTo action dictionary and keeps a destination object alongside its /D entry.
 */
package com.evnotor.pdf4java.actions;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.destinations.PDFDestination;

/// Goes to a destination in the same document (/GoTo).
public class PDFGoToAction extends PDFAction
{
    private PDFDestination destination;

    public PDFGoToAction()
    {
        super("/GoTo");
    }

    public PDFGoToAction(PDFCosDictionary cosAction)
    {
        super(cosAction);
        // The destination is parsed once here, so later direct edits to /D on the dictionary are
        // not seen by getDestination.
        destination = PDFDestination.createDestination(cosAction.get(PDFCosNames.D));
    }

    public PDFDestination getDestination()
    {
        return destination;
    }

    public void setDestination(PDFDestination value)
    {
        destination = value;
        // Updates both the cached field and /D so the two stay in step.
        cosAction.put(PDFCosNames.D, PDFDestination.toCosDestination(value));
    }
}
