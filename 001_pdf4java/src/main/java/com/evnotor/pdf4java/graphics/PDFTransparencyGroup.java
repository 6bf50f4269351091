package com.evnotor.pdf4java.graphics;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;

/// A transparency group (/Group with /S /Transparency).
public class PDFTransparencyGroup extends PDFGroupXObject
{
    /// Wraps a /Group dictionary.
    public PDFTransparencyGroup(PDFCosDictionary cosGroup)
    {
        super(cosGroup);
    }

    /// Creates the group of a /Group dictionary.
    public static PDFTransparencyGroup createFromCosGroup(PDFCosDictionary cosGroup)
    {
        return new PDFTransparencyGroup(cosGroup);
    }

    /// True when the group is isolated (/I true).
    public boolean isIsolated()
    {
        return cosGroup.getAsBool(PDFCosNames.I, false);
    }
}
