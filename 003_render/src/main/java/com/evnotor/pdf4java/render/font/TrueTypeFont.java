/*
 * Marks a font with glyf outlines; all lookup and drawing is inherited unchanged.
 */
package com.evnotor.pdf4java.render.font;

import java.io.IOException;

/// A TrueType program (glyf outlines).
public class TrueTypeFont extends OpenTypeFont
{
    public TrueTypeFont(org.apache.fontbox.ttf.TrueTypeFont font, byte[] data, boolean embedded) throws IOException
    {
        super(font, data, embedded);
    }
}
