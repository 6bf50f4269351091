/*
 * Tests redaction end to end on pages drawn with the library's canvas. Each test saves and reloads
 * the document with reload, builds a RedactionContext with context, and runs redact over the
 * page's content streams. It then judges the result with external tools (pdftotext, pdfimages),
 * with a rendered picture, or by comparing decoded content. The static helpers are package-visible
 * and RedactionRulesTest imports context, redact, save, words and content, so a change to their
 * signatures or output formats reaches both classes. Every file written by save passes through
 * qpdf --check first.
 */
package com.evnotor.pdf4java.redaction;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.annotations.PDFRedactionAnnotation;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.filters.PDFFilter;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.PDFDisplayRectangle;
import com.evnotor.pdf4java.graphics.PDFFormXObject;
import com.evnotor.pdf4java.graphics.PDFPen;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFontFace;
import com.evnotor.pdf4java.graphics.images.PDFJpegImage;
import com.evnotor.pdf4java.redaction.contentstream.RedactingContentStreamParser;
import com.evnotor.pdf4java.redaction.contentstream.RedactionContext;
import org.junit.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import static com.evnotor.pdf4java.graphics.images.ImageSamples.near;
import static com.evnotor.pdf4java.graphics.images.ImageSamples.render;
import static com.evnotor.pdf4java.document.DocumentTools.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RedactionJobsTest
{
    static final PDFBrush BLACK = new PDFBrush(new PDFRgbColor(0, 0, 0));

    /// A context redacting the given display areas of the page, each with the colour, fully
    /// contained glyphs only when contained is set.
    static RedactionContext context(PDFPage page, PDFContentRedactionType type, PDFRgbColor color, boolean contained, PDFDisplayRectangle... areas)
    {
        // The four lists are filled in step, so index i of each list describes area i; the parser
        // relies on them having the same length.
        RedactionContext context = new RedactionContext(page.getContentStreamContainer());
        for (PDFDisplayRectangle area : areas)
        {
            // The display rectangle is converted before it is stored. On the unrotated 792-high
            // pages used here, display y runs down from the top, so display rows 0 to 212 in
            // RedactionRulesTest cover standard y 580 to 792.
            context.getAreas().add(page.convertDisplayRectangleToStandardRectangle(area));
            context.getRedactionColors().add(color);
            context.getRedactionTypes().add(type);
            // The one contained flag is appended for every area, so a single context cannot mix
            // containment modes; tests needing both call redact twice.
            context.getContainmentFlags().add(contained);
        }
        return context;
    }

    /// Redacts the page as a caller does: each content stream is parsed in turn and its data
    /// replaced by the parser's output; empty streams (canvases not drawn on) are left alone.
    static void redact(PDFPage page, RedactionContext context)
    {
        // One parser serves every stream of the page, and handleEndParsing is called once after
        // the loop, so the parser sees all the page's streams as one run.
        RedactingContentStreamParser parser = new RedactingContentStreamParser(page, null, null);
        parser.setContext(context);
        PDFCosArray contents = page.getContentStreamContainer().getAsCosArray(PDFCosNames.Contents, null);
        for (int i = 0; i < contents.length(); i++)
        {
            PDFCosStream stream = contents.getAsCosStream(i, null);
            if (stream.getDecodedStream().getLength() == 0)
                continue;
            // A fresh PDFBlockStream for each stream means each content stream receives only the
            // operators parsed from itself.
            parser.setOutput(new PDFBlockStream());
            parser.parseContent(stream.getDecodedStream(), false, false, new HashSet<>());
            // The new data is flate-encoded and the Filter entry is set to FlateDecode in the same
            // step, so the stream's declared filter matches the bytes it now holds.
            stream.setInternalStream(PDFFilter.flateEncode(parser.getOutput()));
            stream.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);
        }
        parser.handleEndParsing();
    }

    /// The document saved and loaded again, as a file to redact is.
    static PDFPage reload(PDFFixedDocument document)
    {
        // Saving to memory and parsing the bytes back gives a page whose content is read from file
        // data, like the pages of RedactionRulesTest. The test documents hold one page, so page 0
        // is the whole document.
        MemoryStream file = new MemoryStream();
        document.save(file, null, false);
        return new PDFFixedDocument(new MemoryStream(file.toArray())).getPages().get(0);
    }

    static File save(PDFPage page) throws Exception
    {
        // Each call writes a new temp file, so the before and after saves of one test do not
        // overwrite each other.
        File file = File.createTempFile("redact", ".pdf");
        file.deleteOnExit();
        page.getDocument().save(file.getPath());
        run("qpdf", "--check", file.getPath());
        return file;
    }

    /// The words of page 1 with their left edges, as "word@x" lines.
    static String words(File pdf) throws Exception
    {
        StringBuilder words = new StringBuilder();
        // pdftotext -bbox writes one <word xMin=... yMin=...>text</word> element per word, and all
        // other lines are skipped.
        for (String line : run("pdftotext", "-bbox", pdf.getPath(), "-").split("\n"))
            if (line.contains("<word"))
                words.append(line.replaceAll(".*xMin=\"([0-9]+)[^>]*>(.*)</word>", "$2@$1")).append('\n');
        return words.toString();
    }

    static byte[] jpeg(int rgb) throws Exception
    {
        // A single flat colour keeps the decoded JPEG close to rgb everywhere, so rendered samples
        // can be compared with it.
        BufferedImage image = new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 60; y++)
            for (int x = 0; x < 100; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", out);
        return out.toByteArray();
    }

    @Test
    public void theWordWorldOfHelloWorldGoesHelloStays() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        document.getPages().add().getCanvas().drawString("Hello world", new PDFStandardFont(PDFStandardFontFace.HELVETICA, 24), BLACK, 72, 100);
        PDFPage page = reload(document);
        String before = words(save(page));
        // Helvetica 24 from x 72: "Hello" ends near 126.7 and "world" starts near 133.3. The w
        // (17.3 wide) reaches 150.7 and so lies partly in the area from 140 to 240. With
        // containment off, that partial overlap is enough for w to go, and "Hello" lies wholly
        // outside.
        redact(page, context(page, PDFContentRedactionType.TEXT, PDFRgbColor.BLACK, false, new PDFDisplayRectangle(140, 95, 100, 30)));
        String after = words(save(page));
        // The "\n" between the words proves pdftotext read them as adjacent words before
        // redaction, so the later absence of "world" comes from the redaction.
        assertTrue(before, before.contains("Hello@72\nworld@"));
        assertTrue(after, after.contains("Hello@72\n") && !after.contains("world"));
    }

    @Test
    public void halfOfAJpegIsPaintedWithTheMarksOverlayColour() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        document.getPages().add().getCanvas().drawImage(new PDFJpegImage(new MemoryStream(jpeg(0x00A000))), 100, 100, 200, 120);
        PDFPage page = reload(document);
        PDFRedactionAnnotation mark = new PDFRedactionAnnotation();
        page.addAnnotation(mark);
        // The mark covers display x 50 to 200 and y 50 to 300, and the image spans x 100 to 300
        // and y 100 to 220. The left half of the image is therefore inside, which the sample
        // points at x 120 and 195 check against those at 205 and 290.
        mark.setDisplayRectangle(50, 50, 150, 250);
        mark.setOverlayInteriorColor(new PDFRgbColor(255, 0, 0));
        // The context uses the mark's own rectangle and overlay colour, so the painted colour is
        // the red set on the annotation.
        redact(page, context(page, PDFContentRedactionType.IMAGE, mark.getOverlayInteriorColor(), false, mark.getDisplayRectangle()));
        BufferedImage rendered = render(save(page));
        assertTrue(near(rendered, 120, 110, 0xFF0000) && near(rendered, 195, 210, 0xFF0000));
        assertTrue(near(rendered, 205, 110, 0x00A000) && near(rendered, 290, 210, 0x00A000));
    }

    @Test
    public void textInsideAFormGoes() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFFormXObject form = new PDFFormXObject(300, 100);
        form.getCanvas().drawString("Secret plan", new PDFStandardFont(PDFStandardFontFace.HELVETICA, 20), BLACK, 10, 10);
        PDFPage newPage = document.getPages().add();
        newPage.getCanvas().drawString("Public", new PDFStandardFont(PDFStandardFontFace.HELVETICA, 20), BLACK, 72, 400);
        newPage.getCanvas().drawFormXObject(form, 100, 100, 300, 100);
        PDFPage page = reload(document);
        // The form is drawn at display 100 to 400 by 100 to 200, wholly inside the area from 50 to
        // 550 by 50 to 250, while "Public" at y 400 lies outside. Only text drawn through the form
        // is expected to go.
        redact(page, context(page, PDFContentRedactionType.TEXT, PDFRgbColor.BLACK, false, new PDFDisplayRectangle(50, 50, 500, 200)));
        assertEquals("Public", run("pdftotext", save(page).getPath(), "-").trim());
    }

    @Test
    public void anAreaTouchingNothingLeavesTheContent() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFPage newPage = document.getPages().add();
        newPage.getCanvas().drawString("Hello world", new PDFStandardFont(PDFStandardFontFace.HELVETICA, 24), BLACK, 72, 100);
        newPage.getCanvas().drawImage(new PDFJpegImage(new MemoryStream(jpeg(0x00A000))), 100, 200, 200, 120);
        newPage.getCanvas().drawRectangle(new PDFPen(new PDFRgbColor(0, 0, 255), 2), 300, 300, 50, 50);
        PDFPage page = reload(document);
        String before = content(page);
        // The area at 400 to 450 by 600 to 650 touches neither the text near y 100, the image at
        // 200 to 320, nor the square at 300 to 350. Both redaction types then run over the same
        // content, one after the other.
        redact(page, context(page, PDFContentRedactionType.IMAGE, PDFRgbColor.BLACK, false, new PDFDisplayRectangle(400, 600, 50, 50)));
        redact(page, context(page, PDFContentRedactionType.TEXT, PDFRgbColor.BLACK, false, new PDFDisplayRectangle(400, 600, 50, 50)));
        // the same operators; a TJ array or Do may be written with other spaces
        assertEquals(before.replaceAll("\\s", ""), content(page).replaceAll("\\s", ""));
        // The image is still listed as jpeg, so untouched images are not re-encoded.
        assertTrue(run("pdfimages", "-list", save(page).getPath()).contains("jpeg"));
    }

    /// The page's decoded content streams, one after the other.
    static String content(PDFPage page)
    {
        PDFCosArray contents = page.getContentStreamContainer().getAsCosArray(PDFCosNames.Contents, null);
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < contents.length(); i++)
            content.append(new String(contents.getAsCosStream(i, null).getDecodedStream().toArray(), StandardCharsets.ISO_8859_1));
        return content.toString();
    }
}
