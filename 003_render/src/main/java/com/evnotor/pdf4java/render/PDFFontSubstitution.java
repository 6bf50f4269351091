package com.evnotor.pdf4java.render;

import java.util.HashMap;
import java.util.Map;

/// Font programs used in place of the fonts a page names. Keys are BaseFont names ("/Arial"),
/// "/Default" for any font without a program, and "NAME;forcesubstitution" to replace even an
/// embedded program; values are the font files (core.io.Stream).
public class PDFFontSubstitution
{
    private final HashMap<String, Object> mappings = new HashMap<String, Object>();
    private final HashMap<String, Object> parsedFontMappings = new HashMap<String, Object>();

    public Map<String, Object> getMappings()
    {
        return mappings;
    }

    /// The fonts already loaded from the mappings, by key.
    public Map<String, Object> getParsedFontMappings()
    {
        return parsedFontMappings;
    }
}
