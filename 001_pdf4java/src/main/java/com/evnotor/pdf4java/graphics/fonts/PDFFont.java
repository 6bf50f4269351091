package com.evnotor.pdf4java.graphics.fonts;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.encodings.internal.EncodingLookup;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFTrueTypeFont;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFUnicodeTrueTypeFont;

import java.util.HashMap;

/// Base class of the fonts used to draw text: the font dictionary, size, style and the text
/// encoding and measuring the canvas needs.
public abstract class PDFFont
{
    /// The font size in points.
    protected double size;

    /// The font dictionary.
    protected PDFCosDictionary cosFont;

    /// The font metrics.
    protected PDFFontMetrics metrics;

    /// The encoding of the text shown with this font.
    protected EncodingLookup encoding;

    /// Bold style.
    protected boolean bold;

    /// Italic style.
    protected boolean italic;

    private boolean underline;

    private boolean strikethrough;

    private double strikethroughOffset;

    private PDFTextRenderingMode textRenderingMode = PDFTextRenderingMode.DEFAULT;

    private double characterSpacing;

    private double horizontalScaling = 100.0;

    /// Parsed font data attached to the font dictionary (an OtfFont for TrueType fonts).
    protected Object data;

    /// Creates a font of size 0.
    protected PDFFont()
    {
    }

    /// Returns the font size.
    public double getSize()
    {
        return size;
    }

    /// Sets the font size.
    public void setSize(double value)
    {
        size = value;
    }

    /// Returns the font dictionary.
    public PDFCosDictionary getCosFont()
    {
        return cosFont;
    }

    /// Sets the font dictionary.
    public void setCosFont(PDFCosDictionary value)
    {
        cosFont = value;
    }

    /// Returns the encoding of the text.
    public EncodingLookup getEncoding()
    {
        return encoding;
    }

    /// Returns the font metrics.
    public PDFFontMetrics getMetrics()
    {
        return metrics;
    }

    /// Returns the BaseFont name of the font dictionary, with its leading '/'.
    public String getFontName()
    {
        return cosFont.getAsString(PDFCosNames.BaseFont, "");
    }

    public boolean isBold()
    {
        return bold;
    }

    public void setBold(boolean value)
    {
        bold = value;
    }

    public boolean isItalic()
    {
        return italic;
    }

    public void setItalic(boolean value)
    {
        italic = value;
    }

    public boolean isUnderline()
    {
        return underline;
    }

    public void setUnderline(boolean value)
    {
        underline = value;
    }

    public boolean isStrikethrough()
    {
        return strikethrough;
    }

    public void setStrikethrough(boolean value)
    {
        strikethrough = value;
    }

    /// Returns the offset of the strike-through line from the baseline; 0 means half the
    /// absolute font height.
    public double getStrikethroughOffset()
    {
        return strikethroughOffset;
    }

    public void setStrikethroughOffset(double value)
    {
        strikethroughOffset = value;
    }

    /// Returns the text rendering mode; DEFAULT lets the canvas choose from pen and brush.
    public PDFTextRenderingMode getTextRenderingMode()
    {
        return textRenderingMode;
    }

    public void setTextRenderingMode(PDFTextRenderingMode value)
    {
        textRenderingMode = value;
    }

    /// Returns the character spacing (Tc) in unscaled text space units.
    public double getCharacterSpacing()
    {
        return characterSpacing;
    }

    public void setCharacterSpacing(double value)
    {
        characterSpacing = value;
    }

    /// Returns the horizontal scaling (Tz) in percent.
    public double getHorizontalScaling()
    {
        return horizontalScaling;
    }

    public void setHorizontalScaling(double value)
    {
        horizontalScaling = value;
    }

    /// Sets the parsed font data attached to the font dictionary.
    public void setData(Object value)
    {
        data = value;
    }

    /// Returns the width of a character in 1/1000 em.
    public abstract double getCharWidth(char c);

    /// Returns the height of the font (line height) at the font size.
    public abstract double getHeight();

    /// Returns the height of the capitals at the font size.
    public abstract double getAbsoluteHeight();

    /// Indicates if PDF word spacing applies to this font (single-byte code 32).
    public abstract boolean getIsWordSpacingSupported();

    /// Indicates if the font has kerning data.
    public boolean getIsKerningAvailable()
    {
        return false;
    }

    /// Records the characters drawn with the font (for subsetting); nothing for fonts that are
    /// not embedded.
    public void setUsedChars(String text)
    {
    }

    /// Returns the width of the text at the font size.
    public double measureString(String text)
    {
        double width = 0;
        for (int i = 0; i < text.length(); i++)
        {
            width += getCharWidth(text.charAt(i));
        }
        return (width * size / 1000 + characterSpacing * text.length()) * horizontalScaling / 100;
    }

    /// Escapes the characters that a PDF literal string cannot hold as they are.
    public String escapeString(String text)
    {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\\' || c == '(' || c == ')')
            {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /// Encodes the text as the bytes of a PDF string in this font.
    public byte[] encodeString(String text)
    {
        return encoding.encode(text);
    }

    /// Converts the text to the content of a TJ array.
    public byte[] convertString(String text, boolean kerning)
    {
        return convertString(encoding, text, null, kerning);
    }

    /// Converts the text to the content of a TJ array, with the glyphs placed at the given
    /// offsets (NaN = natural advance).
    public byte[] convertString(EncodingLookup encoding, String text, double[] offsets, boolean kerning)
    {
        byte[] codes = encoding.encode(text);
        MemoryStream result = new MemoryStream();
        int start = 0;
        if (offsets != null)
        {
            // offsets[0] is where the text starts; a glyph with an offset of its own starts a new
            // string after the adjustment that moves it there from the natural advance
            double last = offsets[0];
            for (int i = 1; i < Math.min(offsets.length, codes.length); i++)
            {
                double natural = last + (getCharWidth(text.charAt(i - 1)) * size / 1000 + characterSpacing) * horizontalScaling / 100;
                if (!Double.isNaN(offsets[i]))
                {
                    writeLiteral(result, codes, start, i);
                    PdfStreamWriter.writeReal(result, -(offsets[i] - natural) * 1000 / size * 100 / horizontalScaling);
                    start = i;
                    natural = offsets[i];
                }
                last = natural;
            }
        }
        writeLiteral(result, codes, start, codes.length);
        return result.toArray();
    }

    /// Converts the text to the content of a TJ array stretched to the target width.
    public byte[] convertStringJustified(String text, double targetWidth, boolean kashidas)
    {
        int spaces = 0;
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == ' ')
            {
                spaces++;
            }
        }
        if (spaces == 0)
        {
            return convertString(text, kashidas);
        }
        // the space each gap gains, in thousandths of text space (TJ numbers are scaled by Tz)
        double extra = (targetWidth - measureString(text)) * 1000 / spaces / size * 100 / horizontalScaling;
        byte[] codes = encoding.encode(text);
        MemoryStream result = new MemoryStream();
        int start = 0;
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == ' ')
            {
                writeLiteral(result, codes, start, i + 1);
                PdfStreamWriter.writeReal(result, -extra);
                start = i + 1;
            }
        }
        writeLiteral(result, codes, start, codes.length);
        return result.toArray();
    }

    /// Writes codes[start..end) as a PDF literal string; bytes outside printable ASCII as octal.
    private static void writeLiteral(MemoryStream stream, byte[] codes, int start, int end)
    {
        StringBuilder sb = new StringBuilder("(");
        for (int i = start; i < end; i++)
        {
            int c = codes[i] & 0xFF;
            if (c == '(' || c == ')' || c == '\\')
            {
                sb.append('\\').append((char) c);
            }
            else if (c < 32 || c > 126)
            {
                sb.append('\\').append(Integer.toOctalString(0x200 | c).substring(1));
            }
            else
            {
                sb.append((char) c);
            }
        }
        PdfStreamWriter.writeAscii(stream, sb.append(')').toString());
    }

    /// Creates the font object for a font dictionary of a loaded document.
    public static PDFFont createFont(PDFCosDictionary font)
    {
        String baseFont = font.getAsString(PDFCosNames.BaseFont, "");
        PDFCosDictionary descriptor = font.getAsCosDictionary(PDFCosNames.FontDescriptor, null);
        // a standard name without a font program of its own is one of the 14 fonts
        if (Utils.arrayIndexOf(StandardFontData.fontNames, baseFont) >= 0 && "/Type1".equals(font.getAsString(PDFCosNames.Subtype, ""))
                && (descriptor == null || descriptor.get(PDFCosNames.FontFile) == null))
        {
            return new PDFStandardFont(font);
        }
        return "/Type0".equals(font.getAsString(PDFCosNames.Subtype, "")) ? new PDFUnicodeTrueTypeFont(font) : new PDFTrueTypeFont(font, true);
    }

    /// Builds a ToUnicode CMap stream from glyph ids to the code points they show.
    public static PDFCosStream getToUnicodeCMap(HashMap<Integer, int[]> glyphCodePoints)
    {
        java.util.ArrayList<String> mappings = new java.util.ArrayList<>();
        for (Integer glyph : new java.util.TreeSet<>(glyphCodePoints.keySet()))
        {
            int[] codePoints = glyphCodePoints.get(glyph);
            if (glyph >= 0 && glyph <= 0xFFFF && codePoints != null && codePoints.length > 0 && codePoints[0] != 0)
            {
                StringBuilder line = new StringBuilder(String.format("<%04X> <", glyph));
                for (char c : new String(codePoints, 0, codePoints.length).toCharArray())
                {
                    line.append(String.format("%04X", (int) c));
                }
                mappings.add(line.append(">\n").toString());
            }
        }
        StringBuilder blocks = new StringBuilder();
        // blocks of at most 100 mappings
        for (int i = 0; i < mappings.size(); i += 100)
        {
            java.util.List<String> block = mappings.subList(i, Math.min(i + 100, mappings.size()));
            blocks.append(block.size()).append(" beginbfchar\n").append(String.join("", block)).append("endbfchar\n");
        }
        return toUnicodeStream("Adobe-Identity-UCS", blocks);
    }

    /// Builds a ToUnicode CMap stream named cmapName, for the two-byte codes 0000 to FFFF, with
    /// the given bfchar or bfrange blocks.
    protected static PDFCosStream toUnicodeStream(String cmapName, CharSequence blocks)
    {
        String text = "/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n"
            + "/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n"
            + "/CMapName /" + cmapName + " def\n/CMapType 2 def\n1 begincodespacerange\n<0000> <FFFF>\nendcodespacerange\n"
            + blocks + "endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n";
        PDFCosStream stream = new PDFCosStream();
        stream.setStream(text.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        return stream;
    }
}
