package com.evnotor.pdf4java.graphics.text.layout.shaping;

/// The properties of the text in a glyph buffer.
public class GlyphBufferProperties
{
    private Script script = Script.INVALID;

    public Script getScript()
    {
        return script;
    }

    public void setScript(Script value)
    {
        script = value;
    }
}
