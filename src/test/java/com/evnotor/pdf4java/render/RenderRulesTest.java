package com.evnotor.pdf4java.render;

import static com.evnotor.pdf4java.document.DocumentTools.rawPdf;
import static com.evnotor.pdf4java.render.RenderTools.assertColours;
import static com.evnotor.pdf4java.render.RenderTools.darkPixels;
import static com.evnotor.pdf4java.render.RenderTools.meanDifference;
import static com.evnotor.pdf4java.render.RenderTools.page;
import static com.evnotor.pdf4java.render.RenderTools.pdf;
import static com.evnotor.pdf4java.render.RenderTools.pdftoppm;
import static com.evnotor.pdf4java.render.RenderTools.render;
import static com.evnotor.pdf4java.render.RenderTools.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.core.exceptions.PDFInvalidPageContentException;
import com.evnotor.pdf4java.core.io.FileMode;
import com.evnotor.pdf4java.core.io.FileStream;
import com.evnotor.pdf4java.render.blend.BlendMode;
import com.evnotor.pdf4java.render.blend.ColorBurnBlendRenderer;
import com.evnotor.pdf4java.render.blend.ColorDodgeBlendRenderer;
import com.evnotor.pdf4java.render.blend.DarkenBlendRenderer;
import com.evnotor.pdf4java.render.blend.DifferenceBlendRenderer;
import com.evnotor.pdf4java.render.blend.ExclusionBlendRenderer;
import com.evnotor.pdf4java.render.blend.HardLightBlend;
import com.evnotor.pdf4java.render.blend.HueBlendRenderer;
import com.evnotor.pdf4java.render.blend.LightenBlendRenderer;
import com.evnotor.pdf4java.render.blend.MultiplyBlendRenderer;
import com.evnotor.pdf4java.render.blend.NormalBlendRenderer;
import com.evnotor.pdf4java.render.blend.OverlayBlendRenderer;
import com.evnotor.pdf4java.render.blend.ScreenBlendRenderer;
import com.evnotor.pdf4java.render.blend.SoftLight;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFGray8BlockRenderingSurface;

import java.awt.image.BufferedImage;
import java.io.File;
import org.junit.Test;

/// The rules the renders rest on: blend formulas, transparency, patterns, shadings, fonts and
/// page rotation against pdftoppm, error handling, surface layouts.
public class RenderRulesTest
{
    /// A page of transparency, patterns, shadings, Type 3 and stand-in fonts, text modes and
    /// inline images (612 x 360).
    private static final String[] SAMPLER = page(612, 360,
        "/Shading << /A 5 0 R /R 6 0 R >> /Pattern << /P 7 0 R >> /ExtGState << /M 8 0 R /S 16 0 R /D 17 0 R /A 12 0 R >> "
            + "/XObject << /G 9 0 R >> /Font << /T3 10 0 R /H 13 0 R /T 18 0 R /C 19 0 R /Y 20 0 R /Z 21 0 R >> /ColorSpace << /PC [/Pattern] >>",
        String.join("\n",
            "q 1 0 0 rg 0 0 1 RG 3 w [6 3] 0 d 30 30 m 130 30 l 80 120 l h 60 60 m 100 60 l 80 100 l h B* Q",
            "q 150 30 100 100 re W n /A sh Q",
            "q 270 30 100 100 re 290 50 60 60 re W* n /R sh Q",
            "q /PC cs /P scn 390 30 100 100 re f Q",
            "q /M gs 0 0 1 rg 510 30 80 80 re f Q",
            "q /A gs /G Do Q",
            "BT /T3 20 Tf 30 200 Td (abab) Tj ET",
            "BT /H 30 Tf 2 Tr 0 0 1 RG 1 1 0 rg 0.5 w 150 200 Td (Stroke) Tj ET",
            "q BT /H 40 Tf 7 Tr 330 200 Td (Clip) Tj ET /A sh Q",
            "BT 0 Tr 0 g /T 14 Tf 30 150 Td (Times Roman) Tj /C 14 Tf 0 -16 Td (Courier) Tj /Y 14 Tf 0 -16 Td (abgd) Tj /Z 14 Tf 50 0 Td (3456) Tj ET",
            "q 80 0 0 40 30 260 cm BI /W 2 /H 2 /BPC 8 /CS /RGB ID \u00ff\u0000\u0000\u0000\u00ff\u0000\u0000\u0000\u00ff\u00ff\u00ff\u0000 EI Q",
            "q 0 0.5 0 rg 80 0 0 80 150 260 cm BI /W 8 /H 8 /IM true /BPC 1 ID \u00ff\u0081\u00bd\u00a5\u00a5\u00bd\u0081\u00ff EI Q",
            "q /S gs 1 0 1 rg 260 260 100 60 re f Q",
            "q /D gs 0 0 0 rg 400 260 150 60 re f Q"),
        "<< /ShadingType 2 /ColorSpace /DeviceRGB /Coords [150 0 250 0] /Function << /FunctionType 2 /Domain [0 1] /C0 [1 1 0] "
            + "/C1 [0 0.5 0] /N 1 >> /Extend [true true] >>",
        "<< /ShadingType 3 /ColorSpace /DeviceRGB /Coords [320 80 0 320 80 50] /Function << /FunctionType 2 /Domain [0 1] "
            + "/C0 [1 0 0] /C1 [0 0 1] /N 1 >> /Extend [false true] >>",
        stream("/PatternType 1 /PaintType 1 /TilingType 1 /BBox [0 0 20 20] /XStep 20 /YStep 20 /Resources << >>",
            "1 0 0 rg 0 0 10 10 re f 0 0 1 rg 10 10 10 10 re f"),
        "<< /Type /ExtGState /SMask << /Type /Mask /S /Luminosity /G 11 0 R >> >>",
        stream("/Type /XObject /Subtype /Form /BBox [0 0 100 100] /Matrix [1 0 0 1 400 120] /Group << /S /Transparency /I true >> "
            + "/Resources << >>", "1 0 0 rg 0 0 60 60 re f 0 0 1 rg 30 30 60 60 re f"),
        "<< /Type /Font /Subtype /Type3 /FontBBox [0 0 500 700] /FontMatrix [0.001 0 0 0.001 0 0] /CharProcs << /a 14 0 R /b 15 0 R >> "
            + "/Encoding << /Type /Encoding /Differences [97 /a /b] >> /FirstChar 97 /LastChar 98 /Widths [600 600] /Resources << >> >>",
        stream("/Type /XObject /Subtype /Form /BBox [500 20 600 120] /Group << /S /Transparency /CS /DeviceGray >>",
            "0 g 500 20 100 100 re f 1 g 520 40 60 60 re f"),
        "<< /ca 0.5 >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold >>",
        stream("", "500 0 0 0 500 700 d1 0 0 500 700 re f"),
        stream("", "500 0 d0 100 0 300 500 re f"),
        "<< /ca 0.6 /BM /Screen >>",
        "<< /BM /Difference >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Times-Roman >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding /WinAnsiEncoding >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Symbol >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /ZapfDingbats >>");

    @Test
    public void blendModesFollowTheirFormulas()
    {
        // backdrop 50% gray (0x80), source (0x40, 0xC0, 0xFF), both opaque, full coverage
        Object[] expected = {
            new NormalBlendRenderer(), 0x40C0FF, new MultiplyBlendRenderer(), 0x206080, new ScreenBlendRenderer(), 0xA0E0FF,
            new OverlayBlendRenderer(), 0x40C0FF, new DarkenBlendRenderer(), 0x408080, new LightenBlendRenderer(), 0x80C0FF,
            new ColorDodgeBlendRenderer(), 0xABFFFF, new ColorBurnBlendRenderer(), 0x005680, new DifferenceBlendRenderer(), 0x40407F,
            new ExclusionBlendRenderer(), 0x80807F, new HardLightBlend(), 0x40C0FF, new SoftLight(), 0x609BB5,
            // the hue of the source with the gray backdrop's saturation (none) and luminosity
            new HueBlendRenderer(), 0x808080 };
        for (int i = 0; i < expected.length; i += 2)
        {
            int[] row = { 0xFF808080 };
            ((BlendMode) expected[i]).blendArgbColor(row, 0, 1, 0xFF40C0FF, new byte[] { -1 }, 0);
            assertTrue(expected[i].getClass().getSimpleName() + Integer.toHexString(row[0]),
                row[0] >>> 24 == 255 && RenderTools.difference(row[0], (int) expected[i + 1]) <= 2);
        }
        // half coverage of an opaque colour and a transparent backdrop: the source alone, scaled
        int[] row = { 0xFF808080, 0 };
        new MultiplyBlendRenderer().blendArgbColor(row, 0, 2, 0xFFFFFF00, new byte[] { (byte) 128, -1 }, 0);
        assertTrue(Integer.toHexString(row[0]), row[0] >>> 24 == 255 && RenderTools.difference(row[0], 0x80803F) <= 1);
        assertEquals(0xFFFFFF00, row[1]);
    }

    @Test
    public void transparencyPatternsShadingsAndFontsMatchPdftoppm() throws Exception
    {
        File file = pdf(SAMPLER);
        BufferedImage image = render(file, 72, new PDFRendererSettings());
        BufferedImage reference = pdftoppm(file, 72);
        assertTrue(meanDifference(image, reference) < 4);
        // the glyphs of Symbol and ZapfDingbats by their own encodings, with their widths (in other
        // stand-in fonts than pdftoppm's)
        for (int x : new int[] { 30, 80 })
        {
            double ink = darkPixels(image, x, 232, 40, 12, 72) / (double) darkPixels(reference, x, 232, 40, 12, 72);
            assertTrue(ink > 0.6 && ink < 1.5);
        }
        // soft mask, a group at half alpha (its content opaque within it), tiling cell, shadings with and without Extend, the Screen
        // and Difference blends over the page's empty backdrop, Type 3 glyphs
        assertColours(image, 72, 550, 290, 0x0000FF, 514, 290, 0xFFFFFF, 420, 220, 0xFF8080, 445, 195, 0x8080FF, 405, 315, 0xFF0000,
            415, 305, 0x0000FF, 160, 290, 0xE5F200, 280, 240, 0x0000FF, 300, 70, 0xFF66FF, 450, 70, 0x000000, 35, 155, 0x000000);
    }

    @Test
    public void cjkFontsNotEmbeddedAreDrawnWithDroidSansFallback() throws Exception
    {
        // 日本語のテキス in Shift-JIS and in UCS-2, 中文的文本测试 in UCS-2
        for (String text : new String[] { "/90ms-RKSJ-H Japan1 93FA967B8CEA82CC8365834C8358",
            "/UniJIS-UCS2-H Japan1 65E5672C8A9E306E30C630AD30B9", "/UniGB-UCS2-H GB1 4E2D658776846587672C6D4B8BD5" })
        {
            String[] t = text.split(" ");
            File file = pdf(page(400, 200, "/Font << /F 5 0 R >>", "BT /F 36 Tf 40 100 Td <" + t[2] + "> Tj ET",
                "<< /Type /Font /Subtype /Type0 /BaseFont /CJK /Encoding " + t[0] + " /DescendantFonts [6 0 R] >>",
                "<< /Type /Font /Subtype /CIDFontType0 /BaseFont /CJK /CIDSystemInfo << /Registry (Adobe) /Ordering (" + t[1]
                    + ") /Supplement 2 >> /FontDescriptor 7 0 R >>",
                "<< /Type /FontDescriptor /FontName /CJK /Flags 4 /FontBBox [0 -200 1000 900] /ItalicAngle 0 /Ascent 880 /Descent -120 "
                    + "/CapHeight 700 /StemV 80 >>"));
            BufferedImage image = render(file, 72, new PDFRendererSettings());
            PDFRendererSettings droid = new PDFRendererSettings();
            droid.getFontSubstitution().getMappings().put("/Default",
                new FileStream("/usr/share/fonts/truetype/droid/DroidSansFallbackFull.ttf", FileMode.OPEN_READ));
            assertTrue(meanDifference(image, render(file, 72, droid)) < 0.1);
            // pdftoppm draws Japanese with Droid Sans Fallback too (Chinese with a font that lacks the glyphs)
            assertTrue(t[1].equals("GB1") || meanDifference(image, pdftoppm(file, 72)) < 3);
        }
    }

    @Test
    public void oneRendererDrawsPagesOfSeveralFilesWithTheirOwnFonts() throws Exception
    {
        // the same object number names Times in one file and Courier in the other
        File[] files = new File[2];
        for (int i = 0; i < 2; i++)
            files[i] = pdf(page(300, 100, "/Font << /F 5 0 R >>", "BT /F 30 Tf 20 40 Td (Fonts) Tj ET",
                "<< /Type /Font /Subtype /Type1 /BaseFont /" + (i == 0 ? "Times-Roman" : "Courier") + " >>"));
        PDFRenderer renderer = new PDFRenderer(new PDFRendererSettings());
        renderer.render(new PDFFixedDocument(files[0].getPath()).getPage(0), 72);
        BufferedImage image = renderer.render(new PDFFixedDocument(files[1].getPath()).getPage(0), 72);
        assertTrue(meanDifference(image, render(files[1], 72, new PDFRendererSettings())) < 0.1);
    }

    @Test
    public void rotatedPageIsTurnedLikePdftoppm() throws Exception
    {
        String[] rotated = SAMPLER.clone();
        rotated[2] = rotated[2].replace("/MediaBox", "/Rotate 90 /MediaBox");
        File file = pdf(rotated);
        BufferedImage image = render(file, 72, new PDFRendererSettings());
        assertEquals(360, image.getWidth());
        assertEquals(612, image.getHeight());
        assertTrue(meanDifference(image, pdftoppm(file, 72)) < 4);
    }

    @Test
    public void rotatedTilingPatternsMatchPdftoppm() throws Exception
    {
        // uncoloured and coloured cells turned by 45 and 30 degrees, as fills and in strokes; each pattern starts at the corner of
        // its area, as pdftoppm's tiles drift away from that
        String uncoloured = "/PatternType 1 /PaintType 2 /TilingType 1 /BBox [0 0 16 16] /XStep 16 /YStep 16 /Resources << >> /Matrix ";
        String coloured = "/PatternType 1 /PaintType 1 /TilingType 1 /BBox [0 0 20 20] /XStep 20 /YStep 20 /Resources << >> /Matrix ";
        String stripe = "0 0 8 16 re f", squares = "1 0 0 rg 0 0 10 10 re f 0 0 1 rg 10 10 10 10 re f";
        File file = pdf(page(300, 200, "/Pattern << /A 5 0 R /B 6 0 R /C 7 0 R /D 8 0 R >> /ColorSpace << /U [/Pattern /DeviceRGB] >>",
            "q /U cs 0 0 1 /A scn 20 80 40 40 re f /Pattern cs /B scn 90 80 40 40 re f Q "
                + "q 12 w /U CS 1 0 0 /C SCN 166 86 m 194 114 l S /Pattern CS /D SCN 236 114 m 264 86 l S Q",
            stream(uncoloured + "[0.7071 0.7071 -0.7071 0.7071 20 80]", stripe), stream(coloured + "[0.866 0.5 -0.5 0.866 90 80]", squares),
            stream(uncoloured + "[0.866 0.5 -0.5 0.866 160 80]", stripe), stream(coloured + "[0.7071 0.7071 -0.7071 0.7071 230 80]", squares)));
        assertTrue(meanDifference(render(file, 150, new PDFRendererSettings()), pdftoppm(file, 150)) < 4);
    }

    @Test
    public void tilingPatternFillTakesTheFillAlpha() throws Exception
    {
        File file = pdf(page(100, 100, "/Pattern << /P 5 0 R >> /ExtGState << /A 6 0 R >>", "/A gs /Pattern cs /P scn 0 0 100 100 re f",
            stream("/PatternType 1 /PaintType 1 /TilingType 1 /BBox [0 0 20 20] /XStep 20 /YStep 20 /Resources << >>",
                "1 0 0 rg 0 0 10 10 re f 0 0 1 rg 10 10 10 10 re f"),
            "<< /ca 0.5 >>"));
        BufferedImage image = render(file, 72, new PDFRendererSettings());
        assertColours(image, 72, 45, 55, 0xFF8080, 55, 45, 0x8080FF);
    }

    @Test
    public void errorHandlingRecordsSkipsOrThrows() throws Exception
    {
        // one content stream, not stamped by a save: its first byte is kept ("1"); "re" lacks an operand
        File file = rawPdf(page(200, 100, "", "1 0 0 rg 0 0 100 100 re f 0 0 50 re 0 0 1 rg 100 0 100 100 re f /X Do"));
        PDFRendererSettings settings = new PDFRendererSettings();
        PDFRenderer renderer = new PDFRenderer(settings);
        BufferedImage image = renderer.render(new PDFFixedDocument(file.getPath()).getPage(0), 72);
        assertEquals(1, renderer.getErrors().size());
        assertEquals(PDFRenderingErrorType.INVALID_PAGE_CONTENT_OPERATOR, renderer.getErrors().get(0).getType());
        assertColours(image, 72, 50, 50, 0xFF0000, 150, 50, 0xFFFFFF);

        settings.setErrorHandling(PDFRenderingErrorHandling.IGNORE_PAGE_CONTENT_ERRORS_AND_CONTINUE);
        renderer = new PDFRenderer(settings);
        assertColours(renderer.render(new PDFFixedDocument(file.getPath()).getPage(0), 72), 72, 150, 50, 0x0000FF);
        assertEquals(PDFRenderingErrorType.MISSING_OBJECT, renderer.getErrors().get(1).getType());

        settings.setErrorHandling(PDFRenderingErrorHandling.THROW_EXCEPTION);
        try
        {
            new PDFRenderer(settings).render(new PDFFixedDocument(file.getPath()).getPage(0), 72);
            fail();
        }
        catch (PDFInvalidPageContentException e)
        {
            assertTrue(e.getMessage().contains("RECTANGLE"));
        }
    }

    @Test
    public void clipOfThreeStraightEdgesAndADiagonalKeepsItsShape() throws Exception
    {
        File file = rawPdf(page(300, 300, "", "q 50 50 m 250 50 l 250 250 l 150 250 l 50 50 l W n 1 0 0 rg 0 0 300 300 re f Q"));
        assertColours(render(file, 72, new PDFRendererSettings()), 72, 60, 100, 0xFFFFFF, 200, 200, 0xFF0000);
    }

    @Test
    public void graySurfaceGivenBySettingsIsDrawnOnAsItIs() throws Exception
    {
        File file = rawPdf(page(100, 100, "", "0.5 g 0 0 50 100 re f"));
        PDFRendererSettings settings = new PDFRendererSettings();
        settings.setRenderingSurface(new PDFGray8BlockRenderingSurface(0, 0, 100, 100));
        BufferedImage image = render(file, 72, settings);
        assertEquals(BufferedImage.TYPE_BYTE_GRAY, image.getType());
        assertEquals(128, image.getRaster().getSample(20, 50, 0), 1);
        // no paper under the page: what is not painted stays 0
        assertEquals(0, image.getRaster().getSample(80, 50, 0));
    }
}
