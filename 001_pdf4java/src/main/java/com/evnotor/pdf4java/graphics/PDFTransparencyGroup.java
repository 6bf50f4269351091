package com.evnotor.pdf4java.graphics;

import com.evnotor.pdf4java.core.cos.PDFCosBoolean;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;

/// A transparency group (/Group with /S /Transparency).
public class PDFTransparencyGroup extends PDFGroupXObject
{
    /// Creates a non-isolated, non-knockout transparency group in DeviceRGB.
    public PDFTransparencyGroup()
    {
        super(new PDFCosDictionary());
        cosGroup.put(PDFCosNames.Type, PDFCosNames.Group);
        cosGroup.put(PDFCosNames.S, new PDFCosName("/Transparency"));
        cosGroup.put(PDFCosNames.CS, PDFCosNames.DeviceRGB);
    }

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

    public void setIsolated(boolean value)
    {
        cosGroup.put(PDFCosNames.I, new PDFCosBoolean(value));
    }

    /// True when the group is a knockout group (/K true).
    public boolean isKnockout()
    {
        return cosGroup.getAsBool(PDFCosNames.K, false);
    }

    public void setKnockout(boolean value)
    {
        cosGroup.put(PDFCosNames.K, new PDFCosBoolean(value));
    }
}
