package com.evnotor.pdf4java.graphics.fonts.truetype;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.encodings.internal.EncodingLookup;
import com.evnotor.pdf4java.core.encodings.internal.PdfDocEncodings;
import com.evnotor.pdf4java.core.internal.utility.CodePointUtils;
import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.core.io.FileMode;
import com.evnotor.pdf4java.core.io.FileStream;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.graphics.PDFPath;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.fonts.PDFFontMetrics;
import com.evnotor.pdf4java.graphics.fonts.truetype.internal.SystemFontLocator;
import com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfFont;
import com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfStreamParser;
import com.evnotor.pdf4java.graphics.fonts.truetype.internal.GlyphOutlines;
import com.evnotor.pdf4java.graphics.text.PDFTextDirection;
import com.evnotor.pdf4java.graphics.text.bidi.BidiAlgorithm;
import com.evnotor.pdf4java.graphics.text.bidi.BidiText;
import com.evnotor.pdf4java.graphics.text.indic.IndicShaping;
import com.evnotor.pdf4java.graphics.text.layout.shaping.Script;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implementation to handle TrueType/OpenType fonts.
 *
 */
public class PDFTrueTypeFont extends PDFFont {

    /**
     * Creates a font object from the font file at the given path.
     *
     * @param fontPath The path to the font file stream.
     * @param ttcIndex The index of the font to use in a font collection.
     * @param size The size of the font.
     * @param embedded If this font will be embedded in the PDF.
     * @param subset If the font will be subset prior to embedding.
     * @param fontFeatures Any additional features.
     */
    public PDFTrueTypeFont(
            String fontPath,
            int ttcIndex,
            double size,
            boolean embedded,
            boolean subset,
            PDFTrueTypeFontFeatures fontFeatures) {
        // This constructor owns the file stream and closes it after loading. The Stream overload
        // leaves closing to the caller.
        FileStream ffStream = new FileStream (fontPath, FileMode.OPEN_READ);
        try {
            initFont(ffStream, ttcIndex, size, embedded, subset, fontFeatures);
        } finally {
            ffStream.close();
        }
    }

    /**
     * Creates a font object from the given font file stream.
     *
     * @param fontFileStream The font file stream.
     * @param ttcIndex The index of the font to use in a font collection.
     * @param size The size of the font.
     * @param embedded If this font will be embedded in the PDF.
     * @param subset If the font will be subset prior to embedding.
     * @param fontFeatures Any additional features.
     */
    public PDFTrueTypeFont(
            Stream fontFileStream,
            int ttcIndex,
            double size,
            boolean embedded,
            boolean subset,
            PDFTrueTypeFontFeatures fontFeatures) {
        initFont(fontFileStream, ttcIndex, size, embedded, subset, fontFeatures);
    }

    /**
     * Creates a copy of the given font that shares its font file and font dictionary.
     *
     * @param font The original font to base this reference on.
     */
    public PDFTrueTypeFont(PDFTrueTypeFont font){
        // The copy shares the font file, the font dictionary and the metrics by reference, so
        // dictionary edits such as setBold show in both fonts. friendlyName, glyphWidthRanges and
        // subsetEnabled are not carried over.
        size = font.getSize();
        otfFont = font.getOtfFont();
        cosFont = font.getCosFont();
        metrics = font.metrics;
        encoding = font.getEncoding();
        subsetByChars = font.subsetByChars;
        // Features go back to defaults, so glyph lookups in the copy use the default features.
        fontFeatures = new PDFTrueTypeFontFeatures();
    }

    /**
     * Gets the OpenType/TrueType font file object associated to this instance.
     */
    public OtfFont getOtfFont() {
        return otfFont;
    }

    public void setOtfFont(OtfFont otfFont) {
        this.otfFont = otfFont;
    }

    private int[] glyphWidthRanges;
    protected OtfFont otfFont;
    protected PDFTrueTypeFontFeatures fontFeatures = new PDFTrueTypeFontFeatures();
    protected boolean subsetByChars;
    private boolean subsetEnabled;
    private String friendlyName;

    /**
     * Returns the font features to be used for font descriptions in text units.
     */
    public PDFTrueTypeFontFeatures getFontFeatures() {
        return fontFeatures;
    }

    /**
     * Constructs a font object for this font. Used in loading PDF files.
     * @param cosDictionary The font dictionary.
     * @param loadSourceFont If the embedded font file should be loaded.
     */
    public PDFTrueTypeFont(PDFCosDictionary cosDictionary, boolean loadSourceFont) {
        super();

        this.cosFont = cosDictionary;

        // Only a FontFile2 stream is loaded. Without one, or when loadSourceFont is false, the
        // name is taken from BaseFont, and otfFont stays null. A Type0 font's descriptor is its descendant's.
        PDFCosArray descendants = cosFont.getAsCosArray(PDFCosNames.DescendantFonts, null);
        PDFCosDictionary fontDescriptor = (descendants != null ? descendants.getAsCosDictionary(0, cosFont) : cosFont).getAsCosDictionary(PDFCosNames.FontDescriptor, null);
        if (fontDescriptor != null) {
            PDFCosStream cosFontFile = fontDescriptor.getAsCosStream(PDFCosNames.FontFile2, null);
            if (cosFontFile != null && loadSourceFont) {
                OtfStreamParser parser = new OtfStreamParser(cosFontFile.getDecodedStream(), 0, null);
                otfFont = parser.loadFont();
                this.friendlyName = otfFont.getFriendlyName();
            } else {
                // use postscript font name from dictionary if no embedded font
                this.friendlyName = cosDictionary.getAsString(PDFCosNames.BaseFont, "/").substring(1);
                // Drops a subset prefix up to the first '+'. For example, "/ABCDEF+Arial" becomes
                // "Arial".
                int subPrefix = friendlyName.indexOf("+");
                if (subPrefix != -1) {
                    friendlyName = friendlyName.substring(subPrefix+1);
                }
            }
        }

        // The encoding is either a name or a dictionary whose BaseEncoding is used. When neither
        // is present, an empty name is looked up.
        PDFCosName enc = cosDictionary.getAsCosName(PDFCosNames.Encoding, null);
        if (enc == null) {
            PDFCosDictionary encdict = cosDictionary.getAsCosDictionary(PDFCosNames.Encoding, null);
            if (encdict != null) {
                enc = encdict.getAsCosName(PDFCosNames.BaseEncoding, null);
            }
        }

        String encStr = (enc != null) ? enc.getValue() : "";
        this.encoding = EncodingLookup.lookup(encStr);
        this.subsetByChars = true;
        buildMetrics();
    }

    @Override
    public void setBold(boolean bold) {
        this.bold = bold;
        applyStyleToName();
    }

    @Override
    public void setItalic(boolean italic) {
        this.italic = italic;
        applyStyleToName();
    }

    @Override
    public boolean getIsKerningAvailable() {
        // kerning pairs come from the font's 'kern' table
        return otfFont != null && otfFont.getKernTable() != null && otfFont.getKernTable().getSubtables().length > 0;
    }

    /**
     * Gets or sets a value indicating whether the font should be subset before
     * it is imbedded in the document.
     * True to enable font subsetting.
     */
    public boolean enableFontSubset() {
        return this.subsetEnabled;
    }

    public void setEnableFontSubset(boolean enable) {
        this.subsetEnabled = enable;
        // Only a loaded font file is subset; otfFont is null for fonts read from a dictionary
        // without their source.
        if (otfFont != null) {
            otfFont.setAllowFontSubsetting(subsetEnabled);
            // when font subsetting is enabled then we will prefix the fontname
            applySubsetName(subsetEnabled);
        }
    }

    @Override
    public double getAbsoluteHeight() {
        PDFCosDictionary fontDescriptor;
        if (this.getIsWordSpacingSupported()) {
            fontDescriptor = cosFont.getAsCosDictionary(PDFCosNames.FontDescriptor, null);
        } else {
            // A Type0 font keeps its descriptor in the first descendant font. This chain requires
            // DescendantFonts to be present.
            fontDescriptor =
                cosFont
                    .getAsCosArray(PDFCosNames.DescendantFonts, null)
                    .getAsCosDictionary(0, null)
                    .getAsCosDictionary(PDFCosNames.FontDescriptor, null);
        }
        // -1 marks a missing entry, so the fallback goes to CapHeight and then to 750. Example:
        // size 12 with ascent 750 gives 9.0.
        double ascent = fontDescriptor.getAsNumber(PDFCosNames.Ascent, -1.0);
        if (ascent < 0) {
            // fall back to the cap height, then to a default value
            ascent = fontDescriptor.getAsNumber(PDFCosNames.CapHeight, -1.0);
            if (ascent < 0) {
                ascent = 750.0;
            }
        }
        return this.getSize() * ascent / 1000;
    }

    @Override
    public double getHeight() {
        double height = this.getSize();
        // Ascent and descent are in 1000-unit glyph space, and the height grows beyond the font
        // size only when their span exceeds 1000. Example: 905 + |-212| = 1117 at size 10 gives
        // 11.17.
        double ascent_descent = metrics.getAscent() + Math.abs(metrics.getDescent());  // see if the metrics are valid
        if (ascent_descent > 1000) {
            height = (ascent_descent / 1000) * this.getSize();
        }
        return height;
    }

    @Override
    public boolean getIsWordSpacingSupported() {
        // This is the test for a simple /TrueType font; Type0 fonts return false. PDF applies word
        // spacing only to the single-byte code 32, which is why the simple and multi-byte paths
        // split on this test throughout the class.
        return cosFont.getAsString(PDFCosNames.Subtype, "").equals("/TrueType");
    }

    /**
     * Gets the unit size for this font in the TrueType file.
     */
    public int getUnitsPerEm() { return otfFont != null ? otfFont.getHeadTable().getUnitsPerEm() : 1000; }

    public String getName() {
        return friendlyName;
    }

    /**
     * Initialise the font for embedding methods.
     */
    private void initFont(
            Stream fontFileStream,
            int ttcIndex,
            double size,
            boolean embedded,
            boolean subset,
            PDFTrueTypeFontFeatures fontFeatures) {
        setSize(size);
        if (fontFeatures == null) {
            fontFeatures = new PDFTrueTypeFontFeatures();
        }
        this.fontFeatures = fontFeatures;
        int[] reqTables = SystemFontLocator.RequiredTableTags;
        int[] featureTags = this.fontFeatures.getTableTags();
        // Feature tables are appended to the required ones without removing duplicates.
        if (featureTags.length > 0) {
            int[] combTags = new int[reqTables.length + featureTags.length];
            System.arraycopy(reqTables, 0, combTags, 0, reqTables.length);
            System.arraycopy(featureTags, 0, combTags, reqTables.length, featureTags.length);
            reqTables = combTags;
        }
        OtfStreamParser parser = new OtfStreamParser(fontFileStream, ttcIndex, reqTables);
        otfFont = parser.loadFont(this.fontFeatures, subset);
        initDictionary(embedded, subset);
    }

    /**
     * Initialize the descendant fonts based on the TrueType font.
     */
    private void initDictionary(boolean embedded, boolean subset) {
        this.subsetEnabled = true;
        this.subsetByChars = true;
        encoding = PdfDocEncodings.PDF_DOC;
        this.friendlyName = otfFont.getFriendlyName();
        // The dictionary is generated from the parsed file, and buildMetrics must run afterwards
        // because it reads cosFont.
        cosFont = otfFont.createFontDictionary(embedded, subset);
        buildMetrics();
    }

    private void buildMetrics() {
        buildWidths();
        // The descriptor sits on the font itself for simple fonts and on the first descendant for
        // Type0 fonts. If neither has one, metrics keep their previous value.
        PDFCosDictionary fontDescriptor = cosFont.getAsCosDictionary(PDFCosNames.FontDescriptor, null);
        if (fontDescriptor == null) {
            PDFCosArray descendents = cosFont.getAsCosArray(PDFCosNames.DescendantFonts, null);
            if (descendents != null) {
                PDFCosDictionary desc0 = descendents.getAsCosDictionary(0, null);
                fontDescriptor = (desc0 != null) ? desc0.getAsCosDictionary(PDFCosNames.FontDescriptor, null) : null;
            }
        }
        if (fontDescriptor != null) {
            String fontName = fontDescriptor.getAsString(PDFCosNames.FontName, "/");
            // FontName is stored with its leading '/'. decodePDFName resolves #xx escapes in the
            // name.
            fontName = fontName.substring(1);
            fontName = Utils.decodePDFName(fontName);
            PDFCosArray a = fontDescriptor.getAsCosArray(PDFCosNames.FontBBox, null);
            if (a == null) {
                // A missing FontBBox becomes all zeros, and other missing descriptor numbers
                // become 0.
                a = new PDFCosArray(new double[4]);
            }

            double d1 = fontDescriptor.getAsNumber(PDFCosNames.Ascent, 0);
            double d2 = fontDescriptor.getAsNumber(PDFCosNames.Descent, 0);
            double d3 = fontDescriptor.getAsNumber(PDFCosNames.Leading, 0);
            double d4 = fontDescriptor.getAsNumber(PDFCosNames.CapHeight, 0);
            double d5 = fontDescriptor.getAsNumber(PDFCosNames.XHeight, 0);
            double d6 = fontDescriptor.getAsNumber(PDFCosNames.StemV, 0);
            double d7 = fontDescriptor.getAsNumber(PDFCosNames.StemH, 0);
            double d8 = fontDescriptor.getAsNumber(PDFCosNames.AvgWidth, 0);
            double d9 = fontDescriptor.getAsNumber(PDFCosNames.MaxWidth, 0);
            metrics = new PDFFontMetrics(fontName, d1, d2, d3, d4, d5, d6, d7, d8, d9, a.toDoubleArray(), false);
        }
    }

    /**
     * Fills glyphWidthRanges as flat triples [start, end, width], used by getCharWidth when no
     * font file is loaded. A top-level Widths array wins; W and DW are read only when Widths is
     * absent, and DW is used only when W is also absent. Widths are truncated to int.
     */
    private void buildWidths() {
        // build the font widths
        List tempWidths = new ArrayList(); // ranges stored as [start,end,size]
        // check if the font defines font widths
        int firstChar = 0;
        PDFCosArray widths = cosFont.getAsCosArray(PDFCosNames.Widths, null);
        PDFCosArray Ws = null;
        PDFCosNumber Dw = null;
        if (widths == null) {
            PDFCosArray descendents = cosFont.getAsCosArray(PDFCosNames.DescendantFonts, null);
            if (descendents != null) {
                PDFCosDictionary desc0 = descendents.getAsCosDictionary(0, null);
                if (desc0 != null) {
                    Ws = desc0.getAsCosArray(PDFCosNames.W, null);
                    Dw = desc0.getAsCosNumber(PDFCosNames.DW, null);
                }
            }
        }
        if (widths != null) {
            // get the first character index
            firstChar = (int)cosFont.getAsNumber(PDFCosNames.FirstChar, 0);
            for (int i = 0; i < widths.length(); i++) {
                double w = widths.getAsNumber(i);
                tempWidths.add(firstChar);      // char start
                tempWidths.add(firstChar);      // char end
                tempWidths.add((int)w);         // char width
                firstChar++;
            }
        } else if (Ws != null){
            //  W array entries are either
            //  [first-char [width-first-char width-next-char width-char-after-that]]
            //  or [start-char end-char width]
            for (int i = 0; i < Ws.length(); ) {
                firstChar = (int)Ws.getAsNumber(i);
                PDFCosObject objItem = Ws.get(i + 1);
                PDFCosArray PWs = null;
                if (objItem instanceof PDFCosArray)
                    PWs = (PDFCosArray)objItem;
                if (PWs != null) {
                    // add multiple characters
                    for (int mi = 0; mi < PWs.length(); mi++) {
                        int width = (int)PWs.getAsNumber(mi);
                        tempWidths.add(firstChar + mi);  // char start
                        tempWidths.add(firstChar + mi);  // char end
                        tempWidths.add(width);                  // char width
                    }
                    i+=2;   // advance by 2 PDFCosObjects
                } else {
                    int endChar = (int)Ws.getAsNumber(i + 1);
                    int width = (int)Ws.getAsNumber(i + 2);
                    tempWidths.add(firstChar);  // char start
                    tempWidths.add(endChar);    // char end
                    tempWidths.add(width);      // char width
                    i+=3; // advance by 3 PDFCosObjects
                }
            }
        } else if (Dw != null) {
            // set the default width
            tempWidths.add(0); // char start
            // With only DW present, one range covers every 16-bit code with the default width.
            tempWidths.add(65535); // char end
            tempWidths.add((int)Dw.getValue()); // char width;
        }
        glyphWidthRanges = Utils.integerListToArray(tempWidths);
    }

    private void applyStyleToName() {
        String basefont = cosFont.getAsString(PDFCosNames.BaseFont, "");
        // Any earlier ",Style" suffix is removed first so repeated calls do not stack. Example:
        // "/Arial,Bold" with only italic set becomes "/Arial,Italic", and bold plus italic gives
        // ",BoldItalic".
        int comma = basefont.lastIndexOf(',');
        if (comma != -1)
            basefont = basefont.substring(0, comma);
        if (bold || italic) {
            basefont += ",";
            if (bold)
                basefont += "Bold";
            if (italic)
                basefont += "Italic";
        }
        // The styled name is written to the top-level BaseFont, the first descendant's BaseFont
        // and the descriptor's FontName.
        cosFont.put(PDFCosNames.BaseFont, new PDFCosName(basefont));
        PDFCosDictionary fontDescriptor = cosFont.getAsCosDictionary(PDFCosNames.FontDescriptor, null);
        if (fontDescriptor == null) {
            PDFCosArray descendents = cosFont.getAsCosArray(PDFCosNames.DescendantFonts, null);
            if (descendents != null && descendents.length()>0) {
                PDFCosDictionary dict = descendents.getAsCosDictionary(0, null);
                dict.put(PDFCosNames.BaseFont, new PDFCosName(basefont));
                fontDescriptor = dict.getAsCosDictionary(PDFCosNames.FontDescriptor, null);
            }
        }
        if (fontDescriptor != null)
            fontDescriptor.put(PDFCosNames.FontName, new PDFCosName(basefont));
    }

    /**
     * Converts this current font to a Unicode-based true type font.
     */
    public PDFTrueTypeFont convertToUnicode() {
        // Without an embedded FontFile2 this returns the same instance. Loading the source also
        // sets otfFont on this instance.
        PDFTrueTypeFont otfFontDesc = this;

        // load embedded font if source is not already set
        if (otfFont == null) {
            PDFCosDictionary fontDescriptor = cosFont.getAsCosDictionary(PDFCosNames.FontDescriptor, null);
            if (fontDescriptor != null) {
                PDFCosStream cosFontFile = fontDescriptor.getAsCosStream(PDFCosNames.FontFile2, null);
                if (cosFontFile != null) {
                    OtfStreamParser parser = new OtfStreamParser(cosFontFile.getDecodedStream(), 0, null);
                    otfFont = parser.loadFont();
                }
            }
        }

        // only return a new font if we have source available
        if (otfFont != null) {
            // multi-byte TrueType font
            otfFontDesc = new PDFTrueTypeFont(cosFont, false);
            otfFontDesc.setOtfFont(otfFont);
            // The copy gets a freshly generated embedded and subset dictionary, so buildMetrics
            // must run again to match it.
            otfFontDesc.setCosFont(otfFont.createFontDictionary(true, true));
            otfFontDesc.setSize(getSize());
            otfFontDesc.buildMetrics();
        }

        return otfFontDesc;
    }

    /**
     * Calculates the width of a string in this font at the current font size.
     * @param s The string to measure.
     * @return The width of the string.
     */
    @Override
    public double measureString(String s) {
        // shaped (Indic, right-to-left) text of a composite font is as wide as the glyphs
        // shaping gives in display order
        int[] codePoints = s != null && otfFont != null && !getIsWordSpacingSupported() ? CodePointUtils.toCodePoints(s) : new int[0];
        if (IndicShaping.scriptOf(codePoints) != Script.INVALID || BidiAlgorithm.containsRtl(codePoints)) {
            codePoints = CodePointUtils.toCodePoints(BidiText.toVisual(s, PDFTextDirection.LEFT_TO_RIGHT));
            double width = getGlyphWidths(otfFont.convertCodePointsToGlyphIDs(codePoints, fontFeatures)) * getSize() / 1000;
            return (width + getCharacterSpacing() * s.length()) * getHorizontalScaling() / 100;
        }
        // check if this font supports kerning
        if (getIsKerningAvailable()) {
            // set the default character width
            double width = 0.0;

            if (s != null) {
                if (s.length() == 1) {
                    width = getCharWidth(s.charAt(0));
                } else {
                    // get the first character
                    int gid = otfFont.convertCharToGlyphIndex(s.charAt(0), fontFeatures);

                    // get the width
                    width = otfFont.getGlyphWidth(gid);

                    // loop through the remaining chars
                    for (int i = 1; i < s.length(); i++) {
                        // get the next character
                        int gidNext;
                        double charWidth;

                        gidNext = otfFont.convertCharToGlyphIndex(s.charAt(i), fontFeatures);
                        charWidth = otfFont.getGlyphWidth(gidNext);

                        // add the width and the kerning, scaled from font units to 1/1000 em
                        width += charWidth + otfFont.getKernValue(gid, gidNext) * 1000.0 / getUnitsPerEm();

                        gid = gidNext;
                    }
                }
            }
            double italDelta = 0;
            if (isBold() && isItalic()) {
                double fontSize = getSize();
                // Bold italic adds size/10*0.39. For example, size 12 adds 0.468.
                italDelta = (fontSize / 10d) * 0.39;
            }
            return (width * getSize() / 1000 + (s != null ? getCharacterSpacing() * s.length() : 0)) * getHorizontalScaling() / 100 + italDelta;
        } else {
            // calculate the default text width
            return super.measureString(s);
        }
    }

    @Override
    public byte[] encodeString(String text) throws IllegalArgumentException {
        if (text == null) {
            throw new IllegalArgumentException("text");
        }
        byte[] encoded;
        // A simple TrueType font uses single-byte codes, so the text is escaped and written in
        // PDFDocEncoding.
        if (getIsWordSpacingSupported()) {
            text = escapeString(text);
            encoded = PdfDocEncodings.PDF_DOC.encode(text);
        } else if (otfFont != null) {
            // Two bytes per UTF-16 unit, high byte first. For example, glyph 0x01A3 gives 0x01,
            // 0xA3. The array starts zeroed, so an unavailable glyph leaves glyph 0, and IDs above
            // 0xFFFF keep only their low 16 bits. Surrogate halves are looked up one at a time
            // here, unlike convertString, which works on code points.
            encoded = new byte[text.length()*2];
            for (int i = 0; i < text.length(); i++) {
                int glyphId = otfFont.convertCharToGlyphIndex(text.charAt(i), fontFeatures);
                if (glyphId >= 0) {     // ignore unavailable glyphs
                    encoded[2*i  ] = (byte)((glyphId >> 8) & 0xff);
                    encoded[2*i+1] = (byte)((glyphId     ) & 0xff);
                }
            }
        } else {
            // fall back to the font's encoding
            encoded = encoding.encode(text);
        }
        return encoded;
    }

    /**
     * Converts a string, using the specified encoding, to the format used by the specified PDF font.
     * @param converter The encoding used when the font has no font file.
     * @param text The characters to convert.
     * @param offsets The character offsets used for text adjustment.
     * @param translate If special character translations should be performed (e.g. ligatures).
     * @return The converted string.
     */
    @Override
    public byte[] convertString(EncodingLookup converter, String text, double[] offsets, boolean translate) {
        byte[] encoded;
        if (getIsWordSpacingSupported()) {
            // kerned pairs are placed by offsets, which the base class turns into TJ adjustments
            if (translate && offsets == null && text.length() > 1 && getIsKerningAvailable()) {
                offsets = new double[text.length()];
                double position = 0;
                for (int i = 1; i < text.length(); i++) {
                    position += getCharWidth(text.charAt(i - 1)) * getSize() / 1000 + getCharacterSpacing();
                    short kern = otfFont.getKernValue(otfFont.convertCharToGlyphIndex(text.charAt(i - 1), fontFeatures),
                        otfFont.convertCharToGlyphIndex(text.charAt(i), fontFeatures));
                    position += kern * getSize() / getUnitsPerEm();
                    offsets[i] = kern != 0 ? position * getHorizontalScaling() / 100 : Double.NaN;
                }
            }
            encoded = super.convertString(converter, text, offsets, translate);
        } else {
            StringBuilder temp = new StringBuilder("<");
            if (otfFont != null) {
                // Code points are used so that a surrogate pair maps to one glyph.
                int[] codePoints = CodePointUtils.toCodePoints(text);
                int [] ids = otfFont.convertCodePointsToGlyphIDs(codePoints, fontFeatures);
                if (offsets != null && offsets.length != 0) {
                    // offsets[0] is only the starting point. Adjustments are computed from index 1
                    // on, relative to the previous position.
                    double lastOfs = offsets[0];        // first offset should always be positioned
                    for (int i = 0; i < ids.length; i++) {
                        // check offset for the character
                        if (i > 0 && i < offsets.length) {
                            // check if we are using the calculated offset or not
                            double widthOfs = (size * getCharWidth(text.charAt(i-1)) / 1000 + getCharacterSpacing()) * getHorizontalScaling() / 100;
                            double ofs = offsets[i];
                            // A NaN offset means the character follows the natural advance, so no
                            // adjustment is emitted and the hex string continues.
                            if (Double.isNaN(ofs)) {
                                ofs = lastOfs + widthOfs;
                            } else {
                                // end previous string, add whitespace then begin next string
                                temp.append(">");
                                // reduce whitespace based on previous character width
                                double adjust = -(ofs - lastOfs - widthOfs) * 1000 / size * 100 / getHorizontalScaling();
                                temp.append(String.format(Locale.ROOT, "%f", adjust));
                                temp.append("<");
                            }
                            lastOfs = ofs;
                        }
                        // append the character
                        temp.append(String.format("%02X%02X", (ids[i]>>8)&0xFF, ids[i]&0xFF));
                    }
                } else {
                    for (int i = 0; i < ids.length; i++) {
                        // the kerning of the pair, in 1/1000 em, when asked for
                        int kern = translate && i > 0 && getIsKerningAvailable() ? otfFont.getKernValue(ids[i - 1], ids[i]) * 1000 / getUnitsPerEm() : 0;
                        if (kern != 0 && ids[i] >= 0) {
                            temp.append(String.format(">%d<", -kern));
                        }
                        // Unavailable glyphs (negative IDs) are left out of the string.
                        if (ids[i] >= 0) {
                            temp.append(String.format("%02X%02X", (ids[i]>>8)&0xFF, ids[i]&0xFF));
                        }
                    }
                }
            } else {
                byte[] chars = converter.encode(text);
                for (int i=0; i<chars.length; i++) { // hex encoding returns byte
                    // Formatter prints a Byte as unsigned for %X, so a byte of -1 is written as
                    // "FF" and always takes two digits.
                    temp.append(String.format("%02X", chars[i]));
                }
            }
            temp.append(">");
            // The hex string is plain ASCII, so this encoding maps it byte for byte.
            encoded = PdfDocEncodings.PDF_DOC.encode(temp.toString());
        }
        return encoded;
    }

    /**
     * Converts a string to a hex glyph string spread to the given width by
     * adjusting the spaces.
     * @param text The characters to convert.
     * @param targetWidth The desired and final width of the string.
     * @param kashidas If set, kerning adjustments are added between the glyphs.
     * @return The converted string.
     */
    @Override
    public byte[] convertStringJustified(String text, double targetWidth, boolean kashidas) {
        byte[] encoded;

        if (getIsWordSpacingSupported()) {
            // Simple fonts are justified by the base class, which never receives the kashida flag.
            encoded = super.convertStringJustified(text, targetWidth, false);
        } else {
            // difference between natural width and target width
            int numSpaces = 0;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == ' ')
                    numSpaces++;
            }
            String spaceString = "";
            // With no spaces there is nothing to stretch, and the text keeps its natural width.
            if (numSpaces > 0) {
                // Extra space per blank, in thousandths of text space. Example: target 100,
                // natural width 90, 4 spaces, size 10 gives 1000*10/4/10 = 250. That is emitted as
                // ">-250.000000<", so each following glyph moves 2.5 units right.
                double deflection = 1000 * (targetWidth - measureString(text)) / numSpaces / getSize();
                spaceString = String.format(Locale.ROOT, ">-%f<", deflection);
            }

            StringBuilder temp = new StringBuilder("<");
            // Only the kashida path adds the font's kerning between glyph pairs. Space stretching
            // is inserted before each space glyph in both paths.
            if (kashidas && text.length() > 1) {
                // first char has no kerning, but spaces do
                int index = otfFont.convertCharToGlyphIndex(text.charAt(0), fontFeatures);
                temp.append(String.format("%02X%02X", (index>>8)&0xff, index&0xff));
                for (int ix = 1; ix < text.length(); ) {
                    int nextIndex = otfFont.convertCharToGlyphIndex(text.charAt(ix), fontFeatures);
                    int kern = otfFont.getKernValue(index, nextIndex) * 1000 / getUnitsPerEm();
                    if (kern != 0) {
                        // The kern, in 1/1000 em, is negated because TJ subtracts its numbers from
                        // the advance.
                        temp.append(String.format(">%d<", -kern));
                    }
                    if (text.charAt(ix) == ' ') {
                        temp.append(spaceString);
                    }
                    temp.append(String.format("%02X%02X", (nextIndex>>8)&0xff, nextIndex&0xff));
                    index = nextIndex;
                    ix++;
                }
            } else {
                for (int i = 0; i < text.length(); i++) {
                    if (text.charAt(i) == ' ') {
                        temp.append(spaceString);
                    }
                    int index = otfFont.convertCharToGlyphIndex(text.charAt(i), fontFeatures);
                    // unavailable glyphs are mapped to glyph 0
                    if (index == -1)
                        index = 0;
                    temp.append(String.format("%02X%02X", (index>>8)&0xff, index&0xff));
                }
            }
            temp.append(">");
            encoded = PdfDocEncodings.PDF_DOC.encode(temp.toString());
        }
        return encoded;
    }

    /**
     * Sets the used glyphs for the font.
     * The used character glyphs in this font's data table used to create the
     * subset font.
     * @param glyphs The array of glyph indices that are used by this font.
     */
    public void setUsedGlyphs(int[] glyphs) {
        // Requires a loaded font file.
        otfFont.updateSubsetGlyphs(glyphs);

        // also update the width array of the descendant font
        if (!getIsWordSpacingSupported()) {
            PDFCosArray dsc = cosFont.getAsCosArray(PDFCosNames.DescendantFonts, null);
            PDFCosDictionary desc0 = dsc.getAsCosDictionary(0, null);
            PDFCosArray widths = desc0.getAsCosArray(PDFCosNames.W, null);
            for (int i = 0; i < glyphs.length; i++) {
                updateWidthsForGlyph(glyphs[i], widths);
            }
        }
    }

    /**
     * Updates the glyph to width mapping (WidthArray) if the supplied glyph
     * does not currently exist.
     * @param glyph The used glyph index that needs to be checked.
     * @param widths The widthArray to update with the calculated glyph width.
     */
    protected void updateWidthsForGlyph(int glyph, PDFCosArray widths){
        // Walks a W array, whose entries take two forms: "first last width" (three objects) and
        // "first [w1 w2 ...]" (two objects). The inner i += 2 plus the loop's i++ skips three
        // objects, and i++ plus the loop's i++ skips two. A glyph not covered by any entry is
        // appended as "glyph [width]". Negative glyph IDs are ignored.
        boolean containsGlyph = false;
        if (glyph >= 0) {
            // check if this glyph is already in the widthArray
            for (int i = 0; i < widths.length(); i++) {
                double index1 = widths.getAsNumber(i);
                // try to sneak peek the following element to see
                // if it is a PDFCosArray or a number
                PDFCosNumber pdfObject = widths.getAsCosNumber(i + 1, null);
                if (pdfObject != null) {
                    double index2 = pdfObject.getValue();
                    if (index1 <= glyph && glyph <= index2) {
                        containsGlyph = true;
                        break;
                    }
                    i += 2;
                } else {
                    // here we have a PDFCosArray of widths
                    PDFCosArray wArray = widths.getAsCosArray(i + 1, null);
                    if (wArray != null) {
                        if (index1 <= glyph && glyph < index1 + wArray.length()) {
                            containsGlyph = true;
                            break;
                        }
                        i++;
                    }
                }
            }
            // if glyph wasn't found then update the array
            if (!containsGlyph) {
                double width = otfFont.getGlyphWidth(glyph);
                PDFCosArray wArray = new PDFCosArray(new double[] { width });
                widths.add(new PDFCosNumber(glyph));
                widths.add(wArray);
            }
        }
    }

    /**
     * Check subset status on font to determine if the font name should be
     * prefixed with the subset label.
     * @param subset If the font is subset.
     */
    private void applySubsetName(boolean subset) {
        String baseName = cosFont.getAsString(PDFCosNames.BaseFont, "");
        // A '+' in the base name marks a subset prefix.
        int sub = baseName.indexOf('+');

        if (subset) {
            if (sub < 0) {
                // substring(1) drops the leading '/' before the subset label is put in front of
                // the name.
                baseName = "/" + otfFont.getSubsetLabel() + baseName.substring(1);
            }
        } else {
            // Removing the prefix keeps everything after the first '+'.
            if (sub >= 0) {
                baseName = "/" + baseName.substring(sub+1);
            }
        }
        setBaseFontName(new PDFCosName(baseName));
    }

    /**
     * Sets the base font name tag for the font dictionary.
     * @param baseName The new base font name.
     */
    private void setBaseFontName(PDFCosName baseName) {
        cosFont.put(PDFCosNames.BaseFont, baseName);
        cosFont.put(PDFCosNames.Name, baseName);

        // For Type0 fonts the descriptor is looked up on the first descendant, otherwise on the
        // font itself.
        PDFCosDictionary desc = cosFont;
        PDFCosArray dsc = cosFont.getAsCosArray(PDFCosNames.DescendantFonts, null);
        if (dsc != null) {
            desc = dsc.getAsCosDictionary(0, null);
            desc.put(PDFCosNames.BaseFont, baseName);
            desc.put(PDFCosNames.Name, baseName);
        }
        PDFCosDictionary fontDescriptor = desc.getAsCosDictionary(PDFCosNames.FontDescriptor, null);

        if (fontDescriptor != null) {
            fontDescriptor.put(PDFCosNames.FontName, baseName);
        }
    }

    /**
     * Sets the used chars for the font.
     * The used character glyphs in this font's data table used to create the
     * subset font.
     * @param text The string of text to use in this function; cannot be null reference.
     */
    @Override
    public void setUsedChars(String text) {
        // Without a font file there is nothing to subset, and this does nothing.
        if (otfFont != null) {
            int[] codePoints = CodePointUtils.toCodePoints(text);
            int[] glPIDs = otfFont.convertCodePointsToGlyphIDs(codePoints, fontFeatures);
            setUsedGlyphs(glPIDs);
            // Right-to-left text is drawn in display order, in which Arabic letters join as they
            // should: those glyphs are used too.
            String visual = BidiText.toVisual(text, PDFTextDirection.LEFT_TO_RIGHT);
            if (!visual.equals(text)) {
                setUsedGlyphs(otfFont.convertCodePointsToGlyphIDs(CodePointUtils.toCodePoints(visual), fontFeatures));
                otfFont.updateSubsetGlyphs(visual, fontFeatures);
            }
            // Characters are also passed to the subset by text, in addition to the glyph IDs
            // above.
            if (subsetByChars) {
                otfFont.updateSubsetGlyphs(text, fontFeatures);
            }
        }
    }

    /**
     * This function returns the width of the specified glyph using the
     * scaling method for the font defined TrueType glyph width.
     * @param glyphIndex The glyph index.
     * @return The glyph width, or 0 if no font file is loaded.
     */
    public int getGlyphWidth(int glyphIndex){
        int charWidth = 0;

        if (otfFont != null) {
            charWidth = otfFont.getGlyphWidth(glyphIndex);
        }
        return charWidth;
    }

    /**
     * This function returns the width of the specified array of glyphs using the
     * scaling method for the font defined TrueType glyph width.
     * @param glyphIds The glyph indices.
     * @return The sum of the glyph widths.
     */
    public int getGlyphWidths(int[] glyphIds){
        int charWidth = 0;
        // Sums as int; each width is 0 when no font file is loaded.
        for (int i = 0; i < glyphIds.length; i++) {
            charWidth += getGlyphWidth(glyphIds[i]);
        }
        return charWidth;
    }

    public int getGlyphEmWidth(int gid) {
        int emWidth = 0;
        if (otfFont != null)
            emWidth = otfFont.getGlyphEmWidth(gid);
        return emWidth;
    }

    /**
     * Includes the list of characters that make up a text string in the font subset.
     * @param x The used characters.
     */
    public void updateCharsSubset(char[] x){
        setUsedChars(new String(x));
    }

    /**
     * This function includes the used glyphs in this font subset.
     * @param x The used glyph indices.
     */
    public void updateGlyphsSubset(int[] x){
        setUsedGlyphs(x);
    }

    /**
     * This function returns the width of the specified character using the
     * scaling method for the font defined TrueType glyph width.
     * @param c The character.
     * @return The character width.
     */
    @Override
    public double getCharWidth(char c){
        double charWidth = 0;

        // With a font file the glyph advance is used, otherwise the ranges read from the
        // dictionary.
        if (otfFont != null) {
            int glyphId = otfFont.convertCharToGlyphIndex(c, fontFeatures);
            charWidth = otfFont.getGlyphWidth(glyphId);
        } else {
            // look up the width ranges read from the font dictionary
            if (glyphWidthRanges != null) {
                // Linear scan where the first matching range wins, and the char is compared as an
                // unsigned 16-bit value. A width of 0, or no match, falls back to 1000.
                for (int i = 0; i < glyphWidthRanges.length; i+=3) {
                    if (c >= glyphWidthRanges[i] && c <= glyphWidthRanges[i+1]) {
                        charWidth = glyphWidthRanges[i+2];
                        break;
                    }
                }
            }
            if (charWidth == 0.0) {
                charWidth = 1000;
            }
        }
        return charWidth;
    }

    public PDFPath getGlyphOutline(int codePoint) {
        PDFPath path = null;
        // Returns null without a loaded font file or when the code point has no glyph.
        int glyphId = otfFont != null ? otfFont.convertCodePointToGlyphIndex(codePoint, fontFeatures) : -1;
        if (glyphId != -1) {
            path = GlyphOutlines.outlineOf(otfFont, glyphId);
        }
        return path;
    }

}
