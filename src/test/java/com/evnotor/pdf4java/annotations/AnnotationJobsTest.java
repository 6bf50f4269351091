/*
 * Builds a two-page sample file with seven annotations, then checks what a user would do with it:
 * reloading each kind, saving an edit incrementally, flattening, and moving annotations to a blank
 * document through XFDF. Each test calls sample() for its own file, and every file lives in the
 * TemporaryFolder, either from folder.newFile or from save(). Results are checked by reloading the
 * saved file, or through external tools that run invokes: qpdf --check on the saved file, and
 * pdftotext -bbox for where flattened text lands. XFDF is exercised twice: once per annotation
 * through exportAsXFDF and createFromXFDF, once through the form's exportData and importData.
 */
package com.evnotor.pdf4java.annotations;

import static com.evnotor.pdf4java.document.DocumentTools.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.actions.PDFUriAction;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.internal.xml.XfdfAnnotationContext;
import com.evnotor.pdf4java.core.internal.xml.XmlDocument;
import com.evnotor.pdf4java.core.internal.xml.XmlNode;
import com.evnotor.pdf4java.core.io.FileMode;
import com.evnotor.pdf4java.core.io.FileStream;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.destinations.PDFDestinationZoomMode;
import com.evnotor.pdf4java.destinations.PDFPageDirectDestination;
import com.evnotor.pdf4java.destinations.PDFPageNumberDestination;
import com.evnotor.pdf4java.forms.PDFFormDataFormat;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFontFace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/// The annotation jobs, tried as a user would and checked with qpdf, poppler or by reading back.
public class AnnotationJobsTest
{
    /**
     * The rule gives each test a fresh folder, and every file made through folder.newFile,
     * sample() or save() is removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void annotationsOfEachKindAreSavedAndReadBack() throws Exception
    {
        // qpdf checks the raw file structure before the library reads it back.
        File file = sample();
        run("qpdf", "--check", file.getPath());

        PDFFixedDocument document = new PDFFixedDocument(file.getPath());
        PDFAnnotationCollection annotations = document.getPage(0).getAnnotations();
        // sample adds exactly seven annotations, and the index-based casts below rely on the
        // collection keeping the order they were added in.
        assertEquals(7, annotations.size());
        for (int i = 0; i < annotations.size(); i++)
            assertTrue(annotations.get(i).getNormalAppearance() != null);

        PDFTextAnnotation note = (PDFTextAnnotation)annotations.get(0);
        assertEquals("Review", note.getContents());
        assertEquals(PDFTextAnnotation.KEY, note.getIcon());
        assertTrue(note.getOpen());
        // The note was placed with setPosition(50, 50), compared with a tolerance of 1e-6.
        assertEquals(50, note.getPosition().getX(), 1e-6);
        assertEquals(50, note.getPosition().getY(), 1e-6);

        PDFFreeTextAnnotation freeText = (PDFFreeTextAnnotation)annotations.get(1);
        assertEquals("Hello world", freeText.getContents());
        // The font name comes back as a PDF name, hence the leading slash.
        assertEquals("/Helvetica", freeText.getFont().getFontName());
        // The red set as PDFRgbColor(255, 0, 0) is compared through its hex form.
        assertEquals("#FF0000", freeText.getTextColor().toRgbColor().toHex());

        PDFLineAnnotation line = (PDFLineAnnotation)annotations.get(2);
        assertEquals(PDFLineEndStyle.OPEN_ARROW, line.getStartLineStyle());
        assertEquals(PDFLineEndStyle.CLOSED_ARROW, line.getEndLineStyle());
        assertEquals(200, line.getEndPoint().getX(), 1e-6);
        assertEquals(120, line.getEndPoint().getY(), 1e-6);
        // the rectangle holds the line and its ends: 5 line widths around it
        assertEquals(40, line.getPDFRectangle().getLLX(), 1e-6);

        PDFLinkAnnotation uri = (PDFLinkAnnotation)annotations.get(3);
        assertEquals("https://example.com", ((PDFUriAction)uri.getAction()).getURI());
        PDFPageDirectDestination goTo = (PDFPageDirectDestination)((PDFLinkAnnotation)annotations.get(4)).getDestination();
        // Identity, not equality: the destination must resolve to the very page object the loaded
        // document returns for its second page.
        assertTrue(goTo.getPage() == document.getPage(1));
        assertEquals(PDFDestinationZoomMode.FIT, goTo.getZoomMode());

        PDFFileAttachmentAnnotation attachment = (PDFFileAttachmentAnnotation)annotations.get(5);
        assertEquals("hello.txt", attachment.getFileName());
        // The embedded payload is compared as the ASCII text it was made from.
        assertEquals("hello", new String(attachment.getPayload(), StandardCharsets.US_ASCII));

        PDFRedactionAnnotation redaction = (PDFRedactionAnnotation)annotations.get(6);
        assertEquals("#FF0000", redaction.getOverlayInteriorColor().toHex());
        // The redaction was given width 100 in sample.
        assertEquals(100, redaction.getDisplayRectangle().getWidth(), 1e-6);
    }

    @Test
    public void loadedAnnotationIsEditedAndSavedIncrementally() throws Exception
    {
        File input = sample();
        PDFFixedDocument document = new PDFFixedDocument(input.getPath());
        PDFTextAnnotation note = (PDFTextAnnotation)document.getPage(0).getAnnotations().get(0);
        note.setInteriorColor(new PDFRgbColor(255, 255, 0));
        note.setContents("Edited");
        note.setReadOnly(true);
        File output = folder.newFile("edited.pdf");
        // The edited document is written to a second file, so the input stays as it was for the
        // byte comparison below.
        try (FileStream stream = new FileStream(output.getPath(), FileMode.CREATE_NEW))
        {
            document.saveIncremental(stream);
        }

        run("qpdf", "--check", output.getPath());
        byte[] before = Files.readAllBytes(input.toPath());
        byte[] after = Files.readAllBytes(output.toPath());
        // The first before.length bytes of the output must equal the whole input, so the
        // incremental save only appends after the original bytes.
        assertArrayEquals(before, Arrays.copyOf(after, before.length));
        PDFTextAnnotation edited = (PDFTextAnnotation)new PDFFixedDocument(output.getPath()).getPage(0).getAnnotations().get(0);
        assertEquals("Edited", edited.getContents());
        assertEquals("#FFFF00", edited.getInteriorColor().toRgbColor().toHex());
        // Setting read-only must leave the printable flag on, as the reloaded note still reports
        // it.
        assertTrue(edited.isReadOnly() && edited.isPrintable());
    }

    @Test
    public void flattenedAnnotationIsDrawnIntoThePage() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument(sample().getPath());
        // Index 1 is the free text box, the only PDFFreeTextAnnotation on the page.
        document.getPage(0).getAnnotations().get(1).flatten();
        File file = save(document);

        PDFAnnotationCollection left = new PDFFixedDocument(file.getPath()).getPage(0).getAnnotations();
        // Seven minus the flattened box leaves six, and the loop checks that none of the rest is
        // free text.
        assertEquals(6, left.size());
        for (int i = 0; i < left.size(); i++)
            assertFalse(left.get(i) instanceof PDFFreeTextAnnotation);
        // pdftotext -bbox prints each word as a word element with xMin, yMin, xMax and yMax
        // attributes, in coordinates from the page's top left.
        String after = run("pdftotext", "-bbox", file.getPath(), "-");
        // the free text box is at (50, 100) from the top left of the page; its first word follows
        int at = after.indexOf(">Hello<");
        // The whole pdftotext output is the failure message, so a miss shows what was extracted.
        assertTrue(after, at > 0);
        // This takes the text from the start of the enclosing word element up to the word itself,
        // so it holds that word's attributes only.
        String word = after.substring(after.lastIndexOf("<word", at), at);
        // (?s) lets . cross line breaks, and the capture keeps just the number in xMin; the next
        // line does the same for yMin.
        double x = Double.parseDouble(word.replaceAll("(?s).*xMin=\"([0-9.]+)\".*", "$1"));
        double y = Double.parseDouble(word.replaceAll("(?s).*yMin=\"([0-9.]+)\".*", "$1"));
        // The word must start inside the box, within 10 of its left edge and 15 below its top, for
        // example xMin 52 and yMin 104.
        assertTrue(word, x > 50 && x < 60 && y > 100 && y < 115);
    }

    @Test
    public void annotationsExportedToXfdfAreImportedIntoABlankPage() throws Exception
    {
        PDFFixedDocument source = new PDFFixedDocument(sample().getPath());
        PDFAnnotationCollection annotations = source.getPage(0).getAnnotations();
        ByteArrayOutputStream xfdf = new ByteArrayOutputStream();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(xfdf, "UTF-8");
        // The annots element sits under an xfdf root here; writeEndDocument closes both open
        // elements.
        writer.writeStartElement("xfdf");
        writer.writeStartElement("annots");
        for (int i = 0; i < annotations.size(); i++)
            annotations.get(i).exportAsXFDF(writer, 0);
        writer.writeEndDocument();
        writer.close();

        XmlDocument xml = new XmlDocument();
        // The bytes are parsed back with the library's own XmlDocument, not the StAX writer.
        xml.load(new MemoryStream(xfdf.toByteArray()));
        PDFFixedDocument blank = new PDFFixedDocument();
        blank.getPages().add();
        // Two pages, as in the sample, so the link to the second page has a page to point to.
        blank.getPages().add();
        for (XmlNode node : xml.getRoot().getChild("annots").getChildren())
            blank.getPage(0).getAnnotations().add(PDFAnnotation.createFromXFDF(node, new XfdfAnnotationContext()));
        PDFAnnotationCollection imported = new PDFFixedDocument(save(blank).getPath()).getPage(0).getAnnotations();

        assertEquals(annotations.size(), imported.size());
        for (int i = 0; i < imported.size(); i++)
        {
            PDFAnnotation a = annotations.get(i), b = imported.get(i);
            assertEquals(a.getClass(), b.getClass());
            // IDs and contents must survive, and rectangles are compared as their four raw numbers
            // within 1e-6.
            assertEquals(a.getID(), b.getID());
            assertEquals(a.getContents(), b.getContents());
            assertArrayEquals(a.getPDFRectangle().getCosRectangle().toDoubleArray(), b.getPDFRectangle().getCosRectangle().toDoubleArray(), 1e-6);
        }
        assertEquals("/Helvetica", ((PDFFreeTextAnnotation)imported.get(1)).getFont().getFontName());
        assertEquals("#FF0000", ((PDFFreeTextAnnotation)imported.get(1)).getTextColor().toRgbColor().toHex());
        PDFLineAnnotation line = (PDFLineAnnotation)imported.get(2);
        assertEquals(PDFLineEndStyle.OPEN_ARROW, line.getStartLineStyle());
        assertEquals(PDFLineEndStyle.CLOSED_ARROW, line.getEndLineStyle());
        assertEquals(200, line.getEndPoint().getX(), 1e-6);
        assertEquals("https://example.com", ((PDFUriAction)((PDFLinkAnnotation)imported.get(3)).getAction()).getURI());
        // After XFDF, the direct page link comes back as a page-number destination, and its number
        // 1 matches getPage(1) in the source.
        assertEquals(1, ((PDFPageNumberDestination)((PDFLinkAnnotation)imported.get(4)).getDestination()).getPageNumber());
        assertEquals("hello", new String(((PDFFileAttachmentAnnotation)imported.get(5)).getPayload(), StandardCharsets.US_ASCII));
        assertEquals("#FF0000", ((PDFRedactionAnnotation)imported.get(6)).getOverlayInteriorColor().toHex());
    }

    @Test
    public void loadedMarkupKindsAndANotePopupGoThroughFormXfdfOnce() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFPage page = document.getPages().add();
        document.getPages().add();
        // Nine kinds are listed here; the loop then adds one markup per
        // PDFTextMarkupAnnotationType, and a note goes last.
        List<PDFAnnotation> added = new ArrayList<PDFAnnotation>(List.of(new PDFSquareAnnotation(), new PDFCloudSquareAnnotation(),
            new PDFCircleAnnotation(), new PDFPolygonAnnotation(), new PDFCloudPolygonAnnotation(), new PDFPolylineAnnotation(),
            new PDFInkAnnotation(), new PDFRubberStampAnnotation(), new PDFSoundAnnotation()));
        for (PDFTextMarkupAnnotationType type : PDFTextMarkupAnnotationType.values())
        {
            PDFTextMarkupAnnotation markup = new PDFTextMarkupAnnotation();
            markup.setTextMarkupType(type);
            added.add(markup);
        }
        added.add(new PDFTextAnnotation());
        for (int i = 0; i < added.size(); i++)
        {
            page.getAnnotations().add(added.get(i));
            // Worked number: annotation i sits at x 10 + 40·i, so the fourth (i = 3) starts at
            // 130, and a width of 30 keeps neighbours 10 apart.
            added.get(i).setDisplayRectangle(10 + 40 * i, 50, 30, 20);
            added.get(i).setContents("kind " + i);
        }
        PDFPopupAnnotation popup = new PDFPopupAnnotation();
        popup.setDisplayRectangle(100, 100, 200, 100);
        // The popup belongs to the note and is added to the page after it, so the note is second
        // to last and the popup last; the final assertion depends on this order.
        added.get(added.size() - 1).setPopup(popup);
        page.getAnnotations().add(popup);
        // The source for the export is a reloaded file, so the XFDF is written from loaded
        // dictionaries rather than from the objects built in memory.
        PDFFixedDocument loaded = new PDFFixedDocument(save(document).getPath());
        PDFAnnotationCollection annotations = loaded.getPage(0).getAnnotations();

        MemoryStream xfdf = new MemoryStream();
        loaded.getForm().exportData(xfdf, PDFFormDataFormat.XFDF, "source.pdf", 2);
        PDFFixedDocument blank = new PDFFixedDocument();
        blank.getPages().add();
        blank.getPages().add();
        // The blank document has two pages, like the source.
        blank.getForm().importData(new MemoryStream(xfdf.toArray()), PDFFormDataFormat.XFDF, 2);
        PDFAnnotationCollection imported = new PDFFixedDocument(save(blank).getPath()).getPage(0).getAnnotations();

        // nothing lost, nothing doubled; the popup is on the page and linked to its note both ways
        assertEquals(annotations.size(), imported.size());
        for (int i = 0; i < imported.size(); i++)
        {
            PDFAnnotation a = annotations.get(i), b = imported.get(i);
            assertEquals(a.getClass(), b.getClass());
            // The Subtype key is compared too, because every text markup type shares the
            // PDFTextMarkupAnnotation class.
            assertEquals(a.getCosAnnotation().getAsString(PDFCosNames.Subtype, ""), b.getCosAnnotation().getAsString(PDFCosNames.Subtype, ""));
            assertEquals(a.getContents(), b.getContents());
            assertArrayEquals(a.getPDFRectangle().getCosRectangle().toDoubleArray(), b.getPDFRectangle().getCosRectangle().toDoubleArray(), 1e-6);
        }
        // Identity check: after import, the note's popup is the same object as the page's last
        // annotation, so the link holds in both directions.
        assertTrue(imported.get(imported.size() - 2).getPopup() == imported.get(imported.size() - 1));
    }

    /// A two-page file whose first page has a note, a free text box, a line, a URI link, a link to
    /// page 2, a file attachment and a redaction mark.
    private File sample() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFPage page = document.getPages().add();
        PDFPage second = document.getPages().add();

        PDFTextAnnotation note = new PDFTextAnnotation();
        // Some annotations are added to the page before their setters run and some after, so both
        // orders are exercised.
        page.getAnnotations().add(note);
        note.setPosition(50, 50);
        note.setContents("Review");
        note.setIcon(PDFTextAnnotation.KEY);
        note.setOpen(true);

        PDFFreeTextAnnotation freeText = new PDFFreeTextAnnotation();
        // x 50, y 100, width 200, height 60; the flattening test expects the first word near (50,
        // 100) measured from the page's top left.
        freeText.setDisplayRectangle(50, 100, 200, 60);
        freeText.setContents("Hello world");
        freeText.setFont(new PDFStandardFont(PDFStandardFontFace.HELVETICA, 12));
        freeText.setTextColor(new PDFRgbColor(255, 0, 0));
        page.getAnnotations().add(freeText);

        PDFLineAnnotation line = new PDFLineAnnotation();
        page.getAnnotations().add(line);
        line.setStartPoint(50, 200);
        line.setEndPoint(200, 120);
        // Width 2 sets the 5 × 2 margin that puts the line's rectangle at left edge 40.
        line.setLineWidth(2);
        line.setStartLineStyle(PDFLineEndStyle.OPEN_ARROW);
        line.setEndLineStyle(PDFLineEndStyle.CLOSED_ARROW);

        PDFLinkAnnotation uri = new PDFLinkAnnotation();
        page.getAnnotations().add(uri);
        uri.setDisplayRectangle(50, 250, 150, 20);
        PDFUriAction action = new PDFUriAction();
        action.setURI("https://example.com");
        uri.setAction(action);

        PDFLinkAnnotation goTo = new PDFLinkAnnotation();
        page.getAnnotations().add(goTo);
        goTo.setDisplayRectangle(50, 280, 150, 20);
        PDFPageDirectDestination destination = new PDFPageDirectDestination();
        // The destination holds the second page object itself, which reloads as a direct page
        // reference.
        destination.setPage(second);
        destination.setZoomMode(PDFDestinationZoomMode.FIT);
        goTo.setDestination(destination);

        PDFFileAttachmentAnnotation attachment = new PDFFileAttachmentAnnotation();
        page.getAnnotations().add(attachment);
        attachment.setPayload("hello".getBytes(StandardCharsets.US_ASCII));
        attachment.setFileName("hello.txt");
        attachment.setPosition(300, 50);

        PDFRedactionAnnotation redaction = new PDFRedactionAnnotation();
        page.getAnnotations().add(redaction);
        redaction.setDisplayRectangle(300, 100, 100, 40);
        redaction.setOverlayInteriorColor(new PDFRgbColor(255, 0, 0));
        // The file is saved right away, so every caller of sample gets a separate file on disk.
        return save(document);
    }

    private File save(PDFFixedDocument document) throws Exception
    {
        // newFile without a name gives a new unique file, so save can be called several times in
        // one test.
        File file = folder.newFile();
        document.save(file.getPath());
        return file;
    }
}
