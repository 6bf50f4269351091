/*
 * Checks the rules under the canvas: which operators a canvas writes and when. The content stream
 * is read back as text and counted with count, and pixels are rendered where placement matters.
 * The tests cover state written only on change, the page transform, clearing, canvases under and
 * over existing content, form canvases, colour-space and pattern resources, functions rebuilt from
 * their COS form, and structure elements that span pages. pdftotext and qpdf are used where saved
 * text positions or structure are checked.
 */
package com.evnotor.pdf4java.graphics;

import static com.evnotor.pdf4java.graphics.CanvasTools.assertColours;
import static com.evnotor.pdf4java.graphics.CanvasTools.save;
import static com.evnotor.pdf4java.graphics.images.ImageSamples.render;
import static com.evnotor.pdf4java.document.DocumentTools.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.graphics.colors.PDFCmykColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpace;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFontFace;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedContent;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedParagraph;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedTextBlock;
import com.evnotor.pdf4java.graphics.colors.PDFPatternColor;
import com.evnotor.pdf4java.graphics.colors.PDFPatternColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFSeparationColorSpace;
import com.evnotor.pdf4java.graphics.patterns.PDFColoredTilingPattern;
import com.evnotor.pdf4java.graphics.patterns.PDFUncoloredTilingPattern;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElement;
import com.evnotor.pdf4java.logicalstructure.PDFStructureTree;
import com.evnotor.pdf4java.pdffunctions.PDFExponentialFunction;
import com.evnotor.pdf4java.pdffunctions.PDFFunction;
import com.evnotor.pdf4java.pdffunctions.PDFPostScriptFunction;
import com.evnotor.pdf4java.pdffunctions.PDFStitchingFunction;

import java.awt.image.BufferedImage;
import java.io.File;
import org.junit.Test;

/// The rules the canvas jobs rest on: state tracking, the page transform, content around
/// existing content, colour and pattern resources, functions built in code, structure across pages.
public class CanvasRulesTest
{
    /**
     * Decodes the bytes written so far into the canvas's stream.
     */
    private static String content(PDFCanvas canvas)
    {
        return new String(canvas.getCanvasCosStream().getInternalStream().toArray());
    }

    private static int count(String text, String part)
    {
        // The -1 limit keeps trailing empty pieces, so the number of pieces minus one counts every
        // occurrence, even one at the end. For example, "a3 w3 w" splits into "a", "", "" and
        // gives 2. Pattern.quote makes dots and other regex characters literal.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void stateIsWrittenOnlyWhenItChangesAndFollowsSaveAndRestore()
    {
        PDFCanvas canvas = new PDFFixedDocument().getPages().add().getCanvas();
        PDFPen red = new PDFPen(new PDFRgbColor(255, 0, 0), 3);
        canvas.drawLine(red, 0, 0, 10, 10);
        // The pen is the same, so neither width nor colour is written again.
        canvas.drawLine(red, 0, 10, 10, 20);
        canvas.saveGraphicsState();
        // The blue pen keeps width 3, so only its colour is written.
        canvas.drawLine(new PDFPen(new PDFRgbColor(0, 0, 255), 3), 0, 0, 10, 10);
        canvas.restoreGraphicsState();
        // After the restore the canvas knows red is current again, so this line adds no state
        // operators. That is why each of the three counts below is one.
        canvas.drawLine(red, 0, 0, 10, 10);
        String content = content(canvas);
        assertEquals(1, count(content, "3 w"));
        assertEquals(1, count(content, "1 0 0 SC"));
        assertEquals(1, count(content, "0 0 1 SC"));
        try
        {
            // A restore without a matching save has to throw.
            canvas.restoreGraphicsState();
            fail();
        }
        catch (IllegalStateException expected)
        {
        }
    }

    @Test
    public void pageTransformWaitsForDrawingAndFollowsTheRotation() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFPage page = document.getPages().add();
        // Nothing is written before the first drawing, so an untouched page keeps an empty stream.
        assertEquals(0, page.getCanvas().getCanvasCosStream().getInternalStream().getLength());
        page.getCanvas().drawRectangle(new PDFBrush(new PDFRgbColor(255, 0, 0)), 10, 50, 50, 20);
        // The rotation is set after drawing yet still shapes the transform prefix. It shows as
        // three cm operators in order: the 1 0 0 1 0 0 matrix, the 90-degree turn and the y flip.
        page.setRotation(90);
        String content = content(page.getCanvas());
        assertEquals(3, count(content, " cm"));
        assertTrue(content, content.startsWith("1 0 0 1 0 0 cm\n0 1 -1 0 0 0 cm\n1 0 0 -1 0 0 cm\n"));
        // Shown rotated, the page is 792 wide: the rectangle stays at the top left of what is seen.
        BufferedImage image = render(save(document));
        assertEquals(792, image.getWidth());
        // Seen rotated, the rectangle covers 10..60 by 50..70, so (30, 60) is red and (30, 80)
        // white.
        assertColours(image, 30, 60, 0xFF0000, 30, 80, 0xFFFFFF);
    }

    @Test
    public void clearedCanvasStartsOverAndCompressedCanvasStillRenders() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFCanvas canvas = document.getPages().add().getCanvas();
        canvas.drawRectangle(new PDFBrush(new PDFRgbColor(255, 0, 0)), 10, 50, 50, 50);
        // clearGraphics drops the red square together with what was written for it.
        canvas.clearGraphics();
        canvas.drawRectangle(new PDFBrush(new PDFRgbColor(0, 0, 255)), 100, 50, 50, 50);
        String content = content(canvas);
        // Only content written after the clear remains: two cm operators and no red fill colour.
        assertEquals(2, count(content, " cm"));
        assertEquals(0, count(content, "1 0 0 sc"));
        // Compressing closes the stream, and the rendering must still show blue at (120, 70) and
        // nothing at the old red square.
        canvas.compressAndClose();
        BufferedImage image = render(save(document));
        assertColours(image, 30, 70, 0xFFFFFF, 120, 70, 0x0000FF);
    }

    @Test
    public void formattedContentTurnsLikeOtherRotatedDrawings()
    {
        PDFCanvas canvas = new PDFFixedDocument().getPages().add().getCanvas();
        PDFFormattedContent content = new PDFFormattedContent();
        PDFFormattedParagraph paragraph = new PDFFormattedParagraph();
        paragraph.getBlocks().add(new PDFFormattedTextBlock("Turned", new PDFStandardFont(PDFStandardFontFace.HELVETICA, 12)));
        content.getParagraphs().add(paragraph);
        // Drawing formatted content at an angle writes its own rotation about its anchor. cos 30
        // is 0.866 and sin 30 is 0.5, with translation 100, 500.
        canvas.drawFormattedContent(content, 100, 500, 30);
        canvas.rotateTransform(30);
        // rotateTransform and drawRectangle(..., degree) turn counter-clockwise on the page (y down).
        String written = content(canvas).replaceAll("0\\.4999+\\b", "0.5").replaceAll("0\\.866025\\d*", "0.866");
        assertTrue(written, written.contains("0.866 -0.5 0.5 0.866 100 500 cm"));
        // rotateTransform(30) writes the same matrix at the origin, so both routes turn the same
        // way.
        assertTrue(written, written.contains("0.866 -0.5 0.5 0.866 0 0 cm"));
    }

    @Test
    public void canvasesUnderAndOverExistingContentKeepTheirOwnTransform() throws Exception
    {
        PDFFixedDocument source = new PDFFixedDocument();
        PDFCanvas sourceCanvas = source.getPages().add().getCanvas();
        sourceCanvas.drawRectangle(new PDFBrush(new PDFRgbColor(255, 0, 0)), 50, 100, 100, 100);
        // Left unbalanced: the existing content ends with a moved coordinate system.
        sourceCanvas.translateTransform(300, 300);
        File file = save(source);

        PDFFixedDocument document = new PDFFixedDocument(file.getPath());
        PDFPage page = document.getPages().get(0);
        // The blue square goes under the red one. Their overlap at (120, 170) stays red, and (180,
        // 230), outside the red square, shows blue.
        page.setCanvasPosition(PDFPageCanvasPosition.UNDER_EXISTING_PAGE_CONTENT);
        page.getCanvas().drawRectangle(new PDFBrush(new PDFRgbColor(0, 0, 255)), 100, 150, 100, 100);
        page.setCanvasPosition(PDFPageCanvasPosition.OVER_EXISTING_PAGE_CONTENT);
        // The green square is drawn after the open translate of 300, 300, yet it is found at (70,
        // 120). So the over canvas starts from its own transform.
        page.getCanvas().drawRectangle(new PDFBrush(new PDFRgbColor(0, 160, 0)), 60, 110, 20, 20);
        BufferedImage image = render(save(document));
        assertColours(image,
            120, 170, 0xFF0000,
            180, 230, 0x0000FF,
            70, 120, 0x00A000);
    }

    @Test
    public void formCanvasDrawsInDisplaySpaceOverTheFormsOwnContent() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFCanvas canvas = document.getPages().add().getCanvas();
        PDFFormXObject form = new PDFFormXObject(200, 100);
        // The form is placed at (100, 50) at its own size, so red at form (10, 10) lands at page
        // (110, 60). (120, 65) is red, and (120, 95), below it, is white.
        form.getCanvas().drawRectangle(new PDFBrush(new PDFRgbColor(255, 0, 0)), 10, 10, 50, 30);
        form.getCanvas().drawString("TOP", new PDFStandardFont(PDFStandardFontFace.HELVETICA, 20), new PDFBrush(PDFRgbColor.BLACK), 70, 10);
        PDFColoredTilingPattern tiles = new PDFColoredTilingPattern(20, 20);
        tiles.getCanvas().drawRectangle(new PDFBrush(new PDFRgbColor(0, 0, 255)), 0, 0, 20, 10);
        // The tiles follow the form's space. Page y 115 is form y 65, and 65 mod 20 = 5 lies in
        // the blue top band. Page y 125 is form y 75, 15 into the tile, so white.
        form.getCanvas().drawRectangle(new PDFPatternBrush(new PDFPatternColor(new PDFPatternColorSpace(tiles))), 0, 60, 40, 40);
        canvas.drawFormXObject(form, 100, 50, 200, 100);
        // Content of its own (y up, leaving a moved coordinate system) stays under the canvas.
        PDFCosStream stream = new PDFCosStream();
        stream.put(PDFCosNames.Subtype, PDFCosNames.Form);
        stream.put(PDFCosNames.BBox, new PDFCosArray(new double[] { 0, 0, 100, 100 }));
        // The stream paints a blue 20 by 20 square at the y-up origin and then leaves a 50, 50
        // translation open.
        stream.setStream("0 0 1 rg 0 0 20 20 re f 1 0 0 1 50 50 cm".getBytes());
        PDFFormXObject loaded = new PDFFormXObject(stream);
        loaded.getCanvas().drawRectangle(new PDFBrush(new PDFRgbColor(0, 160, 0)), 0, 0, 20, 20);
        // The stream's own content is y up, so its blue square sits at the bottom left, (105,
        // 295). The canvas's green square at 0, 0 lands at the top left, (105, 205), and is not
        // moved by the open translation.
        canvas.drawFormXObject(loaded, 100, 200, 100, 100);
        File file = save(document);
        // TOP, drawn at form (70, 10), has a bounding box with left 170 and top 60. So text is
        // placed from its top in display space, as drawings are.
        assertTrue(run("pdftotext", "-bbox", file.getPath(), "-").contains("xMin=\"170.000000\" yMin=\"60.000000\" xMax=\"211.120000\" yMax=\"78.500000\">TOP<"));
        assertColours(render(file),
            120, 65, 0xFF0000,
            120, 95, 0xFFFFFF,
            105, 115, 0x0000FF,
            105, 125, 0xFFFFFF,
            105, 205, 0x00A000,
            105, 295, 0x0000FF);
        // Clearing a form canvas leaves its stream with zero length.
        form.getCanvas().clearGraphics();
        assertEquals(0, form.getCanvas().getCanvasCosStream().getInternalStream().getLength());
    }

    @Test
    public void colourSpacesAndPatternsBecomeResourcesOnce() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFCanvas canvas = document.getPages().add().getCanvas();
        PDFExponentialFunction tint = new PDFExponentialFunction();
        tint.setC0(new double[] { 0, 0, 0, 0 });
        tint.setC1(new double[] { 0, 0.5, 1, 0 });
        // Tint 1 maps to CMYK (0, 0.5, 1, 0), an orange, and tint 0.4 maps to (0, 0.2, 0.4, 0), a
        // paler one.
        PDFSeparationColorSpace orange = new PDFSeparationColorSpace("Orange", new PDFCmykColorSpace(), tint);
        canvas.drawRectangle(new PDFBrush(orange.createColor(new double[] { 1 })), 50, 100, 100, 100);
        canvas.drawRectangle(new PDFBrush(orange.createColor(new double[] { 0.4 })), 200, 100, 100, 100);
        PDFUncoloredTilingPattern stripes = new PDFUncoloredTilingPattern(10, 10);
        stripes.getCanvas().drawRectangle(new PDFBrush(PDFRgbColor.BLACK), 0, 0, 5, 10);
        PDFPatternColorSpace stripeSpace = new PDFPatternColorSpace(stripes, new PDFRgbColorSpace());
        canvas.drawRectangle(new PDFBrush(new PDFPatternColor(stripeSpace, new double[] { 0, 0, 1 })), 50, 300, 100, 100);
        canvas.drawRectangle(new PDFPatternPen(new PDFPatternColor(stripeSpace, new double[] { 1, 0, 0 }), 10), 200, 300, 100, 100);
        String content = content(canvas);
        // Both rectangles use one separation space, set as /CS0 only once; the second rectangle
        // changes only the tint.
        assertEquals(1, count(content, "/CS0 cs"));
        // Fill and stroke share the names /CS1 and /P0, so the pattern space and the pattern
        // became one resource each. The colour components are written before the pattern name.
        assertTrue(content.contains("/CS1 cs\n0 0 1 /P0 scn"));
        assertTrue(content.contains("/CS1 CS\n1 0 0 /P0 SCN"));

        BufferedImage image = render(save(document));
        // Stripes are 5 wide in a 10-wide tile. x 52 is 2 into a tile and takes the given colour;
        // x 57 is 7 in and stays white. x 202 lies inside the 10-wide red stroke and on a stripe.
        assertColours(image,
            100, 150, 0xF08020,
            250, 150, 0xFFD0B0,
            52, 350, 0x0000FF,
            57, 350, 0xFFFFFF,
            202, 350, 0xFF0000);
    }

    @Test
    public void postScriptFunctionParsesEachNewProgramAndClipsToItsDomain()
    {
        PDFPostScriptFunction function = new PDFPostScriptFunction();
        function.setDomain(new double[] { 0, 1 });
        function.setRange(new double[] { 0, 5 });
        function.setPostScript("{ 2 mul }".getBytes());
        // Worked: 2 times 0.3 is 0.6.
        assertEquals(0.6, function.calculate(new double[] { 0.3 })[0], 1e-9);
        // Setting a new program replaces the old one: 3 * 0.3 + 1 = 1.9.
        function.setPostScript("{ 3 mul 1 add }".getBytes());
        assertEquals(1.9, function.calculate(new double[] { 0.3 })[0], 1e-9);
        // The input 7 is clipped first to the domain maximum 1, giving 3 + 1 = 4, which lies
        // inside the range 0..5.
        assertEquals(4, function.calculate(new double[] { 7 })[0], 1e-9);
    }

    @Test
    public void functionsReadFromTheirCosFormEvaluateAsBuilt()
    {
        PDFStitchingFunction stitching = new PDFStitchingFunction();
        stitching.setDomain(new double[] { 0, 2 });
        for (double exponent : new double[] { 1, 2 })
        {
            PDFExponentialFunction part = new PDFExponentialFunction();
            // No C0 or C1 is set, so each part runs from 0 to 1 as t raised to its exponent, as
            // the results below bear out.
            part.setExponent(exponent);
            stitching.getFunctions().add(part);
        }
        stitching.setBounds(new double[] { 1 });
        // Encode 1, 0 reverses the second part: inputs 1..2 map to t from 1 down to 0.
        stitching.setEncode(new double[] { 0, 1, 1, 0 });
        // Rebuilding from getCosFunction checks that the COS form holds the parts, the bounds and
        // the encoding.
        PDFFunction read = PDFFunction.createFromCosFunction(stitching.getCosFunction());
        // 1.5 falls in the second part with t = 1 - 0.5 = 0.5, and squared that is 0.25. 0.5 falls
        // in the first part with t = 0.5, which is linear.
        assertEquals(0.25, read.calculate(new double[] { 1.5 })[0], 1e-9);
        assertEquals(0.5, read.calculate(new double[] { 0.5 })[0], 1e-9);

        // A sampled tint transform: tint 0 gives black, 1 gives (255, 128, 0); 0.5 lies between.
        PDFCosStream sampled = new PDFCosStream();
        // These are two samples of three 8-bit components: (0, 0, 0) at tint 0 and (255, 128, 0)
        // at tint 1.
        sampled.setStream(new byte[] { 0, 0, 0, (byte)255, (byte)128, 0 });
        sampled.put(PDFCosNames.FunctionType, new PDFCosNumber(0));
        sampled.put(PDFCosNames.Size, new PDFCosArray(new double[] { 2 }));
        sampled.put(new PDFCosName("/BitsPerSample"), new PDFCosNumber(8));
        sampled.put(new PDFCosName("/Domain"), new PDFCosArray(new double[] { 0, 1 }));
        sampled.put(new PDFCosName("/Range"), new PDFCosArray(new double[] { 0, 1, 0, 1, 0, 1 }));
        PDFCosArray separation = new PDFCosArray();
        separation.add(new PDFCosName("/Separation"));
        separation.add(new PDFCosName("/Spot"));
        separation.add(PDFCosNames.DeviceRGB);
        separation.add(sampled);
        // Interpolating halfway gives (127.5, 64, 0) out of 255, which becomes 0x80, 0x40, 0x00.
        PDFRgbColor rgb = PDFColorSpace.createFromCosColorSpace(separation).createColor(new double[] { 0.5 }).toRgbColor();
        assertEquals("#804000", rgb.toHex());
    }

    @Test
    public void structureElementOverTwoPagesReferencesTheSecondPagesContent() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFStructureElement root = new PDFStructureElement("Document");
        PDFStructureTree tree = new PDFStructureTree();
        tree.setStructureElements(root);
        document.setStructureTree(tree);
        PDFStructureElement table = new PDFStructureElement("Table");
        root.appendChild(table);
        for (int i = 0; i < 2; i++)
        {
            PDFCanvas canvas = document.getPages().add().getCanvas();
            // The same table element is opened on both pages, so it owns marked content on each.
            canvas.beginStructureElement(table);
            canvas.drawRectangle(new PDFBrush(PDFRgbColor.BLACK), 50, 100, 100, 100);
            canvas.endStructureElement();
        }
        String qdf = run("qpdf", "--qdf", "--object-streams=disable", save(document).getPath(), "-").replaceAll("\\s+", " ");
        // K lists MCID 0 of the element's own page as a bare number. The second page's MCID 0
        // appears as a marked-content reference that names that page.
        assertTrue(qdf.matches(".*/K \\[ 0 << /MCID 0 /Pg (\\d+) 0 R /Type /MCR >> \\] /P \\d+ 0 R /Pg \\d+ 0 R /S /Table.*"));
        // The back-reference \1 requires both ParentTree entries, keys 0 and 1, to point at the
        // same table element.
        assertTrue(qdf.matches(".*/Nums \\[ 0 \\[ (\\d+) 0 R \\] 1 \\[ \\1 0 R \\] \\].*"));
        // The second page gets StructParents 1, the key of its ParentTree entry.
        assertTrue(qdf.contains("/StructParents 1"));
    }
}
