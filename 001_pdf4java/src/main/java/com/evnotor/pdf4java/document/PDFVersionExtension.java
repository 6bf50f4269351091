package com.evnotor.pdf4java.document;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;

/// A developer extension to a PDF version (an entry of the catalog's /Extensions).
public class PDFVersionExtension
{
    private final String prefix;
    private final PDFCosDictionary cosVersionExtension;

    /// `prefix` is the developer prefix name, such as "/ADBE".
    public PDFVersionExtension(String prefix, PDFVersion baseVersion, int extensionLevel)
    {
        this.prefix = prefix;
        cosVersionExtension = new PDFCosDictionary();
        cosVersionExtension.put(PDFCosNames.BaseVersion, new PDFCosName(baseVersion.toString()));
        cosVersionExtension.put(PDFCosNames.ExtensionLevel, new PDFCosNumber(extensionLevel));
    }

    /// The developer prefix name, with its leading '/'.
    public String getPrefix()
    {
        return prefix;
    }

    /// The extension dictionary (/BaseVersion, /ExtensionLevel).
    public PDFCosDictionary getCosVersionExtension()
    {
        return cosVersionExtension;
    }
}
