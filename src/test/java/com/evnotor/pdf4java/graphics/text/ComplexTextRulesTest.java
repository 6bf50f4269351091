package com.evnotor.pdf4java.graphics.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.evnotor.pdf4java.graphics.fonts.truetype.PDFUnicodeTrueTypeFont;
import com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfFont;
import com.evnotor.pdf4java.graphics.text.bidi.BaseDirection;
import com.evnotor.pdf4java.graphics.text.bidi.BidiAlgorithm;
import com.evnotor.pdf4java.graphics.text.bidi.BidiChar;
import com.evnotor.pdf4java.graphics.text.bidi.BidiParagraph;
import com.evnotor.pdf4java.graphics.text.bidi.BidiText;

import java.util.Arrays;

import org.junit.Test;

/// The rules of complex text: the bidi algorithm (against cases of Unicode's
/// BidiCharacterTest.txt), display order with mirroring, Indic shaping, Arabic joining and
/// mark composition.
public class ComplexTextRulesTest
{
    /// code points; direction (0 LTR, 1 RTL, 2 auto); paragraph level; levels (x = removed);
    /// display order of the characters that are not removed.
    private static final String[] CONFORMANCE = {
        "0061 202B 0062 202C 0020 0031 0020 0032;1;1;2 x 4 x 1 2 1 2;7 6 5 4 0 2",
        "05D0 202B 0062 202C 0020 0031 0020 0032;0;0;1 x 2 x 1 2 1 2;7 6 5 4 2 0",
        "0061 202E 202C 0020 0031 0020 0032 002D 0033;1;1;2 x x 2 2 2 2 2 2;0 3 4 5 6 7 8",
        "0061 2067 202C 202E 2069 0062;1;1;2 2 x x 2 2;0 1 4 5",
        "05D0 2066 202D 2069 05D1;0;0;1 1 x 1 1;4 3 1 0",
        "2066 0029 2066 0661 0028 05D0 0029;1;1;1 2 2 6 5 5 5;1 2 6 5 4 3 0",
        "0028 0661 0029 0061;0;0;0 2 0 0;0 1 2 3",
        "0061 0028 0661 0029;1;1;2 1 2 1;3 2 1 0",
        "05D0 0029 0028 0301 0031 0029;0;0;1 1 1 1 2 1;5 4 3 2 1 0",
        "0661 0009 0028 0662 0029;2;0;2 0 1 2 1;0 1 4 3 2",
        "00AD 0028 2069 0661 0025 0029 0662;2;0;x 0 0 2 0 0 2;1 2 3 4 5 6",
        "0025 0661 0028 0662 0029;2;0;0 2 1 2 1;0 4 3 2 1",
        "062A 0031 002F 0032;2;1;1 2 2 2;1 2 3 0",
        "0061 0062 0063 0020 0028 0627 0628 062C 0020 0064 0065 0066 0029 0020 05D0 05D1 05D2;0;0;0 0 0 0 0 1 1 1 0 0 0 0 0 0 1 1 1;"
            + "0 1 2 3 4 7 6 5 8 9 10 11 12 13 16 15 14",
        "0061 0028 0062 2680 0028 0029 2681;1;1;2 2 2 1 1 1 1;6 5 4 3 0 1 2",
        "0028 0028 05D0 2680 0029 0061 0028 0029 0062;1;1;1 1 1 1 1 2 2 2 2;5 6 7 8 4 3 2 1 0" };

    @Test
    public void resolvesLevelsAndOrderAsUnicodesTests()
    {
        for (String line : CONFORMANCE)
        {
            String[] f = line.split(";");
            int[] codePoints = Arrays.stream(f[0].split(" ")).mapToInt(c -> Integer.parseInt(c, 16)).toArray();
            int direction = Integer.parseInt(f[1]);
            BidiParagraph paragraph = new BidiParagraph(codePoints,
                direction == 0 ? BaseDirection.LEFT_TO_RIGHT : direction == 1 ? BaseDirection.RIGHT_TO_LEFT : BaseDirection.AUTO);
            assertEquals(line, 1, BidiAlgorithm.resolveBidi(paragraph));
            assertEquals(line, Integer.parseInt(f[2]), paragraph.getParagraphLevel());
            String[] levels = f[3].split(" ");
            StringBuilder order = new StringBuilder();
            for (int i = 0; i < codePoints.length; i++)
            {
                if (!levels[i].equals("x"))
                {
                    assertEquals(line, Integer.parseInt(levels[i]), paragraph.getChars()[i].getLevel());
                }
                int shown = paragraph.getChars()[i].getIndex();
                if (shown >= 0 && !levels[shown].equals("x"))
                {
                    order.append(order.length() > 0 ? " " : "").append(shown);
                }
            }
            assertEquals(line, f[4], order.toString());
        }
    }

    @Test
    public void putsTextInDisplayOrderWithMirroredBrackets()
    {
        // left-to-right text without right-to-left characters stays as it is
        assertEquals("a(b)", BidiText.toVisual("a(b)", PDFTextDirection.LEFT_TO_RIGHT));
        // a right-to-left line: reversed, the brackets mirrored back into shape
        assertEquals("(\u05D1)\u05D0", BidiText.toVisual("\u05D0(\u05D1)", PDFTextDirection.RIGHT_TO_LEFT));
        // N0: brackets around Hebrew after Hebrew run with it, before the Latin c
        assertEquals("(\u05D1)\u05D0c", BidiText.toVisual("\u05D0(\u05D1)c", PDFTextDirection.LEFT_TO_RIGHT));
        // W2: digits after an Arabic letter are Arabic numbers, so the percent sign stays out
        assertEquals("1 \u0627%", BidiText.toVisual("\u0627 1%", PDFTextDirection.LEFT_TO_RIGHT));
        // an override reverses Latin letters; the override marks are not shown
        assertEquals("cba", BidiText.toVisual("\u202Eabc\u202C", PDFTextDirection.LEFT_TO_RIGHT));
    }

    private static int[] glyphs(OtfFont font, String text)
    {
        return font.convertCodePointsToGlyphIDs(text.codePoints().toArray(), null);
    }

    private static int glyph(OtfFont font, int codePoint)
    {
        return font.convertCodePointToGlyphIndex(codePoint, null);
    }

    @Test
    public void shapesDevanagariSyllables()
    {
        OtfFont font = new PDFUnicodeTrueTypeFont("/usr/share/fonts/truetype/lohit-devanagari/Lohit-Devanagari.ttf", 12, true).getOtfFont();
        // the reph of ra + virama goes after the base consonant ma
        int[] karma = glyphs(font, "\u0915\u0930\u094D\u092E");
        assertEquals(3, karma.length);
        assertArrayEquals(new int[] { glyph(font, 0x915), glyph(font, 0x92E) }, Arrays.copyOf(karma, 2));
        assertNotEquals(glyph(font, 0x930), karma[2]);
        // ka + virama + ssa is one conjunct (akhn); pa + virama + ra one glyph (blwf and pres)
        assertEquals(1, glyphs(font, "\u0915\u094D\u0937").length);
        assertEquals(1, glyphs(font, "\u092A\u094D\u0930").length);
        // a vowel sign without a consonant gets a dotted circle to stand on, before which it goes
        assertArrayEquals(new int[] { glyph(font, 0x93F), glyph(font, 0x25CC) }, glyphs(font, "\u093F"));
    }

    @Test
    public void joinsArabicLetters()
    {
        OtfFont font = new PDFUnicodeTrueTypeFont("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf", 12, true).getOtfFont();
        // marhaba in display order: final alef, medial beh, initial hah, final reh, initial meem
        // (reh joins only the letter before it)
        int[] shown = glyphs(font, new StringBuilder("\u0645\u0631\u062D\u0628\u0627").reverse().toString());
        int[] forms = Arrays.stream(new int[] { 0xFE8E, 0xFE92, 0xFEA3, 0xFEAE, 0xFEE3 }).map(c -> glyph(font, c)).toArray();
        assertArrayEquals(forms, shown);
        // lam + alef is one ligature
        assertEquals(1, glyphs(font, "\u0627\u0644").length);
        // two marks on a space beside an Arabic letter both keep their glyphs
        assertEquals(4, glyphs(font, "\u0628 \u064E\u064F").length);
    }

    @Test
    public void composesLettersAndMarksTheFontHas()
    {
        OtfFont font = new PDFUnicodeTrueTypeFont("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf", 12, true).getOtfFont();
        // A + circumflex + grave in two steps, e + acute in one; q + acute has no composed letter
        assertArrayEquals(new int[] { glyph(font, 0x1EA6), glyph(font, 0xE9) }, glyphs(font, "A\u0302\u0300e\u0301"));
        assertArrayEquals(new int[] { glyph(font, 'q'), glyph(font, 0x301) }, glyphs(font, "q\u0301"));
    }
}
