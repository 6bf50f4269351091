/*
 * Holds the parsed tables of one OpenType/TrueType font and uses them to map text to glyph ids,
 * glyph widths and PDF font dictionaries. A code point becomes a glyph in
 * convertCodePointToGlyphIndex, which tries cmap subtables in a fixed order and may then apply one
 * GSUB substitution. Runs of code points go through Indic or Arabic shaping, or else through
 * composition, per-character lookup and optional ligatures. updateSubsetGlyphs and
 * mapGlyphIndexToCodePoints fill glyphCodePoints, which getFontSubset and getToUnicodeCMap read,
 * so text must be recorded before either is called. createFontDictionary builds a simple TrueType
 * or a Type0 dictionary; the simple form writes winAnsiGlyphWidths, so loadWinAnsiGlyphWidths must
 * run first.
 */
package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.cos.internal.OtfFontCosDelegate;
import com.evnotor.pdf4java.core.cos.internal.TrueTypeParserMarker;
import com.evnotor.pdf4java.core.cos.internal.PDFCustomCosNames;
import com.evnotor.pdf4java.core.encodings.internal.MacRomanEncodingLookup;
import com.evnotor.pdf4java.core.encodings.internal.PdfDocEncodings;
import com.evnotor.pdf4java.core.exceptions.PDFNotImplementedException;
import com.evnotor.pdf4java.core.internal.utility.CodePointUtils;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFTrueTypeFontFeatures;
import com.evnotor.pdf4java.graphics.text.indic.IndicShaping;
import com.evnotor.pdf4java.graphics.text.layout.shaping.GlyphBuffer;
import com.evnotor.pdf4java.graphics.text.layout.shaping.GlyphInfo;
import com.evnotor.pdf4java.graphics.text.layout.shaping.engine.complex.ArabicShaping;
import com.evnotor.pdf4java.graphics.text.normalization.Composition;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Random;

public class OtfFont {
    /**
     * Set by createFontDictionary from its embedFont argument, after the dictionary has been
     * built.
     */
    private boolean embedFontData;
    private boolean compositeFont;

    private Object shapingCache;

    private byte[] reserved;
    private PDFTrueTypeFontFeatures fontFeatures;

    /**
     * Keyed by the four-byte table tag packed big-endian into an int, e.g. 0x6E616D65 for 'name'.
     * getKernValue, getFriendlyName and createFontDictionary read this map; other methods read the
     * typed table fields below, and the two are set separately.
     */
    private HashMap<Integer, OtfTable> fontTables = new HashMap<>();

    private OtfMaxpTable maxpTable;
    private OtfHmtxTable hmtxTable;
    private OtfCmapTable cmapTable;
    private OtfHeadTable headTable;
    private OtfHheaTable hheaTable;
    private OtfOS2Table os2Table;
    private OtfPostTable postTable;
    private OtfGdefTable gdefTable;
    private OtfGsubTable gsubTable;
    private OtfGposTable gposTable;
    private OtfKernTable kernTable;
    /**
     * Passed to the subsetter by getFontSubset, then overwritten with the subsetter's own value
     * once the subset has been created.
     */
    private boolean allowFontSubsetting;
    /**
     * 16.16 fixed-point factors used by scaleToEmInt; the constructor sets them to 1 << 16, which
     * stands for 1.0.
     */
    private long emScaleXFactor;
    private long emScaleYFactor;
    /**
     * Floating-point counterparts of the factors above, used by scaleToEmDouble.
     */
    private double emFScaleXFactor;
    private double emFScaleYFactor;

    /**
     * Maps a glyph id to the code points it displays, for the subsetter and the ToUnicode CMap. A
     * later put for the same glyph replaces the earlier array.
     */
    private HashMap<Integer, int[]> glyphCodePoints;
    /**
     * One width per single-byte code 0 to 255, filled by loadWinAnsiGlyphWidths and written as the
     * Widths array of the simple TrueType dictionary.
     */
    private double[] winAnsiGlyphWidths;

    /** The standard constructor */
    public OtfFont(){
        reserved = new byte[32];
        allowFontSubsetting = true;
        glyphCodePoints = new HashMap<>();
        // Glyph 0 is entered with code point 0, so the map holds it before any text is recorded.
        glyphCodePoints.put(0,new int[]{0});
        // 1 << 16 = 65536 is 1.0 in 16.16 fixed point, so scaleToEmInt(1000, 65536) = (1000 *
        // 65536 + 32768) >> 16 = 1000, returning design units unchanged.
        emScaleYFactor = ((long)1) << 16;
        emScaleXFactor = ((long)1) << 16;
        emFScaleYFactor = 1.0;
        emFScaleXFactor = 1.0;
    }

    public boolean getEmbedFontData() { return embedFontData;}
    /** Indicates if the dictionary built is a composite (Type0) font, whose subset has a CIDSet. */
    public boolean getCompositeFont() { return compositeFont;}
    public Object getShapingCache() {return shapingCache;}
    public void setShapingCache(Object shapingCache) {this.shapingCache = shapingCache;}

    public PDFTrueTypeFontFeatures getFontFeatures() {return fontFeatures;}
    public void setFontFeatures(PDFTrueTypeFontFeatures fontFeatures) {this.fontFeatures = fontFeatures;}

    public HashMap<Integer, OtfTable> getFontTables() {return fontTables;}
    public void setFontTables(HashMap<Integer, OtfTable> fontTables) {this.fontTables = fontTables;}

    public OtfMaxpTable getMaxpTable() {return maxpTable;}
    public void setMaxpTable(OtfMaxpTable table) {this.maxpTable = table;}

    public OtfHmtxTable getHmtxTable() {return hmtxTable;}
    public void setHmtxTable(OtfHmtxTable table) {
        this.hmtxTable = table;
    }

    public OtfCmapTable getCmapTable() {return cmapTable;}
    public void setCmapTable(OtfCmapTable table) {this.cmapTable = table;}

    public OtfHeadTable getHeadTable() {return headTable;}
    public void setHeadTable(OtfHeadTable table) {this.headTable = table;}

    public OtfHheaTable getHheaTable() {return hheaTable;}
    public void setHheaTable(OtfHheaTable table) {this.hheaTable = table;}

    public OtfOS2Table getOs2Table() {return os2Table;}
    public void setOs2Table(OtfOS2Table table) {this.os2Table = table;}

    public OtfPostTable getPostTable() {return postTable;}
    public void setPostTable(OtfPostTable table) {this.postTable = table;}

    public OtfGdefTable getGdefTable() {return gdefTable;}
    public void setGdefTable(OtfGdefTable table) {this.gdefTable = table;}

    public OtfGsubTable getGsubTable() {return gsubTable;}
    public void setGsubTable(OtfGsubTable table) {this.gsubTable = table;}

    public OtfGposTable getGposTable() {return gposTable;}
    public void setGposTable(OtfGposTable table) {this.gposTable = table;}

    public OtfKernTable getKernTable() {return kernTable;}
    public void setKernTable(OtfKernTable table) {this.kernTable = table;}

    /**
     * Returns the name table's font name, or "Unknown" when the 'name' entry is absent or is not
     * an OtfNameTable.
     */
    public String getFriendlyName() {
        // 0x6E616D65 is the 'name' table tag
        OtfNameTable table = getFontTable(0x6E616D65) instanceof OtfNameTable  ? (OtfNameTable)getFontTable(0x6E616D65) : null;
        if (table != null) {
            return table.getFontName();
        }

        return "Unknown";
    }

    public boolean getAllowFontSubsetting() { return allowFontSubsetting;}
    public void setAllowFontSubsetting(boolean allowFontSubsetting) { this.allowFontSubsetting = allowFontSubsetting;}

    /** Get the scale along the X-Axis, which is the font's units per em */
    public int getXScale() {
        // Both axes use the head table's units per em, so headTable must be set before this or any
        // scaling call.
        return headTable.getUnitsPerEm();
    }

    /** Get the scale along the Y-Axis, which is the font's units per em */
    public int getYScale() {
        return headTable.getUnitsPerEm();
    }

    /** Get the amount of slant in the font. Always zero. */
    public double getSlant() {
        return 0;
    }

    public double getSlantXY() { return 0;}

    public boolean getHasGlyphHorizontalOriginFunction() { return false;}

    public OtfTable getFontTable(int tag) { return fontTables.get(tag);}

    public short getKernValue(int iGlyph, int jGlyph) {
        short to_return = 0;
        // Packs the left glyph into the high 16 bits and the right glyph into the low 16, e.g.
        // glyphs 5 and 7 give 0x00050007; jGlyph must be below 65536 for keys of different pairs
        // to stay distinct.
        int iiJHash = (iGlyph << 16) | jGlyph;
        // 0x6B65726E is the 'kern' table tag
        OtfKernTable kernTable = (OtfKernTable) getFontTable(0x6B65726E);
        // The first subtable holding the pair wins, and the result is 0 when none does or the font
        // has no kern table. The table comes from the font table map, not the kernTable field,
        // which this local shadows.
        if (kernTable == null) {
            return to_return;
        }
        for (int i = 0; i < kernTable.getSubtables().length; i++){
            if (kernTable.getSubtables()[i].getKernPairs().containsKey(iiJHash)){
                to_return = kernTable.getSubtables()[i].getKernPairs().get(iiJHash);
                break;
            }
        }
        return to_return;
    }

    public int getGlyphXAdvance(int glyphIndex) {
        // Indices that are negative or past the end of the advance widths give 0 rather than an
        // exception.
        int to_return = 0;
        if(glyphIndex >= 0 && glyphIndex < hmtxTable.getAdvanceWidths().length){
            to_return = hmtxTable.getAdvanceWidths()[glyphIndex];
        }
        return to_return;
    }

    /** Replaces each glyph id in the array with its advance width. */
    public void getGlyphsXAdvances(int[] glyphIDs) {
        // Works in place: each glyph id is overwritten by its advance, so {3, -1} becomes {advance
        // of glyph 3, 0}.
        for (int i = 0; i < glyphIDs.length; i++){
            if(glyphIDs[i] >= 0 && glyphIDs[i] < hmtxTable.getAdvanceWidths().length){
                glyphIDs[i] = hmtxTable.getAdvanceWidths()[glyphIDs[i]];
            } else {
                glyphIDs[i] = 0;
            }
        }
    }

    public int getGlyphYAdvance(int glyphIndex) {
        throw new PDFNotImplementedException();
    }

    public void getGlyphsYAdvances(int[] glyphIDs) {throw new PDFNotImplementedException();}

    /**
     * Adds the glyph's horizontal origin offset to the caller's point in place; the subtract
     * variants below undo the same offset.
     */
    public void addGlyphHorizontalOrigin(int glyphIndex, int[] origin) {
        int[] originOut = new int[] {0,0};
        getGlyphHorizontalOriginWithFallback(glyphIndex, originOut);
        origin[0] += originOut[0];
        origin[1] += originOut[1];
    }

    public void addGlyphVerticalOrigin(int glyphIndex, int[] origin) {
        int[] originOut = new int[] {0,0};
        getGlyphVerticalOriginWithFallback(glyphIndex, originOut);
        origin[0] += originOut[0];
        origin[1] += originOut[1];
    }

    public void subtractGlyphHorizontalOrigin(int glyphID, int[] origin) {
        int[] originOut = new int[] {0,0};
        getGlyphHorizontalOriginWithFallback(glyphID, originOut);
        origin[0] -= originOut[0];
        origin[1] -= originOut[1];
    }

    public void subtractGlyphVerticalOrigin(int glyphID, int[] origin) {
        int[] originOut = new int[] {0,0};
        getGlyphVerticalOriginWithFallback(glyphID, originOut);
        origin[0] -= originOut[0];
        origin[1] -= originOut[1];
    }

    public void getGlyphHorizontalOriginWithFallback(int glyphID, int[] origin) {
        // When getGlyphHorizontalOrigin reports false, the vertical origin is fetched instead and
        // the guessed vertical-minus-horizontal offset is subtracted, turning it back into a
        // horizontal origin.
        if (!getGlyphHorizontalOrigin(glyphID, origin)) {
            if (getGlyphVerticalOrigin(glyphID, origin)) {
                int[] originOut = new int[] {0, 0};
                guessVerticalOriginMinusHorizontalOrigin(glyphID, originOut);

                origin[0] -= originOut[0];
                origin[1] -= originOut[1];
            }
        }
    }

    public void getGlyphVerticalOriginWithFallback(int glyphIndex, int[] origin) {
        // Mirror of the horizontal fallback: the guessed offset is added to a horizontal origin to
        // derive a vertical one.
        if (!getGlyphVerticalOrigin(glyphIndex, origin)) {
            if (getGlyphHorizontalOrigin(glyphIndex, origin)) {
                int[] originOut = new int[] {0, 0};
                guessVerticalOriginMinusHorizontalOrigin(glyphIndex, originOut);

                origin[0] += originOut[0];
                origin[1] += originOut[1];
            }
        }
    }

    public boolean getGlyphHorizontalOrigin(int glyphIndex, int[] origin) {
        throw new PDFNotImplementedException();
    }

    public boolean getGlyphVerticalOrigin(int glyphIndex, int[] origin) {
        throw new PDFNotImplementedException();
    }

    public void guessVerticalOriginMinusHorizontalOrigin(int glyphIndex, int[] origin) {
        // Centres the origin on the advance and raises it by the ascender, e.g. advance 600 and
        // ascender 800 give (300, 800); integer division truncates, so an advance of 601 also
        // gives 300.
        origin[0] = getGlyphXAdvance(glyphIndex) / 2;
        origin[1] = getAscenderWithFallback();
    }

    public int getAscenderWithFallback() {
        // Falls back to 80 percent of units per em when there is no OS/2 table: 2048 units give
        // (int) 1638.4 = 1638.
        return os2Table != null ? (int)os2Table.getSTypoAscender() : (int)(getYScale() * 0.8);
    }

    public OtfGlyphExtents getGlyphExtents(int glyphId) {
        throw new PDFNotImplementedException();
    }

    public int getGlyphWidth(int glyphIndex) {
        // Widths come from the hmtx widths array; -1 (the not-found index of the cmap lookup)
        // gives the default 750, and an index past the end gives the last width, or 750 when the
        // array is empty.
        int to_return = 750;
        if(glyphIndex == -1){
            return to_return;
        }

        if(glyphIndex >= hmtxTable.getWidths().length){
            if(hmtxTable.getWidths().length > 0) return hmtxTable.getWidths()[hmtxTable.getWidths().length-1];

            return to_return;
        } else {
            return hmtxTable.getWidths()[glyphIndex];
        }
    }

    public int getGlyphEmWidth(int glyphIndex) {
        // Same lookup over the advance widths, with 1536 as the default for -1 or an empty array.
        int to_return = 1536;
        if(glyphIndex == -1){
            return to_return;
        }

        if (glyphIndex >= hmtxTable.getAdvanceWidths().length) {
            if(hmtxTable.getAdvanceWidths().length > 0) return hmtxTable.getAdvanceWidths()[hmtxTable.getAdvanceWidths().length-1];

            return to_return;
        } else {
            return hmtxTable.getAdvanceWidths()[glyphIndex];
        }
    }

    public int getEmScaleX(short designUnitsX) {
        return scaleToEmInt(designUnitsX, emScaleXFactor);
    }

    public int getEmScaleY(short designUnitsY) {
        return scaleToEmInt(designUnitsY, emScaleYFactor);
    }

    private int scaleToEmInt(short fontUnits, long scaleFactor)
    {
        // 16.16 fixed-point multiplication with rounding
        return (int)(((long)fontUnits * scaleFactor + 32768) >> 16);
    }

    public double getEmFScaleX(short designUnitsX) {
        return scaleToEmDouble(designUnitsX, emFScaleXFactor);
    }

    public double getEmFScaleY(short designUnitsY) {
        return scaleToEmDouble(designUnitsY, emFScaleYFactor);
    }

    private double scaleToEmDouble(short fontUnits, double scaleFactor) {
        return (double)fontUnits * scaleFactor;
    }

    public boolean hasGlyph(int codePoint) {
        // Looks up without font features, so GSUB substitutions never affect the answer;
        // composition uses this as its test for a precomposed glyph.
        return convertCodePointToGlyphIndex(codePoint,null) != -1;
    }

    public int convertCharToGlyphIndex(char codePoint, PDFTrueTypeFontFeatures fontFeatures) {
        return convertCodePointToGlyphIndex(codePoint,fontFeatures);
    }

    /**
     * Tries the cmap subtables (3,1), (3,10), (3,0), (0,3), (1,0) and then any remaining one, and
     * the first that holds the code keeps its glyph. Returns -1 when there is no cmap or no
     * subtable matches; a found glyph may then be swapped by one GSUB feature.
     */
    public int convertCodePointToGlyphIndex(int codePoint, PDFTrueTypeFontFeatures fontFeatures) {
        int toReturn = -1;//-1 means no glyph was found
        if(cmapTable == null){
            return toReturn;
        }

        OtfCmapEncodingRecordTable cmapEncodingRecordTable = cmapTable.findEncodingRecord(3,1);
        if(cmapEncodingRecordTable != null){
            if(cmapEncodingRecordTable.getEncodingMap().containsKey(codePoint)){
                toReturn = cmapEncodingRecordTable.getEncodingMap().get(codePoint);
            } else {
                if (codePoint < 256) { //Try the single-byte code mapped to its Unicode character
                    // A code below 256 that is not itself a key is decoded as a WinAnsi byte, and
                    // the first decoded char is tried in the same subtable.
                    char[] chars = PdfDocEncodings.WIN_ANSI.decode(codePoint);
                    if (chars.length > 0 && cmapEncodingRecordTable.getEncodingMap().containsKey((int) chars[0])) {
                        toReturn = cmapEncodingRecordTable.getEncodingMap().get((int) chars[0]);
                    }
                }
            }
        }

        // 2. Unicode full repertoire
        if(toReturn == -1){
            cmapEncodingRecordTable = cmapTable.findEncodingRecord(3,10);
            if(cmapEncodingRecordTable != null){
                if(cmapEncodingRecordTable.getEncodingMap().containsKey(codePoint)){
                    toReturn = cmapEncodingRecordTable.getEncodingMap().get(codePoint);
                }
            }
        }

        if(toReturn == -1){
            cmapEncodingRecordTable = cmapTable.findEncodingRecord(3,0);
            if(cmapEncodingRecordTable != null){
                if(cmapEncodingRecordTable.getEncodingMap().containsKey(codePoint)){
                    toReturn = cmapEncodingRecordTable.getEncodingMap().get(codePoint);
                }
            }

        }

        if(toReturn == -1){
            cmapEncodingRecordTable = cmapTable.findEncodingRecord(0,3);
            if(cmapEncodingRecordTable != null){
                if(cmapEncodingRecordTable.getEncodingMap().containsKey(codePoint)){
                    toReturn = cmapEncodingRecordTable.getEncodingMap().get(codePoint);
                }
            }
        }

        // Try the Macintosh Roman (1,0) map
        if(toReturn == -1){
            // The (1,0) subtable is keyed by the encoded byte, not the code point, so the lookup
            // uses the MacRomanEncodingLookup result.
            char codePointChar = (char) codePoint;
            int macRomanCode = MacRomanEncodingLookup.getInstance().encode(codePointChar);
            cmapEncodingRecordTable = cmapTable.findEncodingRecord(1,0);
            if(cmapEncodingRecordTable != null){
                if(cmapEncodingRecordTable.getEncodingMap().containsKey(macRomanCode)){
                    toReturn = cmapEncodingRecordTable.getEncodingMap().get(macRomanCode);
                }
            }
        }

        if(toReturn == -1){
            // The array lists platform/encoding pairs two at a time, covering exactly the five
            // subtables already tried, so this reaches only a subtable not yet tried.
            cmapEncodingRecordTable = cmapTable.findEncodingRecordButExclude(new short[]{3,1,3,0,1,0,0,3,3,10});
            if(cmapEncodingRecordTable != null){
                if(cmapEncodingRecordTable.getEncodingMap().containsKey(codePoint)){
                    toReturn = cmapEncodingRecordTable.getEncodingMap().get(codePoint);
                }
            }

        }

        // Apply the first enabled single-glyph substitution feature
        if ((toReturn != -1) && (fontFeatures != null)) {
            // At most one substitution applies, in the order vertical, small caps for uppercase,
            // small caps for lowercase, old-style figures; without a GSUB table none of the
            // branches match.
            if (fontFeatures.getEnableVerticalGlyphs() && gsubTable != null) {
                toReturn = gsubTable.getVerticalGlyph(toReturn);
            }
            else if (fontFeatures.getEnableSmallCapsForUppercase() && gsubTable != null) {
                toReturn = gsubTable.getSmallCapsGlyphForUppercase(toReturn);
            }
            else if (fontFeatures.getEnableSmallCapsForLowercase() && gsubTable != null) {
                toReturn = gsubTable.getSmallCapsGlyphForLowercase(toReturn);
            }
            else if (fontFeatures.getEnableOldStyleFigures() && gsubTable != null) {
                toReturn = gsubTable.getOldStyleFigureGlyph(toReturn);
            }
        }

        return toReturn;
    }

    public int[] convertCodePointsToGlyphIDs(int[] codePoints, PDFTrueTypeFontFeatures fontFeatures) {
        // Indic and Arabic text is shaped with the GSUB table; elsewhere a letter and a mark
        // become their precomposed letter when the font has it.
        GlyphBuffer shaped = shape(codePoints);
        if (shaped != null) {
            return shaped.getGlyphs();
        }
        codePoints = Composition.compose(codePoints, this::hasGlyph);
        int[] toReturn = new int[codePoints.length];

        for (int i = 0; i < codePoints.length; i++)
        {
            toReturn[i] = convertCodePointToGlyphIndex(codePoints[i], fontFeatures);
        }

        if (fontFeatures != null) {
            if (fontFeatures.getEnableStandardLigatures()) {
                if (gsubTable != null) {
                    // The ligature call receives a copy; its result replaces toReturn only when
                    // the length changed.
                    int[] copy = new int[toReturn.length];
                    for (int i = 0; i < toReturn.length; i++) {
                        copy[i] = toReturn[i];
                    }
                    int[] ligatureSubstitutedGlyphs = gsubTable.applyStandardLigatures(copy);
                    if (ligatureSubstitutedGlyphs.length != toReturn.length) {
                        toReturn = new int[ligatureSubstitutedGlyphs.length];
                        for (int i = 0; i < toReturn.length; i++) {
                            toReturn[i] = ligatureSubstitutedGlyphs[i];
                        }
                    }
                }
            }
        }

        return toReturn;
    }

    public int convertCodePointsToVariationGlyphIndex(int codePoint, int variationCodePoint) {throw new PDFNotImplementedException();}

    public void updateSubsetGlyphs(int[] glyphIndicies) {
        // Each glyph is mapped to an asterisk
        for (int i = 0; i < glyphIndicies.length; i++)
        {
            // Replaces any code points recorded earlier for the glyph.
            glyphCodePoints.put(glyphIndicies[i],new int[]{0x2A});
        }
    }

    public void updateSubsetGlyphs(String text, PDFTrueTypeFontFeatures fontFeatures) {
        // Composes first so each recorded code point belongs to a glyph that
        // convertCodePointToGlyphIndex actually returns for it.
        int[] textInCodePoints = Composition.compose(CodePointUtils.toCodePoints(text), this::hasGlyph);
        for (int i = 0; i < textInCodePoints.length; i++)
        {
            int glyphIndex = convertCodePointToGlyphIndex(textInCodePoints[i], fontFeatures);
            if (glyphIndex >= 0) {
                int[] codePoints = null;
                // For codes 0x80 to 0x9F that WinAnsi decodes, the decoded character is stored
                // instead of the raw value, so the ToUnicode map carries that character.
                if (textInCodePoints[i] >= 0x80 && textInCodePoints[i] < 0xA0 && PdfDocEncodings.WIN_ANSI.decode(textInCodePoints[i]).length > 0) {
                    codePoints = new int[] {PdfDocEncodings.WIN_ANSI.decode(textInCodePoints[i])[0]};
                }
                else {
                    codePoints = new int[] {textInCodePoints[i]};
                }

                glyphCodePoints.put(glyphIndex,codePoints);
            }
        }
        // shaped glyphs (conjuncts, ligatures) show the characters they were formed of
        GlyphBuffer shaped = shape(textInCodePoints);
        // Without shaping, ligatures are formed here on a buffer built without features. Null
        // features skip the ligature step in convertCodePointsToGlyphIDs, so each glyph lines up
        // with the code point at the same index, which the setChars loop relies on.
        if (shaped == null && gsubTable != null && fontFeatures != null && fontFeatures.getEnableStandardLigatures()) {
            shaped = new GlyphBuffer(convertCodePointsToGlyphIDs(textInCodePoints, null));
            for (int i = 0; i < shaped.getLength(); i++) {
                shaped.getInfos()[i].setChars(new int[] {textInCodePoints[i]});
            }
            // The loop below reads this buffer after the call, so each ligature glyph is recorded
            // with the characters its GlyphInfo holds.
            gsubTable.applyStandardLigatures(shaped);
        }
        // Runs after the per-character pass so a conjunct or ligature glyph records all the
        // characters it was formed from, replacing any single code point stored above.
        for (int i = 0; shaped != null && i < shaped.getLength(); i++) {
            GlyphInfo info = shaped.getInfos()[i];
            if (info.getGlyph() >= 0 && info.getChars().length > 0) {
                glyphCodePoints.put(info.getGlyph(), info.getChars());
            }
        }
    }

    /** Shapes Indic text, or else Arabic text; null for other text. */
    private GlyphBuffer shape(int[] codePoints) {
        // Indic shaping is tried first; Arabic shaping is reached only when it returns null.
        GlyphBuffer shaped = IndicShaping.shape(this, codePoints);
        return shaped != null ? shaped : ArabicShaping.shape(this, codePoints);
    }

    /**
     * Stores the caller's array itself as the glyph's code points, replacing any earlier entry.
     */
    public void mapGlyphIndexToCodePoints(int glyphIndex, int[] codePoints) { glyphCodePoints.put(glyphIndex, codePoints);}

    public PDFBlockStream getFontSubset(PDFBlockStream docStream) {
        // The subsetter gets the glyph map itself, so glyphs recorded after this call are not in
        // the returned subset.
        OtfFontSubsetter fontSubsetter = new OtfFontSubsetter(this, glyphCodePoints);
        fontSubsetter.setAllowFontSubsetting(allowFontSubsetting);
        PDFBlockStream toReturn = fontSubsetter.createSubset();

        if(fontSubsetter.getAdditionalData() != null){
            // Extra data produced by the subsetter is written straight into the document stream
            // before the subset is returned.
            fontSubsetter.getAdditionalData().writeTo(docStream);
        }

        // Taking the subsetter's decision back means later calls pass on whatever the subsetter
        // settled on.
        allowFontSubsetting = fontSubsetter.getAllowFontSubsetting();
        return toReturn;
    }

    /**
     * Built from the same glyph map as the subset, so both agree on which glyphs carry text.
     */
    public PDFCosStream getToUnicodeCMap() { return PDFFont.getToUnicodeCMap(glyphCodePoints);}

    public PDFCosDictionaryContainer createFontDictionary(boolean embedFont, boolean compositeFont) {
        String labelPrefix;

        if (!embedFont)
        {
            labelPrefix = "/";
        }
        else {
            labelPrefix = getSubsetLabel();
        }

        String friendlyName = "Unknown";
        OtfNameTable nameTable = getFontTable(0x6E616D65) instanceof OtfNameTable  ? (OtfNameTable)getFontTable(0x6E616D65) : null;
        if (nameTable != null) {
            friendlyName = nameTable.getFontName();
        }

        PDFCosDictionaryContainer fontDictionary = null;

        if (!compositeFont) {
            fontDictionary = createTrueTypeFontDictionary(labelPrefix, friendlyName);
        }
        else {
            fontDictionary = createType0FontDictionary(labelPrefix, friendlyName);
        }

        // These flags are set only after the dictionary is built, so if building throws they keep
        // their previous values.
        embedFontData = embedFont;
        this.compositeFont = compositeFont;
        return fontDictionary;
    }

    public String getSubsetLabel() {
        // Six random uppercase letters followed by '+'
        Random rnd = new Random(LocalDateTime.now().getNano() + hashCode());
        int char1 = rnd.nextInt(26) + 65;
        int char2 = rnd.nextInt(26) + 65;
        int char3 = rnd.nextInt(26) + 65;
        int char4 = rnd.nextInt(26) + 65;
        int char5 = rnd.nextInt(26) + 65;
        int char6 = rnd.nextInt(26) + 65;
        return String.format("/%c%c%c%c%c%c+", (char)char1, (char)char2, (char)char3, (char)char4, (char)char5, (char)char6);
    }

    public void loadWinAnsiGlyphWidths() {
        // Fresh features are used, so widths come from the plain cmap lookup plus whatever
        // substitutions its default settings enable.
        PDFTrueTypeFontFeatures fontFeatures = new PDFTrueTypeFontFeatures();
        winAnsiGlyphWidths = new double[256];

        for (int i = 0; i < 256; i++) {
            int glyphIndex = convertCharToGlyphIndex((char)i, fontFeatures);
            if (glyphIndex != -1) {
                // Uses the hmtx widths array through getGlyphWidth, not the advance widths.
                winAnsiGlyphWidths[i] = getGlyphWidth(glyphIndex);
            }
            else {
                // Fall back to the width of the space glyph
                int spaceGlyphIndex = convertCharToGlyphIndex(' ', fontFeatures);
                if (spaceGlyphIndex != -1)
                    winAnsiGlyphWidths[i] = getGlyphWidth(spaceGlyphIndex);
                else
                    winAnsiGlyphWidths[i] = 0;
            }
        }
    }

    private PDFCosDictionaryContainer createTrueTypeFontDictionary(String labelPrefix, String friendlyName)
    {
        // These are design units; each is scaled to the 1000-unit PDF glyph space by multiplying
        // by 1000 and dividing by units per em.
        short capHeight;
        short sTypoAscender;
        short sTypoDescender;
        short typoLeading = 0;

        if (os2Table != null)
        {
            capHeight = os2Table.getCapHeight();
            sTypoAscender = os2Table.getSTypoAscender();
            sTypoDescender = os2Table.getSTypoDescender();
            typoLeading = os2Table.getTypoLeading();
        }
        else
        {
            // Without an OS/2 table the hhea ascender serves as both cap height and ascent, and
            // the leading stays 0.
            capHeight = hheaTable.getAscender();
            sTypoAscender = hheaTable.getAscender();
            sTypoDescender = hheaTable.getDescender();
        }

        PDFCosDictionaryContainer fontDescriptor = new PDFCosDictionaryContainer();
        fontDescriptor.put(PDFCosNames.Type,PDFCosNames.FontDescriptor);
        fontDescriptor.put(PDFCosNames.FontName,new PDFCosName(labelPrefix + friendlyName));
        // With 2048 units per em, a cap height of 1434 gives (int)(1434000 / 2048.0) = (int)
        // 700.19 = 700.
        fontDescriptor.put(PDFCosNames.CapHeight,new PDFCosNumber((int)((double)(capHeight * 1000) / headTable.getUnitsPerEm())));
        int ascent = (int)((double)(sTypoAscender * 1000) / headTable.getUnitsPerEm());

        // A zero typographic ascender falls back to the scaled cap height.
        if (ascent == 0)
        {
            ascent = (int)((double)(capHeight * 1000) / headTable.getUnitsPerEm());
        }

        fontDescriptor.put(PDFCosNames.Ascent,new PDFCosNumber(ascent));
        fontDescriptor.put(PDFCosNames.Descent,new PDFCosNumber((int)((double)(sTypoDescender * 1000) / headTable.getUnitsPerEm())));
        fontDescriptor.put(PDFCosNames.Leading,new PDFCosNumber((int)((double)(typoLeading * 1000) / headTable.getUnitsPerEm())));
        // StemV is always 80; it is not measured from the font.
        fontDescriptor.put(PDFCosNames.StemV, new PDFCosNumber(80.0));

        if (postTable != null)
        {
            fontDescriptor.put(PDFCosNames.ItalicAngle, new PDFCosNumber(postTable.getItalicAngle()));
        }
        else
        {
            fontDescriptor.put(PDFCosNames.ItalicAngle, new PDFCosNumber(0.0));
        }

        // The head table's bounding box is scaled like the metrics but kept as doubles, so
        // fractions survive.
        double[] bbox = new double[] {
                ((double)headTable.getXMin()) * 1000.0 / headTable.getUnitsPerEm(),
                ((double)headTable.getYMin()) * 1000.0 / headTable.getUnitsPerEm(),
                ((double)headTable.getXMax()) * 1000.0 / headTable.getUnitsPerEm(),
                ((double)headTable.getYMax()) * 1000.0 / headTable.getUnitsPerEm()
        };

        fontDescriptor.put(PDFCosNames.FontBBox, new PDFCosArray(bbox));
        fontDescriptor.put(PDFCosNames.Flags,new PDFCosNumber(getFlags()));
        // The descriptor carries the shared marker while the font dictionary below carries a
        // delegate holding this font.
        fontDescriptor.put(PDFCustomCosNames.TrueTypeParser, TrueTypeParserMarker.INSTANCE);

        PDFCosDictionaryContainer fontDict = new PDFCosDictionaryContainer();

        fontDict.put(PDFCosNames.Type, PDFCosNames.Font);
        fontDict.put(PDFCosNames.Subtype, PDFCosNames.TrueType);
        fontDict.put(PDFCosNames.BaseFont, new PDFCosName(labelPrefix + friendlyName));
        fontDict.put(PDFCosNames.Name, new PDFCosName(labelPrefix + friendlyName));
        // WinAnsiEncoding with FirstChar 0 and LastChar 255 matches the 256 entries of
        // winAnsiGlyphWidths.
        fontDict.put(PDFCosNames.Encoding, PDFCosNames.WinAnsiEncoding);
        fontDict.put(PDFCosNames.FirstChar, new PDFCosNumber(0.0));
        fontDict.put(PDFCosNames.LastChar, new PDFCosNumber(255.0));

        PDFCosArray widthsCosArray = new PDFCosArray(winAnsiGlyphWidths);
        fontDict.put(PDFCosNames.Widths, widthsCosArray);
        fontDict.put(PDFCosNames.FontDescriptor, fontDescriptor);

        fontDict.put(PDFCustomCosNames.TrueTypeParser, new OtfFontCosDelegate(this));
        return fontDict;
    }

    /**
     * Builds the same descriptor as the simple form, wrapped in a CIDFontType2 descendant under a
     * Type0 font. With Identity-H encoding and an Identity CIDToGIDMap, each two-byte code in
     * content is used directly as a glyph id.
     */
    private PDFCosDictionaryContainer createType0FontDictionary(String labelPrefix, String friendlyName)
    {
        short capHeight;
        short sTypoAscender;
        short sTypoDescender;
        short typoLeading = 0;

        if (os2Table != null)
        {
            capHeight = os2Table.getCapHeight();
            sTypoAscender = os2Table.getSTypoAscender();
            sTypoDescender = os2Table.getSTypoDescender();
            typoLeading = os2Table.getTypoLeading();
        }
        else
        {
            capHeight = hheaTable.getAscender();
            sTypoAscender = hheaTable.getAscender();
            sTypoDescender = hheaTable.getDescender();
        }

        PDFCosDictionaryContainer fontDescriptor = new PDFCosDictionaryContainer();
        fontDescriptor.put(PDFCosNames.Type,PDFCosNames.FontDescriptor);
        fontDescriptor.put(PDFCosNames.FontName,new PDFCosName(labelPrefix + friendlyName));
        fontDescriptor.put(PDFCosNames.CapHeight,new PDFCosNumber((int)((double)(capHeight * 1000) / headTable.getUnitsPerEm())));
        int ascent = (int)((double)(sTypoAscender * 1000) / headTable.getUnitsPerEm());

        if (ascent == 0)
        {
            ascent = (int)((double)(capHeight * 1000) / headTable.getUnitsPerEm());
        }

        fontDescriptor.put(PDFCosNames.Ascent,new PDFCosNumber(ascent));
        fontDescriptor.put(PDFCosNames.Descent,new PDFCosNumber((int)((double)(sTypoDescender * 1000) / headTable.getUnitsPerEm())));
        fontDescriptor.put(PDFCosNames.Leading,new PDFCosNumber((int)((double)(typoLeading * 1000) / headTable.getUnitsPerEm())));
        fontDescriptor.put(PDFCosNames.StemV, new PDFCosNumber(80.0));

        if (postTable != null)
        {
            fontDescriptor.put(PDFCosNames.ItalicAngle, new PDFCosNumber(postTable.getItalicAngle()));
        }
        else
        {
            fontDescriptor.put(PDFCosNames.ItalicAngle, new PDFCosNumber(0.0));
        }

        double[] bbox = new double[] {
                ((double)headTable.getXMin()) * 1000.0 / headTable.getUnitsPerEm(),
                ((double)headTable.getYMin()) * 1000.0 / headTable.getUnitsPerEm(),
                ((double)headTable.getXMax()) * 1000.0 / headTable.getUnitsPerEm(),
                ((double)headTable.getYMax()) * 1000.0 / headTable.getUnitsPerEm()
        };

        fontDescriptor.put(PDFCosNames.FontBBox, new PDFCosArray(bbox));
        fontDescriptor.put(PDFCosNames.Flags,new PDFCosNumber(getFlags()));
        fontDescriptor.put(PDFCustomCosNames.TrueTypeParser, TrueTypeParserMarker.INSTANCE);

        // Adobe-Identity-0 is the system info used with identity CID mapping.
        PDFCosDictionary cidSystemInfo = new PDFCosDictionary();
        cidSystemInfo.put(PDFCosNames.Registry, new PDFCosString("Adobe"));
        cidSystemInfo.put(PDFCosNames.Ordering, new PDFCosString("Identity"));
        cidSystemInfo.put(PDFCosNames.Supplement, new PDFCosNumber(0.0));

        PDFCosDictionaryContainer cidFontDictionary = new PDFCosDictionaryContainer();
        cidFontDictionary.put(PDFCosNames.Type,PDFCosNames.Font);
        cidFontDictionary.put(PDFCosNames.Subtype,PDFCosNames.CIDFontType2);
        cidFontDictionary.put(PDFCosNames.BaseFont,new PDFCosName(labelPrefix + friendlyName));
        cidFontDictionary.put(PDFCosNames.CIDToGIDMap,PDFCosNames.Identity);
        cidFontDictionary.put(PDFCosNames.CIDSystemInfo, cidSystemInfo);
        cidFontDictionary.put(PDFCosNames.FontDescriptor,fontDescriptor);

        // W starts as an empty array, so no per-glyph widths are stored in it here.
        cidFontDictionary.put(PDFCosNames.W, new PDFCosArray());
        cidFontDictionary.put(PDFCustomCosNames.TrueTypeParser, new OtfFontCosDelegate(this));

        PDFCosDictionaryContainer fontDict = new PDFCosDictionaryContainer();
        fontDict.put(PDFCosNames.Type, PDFCosNames.Font);
        fontDict.put(PDFCosNames.Subtype, PDFCosNames.Type0);
        fontDict.put(PDFCosNames.BaseFont, new PDFCosName(labelPrefix + friendlyName));
        fontDict.put(PDFCosNames.Encoding, PDFCosNames.IdentityH);

        PDFCosArray descendantFonts = new PDFCosArray();
        descendantFonts.add(cidFontDictionary);

        fontDict.put(PDFCosNames.DescendantFonts, descendantFonts);
        // The delegate is put on both the descendant and the Type0 dictionary, each a separate
        // instance wrapping this font.
        fontDict.put(PDFCustomCosNames.TrueTypeParser, new OtfFontCosDelegate(this));

        return fontDict;
    }

    public int getFlags() {
        // Builds the PDF font descriptor flags: 1 FixedPitch, 4 Symbolic, 32 Nonsymbolic, 64
        // Italic, 262144 ForceBold; a proportional, non-symbolic, bold italic font gives 32 | 64 |
        // 262144 = 262240.
        int flags = 0;

        // FixedPitch flag
        if (postTable != null && postTable.getIsFixedPitch() != 0) {
            flags = flags | 1;
        }


        // If there is a (3,0) cmap table, then we have a symbolic font, else non-symbolic
        boolean symbolic =  cmapTable != null && cmapTable.findEncodingRecord(3,0) != null;
        if (symbolic) {
            flags = flags | 4;
        }
        else {
            flags = flags | 32;
        }
        
        // Italic flag
        if ((headTable.getMacStyle() & 2) != 0) {
            flags = flags | 64;
        }

        // ForceBold flag
        if ((headTable.getMacStyle() & 1) != 0) {
            flags = flags | 262144;
        }

        return flags;
    }
}
