/*
 * Checks single layout rules of PDFFlowDocument: which header each page gets, how a fixed PDFPage
 * joins the flow, the error for a row that can neither split nor fit, cell alignment and
 * splitting, automatic tagging, and contents-page levels and placement. Each test builds a
 * document, saves it with FlowJobsTest.save and inspects the file with pdftotext, qpdf or pdfinfo.
 * Word positions come from pdftotext -bbox through FlowJobsTest.y and the local x. In that output
 * y grows downward, so a larger y means lower on the page.
 */
package com.evnotor.pdf4java.flowdocument;

import static com.evnotor.pdf4java.document.DocumentTools.run;
import static com.evnotor.pdf4java.flowdocument.FlowJobsTest.BLACK_PEN;
import static com.evnotor.pdf4java.flowdocument.FlowJobsTest.grep;
import static com.evnotor.pdf4java.flowdocument.FlowJobsTest.numbered;
import static com.evnotor.pdf4java.flowdocument.FlowJobsTest.save;
import static com.evnotor.pdf4java.flowdocument.FlowJobsTest.words;
import static com.evnotor.pdf4java.flowdocument.FlowJobsTest.y;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.core.exceptions.PDFInvalidFlowLayoutException;
import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.PDFGraphicAlign;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFontFace;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/// The rules the flow jobs rest on: header choice, fixed pages, layout errors, cells, tagging.
public class FlowRulesTest
{
    /**
     * The loop ends with startNewPage, so a fifth page exists; the first page takes the first-page
     * header, pages 2 and 4 the even header, and pages 3 and 5 the default.
     */
    @Test
    public void firstAndEvenPagesTakeTheirOwnHeaderOthersTheDefault() throws Exception
    {
        PDFFlowDocument document = new PDFFlowDocument();
        document.getHeadersFooters().setDefaultHeader(header("DefaultHead"));
        document.getHeadersFooters().setFirstPageHeader(header("FirstHead"));
        document.getHeadersFooters().setEvenPagesHeader(header("EvenHead"));
        for (int i = 0; i < 4; i++)
        {
            document.addContent(new PDFFlowTextContent("page" + i));
            document.startNewPage();
        }
        String[] pages = run("pdftotext", "-layout", save(document).getPath(), "-").split("\f");
        // The header sits above the content, so the first word on each page is its header text.
        assertEquals(Arrays.asList("FirstHead", "EvenHead", "DefaultHead", "EvenHead", "DefaultHead"),
            Arrays.asList(first(pages[0]), first(pages[1]), first(pages[2]), first(pages[3]), first(pages[4])));
    }

    /**
     * After the open page is closed, a fixed page added as writeable becomes the next page, and
     * the flow continues below what is drawn on it.
     */
    @Test
    public void closedPageThenWriteableFixedPageTakesTheFlowBelowItsDrawing() throws Exception
    {
        PDFFlowDocument document = new PDFFlowDocument();
        document.addContent(new PDFFlowTextContent("before"));
        document.closeCurrentPage();
        PDFPage fixed = new PDFPage();
        fixed.getCanvas().drawString("FIXED", new PDFStandardFont(PDFStandardFontFace.HELVETICA, 10), new PDFBrush(PDFRgbColor.BLACK), 300, 20);
        document.addContent(new PDFFlowPageContent(fixed, true));
        document.addContent(new PDFFlowTextContent("after"));
        // 468 points is the same content width that the alignment test below splits into two
        // 234-point columns from x 72.
        assertEquals(468, document.getAvailableSpace().getWidth(), 0.001);
        String[] pages = run("pdftotext", "-layout", save(document).getPath(), "-").split("\f");
        assertEquals("before", pages[0].trim());
        // Page 2 holds "FIXED" and then "after" and nothing else, so the flow text went onto the
        // fixed page rather than a new one.
        assertTrue(pages[1].matches("(?s)\\s*FIXED\\s+after\\s*"));
    }

    /**
     * A fixed page added while a flow page is still open does not close that page: "after" still
     * goes onto page 1.
     */
    @Test
    public void fixedPageWithHeaderAddedWhileAFlowPageIsOpenLeavesThatPageAsItWas() throws Exception
    {
        PDFFlowDocument document = new PDFFlowDocument();
        document.getHeadersFooters().setDefaultHeader(header("Head"));
        document.addContent(new PDFFlowTextContent("before"));
        PDFFlowPageContent fixed = new PDFFlowPageContent(new PDFPage());
        fixed.setEnableFlowDocumentHeader(true);
        document.addContent(fixed);
        document.addContent(new PDFFlowTextContent("after"));
        File file = save(document);
        // the open page's next content goes below what it holds, and the header goes on the fixed page
        String bbox = run("pdftotext", "-bbox", "-l", "1", file.getPath(), "-");
        // A larger top in bbox output is lower on the page, so "after" sits below "before" on page
        // 1.
        assertTrue(y(bbox, "after") > y(bbox, "before"));
        // Page 2, the fixed page, shows only the flow header that its setting enables.
        assertEquals("Head", run("pdftotext", "-f", "2", "-l", "2", file.getPath(), "-").trim());
    }

    /**
     * Layout happens inside addContent, so the exception must come from that call and fail() is
     * reached only if it does not throw.
     */
    @Test
    public void rowThatCannotSplitAndIsTallerThanThePageFails() throws Exception
    {
        PDFFlowTableContent table = new PDFFlowTableContent(1);
        // 1500 words in one cell are taller than a page, and with splitting turned off the row has
        // nowhere to go.
        table.addRowWithCells(new Object[] { numbered("w", 1500) }).setEnableRowSplit(false);
        try
        {
            new PDFFlowDocument().addContent(table);
            fail();
        }
        catch (PDFInvalidFlowLayoutException e)
        {
            assertTrue(e.getMessage().contains("cannot be fitted"));
        }
    }

    /**
     * Alignment comes from the table's default cell unless a cell sets its own, and a content cell
     * of 1000 words splits over two pages.
     */
    @Test
    public void cellsAlignFromTheDefaultCellAndCompositeCellsSplitTheirContent() throws Exception
    {
        PDFFlowDocument document = new PDFFlowDocument();
        PDFFlowTableContent table = new PDFFlowTableContent(2);
        table.setBorder(BLACK_PEN);
        table.getDefaultCell().setHorizontalAlign(PDFGraphicAlign.FAR);
        table.addRowWithCells(new Object[] { "right", "x" });
        // createCell builds a cell from the default cell, which is FAR, and the next line
        // overrides it to CENTER.
        PDFFlowTableCell centre = table.createCell("centre");
        centre.setHorizontalAlign(PDFGraphicAlign.CENTER);
        table.addRowWithCells(new Object[] { centre, new PDFFlowTextContent(numbered("k", 1000)) });
        table.setDestinationName("table");
        document.addContent(table);
        File file = save(document);

        String text = run("pdftotext", "-layout", file.getPath(), "-");
        assertEquals(2, text.split("\f").length);
        assertEquals(words("k", 1000).trim(), String.join(" ", grep(text, "k\\d+")));
        // columns of 234 points from x 72: "right" ends at 306 less the 1-point margin and half border
        String bbox = run("pdftotext", "-bbox", "-f", "1", "-l", "1", file.getPath(), "-");
        // Worked: 72 + 234 = 306, less 1 point of margin and 0.25 of half border, gives 304.75 for
        // the right edge of "right".
        assertEquals(304.75, x(bbox, "right", "xMax"), 0.01);
        // The first column runs from 72 to 306, so a centred word has its midpoint at 189.
        assertEquals(189, (x(bbox, "centre", "xMin") + x(bbox, "centre", "xMax")) / 2, 0.01);
        // "centre" is in the second row, so its top is lower than the top of "right".
        assertTrue(y(bbox, "centre") > y(bbox, "right"));
        // the destination of a table over two pages is added once, at its top
        String dump = run("qpdf", "--qdf", "--object-streams=disable", file.getPath(), "-");
        // The table spans two pages but its name appears only once in the file.
        assertEquals(1, grep(dump, "\\(table\\)").size());
        // The destination points at a page object with /XYZ, left 0 and top 720.
        assertTrue(dump.matches("(?s).*\\(table\\)\\s*\\[\\s*\\d+ 0 R\\s*/XYZ\\s*0\\s*720\\s.*"));
    }

    /**
     * With automatic tagging on, headings, paragraphs and tables become structure elements, and
     * the flow header is kept out of the tree.
     */
    @Test
    public void automaticTaggingBuildsHeadingParagraphAndTableElements() throws Exception
    {
        PDFFlowDocumentDefaults defaults = new PDFFlowDocumentDefaults();
        defaults.setEnableAutomaticTagging(true);
        PDFFlowDocument document = new PDFFlowDocument(defaults);
        document.getHeadersFooters().setDefaultHeader(header("Head"));
        document.addContent(new PDFFlowHeadingContent("Title", 2));
        document.addContent(new PDFFlowTextContent("Body"));
        PDFFlowTableContent table = new PDFFlowTableContent(1);
        table.getHeaderRows().addRowWithCells(new Object[] { "H" });
        table.addRowWithCells(new Object[] { "d" });
        document.addContent(table);
        String dump = run("qpdf", "--qdf", "--object-streams=disable", save(document).getPath(), "-");

        List<String> elements = grep(dump, "/S /(Document|Part|H2|P|Table|TR|TH|TD)\\b");
        // Plain string sort puts "/S /TR" before "/S /Table", because upper-case R sorts before
        // lower-case a.
        Collections.sort(elements);
        // One Document, one Part, H2, P and Table, a TR each for the header row and the data row,
        // one TH and one TD.
        assertEquals(Arrays.asList("/S /Document", "/S /H2", "/S /P", "/S /Part", "/S /TD", "/S /TH", "/S /TR", "/S /TR", "/S /Table"), elements);
        Matcher id = Pattern.compile("/ID \\((TH\\d+)\\)").matcher(dump);
        assertTrue(id.find());
        // The first TH id found must be the only entry of a /Headers array, which links the data
        // cell to its header cell.
        assertTrue(dump.matches("(?s).*/Headers \\[\\s*\\(" + id.group(1) + "\\)\\s*\\].*"));
        // the header is a pagination artifact, outside the structure
        assertTrue(dump.matches("(?s).*/Artifact <<\\s*/Subtype /Header\\s*/Type /Pagination\\s*>> BDC.*\\(Head\\).*"));
    }

    /**
     * The contents page and the outline each take their own maximum heading level, and the tagged
     * contents tree skips the entries left out.
     */
    @Test
    public void taggedContentsPageAndOutlineKeepTheirOwnMaximumLevels() throws Exception
    {
        PDFFlowDocumentDefaults defaults = new PDFFlowDocumentDefaults();
        defaults.setEnableAutomaticTagging(true);
        PDFFlowDocument document = new PDFFlowDocument(defaults);
        int[] levels = { 1, 2, 3, 1 };
        for (int i = 0; i < levels.length; i++)
        {
            // The page for Head0 becomes page 2 once the contents page is added in front, as the
            // "2" asserted below shows.
            document.startNewPage();
            document.addContent(new PDFFlowHeadingContent("Head" + i, levels[i]));
        }
        PDFFlowDocumentToCSettings settings = new PDFFlowDocumentToCSettings();
        settings.setMaxHeadingLevelForContentsPage(1);
        settings.setMaxHeadingLevelForDocumentOutline(2);
        settings.setContentsEntryFiller("-");
        HashMap<PDFPage, String> numbers = new HashMap<PDFPage, String>();
        // Page index 3 holds Head3; the map gives it the label "iv" in place of its number.
        numbers.put(document.getFixedDocument().getPages().get(3), "iv");
        settings.setContentsPageNumbers(numbers);
        document.generateTableOfContents(settings);
        File file = save(document);

        String contents = run("pdftotext", "-layout", "-l", "1", file.getPath(), "-");
        // level 1 entries only, the filler up to the page number or its own text
        assertEquals(Arrays.asList("Head0", "2", "Head3", "iv"), grep(contents, "Head\\d|(?<=-)\\w+"));
        // levels 1 and 2 in the outline; qpdf lists an item's kids before its title
        assertEquals(Arrays.asList("\"Head1\"", "\"Head0\"", "\"Head3\""),
            grep(run("qpdf", "--json", "--json-key=outlines", file.getPath()), "\"Head\\d\""));
        // the second entry goes back to the root TOC past the levels left out
        String tree = run("pdfinfo", "-struct-text", file.getPath());
        // In pdfinfo's indented tree, both TOCI items sit six spaces deep directly under TOC at
        // four, so Head3's item is a sibling of Head0's, not nested below it.
        assertTrue(tree, tree.matches("(?s).*\\n    TOC\\n      TOCI\\n.*\"Head0\".*\\n      TOCI\\n.*\"Head3\".*"));
    }

    /**
     * Closing the last page and then inserting contents at position 1 makes the pages Head0,
     * contents, Head1, Head2; new content then gets a fifth page after Head2.
     */
    @Test
    public void contentAfterAContentsPageInTheMiddleFollowsTheLastPageWorkedOn() throws Exception
    {
        PDFFlowDocument document = new PDFFlowDocument();
        for (int i = 0; i < 3; i++)
        {
            document.startNewPage();
            document.addContent(new PDFFlowHeadingContent("Head" + i, 1));
        }
        document.closeCurrentPage();
        PDFFlowDocumentToCSettings settings = new PDFFlowDocumentToCSettings();
        // The position counts from zero, so the contents page becomes the second page.
        settings.setContentsPagePosition(1);
        document.generateTableOfContents(settings);
        document.addContent(new PDFFlowTextContent("last"));
        String[] pages = run("pdftotext", "-layout", save(document).getPath(), "-").split("\f");
        assertEquals(Arrays.asList("Head1", "Head2", "last"), Arrays.asList(pages[2].trim(), pages[3].trim(), pages[4].trim()));
    }

    /**
     * Header holding one line of text with a 30-point top margin.
     */
    private static PDFFlowDocumentHeader header(String text)
    {
        PDFFlowDocumentHeader header = new PDFFlowDocumentHeader();
        header.setTopMargin(30);
        header.getContent().add(new PDFFlowTextContent(text));
        return header;
    }

    /**
     * The first whitespace-separated word of a page, or an empty string for a blank page.
     */
    private static String first(String page)
    {
        return page.trim().split("\\s+")[0];
    }

    /**
     * Like FlowJobsTest.y, but reads the given attribute, such as xMin or xMax, for the first
     * element whose text is exactly word.
     */
    private static double x(String bbox, String word, String key)
    {
        Matcher m = Pattern.compile(key + "=\"([\\d.]+)\"[^>]*>" + word + "<").matcher(bbox);
        assertTrue(word, m.find());
        return Double.parseDouble(m.group(1));
    }
}
