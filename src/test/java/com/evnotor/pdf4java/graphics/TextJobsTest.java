/*
 * Drives the text API end to end: each test draws strings, a paragraph or formatted content, saves
 * through save (which asserts qpdf --check reports no errors) and reads back words with pdftotext
 * -bbox, or renders the page to pixels. words returns the words joined by single spaces and
 * appends one box per word in the same order, so a word's box is found by its index. Other tests
 * measure standard-font widths directly and run an example program against the test classpath.
 */
package com.evnotor.pdf4java.graphics;

import static com.evnotor.pdf4java.document.DocumentTools.run;
import static com.evnotor.pdf4java.graphics.images.ImageSamples.render;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.actions.PDFUriAction;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFontFace;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFTrueTypeFont;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedContent;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedParagraph;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedTextBlock;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/// The text jobs, tried as a user would and read back with poppler and qpdf.
public class TextJobsTest
{
    /**
     * A fresh folder per test, deleted by JUnit afterward; save and the example test write into
     * it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final PDFBrush BLACK = new PDFBrush(new PDFRgbColor(0, 0, 0));

    @Test
    public void helloAtPointRightAlignedAndRotated() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFPage page = document.getPages().add();
        PDFStandardFont font = new PDFStandardFont(PDFStandardFontFace.HELVETICA, 24);
        // Per the box checks below, the point is the text's top-left: xMin and yMin come out at
        // 50.
        page.getCanvas().drawString("Hello PDF", font, BLACK, 50, 50);
        PDFStringLayoutOptions right = new PDFStringLayoutOptions();
        right.setX(550);
        right.setY(150);
        right.setHorizontalAlign(PDFStringHorizontalAlign.RIGHT);
        page.getCanvas().drawString("Right", new PDFStringAppearanceOptions(font, null, BLACK), right);
        PDFStringLayoutOptions rotated = new PDFStringLayoutOptions();
        rotated.setX(100);
        rotated.setY(500);
        rotated.setRotation(90);
        page.getCanvas().drawString("Turned", new PDFStringAppearanceOptions(font, null, BLACK), rotated);
        ArrayList<double[]> boxes = new ArrayList<double[]>();
        // Four words: Hello and PDF from the first string, then Right and Turned.
        List<String> words = Arrays.asList(words(save(document), boxes).split(" "));
        assertEquals(4, words.size());
        double[] hello = boxes.get(words.indexOf("Hello"));
        assertEquals(50, hello[0], 0.5);
        assertEquals(50, hello[1], 1);
        // Index 2 is xMax: right alignment makes x 550 the end of the text.
        assertEquals(550, boxes.get(words.indexOf("Right"))[2], 0.5);
        // turned up: the word runs from y 500 upwards, its capitals to the right of x 100
        double[] turned = boxes.get(words.indexOf("Turned"));
        assertEquals(500, turned[3], 0.5);
        // turned[0] and turned[2] are xMin and xMax, so the word is under 31 wide, about one
        // 24-point line; yMin below 450 means it is over 50 tall.
        assertTrue(turned[0] >= 99 && turned[2] < 130 && turned[1] < 450);
    }

    @Test
    public void underlineAndStrikethroughFollowTheAlignedText() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFStandardFont font = new PDFStandardFont(PDFStandardFontFace.HELVETICA, 24);
        // Underline and strikethrough are set on the font, so every string drawn with it gets both
        // lines.
        font.setUnderline(true);
        font.setStrikethrough(true);
        PDFStringLayoutOptions right = new PDFStringLayoutOptions();
        right.setX(550);
        right.setY(400);
        right.setHorizontalAlign(PDFStringHorizontalAlign.RIGHT);
        document.getPages().add().getCanvas().drawString("mm mm", new PDFStringAppearanceOptions(font, null, BLACK), right);
        BufferedImage page = render(save(document));
        // the text runs from 463.4 to 550, its baseline at 417.2 (the cap height below the point);
        // down the space between the words only the lines are dark: the strikethrough within the
        // x-height (404.7 to 417.2), the underline just under the baseline
        StringBuilder dark = new StringBuilder();
        // Forty rows at x 506, in the gap between the words, become '#' where the blue channel is
        // below 128.
        for (int y = 390; y < 430; y++)
            dark.append((page.getRGB(506, y) & 0xFF) < 128 ? "#" : "-");
        // Light above, a dark band, at least two light rows, a second band, light below; index 28
        // is y 418, just under the baseline, and must be dark.
        assertTrue(dark.toString(), dark.toString().matches("-{16,}#+-{2,}#+-{10,}") && dark.charAt(28) == '#');
        // The underline reaches both ends of the text, 463.4 and 550.
        assertTrue((page.getRGB(464, 419) & 0xFF) < 128 && (page.getRGB(548, 419) & 0xFF) < 128);
    }

    @Test
    public void spacedAndScaledTextEndsAndLandsWhereAsked() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFPage page = document.getPages().add();
        String dejaVu = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
        // glyphs placed at 350 and 400 with Tz 150 in a simple, a composite and a CJK font, then
        // lines right-aligned at 500 in kerned DejaVu: simple with Tz 150, composite with Tc 4
        PDFFont[] fonts = { new PDFStandardFont(PDFStandardFontFace.HELVETICA, 20), new PDFTrueTypeFont(dejaVu, 0, 20, true, true, null),
                new PDFStandardFont(PDFStandardFontFace.KOZMINPROVIREGULAR, 20), new PDFTrueTypeFont(dejaVu, 0, 20, true, false, null),
                new PDFTrueTypeFont(dejaVu, 0, 20, true, true, null) };
        for (int i = 0; i < 5; i++)
        {
            PDFStringLayoutOptions layout = new PDFStringLayoutOptions();
            layout.setY(100 + 40 * i);
            layout.setX(500);
            layout.setHorizontalAlign(PDFStringHorizontalAlign.RIGHT);
            // For the first three lines explicit glyph positions put A at 350 and B at 400,
            // overriding right alignment.
            if (i < 3)
                layout.setXs(new double[] { 350, 400 });
            if (i < 4)
                fonts[i].setHorizontalScaling(150);
            else
                fonts[i].setCharacterSpacing(4);
            page.getCanvas().drawString(i < 3 ? "AB" : "Wave", new PDFStringAppearanceOptions(fonts[i], null, BLACK), layout);
        }
        ArrayList<double[]> boxes = new ArrayList<double[]>();
        String text = words(save(document), boxes);
        // the spaced letters may be read as words of their own
        assertTrue(text, text.matches("A B A B A B Wave W ?a ?v ?e"));
        // Boxes 0 to 5 are the A/B pairs of the first three lines.
        for (int i = 0; i < 6; i += 2)
        {
            assertEquals(350, boxes.get(i)[0], 0.1);
            assertEquals(400, boxes.get(i + 1)[0], 0.1);
        }
        // the character spacing after the last glyph ends at 500
        assertEquals(500, boxes.get(6)[2], 0.1);
        assertEquals(496, boxes.get(boxes.size() - 1)[2], 0.1);
    }

    @Test
    public void cjkStandardFacesDrawKoreanChineseAndJapanese() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFPage page = document.getPages().add();
        // One string per face, in the order of faces.
        String[] texts = { "\uc548\ub155\ud558\uc138\uc694", "\u4f60\u597d\u4e16\u754c", "\u3053\u3093\u306b\u3061\u306f" };
        PDFStandardFontFace[] faces = { PDFStandardFontFace.HANYANGSYSTEMSGOTHICMEDIUM, PDFStandardFontFace.SINOTYPESONGLIGHT,
                PDFStandardFontFace.KOZMINPROVIREGULAR };
        for (int i = 0; i < 3; i++)
            page.getCanvas().drawString(texts[i], new PDFStandardFont(faces[i], 12), BLACK, 50, 50 + 20 * i);
        // The extracted text must equal the three strings joined by single spaces.
        assertEquals(String.join(" ", texts), words(save(document), new ArrayList<double[]>()));
    }

    @Test
    public void justifiedParagraphStaysInsideItsRectangle() throws Exception
    {
        String paragraph = "Far out in the uncharted backwaters of the unfashionable end of the western spiral arm "
                + "of the Galaxy lies a small unregarded yellow sun, orbited at a distance of roughly ninety-two "
                + "million miles by an utterly insignificant little blue green planet.";
        PDFFixedDocument document = new PDFFixedDocument();
        PDFPage page = document.getPages().add();
        PDFStringLayoutOptions layout = new PDFStringLayoutOptions();
        layout.setX(100);
        layout.setY(100);
        layout.setWidth(200);
        layout.setHeight(300);
        // Justified text inside the rectangle x 100..300, y 100..400.
        layout.setHorizontalAlign(PDFStringHorizontalAlign.JUSTIFIED);
        PDFStandardFont font = new PDFStandardFont(PDFStandardFontFace.TIMES_ROMAN, 12);
        page.getCanvas().drawString(paragraph, new PDFStringAppearanceOptions(font, null, BLACK), layout);
        ArrayList<double[]> words = new ArrayList<double[]>();
        // Equality with the source means every word was drawn and read back in order with single
        // spaces, hyphenated words included.
        assertEquals(paragraph, words(save(document), words));
        double right = 0;
        for (double[] word : words)
        {
            // Each box lies within the rectangle, with 0.1 of slack sideways and 1 at the top.
            assertTrue(word[0] >= 99.9 && word[2] <= 300.1 && word[1] >= 99 && word[3] <= 400);
            right = Math.max(right, word[2]);
        }
        // justified lines reach the right edge, and there are several of them
        assertEquals(300, right, 0.1);
        // The last word's top is over 48 below the first's, more than four times the 12-point
        // size.
        assertTrue(words.get(words.size() - 1)[1] > words.get(0)[1] + 48);
    }

    @Test
    public void measuresWithTheAfmWidths()
    {
        // AFM widths of H e l l o: Courier 600 each; Helvetica-Bold 722 556 278 278 611;
        // Times-Italic 722 444 278 278 500
        assertEquals(30.0, new PDFStandardFont(PDFStandardFontFace.COURIER, 10).measureString("Hello"), 1e-9);
        // Width is the AFM widths summed, over 1000, times the size: 2445 / 1000 × 10 = 24.45.
        assertEquals(24.45, new PDFStandardFont(PDFStandardFontFace.HELVETICA_BOLD, 10).measureString("Hello"), 1e-9);
        // 2222 / 1000 × 10 = 22.22; the 1e-9 tolerance leaves no room for kerning or rounding.
        assertEquals(22.22, new PDFStandardFont(PDFStandardFontFace.TIMES_ROMAN_ITALIC, 10).measureString("Hello"), 1e-9);
    }

    @Test
    public void formattedContentWithSuperscriptAndLink() throws Exception
    {
        PDFFormattedContent content = new PDFFormattedContent();
        PDFFormattedParagraph first = new PDFFormattedParagraph();
        PDFFormattedTextBlock energy = new PDFFormattedTextBlock("E = mc");
        // The superscript uses 6-point Helvetica and is read back as a separate word, 2.
        energy.getSuperscript().add(new PDFFormattedTextBlock("2", new PDFStandardFont(PDFStandardFontFace.HELVETICA, 6)));
        first.getBlocks().add(energy);
        content.getParagraphs().add(first);
        PDFFormattedParagraph second = new PDFFormattedParagraph();
        second.getBlocks().add(new PDFFormattedTextBlock("Read "));
        PDFFormattedTextBlock link = new PDFFormattedTextBlock("more");
        PDFUriAction action = new PDFUriAction();
        action.setURI("https://example.com/");
        // The action belongs to the block, so only "more" becomes a link.
        link.setAction(action);
        second.getBlocks().add(link);
        content.getParagraphs().add(second);
        PDFFixedDocument document = new PDFFixedDocument();
        PDFPage page = document.getPages().add();
        // Content laid out from (50, 50) within a 300 by 200 box.
        page.getCanvas().drawFormattedContent(content, 50, 50, 300, 200);
        File file = save(document);
        ArrayList<double[]> words = new ArrayList<double[]>();
        // Word indexes: 0 E, 1 =, 2 mc, 3 2, 4 Read, 5 more; the assertion below uses 2, 3 and 4.
        assertEquals("E = mc 2 Read more", words(file, words));
        // the superscript sits above the baseline of "mc", the second paragraph below the first
        assertTrue(words.get(3)[1] < words.get(2)[1] - 1 && words.get(4)[1] > words.get(2)[3]);
        // qpdf --json dumps the objects; the file must hold a Link annotation and the action's
        // URI.
        String json = run("qpdf", "--json", file.getPath());
        assertTrue(json.contains("\"/Subtype\": \"/Link\"") && json.contains("https://example.com/"));
    }

    @Test
    public void readmeExampleWritesAValidFile() throws Exception
    {
        File out = new File(folder.getRoot(), "hello.pdf");
        // The java launcher runs the example's source with the test classpath so it reaches the
        // library; the output path is its argument.
        run("java", "-cp", System.getProperty("java.class.path"), "example/HelloPdf.java", out.getPath());
        assertTrue(run("qpdf", "--check", out.getPath()).contains("No syntax or stream encoding errors"));
        // pdftotext writes to standard output with "-"; trimming drops its trailing line breaks.
        assertEquals("Hello PDF", run("pdftotext", out.getPath(), "-").trim());
    }

    private File save(PDFFixedDocument document) throws Exception
    {
        // Unlike CanvasTools.save, writes into the test's temporary folder and asserts qpdf's
        // success message.
        File file = folder.newFile();
        document.save(file.getPath());
        assertTrue(run("qpdf", "--check", file.getPath()).contains("No syntax or stream encoding errors"));
        return file;
    }

    /// The words pdftotext reads, joined by spaces; their boxes (xMin, yMin, xMax, yMax) go to boxes.
    private static String words(File file, ArrayList<double[]> boxes) throws Exception
    {
        // Matches each word element of pdftotext's bbox output: four coordinates made of digits
        // and dots, then the word text up to the next '<'.
        Matcher m = Pattern.compile("<word xMin=\"([\\d.]+)\" yMin=\"([\\d.]+)\" xMax=\"([\\d.]+)\" yMax=\"([\\d.]+)\">([^<]*)</word>")
                .matcher(run("pdftotext", "-bbox", file.getPath(), "-"));
        StringBuilder text = new StringBuilder();
        while (m.find())
        {
            boxes.add(new double[] { Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)),
                    Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4)) });
            // A space goes only between words, so one word yields no separator.
            text.append(text.length() > 0 ? " " : "").append(m.group(5));
        }
        return text.toString();
    }
}
