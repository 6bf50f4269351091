/*
 * Wraps a /URI action and reads or writes its target under the /URI key as a PDF string.
 */
package com.evnotor.pdf4java.actions;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosString;

/// Opens a URI (/URI).
public class PDFUriAction extends PDFAction
{
    public PDFUriAction()
    {
        super("/URI");
    }

    public PDFUriAction(PDFCosDictionary cosAction)
    {
        super(cosAction);
    }

    /// The URI (/URI); null when absent.
    public String getURI()
    {
        PDFCosObject uri = cosAction.get(PDFCosNames.URI);
        // A /URI entry of any type other than a string also reads as null.
        return uri instanceof PDFCosString ? ((PDFCosString)uri).getValue() : null;
    }

    public void setURI(String value)
    {
        // Null is passed to put unchanged, while any other value is wrapped in a new string
        // object.
        cosAction.put(PDFCosNames.URI, value != null ? new PDFCosString(value) : null);
    }
}
