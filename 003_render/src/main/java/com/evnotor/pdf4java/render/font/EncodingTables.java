package com.evnotor.pdf4java.render.font;

import com.evnotor.pdf4java.core.encodings.internal.PDFAdobeGlyphList;

import org.apache.fontbox.afm.CharMetric;

import java.nio.charset.Charset;
import java.util.HashMap;

/// The glyph names of each code of the PDF simple font encodings. Standard, Symbol and
/// ZapfDingbats come from the built-in encodings of the AFM files pdfbox ships; WinAnsi and
/// MacRoman name the characters of their code pages with the standard Latin names.
public class EncodingTables
{
    /// The glyph names by Mac OS Roman code.
    public static final String[] MAC_ROMAN_NAMES;
    /// The names given to codes a program maps but the encoding leaves unnamed.
    public static final String[] DEFAULT_NAMES;

    private static final HashMap<String, String[]> TABLES = new HashMap<String, String[]>();

    static
    {
        String[] standard = builtin("Helvetica");
        HashMap<String, String> byText = new HashMap<String, String>();
        for (CharMetric metric : StandardFont.readMetrics("Helvetica").getCharMetrics())
            byText.put(PDFAdobeGlyphList.lookupText(metric.getName()), metric.getName());
        TABLES.put("/StandardEncoding", standard);
        TABLES.put("/Symbol", builtin("Symbol"));
        TABLES.put("/ZapfDingbats", builtin("ZapfDingbats"));
        TABLES.put("/WinAnsiEncoding", codePage("windows-1252", byText));
        TABLES.put("/MacRomanEncoding", codePage("x-MacRoman", byText));
        TABLES.get("/WinAnsiEncoding")[0xA0] = "space";
        TABLES.get("/WinAnsiEncoding")[0xAD] = "hyphen";
        TABLES.get("/MacRomanEncoding")[0xCA] = "space";
        MAC_ROMAN_NAMES = TABLES.get("/MacRomanEncoding");
        DEFAULT_NAMES = TABLES.get("/WinAnsiEncoding");
    }

    private EncodingTables()
    {
    }

    /// A new copy of the names of an encoding ("/WinAnsiEncoding", "/StandardEncoding",
    /// "/MacRomanEncoding", "/Symbol", "/ZapfDingbats"); no names for any other.
    public static String[] getEncoding(String name)
    {
        String[] table = TABLES.get(name);
        return table != null ? table.clone() : new String[256];
    }

    /// The built-in encoding of a standard font's AFM file.
    private static String[] builtin(String font)
    {
        String[] names = new String[256];
        for (CharMetric metric : StandardFont.readMetrics(font).getCharMetrics())
            if (metric.getCharacterCode() >= 0 && metric.getCharacterCode() < 256)
                names[metric.getCharacterCode()] = metric.getName();
        return names;
    }

    private static String[] codePage(String charset, HashMap<String, String> byText)
    {
        String[] names = new String[256];
        for (int code = 32; code < 256; code++)
        {
            String text = new String(new byte[] { (byte) code }, Charset.forName(charset));
            names[code] = byText.get(text);
        }
        return names;
    }
}
