package com.evnotor.pdf4java.content.text.extraction;

import com.evnotor.pdf4java.content.text.PDFTextGlyph;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.encodings.PDFCmap;
import com.evnotor.pdf4java.core.encodings.PDFCmapFactory;
import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;
import com.evnotor.pdf4java.core.encodings.internal.EncodingLookup;
import com.evnotor.pdf4java.core.encodings.internal.PDFAdobeGlyphList;
import com.evnotor.pdf4java.core.exceptions.PDFNotImplementedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/// Turns the bytes of a shown string into character codes and Unicode text for one font.
public class FontDecoder
{
    private final PDFCosDictionary fontDictionary;
    private final PDFCmapFactory cmapFactory;
    /// Type0 font: codes of up to 4 bytes mapped to CIDs.
    private final boolean composite;
    /// The text of each code of a simple font.
    private String[] texts;
    private EncodingLookup encoding;
    /// Type0 font: codes to CIDs; its name tells whether codes are Unicode ("/Uni...").
    private PDFCmap encodingCmap;
    private String encodingName = "";
    /// The font's /ToUnicode, and for a Type0 font without one the CID to Unicode map of its
    /// character collection.
    private PDFCmap toUnicode;
    private PDFCmap cidToUnicode;
    /// The built-in encodings read so far, by AFM name.
    private static final HashMap<String, String[]> BUILTIN_ENCODINGS = new HashMap<>();

    /// Creates a decoder of the given font; the CMap factory may be null.
    public FontDecoder(PDFCosDictionary fontDictionary, PDFCmapFactory cmapFactory)
    {
        this.fontDictionary = fontDictionary;
        this.cmapFactory = cmapFactory;
        composite = "/Type0".equals(fontDictionary.getAsString(PDFCosNames.Subtype, ""));
        PDFCosStream toUnicodeStream = fontDictionary.getAsCosStream(PDFCosNames.ToUnicode, null);
        if (toUnicodeStream != null)
            toUnicode = PDFSystemCmap.loadCmapStream(toUnicodeStream);
        if (composite)
            loadCompositeEncoding();
        else
            loadSimpleEncoding();
    }

    /// One glyph per character code, with code, code length and text.
    public ArrayList<PDFTextGlyph> decodeGlyphs(byte[] data)
    {
        ArrayList<PDFTextGlyph> glyphs = new ArrayList<>(data.length);
        for (int i = 0; i < data.length; )
        {
            int[] length = {1};
            int code = composite ? encodingCmap.decodeCodepoint(data, i, length) : data[i] & 0xFF;
            PDFTextGlyph glyph = new PDFTextGlyph();
            glyph.setCode(code);
            glyph.setCodeByteCount(length[0]);
            glyph.setText(getText(code, length[0]));
            glyphs.add(glyph);
            i += length[0];
        }
        return glyphs;
    }

    /// Same as decodeGlyphs.
    public ArrayList<PDFTextGlyph> decode(byte[] data)
    {
        return decodeGlyphs(data);
    }

    /// The Unicode text of the given bytes.
    public String decodeText(byte[] data)
    {
        StringBuilder sb = new StringBuilder();
        for (PDFTextGlyph glyph : decodeGlyphs(data))
            sb.append(glyph.getText());
        return sb.toString();
    }

    /// The encoding of the font, used to get glyph widths.
    public EncodingLookup getEncoding()
    {
        return encoding;
    }

    /// The text of a code of a Type0 font: its /ToUnicode entry, the code itself for a Unicode
    /// CMap, the Unicode of its CID, or else the code as a character.
    private String getText(int code, int length)
    {
        if (!composite)
            return texts[code];
        String text = toUnicode != null ? toUnicode.getUnicode(code) : null;
        if (text == null && encodingName.startsWith("/Uni"))
            text = length == 4 ? new String(new char[] {(char) (code >>> 16), (char) code}) : String.valueOf((char) code);
        if (text == null && cidToUnicode != null)
            text = cidToUnicode.getUnicode(encodingCmap.getCID(code));
        return text != null ? text : String.valueOf((char) code);
    }

    /// Reads the CMap of a Type0 font: Identity, a predefined one from the CMap factory, or an
    /// embedded stream; and, without /ToUnicode, the CID to Unicode map of Adobe's collections.
    private void loadCompositeEncoding()
    {
        PDFCosObject enc = fontDictionary.get(PDFCosNames.Encoding);
        if (enc instanceof PDFCosStream)
            encodingCmap = PDFSystemCmap.loadCmapStream((PDFCosStream) enc);
        else if (enc instanceof PDFCosName)
        {
            encodingName = ((PDFCosName) enc).getValue();
            if (cmapFactory != null && !encodingName.startsWith("/Identity"))
                encodingCmap = getCmap(encodingName);
        }
        if (encodingCmap == null)
            encodingCmap = PDFSystemCmap.createIdentityCmap(!encodingName.endsWith("-V"), 2);
        PDFCosArray descendants = fontDictionary.getAsCosArray(PDFCosNames.DescendantFonts, null);
        PDFCosDictionary cidFont = descendants != null ? descendants.getAsCosDictionary(0, null) : null;
        PDFCosDictionary info = cidFont != null ? cidFont.getAsCosDictionary(PDFCosNames.CIDSystemInfo, null) : null;
        if (toUnicode == null && info != null && cmapFactory != null && "Adobe".equals(getText(info, PDFCosNames.Registry)))
        {
            String ordering = getText(info, PDFCosNames.Ordering);
            if (ordering.equals("Japan1") || ordering.equals("GB1") || ordering.equals("CNS1") || ordering.equals("Korea1"))
                cidToUnicode = getCmap("/Adobe-" + ordering + "-UCS2");
        }
        encoding = new FontEncoding(encodingCmap.isHorizontal() ? "/Identity-H" : "/Identity-V", null);
    }

    /// The predefined CMap of the factory, or null for a name it does not know.
    private PDFCmap getCmap(String name)
    {
        try
        {
            return cmapFactory.getCmap(name);
        }
        catch (PDFNotImplementedException e)
        {
            return null;
        }
    }

    private static String getText(PDFCosDictionary dictionary, PDFCosName key)
    {
        PDFCosString text = dictionary.getAsCosString(key, null);
        return text != null ? text.getValue() : "";
    }

    /// Builds the text of the 256 codes from the base encoding and the /Differences.
    private void loadSimpleEncoding()
    {
        String baseFont = fontDictionary.getAsString(PDFCosNames.BaseFont, "");
        PDFCosObject enc = fontDictionary.get(PDFCosNames.Encoding);
        PDFCosDictionary encDict = enc instanceof PDFCosDictionary ? (PDFCosDictionary) enc : null;
        String baseName = enc instanceof PDFCosName ? ((PDFCosName) enc).getValue()
                : encDict != null ? encDict.getAsString(PDFCosNames.BaseEncoding, "") : "";
        // without an encoding: the built-in one of Symbol and ZapfDingbats, else Standard,
        // or the codes themselves for a symbolic font that has a program of its own
        if (baseName.isEmpty())
        {
            if (baseFont.startsWith("/Symbol") || baseFont.startsWith("/ZapfDingbats"))
                baseName = baseFont;
            else if (fontDictionary.getAsCosDictionary(PDFCosNames.FontDescriptor, null) != null
                    && ((int) fontDictionary.getAsCosDictionary(PDFCosNames.FontDescriptor, null).getAsNumber(PDFCosNames.Flags, 0) & 4) != 0)
                baseName = "";
            else if (!"/Type3".equals(fontDictionary.getAsString(PDFCosNames.Subtype, "")))
                baseName = "/StandardEncoding";
        }
        texts = new String[256];
        EncodingLookup lookup = "/WinAnsiEncoding".equals(baseName) || "/MacRomanEncoding".equals(baseName)
                ? EncodingLookup.lookup(baseName) : null;
        String[] names = lookup == null && !baseName.isEmpty() ? builtinEncoding(baseName) : null;
        for (int code = 0; code < 256; code++)
        {
            String text = null;
            if (lookup != null)
            {
                char[] chars = lookup.getChars(code);
                text = chars.length > 0 ? new String(chars) : null;
            }
            else if (names != null && names[code] != null)
                text = PDFAdobeGlyphList.lookupText(names[code]);
            texts[code] = text != null ? text : String.valueOf((char) code);
            // the font's own /ToUnicode wins over everything (Differences below too)
            String mapped = toUnicode != null ? toUnicode.getUnicode(code) : null;
            if (mapped != null)
                texts[code] = mapped;
        }
        PDFCosArray differences = encDict != null ? encDict.getAsCosArray(PDFCosNames.Differences, null) : null;
        if (differences != null)
        {
            int code = 0;
            for (int i = 0; i < differences.length(); i++)
            {
                PDFCosNumber number = differences.getAsCosNumber(i, null);
                PDFCosName name = differences.getAsCosName(i, null);
                if (number != null)
                    code = (int) number.getValue();
                else if (name != null && code >= 0 && code < 256)
                {
                    String text = PDFAdobeGlyphList.lookupText(name.getValue());
                    if (text != null && (toUnicode == null || toUnicode.getUnicode(code) == null))
                        texts[code] = text;
                    code++;
                }
            }
        }
        encoding = new FontEncoding(lookup != null ? baseName : "", texts);
    }

    /// The code to glyph name table of a standard font's built-in encoding ("/StandardEncoding" is
    /// Helvetica's), read from the font's AFM file.
    private static synchronized String[] builtinEncoding(String name)
    {
        String afm = name.startsWith("/Symbol") ? "Symbol" : name.startsWith("/ZapfDingbats") ? "ZapfDingbats"
                : "/StandardEncoding".equals(name) ? "Helvetica" : null;
        if (afm == null || BUILTIN_ENCODINGS.containsKey(afm))
            return BUILTIN_ENCODINGS.get(afm);
        String[] names = new String[256];
        BUILTIN_ENCODINGS.put(afm, names);
        try (InputStream in = FontDecoder.class.getResourceAsStream("/org/apache/pdfbox/resources/afm/" + afm + ".afm"))
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
            String line;
            while ((line = reader.readLine()) != null)
            {
                // C 32 ; WX 278 ; N space ; B 0 0 0 0 ;
                int n = line.indexOf("; N ");
                if (!line.startsWith("C ") || n < 0)
                    continue;
                int code = Integer.parseInt(line.substring(2, line.indexOf(' ', 2)));
                if (code >= 0 && code < 256)
                    names[code] = line.substring(n + 4, line.indexOf(' ', n + 4));
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return names;
    }

    /// The encoding handed to the font metrics: the text of each code of a simple font, or the
    /// CID of each code of a composite font.
    private final class FontEncoding extends EncodingLookup
    {
        private final String[] texts;

        FontEncoding(String name, String[] texts)
        {
            super(name);
            this.texts = texts;
        }

        @Override
        public boolean isVertical()
        {
            return getName().endsWith("-V");
        }

        @Override
        public char[] getChars(int code)
        {
            if (texts == null)
                return new char[] {(char) Math.max(0, encodingCmap.getCID(code))};
            return code >= 0 && code < 256 ? texts[code].toCharArray() : new char[0];
        }
    }
}
