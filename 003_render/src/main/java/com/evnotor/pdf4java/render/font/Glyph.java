package com.evnotor.pdf4java.render.font;

import com.evnotor.pdf4java.render.contentstream.Path;

import java.util.List;

/// The outline of a glyph in text space units (1 = the font size), y up.
public class Glyph
{
    private final List<Path> paths;

    public Glyph(List<Path> paths)
    {
        this.paths = paths;
    }

    public List<Path> getPaths()
    {
        return paths;
    }
}
