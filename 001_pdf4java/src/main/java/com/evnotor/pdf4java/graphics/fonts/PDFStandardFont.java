/*
 * Represents one of the standard PDF base fonts through an enum face, keeping the face, the COS
 * font dictionary, the encoding and the metrics in step. Faces with a value below 100 produce a
 * Type1 dictionary and take widths and heights from StandardFontData. Larger values hand the
 * dictionary, widths, heights, word spacing, metrics and string conversion to a CjkFont delegate.
 * Changing the face, directly or through setBold and setItalic, rebuilds the dictionary via
 * buildCosFont, which also replaces the encoding and refreshes the metrics. The dictionary
 * constructor goes the other way and derives the face from an existing dictionary's BaseFont.
 */
package com.evnotor.pdf4java.graphics.fonts;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.encodings.internal.CjkFontEncoding;
import com.evnotor.pdf4java.core.encodings.internal.EncodingLookup;
import com.evnotor.pdf4java.core.encodings.internal.PdfDocEncodings;
import com.evnotor.pdf4java.graphics.fonts.cjk.CjkFont;

/**
 * This class represents a standard font object.
 */
public class PDFStandardFont extends PDFFont
{
    /**
     * <p>The font face</p>
     */
    private PDFStandardFontFace face;

    /**
     * <p>The embedded font data</p>
     */
    private CjkFont embeddedFont;

    /**
     * <p>Creates a new font</p>
     * 
     * @param font The font dictionary
     */
    public PDFStandardFont(PDFCosDictionary font)
    {
        // Keeps the given dictionary as it is and only derives the face from it; unlike the other
        // constructors, no dictionary is built here.
        super();
        setCosFont(font);

        // extract the base font name
        String baseFont = font.getAsString(PDFCosNames.BaseFont, null);

        // determine font face
        if (baseFont.equals("/Helvetica"))
        {
            // The fourteen BaseFont names are matched exactly, including the leading slash; the
            // Helvetica and Courier Oblique spellings map to the ITALIC faces.
            this.face = PDFStandardFontFace.HELVETICA;
        }
        else if (baseFont.equals("/Helvetica-Bold"))
        {
            this.face = PDFStandardFontFace.HELVETICA_BOLD;
        }
        else if (baseFont.equals("/Helvetica-Oblique"))
        {
            this.face = PDFStandardFontFace.HELVETICA_ITALIC;
        }
        else if (baseFont.equals("/Helvetica-BoldOblique"))
        {
            this.face = PDFStandardFontFace.HELVETICA_BOLD_ITALIC;
        }
        else if (baseFont.equals("/Times-Roman"))
        {
            this.face = PDFStandardFontFace.TIMES_ROMAN;
        }
        else if (baseFont.equals("/Times-Bold"))
        {
            this.face = PDFStandardFontFace.TIMES_ROMAN_BOLD;
        }
        else if (baseFont.equals("/Times-Italic"))
        {
            this.face = PDFStandardFontFace.TIMES_ROMAN_ITALIC;
        }
        else if (baseFont.equals("/Times-BoldItalic"))
        {
            this.face = PDFStandardFontFace.TIMES_ROMAN_BOLD_ITALIC;
        }
        else if (baseFont.equals("/Courier"))
        {
            this.face = PDFStandardFontFace.COURIER;
        }
        else if (baseFont.equals("/Courier-Bold"))
        {
            this.face = PDFStandardFontFace.COURIER_BOLD;
        }
        else if (baseFont.equals("/Courier-Oblique"))
        {
            this.face = PDFStandardFontFace.COURIER_ITALIC;
        }
        else if (baseFont.equals("/Courier-BoldOblique"))
        {
            this.face = PDFStandardFontFace.COURIER_BOLD_ITALIC;
        }
        else if (baseFont.equals("/Symbol"))
        {
            this.face = PDFStandardFontFace.SYMBOL;
        }
        else if (baseFont.equals("/ZapfDingbats"))
        {
            this.face = PDFStandardFontFace.ZAPFDINGBATS;
        }

        // update font metrics
        updateMetrics();
    }

    /**
     * <p>Creates a new font (Helvetica 10pt)</p>
     */
    public PDFStandardFont()
    {
        // Delegates to the face-and-size constructor, so a fresh dictionary is built for Helvetica
        // at size 10.
        this(PDFStandardFontFace.HELVETICA, 10.0);
    }

    /**
     * <p>Creates a new font</p>
     * 
     * @param face The font face
     * @param size The font size
     */
    public PDFStandardFont(PDFStandardFontFace face, double size)
    {
        super();
        // The size is set before buildCosFont because a CJK face constructs its CjkFont from the
        // current size, and the face is assigned first because buildCosFont reads it.
        setSize(size);
        this.face = face;
        setUnderline(false);
        setStrikethrough(false);
        setCosFont(buildCosFont());
    }

    /**
     * <p>Creates a new font from an existing one</p>
     * 
     * @param font The font object to clone
     */
    public PDFStandardFont(PDFStandardFont font)
    {
        super();
        setSize(font.getSize());
        // The face is copied first, so the setItalic and setBold calls that follow find it already
        // matching and only record the flags. The dictionary is then built anew rather than shared
        // with the source font.
        this.face = font.getFontFace();
        setItalic(font.isItalic());
        setBold(font.isBold());
        setUnderline(font.isUnderline());
        setStrikethrough(font.isStrikethrough());
        setCosFont(buildCosFont());
    }

    /**
     * <p>Returns the font face</p>
     * 
     * @return The font face
     */
    public PDFStandardFontFace getFontFace()
    {
        return this.face;
    }

    /**
     * <p>Sets the font face</p>
     * 
     * @param value The new font face
     * 
     * @see PDFStandardFontFace
     */
    public void setFontFace(PDFStandardFontFace value)
    {
        // update font object
        if (this.face != value)
        {
            // Assigning the current face skips the rebuild; a new face replaces the dictionary,
            // embedded font, encoding and metrics together.
            this.face = value;
            setCosFont(buildCosFont());
        }
    }

    /**
     * <p>Indicates if the font is bold or not</p>
     * 
     * @return <strong>true</strong> if the font is bold, <strong>false</strong> otherwise
     */
    @Override
    public boolean isBold()
    {
        // Starts from true, so any face not listed in the switch counts as bold; SYMBOL and
        // ZAPFDINGBATS are listed and therefore report not bold.
        boolean bold = true;
        switch (this.face)
        {
            case HELVETICA:
            case HELVETICA_ITALIC:
            case COURIER:
            case COURIER_ITALIC:
            case TIMES_ROMAN:
            case TIMES_ROMAN_ITALIC:
            case ZAPFDINGBATS:
            case SYMBOL:
                bold = false;
                break;
        }
        return bold;
    }

    /**
     * <p>Sets if the font is bold or not</p>
     * 
     * @param value <strong>true</strong> for bold, <strong>false</strong> otherwise
     */
    @Override
    public void setBold(boolean value)
    {
        // The base flag is stored first, and then the face moves to its bold or regular sibling:
        // TIMES_ROMAN_ITALIC with true becomes TIMES_ROMAN_BOLD_ITALIC, and COURIER_BOLD with
        // false becomes COURIER. Faces without a sibling, such as SYMBOL and ZAPFDINGBATS, fall to
        // default and keep their face.
        super.setBold(value);

        PDFStandardFontFace newFace = this.face;

        switch (this.face)
        {
            case HELVETICA:
                if (value == true)
                {
                    newFace = PDFStandardFontFace.HELVETICA_BOLD;
                }
                break;
            case HELVETICA_ITALIC:
                if (value == true)
                {
                    newFace = PDFStandardFontFace.HELVETICA_BOLD_ITALIC;
                }
                break;
            case COURIER:
                if (value == true)
                {
                    newFace = PDFStandardFontFace.COURIER_BOLD;
                }
                break;
            case COURIER_ITALIC:
                if (value == true)
                {
                    newFace = PDFStandardFontFace.COURIER_BOLD_ITALIC;
                }
                break;
            case TIMES_ROMAN:
                if (value == true)
                {
                    newFace = PDFStandardFontFace.TIMES_ROMAN_BOLD;
                }
                break;
            case TIMES_ROMAN_ITALIC:
                if (value == true)
                {
                    newFace = PDFStandardFontFace.TIMES_ROMAN_BOLD_ITALIC;
                }
                break;
            case HELVETICA_BOLD:
                if (value != true)
                {
                    newFace = PDFStandardFontFace.HELVETICA;
                }
                break;
            case HELVETICA_BOLD_ITALIC:
                if (value != true)
                {
                    newFace = PDFStandardFontFace.HELVETICA_ITALIC;
                }
                break;
            case COURIER_BOLD:
                if (value != true)
                {
                    newFace = PDFStandardFontFace.COURIER;
                }
                break;
            case COURIER_BOLD_ITALIC:
                if (value != true)
                {
                    newFace = PDFStandardFontFace.COURIER_ITALIC;
                }
                break;
            case TIMES_ROMAN_BOLD:
                if (value != true)
                {
                    newFace = PDFStandardFontFace.TIMES_ROMAN;
                }
                break;
            case TIMES_ROMAN_BOLD_ITALIC:
                if (value != true)
                {
                    newFace = PDFStandardFontFace.TIMES_ROMAN_ITALIC;
                }
                break;
            default:
        }
        
        if (newFace != this.face) this.setFontFace(newFace);
    }

    /**
     * <p>Indicates if the font is italic or not</p>
     * 
     * @return <strong>true</strong> if the font is italic, <strong>false</strong> otherwise
     */
    @Override
    public boolean isItalic()
    {
        // As with isBold, any face not listed counts as italic; the Oblique faces use the ITALIC
        // values, so they report true.
        boolean italic = true;
        switch (this.face)
        {
            case HELVETICA:
            case COURIER:
            case TIMES_ROMAN:
            case ZAPFDINGBATS:
            case SYMBOL:
            case HELVETICA_BOLD:
            case COURIER_BOLD:
            case TIMES_ROMAN_BOLD:
                italic = false;
                break;
        }
        return italic;
    }

    /**
     * <p>Sets if the font is italic or not</p>
     * 
     * @param value <strong>true</strong> for italic, <strong>false</strong> otherwise
     */
    @Override
    public void setItalic(boolean value)
    {
        // Mirrors setBold along the italic axis: HELVETICA_BOLD with true becomes
        // HELVETICA_BOLD_ITALIC, and HELVETICA_ITALIC with false becomes HELVETICA.
        super.setItalic(value);

        PDFStandardFontFace newFace = this.face;
        
        switch (this.face)
        {
            case HELVETICA:
                if (value == true)
                {
                    newFace = PDFStandardFontFace.HELVETICA_ITALIC;
                }
                break;
            case HELVETICA_ITALIC:
                if (value != true)
                {
                    newFace = PDFStandardFontFace.HELVETICA;
                }
                break;
            case COURIER:
                if (value == true)
                {
                    newFace = PDFStandardFontFace.COURIER_ITALIC;
                }
                break;
            case COURIER_ITALIC:
                if (value != true)
                {
                    newFace = PDFStandardFontFace.COURIER;
                }
                break;
            case TIMES_ROMAN:
                if (value == true)
                {
                    newFace = PDFStandardFontFace.TIMES_ROMAN_ITALIC;
                }
                break;
            case TIMES_ROMAN_ITALIC:
                if (value != true)
                {
                    newFace = PDFStandardFontFace.TIMES_ROMAN;
                }
                break;
            case HELVETICA_BOLD:
                if (value == true)
                {
                    newFace = PDFStandardFontFace.HELVETICA_BOLD_ITALIC;
                }
                break;
            case HELVETICA_BOLD_ITALIC:
                if (value != true)
                {
                    newFace = PDFStandardFontFace.HELVETICA_BOLD;
                }
                break;
            case COURIER_BOLD:
                if (value == true)
                {
                    newFace = PDFStandardFontFace.COURIER_BOLD_ITALIC;
                }
                break;
            case COURIER_BOLD_ITALIC:
                if (value != true)
                {
                    newFace = PDFStandardFontFace.COURIER_BOLD;
                }
                break;
            case TIMES_ROMAN_BOLD:
                if (value == true)
                {
                    newFace = PDFStandardFontFace.TIMES_ROMAN_BOLD_ITALIC;
                }
                break;
            case TIMES_ROMAN_BOLD_ITALIC:
                if (value != true)
                {
                    newFace = PDFStandardFontFace.TIMES_ROMAN_BOLD;
                }
                break;
            default:
        }
        
        if (newFace != this.face) this.setFontFace(newFace);
    }

    /**
     * <p>Returns the width of a character</p>
     * 
     * @param c The character
     * 
     * @return The width of the character
     */
    @Override
    public double getCharWidth(char c)
    {
        if (embeddedFont == null)
        {
            // Simple faces encode the character with PdfDocEncodings.DEFAULT and use only the
            // first byte as the index into the face's width row. Masking turns that signed byte
            // into 0..255, so a byte of -23 becomes index 233. The width is returned as the table
            // value, without scaling by size.
            byte[] encoded = PdfDocEncodings.DEFAULT.encode(String.valueOf(c));
            return 1.0 * StandardFontData.charWidths[face.getValue()][(encoded[0] & 0xff)];
        }
        else
        {
            return embeddedFont.getGlyphWidth(c);
        }
    }

    /**
     * <p>Returns the character height of the font</p>
     * 
     * @return The absolute height of the font
     */
    @Override
    public double getAbsoluteHeight()
    {
        if (embeddedFont == null)
        {
            // The cap height is scaled from thousandths by the size: size 10 with a table cap
            // height of 700 gives 10 * 700 / 1000 = 7.0.
            return getSize() * StandardFontData.capHeights[this.face.getValue()] / 1000;
        }
        else
        {
            return embeddedFont.getAbsoluteHeight();
        }
    }

    /**
     * Simple faces report the nominal font size as their height; CJK faces ask the embedded font.
     */
    @Override
    public double getHeight()
    {
        if (embeddedFont == null)
        {
            return getSize();
        }
        else
        {
            return embeddedFont.getHeight();
        }
    }

    /**
     * Word spacing is reported as supported for every simple face, while CJK faces defer to the
     * embedded font.
     */
    @Override
    public boolean getIsWordSpacingSupported()
    {
        if (embeddedFont == null)
        {
            return true;
        }
        else
        {
            return embeddedFont.getIsWordSpacingSupported();
        }
    }

    /**
     * Builds the dictionary for the current face and switches the encoding and metrics to match;
     * callers pass the result to setCosFont. Simple faces clear embeddedFont first, which matters
     * when moving away from a CJK face, because every other method chooses its path by that field.
     */
    private PDFCosDictionaryContainer buildCosFont()
    {
        PDFCosDictionaryContainer font = null;

        int fontIndex = this.face.getValue();

        if (fontIndex < 100)
        {
            // simple font
            embeddedFont = null;
            font = new PDFCosDictionaryContainer();
            font.put(PDFCosNames.Type, PDFCosNames.Font);
            font.put(PDFCosNames.Subtype, PDFCosNames.Type1);
            // Only face values below 12 get a WinAnsiEncoding entry; values from 12 to 99 are
            // written without an Encoding key.
            if (fontIndex < 12)
            {
                font.put(PDFCosNames.Encoding, PDFCosNames.WinAnsiEncoding);
            }
            font.put(PDFCosNames.BaseFont, new PDFCosName(StandardFontData.fontNames[fontIndex]));

            encoding = new PdfDocEncodings();
        }
        else
        {
            embeddedFont = new CjkFont(this.face, size);
            font = (PDFCosDictionaryContainer) embeddedFont.getCosFont();

            encoding = new CjkFontEncoding(false);
        }

        // Metrics are refreshed only after embeddedFont is settled, since updateMetrics branches
        // on it.
        updateMetrics();

        return font;
    }

    private void updateMetrics()
    {
        if (embeddedFont == null)
        {
            int fontIndex = this.face.getValue();
            String fontName = StandardFontData.fontNames[fontIndex].substring(1);
            double[] fontBBox = StandardFontData.boundingBoxes[fontIndex];
            double ascent = StandardFontData.ascents[fontIndex];
            double descent = StandardFontData.descents[fontIndex];
            double leading = 0.0;
            double capHeight = StandardFontData.capHeights[fontIndex];
            double xHeight = StandardFontData.xHeights[fontIndex];
            double stemV = 0.0;
            double stemH = 0.0;
            double fontWidth = StandardFontData.averageWidths[fontIndex];
            double maxWidth = 0.0;
            // Leading, stems and maximum width are not in the tables and stay zero, and this
            // constructor leaves spaceWidth at 0.0.
            this.metrics = new PDFFontMetrics(fontName, ascent, descent, leading, capHeight, xHeight, stemV, stemH, fontWidth, maxWidth, fontBBox, false);
        }
        else
        {
            // CJK faces take the embedded font's metrics object directly.
            this.metrics = embeddedFont.getMetrics();
        }
    }

    /**
     * Both paths convert with PdfDocEncodings.DEFAULT in place of the encoding passed in. Before
     * each CJK conversion, the current horizontal scaling is pushed into the embedded font so its
     * output follows this font's setting.
     */
    @Override
    public byte[] convertString(EncodingLookup encoding, String source, double[] point, boolean changeAncestorHorizontalSap)
    {
        if (embeddedFont == null)
        {
            return super.convertString(PdfDocEncodings.DEFAULT, source, point, changeAncestorHorizontalSap);
        }
        embeddedFont.setHorizontalScaling(getHorizontalScaling());
        return embeddedFont.convertString(PdfDocEncodings.DEFAULT, source, point, changeAncestorHorizontalSap);
    }
}
