package com.evnotor.pdf4java.render;

import static com.evnotor.pdf4java.document.DocumentTools.temp;
import static com.evnotor.pdf4java.render.RenderTools.assertColours;
import static com.evnotor.pdf4java.render.RenderTools.darkPixels;
import static com.evnotor.pdf4java.render.RenderTools.meanDifference;
import static com.evnotor.pdf4java.render.RenderTools.page;
import static com.evnotor.pdf4java.render.RenderTools.pdf;
import static com.evnotor.pdf4java.render.RenderTools.pdftoppm;
import static com.evnotor.pdf4java.render.RenderTools.render;
import static com.evnotor.pdf4java.render.RenderTools.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.core.exceptions.PDFInvalidPageContentException;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.graphics.PDFBlendMode;
import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.PDFCanvas;
import com.evnotor.pdf4java.graphics.PDFExtendedGraphicState;
import com.evnotor.pdf4java.graphics.PDFPath;
import com.evnotor.pdf4java.graphics.PDFPen;
import com.evnotor.pdf4java.graphics.PDFPoint;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFontFace;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFTrueTypeFont;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFTrueTypeFontFeatures;
import com.evnotor.pdf4java.graphics.images.PDFJpegImage;
import com.evnotor.pdf4java.graphics.shadings.PDFAxialShading;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import javax.imageio.ImageIO;
import org.junit.Test;

/// The render jobs, each compared with pdftoppm's picture of the same page.
public class RenderJobsTest
{
    @Test
    public void pageWithShapesClipTextImageGradientAndMultiplyMatchesPdftoppm() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFCanvas canvas = document.getPages().add().getCanvas();
        canvas.drawRectangle(new PDFBrush(new PDFRgbColor(255, 0, 0)), 50, 80, 150, 100);
        canvas.drawRectangle(new PDFPen(new PDFRgbColor(0, 0, 255), 4), 250, 80, 150, 100);
        canvas.saveGraphicsState();
        PDFPath circle = new PDFPath();
        circle.addEllipse(450, 80, 100, 100);
        canvas.setClip(circle);
        canvas.drawRectangle(new PDFBrush(new PDFRgbColor(0, 160, 0)), 400, 60, 200, 200);
        canvas.restoreGraphicsState();
        PDFBrush black = new PDFBrush(new PDFRgbColor(0, 0, 0));
        canvas.drawString("Helvetica", new PDFStandardFont(PDFStandardFontFace.HELVETICA, 24), black, 50, 220);
        canvas.drawString("TrueType", new PDFTrueTypeFont("/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf", 0, 24, true, true,
                new PDFTrueTypeFontFeatures()), black, 50, 270);
        BufferedImage photo = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++)
            for (int x = 0; x < 64; x++)
                photo.setRGB(x, y, x < 32 ? 0xFF8000 : 0x0080FF);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(photo, "jpg", jpeg);
        canvas.drawImage(new PDFJpegImage(new MemoryStream(jpeg.toByteArray())), 50, 320, 160, 120);
        PDFAxialShading gradient = new PDFAxialShading();
        gradient.setStartColor(new PDFRgbColor(255, 0, 0));
        gradient.setEndColor(new PDFRgbColor(0, 0, 255));
        gradient.setStartPoint(new PDFPoint(250, 0));
        gradient.setEndPoint(new PDFPoint(450, 0));
        canvas.saveGraphicsState();
        PDFPath box = new PDFPath();
        box.addRectangle(250, 320, 200, 120);
        canvas.setClip(box);
        canvas.drawShading(gradient);
        canvas.restoreGraphicsState();
        canvas.drawRectangle(new PDFBrush(new PDFRgbColor(0, 255, 255)), 50, 500, 200, 100);
        canvas.saveGraphicsState();
        PDFExtendedGraphicState multiply = new PDFExtendedGraphicState();
        multiply.setFillAlpha(0.5);
        multiply.setBlendMode(PDFBlendMode.MULTIPLY);
        canvas.setExtendedGraphicState(multiply);
        canvas.drawRectangle(new PDFBrush(new PDFRgbColor(255, 255, 0)), 150, 550, 200, 100);
        canvas.restoreGraphicsState();
        File file = temp(".pdf");
        document.save(file.getPath());

        for (int dpi : new int[] { 72, 150 })
        {
            BufferedImage image = render(file, dpi, new PDFRendererSettings());
            BufferedImage reference = pdftoppm(file, dpi);
            assertEquals(reference.getWidth(), image.getWidth());
            assertEquals(reference.getHeight(), image.getHeight());
            int[] points = { 125, 130, 0xFF0000, 251, 130, 0x0000FF, 325, 130, 0xFFFFFF, 500, 130, 0x00A000, 455, 85, 0xFFFFFF,
                90, 380, 0xFF8000, 170, 380, 0x0080FF, 254, 380, 0xFF0000, 446, 380, 0x0000FF, 100, 550, 0x00FFFF,
                200, 575, 0x00FF80, 300, 625, 0xFFFF80 };
            assertColours(image, dpi, points);
            for (int i = 0; i < points.length; i += 3)
                points[i + 2] = reference.getRGB(points[i] * dpi / 72, points[i + 1] * dpi / 72) & 0xFFFFFF;
            assertColours(image, dpi, points);
            // the text, the stamp and every edge are where pdftoppm puts them
            assertTrue(meanDifference(image, reference) < 2);
            assertTrue(darkPixels(image, 0, 0, 300, 25, dpi) > 200 * dpi / 72);
            assertTrue(darkPixels(image, 50, 218, 110, 24, dpi) > 100 * dpi / 72);
        }
    }

    @Test
    public void annotationsFormFieldsAndLayersFollowTheSettings() throws Exception
    {
        File file = pdf(
            "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [5 0 R] >> /OCProperties << /OCGs [7 0 R] /D << /OFF [7 0 R] >> >> >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 400 300] /Contents 4 0 R /Resources << /Properties << /L 7 0 R >> >> "
                + "/Annots [5 0 R 6 0 R] >>",
            stream("", "0 0 1 rg 50 50 100 100 re f /OC /L BDC 1 0 0 rg 200 50 100 100 re f EMC"),
            "<< /Type /Annot /Subtype /Widget /FT /Tx /T (name) /Rect [50 180 150 230] /P 3 0 R /AP << /N 8 0 R >> >>",
            "<< /Type /Annot /Subtype /Square /Rect [200 180 300 230] /P 3 0 R /AP << /N 9 0 R >> >>",
            "<< /Type /OCG /Name (Layer) >>",
            stream("/Type /XObject /Subtype /Form /BBox [0 0 100 50]", "0 1 0 rg 0 0 100 50 re f"),
            stream("/Type /XObject /Subtype /Form /BBox [0 0 100 50]", "1 1 0 rg 0 0 100 50 re f"));
        PDFRendererSettings settings = new PDFRendererSettings();
        BufferedImage image = render(file, 72, settings);
        assertTrue(meanDifference(image, pdftoppm(file, 72)) < 1);
        // widget, square annotation, page content, the layer that is off
        assertColours(image, 72, 100, 95, 0x00FF00, 250, 95, 0xFFFF00, 100, 200, 0x0000FF, 250, 200, 0xFFFFFF);

        settings.setRenderAnnotations(false);
        assertColours(render(file, 72, settings), 72, 100, 95, 0x00FF00, 250, 95, 0xFFFFFF);
        settings.setRenderFormFields(false);
        settings.setLayerRenderTarget(PDFLayerRenderTarget.ALL_CONTENT);
        assertColours(render(file, 72, settings), 72, 100, 95, 0xFFFFFF, 250, 95, 0xFFFFFF, 250, 200, 0xFF0000);
    }

    @Test
    public void hiddenLayerHidesNestedContentAndMovesTheTextOn() throws Exception
    {
        // layer H is off, V on: the red square is in H after a nested V has ended; the hidden line moves the visible word down and on
        File file = pdf("<< /Type /Catalog /Pages 2 0 R /OCProperties << /OCGs [5 0 R 6 0 R] /D << /OFF [5 0 R] >> >> >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 400 300] /Contents 4 0 R /Resources << /Properties << /H 5 0 R /V 6 0 R >> "
                + "/Font << /F 7 0 R >> >> >>",
            stream("", "/OC /H BDC /OC /V BDC /OC /V BDC EMC 1 0 0 rg 250 50 100 100 re f EMC EMC "
                + "BT 0 g /F 20 Tf 24 TL 50 250 Td /OC /H BDC (Hidden) ' EMC (Text) Tj ET"),
            "<< /Type /OCG /Name (H) >>", "<< /Type /OCG /Name (V) >>", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        BufferedImage image = render(file, 72, new PDFRendererSettings());
        assertTrue(meanDifference(image, pdftoppm(file, 72)) < 1);
        assertColours(image, 72, 300, 200, 0xFFFFFF);
        assertEquals(0, darkPixels(image, 40, 30, 70, 50, 72));
        assertTrue(darkPixels(image, 110, 55, 60, 25, 72) > 50);
    }

    @Test
    public void textImagesAndGraphicsSwitchesLeaveAnnotationsAndStampWhole() throws Exception
    {
        // a blue square, text and a red image on the page; a yellow strip, text and a red image in the annotation
        String image = "BI /W 1 /H 1 /BPC 8 /CS /RGB ID \u00ff\u0000\u0000 EI";
        String[] objects = page(400, 300, "/Font << /H 5 0 R >>", "0 0 1 rg 20 100 80 80 re f BT 0 g /H 30 Tf 120 140 Td (Text) Tj ET "
            + "q 60 0 0 60 220 110 cm " + image + " Q",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Type /Annot /Subtype /Square /Rect [300 100 380 200] /AP << /N 7 0 R >> >>",
            stream("/Type /XObject /Subtype /Form /BBox [0 0 80 100] /Resources << /Font << /H 5 0 R >> >>",
                "1 1 0 rg 0 0 80 30 re f BT 0 g /H 20 Tf 5 75 Td (A) Tj ET q 40 0 0 30 0 35 cm " + image + " Q"));
        objects[2] = objects[2].replace("/MediaBox", "/Annots [6 0 R] /MediaBox");
        File file = pdf(objects);
        for (int off = 0; off < 3; off++)
        {
            PDFRendererSettings settings = new PDFRendererSettings();
            settings.setRenderText(off != 0);
            settings.setRenderImages(off != 1);
            settings.setRenderGraphics(off != 2);
            BufferedImage picture = render(file, 72, settings);
            assertEquals(off != 0, darkPixels(picture, 120, 135, 70, 25, 72) > 50);
            assertColours(picture, 72, 250, 160, off != 1 ? 0xFF0000 : 0xFFFFFF, 60, 160, off != 2 ? 0x0000FF : 0xFFFFFF,
                340, 185, 0xFFFF00, 320, 150, 0xFF0000);
            assertTrue(darkPixels(picture, 300, 105, 40, 22, 72) > 20);
            assertTrue(darkPixels(picture, 0, 0, 300, 25, 72) > 200);
        }
    }

    @Test
    public void switchesStayAsSetWhenAnAnnotationFailsToDraw() throws Exception
    {
        String[] objects = page(200, 200, "", "0 0 1 rg 20 20 50 50 re f",
            "<< /Type /Annot /Subtype /Square /Rect [100 100 150 150] /AP << /N 6 0 R >> >>",
            stream("/Type /XObject /Subtype /Form /BBox [0 0 50 50]", "0 0 50 re f"));
        objects[2] = objects[2].replace("/MediaBox", "/Annots [5 0 R] /MediaBox");
        PDFRendererSettings settings = new PDFRendererSettings();
        settings.setRenderText(false);
        settings.setErrorHandling(PDFRenderingErrorHandling.THROW_EXCEPTION);
        try
        {
            render(pdf(objects), 72, settings);
            fail();
        }
        catch (PDFInvalidPageContentException e)
        {
            assertFalse(settings.getRenderText());
        }
    }

    @Test
    public void renderStoppedFromAnotherThreadReturnsWithoutFinishing() throws Exception
    {
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < 20000; i++)
            content.append("q /M gs 1 1 0 rg ").append(i % 100).append(" 0 500 700 re f Q\n");
        File file = pdf(page(612, 792, "/ExtGState << /M 5 0 R >>", content.toString(), "<< /ca 0.5 /BM /Multiply >>"));
        PDFRenderer renderer = new PDFRenderer(new PDFRendererSettings());
        AtomicReference<Object> result = new AtomicReference<Object>("running");
        Thread thread = new Thread(() -> result.set(renderer.render(new PDFFixedDocument(file.getPath()).getPage(0), 150)));
        thread.start();
        Thread.sleep(1500);
        assertEquals("running", result.get());
        long stop = System.currentTimeMillis();
        renderer.stop();
        thread.join(10000);
        assertTrue(System.currentTimeMillis() - stop < 5000);
        assertNull(result.get());
    }
}
