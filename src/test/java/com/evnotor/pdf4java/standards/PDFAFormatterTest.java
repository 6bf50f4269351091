/*
 * Tests for PDF/A validation and saving with PDFAFormatter. Documents are built either through the
 * page canvas or as raw object lists written by DocumentTools.rawPdf. The errors helper runs the
 * validator and flattens its aggregate exception into "ERROR: message" strings, which the tests
 * search with mentions or compare whole. Save tests check the written file with qpdf and pdffonts,
 * or check that a rejected save writes nothing.
 */
package com.evnotor.pdf4java.standards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.document.DocumentTools;
import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.PDFExtendedGraphicState;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFont;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFTrueTypeFont;
import com.evnotor.pdf4java.graphics.images.PDFJpegImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import javax.imageio.ImageIO;

import org.junit.Test;

/// The PDF/A jobs: validating a document, saving it as PDF/A, and the rules that reject a save.
public class PDFAFormatterTest
{
    /**
     * A TrueType font read from the system's font directory, so these tests need Liberation Sans
     * installed at this path.
     */
    private static final String SANS = "/usr/share/fonts/truetype/liberation/LiberationSans-Regular.ttf";

    /**
     * One brush shared by every drawString call; no test changes it.
     */
    private static final PDFBrush BLACK = new PDFBrush(new PDFRgbColor(0, 0, 0));

    /// The rules broken by the document, one entry "ERROR: message" each; empty when it is valid.
    private static ArrayList<String> errors(PDFFixedDocument document, PDFAFormat format)
    {
        // Stays empty when validateDocument returns without throwing; any exception other than
        // PDFAAggregateException is not caught here.
        ArrayList<String> list = new ArrayList<>();
        try
        {
            new PDFAFormatter(format).validateDocument(document, true);
        }
        catch (PDFAAggregateException e)
        {
            // Each broken rule arrives as its own PDFAException inside the aggregate, so one entry
            // is added per rule.
            for (PDFAException error : e.getExceptions())
                list.add(error.getError() + ": " + error.getMessage());
        }
        return list;
    }

    private static boolean mentions(ArrayList<String> errors, String text)
    {
        return errors.stream().anyMatch(e -> e.contains(text));
    }

    /// A page with text in an embedded Liberation Sans, drawn over a semi-transparent fill.
    private static PDFFixedDocument transparentText()
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFExtendedGraphicState halfOpaque = new PDFExtendedGraphicState();
        // Fill alpha below 1 is the only feature here that PDF/A-1 rejects, which is why the
        // PDF/A-1b test expects exactly one inner exception.
        halfOpaque.setFillAlpha(0.5);
        PDFPage page = document.getPages().add();
        page.getCanvas().setExtendedGraphicState(halfOpaque);
        // The same constructor arguments as in the PDF/A-2b test, where pdffonts reports the font
        // as embedded and subset.
        page.getCanvas().drawString("Half", new PDFTrueTypeFont(SANS, 0, 24, true, true, null), BLACK, 50, 50);
        return document;
    }

    @Test
    public void helveticaTextIsReportedAsAStandardFont()
    {
        PDFFixedDocument document = new PDFFixedDocument();
        // The standard font is not embedded, and the new document has no XMP metadata, so both
        // rules are broken.
        document.getPages().add().getCanvas().drawString("Hello", new PDFStandardFont(), BLACK, 50, 50);

        ArrayList<String> errors = errors(document, PDFAFormat.PDF_A_1_B);

        // Pages are named by a zero-based index, and /F0 is the resource name the canvas gave the
        // font.
        assertTrue(errors.toString(), mentions(errors, "STANDARD_PDF_FONT_IS_NOT_ALLOWED: Page 0 /F0 Font Resource"));
        assertTrue(errors.toString(), mentions(errors, "DOCUMENT_METADATA_IS_MISSING"));
    }

    @Test
    public void trueTypeTextAndJpegSaveAsPdfA2b() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFPage page = document.getPages().add();
        page.getCanvas().drawString("Archived", new PDFTrueTypeFont(SANS, 0, 24, true, true, null), BLACK, 50, 50);
        BufferedImage picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(5, 5, 0xFF0000);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpeg", jpeg);
        page.getCanvas().drawImage(new PDFJpegImage(new MemoryStream(jpeg.toByteArray())), 50, 100, 120, 90);
        // Only a fresh path is wanted: the temporary file is deleted so that save creates it.
        File file = DocumentTools.temp(".pdf");
        file.delete();

        PDFAFormatter.save(document, file.getPath(), PDFAFormat.PDF_A_2_B);

        // qpdf checks the structure of the written file before its contents are inspected.
        DocumentTools.run("qpdf", "--check", file.getPath());
        // (?s) lets .* span the lines of the pdffonts table, and the leading .* also covers a
        // subset prefix before the name; the columns are name, type, encoding, embedded and
        // subset.
        assertTrue(DocumentTools.run("pdffonts", file.getPath()).matches("(?s).*LiberationSans +CID TrueType +Identity-H +yes +yes.*"));
        PDFFixedDocument saved = new PDFFixedDocument(file.getPath());
        // The XMP packet is decoded as UTF-8 so that the pdfaid part and conformance entries can
        // be matched as text.
        String xmp = new String(saved.getXmpMetadata().getCosXmpMetadata().getDecodedStream().toArray(), StandardCharsets.UTF_8);
        assertTrue(xmp, xmp.contains(">2</pdfaid:part>") && xmp.contains(">B</pdfaid:conformance>"));
        PDFCosArray intents = saved.getOutputIntents().getCosOutputIntents();
        assertEquals(1, intents.length());
        PDFCosDictionary intent = intents.getAsCosDictionary(0, null);
        assertEquals("/GTS_PDFA1", intent.getAsString(PDFCosNames.S, ""));
        // /N 3 in the destination profile means a three-component ICC profile, which matches the
        // RGB colours of the text and JPEG.
        assertEquals(3, (int)intent.getAsCosStream(PDFCosNames.DestOutputProfile, null).getAsNumber(PDFCosNames.N, 0));
        // The saved file passes the check as it is: its own intent is kept and no second one added.
        PDFAFormatter.save(saved, new MemoryStream(), PDFAFormat.PDF_A_2_B);
        // The reloaded document already has an output intent, and the second save must not append
        // another.
        assertEquals(1, saved.getOutputIntents().getCosOutputIntents().length());
    }

    @Test
    public void transparencyIsRejectedByPdfA1bOnly()
    {
        // One stream serves both saves, so the length check after the PDF/A-1b failure shows that
        // nothing was written.
        MemoryStream output = new MemoryStream();
        try
        {
            PDFAFormatter.save(transparentText(), output, PDFAFormat.PDF_A_1_B);
            fail("PDF/A-1b allows no transparency");
        }
        catch (PDFAAggregateException e)
        {
            assertEquals(PDFAError.INVALID_PDF_A_DOCUMENT, e.getError());
            assertEquals(1, e.getExceptions().size());
            assertEquals(PDFAError.EXTENDED_GRAPHICS_STATE_ALPHA_CHANNEL_IS_NOT_ALLOWED, e.getExceptions().get(0).getError());
        }
        assertEquals(0, output.toArray().length);

        // PDF/A-2 permits transparency, so the same document saves without an exception.
        PDFAFormatter.save(transparentText(), output, PDFAFormat.PDF_A_2_B);
        assertTrue(output.toArray().length > 0);
    }

    /// Pages under an intermediate page-tree node are checked too.
    @Test
    public void pagesBelowAnIntermediateNodeAreChecked() throws Exception
    {
        // The page sits two levels below the root: catalog, root Pages 2, intermediate Pages 3,
        // then page 4. Its DeviceCMYK space with no output intent is an error only if the walk
        // reaches that page.
        File file = DocumentTools.rawPdf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Pages /Parent 2 0 R /Kids [4 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 3 0 R /MediaBox [0 0 99 99] /Contents 5 0 R /Resources << /ColorSpace << /C0 /DeviceCMYK >> >> >>",
            "stream:/C0 cs 0 0 10 10 re f");

        ArrayList<String> errors = errors(new PDFFixedDocument(file.getPath()), PDFAFormat.PDF_A_3_B);

        // The only page is reported as Page 0, so the error shows that the nested page was
        // visited.
        assertTrue(errors.toString(), mentions(errors, "Page 0"));
    }

    /// Page content is checked for device colours without an output intent: gray alone passes; an
    /// indexed RGB image and a CMYK space named in the resources do not. Entries of the wrong type in
    /// /Annots and /Pattern are skipped.
    @Test
    public void deviceColoursNeedAnOutputIntent() throws Exception
    {
        // Page 0 paints gray only and has /Annots [9], an integer rather than an annotation. Page
        // 1 draws image 9, an indexed RGB image of one pixel with index 0, red, and its /Pattern
        // entry is the integer 5. Page 2 names DeviceCMYK.
        File file = DocumentTools.rawPdf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 99 99] /Contents 6 0 R /Annots [9] >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 99 99] /Contents 7 0 R /Resources << /XObject << /Im0 9 0 R >> /Pattern << /P0 5 >> >> >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 99 99] /Contents 8 0 R /Resources << /ColorSpace << /C0 /DeviceCMYK >> >> >>",
            "stream:0.5 g 0 0 m 10 10 l S",
            "stream:/Im0 Do",
            "stream:/C0 cs 0 0 10 10 re f",
            "<< /Type /XObject /Subtype /Image /Width 1 /Height 1 /BitsPerComponent 8 /ColorSpace [/Indexed /DeviceRGB 0 <FF0000>] /Length 1 >>\nstream\n\0\nendstream");

        ArrayList<String> errors = errors(new PDFFixedDocument(file.getPath()), PDFAFormat.PDF_A_3_B);

        // The regex drops the text after the last colon, so the list compares only the rule and
        // the place. Page 0 is absent, and the wrong-typed entries add no errors.
        assertEquals("[DOCUMENT_METADATA_IS_MISSING: Document, RGB_CMYK_MIX_IS_NOT_ALLOWED: Page 1, RGB_CMYK_MIX_IS_NOT_ALLOWED: Page 2]",
            errors.stream().map(e -> e.replaceAll(":[^:]*$", "")).toList().toString());
    }

    /// A CMYK output intent covers CMYK content, not RGB content.
    @Test
    public void rgbContentNeedsAnRgbOutputIntent() throws Exception
    {
        // The catalog's intent points at object 7, a one-byte profile with /N 4, that is CMYK.
        // Page 0 fills with RGB and page 1 with CMYK.
        File file = DocumentTools.rawPdf(
            "<< /Type /Catalog /Pages 2 0 R /OutputIntents [<< /Type /OutputIntent /S /GTS_PDFA1 /DestOutputProfile 7 0 R >>] >>",
            "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 99 99] /Contents 5 0 R >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 99 99] /Contents 6 0 R >>",
            "stream:1 0 0 rg 0 0 10 10 re f",
            "stream:0 1 0 0 k 0 0 10 10 re f",
            "<< /N 4 /Length 1 >>\nstream\n\0\nendstream");

        ArrayList<String> errors = errors(new PDFFixedDocument(file.getPath()), PDFAFormat.PDF_A_3_B);

        // RGB content under a CMYK intent is reported for page 0, while the CMYK page 1 is covered
        // by the intent.
        assertTrue(errors.toString(), mentions(errors, "RGB_CMYK_MIX_IS_NOT_ALLOWED: Page 0"));
        assertTrue(errors.toString(), !mentions(errors, "RGB_CMYK_MIX_IS_NOT_ALLOWED: Page 1"));
    }
}
