package com.evnotor.pdf4java.graphics.fonts;

import org.apache.fontbox.afm.AFMParser;
import org.apache.fontbox.afm.CharMetric;
import org.apache.fontbox.afm.FontMetrics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/// Metrics of the 14 standard fonts, indexed by PDFStandardFontFace.getValue(), read from the
/// Adobe AFM files that pdfbox ships as resources (parsed by fontbox) when the class loads.
class StandardFontData
{
    /// The BaseFont names, with their leading '/'.
    static final String[] fontNames =
    {
        "/Helvetica", "/Helvetica-Bold", "/Helvetica-Oblique", "/Helvetica-BoldOblique",
        "/Times-Roman", "/Times-Bold", "/Times-Italic", "/Times-BoldItalic",
        "/Courier", "/Courier-Bold", "/Courier-Oblique", "/Courier-BoldOblique",
        "/Symbol", "/ZapfDingbats"
    };

    /// Widths in 1/1000 em by code (WinAnsi for 0-11, the built-in encoding for 12-13).
    static final int[][] charWidths = new int[14][256];

    static final double[] ascents = new double[14];

    static final double[] descents = new double[14];

    static final double[] capHeights = new double[14];

    static final double[] xHeights = new double[14];

    static final double[] averageWidths = new double[14];

    /// Font bounding boxes: llx, lly, urx, ury.
    static final double[][] boundingBoxes = new double[14][4];

    /// Widths by Unicode character, for the 12 text fonts.
    private static final HashMap<Character, Integer>[] glyphWidths = new HashMap[12];

    private static final String RESOURCES = "/org/apache/pdfbox/resources/";

    static
    {
        HashMap<String, Character> glyphList = new HashMap<String, Character>();
        try (InputStream in = StandardFontData.class.getResourceAsStream(RESOURCES + "glyphlist/glyphlist.txt"))
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                int semicolon = line.indexOf(';');
                // one code point per name; names of ligatures (several code points) are left out
                if (!line.startsWith("#") && semicolon > 0 && line.length() - semicolon == 5)
                {
                    glyphList.putIfAbsent(line.substring(0, semicolon), (char) Integer.parseInt(line.substring(semicolon + 1), 16));
                }
            }
            byte[] codes = new byte[256];
            for (int i = 0; i < 256; i++)
            {
                codes[i] = (byte) i;
            }
            String winAnsi = new String(codes, "windows-1252");
            for (int font = 0; font < 14; font++)
            {
                readFont(font, glyphList, winAnsi);
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private StandardFontData()
    {
    }

    private static void readFont(int font, HashMap<String, Character> glyphList, String winAnsi) throws IOException
    {
        FontMetrics afm;
        try (InputStream in = StandardFontData.class.getResourceAsStream(RESOURCES + "afm/" + fontNames[font].substring(1) + ".afm"))
        {
            afm = new AFMParser(in).parse(true);
        }
        boundingBoxes[font] = new double[] { afm.getFontBBox().getLowerLeftX(), afm.getFontBBox().getLowerLeftY(),
                afm.getFontBBox().getUpperRightX(), afm.getFontBBox().getUpperRightY() };
        // Symbol and ZapfDingbats give no ascender, descender, cap or x height: their box stands in
        ascents[font] = afm.getAscender() != 0 ? afm.getAscender() : boundingBoxes[font][3];
        descents[font] = afm.getDescender() != 0 ? afm.getDescender() : boundingBoxes[font][1];
        capHeights[font] = afm.getCapHeight() != 0 ? afm.getCapHeight() : ascents[font];
        xHeights[font] = afm.getXHeight() != 0 ? afm.getXHeight() : capHeights[font] / 2;
        averageWidths[font] = afm.getAverageCharacterWidth();
        HashMap<Character, Integer> byChar = new HashMap<Character, Integer>();
        for (CharMetric metric : afm.getCharMetrics())
        {
            Character c = glyphList.get(metric.getName());
            if (font >= 12 && metric.getCharacterCode() >= 0 && metric.getCharacterCode() < 256)
            {
                charWidths[font][metric.getCharacterCode()] = (int) metric.getWx();
            }
            if (c != null)
            {
                byChar.putIfAbsent(c, (int) metric.getWx());
            }
        }
        if (font < 12)
        {
            // WinAnsi shows the no-break space and the soft hyphen as space and hyphen
            byChar.putIfAbsent('\u00A0', byChar.get(' '));
            byChar.putIfAbsent('\u00AD', byChar.get('-'));
            for (int code = 0; code < 256; code++)
            {
                charWidths[font][code] = byChar.getOrDefault(winAnsi.charAt(code), 0);
            }
            glyphWidths[font] = byChar;
        }
    }

    /// Returns the widths of a font by Unicode character (fonts 0-11).
    static HashMap<Character, Integer> getGlyphWidths(int fontIndex)
    {
        return glyphWidths[fontIndex];
    }
}
