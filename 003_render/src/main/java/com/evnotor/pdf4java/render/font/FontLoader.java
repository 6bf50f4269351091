/*
 * Builds a renderable FontResource from a PDF font dictionary, with separate entry points for
 * simple fonts, Type 0 composite fonts and Type 3 fonts. Each path fills one FontResource step by
 * step. First come descriptor metrics. Then a font program is chosen from forced substitutions,
 * the embedded font file, ordinary substitutions, built-in standard fonts or a Courier New
 * fallback. Then come the encoding and code-to-glyph table, and last the glyph widths. Encoding
 * and width building must run after a program is set, since both read from it. Substituted
 * programs are cached in the substitution object's parsed mappings, so later fonts with the same
 * key reuse one loaded program.
 */
package com.evnotor.pdf4java.render.font;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.encodings.PDFCmapFactory;
import com.evnotor.pdf4java.core.encodings.PDFFontEncoding;
import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;
import com.evnotor.pdf4java.core.encodings.internal.PDFAdobeGlyphList;
import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.io.internal.PDFStream;
import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfCmapEncodingRecordTable;
import com.evnotor.pdf4java.render.PDFFontSubstitution;
import com.evnotor.pdf4java.render.contentstream.Watermark;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Every method is static and works on the dictionaries and FontResource passed in; the only state
 * kept across calls is the parsed-mapping cache inside the PDFFontSubstitution argument.
 */
public class FontLoader {

    /**
     * Loads a single-byte font and returns null when no font program could be obtained, so callers
     * must handle a null result.
     */
    public static FontResource loadFont(PDFCosDictionary fontDictionary, PDFFontSubstitution fontSubstitution) {
        String baseFont = fontDictionary.getAsString(PDFCosNames.BaseFont, "");
        String subtype = fontDictionary.getAsString(PDFCosNames.Subtype, "");

        // True when Encoding is a name or absent; it only matters on the no-descriptor path below,
        // where it is passed to the program factory as the force-symbolic argument.
        boolean forceSymbolicEncoding = fontDictionary.getAsCosDictionary(PDFCosNames.Encoding, null) == null;

        FontResource fontResource = new FontResource();

        PDFCosDictionary fdDictionary = fontDictionary.getAsCosDictionary(PDFCosNames.FontDescriptor, null);
        // With a descriptor, metrics and the program choice come from initFontDescriptor; without
        // one the font is built from the BaseFont name alone, and a BaseFont of /ZapfDingbats is
        // always forced symbolic.
        if (fdDictionary != null) {
            initFontDescriptor(fontResource, fdDictionary, baseFont, subtype, false, fontSubstitution);
        } else {
            if (baseFont.equals("/ZapfDingbats") ) forceSymbolicEncoding = true;
            useFallbackFont(fontResource, baseFont, false, forceSymbolicEncoding);
        }
        // buildEncoding dereferences the program unconditionally, so a font without one must stop
        // here.
        if(fontResource.getFont().getProgram() == null) {
            return null;
        }
        buildEncoding(fontResource, fontDictionary);
        loadWidths(fontResource, fontDictionary);

        return fontResource;
    }


    /***
     * Creates the font resource of a Type 0 font from its descendant CIDFont.
     * @param fontDictionary Type 0 Font COS Resource Dictionary of the PDF
     * @param fontSubstitution Mappings for Fonts
     * @param pdfCmapFactory The PDF Character Mapping Factory
     * @return A Font Resource of type 0 Font, or null if there is no usable descendant font
     */
    public static FontResource loadType0Font(PDFCosDictionary fontDictionary, PDFFontSubstitution fontSubstitution, PDFCmapFactory pdfCmapFactory) {

        // Only the first DescendantFonts entry is used; a missing, empty or non-dictionary entry,
        // or a descendant whose Subtype is neither /CIDFontType0 nor /CIDFontType2, yields null.
        PDFCosArray descendantsArray = fontDictionary.getAsCosArray(PDFCosNames.DescendantFonts, null);
        if (descendantsArray == null || descendantsArray.length() == 0) return null; // One Descendant font dictionary is expected

        PDFCosDictionary descendantFontDictionary = descendantsArray.getAsCosDictionary(0, null);
        if (descendantFontDictionary == null) return null;

        String descendantSubtype = descendantFontDictionary.getAsString(PDFCosNames.Subtype, "");
        if (!(descendantSubtype.equals("/CIDFontType0") || descendantSubtype.equals("/CIDFontType2"))) {
            return null;
        }

        // Encoding is read from the Type 0 dictionary, not the descendant, and may be a CMap name
        // or a CMap stream; loadCidFont handles both.
        PDFCosObject encoding = fontDictionary.get(PDFCosNames.Encoding);
        PDFCosStream toUnicode = fontDictionary.getAsCosStream(PDFCosNames.ToUnicode, null);
        String wrapperFontBaseFont = fontDictionary.getAsString(PDFCosNames.BaseFont, "");

        // Override the basefont from the descendant font dictionary with the type0 font's basefont value
        if (!wrapperFontBaseFont.equals(descendantFontDictionary.getAsString(PDFCosNames.BaseFont, ""))) {
            // Modifies the passed descendant dictionary in place, so anything else holding it sees
            // the new BaseFont, and the substitution lookups in initFontDescriptor key on the
            // wrapper's name; e.g. wrapper /ABCDEF+Foo with descendant /Foo turns the descendant
            // into /ABCDEF+Foo.
            descendantFontDictionary.put(PDFCosNames.BaseFont, new PDFCosName(wrapperFontBaseFont));
        }

        return loadCidFont( descendantFontDictionary, encoding, toUnicode, fontSubstitution, pdfCmapFactory );
    }

    /**
     * Copies descriptor metrics into the resource and chooses the program. With isCid set, the
     * standard-font shortcut and the final Courier New fallback are skipped, so a CID font's
     * program may stay null for the caller to check.
     */
    private static void initFontDescriptor(FontResource fontResource, PDFCosDictionary fontDescriptor, String baseFont, String subtype, boolean isCid, PDFFontSubstitution fontSubstitution) {
        String fontName = baseFont;
        // FontName is only consulted when the font dictionary had no BaseFont; the substitution
        // keys below still use the original baseFont, which may then be empty.
        if (fontName.isEmpty()) {
            fontName = fontDescriptor.getAsString(PDFCosNames.FontName, "");
        }

        // Missing entries read as 0; the Flags value 4 is the symbolic bit that buildEncoding
        // tests.
        fontResource.setFlags((int) fontDescriptor.getAsNumber(PDFCosNames.Flags, 0));
        fontResource.setItalicAngle(fontDescriptor.getAsNumber(PDFCosNames.ItalicAngle, 0));
        fontResource.setAscent(fontDescriptor.getAsNumber(PDFCosNames.Ascent, 0));
        fontResource.setDescent(fontDescriptor.getAsNumber(PDFCosNames.Descent, 0));
        fontResource.setCapHeight(fontDescriptor.getAsNumber(PDFCosNames.CapHeight, 0));
        fontResource.setXHeight(fontDescriptor.getAsNumber(PDFCosNames.XHeight, 0));
        fontResource.setMissingWidth(fontDescriptor.getAsNumber(PDFCosNames.MissingWidth, 0));

        PDFCosStream fs1 = fontDescriptor.getAsCosStream(PDFCosNames.FontFile, null);
        PDFCosStream fs2 = fontDescriptor.getAsCosStream(PDFCosNames.FontFile2, null);
        PDFCosStream fs3 = fontDescriptor.getAsCosStream(PDFCosNames.FontFile3, null);

        // When several font files are present, FontFile beats FontFile2, which beats FontFile3;
        // the embedded flag set next is overridden whenever a substitution replaces the program.
        PDFCosStream fontFile = null;
        if (fs1 != null) {
            fontFile = fs1;
        } else if (fs2 != null) {
            fontFile = fs2;
        } else if (fs3 != null) {
            fontFile = fs3;
        }

        fontResource.setEmbedded(fontFile != null);

        // Font Substitutions
        if (fontSubstitution != null && fontSubstitution.getMappings().containsKey("/Default;forcesubstitution")) {
            // If "Default" is available and "forcesubstitution" is set, then directly try loading from fontSubstitution.getMappings()
            if (!fontSubstitution.getParsedFontMappings().containsKey("/Default;forcesubstitution")) {
                // Priority is forced default substitution, forced per-font substitution, embedded
                // file, per-font substitution, default substitution, then built-in fonts. The
                // first time a key is used, its program is loaded into this resource and the
                // resource itself is cached under the key; later fonts copy the cached program, so
                // each mapped stream is parsed once per key.
                loadFontFromStream(fontResource, fontName, subtype, (Stream) fontSubstitution.getMappings().get("/Default;forcesubstitution"), false, isCid);
                fontSubstitution.getParsedFontMappings().put("/Default;forcesubstitution", fontResource);
            }
            // The cached value is the FontResource stored just above, so the cast matches what
            // this method puts in the map.
            fontResource.setFont(((FontResource) fontSubstitution.getParsedFontMappings().get("/Default;forcesubstitution")).getFont());
            fontResource.setEmbedded(false);
        } else if (fontSubstitution != null && fontSubstitution.getMappings().containsKey(baseFont + ";forcesubstitution")) {
            if (!fontSubstitution.getParsedFontMappings().containsKey(baseFont + ";forcesubstitution")) {
                loadFontFromStream(fontResource, fontName, subtype, (Stream) fontSubstitution.getMappings().get(baseFont + ";forcesubstitution"), false, isCid);
                fontSubstitution.getParsedFontMappings().put(baseFont + ";forcesubstitution", fontResource);
            }
            fontResource.setFont(((FontResource) fontSubstitution.getParsedFontMappings().get(baseFont + ";forcesubstitution")).getFont());
            fontResource.setEmbedded(false);
        } else if (fontFile != null) {
            // An embedded program keeps embedded true, as set by loadFontFromStream.
            loadEmbeddedStream(fontResource, fontName, subtype, fontFile, isCid);
        } else if (fontSubstitution != null && fontSubstitution.getMappings().containsKey(baseFont)) {
            if (!fontSubstitution.getParsedFontMappings().containsKey(baseFont)) {
                loadFontFromStream(fontResource, fontName, subtype, (Stream) fontSubstitution.getMappings().get(baseFont), false, isCid);
                fontSubstitution.getParsedFontMappings().put(baseFont, fontResource);
            }
            fontResource.setFont(((FontResource) fontSubstitution.getParsedFontMappings().get(baseFont)).getFont());
            fontResource.setEmbedded(false);
        } else if (fontSubstitution != null && fontSubstitution.getMappings().containsKey("/Default")) {
            if (!fontSubstitution.getParsedFontMappings().containsKey("/Default")) {
                loadFontFromStream(fontResource, fontName, subtype, (Stream) fontSubstitution.getMappings().get("/Default"), false, isCid);
                fontSubstitution.getParsedFontMappings().put("/Default", fontResource);
            }
            fontResource.setFont(((FontResource) fontSubstitution.getParsedFontMappings().get("/Default")).getFont());
            fontResource.setEmbedded(false);
        }
        else if (!isCid && StandardFont.isStandardFont(fontName) && !subtype.equals("/TrueType")) {

            // A non-CID font whose name is a standard font and whose Subtype is not /TrueType is
            // built by name through the fallback path; every other case, CID fonts included, goes
            // to useStandardFont with the dictionary subtype.
            useFallbackFont(fontResource, baseFont, true, false);
        } else {
            useStandardFont(fontResource, baseFont, subtype, true, isCid);

        }

        // fall back to Courier New if no font program could be loaded
        if ((fontResource.getFont() == null || fontResource.getFont().getProgram() == null) && !isCid)
            useFallbackFont(fontResource, "/CourierNew", false, false);
    }

    /**
     * Builds a program from the name alone, with no stream and an empty subtype; the embedded flag
     * is then taken from whatever program the factory returned.
     */
    private static void useFallbackFont(FontResource fontResource, String baseFont, boolean optional, boolean forceSymbolic) {
        fontResource.setEmbedded(false);
        fontResource.setFont(FontProgramFactory.createFont(null, "", baseFont, 0, true, false, forceSymbolic));
        if (fontResource.getFont().getProgram() != null) {
            fontResource.setEmbedded(fontResource.getFont().getProgram().isEmbedded());
            // Symbol and ZapfDingbats are symbolic: without an Encoding their codes follow their own.
            String name = fontResource.getFont().getProgram().getFontName();
            if (name.equals("Symbol") || name.equals("ZapfDingbats")) {
                // OR-ing in 4 sets the symbolic bit while keeping any flags already copied from a
                // descriptor, so buildEncoding treats the font as symbolic.
                fontResource.setFlags(fontResource.getFlags() | 4);
            }
        }
    }

    /**
     * Unlike useFallbackFont, passes the dictionary subtype and isCid to the factory and leaves
     * embedded false whatever program results.
     */
    private static void useStandardFont(FontResource fontResource, String baseFont, String subtype, boolean optional, boolean isCid) {
        // load standard font
        fontResource.setEmbedded(false);
        fontResource.setFont(FontProgramFactory.createFont(null, subtype, baseFont, 0, true, isCid, false));
    }

    /**
     * A Subtype on the font file stream itself overrides the dictionary's subtype, which is used
     * only when the stream has none; the stream is decoded before parsing.
     */
    private static boolean loadEmbeddedStream(FontResource fontResource, String baseFont, String subtype, PDFCosStream fontStream, boolean isCid) {
        String cosSubtype = fontStream.getAsString(PDFCosNames.Subtype, subtype);
        return loadFontFromStream(fontResource, baseFont, cosSubtype, fontStream.getDecodedStream(), true, isCid);

    }

    /**
     * Saves and restores the stream position around parsing so the same stream object starts at
     * the same offset the next time it is read. Returns true whenever a font object was created,
     * even if its program is null.
     */
    private static boolean loadFontFromStream(FontResource fontResource, String baseFont, String subtype, Stream fontStream, boolean embeddedFont, boolean isCid) {
        long streamOffset = fontStream.getPosition();

        fontResource.setEmbedded(embeddedFont);
        fontResource.setFont(FontProgramFactory.createFont(fontStream, subtype, baseFont, 0, true, isCid, false));
        fontStream.setPosition(streamOffset);

        return (fontResource.getFont() != null);
    }

    /**
     * Selects the cmap subtable, builds the 256-entry code-to-glyph-name encoding and the
     * code-to-glyph-id table, and installs a one-byte identity encoding CMap; shared by simple
     * fonts and Type 3 fonts.
     */
    private static void buildEncoding(FontResource fontResource, PDFCosDictionary fontDict) {
        // select suitable cmap table
        FontProgram fp = fontResource.getFont().getProgram();
        boolean ff3_dict_or_effective_symbol = (fontResource.getFlags() & 4) == 4; // symbolic flag of the font descriptor
        // The first subtable is the default. In the loop, later matching subtables replace earlier
        // ones, so the last match in table order wins. For Type 1 programs platform 7 or (3,1)
        // qualify. For TrueType programs (1,0), (3,1), or (3,0) qualify, the last only when the
        // font is symbolic.
        OtfCmapEncodingRecordTable encTable = null;
        if (fp.getCmapTables() != null && fp.getCmapTables().length > 0) {
            encTable = fp.getCmapTables()[0];
        }
        FontType type = fp.getFontType();

        if (fp.getCmapTables() != null) {
            for (int i = 0; i < fp.getCmapTables().length; i++) {
                OtfCmapEncodingRecordTable t = fp.getCmapTables()[i];
                if (type == FontType.TYPE1) {
                    if (t.getPlatformID() == 7) {
                        encTable = t;
                    } else if (t.getPlatformID() == 3 && t.getEncodingID() == 1) {
                        encTable = t;
                    }
                } else if (type == FontType.TRUETYPE) {
                    if (t.getPlatformID() == 1 && t.getEncodingID() == 0) {
                        encTable = t;
                    } else if (t.getPlatformID() == 3 && t.getEncodingID() == 1) {
                        encTable = t;
                    } else if (ff3_dict_or_effective_symbol && t.getPlatformID() == 3 && t.getEncodingID() == 0) {
                        encTable = t;
                    }
                }
            }
        }

        // The program's cmap is replaced only when it has at least one subtable.
        if (encTable != null) {
            fp.setCmapTable(encTable);
        }

        // create code to glyph name mapping

        String[] unicoding = new String[256];
        // Both tables cover single-byte codes 0..255; names start null and glyph ids start at 0
        // until filled below.
        int[] codeToGid = new int[256];

        // A named Encoding replaces the whole table with that named base encoding; this form
        // carries no Differences.
        PDFCosName enc = fontDict.getAsCosName(PDFCosNames.Encoding, null);
        if (enc != null) {
            String unicod = enc.getValue();
            unicoding = EncodingTables.getEncoding(unicod);
        } else {
            PDFCosDictionary encoding = fontDict.getAsCosDictionary(PDFCosNames.Encoding, null);
            if (encoding != null) {
                PDFCosName baseEncoding = encoding.getAsCosName(PDFCosNames.BaseEncoding, null);
                if (baseEncoding != null) {
                    String unicod = baseEncoding.getValue();
                    unicoding = EncodingTables.getEncoding(unicod);
                } else if (!fontResource.isEmbedded() && !ff3_dict_or_effective_symbol) {
                    unicoding = EncodingTables.getEncoding("/StandardEncoding");
                }
                // differences
                PDFCosArray diffs = encoding.getAsCosArray(PDFCosNames.Differences, null);
                // A number sets the current code, and each following name fills that code and
                // advances it; e.g. [32 /space /a 65 /A] gives 32 space, 33 a, 65 A. The leading
                // slash is stripped, and a bare "/" or a code outside 0..255 is skipped without
                // advancing.
                if (diffs != null) {
                    int cur = 0;
                    for (int inum = 0; inum < diffs.length(); inum++) {
                        PDFCosNumber num = diffs.getAsCosNumber(inum, null);
                        if (num != null) {
                            cur = (int) num.getValue();
                        }
                        PDFCosName name = diffs.getAsCosName(inum, null);
                        if (name != null) {
                            if (cur >= 0 && cur < unicoding.length) {
                                String str1 = name.getValue();
                                if (str1.length() > 1) {
                                    unicoding[cur++] = str1.substring(1);
                                }
                            }
                        }
                    }

                }
            } else { // font dict has no encoding entry
                // With no Encoding entry, an embedded Type 1 program supplies the encoding built
                // into the program itself.
                if (fontResource.isEmbedded() && fontResource.getFont().getProgram().getFontType() == FontType.TYPE1) {
                    unicoding = ((BuiltinEncodingFont) (fontResource.getFont().getProgram())).getBuiltinEncoding();
                } else if (!fontResource.isEmbedded() && !ff3_dict_or_effective_symbol) {
                    unicoding = EncodingTables.getEncoding("/StandardEncoding");
                } else if (Objects.equals(fontResource.getFont().getProgram().getFontName(), "Symbol")) {
                    unicoding = EncodingTables.getEncoding("/Symbol");
                } else if (Objects.equals(fontResource.getFont().getProgram().getFontName(), "ZapfDingbats")) {
                    unicoding = EncodingTables.getEncoding("/ZapfDingbats");
                }
            }
        }

        // Set here and set again at the end, after codes that have a glyph but no name receive a
        // name.
        fp.setEncoding(unicoding);

        // map code to gid
        for (int c = 0; c < 256; c++) {
            // Starting table from the program's own lookup of each raw code; the branches below
            // overwrite entries for codes that have a glyph name.
            codeToGid[c] = fp.getGlyphId(c);
        }

        // font type as declared by the font dictionary
        switch (fontDict.getAsString(PDFCosNames.Subtype, "")) {
            // The dictionary's Subtype, not only the program, picks the lookup strategy. A /Type1
            // dictionary backed by an OpenType program uses its outline type, and one backed by a
            // TrueType program uses TRUETYPE. A /TrueType dictionary backed by a standard or Type
            // 1 program uses name lookup. Other subtypes, such as /Type3, keep the program's own
            // type.
            case "/Type1":
            case "/MMType1":
                type = FontType.TYPE1;
                if (fp instanceof OpenTypeFont) {
                    type = ((OpenTypeFont) fp).getOutlineType();
                }
                if (fp instanceof TrueTypeFont) {
                    type = FontType.TRUETYPE;
                }
                break;
            case "/TrueType":
                if (fp instanceof StandardFont || fp instanceof Type1Font) {
                    type = FontType.TYPE1;
                } else if (fp instanceof OpenTypeFont) {
                    type = ((OpenTypeFont) fp).getOutlineType();
                } else {
                    type = FontType.TRUETYPE;
                }
                break;
            case "/CIDFontType0":
                type = FontType.TYPE1;
                break;
            case "/CIDFontType2":
                type = FontType.TRUETYPE;
                break;
            default:
                break;
        }

        // Type 1 lookup is by glyph name only: each named code takes the id its name resolves to,
        // replacing the code-based id.
        if (type == FontType.TYPE1) {
            for (int c = 0; c < 256; c++) {
                if (unicoding[c] != null) {
                    codeToGid[c] = fp.getGlyphIdByName(unicoding[c]);
                }
            }
        } else if (type == FontType.TRUETYPE) {
            if (!ff3_dict_or_effective_symbol && fp.getCmapTable() != null && fp.getCmapTable().getPlatformID() == 3) {
                // Microsoft cmap: look up glyphs by the Unicode value of the glyph name
                for (int c = 0; c < 256; c++) {
                    if (unicoding[c] != null) {
                        int lookupGlyphCode = PDFAdobeGlyphList.lookupGlyphCode(unicoding[c]);
                        // Applies only to non-symbolic fonts with a platform 3 cmap. The name is
                        // turned into a Unicode value through the Adobe Glyph List and looked up
                        // in the cmap, e.g. a code named "A" resolves through 0x41. A name the
                        // list doesn't know maps to glyph 0 rather than keeping the code-based id.
                        if (lookupGlyphCode == 0) {
                            codeToGid[c] = 0;
                        } else {
                            codeToGid[c] = fp.getGlyphId(lookupGlyphCode);
                        }
                    }
                }
            } else if (!ff3_dict_or_effective_symbol && fp.getCmapTable() != null && fp.getCmapTable().getPlatformID() == 1) {
                // Macintosh cmap: look up glyphs by the Mac Roman code of the glyph name
                for (int c = 0; c < 256; c++) {
                    if (unicoding[c] != null) {
                        // The name's index in MAC_ROMAN_NAMES serves as the Mac Roman code; a name
                        // not found, or at index 0, falls back to lookup by glyph name.
                        int arrayIndexOf = Utils.arrayIndexOf(EncodingTables.MAC_ROMAN_NAMES, unicoding[c]);
                        if (arrayIndexOf <= 0) {
                            codeToGid[c] = fp.getGlyphIdByName(unicoding[c]);
                        } else {
                            codeToGid[c] = fp.getGlyphId(arrayIndexOf);
                        }
                    }
                }
            } else if (fp.getCmapTable() == null || fp.getCmapTable().getEncoding() != PDFFontEncoding.MICROSOFT_SYMBOL) {
                for (int c = 0; c < 256; c++) {
                    if (unicoding[c] != null) {
                        codeToGid[c] = fp.getGlyphIdByName(unicoding[c]);
                        if (codeToGid[c] == 0) {
                            codeToGid[c] = fp.getGlyphId(c);
                        }
                    }
                }
            }
        }

        // give mapped codes without a glyph name a default name
        for (int c = 0; c <= 0xff; c++) {
            // A code that reaches a glyph but has no name gets the program's glyph name at that
            // index, or else the DEFAULT_NAMES entry.
            if (codeToGid[c] != 0 && unicoding[c] == null) {
                if (fp.getGlyphNames() != null && fp.getGlyphNames()[c] != null) {
                    unicoding[c] = fp.getGlyphNames()[c];
                } else {
                    unicoding[c] = EncodingTables.DEFAULT_NAMES[c];
                }
            }
        }

        fp.setEncoding(unicoding);
        fontResource.setCodeToGid(codeToGid);

        // single-byte identity encoding
        fontResource.setEncodingCmap(PDFSystemCmap.createIdentityCmap(true, 1));
        // The identity CMap takes the Encoding name only when Encoding was a name; dictionary
        // encodings leave the CMap's name as created.
        if (enc != null) {
            fontResource.getEncodingCmap().setName(enc.getValue());
        }
    }


    /**
     * Simple fonts keep Widths values unscaled.
     */
    private static void loadWidths(FontResource fr, PDFCosDictionary fontDict) {
        loadScaledWidths(fr, fontDict, 1.0);
    }

    /**
     * Widths are stored as triples [first code, last code, width]; when the dictionary has Widths,
     * each code gets its own triple.
     */
    private static void loadScaledWidths(FontResource fr, PDFCosDictionary fontDict, double scale) {

        // Writes MissingWidth into the width slot of the existing default-width array; the
        // no-Widths branch below replaces that array, so MissingWidth only takes effect when
        // Widths exists.
        fr.getDefaultWidths()[2] = (int) fr.getMissingWidth();
        PDFCosArray w = fontDict.get(PDFCosNames.Widths) instanceof PDFCosArray ? (PDFCosArray) fontDict.get(PDFCosNames.Widths) : null;
        if (w != null) {
            // Missing FirstChar or LastChar reads as 0; a range that is reversed or falls outside
            // 0..255 collapses to the single code 0.
            int first = (int) fontDict.getAsNumber(PDFCosNames.FirstChar, 0l);
            int last = (int) fontDict.getAsNumber(PDFCosNames.LastChar, 0l);
            if (first < 0 || last > 255 || first > last) {
                first = last = 0;
            }
            int ind = 0;
            // E.g. FirstChar 32, LastChar 34 and Widths [250 333 500] give [32 32 250 33 33 333 34
            // 34 500]; a shorter Widths array leaves the remaining triples all zero.
            int[] wi = new int[3 * ((last - first) + 1)];
            fr.setWidths(wi);
            int len = ((last - first) + 1);
            if (len > w.length()) {
                len = w.length();
            }
            for (int i = 0; i < len; i++) {
                int code = i + first;
                double width = w.getAsNumber(i);
                // Scale is 1 for simple fonts and M11 × 1000 for Type 3, and the product is
                // truncated toward zero; a width of 50 under a 0.01 font matrix becomes 500.
                int gid = (int)(width * scale);
                fr.getWidths()[ind++] = code;
                fr.getWidths()[ind++] = code;
                fr.getWidths()[ind++] = gid;
            }
        } else {
            // Without Widths, every code 0..0xffff defaults to 1000, and per-code widths come from
            // standard metrics for the BaseFont name, passing the program's glyph names; an empty
            // BaseFont uses Helvetica's metrics.
            int[] wi = new int[3];
            wi[0] = 0;
            wi[1] = 0xffff;
            wi[2] = 1000;
            fr.setDefaultWidths(wi);

            // use the standard font widths
            String baseFont = fontDict.getAsString(PDFCosNames.BaseFont, "");
            if (baseFont.isEmpty()) {
                baseFont = "/Helvetica";
            }
            fr.setWidths(StandardFont.getStandardWidths(baseFont, fr.getFont().getProgram().getGlyphNames()));
        }
    }

    /* CID definitions. */
    private static FontResource loadCidFont(PDFCosDictionary fontDict, PDFCosObject encoding, PDFCosStream toUnicode, PDFFontSubstitution fontSubstitution, PDFCmapFactory pdfCmapFactory) {
        // Builds a CID font resource in order: the encoding CMap, the program from the descriptor,
        // the CID-to-glyph table, then horizontal and vertical widths. Returns null without a
        // FontDescriptor or without a loadable program.
        FontResource fontResource = new FontResource();

        PDFCosDictionary fontDescResources = fontDict.getAsCosDictionary(PDFCosNames.FontDescriptor, null);
        if (fontDescResources == null) {
            return null;
        }
        // Becomes "Registry-Ordering", e.g. "Adobe" and "Japan1" give "Adobe-Japan1", which is
        // matched below to pick a ToUnicode CMap; without CIDSystemInfo it stays empty and no case
        // matches.
        String cid_registry = "", cid_ordering = "";
        PDFCosDictionary cidinfo = fontDict.getAsCosDictionary(PDFCosNames.CIDSystemInfo, null);
        if (cidinfo != null) {
            cid_registry = cidinfo.getAsString(PDFCosNames.Registry, "");
            cid_ordering = cidinfo.getAsString(PDFCosNames.Ordering, "");
            cid_registry += "-" + cid_ordering;
        }

        PDFCosName name = (encoding instanceof PDFCosName) ? (PDFCosName) encoding : null;
        if (name != null) {
            // Identity-H and Identity-V become two-byte identity CMaps, horizontal and vertical.
            // Other names need the factory, and without one the CMap stays null until the
            // Identity-H default below.
            if (name.getValue().equals("/Identity-H")) {
                fontResource.setEncodingCmap(PDFSystemCmap.createIdentityCmap(true, 2));
            } else if (name.getValue().equals("/Identity-V")) {
                fontResource.setEncodingCmap(PDFSystemCmap.createIdentityCmap(false, 2));
            } else {
                // non-Identity encoding
                if (pdfCmapFactory != null) {
                    fontResource.setEncodingCmap(pdfCmapFactory.getCmap(name.getValue()));
                }
            }
        } else if (encoding instanceof PDFCosStream) {
            // For an embedded CMap stream, a CMapName of /GB-EUC-H is served by the factory's
            // /GBK-EUC-H and /DLIdent-H by a two-byte identity CMap. Any other case, or one that
            // left no CMap, parses the stream itself.
            PDFCosName cmapName = ((PDFCosStream) encoding).getAsCosName(PDFCosNames.CMapName, null);
            if (cmapName != null) {
                String cmn = cmapName.getValue();
                if (cmn.equals("/GB-EUC-H")) {
                    if (pdfCmapFactory != null) {
                        fontResource.setEncodingCmap(pdfCmapFactory.getCmap("/GBK-EUC-H"));
                    }
                } else if (cmn.equals("/DLIdent-H")) {
                    fontResource.setEncodingCmap(PDFSystemCmap.createIdentityCmap(true, 2));
                }
            }
            if (fontResource.getEncodingCmap() == null) {
                fontResource.setEncodingCmap(PDFSystemCmap.loadCmapStream(((PDFCosStream) encoding)));
            }
        }

        String subtype = fontDict.getAsString(PDFCosNames.Subtype, "");
        String baseFont = fontDict.getAsString(PDFCosNames.BaseFont, "");
        // Runs after the encoding CMap is set. With isCid true there is no Courier New fallback,
        // so the program may be null, which is checked next.
        initFontDescriptor(fontResource, fontDescResources, baseFont, subtype, true, fontSubstitution);

        FontProgram cidfont = fontResource.getFont().getProgram();
        if (cidfont == null) {
            return null;
        }

        // The program's own outline type, not the dictionary subtype, decides whether the
        // CID-to-glyph table is rebuilt below.
        FontType subtype2 = cidfont.getFontType();

        PDFCosStream c2g = fontDict.get(PDFCosNames.CIDToGIDMap) instanceof PDFCosStream ? (PDFCosStream) fontDict.get(PDFCosNames.CIDToGIDMap) : null;
        // A CIDToGIDMap holds one big-endian two-byte glyph id per CID, so the table gets length/2
        // entries and a trailing odd byte is ignored; e.g. bytes 00 05 at offset 6 map CID 3 to
        // glyph 5.
        if (c2g != null) {
            PDFStream stream = c2g.getDecodedStream();
            fontResource.setCodeToGid(new int[(int) stream.getLength() / 2]);
            for (int i = 0; i < fontResource.getCodeToGid().length; i++) {
                int k = (stream.readByte() << 8) + stream.readByte();
                fontResource.getCodeToGid()[i] = k;
            }
        } else {
            // Without a map, only a non-embedded program has its own cmap loaded and, for the
            // listed Adobe collections, a UCS-2 ToUnicode CMap from the factory.
            if (!fontResource.isEmbedded()) {
                // parse inner cmap of font-program
                cidfont.loadCmap();
                // set the ToUnicode cmap from the character collection
                if (pdfCmapFactory != null) {
                    switch (cid_registry) {
                        case "Adobe-Korea1":
                            fontResource.setToUnicodeCmap(pdfCmapFactory.getCmap("/Adobe-Korea1-UCS2"));
                            break;
                        case "Adobe-Japan1":
                            fontResource.setToUnicodeCmap(pdfCmapFactory.getCmap("/Adobe-Japan1-UCS2"));
                            break;
                        case "Adobe-Japan2":
                            fontResource.setToUnicodeCmap(pdfCmapFactory.getCmap("/Adobe-Japan2-UCS2"));
                            break;
                        case "Adobe-GB1":
                            fontResource.setToUnicodeCmap(pdfCmapFactory.getCmap("/Adobe-GB1-UCS2"));
                            break;
                        case "Adobe-CNS1":
                            fontResource.setToUnicodeCmap(pdfCmapFactory.getCmap("/Adobe-CNS1-UCS2"));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // A CMap no factory knows reads as Identity-H.
        if (fontResource.getEncodingCmap() == null) {
            fontResource.setEncodingCmap(PDFSystemCmap.createIdentityCmap(true, 2));
        }
        fontResource.setHorizontal(fontResource.getEncodingCmap().isHorizontal());

        // For TrueType and CFF programs, the table is read again from the same stream two bytes at
        // a time through Watermark.readUnsignedShort, replacing the one built above.
        if (subtype2 == FontType.TRUETYPE || subtype2 == FontType.CFF) {
            c2g = fontDict.get(PDFCosNames.CIDToGIDMap) instanceof PDFCosStream ? (PDFCosStream) fontDict.get(PDFCosNames.CIDToGIDMap) : null;
            if (c2g != null) {
                byte[] buf = new byte[64];
                PDFStream stream = c2g.getDecodedStream();
                fontResource.setCodeToGid(new int[(int) stream.getLength() / 2]);
                for (int i = 0; i < fontResource.getCodeToGid().length; i++) {
                    int k = Watermark.readUnsignedShort(stream, buf);
                    fontResource.getCodeToGid()[i] = k;
                }

            } else {
                if (fontResource.getFont().isIdentity()) {
                    // nothing to do
                }
            }
        }

        // widths
        int dw = (int) fontDict.getAsNumber(PDFCosNames.DW, 1000l);
        // DW defaults to 1000, and the default triple covers codes 0..0xffff.
        int[] wiarr = new int[3];
        wiarr[0] = 0;
        wiarr[1] = 0xffff;
        wiarr[2] = dw;
        fontResource.setDefaultWidths(wiarr);
        PDFCosArray wi = fontDict.get(PDFCosNames.W) instanceof PDFCosArray ? (PDFCosArray) fontDict.get(PDFCosNames.W) : null;
        int[] newarr = null;
        if (wi != null) {
            // W becomes sorted triples [first, last, width]. E.g. W [10 [500 600] 2 5 300] first
            // yields 10 10 500 11 11 600, then the range 2..5 is inserted in front. Because the
            // smallest code is not 0, a 0 0 0 triple is prepended, giving [0 0 0 2 5 300 10 10 500
            // 11 11 600].
            int code1 = 0;
            ArrayList<Integer> sink = new ArrayList<Integer>();
            for (int i = 0, e = wi.length(); i < e; i++) {
                // Each entry is either "c [w1 w2 ...]" or "c_first c_last w"
                code1 = (int) wi.getAsNumber(i);
                PDFCosObject obj = wi.get(i + 1);
                PDFCosArray warr = (obj instanceof PDFCosArray) ? (PDFCosArray) obj : null;
                // keep the ranges ordered by their first code
                int in = sink.size();
                // Steps back one triple at a time while the new first code is below a stored first
                // code, so new entries land before later-starting ranges; an equal first code goes
                // after the existing one.
                for (int in2 = sink.size() - 3; in2 >= 0 && code1 < sink.get(in2); in2 = in2 - 3) {
                    in = in2;
                }
                if (warr != null) {
                    int c = code1;
                    for (int k = 0, l = warr.length(); k < l; k++) {
                        int val = (int) warr.getAsNumber(k);
                        sink.add(in++, c);
                        sink.add(in++, c);
                        sink.add(in++, val);
                        c++;
                    }
                    // Skips the array just consumed; the range form skips its two extra numbers
                    // below instead.
                    i++;
                } else {
                    int end = (int) wi.getAsNumber(i + 1);
                    int val = (int) wi.getAsNumber(i + 2);
                    sink.add(in++, code1);
                    sink.add(in++, end);
                    sink.add(in++, val);
                    i = i + 2;
                }
            }
            if (!sink.isEmpty()) {
                if (sink.get(0) != 0) {
                    sink.add(0, 0);
                    sink.add(0, 0);
                    sink.add(0, 0);
                }
            }
            newarr = new int[sink.size()];
            for (int i = 0; i < newarr.length; i++) {
                newarr[i] = sink.get(i);
            }
            fontResource.setWidths(newarr);
        }

        // W2 records are five ints [first, last, w1y, v1x, v1y]. The array form expands to one
        // record per CID from groups of three numbers, dropping an incomplete trailing group. The
        // range form takes last, w1y, v1x and v1y from the next four entries.
        wi = fontDict.getAsCosArray(PDFCosNames.W2, null);
        if (wi != null) {
            ArrayList<Integer> arr1 = new ArrayList<Integer>();
            for (int i = 0, e = wi.length(); i < e; i++) {
                // Each entry is either "c [w1y v1x v1y ...]" or "c_first c_last w1y v1x v1y"
                int code = (int) wi.getAsNumber(i);
                PDFCosObject obj = wi.get(i + 1);
                PDFCosArray warr = (obj instanceof PDFCosArray) ? (PDFCosArray) obj : null;
                int in = arr1.size();
                // Same ordered insertion as for W, stepping back five ints per record.
                for (int in2 = arr1.size() - 5; in2 >= 0 && code < arr1.get(in2); in2 = in2 - 5) {
                    in = in2;
                }
                if (warr != null) {
                    int e2 = warr.length() / 3;
                    for (int k = 0; k < e2; k++) {
                        int wx = (int) warr.getAsNumber(3 * k);
                        int wy = (int) warr.getAsNumber(3 * k + 1);
                        int wz = (int) warr.getAsNumber(3 * k + 2);
                        arr1.add(in++, code);
                        arr1.add(in++, code);
                        arr1.add(in++, wx);
                        arr1.add(in++, wy);
                        arr1.add(in++, wz);
                        code = code + 1;
                    }
                    i++;
                } else {
                    int wx = (int) wi.getAsNumber(i + 1);
                    int wy = (int) wi.getAsNumber(i + 2);
                    int wz = (int) wi.getAsNumber(i + 3);
                    int w = (int) wi.getAsNumber(i + 4);
                    arr1.add(in++, code);
                    arr1.add(in++, wx);
                    arr1.add(in++, wy);
                    arr1.add(in++, wz);
                    arr1.add(in++, w);
                    i = i + 4;
                }
            }

            // As with W, a zero record is prepended when the smallest first code is not 0.
            if (!arr1.isEmpty()) {
                if (arr1.get(0) != 0) {
                    arr1.add(0, 0);
                    arr1.add(0, 0);
                    arr1.add(0, 0);
                    arr1.add(0, 0);
                    arr1.add(0, 0);
                }
            }
            newarr = new int[arr1.size()];
            for (int i = 0; i < newarr.length; i++) {
                newarr[i] = (int) arr1.get(i);
            }
            fontResource.setVerticalWidths(newarr);
        }

        return fontResource;
    }

    /* Type 3 definitions. */

    public static FontResource loadType3Font(PDFCosDictionary fontDict) {

        // Builds a Type 3 resource. FontMatrix and FontBBox are taken only when they have exactly
        // 6 and 4 numbers, otherwise the program's defaults stay, and CharProcs is stored on the
        // program when present.
        String baseFont = fontDict.getAsString(PDFCosNames.BaseFont, "");
        FontResource fontResource = new FontResource();
        fontResource.setFont(FontProgramFactory.createFont(null, "/Type3", "", 0, false, false, false));

        Type3Font type3 = (Type3Font) fontResource.getFont().getProgram();

        PDFCosArray matrix = fontDict.getAsCosArray(PDFCosNames.FontMatrix, null);
        if (matrix != null && matrix.length() == 6) {
            double[] m = matrix.toDoubleArray();
            type3.setFontMatrix(new PDFMatrix(m[0], m[1], m[2], m[3], m[4], m[5]));
        }

        PDFCosArray bbox = fontDict.getAsCosArray(PDFCosNames.FontBBox, null);
        if (bbox != null && bbox.length() == 4) {
            double[] b = bbox.toDoubleArray();
            type3.setFontBBox(b);
        }

        // transform the glyph bounding box by the font matrix
        double[] bb = type3.getFontBBox();
        // Maps the glyph-space box into text space, using the default box or matrix when the
        // dictionary gives none; e.g. with matrix [0.001 0 0 0.001 0 0], a 0 0 1000 1000 box
        // becomes 0 0 1 1.
        type3.setFontBBox(type3.getFontMatrix().transformRectangle(bb[0], bb[1], bb[2], bb[3]));

        // Uses the same encoding path as simple fonts; no FontDescriptor is read, so symbolic
        // handling depends only on the new resource's initial flags.
        buildEncoding(fontResource, fontDict);
        // M11 is the horizontal scale entry of the font matrix; see loadScaledWidths for the
        // conversion.
        loadScaledWidths(fontResource, fontDict, type3.getFontMatrix().getM11() * 1000.0);

        PDFCosDictionary d = fontDict.getAsCosDictionary(PDFCosNames.CharProcs, null);
        if (d != null) {
            type3.setCharProcs(d);
        }

        return fontResource;
    }
}
