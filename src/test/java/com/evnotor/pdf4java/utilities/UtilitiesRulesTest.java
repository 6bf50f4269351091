package com.evnotor.pdf4java.utilities;

import static com.evnotor.pdf4java.document.DocumentTools.rawPdf;
import static com.evnotor.pdf4java.document.DocumentTools.run;
import static com.evnotor.pdf4java.document.DocumentTools.temp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.security.PDFAesSecurityHandler;
import com.evnotor.pdf4java.destinations.PDFNamedDestination;
import com.evnotor.pdf4java.destinations.PDFPageDirectDestination;
import com.evnotor.pdf4java.document.PDFDocumentFileAttachment;
import com.evnotor.pdf4java.document.PDFDocumentInformation;
import com.evnotor.pdf4java.document.PDFJavaScriptBlock;
import com.evnotor.pdf4java.document.PDFOutlineItem;
import com.evnotor.pdf4java.utilities.resources.ColorSpaceDeduper;
import com.evnotor.pdf4java.utilities.resources.FontDeduper;
import com.evnotor.pdf4java.utilities.resources.ImageDeduper;
import com.evnotor.pdf4java.utilities.resources.ResourceDeduplicator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.Test;

/// The rules the merger and the dedupers rest on.
public class UtilitiesRulesTest
{
    private static byte[] namedFile(String prefix) throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        document.getPages().add();
        PDFOutlineItem item = new PDFOutlineItem();
        item.setTitle(prefix);
        document.getOutline().add(item);
        for (int i = 0; i < 20; i++)
        {
            PDFNamedDestination named = new PDFNamedDestination();
            named.setName(prefix + (char)('a' + i));
            PDFPageDirectDestination target = new PDFPageDirectDestination();
            target.setPage(document.getPage(0));
            named.setDestination(target);
            document.getNamedDestinations().add(named);
        }
        document.getFileAttachments().add(new PDFDocumentFileAttachment(prefix + ".txt", prefix.getBytes()));
        document.getJavaScriptBlocks().add(new PDFJavaScriptBlock(prefix, "app.alert('" + prefix + "');"));
        MemoryStream stream = new MemoryStream();
        document.save(stream);
        return stream.toArray();
    }

    @Test
    public void outlinesAndNameTreesOfEveryFileAreJoinedInKeyOrder() throws Exception
    {
        MemoryStream out = new MemoryStream();
        PDFMerger.mergeFiles(out, new Stream[] { new MemoryStream(namedFile("y")), new MemoryStream(namedFile("x")) });
        File merged = temp(".pdf");
        Files.write(merged.toPath(), out.toArray());

        run("qpdf", "--check", merged.getPath());
        PDFFixedDocument document = new PDFFixedDocument(merged.getPath());
        assertEquals(2, document.getOutline().size());
        assertEquals("x", document.getOutline().get(1).getTitle());
        // 40 destinations do not fit one node of 32: the tree gets kids, read back in key order.
        assertEquals(40, document.getNamedDestinations().size());
        assertEquals("xa", document.getNamedDestinations().get(0).getName());
        assertEquals("yt", document.getNamedDestinations().get(39).getName());
        assertEquals(1, document.getPages().indexOf(((PDFPageDirectDestination)document.getNamedDestinations().get(0).getDestination()).getPage()));
        assertEquals(2, document.getJavaScriptBlocks().size());
        assertEquals("x", document.getJavaScriptBlocks().get(0).getName());
        assertTrue(run("pdfdetach", "-list", merged.getPath()).matches("(?s).*x\\.txt.*y\\.txt.*"));
    }

    private static String formFile(String field) throws Exception
    {
        return rawPdf("<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R] >> >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 300] /Annots [4 0 R] >>",
            "<< /FT /Tx /T (" + field + ") /Type /Annot /Subtype /Widget /Rect [10 10 200 40] /P 3 0 R >>").getPath();
    }

    @Test
    public void fieldsOfOneNameBecomeOneFieldWithAWidgetOnEachPage() throws Exception
    {
        File merged = temp(".pdf");
        merged.delete();
        PDFMerger.mergeFiles(merged.getPath(), new String[] { formFile("name"), formFile("name"), formFile("other") });

        run("qpdf", "--check", merged.getPath());
        PDFFixedDocument document = new PDFFixedDocument(merged.getPath());
        assertEquals(2, document.getForm().getFields().size());
        assertEquals(2, document.getForm().getField("name").getWidgets().size());
        assertEquals(1, document.getPage(1).getAnnotations().size());
        assertEquals(1, document.getForm().getField("other").getWidgets().size());
    }

    @Test
    public void informationAndSecurityHandlerAreAppliedOnSave() throws Exception
    {
        PDFMerger merger = new PDFMerger();
        merger.appendFile(formFile("a"), null);
        PDFDocumentInformation information = new PDFDocumentInformation();
        information.setTitle("Merged");
        merger.setDocumentInformation(information);
        merger.appendFile(formFile("b"), null);
        PDFAesSecurityHandler handler = new PDFAesSecurityHandler();
        handler.setUserPassword("u");
        handler.setOwnerPassword("o");
        File merged = temp(".pdf");
        merged.delete();
        merger.save(merged.getPath(), handler, true);

        run("qpdf", "--password=u", "--check", merged.getPath());
        String info = run("pdfinfo", "-upw", "u", merged.getPath());
        assertTrue(info, info.matches("(?s).*Title: +Merged.*Pages: +2.*Encrypted: +yes.*AES.*"));
    }

    @Test
    public void readerDedupersShareEqualResourcesOnlyAndVisitSelfReferencingFormsOnce() throws Exception
    {
        // Pages 1 and 2 draw equal 2x2 images, page 3 one of other samples; each page also has its
        // own Helvetica, ICC colour space and graphics state, and a form that lists itself.
        ArrayList<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [3 0 R 9 0 R 15 0 R] /Count 3 >>");
        for (int i = 0; i < 3; i++)
        {
            int n = 3 + 6 * i;
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Contents " + (n + 1) + " 0 R /Resources << /XObject << /Im0 "
                + (n + 2) + " 0 R /Fm0 " + (n + 4) + " 0 R >> /Font << /F0 " + (n + 3) + " 0 R >> /ColorSpace << /CS0 [/ICCBased " + (n + 5)
                + " 0 R] >> /ExtGState << /G0 << /CA 1 >> >> >> >>");
            objects.add("stream:q 50 0 0 50 10 10 cm /Im0 Do Q /Fm0 Do BT /F0 12 Tf 10 80 Td (Hi) Tj ET");
            objects.add("<< /Type /XObject /Subtype /Image /Width 2 /Height 2 /BitsPerComponent 8 /ColorSpace /DeviceGray /Length 4 >>\nstream\n"
                + (i < 2 ? "\u0000\u00ff\u00ff\u0000" : "\u00ff\u0000\u0000\u00ff") + "\nendstream");
            objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
            objects.add("<< /Type /XObject /Subtype /Form /BBox [0 0 1 1] /Resources << /XObject << /Self " + (n + 4) + " 0 R >> >> /Length 0 >>\nstream\n\nendstream");
            objects.add("<< /N 1 /Alternate /DeviceGray /Length 0 >>\nstream\n\nendstream");
        }
        PDFFixedDocument document = new PDFFixedDocument(rawPdf(objects.toArray(new String[0])).getPath());
        ImageDeduper.deduplicate(document.getPDFFile().getCosFile());
        FontDeduper.deduplicate(document.getPDFFile().getCosFile());
        ColorSpaceDeduper.deduplicate(document.getPDFFile().getCosFile());
        ResourceDeduplicator.deduplicateDocumentResources(document.getPDFFile().getCosFile());
        File file = temp(".pdf");
        document.save(file.getPath());

        run("qpdf", "--check", file.getPath());
        Object[] images = run("pdfimages", "-list", file.getPath()).lines().skip(2).map(l -> l.trim().split(" +")[10]).toArray();
        assertEquals(images[0], images[1]);
        assertTrue(!images[0].equals(images[2]));
        assertEquals(1, run("pdffonts", file.getPath()).lines().skip(2).distinct().count());
        String qdf = run("qpdf", "--qdf", "--object-streams=disable", file.getPath(), "-");
        assertEquals(1, java.util.regex.Pattern.compile("/ICCBased\\s+(\\d+) 0 R").matcher(qdf).results().map(m -> m.group(1)).distinct().count());
    }
}
