/*
 * Checks the font machinery beneath drawing. Subset font programs are built and parsed again with
 * OtfStreamParser, and kerning is checked both in measured widths and in TJ operands. The tests
 * also cover the layout of the ToUnicode CMap, a CJK font that is not embedded, the lookup of
 * installed fonts, and refilling a form field that uses an embedded composite font. Several tests
 * save a document through TrueTypeFontJobsTest.save and inspect it with pdftotext and pdffonts,
 * run as external processes. Those tools and the DejaVu, Lohit and Liberation fonts must therefore
 * be installed at the paths used.
 */
package com.evnotor.pdf4java.graphics.fonts;

import static com.evnotor.pdf4java.document.DocumentTools.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.core.exceptions.PDFException;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.forms.PDFTextBoxField;
import com.evnotor.pdf4java.graphics.fonts.cjk.CjkFont;
import com.evnotor.pdf4java.graphics.fonts.cjk.CjkFontId;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFTrueTypeFont;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFTrueTypeFontFeatures;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFUnicodeTrueTypeFont;
import com.evnotor.pdf4java.graphics.fonts.truetype.internal.GlyphOutlines;
import com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfFont;
import com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfStreamParser;
import com.evnotor.pdf4java.graphics.fonts.truetype.internal.SystemFontLocator;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;

import org.junit.Test;

/// The rules under the font jobs: subset programs, kerning, ToUnicode CMaps, CJK fonts and
/// the system font lookup.
public class FontProgramRulesTest
{
    /**
     * Returns a glyph's outline path operators as ASCII text, so outlines taken from two font
     * objects can be compared as strings; a glyph missing from a subset gives an empty string,
     * which the assertion on B relies on.
     */
    private static String outline(OtfFont font, int glyph)
    {
        return new String(GlyphOutlines.outlineOf(font, glyph).getStream().toArray(), StandardCharsets.US_ASCII);
    }

    @Test
    public void subsetKeepsUsedAndComponentGlyphs()
    {
        // Only A and U+01FA are used, and U+01FA is a composite glyph, so the subset has to carry
        // its component glyphs as well.
        PDFUnicodeTrueTypeFont font = new PDFUnicodeTrueTypeFont(TrueTypeFontJobsTest.DEJAVU, 12, true);
        font.setUsedChars("A\u01FA");
        OtfFont source = font.getOtfFont();
        PDFBlockStream cidSet = new PDFBlockStream();
        // getFontSubset fills cidSet as a side effect and returns the subset program, which is
        // then parsed again as a standalone font.
        byte[] program = source.getFontSubset(cidSet).toArray();
        OtfFont subset = new OtfStreamParser(new MemoryStream(program), 0, null).loadFont();

        int a = source.convertCodePointToGlyphIndex('A', null), b = source.convertCodePointToGlyphIndex('B', null);
        int ring = source.convertCodePointToGlyphIndex(0x1FA, null);
        // Glyph ids are not renumbered: the subset keeps one width per glyph of the source, so the
        // same index selects the same glyph in both fonts.
        assertEquals(source.getHmtxTable().getWidths().length, subset.getHmtxTable().getWidths().length);
        assertEquals(outline(source, a), outline(subset, a));
        // a composite glyph keeps the glyphs it is made of
        assertEquals(outline(source, ring), outline(subset, ring));
        assertEquals("", outline(subset, b));
        // the checksum adjustment makes the whole file sum to 0xB1B0AFBA
        int sum = 0;
        // Adds the program up as big-endian 32-bit words; int overflow wraps, which gives the
        // modulo 2^32 sum that TrueType checksums use, and a tail shorter than four bytes is left
        // out.
        for (ByteBuffer words = ByteBuffer.wrap(program); words.remaining() >= 4; )
        {
            sum += words.getInt();
        }
        assertEquals(0xB1B0AFBA, sum);
        byte[] bits = cidSet.toArray();
        // The CIDSet holds one bit per glyph id, most significant bit first; for example, glyph 36
        // lies in byte 36 / 8 = 4 under the mask 0x80 >> 4 = 0x08.
        assertTrue((bits[a / 8] & (0x80 >> (a % 8))) != 0);
        assertEquals(0, bits[b / 8] & (0x80 >> (b % 8)));

        // a simple font's subset has no CIDSet
        PDFTrueTypeFont simple = new PDFTrueTypeFont(TrueTypeFontJobsTest.DEJAVU, 0, 12, true, false, null);
        simple.setUsedChars("A");
        PDFBlockStream none = new PDFBlockStream();
        simple.getOtfFont().getFontSubset(none);
        assertEquals(0, none.getLength());
    }

    @Test
    public void readsCollectionsAndSupplementaryCharacters() throws Exception
    {
        // a collection of one font: the 'ttcf' header, then the font with its table offsets moved
        byte[] font = Files.readAllBytes(Paths.get(TrueTypeFontJobsTest.DEJAVU));
        // Builds a collection header: the 'ttcf' tag, version 1.0, a count of one font and that
        // font's offset 16, followed by the font bytes; the gets and puts below use absolute
        // indices, so the buffer position left after the font does not matter.
        ByteBuffer ttc = ByteBuffer.allocate(font.length + 16).putInt(0x74746366).putInt(0x00010000).putInt(1).putInt(16).put(font);
        // numTables is the short at byte 4 of the font, now at 16 + 4; the 16-byte table records
        // follow the 12-byte offset table, and the offset at byte 8 of each record counts from the
        // start of the file, so each one grows by the 16-byte header.
        for (int r = 16 + 12; r < 16 + 12 + 16 * ttc.getShort(16 + 4); r += 16)
        {
            ttc.putInt(r + 8, ttc.getInt(r + 8) + 16);
        }
        assertEquals("DejaVuSans", new OtfStreamParser(new MemoryStream(ttc.array()), 0, null).loadFont().getFriendlyName());
        try
        {
            // Index 1 names a second font that a one-font collection lacks, so loading it must
            // throw PDFException.
            new OtfStreamParser(new MemoryStream(ttc.array()), 1, null).loadFont();
            fail();
        }
        catch (PDFException e)
        {
            // there is no second font
        }
        // a mathematical letter beyond U+FFFF, from the format 12 cmap, and back as text
        File file = TrueTypeFontJobsTest.save(new PDFUnicodeTrueTypeFont("/usr/share/fonts/truetype/dejavu/DejaVuMathTeXGyre.ttf", 14, true), "x\uD835\uDC00");
        // pdftotext reading the surrogate pair back shows that the text mapping covers code points
        // above U+FFFF.
        assertEquals("x\uD835\uDC00", run("pdftotext", file.getPath(), "-").trim());
    }

    @Test
    public void kernsMeasurementAndDrawing()
    {
        // The two fonts differ only in the fifth argument; the first writes hex glyph ids and the
        // second writes literal strings, as the TJ strings below show.
        PDFTrueTypeFont composite = new PDFTrueTypeFont(TrueTypeFontJobsTest.DEJAVU, 0, 10, true, true, null);
        PDFTrueTypeFont simple = new PDFTrueTypeFont(TrueTypeFontJobsTest.DEJAVU, 0, 10, true, false, null);
        // DejaVu Sans kerns A and V by -131 of 2048 units: -0.64 at size 10
        assertEquals(composite.measureString("A") + composite.measureString("V") - 0.6396, composite.measureString("AV"), 1e-3);
        String tj = new String(composite.convertString(composite.getEncoding(), "AV", null, true), StandardCharsets.US_ASCII);
        // A TJ number is in thousandths of text space and is subtracted from the advance, so the
        // kern of -131/2048 em becomes +63.96; the hex form writes the integer 63, while the
        // literal form keeps the fraction.
        assertEquals("<0024>63<0039>", tj);
        tj = new String(simple.convertString(simple.getEncoding(), "AV", null, true), StandardCharsets.US_ASCII);
        assertTrue(tj, tj.matches("\\(A\\) ?63\\.96\\d* ?\\(V\\)"));
        // character spacing leaves the kerning as it is
        simple.setCharacterSpacing(1);
        tj = new String(simple.convertString(simple.getEncoding(), "AV", null, true), StandardCharsets.US_ASCII);
        assertTrue(tj, tj.matches("\\(A\\) ?63\\.96\\d* ?\\(V\\)"));
        // a font without a kern table measures plain widths
        PDFTrueTypeFont lohit = new PDFTrueTypeFont(TrueTypeFontJobsTest.LOHIT, 0, 10, true, true, null);
        assertFalse(lohit.getIsKerningAvailable());
        assertEquals(lohit.measureString("A") + lohit.measureString("V"), lohit.measureString("AV"), 1e-9);
    }

    @Test
    public void writesAdjustmentsWithADecimalPointInAnyLocale()
    {
        PDFTrueTypeFont composite = new PDFTrueTypeFont(TrueTypeFontJobsTest.DEJAVU, 0, 10, true, true, null);
        // The default locale is switched to German, whose decimal separator is a comma, and is
        // restored in finally so that later tests run under the original locale.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try
        {
            String tj = new String(composite.convertString(composite.getEncoding(), "AV", new double[] { 0, 10 }, false), StandardCharsets.US_ASCII);
            // The adjustment must still be written with a period and not a comma.
            assertTrue(tj, tj.matches("<0024>-\\d+\\.\\d+<0039>"));
            tj = new String(composite.convertStringJustified("A V", 30, false), StandardCharsets.US_ASCII);
            assertFalse(tj, tj.contains(","));
        }
        finally
        {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void drawsStandardLigaturesThatKeepTheirText() throws Exception
    {
        PDFTrueTypeFontFeatures features = new PDFTrueTypeFontFeatures();
        features.setEnableStandardLigatures(true);
        File file = TrueTypeFontJobsTest.save(new PDFTrueTypeFont(TrueTypeFontJobsTest.DEJAVU, 0, 14, true, true, features), "office");
        // o, the ffi ligature, c, e
        assertEquals(4, TrueTypeFontJobsTest.shownGlyphs(file).size());
        // pdftotext still reads "office", so the ligature glyph maps back to all three letters ffi
        // in the text mapping.
        assertEquals("office", run("pdftotext", file.getPath(), "-").trim());
    }

    @Test
    public void writesToUnicodeInBlocksOfAHundred()
    {
        // Glyph ids 1 to 150 map to 0x41 upward, so glyph 1 maps to A; the 150 entries have to be
        // split into one block of 100 and one of 50.
        HashMap<Integer, int[]> map = new HashMap<>();
        for (int g = 1; g <= 150; g++)
        {
            map.put(g, new int[] { 0x40 + g });
        }
        map.put(5, new int[] { 0x1F600 });
        String cmap = new String(PDFFont.getToUnicodeCMap(map).getStream(), StandardCharsets.US_ASCII);
        assertTrue(cmap.contains("100 beginbfchar\n<0001> <0041>\n"));
        // A code point beyond U+FFFF is written as its UTF-16 surrogate pair, here U+1F600 as D83D
        // DE00.
        assertTrue(cmap.contains("<0005> <D83DDE00>\n"));
        assertTrue(cmap.contains("endbfchar\n50 beginbfchar\n"));
    }

    @Test
    public void drawsWithACjkFont() throws Exception
    {
        CjkFont font = new CjkFont(CjkFontId.SINOTYPESONGLIGHT, 10);
        // ideographs are 1000 wide, Latin characters half of that
        assertEquals(20, font.measureString("\u4E2D a"), 1e-9);
        File file = TrueTypeFontJobsTest.save(font, "\u4E2D\u6587 Text");
        // pdffonts must list the font with the UniGB-UCS2-H encoding as CID Type 0, with the emb
        // and sub columns showing no and the uni column showing yes.
        assertTrue(run("pdffonts", file.getPath()).matches("(?s).*STSong-Light-UniGB-UCS2-H +CID Type 0 +UniGB-UCS2-H +no +no +yes.*"));
        assertEquals("\u4E2D\u6587 Text", run("pdftotext", file.getPath(), "-").trim());
    }

    @Test
    public void findsInstalledFontsByFamilyAndStyle()
    {
        // Arial is not installed: its metric-compatible stand-in is
        assertEquals("LiberationSans", new OtfStreamParser(SystemFontLocator.getMatchedFontData("Arial", 0), 0, null).loadFont().getFriendlyName());
        // Style 1 selects the bold face of the family.
        assertEquals("DejaVuSans-Bold", new OtfStreamParser(SystemFontLocator.getMatchedFontData("DejaVu Sans", 1), 0, null).loadFont().getFriendlyName());
        // A family that matches nothing gives null, not a fallback font.
        assertEquals(null, SystemFontLocator.getMatchedFontData("No Such Family", 0));
    }

    @Test
    public void refillsAFieldInTheCompositeFontItsFileEmbeds() throws Exception
    {
        // two text boxes of one embedded composite font, saved; the reloaded file refills one
        PDFFixedDocument document = new PDFFixedDocument();
        PDFTrueTypeFont font = new PDFTrueTypeFont(TrueTypeFontJobsTest.DEJAVU, 0, 14, true, true, null);
        PDFPage page = document.getPages().add();
        // Both boxes are given the same font object and the same text.
        for (int i = 0; i < 2; i++)
        {
            PDFTextBoxField box = new PDFTextBoxField("box" + i);
            box.getWidget(0).setDisplayRectangle(50, 50 + 40 * i, 200, 30);
            box.getWidget(0).setFont(font);
            page.addField(box);
            box.setText("Alpha");
        }
        File file = File.createTempFile("fonts", ".pdf"), refilled = File.createTempFile("fonts", ".pdf");
        file.deleteOnExit();
        refilled.deleteOnExit();
        document.save(file.getPath());
        // The field is refilled in a document loaded from the saved file, so the Omega, which
        // Alpha never used, must be drawn with the program the file embeds.
        document = new PDFFixedDocument(file.getPath());
        ((PDFTextBoxField) document.getForm().getField("box0")).setText("\u03A9mega");
        document.save(refilled.getPath());

        // the new text shows glyphs of the embedded program, and both texts read back
        assertTrue(TrueTypeFontJobsTest.shownGlyphs(refilled).contains(font.getOtfFont().convertCodePointToGlyphIndex(0x3A9, null)));
        assertEquals("\u03A9mega Alpha", run("pdftotext", refilled.getPath(), "-").replaceAll("\\s+", " ").trim());
        // The pattern is anchored at a line start, so it accepts the font name only without a
        // subset tag, and it requires the emb column to show yes.
        assertTrue(run("pdffonts", refilled.getPath()).matches("(?s).*\nDejaVuSans +CID TrueType +Identity-H +yes.*"));
    }
}
