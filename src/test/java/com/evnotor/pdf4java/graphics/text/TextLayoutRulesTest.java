/*
 * Checks the layers under text drawing, mostly against a shared 10-point Helvetica: encoding
 * strings into TJ bytes, widths of the standard fonts, fonts made from COS dictionaries, line
 * splitting through TextLine, fitting lines to a height and aligning them through FontNameMatcher,
 * the formatted-content layout, pen-only underlined text, and DefaultTextMeasurer. Most expected
 * values are worked out from standard font widths at size 10, so a point equals 100 thousandths of
 * an em. The underline test reads back the page's raw content stream instead.
 */
package com.evnotor.pdf4java.graphics.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.encodings.internal.PdfDocEncodings;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.PDFPen;
import com.evnotor.pdf4java.graphics.PDFStringAppearanceOptions;
import com.evnotor.pdf4java.graphics.PDFStringHorizontalAlign;
import com.evnotor.pdf4java.graphics.PDFStringLayoutOptions;
import com.evnotor.pdf4java.graphics.PDFStringVerticalAlign;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.fonts.PDFFontMetrics;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFontFace;
import com.evnotor.pdf4java.graphics.fonts.builtin.measure.DefaultTextMeasurer;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFTrueTypeFont;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedContent;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedParagraph;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedTextBlock;
import com.evnotor.pdf4java.graphics.formattedcontent.layout.FormattedLineCollection;
import com.evnotor.pdf4java.graphics.text.layout.LayoutLine;
import com.evnotor.pdf4java.graphics.text.layout.TextLine;
import com.evnotor.pdf4java.internal.contentstream.FontNameMatcher;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/// The rules under text drawing: encoding into TJ arrays, line breaking, fitting lines to a
/// height, fonts from dictionaries, and the formatted-content layout.
public class TextLayoutRulesTest
{
    /**
     * Shared by several tests and never changed; tests that need character spacing or underlining
     * make their own font.
     */
    private static final PDFStandardFont HELVETICA = new PDFStandardFont(PDFStandardFontFace.HELVETICA, 10);

    /**
     * ISO-8859-1 maps each byte to one char, so the octal escapes and raw bytes compare as they
     * are.
     */
    private static String tj(byte[] array)
    {
        return new String(array, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void encodesLiteralsPositionsAndJustification()
    {
        // delimiters escaped, bytes outside printable ASCII in octal (WinAnsi e-acute is 351)
        assertEquals("(a\\(b\\)\\\\\\351)", tj(HELVETICA.convertString("a(b)\\\u00e9", false)));
        // c placed at 30 instead of its natural 10 + 5.56 + 5.56
        assertEquals("(ab)-888 (c)", tj(HELVETICA.convertString(PdfDocEncodings.DEFAULT, "abc", new double[] { 10, Double.NaN, 30 }, false)));
        // with a character spacing of 1 the natural place of c is 10 + 6.56 + 6.56
        PDFStandardFont spaced = new PDFStandardFont(PDFStandardFontFace.HELVETICA, 10);
        spaced.setCharacterSpacing(1);
        // Without spacing the gap is 30 - 21.12 = 8.88 points, and 8.88 / 10 * 1000 gives -888;
        // with spacing 30 - 23.12 = 6.88 gives -688. NaN leaves b at its natural place inside the
        // same literal as a.
        assertEquals("(ab)-688 (c)", tj(spaced.convertString(PdfDocEncodings.DEFAULT, "abc", new double[] { 10, Double.NaN, 30 }, false)));
        // 10 points to share in one gap of Courier "a b" (18 wide): 1000 thousandths at size 10
        PDFStandardFont courier = new PDFStandardFont(PDFStandardFontFace.COURIER, 10);
        assertEquals("(a )-1000 (b)", tj(courier.convertStringJustified("a b", 28, false)));
        // With no space in "ab" there is no gap to widen, so the literal is left whole even though
        // 100 is far wider.
        assertEquals("(ab)", tj(HELVETICA.convertStringJustified("ab", 100, false)));
    }

    @Test
    public void widthsCoverWinAnsiSymbolAndDingbats()
    {
        assertEquals(556, HELVETICA.getCharWidth('\u20ac'), 0);
        assertEquals(631, new PDFStandardFont(PDFStandardFontFace.SYMBOL, 10).getCharWidth('a'), 0);
        assertEquals(974, new PDFStandardFont(PDFStandardFontFace.ZAPFDINGBATS, 10).getCharWidth('!'), 0);
        // metrics read for another encoding leave the standard table as it is (MacRoman E9 is E-grave, 667)
        PDFCosDictionary font = new PDFCosDictionary();
        font.put(PDFCosNames.Subtype, PDFCosNames.Type1);
        font.put(PDFCosNames.BaseFont, new PDFCosName("/Helvetica"));
        PDFFontMetrics metrics = PDFFontMetrics.create(font, PdfDocEncodings.MAC_ROMAN);
        // Code 0xE9 is read through MacRoman here, yet the shared HELVETICA still returns 556 for
        // e-acute afterwards.
        assertEquals(667, metrics.getCharWidth(0xE9));
        assertEquals(556, HELVETICA.getCharWidth('\u00e9'), 0);
    }

    @Test
    public void fontsFromDictionaries()
    {
        PDFCosDictionary font = new PDFCosDictionary();
        font.put(PDFCosNames.Subtype, PDFCosNames.Type1);
        font.put(PDFCosNames.BaseFont, new PDFCosName("/Courier-Bold"));
        PDFFont standard = PDFFont.createFont(font);
        assertEquals(PDFStandardFontFace.COURIER_BOLD, ((PDFStandardFont) standard).getFontFace());
        // The same dictionary with Subtype changed to TrueType yields a PDFTrueTypeFont instead of
        // a standard font.
        font.put(PDFCosNames.Subtype, PDFCosNames.TrueType);
        assertTrue(PDFFont.createFont(font) instanceof PDFTrueTypeFont);
    }

    @Test
    public void splitsAtSpacesBreaksAndLongWords()
    {
        PDFStringLayoutOptions options = new PDFStringLayoutOptions();
        // The width is exactly that of "one two", so the first line fills it to the last point, as
        // the check below confirms.
        options.setWidth(HELVETICA.measureString("one two"));
        // The four lines are "one two", "three" ended by CRLF, the empty line made by the second
        // line feed, and "four".
        PDFTextLineCollection lines = TextLine.create("one two three\r\n\nfour", HELVETICA, PDFTextDirection.LEFT_TO_RIGHT).splitLines(options);
        assertEquals(4, lines.size());
        assertEquals(options.getWidth(), lines.get(0).getWidth(), 1e-9);
        assertFalse(((LayoutLine) lines.get(0)).isJustifiedEnd());
        assertTrue(((LayoutLine) lines.get(1)).isJustifiedEnd() && lines.get(2).getWidth() == 0);
        assertTrue(lines.get(0).canJustify() && !lines.get(1).canJustify());
        // a word wider than the line overflows unless wrapping inside words is forced
        options.setWidth(HELVETICA.measureString("abc"));
        assertEquals(1, TextLine.create("abcdefg", HELVETICA, PDFTextDirection.LEFT_TO_RIGHT).splitLines(options).size());
        options.setForceLongWordsWrap(true);
        // With forced wrapping the seven letters break into three pieces, none wider than "abc".
        assertEquals(3, TextLine.create("abcdefg", HELVETICA, PDFTextDirection.LEFT_TO_RIGHT).splitLines(options).size());
    }

    @Test
    public void fitsLinesToTheHeightAndAlignsThem()
    {
        PDFStringLayoutOptions options = new PDFStringLayoutOptions();
        // A width of 1 is narrower than any word, so each of the four words takes its own line.
        options.setWidth(1);
        PDFTextLineCollection lines = TextLine.create("a b c d", HELVETICA, PDFTextDirection.LEFT_TO_RIGHT).splitLines(options);
        PDFStringAppearanceOptions appearance = new PDFStringAppearanceOptions(HELVETICA, null, new PDFBrush(new PDFRgbColor(0, 0, 0)));
        double capHeight = 7.18;
        double descent = 2.07;
        // two lines need the cap height, one line step and the descent
        options.setHeight(capHeight + 10 + descent);
        double[] offset = new double[1];
        // Three lines would need 10 more points than the height 19.25, so only two are kept;
        // offset[0] receives the first baseline, one cap height below the top.
        assertEquals(2, FontNameMatcher.alignLines(lines, appearance, options, offset).size());
        assertEquals(capHeight, offset[0], 1e-9);
        options.setVerticalAlign(PDFStringVerticalAlign.BOTTOM);
        options.setHeight(50);
        assertEquals(4, FontNameMatcher.alignLines(lines, appearance, options, offset).size());
        // Bottom-aligned with all four lines fitting, the last baseline sits the descent above 50
        // and the first three 10-point steps higher: 50 - 2.07 - 30 = 17.93.
        assertEquals(50 - descent - 30, offset[0], 1e-9);
        // right-aligned point moves back by the width, below by the cap height
        double[] p = { 100, 100 };
        FontNameMatcher.alignTextPoint(40, HELVETICA, PDFStringHorizontalAlign.RIGHT, PDFStringVerticalAlign.TOP, p, 0);
        assertEquals(60, p[0], 1e-9);
        assertEquals(100 + capHeight, p[1], 1e-9);
    }

    @Test
    public void formattedLinesBreakAlignAndFit()
    {
        PDFFormattedContent content = new PDFFormattedContent();
        PDFFormattedParagraph paragraph = new PDFFormattedParagraph();
        paragraph.setHorizontalAlign(PDFStringHorizontalAlign.CENTER);
        paragraph.getBlocks().add(new PDFFormattedTextBlock("one two\nthree "));
        paragraph.getBlocks().add(new PDFFormattedTextBlock("abcdefghijklmnop"));
        content.getParagraphs().add(paragraph);
        double width = HELVETICA.measureString("abcdefgh");
        // The content is laid out at the width of "abcdefgh", which sets where the long word
        // breaks.
        FormattedLineCollection lines = content.layoutLines(width);
        // "one two" (line break), "three", and the long word broken in two
        assertEquals(4, lines.size());
        assertTrue(lines.get(0).endsWithLineBreak() && lines.get(0).isParagraphStart() && lines.get(3).isParagraphEnd());
        // Centred: half the width left over by "three"; the trailing space of the block is not
        // counted.
        assertEquals((width - HELVETICA.measureString("three")) / 2, lines.get(1).getLeftOffset(), 1e-9);
        assertEquals("abcdefgh", lines.get(2).getBlocks().get(0).toString());
        // The content is as wide as its widest line, which the first piece of the long word fills
        // exactly.
        assertEquals(width, content.getWidth(), 1e-9);
        // each line steps 10 down from the first baseline at the cap height and reaches the
        // line height below its top
        assertEquals(2, content.getLinesToDraw(20));
        assertEquals(1, content.getLinesToDraw(19.9));
        // A height of 0 returns all four lines rather than none.
        assertEquals(4, content.getLinesToDraw(0));
    }

    @Test
    public void underlinedTextDrawnWithAPenOnly()
    {
        PDFPage page = new PDFFixedDocument().getPages().add();
        PDFStandardFont font = new PDFStandardFont(PDFStandardFontFace.HELVETICA, 10);
        // Underlining is set on a separate font so the shared HELVETICA keeps no underline.
        font.setUnderline(true);
        PDFStringLayoutOptions layout = new PDFStringLayoutOptions();
        layout.setX(10);
        layout.setY(10);
        page.getCanvas().drawString("Outline", new PDFStringAppearanceOptions(font, new PDFPen(new PDFRgbColor(255, 0, 0), 1), null), layout);
        // The second call gives a width, so the same text goes through the layout path rather than
        // being drawn at a point.
        layout.setWidth(100);
        page.getCanvas().drawString("Outline", new PDFStringAppearanceOptions(font, new PDFPen(new PDFRgbColor(255, 0, 0), 1), null), layout);
        // Splitting on " l\nS" into three pieces means exactly two lines stroked, one underline
        // per call; no " sc" means no fill colour was set, as no brush is given.
        String content = new String(((PDFBlockStream) page.getCanvas().getCanvasCosStream().getInternalStream()).toArray(), StandardCharsets.ISO_8859_1);
        // stroked glyphs, and both underlines in the pen's colour
        assertTrue(content.contains("1 Tr\n") && content.split(" l\nS").length == 3 && !content.contains(" sc\n"));
    }

    @Test
    public void builtInMeasurerUsesHelvetica()
    {
        DefaultTextMeasurer measurer = new DefaultTextMeasurer();
        // The measurer's width at size 24 is the 10-point Helvetica width scaled by 2.4.
        assertEquals(HELVETICA.measureString("Caf\u00e9") * 2.4, measurer.measureWidth("Caf\u00e9", 24), 1e-9);
        // The content uses the given resource name, writes the size as 24.0 and encodes e-acute as
        // octal 351.
        assertEquals("BT /f 24.0 Tf [(Caf\\351)] TJ ET\n", measurer.buildTextContent("Caf\u00e9", 24, "f"));
        assertEquals(1470, measurer.getHeightInFontUnits());
    }
}
