/*
 * Exercises the canvas as a user would. Each test draws on a new page, saves the document, renders
 * it to an image and checks pixel colours at chosen points. assertColours reads these as triples
 * of x, y and expected RGB. Coordinates in the asserts are the canvas's own, with y growing
 * downwards, so a point can be traced straight from its drawing call. The layer test also reads
 * the saved file through qpdf, and the last test evaluates functions directly without rendering.
 */
package com.evnotor.pdf4java.graphics;

import static com.evnotor.pdf4java.graphics.CanvasTools.assertColours;
import static com.evnotor.pdf4java.graphics.CanvasTools.save;
import static com.evnotor.pdf4java.graphics.images.ImageSamples.render;
import static com.evnotor.pdf4java.document.DocumentTools.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.core.PDFFile;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.graphics.colors.PDFCmykColor;
import com.evnotor.pdf4java.graphics.colors.PDFGrayColor;
import com.evnotor.pdf4java.graphics.colors.PDFPatternColor;
import com.evnotor.pdf4java.graphics.colors.PDFPatternColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentGroup;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentGroupDefaultState;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentGroupPrintState;
import com.evnotor.pdf4java.graphics.patterns.PDFColoredTilingPattern;
import com.evnotor.pdf4java.graphics.patterns.PDFShadingPattern;
import com.evnotor.pdf4java.graphics.shadings.PDFAxialShading;
import com.evnotor.pdf4java.graphics.shadings.PDFRadialShading;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElement;
import com.evnotor.pdf4java.logicalstructure.PDFStructureTree;
import com.evnotor.pdf4java.pdffunctions.PDFExponentialFunction;
import com.evnotor.pdf4java.pdffunctions.PDFPostScriptFunction;
import com.evnotor.pdf4java.pdffunctions.PDFStitchingFunction;
import com.evnotor.pdf4java.render.PDFLayerRenderTarget;
import com.evnotor.pdf4java.render.PDFRenderer;
import com.evnotor.pdf4java.render.PDFRendererSettings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/// The jobs of the canvas area, tried as a user would: draw, save, render and look at the pixels.
public class CanvasJobsTest
{
    /**
     * 0x00A000 in the asserts is this brush's colour, since 160 is 0xA0.
     */
    private static final PDFBrush GREEN = new PDFBrush(new PDFRgbColor(0, 160, 0));

    @Test
    public void shapesWithPensBrushesEvenOddClipAndTransformLandWherePlaced() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFCanvas canvas = document.getPages().add().getCanvas();
        PDFPen dashed = new PDFPen(new PDFRgbColor(0, 0, 255), 2);
        dashed.setDashPattern(new double[] { 6, 3 });
        // This is a 6-wide red line along y 60, and (150, 60) checks its middle.
        canvas.drawLine(new PDFPen(new PDFRgbColor(255, 0, 0), 6), 50, 60, 300, 60);
        canvas.drawBezier(dashed, 320, 60, 350, 40, 400, 80, 450, 60);
        // Green fill with a 4-wide black pen: (100, 130) lies inside, and (50, 130) lies on the
        // left edge and sees the pen.
        canvas.drawRectangle(new PDFPen(PDFRgbColor.BLACK, 4), GREEN, 50, 100, 100, 60);
        // A null pen means fill only. CMYK (0, 1, 1, 0) is expected to render as pure red at (250,
        // 130).
        canvas.drawEllipse(null, new PDFBrush(new PDFCmykColor(0, 1, 1, 0)), 200, 100, 100, 60);
        PDFPath ring = new PDFPath();
        ring.addRectangle(350, 100, 150, 100);
        ring.addRectangle(390, 130, 70, 40);
        // Even-odd makes the inner rectangle (390..460 by 130..170) a hole. So (425, 150) stays
        // white, while (360, 110) in the outer band is green.
        canvas.drawPath(dashed, GREEN, ring, PDFFillMode.EVEN_ODD);
        canvas.saveGraphicsState();
        PDFPath clip = new PDFPath();
        clip.addRectangle(50, 250, 50, 50);
        // The clip sits inside a saved state, so the restore ends it. The blue circle spans
        // 20..180 but shows only within 50..100 by 250..300: blue at (75, 275), white at (150,
        // 300).
        canvas.setClip(clip);
        canvas.drawEllipse(new PDFBrush(new PDFRgbColor(0, 0, 255)), 20, 220, 160, 160);
        canvas.restoreGraphicsState();
        canvas.saveGraphicsState();
        canvas.translateTransform(300, 300);
        // Turning by 90 degrees sends the 100-long side upwards from (300, 300). The orange bar
        // covers x 300..320 and y 200..300, so (310, 250) is orange and (350, 310) is white.
        canvas.rotateTransform(90);
        canvas.drawRectangle(new PDFBrush(new PDFRgbColor(255, 128, 0)), 0, 0, 100, 20);
        canvas.restoreGraphicsState();
        // The pie is centred at (450, 300) and sweeps 0 to 90 degrees over its upper right
        // quarter. (470, 280) is gray, where 0.5 renders as 0x80, half of 255 rounded; (430, 320)
        // in the lower left stays white.
        canvas.drawPie(new PDFBrush(new PDFGrayColor(0.5)), 400, 250, 100, 100, 0, 90);

        BufferedImage page = render(save(document));
        assertColours(page,
            150, 60, 0xFF0000,
            100, 130, 0x00A000,
            50, 130, 0x000000,
            250, 130, 0xFF0000,
            360, 110, 0x00A000,
            425, 150, 0xFFFFFF,
            75, 275, 0x0000FF,
            150, 300, 0xFFFFFF,
            310, 250, 0xFF8000,
            350, 310, 0xFFFFFF,
            470, 280, 0x808080,
            430, 320, 0xFFFFFF);
    }

    @Test
    public void gradientsTilingPatternAndHalfOpaqueMultiply() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFCanvas canvas = document.getPages().add().getCanvas();
        // The axial shading runs from red to blue between x 50 and 250 and is clipped to the 200
        // by 60 band. So (55, 130) is mostly red and (245, 130) mostly blue.
        PDFAxialShading axial = new PDFAxialShading();
        axial.setStartPoint(new PDFPoint(50, 0));
        axial.setEndPoint(new PDFPoint(250, 0));
        axial.setStartColor(new PDFRgbColor(255, 0, 0));
        axial.setEndColor(new PDFRgbColor(0, 0, 255));
        canvas.saveGraphicsState();
        PDFPath clip = new PDFPath();
        clip.addRectangle(50, 100, 200, 60);
        canvas.setClip(clip);
        canvas.drawShading(axial);
        canvas.restoreGraphicsState();
        PDFRadialShading radial = new PDFRadialShading();
        radial.setStartCircleCenter(new PDFPoint(400, 130));
        // Both circles share the centre (400, 130) and the end radius is 60. The centre is yellow,
        // and (400, 186), 56 from the centre, is close to the green edge.
        radial.setEndCircleCenter(new PDFPoint(400, 130));
        radial.setEndCircleRadius(60);
        radial.setStartColor(new PDFRgbColor(255, 255, 0));
        radial.setEndColor(new PDFRgbColor(0, 128, 0));
        PDFPatternColorSpace radialSpace = new PDFPatternColorSpace(new PDFShadingPattern(radial));
        canvas.drawEllipse(new PDFPatternBrush(new PDFPatternColor(radialSpace)), 340, 70, 120, 120);
        // One 20 by 20 tile holds a red top-left 10 by 10 square and a blue bottom-right one; the
        // rest is empty.
        PDFColoredTilingPattern tiles = new PDFColoredTilingPattern(20, 20);
        tiles.getCanvas().drawRectangle(new PDFBrush(new PDFRgbColor(255, 0, 0)), 0, 0, 10, 10);
        tiles.getCanvas().drawRectangle(new PDFBrush(new PDFRgbColor(0, 0, 255)), 10, 10, 10, 10);
        // The tiles follow the page origin, not the rectangle. (65, 205) is 5, 5 into a tile, so
        // red; (75, 215) is 15, 15, so blue; (75, 205) is 15, 5, so white.
        canvas.drawRectangle(new PDFPatternBrush(new PDFPatternColor(new PDFPatternColorSpace(tiles))), 50, 200, 100, 100);
        canvas.drawRectangle(new PDFBrush(new PDFRgbColor(0, 0, 255)), 50, 350, 100, 100);
        canvas.saveGraphicsState();
        PDFExtendedGraphicState half = new PDFExtendedGraphicState();
        half.setFillAlpha(0.5);
        half.setBlendMode(PDFBlendMode.MULTIPLY);
        canvas.setExtendedGraphicState(half);
        // Multiplying yellow (1, 1, 0) over blue (0, 0, 1) gives black, and half alpha blends that
        // with blue to (0, 0, 0.5): 0x000080 at (125, 425). Over white, multiply keeps yellow, and
        // half alpha gives (1, 1, 0.5): 0xFFFF80 at (175, 475).
        canvas.drawRectangle(new PDFBrush(new PDFRgbColor(255, 255, 0)), 100, 400, 100, 100);
        canvas.restoreGraphicsState();

        BufferedImage page = render(save(document));
        assertColours(page,
            55, 130, 0xF00010,
            245, 130, 0x1000F0,
            400, 130, 0xFFFF00,
            400, 186, 0x008000,
            65, 205, 0xFF0000,
            75, 215, 0x0000FF,
            75, 205, 0xFFFFFF,
            125, 425, 0x000080,
            175, 475, 0xFFFF80);
    }

    @Test
    public void softMaskLiesWhereItsFormDrawsItOnAPageOfAnotherHeight() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFCanvas canvas = document.getPages().add().getCanvas();
        // The mask form is 300 high, unlike the page, yet its drawings must land at the same
        // canvas coordinates on the page.
        PDFFormXObject mask = new PDFFormXObject(400, 300);
        // White gives full coverage. The red rectangle shows at (150, 125) inside this square and
        // not at (250, 125) outside it.
        mask.getCanvas().drawRectangle(new PDFBrush(PDFRgbColor.WHITE), 100, 100, 100, 50);
        PDFAxialShading fade = new PDFAxialShading();
        fade.setStartPoint(new PDFPoint(100, 0));
        fade.setEndPoint(new PDFPoint(300, 0));
        fade.setStartColor(PDFRgbColor.WHITE);
        fade.setEndColor(PDFRgbColor.BLACK);
        PDFPath band = new PDFPath();
        band.addRectangle(100, 200, 200, 50);
        mask.getCanvas().setClip(band);
        // Luminosity falls from 1 at x 100 to 0 at x 300. Red over white then gets green and blue
        // of 255 times one minus the luminosity: at x 110 that is 255 * 0.05, about 13 (0x0D); at
        // 200 about 128 (0x80); at 290 about 242 (0xF2).
        mask.getCanvas().drawShading(fade);
        PDFExtendedGraphicState masked = new PDFExtendedGraphicState();
        masked.setSoftMask(mask);
        canvas.setExtendedGraphicState(masked);
        canvas.drawRectangle(new PDFBrush(new PDFRgbColor(255, 0, 0)), 100, 100, 200, 50);
        canvas.drawRectangle(new PDFBrush(new PDFRgbColor(255, 0, 0)), 100, 200, 200, 50);

        BufferedImage page = render(save(document));
        assertColours(page,
            150, 125, 0xFF0000,
            250, 125, 0xFFFFFF,
            110, 225, 0xFF0D0D,
            200, 225, 0xFF8080,
            290, 225, 0xFFF2F2);
    }

    @Test
    public void formDrawnTwiceAndAnotherFilesPage() throws Exception
    {
        PDFFixedDocument source = new PDFFixedDocument();
        // The green half covers the top 396 of the 612-wide source page.
        source.getPages().add().getCanvas().drawRectangle(GREEN, 0, 0, 612, 396);
        // a page turned by 90 degrees, green in the top left quarter as shown
        PDFPage turned = source.getPages().add();
        turned.setRotation(90);
        // The rectangle is drawn in the turned page's shown space, 396 by 306, which is a quarter
        // of 792 by 612.
        turned.getCanvas().drawRectangle(GREEN, 0, 0, 396, 306);
        File sourceFile = save(source);

        PDFFixedDocument document = new PDFFixedDocument();
        PDFCanvas canvas = document.getPages().add().getCanvas();
        PDFFormXObject form = new PDFFormXObject(100, 50);
        // The form is an orange 100 by 50 area with a red 30 by 20 corner at its top left.
        form.getCanvas().drawRectangle(new PDFBrush(new PDFRgbColor(255, 200, 0)), 0, 0, 100, 50);
        form.getCanvas().drawRectangle(new PDFBrush(new PDFRgbColor(255, 0, 0)), 0, 0, 30, 20);
        // At its own size, (100, 140) is orange and (60, 105) falls in the red corner.
        canvas.drawFormXObject(form, 50, 100, 100, 50);
        // Scaled by 2, the red corner grows to 60 by 40 from (250, 100). So (270, 110) is red and
        // (400, 180) orange.
        canvas.drawFormXObject(form, 250, 100, 200, 100);
        PDFFile file = new PDFFile(new MemoryStream(Files.readAllBytes(sourceFile.toPath())));
        // Page 0 of the source is placed at half size, 306 by 396. Its green top half covers y
        // 300..498, so (200, 350) is green and (200, 600) white.
        canvas.drawFormXObject(file.extractPageContent(0, false, false), 50, 300, 306, 396);
        PDFPageContent content = file.extractPageContent(1, false, false);
        // The extracted content's width and height are taken as shown after rotation. A quarter
        // gives 198 by 153, placed at 400..598 by 300..453, with green only in 400..499 by
        // 300..376.5; hence the checks at 340 and 430.
        canvas.drawFormXObject(content, 400, 300, content.getWidth() / 4, content.getHeight() / 4);
        // the first page cropped to a rectangle across its green edge, drawn at its own size
        canvas.drawFormXObject(file.extractPageContent(0, new PDFDisplayRectangle(100, 296, 200, 200), false, false), 400, 500, 200, 200);

        BufferedImage page = render(save(document));
        // The form's canvas draws in display space: its origin lands at the top left of each placement.
        assertColours(page,
            100, 140, 0xFFC800,
            60, 105, 0xFF0000,
            400, 180, 0xFFC800,
            270, 110, 0xFF0000,
            200, 350, 0x00A000,
            200, 600, 0xFFFFFF,
            // the turned page at a quarter of its size as shown: 198 wide, 153 high
            450, 340, 0x00A000,
            550, 340, 0xFFFFFF,
            450, 430, 0xFFFFFF,
            500, 495, 0xFFFFFF,
            500, 505, 0x00A000,
            500, 595, 0x00A000,
            500, 605, 0xFFFFFF,
            500, 695, 0xFFFFFF);
    }

    @Test
    public void taggedPageAndLayersAreSaved() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFCanvas canvas = document.getPages().add().getCanvas();
        PDFStructureElement root = new PDFStructureElement("Document");
        PDFStructureTree tree = new PDFStructureTree();
        tree.setStructureElements(root);
        document.setStructureTree(tree);
        PDFStructureElement figure = new PDFStructureElement("Figure");
        figure.setAlternateDescription("Green square");
        root.appendChild(figure);
        // Content between begin and end becomes marked content tied to the figure. It is written
        // with MCID 0 as the page's first.
        canvas.beginStructureElement(figure);
        canvas.drawRectangle(GREEN, 50, 100, 100, 100);
        canvas.endStructureElement();
        PDFOptionalContentGroup shown = new PDFOptionalContentGroup("Shown");
        // The group is never printed: it is saved as PrintState OFF under Usage, yet still shows
        // on screen at (250, 150).
        shown.setPrintState(PDFOptionalContentGroupPrintState.NEVER_PRINT);
        canvas.beginOptionalContent(shown);
        canvas.drawRectangle(GREEN, 200, 100, 100, 100);
        canvas.endMarkedContent();
        PDFOptionalContentGroup hidden = new PDFOptionalContentGroup("Hidden");
        // Default OFF puts this group in the /OFF array of the default configuration, so its
        // square at (400, 150) is not rendered.
        hidden.setDefaultState(PDFOptionalContentGroupDefaultState.OFF);
        canvas.beginOptionalContent(hidden);
        canvas.drawRectangle(GREEN, 350, 100, 100, 100);
        canvas.endMarkedContent();

        File file = save(document);
        // qpdf in QDF mode writes the objects as readable, uncompressed text. Collapsing
        // whitespace lets the checks use single spaces.
        String qdf = run("qpdf", "--qdf", "--object-streams=disable", file.getPath(), "-").replaceAll("\\s+", " ");
        assertTrue(qdf.contains("/StructTreeRoot"));
        // K [0] points at MCID 0, and the ParentTree maps the page's StructParents key 0 to an
        // array holding the figure.
        assertTrue(qdf.matches(".*/Alt \\(Green square\\) /K \\[ 0 \\] /P \\d+ 0 R /Pg \\d+ 0 R /S /Figure /Type /StructElem.*"));
        assertTrue(qdf.matches(".*/ParentTree << /Nums \\[ 0 \\[ \\d+ 0 R \\] \\] >>.*"));
        assertTrue(qdf.contains("/StructParents 0"));
        assertTrue(qdf.contains("/Figure <</MCID 0 >> BDC"));
        assertTrue(qdf.contains("/Marked true"));
        assertTrue(qdf.contains("/Name (Shown) /Type /OCG /Usage << /Print << /PrintState /OFF >> >>"));
        assertTrue(qdf.matches(".*/OCProperties << /D << .*/OFF \\[ \\d+ 0 R \\].*/OCGs \\[ \\d+ 0 R \\d+ 0 R \\].*"));
        BufferedImage page = render(file);
        assertColours(page,
            100, 150, 0x00A000,
            250, 150, 0x00A000,
            400, 150, 0xFFFFFF);
        // read back, and left out when printed
        PDFFixedDocument loaded = new PDFFixedDocument(file.getPath());
        assertEquals(PDFOptionalContentGroupPrintState.NEVER_PRINT, loaded.getOptionalContentProperties().getOcgs().get(0).getPrintState());
        PDFRendererSettings print = new PDFRendererSettings();
        // With the print target the NEVER_PRINT layer drops out: (250, 150) turns white while the
        // tagged square remains.
        print.setLayerRenderTarget(PDFLayerRenderTarget.PRINT);
        assertColours(new PDFRenderer(print).render(loaded.getPage(0), 72),
            100, 150, 0x00A000,
            250, 150, 0xFFFFFF);
    }

    @Test
    public void postScriptAndStitchingFunctionsEvaluateTheirPrograms()
    {
        // (x, y) -> (x + x*y, y or 1 when y is above 0.5)
        PDFPostScriptFunction postScript = new PDFPostScriptFunction("{ 2 copy mul 3 -1 roll add exch dup 0.5 gt { pop 1 } if }".getBytes());
        postScript.setDomain(new double[] { 0, 1, 0, 1 });
        postScript.setRange(new double[] { 0, 10, 0, 1 });
        // Trace for (0.25, 0.5): 2 copy gives x y x y, mul gives x y xy, 3 -1 roll gives y xy x,
        // add gives y 0.375, and exch gives 0.375 y. Then dup and 0.5 gt test 0.5, which is false,
        // so y stays.
        assertArrayEquals(new double[] { 0.375, 0.5 }, postScript.calculate(new double[] { 0.25, 0.5 }), 1e-9);
        // For (0.9, 0.8): 0.9 + 0.72 = 1.62, and since 0.8 > 0.5 y is popped and 1 pushed.
        assertArrayEquals(new double[] { 1.62, 1 }, postScript.calculate(new double[] { 0.9, 0.8 }), 1e-9);

        PDFStitchingFunction stitching = new PDFStitchingFunction();
        stitching.setDomain(new double[] { 0, 1 });
        PDFExponentialFunction up = new PDFExponentialFunction();
        up.setC0(new double[] { 0 });
        up.setC1(new double[] { 1 });
        PDFExponentialFunction down = new PDFExponentialFunction();
        down.setC0(new double[] { 1 });
        down.setC1(new double[] { 0 });
        down.setExponent(2);
        stitching.getFunctions().add(up);
        stitching.getFunctions().add(down);
        // Bounds 0.5 splits the domain, and each half is encoded to 0..1 of its part. up is t, and
        // down is 1 minus t squared.
        stitching.setBounds(new double[] { 0.5 });
        stitching.setEncode(new double[] { 0, 1, 0, 1 });
        double[] values = new double[5];
        for (int i = 0; i < 5; i++)
            values[i] = stitching.calculate(new double[] { i / 4.0 })[0];
        // For inputs 0, 0.25, 0.5, 0.75 and 1: up(0) = 0 and up(0.5) = 0.5. At 0.5 either part
        // gives 1. Then down(0.5) = 0.75 and down(1) = 0.
        assertArrayEquals(new double[] { 0, 0.5, 1, 0.75, 0 }, values, 1e-9);
    }
}
