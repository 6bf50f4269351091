/*
 * Runs each document job as a user would: build or load a PDFFixedDocument, change it, save it to
 * a temporary file, then check the result. The checks use qpdf, pdfinfo or pdfdetach on the saved
 * file, and reload it to compare values. The tests cover new documents with standard page sizes,
 * full and incremental saves of both a plain input and a qpdf-encrypted input, and moving,
 * removing, inserting and copying pages. They also cover document-level properties read back after
 * a save, and a 200-page document written page by page between beginSave and endSave.
 */
package com.evnotor.pdf4java.document;

import static com.evnotor.pdf4java.document.DocumentTools.hasStamp;
import static com.evnotor.pdf4java.document.DocumentTools.run;
import static com.evnotor.pdf4java.document.DocumentTools.temp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.actions.PDFGoToAction;
import com.evnotor.pdf4java.core.io.FileMode;
import com.evnotor.pdf4java.core.io.FileStream;
import com.evnotor.pdf4java.destinations.PDFDestinationZoomMode;
import com.evnotor.pdf4java.destinations.PDFNamedDestination;
import com.evnotor.pdf4java.destinations.PDFPageDirectDestination;
import com.evnotor.pdf4java.graphics.PDFPen;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;

import java.io.File;
import org.junit.Test;

/// The jobs of the document area, tried as a user would.
public class DocumentJobsTest
{
    @Test
    public void newDocumentWithLetterAndA4PagesIsValidAndStamped() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        document.getPages().add(PDFPageSize.LETTER);
        document.getPages().add(PDFPageSize.A4);
        File file = temp(".pdf");
        document.save(file.getPath());

        run("qpdf", "--check", file.getPath());
        String info = run("pdfinfo", "-f", "1", "-l", "2", file.getPath());
        // Letter is 612 x 792 points and A4 is 595 x 842. The -f 1 -l 2 options make pdfinfo print
        // a size line for pages 1 and 2, and the (?s) flag lets each pattern match across the
        // multi-line output.
        assertTrue(info, info.matches("(?s).*Page +1 size: +612 x 792 .*"));
        assertTrue(info, info.matches("(?s).*Page +2 size: +595 x 842 .*"));
        assertTrue(hasStamp(file, 1));
        assertTrue(hasStamp(file, 2));
    }

    @Test
    public void loadedPlainAndEncryptedFilesSaveFullAndIncremental() throws Exception
    {
        File plain = temp(".pdf");
        PDFFixedDocument source = new PDFFixedDocument();
        for (int i = 0; i < 3; i++)
            source.getPages().add();
        source.save(plain.getPath());
        File encrypted = temp(".pdf");
        // qpdf encrypts the plain file with user password "user", owner password "owner" and
        // 256-bit keys, which gives the loop a second input.
        run("qpdf", "--encrypt", "user", "owner", "256", "--", plain.getPath(), encrypted.getPath());

        for (File input : new File[] { plain, encrypted })
        {
            // null opens the plain file without a password, and the same value is reused for every
            // load and reload below.
            String password = input == plain ? null : "user";
            // Two separate loads of the same input keep the two edits apart. The full save rotates
            // the second page (index 1) by 90, and the incremental save rotates the third page
            // (index 2) by 270.
            PDFFixedDocument full = new PDFFixedDocument(input.getPath(), password);
            full.getPage(1).setRotation(90);
            full.getDocumentInformation().setTitle("Full");
            File fullFile = temp(".pdf");
            full.save(fullFile.getPath());

            PDFFixedDocument incremental = new PDFFixedDocument(input.getPath(), password);
            incremental.getPage(2).setRotation(270);
            incremental.getDocumentInformation().setTitle("Incremental");
            File incrementalFile = temp(".pdf");
            try (FileStream stream = new FileStream(incrementalFile.getPath(), FileMode.CREATE_NEW))
            {
                incremental.saveIncremental(stream);
            }
            // For the plain file, an empty --password= is passed.
            run("qpdf", "--password=" + (password != null ? password : ""), "--check", incrementalFile.getPath());
            // The update is appended: the loaded file stays a prefix of the output.
            byte[] before = java.nio.file.Files.readAllBytes(input.toPath());
            byte[] after = java.nio.file.Files.readAllBytes(incrementalFile.toPath());
            // Arrays.copyOf pads with zeros when the output is shorter than the input, so a
            // truncated output fails this comparison as well.
            assertArrayEquals(before, java.util.Arrays.copyOf(after, before.length));
            // The stamp is checked only on the output made from the unencrypted input.
            if (password == null)
                assertTrue(hasStamp(incrementalFile, 1));

            PDFFixedDocument reloaded = new PDFFixedDocument(fullFile.getPath(), password);
            assertEquals("Full", reloaded.getDocumentInformation().getTitle());
            assertEquals(90, reloaded.getPage(1).getRotation());
            reloaded = new PDFFixedDocument(incrementalFile.getPath(), password);
            assertEquals("Incremental", reloaded.getDocumentInformation().getTitle());
            assertEquals(270, reloaded.getPage(2).getRotation());
            // Page index 1 must still be unrotated in the incremental file, because only the
            // separately loaded full copy rotated it.
            assertEquals(0, reloaded.getPage(1).getRotation());
        }
    }

    @Test
    public void pagesAreMovedRemovedInsertedAndCopied() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        // Widths 601 to 605 tag the five pages so that their order can be read back after saving.
        for (int i = 0; i < 5; i++)
            document.getPages().add().setMediaBox(new PDFStandardRectangle(0, 0, 601 + i, 800));
        // movePage's target index counts positions before the page is taken out. So page 602 lands
        // just ahead of 605, giving [601,603,604,602,605]. Removing index 0 drops 601, and
        // inserting A4 (595) at index 1 yields the expected [603,595,604,602,605].
        document.getPages().movePage(document.getPage(1), 4);
        document.getPages().removeAt(0);
        document.getPages().add(1, new PDFPage(PDFPageSize.A4));
        File file = temp(".pdf");
        document.save(file.getPath());
        run("qpdf", "--check", file.getPath());

        PDFFixedDocument reloaded = new PDFFixedDocument(file.getPath());
        double[] widths = new double[reloaded.getPages().size()];
        for (int i = 0; i < widths.length; i++)
            widths[i] = reloaded.getPage(i).getMediaBox().getWidth();
        assertArrayEquals(new double[] { 603, 595, 604, 602, 605 }, widths, 0);

        PDFFixedDocument target = new PDFFixedDocument();
        target.getPages().add();
        // new PDFPage copies the reloaded page at index 3 (width 602) into a second document,
        // where it becomes index 1, after the blank page.
        target.getPages().add(new PDFPage(reloaded.getPage(3)));
        File copy = temp(".pdf");
        target.save(copy.getPath());
        run("qpdf", "--check", copy.getPath());
        assertEquals(602, new PDFFixedDocument(copy.getPath()).getPage(1).getMediaBox().getWidth(), 0);
    }

    @Test
    public void documentPropertiesAreSavedAndReadBack() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        for (int i = 0; i < 3; i++)
            document.getPages().add();
        document.getDocumentInformation().setTitle("Report");
        document.getDocumentInformation().setAuthor("Ann");
        PDFOutlineItem item = new PDFOutlineItem();
        item.setTitle("Second page");
        PDFPageDirectDestination destination = new PDFPageDirectDestination();
        destination.setPage(document.getPage(1));
        destination.setZoomMode(PDFDestinationZoomMode.FIT);
        PDFGoToAction goTo = new PDFGoToAction();
        goTo.setDestination(destination);
        item.setAction(goTo);
        document.getOutline().add(item);
        PDFOutlineItem child = new PDFOutlineItem();
        child.setTitle("Child");
        item.getItems().add(child);
        PDFNamedDestination named = new PDFNamedDestination();
        named.setName("third");
        PDFPageDirectDestination third = new PDFPageDirectDestination();
        third.setPage(document.getPage(2));
        named.setDestination(third);
        document.getNamedDestinations().add(named);
        document.getFileAttachments().add(new PDFDocumentFileAttachment("notes.txt", "hello".getBytes()));
        document.getJavaScriptBlocks().add(new PDFJavaScriptBlock("init", "app.alert('hi');"));
        // The two ranges are added out of page order (start 1, then start 0). They read back
        // sorted by start page, so index 0 is the lowercase roman range and index 1 is the "P-"
        // range.
        document.getPageLabelingRanges().add(new PDFPageLabelingRange(1, PDFPageLabelStyle.DECIMAL, "P-", 1));
        document.getPageLabelingRanges().add(new PDFPageLabelingRange(0, PDFPageLabelStyle.LOWERCASE_ROMAN, null, 1));
        PDFViewerPreferences preferences = new PDFViewerPreferences();
        preferences.setHideToolbar(true);
        document.setViewerPreferences(preferences);
        File file = temp(".pdf");
        document.save(file.getPath());

        run("qpdf", "--check", file.getPath());
        // pdfdetach lists the attachment by its file name, so another reader also finds the
        // embedded file.
        assertTrue(run("pdfdetach", "-list", file.getPath()).contains("notes.txt"));
        PDFFixedDocument reloaded = new PDFFixedDocument(file.getPath());
        assertEquals("Report", reloaded.getDocumentInformation().getTitle());
        assertEquals("Ann", reloaded.getDocumentInformation().getAuthor());
        PDFOutlineItem readItem = reloaded.getOutline().get(0);
        PDFPageDirectDestination readDestination = (PDFPageDirectDestination)((PDFGoToAction)readItem.getAction()).getDestination();
        assertEquals("Second page", readItem.getTitle());
        // The destination page is compared by its index in the reloaded page list: 1 is the second
        // page, as set before saving. The named destination below must likewise give index 2.
        assertEquals(1, reloaded.getPages().indexOf(readDestination.getPage()));
        assertEquals(PDFDestinationZoomMode.FIT, readDestination.getZoomMode());
        assertEquals("Child", readItem.getItems().get(0).getTitle());
        PDFNamedDestination readNamed = reloaded.getNamedDestinations().get(0);
        assertEquals("third", readNamed.getName());
        assertEquals(2, reloaded.getPages().indexOf(((PDFPageDirectDestination)readNamed.getDestination()).getPage()));
        assertEquals("hello", new String(reloaded.getFileAttachments().get(0).getPayload()));
        assertEquals("app.alert('hi');", reloaded.getJavaScriptBlocks().get(0).getScript());
        assertEquals(2, reloaded.getPageLabelingRanges().size());
        assertEquals(PDFPageLabelStyle.LOWERCASE_ROMAN, reloaded.getPageLabelingRanges().get(0).getStyle());
        assertEquals("P-", reloaded.getPageLabelingRanges().get(1).getPrefix());
        assertTrue(reloaded.getViewerPreferences().getHideToolbar());
    }

    @Test
    public void twoHundredPagesAreSavedOneByOne() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        File file = temp(".pdf");
        PDFPen pen = new PDFPen(new PDFRgbColor(255, 0, 0), 2);
        try (FileStream stream = new FileStream(file.getPath(), FileMode.CREATE_NEW))
        {
            // Each page is added, drawn and saved between beginSave and endSave, so the pages are
            // written one at a time into the open stream.
            document.beginSave(stream, null);
            for (int i = 0; i < 200; i++)
            {
                PDFPage page = document.getPages().add();
                // The start point's y grows with i, so each of the 200 pages draws a different red
                // line, 2 wide.
                page.getCanvas().drawLine(pen, 10, 10 + i, 300, 300);
                page.save();
            }
            document.endSave();
        }
        run("qpdf", "--check", file.getPath());
        // pdfinfo pads "Pages:" with spaces up to a fixed column, and the expected string includes
        // that padding.
        assertTrue(run("pdfinfo", file.getPath()).contains("Pages:           200"));
        assertTrue(hasStamp(file, 1));
        assertTrue(hasStamp(file, 200));
    }
}
