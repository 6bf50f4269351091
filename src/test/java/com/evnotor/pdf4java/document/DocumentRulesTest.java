/*
 * Tests the rules the document jobs rest on, mostly using small PDFs built object by object with
 * rawPdf. The references in those PDFs assume the objects are numbered from 1 in argument order.
 * Each test changes a loaded or new document through its page collection, outline, optional
 * content, metadata or catalog settings. It then saves the document, checks it with qpdf, pdfinfo
 * or pdftotext, and reloads it to compare values. textFile provides the shared input for the font,
 * merge, optional content, page-by-page and content-drawing tests. The last tests check that one
 * save's encryption is not kept by the next, and that misuse throws IllegalStateException or
 * PDFInvalidPasswordException.
 */
package com.evnotor.pdf4java.document;

import static com.evnotor.pdf4java.document.DocumentTools.rawPdf;
import static com.evnotor.pdf4java.document.DocumentTools.run;
import static com.evnotor.pdf4java.document.DocumentTools.temp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFFixedDocumentFeatures;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.actions.PDFGoToAction;
import com.evnotor.pdf4java.actions.PDFJavaScriptAction;
import com.evnotor.pdf4java.core.PDFFile;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.exceptions.PDFInvalidPasswordException;
import com.evnotor.pdf4java.core.io.FileMode;
import com.evnotor.pdf4java.core.io.FileStream;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.core.security.PDFRc4SecurityHandler;
import com.evnotor.pdf4java.destinations.PDFPageDirectDestination;
import com.evnotor.pdf4java.graphics.PDFPageContent;
import com.evnotor.pdf4java.graphics.PDFPoint;
import com.evnotor.pdf4java.logicalstructure.PDFMarkInformation;

import java.io.File;
import org.junit.Test;

/// The rules the document jobs rest on: the page tree, links to removed pages, coordinates, the
/// content and fonts of loaded pages, metadata, optional content and the error paths.
public class DocumentRulesTest
{
    /**
     * The page is object 3. It points at its content stream (4), the Helvetica font (5), the
     * optional content group (6, named oc1 in /Properties) and the stamp annotation (7).
     */
    private static final String TEXT_PAGE = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
        + " /Resources << /Font << /F1 5 0 R >> /Properties << /oc1 6 0 R >> >> /Annots [7 0 R] >>";

    /// One page showing "Loaded text" with Helvetica, an optional content group that starts off and locked,
    /// and a stamp annotation whose appearance uses Courier (`annotationFlags` is its /F).
    private static File textFile(int annotationFlags) throws Exception
    {
        // Object 8 is the stamp's normal appearance: an empty form whose resources name Courier,
        // so Courier counts as a page font only when annotation appearances are included. In the
        // PDF standard, an /F value of 2 sets the annotation's Hidden flag.
        return rawPdf("<< /Type /Catalog /Pages 2 0 R /OCProperties << /OCGs [6 0 R] /D << /OFF [6 0 R] /Locked [6 0 R] >> >> >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>", TEXT_PAGE,
            "stream:BT /F1 24 Tf 72 700 Td (Loaded text) Tj ET",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Type /OCG /Name (Layer) >>",
            "<< /Type /Annot /Subtype /Stamp /Rect [0 0 20 20] /F " + annotationFlags + " /AP << /N 8 0 R >> >>",
            "<< /Type /XObject /Subtype /Form /BBox [0 0 20 20] /Length 0 /Resources << /Font << /F2 << /Type /Font /Subtype /Type1 /BaseFont /Courier >> >> >> >>\nstream\n\nendstream");
    }

    @Test
    public void nestedPageTreeStaysConsistentWhenPagesChange() throws Exception
    {
        // The format fills in the parent node (3 or 4) and a width that tags each page: 601 and
        // 602 sit under node 3, and 603 and 604 under node 4.
        String page = "<< /Type /Page /Parent %d 0 R /MediaBox [0 0 %d 800] >>";
        File input = rawPdf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 4 >>",
            "<< /Type /Pages /Parent 2 0 R /Kids [5 0 R 6 0 R] /Count 2 >>",
            "<< /Type /Pages /Parent 2 0 R /Kids [7 0 R 8 0 R] /Count 2 >>",
            String.format(page, 3, 601), String.format(page, 3, 602), String.format(page, 4, 603), String.format(page, 4, 604));
        PDFFixedDocument document = new PDFFixedDocument(input.getPath());
        // Inserting A4 gives [595,601,602,603,604], and removing index 4 drops 604. Moving 601 to
        // index 4, the end of the four remaining pages, gives [595,602,603,601]. Replacing index 2
        // with A5 (420 wide) yields [595,602,420,601], spread across both intermediate nodes.
        document.getPages().add(0, new PDFPage(PDFPageSize.A4));
        document.getPages().removeAt(4);
        document.getPages().movePage(document.getPage(1), 4);
        document.getPages().set(2, new PDFPage(PDFPageSize.A5));
        File output = temp(".pdf");
        document.save(output.getPath());

        run("qpdf", "--check", output.getPath());
        assertTrue(run("pdfinfo", output.getPath()).contains("Pages:           4"));
        PDFFixedDocument reloaded = new PDFFixedDocument(output.getPath());
        double[] widths = new double[reloaded.getPages().size()];
        for (int i = 0; i < widths.length; i++)
            widths[i] = reloaded.getPage(i).getMediaBox().getWidth();
        assertArrayEquals(new double[] { 595, 602, 420, 601 }, widths, 0);
    }

    @Test
    public void movingTheOnlyPageAfterItselfKeepsIt() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFPage page = document.getPages().add(PDFPageSize.A4);
        // Index 1 equals the page count, so the page is moved after itself, and it must remain the
        // single A4 page.
        document.getPages().movePage(page, 1);
        File output = temp(".pdf");
        document.save(output.getPath());
        String info = run("pdfinfo", output.getPath());
        assertTrue(info, info.contains("Pages:           1") && info.contains("595 x 842"));
    }

    /// A closed item's hidden children are not counted in its parent's /Count.
    @Test
    public void closedOutlineItemHidesItsChildrenFromTheCount() throws Exception
    {
        // The item's /Count of -1 marks it closed with one hidden child, so the root /Count of 1
        // counts only the visible item. Both numbers must come back unchanged after a save.
        File input = rawPdf("<< /Type /Catalog /Pages 2 0 R /Outlines 4 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>", "<< /Type /Outlines /First 5 0 R /Last 5 0 R /Count 1 >>",
            "<< /Title (Closed) /Parent 4 0 R /First 6 0 R /Last 6 0 R /Count -1 >>", "<< /Title (Hidden) /Parent 5 0 R >>");
        PDFFixedDocument document = new PDFFixedDocument(input.getPath());
        File output = temp(".pdf");
        document.save(output.getPath());

        PDFFixedDocument reloaded = new PDFFixedDocument(output.getPath());
        assertEquals(1, (int)reloaded.getCosDocument().getAsCosDictionary(PDFCosNames.Outlines, null).getAsNumber(PDFCosNames.Count, 0));
        assertEquals(-1, (int)reloaded.getOutline().get(0).getCosOutlineItem().getAsNumber(PDFCosNames.Count, 0));
    }

    @Test
    public void clearedPagesCanBeAddedAgain() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        document.getPages().add(PDFPageSize.A5);
        PDFPage page = document.getPages().add(PDFPageSize.A4);
        // After clear(), a page that had been in the collection is added back. The A5 page is
        // gone, and only the A4 page is saved.
        document.getPages().clear();
        document.getPages().add(page);
        File output = temp(".pdf");
        document.save(output.getPath());
        String info = run("pdfinfo", output.getPath());
        assertTrue(info, info.contains("Pages:           1") && info.contains("595 x 842"));
    }

    @Test
    public void removedPageIsClearedFromTheOutline() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        for (int i = 0; i < 3; i++)
            document.getPages().add();
        PDFOutlineItem item = new PDFOutlineItem();
        item.setTitle("Second page");
        PDFPageDirectDestination destination = new PDFPageDirectDestination();
        destination.setPage(document.getPage(1));
        PDFGoToAction goTo = new PDFGoToAction();
        goTo.setDestination(destination);
        item.setAction(goTo);
        document.getOutline().add(item);
        File file = temp(".pdf");
        document.save(file.getPath());

        PDFFixedDocument loaded = new PDFFixedDocument(file.getPath());
        // Removing the second page keeps the outline item and its title. Its destination no longer
        // names a page, and getPage reads back null.
        loaded.getPages().removeAt(1);
        File output = temp(".pdf");
        loaded.save(output.getPath());
        run("qpdf", "--check", output.getPath());
        PDFOutlineItem readItem = new PDFFixedDocument(output.getPath()).getOutline().get(0);
        assertEquals("Second page", readItem.getTitle());
        assertNull(((PDFPageDirectDestination)((PDFGoToAction)readItem.getAction()).getDestination()).getPage());
    }

    @Test
    public void displayAndStandardCoordinatesFollowTheRotation() throws Exception
    {
        PDFPage page = new PDFFixedDocument().getPages().add();
        // A rotation of 90 swaps width and height, so the display width becomes 792.
        page.setRotation(90);
        assertEquals(792, page.getWidth(), 0);
        // Display point (10, 20) maps to standard point (20, 10), and converting back gives (10,
        // 20) again.
        PDFPoint standard = page.convertDisplayPointToStandardPoint(new PDFPoint(10, 20));
        assertEquals(20, standard.getX(), 1e-9);
        assertEquals(10, standard.getY(), 1e-9);
        PDFPoint display = page.convertStandardPointToDisplayPoint(standard);
        assertEquals(10, display.getX(), 1e-9);
        assertEquals(20, display.getY(), 1e-9);
    }

    @Test
    public void loadedPageStreamsMergeAndItsFontsAreListed() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument(textFile(0).getPath());
        PDFPage page = document.getPage(0);
        // Without annotation fonts, only Helvetica from the page resources counts. Setting the
        // second flag adds the stamp appearance's Courier, giving 2.
        assertEquals(1, page.getPageFonts(false, false).size());
        assertEquals(2, page.getPageFonts(false, true).size());
        page.mergeGraphicsStreams();
        File output = temp(".pdf");
        document.save(output.getPath());
        run("qpdf", "--check", output.getPath());
        assertTrue(run("pdftotext", output.getPath(), "-").contains("Loaded text"));

        // With /F 2 the stamp is hidden, so its Courier is skipped unless the first flag is also
        // true, which brings the count back to 2.
        PDFPage hidden = new PDFFixedDocument(textFile(2).getPath()).getPage(0);
        assertEquals(1, hidden.getPageFonts(false, true).size());
        assertEquals(2, hidden.getPageFonts(true, true).size());
    }

    @Test
    public void optionalContentStatesSurviveASave() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument(textFile(0).getPath());
        // The /OFF array of the default configuration lists the single group.
        assertEquals(1, document.getOptionalContentProperties().getOffOcgs().size());
        File output = temp(".pdf");
        document.save(output.getPath());
        run("qpdf", "--check", output.getPath());
        // After the save, the in-memory document still holds the /Locked array with its one entry.
        assertEquals(1, document.getOptionalContentProperties().getCosOptionalContentProperties()
            .getAsCosDictionary(PDFCosNames.D, null).getAsCosArray(PDFCosNames.Locked, null).length());
        PDFFixedDocument reloaded = new PDFFixedDocument(output.getPath());
        assertEquals(1, reloaded.getOptionalContentProperties().getOcgs().size());
        assertEquals(1, reloaded.getOptionalContentProperties().getOffOcgs().size());
        assertEquals(1, reloaded.getOptionalContentProperties().getLockedOcgs().size());
    }

    @Test
    public void loadedDocumentIsSavedPageByPageWithItsCatalogProperties() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument(textFile(0).getPath());
        document.setDisplayMode(PDFDisplayMode.USE_OUTLINES);
        document.setPageLayout(PDFPageLayout.TWO_COLUMN_LEFT);
        document.setLanguage("en-US");
        document.setPDFVersion(PDFVersion.V1_7);
        PDFMarkInformation markInformation = new PDFMarkInformation();
        markInformation.setTaggedPDF(true);
        document.setMarkInformation(markInformation);
        PDFJavaScriptAction beforePrint = new PDFJavaScriptAction();
        beforePrint.setScript("app.beep(0);");
        document.setBeforePrintAction(beforePrint);
        File output = temp(".pdf");
        try (FileStream stream = new FileStream(output.getPath(), FileMode.CREATE_NEW))
        {
            // The loaded page is saved between beginSave and endSave, and the catalog settings
            // made above are written with it.
            document.beginSave(stream, null);
            document.getPage(0).save();
            document.endSave();
        }
        run("qpdf", "--check", output.getPath());
        assertTrue(run("pdftotext", output.getPath(), "-").contains("Loaded text"));
        PDFFixedDocument reloaded = new PDFFixedDocument(output.getPath());
        assertEquals(PDFDisplayMode.USE_OUTLINES, reloaded.getDisplayMode());
        assertEquals(PDFPageLayout.TWO_COLUMN_LEFT, reloaded.getPageLayout());
        assertEquals("en-US", reloaded.getLanguage());
        assertEquals(PDFVersion.V1_7, reloaded.getPDFVersion());
        assertTrue(reloaded.getMarkInformation().getTaggedPDF());
        assertEquals("app.beep(0);", reloaded.getBeforePrintAction().getScript());
    }

    @Test
    public void xmpMetadataFollowsTheDocumentInformation() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        document.getPages().add();
        // An XMP packet is set before the title. pdfinfo -meta prints that packet, which must
        // contain the title.
        document.setXmpMetadata(new PDFXmpMetadata());
        document.getDocumentInformation().setTitle("First title");
        File file = temp(".pdf");
        document.save(file.getPath());
        assertTrue(run("pdfinfo", "-meta", file.getPath()).contains("First title"));

        PDFFixedDocument loaded = new PDFFixedDocument(file.getPath());
        loaded.getDocumentInformation().setTitle("Second title");
        File output = temp(".pdf");
        loaded.save(output.getPath());
        String meta = run("pdfinfo", "-meta", output.getPath());
        // After a load and a title change, the metadata must hold only the new title. This shows
        // the XMP is rewritten from the document information when the document is saved.
        assertTrue(meta, meta.contains("Second title") && !meta.contains("First title"));
    }

    @Test
    public void pagesTurnedOffGiveAnEmptyPageCollectionAndTheOtherParts() throws Exception
    {
        // The script is written with escaped parentheses, app.beep\(0\); in the PDF, and reads
        // back as app.beep(0);. The widget (4) is both the form field and an annotation of the
        // page.
        File input = rawPdf("<< /Type /Catalog /Pages 2 0 R /Outlines 5 0 R /Names << /JavaScript << /Names [(init) 7 0 R] >> >>"
            + " /AcroForm << /Fields [4 0 R] >> >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Annots [4 0 R 8 0 R] >>",
            "<< /FT /Tx /T (name) /V (Ann) /Type /Annot /Subtype /Widget /Rect [72 600 272 620] /P 3 0 R >>",
            "<< /Type /Outlines /First 6 0 R /Last 6 0 R /Count 1 >>", "<< /Title (Start) /Parent 5 0 R /Dest [3 0 R /Fit] >>",
            "<< /S /JavaScript /JS (app.beep\\(0\\);) >>", "<< /Type /Annot /Subtype /Link /Rect [72 690 200 730] /Dest [3 0 R /Fit] >>");
        PDFFixedDocumentFeatures features = new PDFFixedDocumentFeatures();
        features.setEnablePages(false);
        // With pages turned off, the page tree is not read, yet the outline, the JavaScript name
        // tree and the AcroForm fields still are.
        PDFFixedDocument document = new PDFFixedDocument(new FileStream(input.getPath(), FileMode.OPEN_READ), null, features);
        assertEquals(0, document.getPages().size());
        assertEquals("Start", document.getOutline().get(0).getTitle());
        assertEquals("app.beep(0);", document.getJavaScriptBlocks().get(0).getAction().getScript());
        assertEquals("name", document.getForm().getFields().get(0).getName());
        // the unread page, which could not be stamped, is not saved
        File output = temp(".pdf");
        document.save(output.getPath());
        assertEquals("0", run("qpdf", "--show-npages", output.getPath()).trim());
    }

    @Test
    public void pageContentIsDrawnOnAnotherPage() throws Exception
    {
        // Page 0 of the text file is read as content that a canvas can draw. The values 306 and
        // 396 are half of the source page's 612 x 792 MediaBox.
        PDFPageContent content = new PDFFile(new FileStream(textFile(0).getPath(), FileMode.OPEN_READ)).extractPageContent(0, false, false);
        PDFFixedDocument document = new PDFFixedDocument();
        document.getPages().add().getCanvas().drawFormXObject(content, 50, 50, 306, 396);
        File output = temp(".pdf");
        document.save(output.getPath());
        assertTrue(run("pdftotext", output.getPath(), "-").contains("Loaded text"));
    }

    @Test
    public void encryptionOfOneSaveIsNotKeptByTheNext() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        document.getPages().add();
        PDFRc4SecurityHandler handler = new PDFRc4SecurityHandler();
        // RC4 with a 128-bit key and user password "u" applies only to this save. The plain save
        // that follows passes no handler.
        handler.setKeySize(128);
        handler.setUserPassword("u");
        File encrypted = temp(".pdf");
        try (FileStream stream = new FileStream(encrypted.getPath(), FileMode.CREATE_NEW))
        {
            document.save(stream, handler, false);
        }
        File plain = temp(".pdf");
        document.save(plain.getPath());
        // pdfinfo opens the first file with the user password and must report it as encrypted. The
        // second file must pass qpdf's check and report no encryption.
        assertTrue(run("pdfinfo", "-upw", "u", encrypted.getPath()).contains("Encrypted:       yes"));
        run("qpdf", "--check", plain.getPath());
        assertTrue(run("pdfinfo", plain.getPath()).contains("Encrypted:       no"));
    }

    @Test
    public void misuseIsRejected() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFPage page = document.getPages().add();
        try
        {
            // The page already belongs to document, so adding it to a second document must throw.
            new PDFFixedDocument().getPages().add(page);
            fail("a page of another document was added");
        }
        catch (IllegalStateException expected)
        {
        }
        try
        {
            page.save();
            fail("a page was saved outside beginSave/endSave");
        }
        catch (IllegalStateException expected)
        {
        }
        try
        {
            // A document that was never loaded from a file must not be saved incrementally.
            document.saveIncremental(new MemoryStream());
            fail("a new document was saved incrementally");
        }
        catch (IllegalStateException expected)
        {
        }
        File plain = temp(".pdf");
        document.save(plain.getPath());
        File encrypted = temp(".pdf");
        // The file's passwords are "user" and "owner". "wrong" matches neither, so opening it must
        // throw PDFInvalidPasswordException.
        run("qpdf", "--encrypt", "user", "owner", "256", "--", plain.getPath(), encrypted.getPath());
        try
        {
            new PDFFixedDocument(encrypted.getPath(), "wrong");
            fail("a wrong password opened the file");
        }
        catch (PDFInvalidPasswordException expected)
        {
        }
    }
}
