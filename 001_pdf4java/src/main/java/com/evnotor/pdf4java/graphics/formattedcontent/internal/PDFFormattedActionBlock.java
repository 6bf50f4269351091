package com.evnotor.pdf4java.graphics.formattedcontent.internal;

import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedTextBlock;

/// A text block aligned to the right end of its line, the space before it filled with a
/// filler character (the page numbers of a contents page).
public class PDFFormattedActionBlock extends PDFFormattedTextBlock
{
    private String entryFiller;

    public PDFFormattedActionBlock(String text, PDFFont font)
    {
        super(text, font);
    }

    /// Returns the text that fills the space before the block, or null.
    public String getEntryFiller()
    {
        return entryFiller;
    }

    public void setEntryFiller(String value)
    {
        entryFiller = value;
    }

    /// Returns the filler character (the first of the entry filler), 0 for none.
    public char getFillCharacter()
    {
        return (entryFiller == null || entryFiller.isEmpty()) ? 0 : entryFiller.charAt(0);
    }
}
