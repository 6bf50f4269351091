/*
 * Builds SVG drawings from strings or a temporary file, places them on a new page with
 * drawFormXObject, saves through CanvasTools.save (which runs qpdf --check) and renders the page,
 * then checks colours at chosen SVG points. draw wraps a fragment in the fixed root element and
 * places it at (50, 100) at its own size. assertPlaced turns SVG coordinates into page pixels and
 * hands the triples to assertColours. One test instead expects PDFInvalidDataException from a
 * malformed drawing.
 */
package com.evnotor.pdf4java.graphics;

import static com.evnotor.pdf4java.graphics.CanvasTools.assertColours;
import static com.evnotor.pdf4java.graphics.CanvasTools.save;
import static com.evnotor.pdf4java.graphics.images.ImageSamples.render;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.core.exceptions.PDFInvalidDataException;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.graphics.svg.PDFSvgDrawing;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;

/// SVG drawings placed on a page with drawFormXObject, rendered and looked at.
public class SvgDrawingTest
{
    /**
     * Left open so draw can append a fragment and the closing tag; xlink is declared for the href
     * attributes, and 200 by 100 matches the size draw passes, so at scale 1 one SVG unit is one
     * page unit.
     */
    private static final String SVG = "<svg xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink' width='200' height='100'>";

    /// Draws the SVG at (50, 100) at its own size and renders the page.
    private static BufferedImage draw(String svg) throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFSvgDrawing drawing = new PDFSvgDrawing(new MemoryStream((SVG + svg + "</svg>").getBytes(StandardCharsets.UTF_8)));
        // The page y grows downward here: assertPlaced adds SVG y to the top edge 100.
        document.getPages().add().getCanvas().drawFormXObject(drawing, 50, 100, 200, 100);
        return render(save(document));
    }

    /// Checks triples x, y, colour of SVG points drawn at (left, top) scaled by scale.
    private static void assertPlaced(BufferedImage page, int left, int top, int scale, int... expected)
    {
        // Cloned so the caller's SVG coordinates stay intact; the file test reuses one array for
        // two placements.
        int[] points = expected.clone();
        for (int i = 0; i < points.length; i += 3)
        {
            // Example: SVG point (30, 25) placed at left 50, top 250, scale 2 lands at (110, 300).
            points[i] = left + points[i] * scale;
            points[i + 1] = top + points[i + 1] * scale;
        }
        assertColours(page, points);
    }

    /**
     * The file declares 10cm by 5cm with viewBox 0 0 200 100, yet one expected table passes at 200
     * by 100 and at 400 by 200, so the placed size alone decides scaling.
     */
    @Test
    public void svgFileDrawnTwiceAtTwoSizesShowsEachShapeWhereTheSvgPlacesIt() throws Exception
    {
        File file = File.createTempFile("drawing", ".svg");
        file.deleteOnExit();
        // The DOCTYPE names an external DTD, which is not fetched.
        Files.write(file.toPath(), ("<?xml version='1.0'?>\n"
            + "<!DOCTYPE svg PUBLIC '-//W3C//DTD SVG 1.1//EN' 'http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd'>\n"
            + "<svg xmlns='http://www.w3.org/2000/svg' width='10cm' height='5cm' viewBox='0 0 200 100'><defs>"
            + "<linearGradient id='lin' x1='0%' x2='100%'><stop offset='0%' stop-color='red'/><stop offset='100%' stop-color='blue'/></linearGradient>"
            + "<radialGradient id='rad'><stop offset='0' stop-color='yellow'/><stop offset='1' stop-color='green'/></radialGradient></defs>"
            + "<path d='M10 10 h40 v30 h-40 z' fill='lime' stroke='black' stroke-width='2'/>"
            + "<circle cx='80' cy='25' r='15' fill='blue'/>"
            + "<g transform='translate(120,10) scale(2)'><rect width='30' height='15' fill='url(#lin)'/></g>"
            + "<circle cx='60' cy='75' r='20' fill='url(#rad)'/></svg>").getBytes(StandardCharsets.UTF_8));
        PDFFixedDocument document = new PDFFixedDocument();
        PDFCanvas canvas = document.getPages().add().getCanvas();
        // One drawing object serves both placements.
        PDFSvgDrawing drawing = new PDFSvgDrawing(file.getPath());
        canvas.drawFormXObject(drawing, 50, 100, 200, 100);
        canvas.drawFormXObject(drawing, 50, 250, 400, 200);

        BufferedImage page = render(save(document));
        // Lime square inside and its black left stroke at x 10; blue circle centre; the rect
        // scaled to x 120..180 is red near its left end and blue near its right; the radial circle
        // (radius 20) is yellow at its centre and green 18 below it; two background points stay
        // white.
        int[] expected = {
            30, 25, 0x00FF00,
            10, 25, 0x000000,
            80, 25, 0x0000FF,
            122, 25, 0xFF0000,
            178, 25, 0x0000FF,
            60, 75, 0xFFFF00,
            60, 93, 0x008000,
            100, 60, 0xFFFFFF,
            190, 80, 0xFFFFFF };
        assertPlaced(page, 50, 100, 1, expected);
        assertPlaced(page, 50, 250, 2, expected);
    }

    /**
     * The rect element is never closed, so the markup is not well-formed; the test passes if any
     * step throws PDFInvalidDataException.
     */
    @Test(expected = PDFInvalidDataException.class)
    public void malformedSvgRaisesInvalidDataWhenDrawn() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFSvgDrawing drawing = new PDFSvgDrawing(new MemoryStream("<svg><rect></svg>".getBytes(StandardCharsets.UTF_8)));
        document.getPages().add().getCanvas().drawFormXObject(drawing, 0, 0, 100, 100);
    }

    @Test
    public void pathDataArcsQuadraticsAndRelativeCommandsEndWhereTheyAim() throws Exception
    {
        BufferedImage page = draw(
            // large elliptical arc with its flags run into the next number, closed along its chord
            "<path d='M50 60A80 20 0 11150 60Z' fill='blue'/>"
            // a quadratic hump up and its reflection (T) down
            + "<path d='M110 70 q10 -20 20 0 t20 0 z' fill='red'/>"
            // relative move with an implied line, then vertical and horizontal lines
            + "<path d='m170 70 20 0 v20 h-20 z' fill='navy'/>");
        // Arc: the chord is 100 wide, so the centre sits at y ≈ 60 − 20·√(1 − 0.625²) ≈ 44.4 and
        // the large arc spans x 20 to 180 up to y ≈ 24.4, hence blue at (25, 44), (175, 44), (100,
        // 28) and white at (100, 20). The hump peaks at y 60 and its reflection dips to 80, so red
        // at (120, 64) and (140, 76), white at (120, 76); the implied line makes the navy square
        // 170..190 by 70..90.
        assertPlaced(page, 50, 100, 1,
            25, 44, 0x0000FF,
            175, 44, 0x0000FF,
            100, 28, 0x0000FF,
            100, 20, 0xFFFFFF,
            120, 64, 0xFF0000,
            140, 76, 0xFF0000,
            120, 76, 0xFFFFFF,
            180, 80, 0x000080);
    }

    @Test
    public void stylesUsesScalesClipsOpacityAndFillRules() throws Exception
    {
        BufferedImage page = draw("<style>.c { fill: orange }</style>"
            + "<defs><rect id='r' width='20' height='20'/><clipPath id='k'><circle cx='170' cy='20' r='10'/></clipPath></defs>"
            + "<circle class='c' cx='20' cy='20' r='10'/>"
            // the first use lends its fill to the rectangle, the second draws it with its own
            + "<use xlink:href='#r' x='50' y='10' fill='lime'/><use xlink:href='#r' x='80' y='10'/>"
            + "<g transform='scale(2)'><rect x='60' y='5' width='10' height='10' fill='purple'/></g>"
            + "<rect x='155' y='5' width='30' height='30' fill='teal' clip-path='url(#k)'/>"
            + "<rect x='10' y='50' width='40' height='40' fill='blue' opacity='0.5'/>"
            + "<path d='M60 50h40v40h-40z M70 60h20v20h-20z' fill='green' fill-rule='evenodd'/>"
            + "<rect x='110' y='50' width='40' height='40' fill='red' style='display:none'/>");
        // The second use has no fill and draws black; scale(2) moves the purple rect to 120..140;
        // (158, 8) is 17 from the clip centre, outside radius 10; blue at half opacity over white
        // gives 8080FF; the even-odd inner square at 70..90 is a hole; display:none leaves (130,
        // 70) white.
        assertPlaced(page, 50, 100, 1,
            20, 20, 0xFFA500,
            60, 20, 0x00FF00,
            90, 20, 0x000000,
            130, 20, 0x800080,
            170, 20, 0x008080,
            158, 8, 0xFFFFFF,
            30, 70, 0x8080FF,
            65, 55, 0x008000,
            80, 70, 0xFFFFFF,
            130, 70, 0xFFFFFF);
    }

    @Test
    public void eachUseOfADefinitionHasItsOwnTransformAndGradientGeometry() throws Exception
    {
        BufferedImage page = draw("<defs><rect id='r' width='10' height='10' fill='red'/></defs>"
            + "<use xlink:href='#r' transform='translate(20,0)'/><use xlink:href='#r' x='60'/>");
        // Were the first use's translate carried to the second, that rect would sit at 80 to 90
        // and (85, 5) would be red.
        assertPlaced(page, 50, 100, 1,
            25, 5, 0xFF0000,
            45, 5, 0xFFFFFF,
            65, 5, 0xFF0000,
            85, 5, 0xFFFFFF);

        // a gradient that takes its stops from another leaves that one's own geometry
        page = draw("<defs><linearGradient id='s' x1='0' x2='1'><stop offset='0' stop-color='red'/><stop offset='1' stop-color='blue'/>"
            + "</linearGradient><linearGradient id='g' x1='1' x2='0' xlink:href='#s'/></defs>"
            + "<rect width='100' height='10' fill='url(#g)'/><rect y='20' width='100' height='10' fill='url(#s)'/>");
        // g reverses s's direction with x1 1 and x2 0, so its rect runs blue to red while s's own
        // rect still runs red to blue.
        assertPlaced(page, 50, 100, 1,
            2, 5, 0x0000FF,
            98, 5, 0xFF0000,
            2, 25, 0xFF0000,
            98, 25, 0x0000FF);
    }
}
