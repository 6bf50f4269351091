/*
 * Checks the narrower rules the annotation jobs depend on: adding an annotation to a rotated page,
 * which class a loaded dictionary becomes, and how XFDF carries actions, destinations, note
 * states, a compressed attachment and dates. Documents are saved to the TemporaryFolder through
 * save() and reloaded to see what the file really holds. XFDF cases go through roundTrip, which
 * writes annotations with exportAsXFDF into memory and rebuilds them with createFromXFDF, with no
 * document involved. The results come back in the order written, and the index-based casts rely on
 * that.
 */
package com.evnotor.pdf4java.annotations;

import static com.evnotor.pdf4java.document.DocumentTools.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.actions.PDFAction;
import com.evnotor.pdf4java.actions.PDFGoToAction;
import com.evnotor.pdf4java.actions.PDFLaunchAction;
import com.evnotor.pdf4java.actions.PDFNamedAction;
import com.evnotor.pdf4java.actions.PDFNamedActionType;
import com.evnotor.pdf4java.actions.PDFRemoteGoToAction;
import com.evnotor.pdf4java.core.internal.xml.XfdfAnnotationContext;
import com.evnotor.pdf4java.core.internal.xml.XmlDocument;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.destinations.PDFDestinationZoomMode;
import com.evnotor.pdf4java.destinations.PDFPageNumberDestination;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/// The rules the annotation jobs rest on: the page link, the factory of loaded annotations and the XFDF branches.
public class AnnotationRulesTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void annotationAddedToARotatedPageTakesItsRotation() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFPage page = document.getPages().add();
        // The page is turned before the link is added, since the rotation is taken on add.
        page.setRotation(90);
        PDFLinkAnnotation link = new PDFLinkAnnotation();
        link.setDisplayRectangle(10, 20, 100, 30);
        page.getAnnotations().add(link);
        // Worked number: the matrix maps (x, y) to (30 − y, x), so the 100 × 30 box's corners (0,
        // 30) and (100, 0) land at (0, 0) and (30, 100).
        assertEquals(90, link.getRotation());
        // the appearance is turned with it: 30 x 100 on the page
        assertArrayEquals(new double[] { 0, 1, -1, 0, 30, 0 }, link.getNormalAppearance().getContentStreamContainer()
            .getAsCosArray(com.evnotor.pdf4java.core.cos.PDFCosNames.Matrix, null).toDoubleArray(), 1e-9);

        // an annotation that was on a page keeps its own rotation
        PDFLinkAnnotation loaded = (PDFLinkAnnotation)new PDFFixedDocument(save(document).getPath()).getPage(0).getAnnotations().get(0);
        loaded.setRotation(0);
        // page belongs to the first document and is rotated 90; the loaded link keeps the 0 set
        // just before.
        loaded.setPage(page);
        assertEquals(0, loaded.getRotation());
    }

    @Test
    public void loadedDictionariesBecomeTheClassOfTheirSubtype() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFPage page = document.getPages().add();
        PDFTextMarkupAnnotation highlight = new PDFTextMarkupAnnotation();
        highlight.setTextMarkupType(PDFTextMarkupAnnotationType.HIGHLIGHT);
        // Seven annotations, with the note at index 6 getting the popup below.
        PDFAnnotation[] added = { highlight, new PDFSquareAnnotation(), new PDFCloudSquareAnnotation(), new PDFInkAnnotation(),
            new PDFCloudPolygonAnnotation(), new PDFRubberStampAnnotation(), new PDFTextAnnotation() };
        for (PDFAnnotation annotation : added)
            page.getAnnotations().add(annotation);
        PDFPopupAnnotation popup = new PDFPopupAnnotation();
        added[6].setPopup(popup);
        page.getAnnotations().add(popup);

        PDFAnnotationCollection loaded = new PDFFixedDocument(save(document).getPath()).getPage(0).getAnnotations();
        // Eight in all: the seven added plus the popup.
        assertEquals(added.length + 1, loaded.size());
        for (int i = 0; i < added.length; i++)
            assertEquals(added[i].getClass(), loaded.get(i).getClass());
        // The popup is checked by its type, since it is not in the added array.
        assertEquals(PDFAnnotationType.POPUP, loaded.get(7).getType());
        // The popup link survives loading as the same object the page's collection holds.
        assertTrue(loaded.get(6).getPopup() == loaded.get(7));
    }

    @Test
    public void xfdfKeepsLinkActionsDestinationsAndNoteState() throws Exception
    {
        PDFRemoteGoToAction remote = new PDFRemoteGoToAction();
        remote.setFileName("other.pdf");
        remote.setNewWindow(true);
        PDFPageNumberDestination xyz = new PDFPageNumberDestination();
        // Worked values: page 3, left 10, top 20, zoom 2, all expected back exactly.
        xyz.setPageNumber(3);
        xyz.setLeft(10);
        xyz.setTop(20);
        xyz.setZoom(2);
        remote.setDestination(xyz);
        PDFNamedAction named = new PDFNamedAction();
        named.setType(PDFNamedActionType.LAST_PAGE);
        PDFLaunchAction launch = new PDFLaunchAction();
        launch.setFileName("notes.txt");
        PDFGoToAction goTo = new PDFGoToAction();
        PDFPageNumberDestination fitH = new PDFPageNumberDestination();
        fitH.setZoomMode(PDFDestinationZoomMode.FIT_HORIZONTAL);
        fitH.setTop(300);
        goTo.setDestination(fitH);

        List<PDFAnnotation> annotations = new ArrayList<PDFAnnotation>();
        // One link per action, in this order, so imported indexes 0 to 3 match remote, named,
        // launch and go-to.
        for (PDFAction action : new PDFAction[] { remote, named, launch, goTo })
        {
            PDFLinkAnnotation link = new PDFLinkAnnotation();
            link.setAction(action);
            annotations.add(link);
        }
        PDFTextAnnotation note = new PDFTextAnnotation();
        note.setState(PDFTextAnnotationState.MARKED);
        annotations.add(note);

        List<PDFAnnotation> imported = roundTrip(annotations);
        PDFRemoteGoToAction remote2 = (PDFRemoteGoToAction)((PDFLinkAnnotation)imported.get(0)).getAction();
        assertEquals("other.pdf", remote2.getFileName());
        assertTrue(remote2.getNewWindow());
        // The destination arrays are compared whole with tolerance 0, so page, mode, left, top and
        // zoom must all match exactly.
        assertArrayEquals(xyz.getCosDestination().toDoubleArray(), remote2.getDestination().getCosDestination().toDoubleArray(), 0);
        assertEquals(PDFNamedActionType.LAST_PAGE, ((PDFNamedAction)((PDFLinkAnnotation)imported.get(1)).getAction()).getType());
        assertEquals("notes.txt", ((PDFLaunchAction)((PDFLinkAnnotation)imported.get(2)).getAction()).getFileName());
        PDFPageNumberDestination fitH2 = (PDFPageNumberDestination)((PDFGoToAction)((PDFLinkAnnotation)imported.get(3)).getAction()).getDestination();
        assertEquals(PDFDestinationZoomMode.FIT_HORIZONTAL, fitH2.getZoomMode());
        // A horizontal fit keeps only its top, 300.
        assertEquals(300, fitH2.getTop(), 0);
        assertEquals(PDFTextAnnotationState.MARKED, ((PDFTextAnnotation)imported.get(4)).getState());
    }

    @Test
    public void xfdfCarriesACompressedAttachment() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFFileAttachmentAnnotation attachment = new PDFFileAttachmentAnnotation();
        document.getPages().add().getAnnotations().add(attachment);
        // The payload is repeated text and is checked byte for byte after qpdf compresses the
        // file's streams.
        byte[] payload = "the same line again and again, the same line again and again".getBytes(StandardCharsets.US_ASCII);
        attachment.setPayload(payload);
        attachment.setFileName("lines.txt");
        File compressed = folder.newFile();
        // qpdf writes a second file with compressed streams, and that file is the one loaded
        // below.
        run("qpdf", "--compress-streams=y", save(document).getPath(), compressed.getPath());

        PDFAnnotation loaded = new PDFFixedDocument(compressed.getPath()).getPage(0).getAnnotations().get(0);
        // Exporting from the compressed file must give back the original payload bytes and file
        // name.
        PDFFileAttachmentAnnotation imported = (PDFFileAttachmentAnnotation)roundTrip(List.of(loaded)).get(0);
        assertEquals("lines.txt", imported.getFileName());
        assertArrayEquals(payload, imported.getPayload());
    }

    @Test
    public void xfdfKeepsTheNoneStateTheLinkDestinationAndTheNoteDateAndSkipsAnUntypedMarkup() throws Exception
    {
        PDFTextAnnotation note = new PDFTextAnnotation();
        note.setState(PDFTextAnnotationState.NONE);
        PDFLinkAnnotation link = new PDFLinkAnnotation();
        PDFPageNumberDestination page = new PDFPageNumberDestination();
        page.setPageNumber(2);
        link.setDestination(page);
        PDFFileAttachmentAnnotation attachment = new PDFFileAttachmentAnnotation();
        attachment.setPayload(new byte[] { 1 });
        LocalDateTime date = LocalDateTime.of(2020, 1, 2, 3, 4, 5);
        attachment.setModifiedDate(date);

        // The fourth annotation is a markup with no type set; it is dropped on the way, so three
        // come back.
        List<PDFAnnotation> imported = roundTrip(List.of(note, link, attachment, new PDFTextMarkupAnnotation()));
        assertEquals(3, imported.size());
        assertEquals(PDFTextAnnotationState.NONE, ((PDFTextAnnotation)imported.get(0)).getState());
        // The link's page-number destination keeps its number 2.
        assertEquals(2, ((PDFPageNumberDestination)((PDFLinkAnnotation)imported.get(1)).getDestination()).getPageNumber());
        // the file's own dates go to the embedded file, not to the annotation
        assertEquals(date, imported.get(2).getModifiedDate());
    }

    /// Writes the annotations as XFDF and reads them back.
    private static List<PDFAnnotation> roundTrip(List<PDFAnnotation> annotations) throws Exception
    {
        ByteArrayOutputStream xfdf = new ByteArrayOutputStream();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(xfdf, "UTF-8");
        // Here annots is the root element, so the root's children are the annotations themselves.
        writer.writeStartElement("annots");
        for (PDFAnnotation annotation : annotations)
            annotation.exportAsXFDF(writer, 0);
        writer.writeEndDocument();
        writer.close();
        XmlDocument xml = new XmlDocument();
        xml.load(new MemoryStream(xfdf.toByteArray()));
        List<PDFAnnotation> imported = new ArrayList<PDFAnnotation>();
        for (int i = 0; i < xml.getRoot().getChildren().size(); i++)
            imported.add(PDFAnnotation.createFromXFDF(xml.getRoot().getChildren().get(i), new XfdfAnnotationContext()));
        return imported;
    }

    private File save(PDFFixedDocument document) throws Exception
    {
        // newFile without a name gives a unique file, so one test can save more than once.
        File file = folder.newFile();
        document.save(file.getPath());
        return file;
    }
}
