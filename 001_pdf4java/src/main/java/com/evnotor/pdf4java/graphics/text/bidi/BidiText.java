package com.evnotor.pdf4java.graphics.text.bidi;

import com.evnotor.pdf4java.graphics.text.PDFTextDirection;

/// Puts a line of text in display order with the bidi algorithm.
public class BidiText
{
    private BidiText()
    {
    }

    /// Returns the text in display order (left to right): right-to-left runs reversed, mirrored
    /// characters mirrored in them, the explicit direction marks left out. A text without
    /// right-to-left characters, embeddings, overrides or isolates in a left-to-right line is
    /// returned as it is.
    public static String toVisual(String text, PDFTextDirection direction)
    {
        int[] codePoints = text.codePoints().toArray();
        boolean rtl = direction == PDFTextDirection.RIGHT_TO_LEFT;
        if (!rtl && !BidiAlgorithm.containsRtl(codePoints) && text.indexOf('\u202B') < 0 && text.indexOf('\u202E') < 0 && text.indexOf('\u2067') < 0)
        {
            return text;
        }
        BidiParagraph para = new BidiParagraph(codePoints, rtl ? BaseDirection.RIGHT_TO_LEFT : BaseDirection.LEFT_TO_RIGHT);
        BidiAlgorithm.resolveBidi(para);
        StringBuilder visual = new StringBuilder(text.length());
        for (BidiChar slot : para.getChars())
        {
            if (slot.getIndex() < 0)
            {
                continue;
            }
            BidiChar c = para.getChars()[slot.getIndex()];
            int codePoint = c.getCodePoint();
            // directional marks and isolates have no glyph; joiners stay for shaping
            if (c.getLevel() < 0 || Character.getType(codePoint) == Character.FORMAT && codePoint != 0x200C && codePoint != 0x200D)
            {
                continue;
            }
            visual.appendCodePoint(c.getLevel() % 2 == 1 ? BidiCharTable.mirror(codePoint) : codePoint);
        }
        return visual.toString();
    }
}
