package com.evnotor.pdf4java.core.cos.internal;

import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosObjectType;
import com.evnotor.pdf4java.core.internal.CosOutputWriter;

/// Carries a parsed font program inside a font dictionary; it is never written.
///
public class OtfFontCosDelegate extends PDFCosObject
{
    private final Object font;

    public OtfFontCosDelegate(Object font)
    {
        this.font = font;
        // a loaded font dictionary holding it is walked when its file is saved
        objectType = PDFCosObjectType.NULL;
    }

    /// Gets the parsed font.
    ///
    public Object getFont()
    {
        return font;
    }

    /// Gets the parsed font, as getFont does.
    ///
    public Object getFontData()
    {
        return font;
    }

    @Override
    public void save(CosOutputWriter writer, long documentEncryptionId)
    {
    }

    @Override
    public boolean isLogicalMatch(PDFCosObject other)
    {
        return other instanceof OtfFontCosDelegate && ((OtfFontCosDelegate) other).font == font;
    }
}
