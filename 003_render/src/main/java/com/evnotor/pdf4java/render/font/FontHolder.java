package com.evnotor.pdf4java.render.font;

/// The font program a FontResource draws with, as FontProgramFactory made it (the program is
/// null when none could be loaded).
public class FontHolder
{
    private final FontProgram program;
    private final boolean identity;

    public FontHolder(FontProgram program, boolean identity)
    {
        this.program = program;
        this.identity = identity;
    }

    public FontProgram getProgram()
    {
        return program;
    }

    public FontProgram getFontFile()
    {
        return program;
    }

    public FontProgram getGlyphProvider()
    {
        return program;
    }

    /// True for a CID font, whose CIDs are glyph indices unless a CIDToGIDMap says otherwise.
    public boolean isIdentity()
    {
        return identity;
    }
}
