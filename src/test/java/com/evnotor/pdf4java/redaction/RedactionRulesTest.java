/*
 * Tests finer redaction rules on pages written as raw PDF objects, so the exact text operators,
 * image encodings, colour spaces and shared XObjects are under each test's control. page fixes the
 * first four objects (catalog, pages, page, content), which is why resources refer to 5 0 R and 6
 * 0 R for the extra objects a test passes. Results are judged with the RedactionJobsTest helpers:
 * words for glyph positions, content for the rewritten operators, and render with near for painted
 * pixels. Where cloning is on, the tests also inspect the page's XObject resources.
 */
package com.evnotor.pdf4java.redaction;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.filters.internal.CcittEncoder;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.graphics.PDFDisplayRectangle;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.redaction.contentstream.RedactionContext;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static com.evnotor.pdf4java.document.DocumentTools.rawPdf;
import static com.evnotor.pdf4java.graphics.images.ImageSamples.near;
import static com.evnotor.pdf4java.graphics.images.ImageSamples.render;
import static com.evnotor.pdf4java.document.DocumentTools.run;
import static com.evnotor.pdf4java.redaction.RedactionJobsTest.content;
import static com.evnotor.pdf4java.redaction.RedactionJobsTest.context;
import static com.evnotor.pdf4java.redaction.RedactionJobsTest.redact;
import static com.evnotor.pdf4java.redaction.RedactionJobsTest.save;
import static com.evnotor.pdf4java.redaction.RedactionJobsTest.words;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RedactionRulesTest
{
    /// A US Letter page with the given resources and content, its further objects numbered from 5.
    static PDFPage page(String resources, String content, String... objects) throws Exception
    {
        // Four fixed objects plus the extras, so objects[0] becomes object 5 and objects[1] object
        // 6.
        String[] all = new String[4 + objects.length];
        all[0] = "<< /Type /Catalog /Pages 2 0 R >>";
        all[1] = "<< /Type /Pages /Kids [3 0 R] /Count 1 >>";
        all[2] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources " + resources + " /Contents 4 0 R >>";
        // The content alone carries the stream: prefix; extras such as those built by image()
        // already hold their own stream and endstream.
        all[3] = "stream:" + content;
        System.arraycopy(objects, 0, all, 4, objects.length);
        return new PDFFixedDocument(rawPdf(all).getPath()).getPages().get(0);
    }

    /// An image XObject with the given dictionary entries and data.
    static String image(String entries, byte[] data)
    {
        // ISO_8859_1 turns each byte into one char, so /Length equals the string's character count
        // for binary data.
        return "<< /Type /XObject /Subtype /Image " + entries + " /Length " + data.length + " >>\nstream\n"
                + new String(data, StandardCharsets.ISO_8859_1) + "\nendstream";
    }

    /**
     * Names F1 as object 5, so HELVETICA_FONT must be the first extra object passed to page.
     */
    static final String HELVETICA = "<< /Font << /F1 5 0 R >> >>";
    static final String HELVETICA_FONT = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>";

    @Test
    public void everyTextOperatorLosesTheGlyphsInsideAndKeepsTheRestInPlace() throws Exception
    {
        // "Keep Gone Tail" at 20 pt from x 72: Gone spans 124.3 to 173.2, its spaces stay outside;
        // the " follows an operator copied as it was, with no space after it
        PDFPage page = page(HELVETICA, "BT /F1 20 Tf 30 TL 72 700 Td (Keep Gone Tail) Tj (Keep Gone Tail) ' 30 TL 0 0 (Keep Gone Tail) \" T*"
                + " [(Keep) -278 (Gone Tail)] TJ 400 0 Td (Other) Tj ET", HELVETICA_FONT);
        String line = "Keep@72\nGone@124\nTail@178\n";
        // Each of the four lines starts at 72, and "Other" starts at 472, 400 right of the last
        // line start.
        assertEquals(line + line + line + line + "Other@472\n", words(save(page)));
        // The area spans x 126 to 170 over the full page height, within Gone's 124.3 to 173.2.
        // Every glyph of Gone is hit at least partly and goes without containment, while the
        // following glyphs are kept at their original x positions.
        redact(page, context(page, PDFContentRedactionType.TEXT, null, false, new PDFDisplayRectangle(126, 0, 44, 792)));
        // pdftotext now reads the two columns one after the other
        assertEquals("Keep@72\n".repeat(4) + "Tail@178\n".repeat(4) + "Other@472\n", words(save(page)));
        // a string without redacted glyphs is copied as it was
        assertTrue(content(page).contains("(Other) Tj"));
    }

    @Test
    public void aGlyphPartlyInsideGoesOnlyWithoutContainmentAndForText() throws Exception
    {
        PDFPage page = page(HELVETICA, "BT /F1 20 Tf 72 700 Td (Keep Gone Tail) Tj ET", HELVETICA_FONT);
        // the right part of the G (124.3 to 139.8)
        PDFDisplayRectangle area = new PDFDisplayRectangle(132, 60, 6, 50);
        // The area at x 132 to 138 lies inside the G's 124.3 to 139.8, so the G is only partly
        // covered. With containment on it stays; the IMAGE pass then ignores text, and the content
        // is still unchanged.
        redact(page, context(page, PDFContentRedactionType.TEXT, null, true, area));
        redact(page, context(page, PDFContentRedactionType.IMAGE, null, false, area));
        assertTrue(content(page).contains("(Keep Gone Tail) Tj"));
        // Without containment only the G goes, and "one" keeps its place at 139.8, reported as
        // 139.
        redact(page, context(page, PDFContentRedactionType.TEXT, null, false, area));
        assertEquals("Keep@72\none@139\nTail@178\n", words(save(page)));
    }

    @Test
    public void aClonedImageKeepsTheOriginalForTheDrawingOutsideTheArea() throws Exception
    {
        // A 4 by 4 RGB image at 8 bits needs 48 bytes, and all 0xFF makes it white.
        byte[] white = new byte[4 * 4 * 3];
        Arrays.fill(white, (byte) 0xFF);
        // Both drawings use /Im0. The first covers display x 100 to 200 and y 92 to 192, inside
        // the area from 50 to 250; the second, at x 300 to 400, lies outside it.
        PDFPage page = page("<< /XObject << /Im0 5 0 R >> >>", "q 100 0 0 100 100 600 cm /Im0 Do Q q 100 0 0 100 300 600 cm /Im0 Do Q",
                image("/Width 4 /Height 4 /ColorSpace /DeviceRGB /BitsPerComponent 8", white));
        RedactionContext context = context(page, PDFContentRedactionType.IMAGE, new PDFRgbColor(0, 0, 255), false, new PDFDisplayRectangle(50, 50, 200, 200));
        context.setCloneImages(true);
        redact(page, context);
        PDFCosDictionary images = page.getContentStreamContainer().getAsCosDictionary(PDFCosNames.Resources, null).getAsCosDictionary(PDFCosNames.XObject, null);
        // Two XObject entries show that a copy was added, because the drawing outside still needs
        // the unpainted original.
        assertEquals(2, images.getKeys().length);
        BufferedImage rendered = render(save(page));
        assertTrue(near(rendered, 150, 142, 0x0000FF) && near(rendered, 350, 142, 0xFFFFFF));

        // both drawings redacted: the original goes
        context = context(page, PDFContentRedactionType.IMAGE, new PDFRgbColor(0, 0, 255), false, new PDFDisplayRectangle(50, 50, 400, 200));
        context.setCloneImages(true);
        redact(page, context);
        // This reads the dictionary fetched before the second pass, so it expects the XObject
        // resources to be changed in place.
        assertNull(images.get(new PDFCosName("/Im0")));
        rendered = render(save(page));
        assertTrue(near(rendered, 150, 142, 0x0000FF) && near(rendered, 350, 142, 0x0000FF));
    }

    @Test
    public void aClonedFormKeepsTheOriginalForTheDrawingOutsideTheArea() throws Exception
    {
        String form = "BT /F1 20 Tf 72 700 Td (Gone) Tj ET";
        // The form draws "Gone" at standard y 700, display 92, inside the area from 0 to 200. The
        // second use, moved by -300, lands at display 392, outside. Its font is object 6.
        PDFPage page = page("<< /XObject << /Fm0 5 0 R >> >>", "/Fm0 Do q 1 0 0 1 0 -300 cm /Fm0 Do Q",
                "<< /Type /XObject /Subtype /Form /BBox [0 0 612 792] /Resources << /Font << /F1 6 0 R >> >> /Length " + form.length()
                + " >>\nstream\n" + form + "\nendstream", HELVETICA_FONT);
        RedactionContext context = context(page, PDFContentRedactionType.TEXT, null, false, new PDFDisplayRectangle(0, 0, 612, 200));
        context.setCloneImages(true);
        redact(page, context);
        assertEquals("Gone@72\n", words(save(page)));
        // Cloning also applies to forms here: one "Gone" is left, and the name /Fm0 is no longer
        // in the page's XObject resources.
        assertNull(page.getContentStreamContainer().getAsCosDictionary(PDFCosNames.Resources, null)
                .getAsCosDictionary(PDFCosNames.XObject, null).get(new PDFCosName("/Fm0")));
    }

    @Test
    public void aTurnedFourBitIndexedImageGetsThePaletteColourLeftOfTheArea() throws Exception
    {
        // 8 x 8 white (index 0) drawn as a diamond centred at (200, 400); the area ends at x 200
        PDFPage page = page("<< /XObject << /Im0 5 0 R >> >>", "q 100 100 -100 100 200 300 cm /Im0 Do Q",
                image("/Width 8 /Height 8 /ColorSpace [/Indexed /DeviceRGB 2 <FFFFFF0000FFFF0000>] /BitsPerComponent 4", new byte[32]));
        // The area ends at display x 200, the diamond's centre line, so the samples at x 150 and
        // 170 are expected red and those at 230 and 250 white.
        redact(page, context(page, PDFContentRedactionType.IMAGE, new PDFRgbColor(250, 10, 10), false, new PDFDisplayRectangle(0, 0, 200, 792)));
        BufferedImage rendered = render(save(page));
        assertTrue(near(rendered, 150, 392, 0xFF0000) && near(rendered, 170, 362, 0xFF0000));
        assertTrue(near(rendered, 250, 392, 0xFFFFFF) && near(rendered, 230, 362, 0xFFFFFF));
    }

    @Test
    public void aCcittImageStaysCcittWithThePixelsPainted() throws Exception
    {
        // white in the data, black on the page through the Decode array
        byte[] white = new byte[16 * 2];
        Arrays.fill(white, (byte) 0xFF);
        // 16 one-bit columns take 2 bytes a row, so 32 bytes cover 16 rows. The false argument
        // goes with K -1 in DecodeParms.
        byte[] g4 = new CcittEncoder(16, 16, new MemoryStream(white), false).encode().toArray();
        PDFPage page = page("<< /XObject << /Im0 5 0 R >> >>", "q 160 0 0 160 100 500 cm /Im0 Do Q",
                image("/Width 16 /Height 16 /ColorSpace /DeviceGray /BitsPerComponent 1 /Decode [1 0] /Filter /CCITTFaxDecode"
                        + " /DecodeParms << /K -1 /Columns 16 /Rows 16 >>", g4));
        // the top half of the image
        redact(page, context(page, PDFContentRedactionType.IMAGE, PDFRgbColor.WHITE, false, new PDFDisplayRectangle(0, 0, 612, 212)));
        assertTrue(run("pdfimages", "-list", save(page).getPath()).contains("ccitt"));
        BufferedImage rendered = render(save(page));
        // The sample at y 150 is in the painted top half and white; the one at y 250 is below it
        // and stays black through the Decode array.
        assertTrue(near(rendered, 180, 150, 0xFFFFFF) && near(rendered, 180, 250, 0));
    }
}
