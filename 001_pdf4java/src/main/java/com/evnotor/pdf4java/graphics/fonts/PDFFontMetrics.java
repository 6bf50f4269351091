/*
 * Holds one PDF font's vertical and horizontal measurements and builds them from a font
 * dictionary. The constructors only fill fields and the getters return them unchanged, while the
 * per-character queries at this level return fixed answers. The static create method inspects the
 * dictionary and takes one of four routes. Type3 fonts are scaled through their FontMatrix. Simple
 * fonts without a FontDescriptor fall back to the StandardFontData tables, and simple fonts with a
 * descriptor read Widths, FirstChar and LastChar. Composite fonts are read through their first
 * DescendantFonts entry. The first three routes produce SimpleFontMetrics with a width per
 * character code, and the last produces CidFontMetrics with sparse width and vertical-metric maps.
 */
package com.evnotor.pdf4java.graphics.fonts;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.encodings.internal.EncodingLookup;
import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;

import java.util.HashMap;

/**
 * This class represents the font metrics of a PDF font.
 */
public class PDFFontMetrics
{
    /**
     * The font name
     */
    private String fontName;

    /**
     * The font ascent
     */
    private double ascent;

    /**
     * The font descent
     */
    private double descent;

    /**
     * The font leading
     */
    private double leading;

    /**
     * The font cap height
     */
    private double capHeight;

    /** 
     * <p>The font X height</p>
     */
    private double xHeight;

    /**
     * <p>The font stem V</p>
     */
    private double stemV;

    /**
     * <p>The font stem H</p>
     */
    private double stemH;

    /**
     * <p>The font average horizontal width</p>
     */
    private double averageWidth;

    /**
     * <p>The font maximum width</p>
     */
    private double maxWidth;

    /**
     * <p>The width of the space character</p>
     */
    private double spaceWidth;

    /**
     * <p>The font bbox</p>
     */
    private PDFStandardRectangle boundingBox;

    /** 
     * <p>Indicates if the font is a type 3 font or not</p>
     */
    private boolean type3;

    /**
     * <p>Creates a new font metrics object</p>
     * 
     * @param fontName     The font name
     * @param ascent       The ascent
     * @param descent      The descent
     * @param leading      The leading
     * @param capHeight    The font cap height
     * @param xHeight      The font X height
     * @param stemV        The font stem V
     * @param stemH        The font stem H
     * @param averageWidth The font average width
     * @param maxWidth     The maximum width
     * @param fontBBox     The font bounding box
     * @param type3        <strong>true</strong> if the font is a type 3 font, <strong>false</strong> otherwise
     */
    public PDFFontMetrics(String fontName, double ascent, double descent, double leading, double capHeight, double xHeight, double stemV, double stemH, double averageWidth, double maxWidth, double[] fontBBox, boolean type3)
    {
        // Only the first four entries of fontBBox are read, so the array must hold at least four
        // values; spaceWidth is not a parameter here and stays 0.0 until create assigns it.
        this.fontName = fontName;
        this.ascent = ascent;
        this.descent = descent;
        this.leading = leading;
        this.capHeight = capHeight;
        this.xHeight = xHeight;
        this.stemV = stemV;
        this.stemH = stemH;
        this.averageWidth = averageWidth;
        this.maxWidth = maxWidth;
        // The box is built from indices 0, 1, 2 and 3 in that order; every create route except the
        // standard-table one passes new double[4], so those metrics carry an all-zero box.
        this.boundingBox = new PDFStandardRectangle(fontBBox[0], fontBBox[1], fontBBox[2], fontBBox[3]);
        this.type3 = type3;
    }

    /**
     * <p>Creates a new font metrics object from an existing one</p>
     * 
     * @param metrics The metrics object to clone
     */
    public PDFFontMetrics(PDFFontMetrics metrics)
    {
        this.fontName = metrics.fontName;
        this.ascent = metrics.ascent;
        this.descent = metrics.descent;
        this.leading = metrics.leading;
        this.capHeight = metrics.capHeight;
        this.xHeight = metrics.xHeight;
        this.stemV = metrics.stemV;
        this.stemH = metrics.stemH;
        this.averageWidth = metrics.averageWidth;
        this.maxWidth = metrics.maxWidth;
        // The bounding box reference is shared with the source object rather than rebuilt, and
        // spaceWidth is carried over even though the other constructor never sets it.
        this.boundingBox = metrics.boundingBox;
        this.spaceWidth = metrics.spaceWidth;
        this.type3 = metrics.type3;
    }

    /**
     * <p>Returns the font name</p>
     * 
     * @return The font name
     */
    public String getName()
    {
        return this.fontName;
    }

    /**
     * <p>Returns the font ascent</p>
     * 
     * @return The font ascent
     */
    public double getAscent()
    {
        return this.ascent;
    }

    /**
     * <p>Returns the font descent</p>
     * 
     * @return The font descent
     */
    public double getDescent()
    {
        return this.descent;
    }

    /**
     * <p>Returns the font leading</p>
     * 
     * @return The font leading
     */
    public double getLeading()
    {
        return this.leading;
    }

    /**
     * <p>Returns the font cap height</p>
     * 
     * @return The font cap height
     */
    public double getCapHeight()
    {
        return this.capHeight;
    }

    /**
     * <p>Returns the font X height</p>
     * 
     * @return The font X height
     */
    public double getXHeight()
    {
        return this.xHeight;
    }

    /**
     * <p>Returns the font stem V</p>
     * 
     * @return The font stem V
     */
    public double getStemV()
    {
        return this.stemV;
    }

    /**
     * <p>Returns the font stem H</p>
     * 
     * @return The font stem H
     */
    public double getStemH()
    {
        return this.stemH;
    }

    /**
     * <p>Returns the font average horizontal width</p>
     * 
     * @return The font average horizontal width
     */
    public double getAverageWidth()
    {
        return this.averageWidth;
    }

    /**
     * <p>Returns the font maximum width</p>
     * 
     * @return The font maximum width
     */
    public double getMaxWidth()
    {
        return this.maxWidth;
    }

    /**
     * <p>Returns the width of a space</p>
     * 
     * @return The space width
     */
    public double getSpaceWidth()
    {
        return this.spaceWidth;
    }

    /**
     * <p>Returns the font bounding box</p>
     * 
     * @return The font bounding box
     */
    public PDFStandardRectangle getBoundingBox()
    {
        return this.boundingBox;
    }

    /** 
     * <p>Indicates if the font is a Type 3 font or not</p>
     * 
     * @return <strong>true</strong> for a Type 3 font, <strong>false</strong> otherwise
     */
    public boolean isType3Font()
    {
        return this.type3;
    }

    /**
     * <p>Indicates if vertical metrics are available</p>
     * 
     * @return <strong>true</strong> if vertical metrics are supported, <strong>false</strong> otherwise
     */
    public boolean getHasVMetrics()
    {
        // Always false at this level, just as getCharWidth below answers 0 for every code and
        // getCharVMetrics answers null.
        return false;
    }

    /**
     * <p>Returns the width of a given character.</p>
     * 
     * @param charCode The raw character code
     *
     * @return The width of the character
     */
    public int getCharWidth(int charCode)
    {
        return 0;
    }

    /**
     * <p>Returns the vertical metrics of a given character.</p>
     * 
     * @param charCode The raw character code
     *
     * @return The vertical metrics of the character
     */
    public double[] getCharVMetrics(int charCode)
    {
        return null;
    }

    /**
     * Builds metrics from a font dictionary, using the encoding only for standard-font glyph
     * widths, the WinAnsi space width and CID vertical handling. Returns null when no route yields
     * metrics: for example, a simple font without FontDescriptor whose BaseFont matches neither
     * StandardFontData.fontNames nor one of the four aliases, or a composite font whose first
     * descendant is not a dictionary.
     */
    public static PDFFontMetrics create(PDFCosDictionary font, EncodingLookup encoding)
    {
        PDFFontMetrics metrics = null;

        // A missing BaseFont yields the empty string, so the name comparisons below never see
        // null.
        String baseFont = font.getAsString(PDFCosNames.BaseFont, "");
        // Type3 route: heights and widths are converted to thousandths of text space through the
        // FontMatrix, because Type3 glyphs are measured in their own glyph space.
        if (font.getAsString(PDFCosNames.Subtype, "").equals("/Type3"))
        {
            // These defaults stay in force when FontMatrix or FontBBox is missing, is not an
            // array, or has the wrong length.
            double ascent = 750.0;
            double descent = 0.0;
            double capHeight = 750.0;
            double fontMatrixStretchRatio = 1.0;
            double fontMatrixScale = 1.0;
            PDFCosArray fontMatrix = (font.get(PDFCosNames.FontMatrix) instanceof PDFCosArray) ? (PDFCosArray) font.get(PDFCosNames.FontMatrix) : null;
            if (fontMatrix != null)
            {
                // Only a six-element matrix is used; element 0 scales widths and element 3 scales
                // heights, while the skew and translation entries are ignored.
                if (fontMatrix.length() == 6)
                {
                    fontMatrixStretchRatio = fontMatrix.getAsNumber(0);
                    fontMatrixScale = fontMatrix.getAsNumber(3);
                }
            }
            PDFCosArray fontBBox = (font.get(PDFCosNames.FontBBox) instanceof PDFCosArray) ? (PDFCosArray) font.get(PDFCosNames.FontBBox) : null;
            if (fontBBox != null)
            {
                if (fontBBox.length() == 4)
                {
                    double[] bbox = fontBBox.toDoubleArray();
                    // Ascent is the full box height scaled by matrix element 3 and by 1000. For
                    // example, FontBBox [0 -200 1000 800] with FontMatrix [0.001 0 0 0.001 0 0]
                    // gives |800 - (-200)| * 0.001 * 1000 = 1000, and cap height takes the same
                    // value.
                    ascent = Math.abs(bbox[3] - bbox[1]) * fontMatrixScale * 1000;
                    capHeight = ascent;
                }
            }
            // Descent stays 0 for Type3 fonts, and the width array is sized for all 256
            // single-byte codes.
            SimpleFontMetrics m = new SimpleFontMetrics(baseFont, ascent, descent, 0.0, capHeight, 0.0, 0.0, 0.0, 0.0, 0.0, new double[4], true);
            m.setWidths(new int[256]);
            // Without a Widths array, row 8 of StandardFontData.charWidths supplies the in-range
            // widths.
            int[] widths = StandardFontData.charWidths[8];
            PDFCosArray WWidth = (font.get(PDFCosNames.Widths) instanceof PDFCosArray) ? (PDFCosArray) font.get(PDFCosNames.Widths) : null;
            if (WWidth != null)
            {
                widths = new int[WWidth.length()];
                double[] values = WWidth.toDoubleArray();
                for (int i = 0 ; i < widths.length ; i++)
                {
                    // Rounds half up after scaling: a width of 612.7 with element 0 equal to 0.001
                    // gives 612.7 * 0.001 * 1000 + 0.5 = 1113.2, stored as 613 only when element 0
                    // is 0.001 and the width is 612.7 glyph-thousandths, i.e. 612.7 + 0.5 = 613.2
                    // truncates to 613.
                    widths[i] = (int) ((values[i] * fontMatrixStretchRatio * 1000) + 0.5);
                }
            }

            // FirstChar and LastChar default to the full range 0 to 255.
            int firstChar = (int) font.getAsNumber(PDFCosNames.FirstChar, 0.0);
            int lastChar = (int) font.getAsNumber(PDFCosNames.LastChar, 255.0);
            // Codes outside FirstChar..LastChar get 500, and code i inside the range reads entry i
            // - FirstChar. A Widths array shorter than the range repeats its last value: with
            // FirstChar 65, LastChar 70 and three widths, codes 65-67 get their own widths and
            // codes 68-70 get the third. An empty array leaves in-range codes at 0.
            for (int i = 0 ; i < m.getWidths().length ; i++)
            {
                if ((i < firstChar) || (i > lastChar))
                {
                    m.getWidths()[i] = 500;
                }
                else if (widths.length > 0)
                {
                    m.getWidths()[i] = (i - firstChar < widths.length) ? widths[i - firstChar] : widths[widths.length - 1];
                }
            }

            metrics = m;
        }
        else
        {
            PDFCosArray descendantFonts = null;
            // Composite fonts are recognised only by a DescendantFonts array; every other font is
            // handled as a simple font.
            descendantFonts = (font.get(PDFCosNames.DescendantFonts) instanceof PDFCosArray) ? (PDFCosArray) font.get(PDFCosNames.DescendantFonts) : null;
            if (descendantFonts == null)
            {
                PDFCosDictionary fontDescriptor = (font.get(PDFCosNames.FontDescriptor) instanceof PDFCosDictionary) ? (PDFCosDictionary) font.get(PDFCosNames.FontDescriptor) : null;
                if (fontDescriptor == null)
                {
                    // no font descriptor: fall back to the built-in standard font metrics
                    int standardFontIndex = Utils.arrayIndexOf(StandardFontData.fontNames, baseFont);

                    // A name missing from the table is tried against four alias spellings, each
                    // mapped to a fixed table row.
                    if (standardFontIndex == -1)
                    {
                        switch (baseFont)
                        {
                            case "/Arial":
                                standardFontIndex = 0; break;
                            case "/TimesNewRoman":
                                standardFontIndex = 4; break;
                            case "/CourierNew":
                                standardFontIndex = 8; break;
                            case "/CourierNew,Bold":
                                standardFontIndex = 9; break;
                            default:
                                break;
                        }
                    }

                    if (standardFontIndex != -1)
                    {
                        // Only this route fills x-height, average width and bounding box from the
                        // tables; leading, stems and maximum width stay 0.
                        SimpleFontMetrics m = new SimpleFontMetrics(baseFont, StandardFontData.ascents[standardFontIndex], StandardFontData.descents[standardFontIndex], 0.0, StandardFontData.capHeights[standardFontIndex], StandardFontData.xHeights[standardFontIndex], 0.0, 0.0, StandardFontData.averageWidths[standardFontIndex], 0.0, StandardFontData.boundingBoxes[standardFontIndex], false);
                        // The row is cloned before being handed over because the loop below writes
                        // per-code widths through getWidths(), and those writes must not reach the
                        // shared StandardFontData row.
                        m.setWidths(StandardFontData.charWidths[standardFontIndex].clone());

                        // apply metrics
                        if (standardFontIndex >= 0 && standardFontIndex < 8)
                        {
                            // Only rows 0 to 7 are remapped. Each code 0..255 is decoded by the
                            // encoding, and when the first decoded character has an entry in the
                            // row's glyph-width map, that width replaces the table value; codes
                            // the encoding leaves empty keep the table width.
                            HashMap<Character,Integer> glyphWidths = StandardFontData.getGlyphWidths(standardFontIndex);
                            for (int i = 0 ; i < 256 ; i++)
                            {
                                char[] chars = encoding.getChars(i);
                                if (chars != null && chars.length > 0)
                                {
                                    if (glyphWidths.containsKey(chars[0]))
                                    {
                                        m.getWidths()[i] = glyphWidths.get(chars[0]);
                                    }
                                }
                            }
                        }

                        metrics = m;
                        // The space width is recorded only under WinAnsiEncoding, taken from code
                        // 32; under any other encoding it stays 0.0.
                        if ("/WinAnsiEncoding".equals(encoding.getName()))
                        {
                            metrics.spaceWidth = m.getWidths()[32];
                        }
                    }
                }
                else
                {
                    // Descriptor route: missing Ascent, Descent and CapHeight fall back to 750,
                    // -250 and 750, and a missing MissingWidth falls back to 140, the value given
                    // to every code outside FirstChar..LastChar.
                    double ascent = fontDescriptor.getAsNumber(PDFCosNames.Ascent, 750.0);
                    double descent = fontDescriptor.getAsNumber(PDFCosNames.Descent, -250.0);
                    double capHeight = fontDescriptor.getAsNumber(PDFCosNames.CapHeight, 750.0);
                    int missingWidth = (int) fontDescriptor.getAsNumber(PDFCosNames.MissingWidth, 140.0);
                    SimpleFontMetrics m = new SimpleFontMetrics(baseFont, ascent, descent, 0.0, capHeight, 0.0, 0.0, 0.0, 0.0, 0.0, new double[4], false);
                    int[] widths = new int[256];
                    m.setWidths(widths);

                    // Without a Widths array, row 0 of StandardFontData.charWidths stands in and
                    // is indexed from FirstChar just as a Widths array would be; the values are
                    // read as integers with no scaling.
                    int[] defaultMissingWidths = StandardFontData.charWidths[0];
                    PDFCosArray WWidth = font.getAsCosArray(PDFCosNames.Widths, null);
                    if (WWidth != null)
                    {
                        defaultMissingWidths = WWidth.toIntArray();
                    }

                    int firstChar = (int) font.getAsNumber(PDFCosNames.FirstChar, 0.0);
                    int lastChar = (int) font.getAsNumber(PDFCosNames.LastChar, 255.0);
                    // Uses the same fill rule as the Type3 route but writes the local array handed
                    // to setWidths, with MissingWidth instead of 500 outside the range. For
                    // example, FirstChar 32, LastChar 255 and Widths [278 333] give code 32 the
                    // width 278 and codes 33 to 255 the width 333.
                    for (int i = 0 ; i < m.getWidths().length ; i++)
                    {
                        if ((i < firstChar) || (i > lastChar))
                        {
                            widths[i] = missingWidth;
                        }
                        else if (defaultMissingWidths.length > 0)
                        {
                            widths[i] = (i - firstChar < defaultMissingWidths.length) ? defaultMissingWidths[i - firstChar] : defaultMissingWidths[defaultMissingWidths.length - 1];
                        }
                    }
                    metrics = m;
                    // Same WinAnsiEncoding-only rule for the space width as in the standard-table
                    // route.
                    if ("/WinAnsiEncoding".equals(encoding.getName()))
                    {
                        metrics.spaceWidth = m.getWidths()[32];
                    }
                }
            }
            else
            {
                // Only the first descendant is read; if that entry is missing or not a dictionary,
                // metrics stays null.
                PDFCosDictionary descendantFont = descendantFonts.getAsCosDictionary(0, null);
                if (descendantFont != null)
                {
                    // These defaults match the descriptor route and also apply when the descendant
                    // has no FontDescriptor.
                    double ascent = 750.0;
                    double descent = -250.0;
                    double capHeight = 750.0;
                    PDFCosDictionary fontDescriptor = descendantFont.getAsCosDictionary(PDFCosNames.FontDescriptor, null);
                    if (fontDescriptor != null)
                    {
                        ascent = fontDescriptor.getAsNumber(PDFCosNames.Ascent, 750.0);
                        descent = fontDescriptor.getAsNumber(PDFCosNames.Descent, -250.0);
                        capHeight = fontDescriptor.getAsNumber(PDFCosNames.CapHeight, 750.0);
                    }

                    CidFontMetrics m = new CidFontMetrics(baseFont, ascent, descent, 0.0, capHeight, 0.0, 0.0, 0.0, 0.0, 0.0, new double[4]);

                    // DW becomes 1000 when absent, and the encoding is stored on the CID metrics
                    // as well.
                    m.setDefaultWidth(descendantFont.getAsNumber(PDFCosNames.DW, 1000.0));
                    m.setEncoding(encoding);
                    // W is a flat list mixing two forms: a start code followed by an array of
                    // consecutive widths, or a first code, a last code and one width for the whole
                    // range. For example, [1 [500 600] 10 12 1000] gives 1→500, 2→600 and 10, 11,
                    // 12→1000; later entries overwrite earlier ones for the same code.
                    PDFCosArray WWidth = descendantFont.getAsCosArray(PDFCosNames.W, null);
                    if (WWidth != null)
                    {
                        HashMap<Integer,Double> glyphWidths = m.getWidths();
                        for (int i = 0 ; i < WWidth.length() ; i++)
                        {
                            PDFCosNumber first = WWidth.getAsCosNumber(i, null);
                            if (first != null)
                            {
                                int c = (int) first.getValue();
                                if ((i + 1) < WWidth.length())
                                {
                                    // either "c [w1 w2 ...]" or "cFirst cLast w"
                                    PDFCosArray eq = WWidth.getAsCosArray(i + 1, null);
                                    if (eq != null)
                                    {
                                        double[] list = eq.toDoubleArray();
                                        for (int j = 0 ; j < list.length ; j++)
                                        {
                                            glyphWidths.put(c + j, list[j]);
                                        }
                                        // Together with the loop's own increment, this steps past
                                        // the array just consumed.
                                        i++;
                                    }
                                    else
                                    {
                                        PDFCosNumber last = WWidth.getAsCosNumber(i + 1, null);
                                        if (last != null)
                                        {
                                            if ((i + 2) < WWidth.length())
                                            {
                                                PDFCosNumber value = WWidth.getAsCosNumber(i + 2, null);
                                                if (value != null)
                                                {
                                                    // The range end is capped at Character.MAX_VALUE
                                                    // (65535) and the start is raised to 0, so "65530
                                                    // 70000 w" fills only codes 65530 to 65535. A last
                                                    // code below the first adds nothing.
                                                    int l = Math.min((int) last.getValue(), (int) Character.MAX_VALUE);
                                                    double w = value.getValue();
                                                    for (int j = Math.max(c, 0) ; j <= l ; j++)
                                                    {
                                                        glyphWidths.put(j, w);
                                                    }
                                                    // Steps past the last code and the width, so the
                                                    // next pass starts at the following entry.
                                                    i += 2;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // W2 uses the same two forms with triples of (w, vx, vy): a start code
                    // followed by an array of groups, or a first code, a last code and one triple
                    // for the range. For example, [5 [-1000 500 880]] maps code 5 to {-1000, 500,
                    // 880}.
                    PDFCosArray w2 = descendantFont.getAsCosArray(PDFCosNames.W2, null);
                    if (w2 != null)
                    {
                        HashMap<Integer,double[]> w2Metrics = new HashMap<Integer,double[]>();
                        m.setVerticalMetrics(w2Metrics);
                        for (int i = 0 ; i < w2.length() ; i++)
                        {
                            PDFCosNumber first = w2.getAsCosNumber(i, null);
                            if (first != null)
                            {
                                int c = (int) first.getValue();
                                if ((i + 1) < w2.length())
                                {
                                    // either "c [w1 vx1 vy1 ...]" or "cFirst cLast w vx vy"
                                    PDFCosArray eq = w2.getAsCosArray(i + 1, null);
                                    if (eq != null)
                                    {
                                        double[] list = eq.toDoubleArray();
                                        // An incomplete trailing group is dropped: an array of 7
                                        // numbers yields entries only for codes c and c + 1.
                                        for (int j = 0 ; j + 2 < list.length ; j += 3)
                                        {
                                            w2Metrics.put(c + j / 3, new double[] { list[j], list[j + 1], list[j + 2] });
                                        }
                                        i++;
                                    }
                                    else
                                    {
                                        PDFCosNumber last = w2.getAsCosNumber(i + 1, null);
                                        if (last != null)
                                        {
                                            // The range form needs five entries; when they exist,
                                            // the index always jumps past all four operands, even
                                            // if one of the triple values is not a number and
                                            // nothing is stored.
                                            if ((i + 4) < w2.length())
                                            {
                                                PDFCosNumber v1 = w2.getAsCosNumber(i + 2, null);
                                                PDFCosNumber v2 = w2.getAsCosNumber(i + 3, null);
                                                PDFCosNumber v3 = w2.getAsCosNumber(i + 4, null);
                                                if ((v1 != null) && (v2 != null) && (v3 != null))
                                                {
                                                    int l = Math.min((int) last.getValue(), (int) Character.MAX_VALUE);
                                                    double v1v = v1.getValue();
                                                    double v2v = v2.getValue();
                                                    double v3v = v3.getValue();
                                                    for (int j = Math.max(c, 0) ; j <= l ; j++)
                                                    {
                                                        w2Metrics.put(j, new double[] { v1v, v2v, v3v });
                                                    }
                                                }
                                                i += 4;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else if (encoding.isVertical())
                    {
                        // A vertical encoding without W2 still gets an empty vertical-metrics map.
                        m.setVerticalMetrics(new HashMap<Integer,double[]>());
                    }

                    metrics = m;
                }
            }
        }

        return metrics;
    }

}
