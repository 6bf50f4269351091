/*
 * Draws text with TrueType fonts on one-page documents, saves each to a temporary file and checks
 * the result with pdffonts, pdftotext and qpdf run as processes. The checks cover embedding and
 * subsetting, Greek and Cyrillic, bidirectional Hebrew, Devanagari shaping and glyph outlines
 * drawn as paths. save writes the files, uncompressed turns them into qpdf's QDF text, and
 * shownGlyphs pulls the glyph ids out of the TJ operators in that text. The assertions then
 * compare those ids with the font's own lookups made through glyph. The paths and helpers are
 * package-visible and are also used by FontProgramRulesTest.
 */
package com.evnotor.pdf4java.graphics.fonts;

import static com.evnotor.pdf4java.document.DocumentTools.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.PDFPath;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFTrueTypeFont;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFUnicodeTrueTypeFont;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/// The jobs of TrueType and OpenType fonts, each drawn on a page, saved and read back with
/// Debian's poppler tools and qpdf.
public class TrueTypeFontJobsTest
{
    /**
     * Fixed install paths of the font files; the tests need these files to be present.
     */
    static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

    static final String LOHIT = "/usr/share/fonts/truetype/lohit-devanagari/Lohit-Devanagari.ttf";

    private static final PDFBrush BLACK = new PDFBrush(new PDFRgbColor(0, 0, 0));

    /// Saves a one-page document with the text drawn in the font.
    static File save(PDFFont font, String text) throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFPage page = document.getPages().add();
        page.getCanvas().drawString(text, font, BLACK, 50, 50);
        File file = File.createTempFile("fonts", ".pdf");
        file.deleteOnExit();
        document.save(file.getPath());
        return file;
    }

    /// Returns the file with its streams uncompressed (qpdf's QDF form).
    static String uncompressed(File pdf) throws Exception
    {
        // The file is decoded as ISO-8859-1 so that each byte becomes one char and binary stream
        // data cannot break the regex search.
        File qdf = File.createTempFile("fonts", ".qdf");
        qdf.deleteOnExit();
        run("qpdf", "--qdf", "--object-streams=disable", pdf.getPath(), qdf.getPath());
        return new String(Files.readAllBytes(qdf.toPath()), StandardCharsets.ISO_8859_1);
    }

    /// Returns the glyph ids of the hex strings shown by TJ in the page content.
    static ArrayList<Integer> shownGlyphs(File pdf) throws Exception
    {
        ArrayList<Integer> glyphs = new ArrayList<>();
        // Matches each TJ array in the uncompressed content; literal strings inside it are ignored
        // and only hex strings are read.
        Matcher tj = Pattern.compile("\\[([^\\]]*)\\] TJ").matcher(uncompressed(pdf));
        while (tj.find())
        {
            Matcher hex = Pattern.compile("<([0-9A-Fa-f]*)>").matcher(tj.group(1));
            while (hex.find())
            {
                // Each glyph takes four hex digits, that is two bytes; a trailing group shorter
                // than four digits is dropped, and for example <00240039> gives 36 and 57.
                for (int i = 0; i + 4 <= hex.group(1).length(); i += 4)
                {
                    glyphs.add(Integer.parseInt(hex.group(1).substring(i, i + 4), 16));
                }
            }
        }
        return glyphs;
    }

    private static int glyph(PDFTrueTypeFont font, int codePoint)
    {
        return font.getOtfFont().convertCodePointToGlyphIndex(codePoint, null);
    }

    @Test
    public void drawsWithAnEmbeddedSubsetFont() throws Exception
    {
        File subset = save(new PDFTrueTypeFont(DEJAVU, 0, 14, true, true, null), "Hello DejaVu");
        PDFTrueTypeFont whole = new PDFTrueTypeFont(DEJAVU, 0, 14, true, true, null);
        // With subsetting turned off, this file becomes the reference that the subset file must be
        // more than five times smaller than.
        whole.setEnableFontSubset(false);
        File full = save(whole, "Hello DejaVu");

        // pdffonts columns are name, type, encoding, emb, sub and uni: the subset name carries a
        // six-letter tag and shows sub yes, while the whole font has no tag and shows sub no.
        assertTrue(run("pdffonts", subset.getPath()).matches("(?s).*[A-Z]{6}\\+DejaVuSans +CID TrueType +Identity-H +yes yes yes.*"));
        assertTrue(run("pdffonts", full.getPath()).matches("(?s).*\nDejaVuSans +CID TrueType +Identity-H +yes no +yes.*"));
        assertEquals("Hello DejaVu", run("pdftotext", subset.getPath(), "-").trim());
        assertTrue(subset.length() * 5 < full.length());
        run("qpdf", "--check", subset.getPath());
        // the CIDSet of the subset is written, the library's own keys are not
        String file = uncompressed(subset);
        assertTrue(file.contains("/CIDSet"));
        assertFalse(file.contains("/TrueTypeParser") || file.contains("/SessionID"));
    }

    @Test
    public void drawsGreekAndCyrillicWithTheUnicodeFont() throws Exception
    {
        File file = save(new PDFUnicodeTrueTypeFont(DEJAVU, 14, true), "Ελληνικά Кириллица");
        assertEquals("Ελληνικά Кириллица", run("pdftotext", file.getPath(), "-").trim());
    }

    @Test
    public void drawsHebrewMixedWithLatinRightToLeft() throws Exception
    {
        PDFUnicodeTrueTypeFont font = new PDFUnicodeTrueTypeFont(DEJAVU, 14, true);
        ArrayList<Integer> expected = new ArrayList<>();
        // the Hebrew word and the number after it run right to left, the number's digits not
        "abc 123 \u05DD\u05D5\u05DC\u05E9".codePoints().forEach(c -> expected.add(glyph(font, c)));
        assertEquals(expected, shownGlyphs(save(font, "abc \u05E9\u05DC\u05D5\u05DD 123")));
    }

    @Test
    public void drawsDevanagariWithTheFontsSubstitutions() throws Exception
    {
        PDFUnicodeTrueTypeFont font = new PDFUnicodeTrueTypeFont(LOHIT, 20, true);
        // ki: the vowel sign i is drawn before the consonant it follows
        ArrayList<Integer> ki = shownGlyphs(save(font, "\u0915\u093F"));
        assertEquals(2, ki.size());
        assertArrayEquals(new int[] { glyph(font, 0x93F), glyph(font, 0x915) }, new int[] { ki.get(0), ki.get(1) });
        // rka: ra + virama become the reph glyph of the GSUB, placed after ka
        ArrayList<Integer> rka = shownGlyphs(save(font, "\u0930\u094D\u0915"));
        assertEquals(2, rka.size());
        assertEquals(glyph(font, 0x915), (int) rka.get(0));
        // The second glyph is neither ra nor virama, so it must come from the substitution.
        assertNotEquals(glyph(font, 0x930), (int) rka.get(1));
        assertNotEquals(glyph(font, 0x94D), (int) rka.get(1));
    }

    @Test
    public void drawsTheOutlineOfAGlyph() throws Exception
    {
        PDFTrueTypeFont font = new PDFTrueTypeFont(DEJAVU, 0, 14, true, true, null);
        PDFPath path = font.getGlyphOutline('o');
        String ops = new String(path.getStream().toArray(), StandardCharsets.US_ASCII);
        // two closed contours of curves, above the baseline (y goes down)
        assertEquals(2, ops.split("h\n", -1).length - 1);
        assertTrue(ops.startsWith("306.15234375 -483.88671875 m"));

        PDFFixedDocument document = new PDFFixedDocument();
        PDFPage page = document.getPages().add();
        // The outline is moved and scaled to a tenth on the page; its operands must still appear
        // verbatim in the content, so the transform stays apart from the path data.
        page.getCanvas().translateTransform(100, 200);
        page.getCanvas().scaleTransform(0.1, 0.1);
        page.getCanvas().drawPath(BLACK, path);
        File file = File.createTempFile("fonts", ".pdf");
        file.deleteOnExit();
        document.save(file.getPath());
        run("qpdf", "--check", file.getPath());
        // Only the first contour, up to its closing h, is searched for in the saved content.
        assertTrue(uncompressed(file).contains(ops.substring(0, ops.indexOf("h\n"))));
    }
}
