package com.evnotor.pdf4java.render.font;

import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.graphics.fonts.truetype.internal.SystemFontLocator;

import org.apache.fontbox.afm.AFMParser;
import org.apache.fontbox.afm.CharMetric;
import org.apache.fontbox.afm.FontMetrics;

import java.awt.Shape;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Locale;

/// A font the PDF names but does not embed, drawn with an installed stand-in: the metric-compatible
/// Liberation fonts for Helvetica (Arial), Times and Courier (sans serif for names it does not
/// know), DejaVu Serif for Symbol and DejaVu Sans for ZapfDingbats, and Droid Sans Fallback (it holds CJK glyphs) for
/// the CID fonts of other names. Glyphs are found by name through their Unicode values, a CID font's by the CIDs'
/// Unicode values; widths of the 14 standard fonts come from their AFM files.
public class StandardFont extends FontProgram
{
    private static final String[] FAMILIES = { "Helvetica", "Times", "Courier" };
    private static final String[] SYSTEM_FAMILIES = { "helvetica", "times new roman", "courier new" };
    private static final HashMap<String, OpenTypeFont> PROGRAMS = new HashMap<String, OpenTypeFont>();
    private static final HashMap<String, FontMetrics> METRICS = new HashMap<String, FontMetrics>();

    private final String name;
    private final OpenTypeFont program;
    private boolean unicode;

    private StandardFont(String name, OpenTypeFont program)
    {
        super(false);
        this.name = name;
        this.program = program;
    }

    /// The stand-in for a font name ("/Arial,Bold") of a simple or a CID font, or null when no installed font fits.
    public static synchronized StandardFont create(String baseFont, boolean isCid)
    {
        String afm = afmName(baseFont);
        int style = (afm.contains("Bold") ? 1 : 0) | (afm.contains("Italic") || afm.contains("Oblique") ? 2 : 0);
        int family = afm.startsWith("Times") ? 1 : afm.startsWith("Courier") ? 2 : 0;
        String system = isCid && !isStandardFont(baseFont) ? "droid sans fallback"
                : afm.equals("Symbol") ? "dejavu serif" : afm.equals("ZapfDingbats") ? "dejavu sans" : SYSTEM_FAMILIES[family];
        String key = system + style;
        if (!PROGRAMS.containsKey(key))
        {
            Stream data = SystemFontLocator.getMatchedFontData(system, style);
            if (data == null && style != 0)
                data = SystemFontLocator.getMatchedFontData(system, 0);
            FontProgram p = data != null ? FontProgramFactory.parse(FontProgramFactory.bytes(data), false) : null;
            PROGRAMS.put(key, p instanceof OpenTypeFont ? (OpenTypeFont) p : null);
        }
        return PROGRAMS.get(key) != null ? new StandardFont(afm, PROGRAMS.get(key)) : null;
    }

    /// True for the names of the 14 standard fonts and their usual aliases (Arial, TimesNewRoman,
    /// CourierNew with style suffixes).
    public static boolean isStandardFont(String baseFont)
    {
        String n = strip(baseFont).replace(",", "-").replace("PS", "").replace("MT", "");
        return n.matches("(Helvetica|Arial|Times|TimesNewRoman|Courier|CourierNew)(-?(Roman|Bold|Italic|Oblique|BoldItalic|BoldOblique))?")
                || n.equals("Symbol") || n.equals("ZapfDingbats");
    }

    /// The widths of the glyph names' codes, as triples first code, last code, width.
    public static int[] getStandardWidths(String baseFont, String[] glyphNames)
    {
        FontMetrics metrics = readMetrics(afmName(baseFont));
        if (glyphNames == null)
            return new int[0];
        HashMap<String, Integer> byName = new HashMap<String, Integer>();
        for (CharMetric m : metrics.getCharMetrics())
            byName.put(m.getName(), (int) m.getWx());
        int[] widths = new int[glyphNames.length * 3];
        for (int c = 0; c < glyphNames.length; c++)
        {
            widths[3 * c] = c;
            widths[3 * c + 1] = c;
            widths[3 * c + 2] = glyphNames[c] != null ? byName.getOrDefault(glyphNames[c], 0) : 0;
        }
        return widths;
    }

    /// The AFM metrics of a standard font ("Helvetica-Bold"), read once.
    static synchronized FontMetrics readMetrics(String afm)
    {
        FontMetrics metrics = METRICS.get(afm);
        if (metrics == null)
        {
            try (InputStream in = StandardFont.class.getResourceAsStream("/org/apache/pdfbox/resources/afm/" + afm + ".afm"))
            {
                metrics = new AFMParser(in).parse(true);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
            METRICS.put(afm, metrics);
        }
        return metrics;
    }

    private static String strip(String baseFont)
    {
        String n = baseFont.startsWith("/") ? baseFont.substring(1) : baseFont;
        return n.length() > 7 && n.charAt(6) == '+' ? n.substring(7) : n;
    }

    /// The standard font standing for a name: its family by the name (sans serif when unknown),
    /// its style by Bold, Italic or Oblique in the name.
    private static String afmName(String baseFont)
    {
        String n = strip(baseFont);
        if (n.startsWith("Symbol") || n.startsWith("ZapfDingbats"))
            return n.startsWith("Symbol") ? "Symbol" : "ZapfDingbats";
        String lower = n.toLowerCase(Locale.ROOT);
        int family = lower.contains("times") || lower.contains("serif") && !lower.contains("sans") ? 1 : lower.contains("courier") || lower.contains("mono") ? 2 : 0;
        boolean bold = lower.contains("bold") || lower.contains("black") || lower.contains("heavy");
        boolean italic = lower.contains("italic") || lower.contains("oblique");
        String suffix = family == 1 ? (bold ? italic ? "-BoldItalic" : "-Bold" : italic ? "-Italic" : "-Roman")
                : bold ? italic ? "-BoldOblique" : "-Bold" : italic ? "-Oblique" : "";
        return FAMILIES[family] + suffix;
    }

    @Override
    public FontType getFontType()
    {
        return FontType.TYPE1;
    }

    /// The standard font's name ("Symbol").
    @Override
    public String getFontName()
    {
        return name;
    }

    /// Selects the installed program's Unicode cmap (a CID font's stand-in).
    @Override
    public void loadCmap()
    {
        unicode = true;
        program.loadCmap();
    }

    /// The glyph of a Unicode value once loadCmap selected the cmap, else of a code by its name.
    @Override
    public int getGlyphId(int code)
    {
        return unicode ? program.getGlyphId(code) : super.getGlyphId(code);
    }

    @Override
    public int getGlyphIdByName(String glyphName)
    {
        return program.getGlyphIdByName(glyphName);
    }

    @Override
    protected Shape getOutline(int gid)
    {
        return program.getOutline(gid);
    }

    @Override
    protected double getAdvance(int gid)
    {
        return program.getAdvance(gid);
    }
}
