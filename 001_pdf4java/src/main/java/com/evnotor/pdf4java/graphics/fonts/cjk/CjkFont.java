package com.evnotor.pdf4java.graphics.fonts.cjk;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.encodings.internal.CjkFontEncoding;
import com.evnotor.pdf4java.core.encodings.internal.EncodingLookup;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.fonts.PDFFontMetrics;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFontFace;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/// A non-embedded CJK font (Type0 with a predefined CMap) that PDF viewers supply. Text is
/// written as UCS-2 codes of the font's Uni*-UCS2-H CMap; the Latin characters (CIDs 1 to 95)
/// are half width, all others full width.
public class CjkFont extends PDFFont
{
    /// Font name, CMap, character collection, supplement and flags (2 serif, 4 symbolic).
    private static final String[][] FONTS = {
        { "HYGoThic-Medium", "UniKS-UCS2-H", "Korea1", "1", "4" },
        { "STSong-Light", "UniGB-UCS2-H", "GB1", "2", "6" },
        { "KozMinProVI-Regular", "UniJIS-UCS2-H", "Japan1", "6", "6" } };

    private static final double ASCENT = 880, DESCENT = -120;

    private CjkFontId fontId;

    /// Creates the CJK font of a standard font face (the faces from 100 on).
    public CjkFont(PDFStandardFontFace face, double size)
    {
        this(CjkFontId.values()[face.getValue() - 100], size);
    }

    /// Creates a CJK font.
    public CjkFont(CjkFontId fontId, double size)
    {
        this.fontId = fontId;
        setSize(size);
        buildCosFont();
    }

    private void buildCosFont()
    {
        String[] font = FONTS[fontId.ordinal()];
        double[] bbox = { 0, DESCENT, 1000, ASCENT };
        metrics = new PDFFontMetrics(font[0], ASCENT, DESCENT, 0, ASCENT, 500, 80, 80, 1000, 1000, bbox, false);
        encoding = new CjkFontEncoding(false);

        PDFCosDictionary descriptor = new PDFCosDictionary();
        descriptor.put(PDFCosNames.Type, PDFCosNames.FontDescriptor);
        descriptor.put(PDFCosNames.FontName, new PDFCosName("/" + font[0]));
        descriptor.put(PDFCosNames.Flags, new PDFCosNumber(Integer.parseInt(font[4])));
        descriptor.put(PDFCosNames.FontBBox, new PDFCosArray(bbox));
        descriptor.put(PDFCosNames.ItalicAngle, new PDFCosNumber(0));
        descriptor.put(PDFCosNames.Ascent, new PDFCosNumber(ASCENT));
        descriptor.put(PDFCosNames.Descent, new PDFCosNumber(DESCENT));
        descriptor.put(PDFCosNames.CapHeight, new PDFCosNumber(ASCENT));
        descriptor.put(PDFCosNames.StemV, new PDFCosNumber(80));

        PDFCosDictionary systemInfo = new PDFCosDictionary();
        systemInfo.put(PDFCosNames.Registry, new PDFCosString("Adobe"));
        systemInfo.put(PDFCosNames.Ordering, new PDFCosString(font[2]));
        systemInfo.put(PDFCosNames.Supplement, new PDFCosNumber(Integer.parseInt(font[3])));

        PDFCosDictionary cidFont = new PDFCosDictionary();
        cidFont.put(PDFCosNames.Type, PDFCosNames.Font);
        cidFont.put(PDFCosNames.Subtype, new PDFCosName("/CIDFontType0"));
        cidFont.put(PDFCosNames.BaseFont, new PDFCosName("/" + font[0]));
        cidFont.put(PDFCosNames.CIDSystemInfo, systemInfo);
        cidFont.put(PDFCosNames.FontDescriptor, descriptor);
        cidFont.put(PDFCosNames.DW, new PDFCosNumber(1000));
        cidFont.put(PDFCosNames.W, new PDFCosArray(new double[] { 1, 95, 500 }));
        PDFCosArray descendants = new PDFCosArray();
        descendants.add(cidFont);

        cosFont = new PDFCosDictionaryContainer();
        cosFont.put(PDFCosNames.Type, PDFCosNames.Font);
        cosFont.put(PDFCosNames.Subtype, PDFCosNames.Type0);
        cosFont.put(PDFCosNames.BaseFont, new PDFCosName("/" + font[0] + "-" + font[1]));
        cosFont.put(PDFCosNames.Encoding, new PDFCosName("/" + font[1]));
        cosFont.put(PDFCosNames.DescendantFonts, descendants);
        cosFont.put(PDFCosNames.ToUnicode, toUnicode());
    }

    /// The codes are UCS-2, so the ToUnicode CMap maps each code to itself.
    private static PDFCosStream toUnicode()
    {
        StringBuilder text = new StringBuilder();
        for (int high = 0; high < 256; high += 100)
        {
            int count = Math.min(100, 256 - high);
            text.append(count).append(" beginbfrange\n");
            for (int h = high; h < high + count; h++)
            {
                text.append(String.format("<%02X00> <%02XFF> <%02X00>\n", h, h, h));
            }
            text.append("endbfrange\n");
        }
        return toUnicodeStream("Adobe-Identity-UCS2", text);
    }

    /// Returns the width of a character in 1/1000 em.
    public double getGlyphWidth(char c)
    {
        return c >= 0x20 && c <= 0x7E ? 500 : 1000;
    }

    @Override
    public double getCharWidth(char c)
    {
        return getGlyphWidth(c);
    }

    @Override
    public double getHeight()
    {
        return getSize() * (ASCENT - DESCENT) / 1000;
    }

    @Override
    public double getAbsoluteHeight()
    {
        return getSize() * ASCENT / 1000;
    }

    /// A Type0 font has no single-byte space code, so PDF word spacing does not apply.
    @Override
    public boolean getIsWordSpacingSupported()
    {
        return false;
    }

    /// Writes the text as one hex string of UCS-2 codes; an offset that is not NaN moves its
    /// character to that distance from the start.
    @Override
    public byte[] convertString(EncodingLookup encoding, String text, double[] offsets, boolean kerning)
    {
        StringBuilder content = new StringBuilder("<");
        double position = 0;
        for (int i = 0; i < text.length(); i++)
        {
            if (offsets != null && i > 0 && i < offsets.length && !Double.isNaN(offsets[i]))
            {
                double target = offsets[i] - offsets[0];
                content.append(String.format(Locale.ROOT, ">%f<", -(target - position) * 1000 / getSize() * 100 / getHorizontalScaling()));
                position = target;
            }
            content.append(String.format("%04X", (int) text.charAt(i)));
            position += (getGlyphWidth(text.charAt(i)) * getSize() / 1000 + getCharacterSpacing()) * getHorizontalScaling() / 100;
        }
        return content.append(">").toString().getBytes(StandardCharsets.US_ASCII);
    }
}
