package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.digitalsignatures.PDFBaseDigitalSignature;

/// A signature field.
public class PDFSignatureField extends PDFField
{
    private PDFBaseDigitalSignature signature;

    /// Creates a new signature field with one widget.
    public PDFSignatureField(String name)
    {
        super(name);
        initializeField(PDFFieldType.SIGNATURE, "/Sig", 0);
    }

    /// Loads the field from its dictionary.
    public PDFSignatureField(String name, PDFCosDictionary dictionary, boolean isTopLevel, boolean initWidgets)
    {
        super(name, PDFFieldType.SIGNATURE, dictionary, isTopLevel, initWidgets);
    }

    /// Gets the signature applied when the document is saved, or null.
    public PDFBaseDigitalSignature getSignature()
    {
        return signature;
    }

    /// Sets the signature applied when the document is saved; it is written only when it has a certificate or is a document time stamp.
    public void setSignature(PDFBaseDigitalSignature value)
    {
        signature = value;
    }
}
