/*
 * Checks that a loaded file yields its document information, XMP, outline, named destination,
 * JavaScript, attachment and per-page data. Each check runs twice: on the classic sample and on a
 * qpdf copy with object streams and 256-bit encryption.
 */
package com.evnotor.pdf4java.core;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.destinations.PDFNamedDestinationCollection;
import com.evnotor.pdf4java.destinations.PDFPageNumberDestination;
import com.evnotor.pdf4java.document.PDFOutlineItemCollection;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/// Job 5: document-level data of a loaded file through PDFFile.extract*.
public class PDFFileExtractTest
{
    @Test
    public void extractsDocumentDataAndPageInfo() throws Exception
    {
        byte[] plain = CoreSamples.threePages(0);
        // The second input uses user password u and owner password o, so opening with u must
        // decrypt every string and stream read below.
        for (byte[] data : new byte[][] { plain, CoreSamples.qpdf(plain, "--object-streams=generate", "--encrypt", "u", "o", "256") })
        {
            PDFFile file = new PDFFile(CoreSamples.stream(data), "u");
            assertEquals("Tester", file.extractDocumentInformation().getCosDocumentInformation().getAsString(new PDFCosName("/Author"), ""));
            assertEquals(CoreSamples.XMP, file.extractXmpMetadata());

            PDFOutlineItemCollection outlines = file.extractOutlines();
            assertEquals(1, outlines.size());
            assertEquals("Chapter 1", outlines.get(0).getCosOutlineItem().getAsString(PDFCosNames.Title, ""));
            // The outline points at object 4, the second page, which is page number 1 because
            // numbers count from 0.
            assertEquals(1, ((PDFPageNumberDestination) outlines.get(0).getDestination()).getPageNumber());

            PDFNamedDestinationCollection dests = file.extractNamedDestinations();
            assertEquals(1, dests.size());
            assertEquals("intro", dests.get(0).getName());
            // intro points at object 3, the first page, so 0.
            assertEquals(0, ((PDFPageNumberDestination) dests.get(0).getDestination()).getPageNumber());

            // Name trees come back as a flat array of name, value pairs: index 0 is the key and
            // index 1 is its action, whose escaped parentheses are read back unescaped.
            PDFCosArray js = file.extractJavaScriptFragments().getCosJavaScriptArray();
            assertEquals("js1", js.getAsString(0));
            assertEquals("app.alert('hi');", ((PDFCosDictionary) js.get(1)).getAsString(new PDFCosName("/JS"), ""));

            PDFCosArray files = file.extractFileAttachments().getCosFileAttachmentsArray();
            assertEquals("a.txt", files.getAsString(0));
            PDFCosStream embedded = (PDFCosStream) ((PDFCosDictionary) files.get(1)).getAsCosDictionary(new PDFCosName("/EF"), null)
                    .getAsCosDictionary(PDFCosNames.F, null);
            // The stream length comes through the indirect object 19, which holds 5.
            assertEquals("hello", new String(embedded.getDecodedStream().toArray(), StandardCharsets.ISO_8859_1));

            // Rotate is inherited from the page tree root through an indirect number.
            PDFCosDictionary page0 = file.extractPageInfo(0).getCosPage();
            PDFCosDictionary page1 = file.extractPageInfo(1).getCosPage();
            // Page 1's own /Rotate 90 overrides the inherited 270.
            assertEquals(270, page0.getAsNumber(PDFCosNames.Rotate, 0), 0);
            assertEquals(90, page1.getAsNumber(PDFCosNames.Rotate, 0), 0);
            // Page 0 has no MediaBox of its own, so the 612 width comes from the page tree root.
            assertEquals(612, page0.getAsCosArray(PDFCosNames.MediaBox, null).getAsNumber(2), 0);
            assertEquals(500, page1.getAsCosArray(PDFCosNames.CropBox, null).getAsNumber(2), 0);
            // Page 0 has no /Properties, so it yields null, not an empty array.
            assertNull(file.extractPageOptionalContentGroupNames(0));
            assertArrayEquals(new String[] { "Layer 1" }, file.extractPageOptionalContentGroupNames(2));
        }
    }
}
