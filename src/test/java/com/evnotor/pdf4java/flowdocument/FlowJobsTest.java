/*
 * Builds flow documents through the public API, saves each one to a temporary PDF with save, and
 * checks the result by running pdftotext, pdfimages and qpdf through DocumentTools.run and
 * matching their text output with regular expressions. The helpers words and numbered make long
 * runs of numbered words. grep pulls out every match in order, so a test can compare the exact
 * sequence of words that survived layout and page breaks. y reads a word's top from pdftotext
 * -bbox output. FlowRulesTest imports BLACK_PEN and these helpers, so changing their behaviour
 * changes both test classes.
 */
package com.evnotor.pdf4java.flowdocument;

import static com.evnotor.pdf4java.document.DocumentTools.run;
import static com.evnotor.pdf4java.document.DocumentTools.temp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.PDFFormXObject;
import com.evnotor.pdf4java.graphics.PDFPen;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFontFace;
import com.evnotor.pdf4java.graphics.images.PDFPngImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;

/// The flow-document jobs, tried as a user would and read back with poppler and qpdf.
public class FlowJobsTest
{
    /**
     * Half-point border pen shared with FlowRulesTest, whose expected cell positions subtract half
     * of this width, 0.25 points.
     */
    static final PDFPen BLACK_PEN = new PDFPen(new PDFRgbColor(0, 0, 0), 0.5);

    /**
     * A heading, three 400-word paragraphs and a 3-column, 60-row table with one header row, laid
     * out over at least three pages.
     */
    @Test
    public void headingParagraphsAndTableWithRepeatedHeaderImageAndSpan() throws Exception
    {
        PDFFlowDocument document = new PDFFlowDocument();
        document.addContent(new PDFFlowHeadingContent("Annual report", 1));
        for (int p = 1; p <= 3; p++)
        {
            // Each paragraph is "Paragraph<p>" followed by w<p>_0 up to w<p>_399, so every word is
            // unique and its order can be checked after layout.
            document.addContent(new PDFFlowTextContent("Paragraph" + p + " " + numbered("w" + p + "_", 400)));
        }
        PDFFlowTableContent table = new PDFFlowTableContent(3);
        table.setBorder(BLACK_PEN);
        table.getHeaderRows().addRowWithCells(new Object[] { "Name", "Amount", "Note" });
        for (int r = 1; r <= 60; r++)
        {
            table.addRowWithCells(new Object[] { "Row" + r, String.valueOf(r * 10), "n" + r });
        }
        // getRow counts data rows from zero, so row 4 is "Row5"; its Amount cell becomes the 4×2
        // image that the pdfimages check at the end looks for.
        table.getRow(4).getCells().set(1, new PDFFlowTableImageCell(redPng()));
        // Row index 6 is "Row7": dropping its Amount cell and spanning the name over two columns
        // leaves "Row7" followed directly by "n7" on its text line.
        table.getRow(6).getCells().removeAt(1);
        table.getRow(6).getCell(0).setColSpan(2);
        document.addContent(table);
        File file = save(document);

        // pdftotext ends each page with a form feed, so splitting on \f gives the text of one page
        // per element.
        String text = run("pdftotext", "-layout", file.getPath(), "-");
        String[] pages = text.split("\f");
        assertTrue(pages.length >= 3);
        assertTrue(pages[0].startsWith("Annual report"));
        // the paragraphs run on, word after word, over the page break
        assertEquals((words("w1_", 400) + words("w2_", 400) + words("w3_", 400)).trim(), String.join(" ", grep(text, "w\\d_\\d+")));
        // w3_399 is the very last paragraph word, so the paragraphs must have overflowed onto page
        // 2.
        assertTrue(pages[1].contains("w3_399") && !pages[0].contains("w3_399"));
        // rows 1-60 once each, and the header on every page the table is on
        List<String> rows = grep(text, "Row\\d+");
        // The header row is repeated on later pages, but each data row must be printed exactly
        // once, ending with Row60 at index 59.
        assertEquals(60, rows.size());
        assertEquals("Row60", rows.get(59));
        for (String page : pages)
        {
            // A page holds table rows exactly when it also holds the header labels, so pages with
            // only paragraphs must show neither.
            assertEquals(page.contains("Row"), page.contains("Name") && page.contains("Amount"));
        }
        // The (?s) flag lets .* cross lines, because matches has to cover the whole text.
        assertTrue(text.matches("(?s).*Row7 +n7\n.*"));
        // pdfimages -list prints one line per image with its width and height, so exactly one 4×2
        // image line means the image cell was drawn once.
        assertEquals(1, grep(run("pdfimages", "-list", file.getPath()), " image +4 +2 ").size());
        assertTrue(run("qpdf", "--check", file.getPath()).contains("No syntax or stream encoding errors"));
    }

    /**
     * Header and footer text on every page, plus a "Page n of m" mark drawn from the page-complete
     * event.
     */
    @Test
    public void headerAndFooterWithPageNOfMFromPageEvent() throws Exception
    {
        PDFFlowDocument document = new PDFFlowDocument();
        PDFFlowDocumentHeader header = new PDFFlowDocumentHeader();
        header.setTopMargin(40);
        header.getContent().add(new PDFFlowTextContent("Quarterly report"));
        document.getHeadersFooters().setDefaultHeader(header);
        PDFFlowDocumentFooter footer = new PDFFlowDocumentFooter();
        footer.setBottomMargin(40);
        footer.getContent().add(new PDFFlowTextContent("Confidential"));
        document.getHeadersFooters().setDefaultFooter(footer);
        PDFStandardFont font = new PDFStandardFont(PDFStandardFontFace.HELVETICA, 10);
        PDFBrush black = new PDFBrush(PDFRgbColor.BLACK);
        // the total is not known while pages complete: a form filled in at the end stands for it
        PDFFormXObject total = new PDFFormXObject(20, 12);
        // The listener gets n from the page's position in the fixed document plus one, so the page
        // must already be in the page list when it completes.
        document.addCompletePageListener((sender, e) ->
        {
            int n = sender.getFixedDocument().getPages().indexOf(e.getPage()) + 1;
            e.getPage().getCanvas().drawString("Page " + n + " of", font, black, 440, 742);
            e.getPage().getCanvas().drawFormXObject(total, 485, 742, 20, 12);
        });
        // 1500 words force at least two pages, which is asserted below.
        document.addContent(new PDFFlowTextContent(numbered("x", 1500)));
        // Closing the current page completes the last page, so the listener has run for every page
        // and the count is final before the total is drawn.
        document.closeCurrentPage();
        int count = document.getFixedDocument().getPages().size();
        total.getCanvas().drawString(String.valueOf(count), font, black, 0, 0);
        File file = save(document);

        String[] pages = run("pdftotext", "-layout", file.getPath(), "-").split("\f");
        assertTrue(count >= 2);
        for (int n = 1; n <= count; n++)
        {
            // After trimming, the first line must be the header and the last must hold the footer
            // with the page mark beside it, e.g. "Confidential   Page 2 of 3".
            String[] lines = pages[n - 1].trim().split("\n");
            assertEquals("Quarterly report", lines[0].trim());
            assertTrue(lines[lines.length - 1], lines[lines.length - 1].matches("Confidential +Page " + n + " of " + count));
        }
    }

    /**
     * Auto-numbered headings at levels 1, 2 and 1, each followed by 1500 words so that each lands
     * on its own page after the generated contents page.
     */
    @Test
    public void contentsPageLinksToHeadingPagesAndOutline() throws Exception
    {
        PDFFlowDocument document = new PDFFlowDocument();
        String[] titles = { "Introduction", "Background", "Results" };
        int[] levels = { 1, 2, 1 };
        for (int i = 0; i < titles.length; i++)
        {
            PDFFlowHeadingContent heading = new PDFFlowHeadingContent(titles[i], levels[i]);
            heading.setAutoNumber(true);
            document.addContent(heading);
            document.addContent(new PDFFlowTextContent(numbered("t", 1500)));
        }
        // The contents page comes first, so the headings end up on pages 2, 3 and 4.
        document.generateTableOfContents();
        File file = save(document);

        String text = run("pdftotext", "-layout", file.getPath(), "-");
        String contents = text.split("\f")[0];
        // Matches an entry such as "1.1 Background ..... 3" into number "1.1", title "Background"
        // and page "3"; the space before the dot leader is optional.
        Matcher entry = Pattern.compile("(\\d[.\\d]*) (\\w+) ?\\.+(\\d+)").matcher(contents);
        String json = run("qpdf", "--json", "--json-key=outlines", file.getPath());
        List<String> outline = grep(json, "\"destpageposfrom1\": \\d+|\"title\": \"[^\"]+\"");
        // In qpdf's JSON, an item's page comes before its kids and its kids before its title, so
        // Background, at page 3, shows up nested between Introduction's page and title.
        assertEquals(Arrays.asList("\"destpageposfrom1\": 2", "\"destpageposfrom1\": 3", "\"title\": \"1.1 Background\"",
            "\"title\": \"1 Introduction\"", "\"destpageposfrom1\": 4", "\"title\": \"2 Results\""), outline);
        String[] expected = { "1 Introduction 2", "1.1 Background 3", "2 Results 4" };
        for (String line : expected)
        {
            assertTrue(contents, entry.find());
            assertEquals(line, entry.group(1) + " " + entry.group(2) + " " + entry.group(3));
            // the page shown holds the heading
            int page = Integer.parseInt(entry.group(3));
            // The page named by the entry, counted from one, must contain the heading's number and
            // title.
            assertTrue(text.split("\f")[page - 1].contains(entry.group(1) + " " + entry.group(2)));
        }
        // every entry is a link to a named destination on the page it shows
        String dump = run("qpdf", "--qdf", "--object-streams=disable", file.getPath(), "-");
        // The counts are tied to three entries: six link annotations and six /D references to the
        // named destinations HC1 to HC3.
        assertEquals(6, grep(dump, "/Subtype /Link").size());
        // The first three strings after the start of the /Names array must be the destination
        // names in order.
        assertEquals(Arrays.asList("(HC1)", "(HC2)", "(HC3)"), grep(dump.substring(dump.indexOf("/Names [")), "\\(HC\\d\\)").subList(0, 3));
        assertEquals(6, grep(dump, "/D \\(HC\\d\\)").size());
    }

    /**
     * One table whose single row splits over pages, then one whose first row is clipped to 100
     * points.
     */
    @Test
    public void cellTallerThanPageSplitsOrClipsByRowSettings() throws Exception
    {
        PDFFlowDocument document = new PDFFlowDocument();
        PDFFlowTableContent split = new PDFFlowTableContent(2);
        split.setBorder(BLACK_PEN);
        // An 800-word cell is taller than a page; by default the row splits and all of its words
        // appear once, in order.
        split.addRowWithCells(new Object[] { "A", numbered("s", 800) });
        document.addContent(split);
        PDFFlowTableContent clipped = new PDFFlowTableContent(2);
        clipped.setBorder(BLACK_PEN);
        // addRowWithCells returns the new row, so the 100-point cap applies to row "C" only.
        clipped.addRowWithCells(new Object[] { "C", numbered("c", 800) }).setMaxHeight(100);
        clipped.addRowWithCells(new Object[] { "D", "last" });
        document.addContent(clipped);
        File file = save(document);

        String text = run("pdftotext", "-layout", file.getPath(), "-");
        // Exactly two pages: the split row fills page 1 and part of page 2, and the clipped table
        // fits on page 2.
        assertEquals(2, text.split("\f").length);
        assertEquals(words("s", 800).trim(), String.join(" ", grep(text, "s\\d+")));
        // the clipped row shows its first lines only, in 100 points, and the next row follows
        List<String> shown = grep(text, "c\\d+");
        // The wide bounds only say that 100 points show some lines but far fewer than all 800
        // words.
        assertTrue(shown.size() + "", shown.size() > 20 && shown.size() < 200);
        // The shown words must be a prefix, c0 up to c(n-1), so clipping keeps the first lines and
        // drops the rest.
        assertEquals(words("c", shown.size()).trim(), String.join(" ", shown));
        assertTrue(text.split("\f")[1].matches("(?s).*\nD +last\n.*"));
        String bbox = run("pdftotext", "-bbox", "-f", "2", "-l", "2", file.getPath(), "-");
        double top = y(bbox, "C"), bottom = y(bbox, "D");
        // The tops of "C" and of the next row's "D" lie 100 points apart, within one point, so the
        // clipped row is exactly its maximum height.
        assertEquals(100, bottom - top, 1);
    }

    /**
     * Same as words but without the trailing space, e.g. numbered("w", 3) is "w0 w1 w2".
     */
    static String numbered(String prefix, int count)
    {
        return words(prefix, count).trim();
    }

    /**
     * Each word is followed by a space, e.g. words("w", 3) is "w0 w1 w2 ", so several calls can be
     * concatenated and trimmed once.
     */
    static String words(String prefix, int count)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++)
        {
            sb.append(prefix).append(i).append(' ');
        }
        return sb.toString();
    }

    /**
     * Every match of regex in text, in order, without overlaps; an empty list when nothing
     * matches.
     */
    static List<String> grep(String text, String regex)
    {
        List<String> found = new ArrayList<String>();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find())
        {
            found.add(m.group());
        }
        return found;
    }

    /// The top of a word in the output of pdftotext -bbox.
    static double y(String bbox, String word)
    {
        // Takes yMin from the first word element whose text is exactly word, and fails the test if
        // there is none.
        Matcher m = Pattern.compile("yMin=\"([\\d.]+)\"[^>]*>" + word + "<").matcher(bbox);
        assertTrue(word, m.find());
        return Double.parseDouble(m.group(1));
    }

    static File save(PDFFlowDocument document) throws Exception
    {
        // The file comes from DocumentTools.temp, so it is deleted when the JVM exits.
        File file = temp(".pdf");
        document.save(file.getPath());
        return file;
    }

    static PDFPngImage redPng() throws Exception
    {
        // A 4×2 all-red image, whose size is what the pdfimages check in the first test expects.
        BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++)
        {
            image.setRGB(x, 0, 0xff0000);
            image.setRGB(x, 1, 0xff0000);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new PDFPngImage(new MemoryStream(png.toByteArray()));
    }
}
