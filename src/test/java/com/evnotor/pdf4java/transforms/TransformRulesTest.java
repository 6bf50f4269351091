/*
 * Builds one-page documents from raw objects, runs a colour transform over the loaded page with
 * PDFPageTransformer and checks the decoded content and the rewritten resources in memory, without
 * saving. The page content is object 4, so a "5 0 R" in the resources names the first extra
 * object. The expected levels are 0.21 for red, 0.72 for green and 0.07 for blue. CMYK values are
 * the complements of the RGB ones, as in 1 0 0 to 0 1 1 0.
 */
package com.evnotor.pdf4java.transforms;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.document.DocumentTools;
import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.pdffunctions.PDFFunction;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/// The rules the transforms rest on: what is written back, nesting, colour-space state and the
/// objects besides the content (shadings, patterns, appearances, resource palettes).
public class TransformRulesTest
{
    /// Loads a page of the given resources and content (objects from 5 on follow in order) and
    /// applies the transform to it.
    private static PDFPage apply(PDFPageTransform transform, String resources, String content, String... objects) throws Exception
    {
        // The four fixed objects come first so the caller's objects are numbered from 5, which the
        // references in each test depend on.
        String[] all = new String[4 + objects.length];
        all[0] = "<< /Type /Catalog /Pages 2 0 R >>";
        all[1] = "<< /Type /Pages /Kids [3 0 R] /Count 1 >>";
        all[2] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Contents 4 0 R /Resources " + resources + " >>";
        all[3] = "stream:" + content;
        System.arraycopy(objects, 0, all, 4, objects.length);
        PDFPage page = new PDFFixedDocument(DocumentTools.rawPdf(all).getPath()).getPages().get(0);
        // The page is changed in place and returned unsaved, so the asserts read the rewritten
        // streams and resources straight from memory.
        new PDFPageTransformer(page).applyTransform(transform);
        return page;
    }

    private static String stream(String dictionary, String data)
    {
        // /Length counts chars, which matches the bytes only while the data has one-byte
        // characters, as every caller here passes.
        return "<< " + dictionary + " /Length " + data.length() + " >>\nstream\n" + data + "\nendstream";
    }

    private static String decoded(PDFCosStream stream)
    {
        return new String(stream.getDecodedStream().toArray(), StandardCharsets.ISO_8859_1);
    }

    private static PDFCosDictionary resource(PDFPage page, PDFCosName category, String name)
    {
        return page.getResourcesDictionary().getAsCosDictionary(category, null).getAsCosDictionary(new PDFCosName("/" + name), null);
    }

    @Test
    public void contentWithoutColorIsWrittenBackAsItWas() throws Exception
    {
        // The content has no colour operator but has a comment, marked content, a TJ with a bare
        // .5 and a cm, and it must come back byte for byte.
        String content = "q % note\n/P <</MCID 0>> BDC BT /F1 12 Tf [(a) -.5 (b)] TJ ET EMC\n.5 0 0 .5 0 0 cm Q";
        assertEquals(content, TransformJobsTest.content(apply(new PDFConvertToGrayTransform(), "<< >>", content)));
    }

    @Test
    public void formsAreConvertedOnceInTheirOwnGraphicsState() throws Exception
    {
        // the form draws itself and changes the fill space; the page's CMYK sc after it stays CMYK
        PDFPage page = apply(new PDFConvertToGrayTransform(), "<< /XObject << /Fm0 5 0 R >> >>",
                "/DeviceCMYK cs /Fm0 Do /Fm0 Do 0 1 1 0 sc",
                stream("/Type /XObject /Subtype /Form /BBox [0 0 9 9] /Resources << /XObject << /Fm0 5 0 R >> >>",
                        "/DeviceRGB cs 0 0 1 sc /Fm0 Do"));
        // CMYK 0 1 1 0 becomes 0.21, the red level: after both Do calls the fill space is still
        // the CMYK set before them, so the form's /DeviceRGB cs did not leak out.
        assertEquals("/DeviceGray cs /Fm0 Do /Fm0 Do 0.21 sc", TransformJobsTest.content(page));
        // The form is drawn twice and names itself, yet it is rewritten once: its 0 0 1 becomes
        // 0.07 a single time and its own Do stays.
        assertEquals("/DeviceGray cs 0.07 sc /Fm0 Do", decoded((PDFCosStream)resource(page, PDFCosNames.XObject, "Fm0")));
    }

    @Test
    public void rgbTransformReadsTheColorSpacesOfTheForm() throws Exception
    {
        // The page and the form each define a CS0, and the form's sc must be read against the
        // form's own resources.
        PDFPage page = apply(new PDFConvertToRgbTransform(),
                "<< /ColorSpace << /CS0 [/Indexed /DeviceCMYK 1 <00FFFF00 FFFF0000>] >> /XObject << /Fm0 5 0 R >> >>",
                "/CS0 cs 1 sc /Fm0 Do",
                stream("/Type /XObject /Subtype /Form /BBox [0 0 9 9] /Resources << /ColorSpace << /CS0 [/Indexed /DeviceGray 1 <00FF>] >> >>",
                        "/CS0 cs 1 sc"));
        String c = TransformJobsTest.content(page);
        assertTrue(c, c.endsWith("/DeviceRGB cs 0 0 1 sc /Fm0 Do"));
        // In the form, index 1 reads the gray palette and becomes 1 1 1, not the 0 0 1 of the
        // page's palette.
        assertEquals("/DeviceRGB cs 1 1 1 sc", decoded((PDFCosStream)resource(page, PDFCosNames.XObject, "Fm0")));
    }

    @Test
    public void unbalancedRestoreKeepsTheInitialGraySpace() throws Exception
    {
        // Two Q with no q before them leave the initial DeviceGray fill space, so .25 is a gray
        // level and becomes K = 1 - 0.25 = 0.75.
        String c = TransformJobsTest.content(apply(new PDFConvertToCmykTransform(), "<< >>", "Q Q .25 sc"));
        assertTrue(c, c.endsWith("Q Q 0 0 0 0.75 sc"));
        assertTrue(TransformJobsTest.content(apply(new PDFConvertToRgbTransform(), "<< >>", "Q Q 0 sc")).endsWith("Q Q 0 0 0 sc"));
    }

    @Test
    public void deviceColorOperatorsSetTheSpaceOfTheComponentsAfterThem() throws Exception
    {
        // 0.5 g resets the fill space to gray despite the /DeviceCMYK cs, so the single component
        // of 1 sc widens to 1 1 1.
        assertTrue(TransformJobsTest.content(apply(new PDFConvertToRgbTransform(), "<< >>", "/DeviceCMYK cs 0.5 g 1 sc"))
                .endsWith("/DeviceRGB cs 0.5 0.5 0.5 rg 1 1 1 sc"));
        // rg makes the fill space RGB, so sc's three components are read as RGB, and 1 1 0 gives 0
        // 0 1 0 in both places.
        assertTrue(TransformJobsTest.content(apply(new PDFConvertToCmykTransform(), "<< >>", "1 1 0 rg 1 1 0 sc"))
                .endsWith("0 0 1 0 k 0 0 1 0 sc"));
    }

    @Test
    public void aTransformStartsEachPageAfresh() throws Exception
    {
        // One transform object serves two pages, so any state it keeps from the first page must
        // not carry into the second.
        PDFConvertToCmykTransform transform = new PDFConvertToCmykTransform();
        apply(transform, "<< >>", "0 g");
        // the second page is set up as the first; the form goes on from the page's state
        String c = TransformJobsTest.content(apply(transform, "<< /XObject << /Fm0 5 0 R >> >>", "/DeviceRGB cs /Fm0 Do 1 0 0 sc",
                stream("/Type /XObject /Subtype /Form /BBox [0 0 9 9]", "0 g")));
        // The set-up stream in front appears once, as on a fresh page, and the form's 0 g does not
        // touch the page's space: 1 0 0 after the Do is read as RGB and becomes 0 1 1 0.
        assertEquals("/DeviceCMYK CS\n0 0 0 1 SC\n/DeviceCMYK cs\n0 0 0 1 sc\n/DeviceCMYK cs /Fm0 Do 0 1 1 0 sc", c);
    }

    @Test
    public void shadingsOfShAndOfPatternsTurnGray() throws Exception
    {
        // The same axial shading goes straight under /Shading and inside a type 2 pattern, so both
        // places are checked.
        String axial = "<< /ShadingType 2 /ColorSpace /DeviceRGB /Coords [0 0 100 0] /Background [0 1 0]"
                + " /Function << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >> >>";
        PDFPage page = apply(new PDFConvertToGrayTransform(), "<< /Shading << /Sh0 " + axial + " >> /Pattern << /P0 5 0 R >> >>",
                "/Sh0 sh /Pattern cs /P0 scn 0 0 50 50 re f", "<< /PatternType 2 /Shading " + axial + " >>");
        for (PDFCosDictionary shading : new PDFCosDictionary[] { resource(page, PDFCosNames.Shading, "Sh0"),
                resource(page, PDFCosNames.Pattern, "P0").getAsCosDictionary(PDFCosNames.Shading, null) })
        {
            assertEquals("/DeviceGray", shading.getAsString(PDFCosNames.ColorSpace, ""));
            PDFFunction function = PDFFunction.createFromCosFunction(shading.get(new PDFCosName("/Function")));
            assertEquals(0.21, function.calculate(new double[] { 0 })[0], 0.01);
            // Halfway the colour is 0.5 0 0.5, so the gray is 0.5 × 0.21 + 0.5 × 0.07 = 0.14, and
            // the converted function must still interpolate.
            assertEquals(0.14, function.calculate(new double[] { 0.5 })[0], 0.01);
            assertEquals(0.07, function.calculate(new double[] { 1 })[0], 0.01);
            // The green background 0 1 0 becomes 0.72.
            assertEquals(0.72, shading.getAsCosArray(new PDFCosName("/Background"), null).toDoubleArray()[0], 0.01);
        }
    }

    @Test
    public void appearancesAndResourcePalettesAreConverted() throws Exception
    {
        // an inline image naming an Indexed resource keeps its bytes; the resource gets a gray palette
        String content = "q 10 0 0 10 0 0 cm BI /W 2 /H 1 /CS /CS0 /BPC 8 ID \0\1 EI Q";
        // The annotation's normal appearance, object 5, strokes in RGB outside the page content
        // and must be converted too.
        PDFPage page = apply(new PDFConvertToGrayTransform(), "<< /ColorSpace << /CS0 [/Indexed /DeviceRGB 1 <FF00000000FF>] >> >>"
                + " /Annots [<< /Type /Annot /Subtype /Square /Rect [0 0 9 9] /AP << /N 5 0 R >> >>]", content,
                stream("/Type /XObject /Subtype /Form /BBox [0 0 9 9]", "1 0 0 RG 0 0 9 9 re S"));
        assertEquals(content, TransformJobsTest.content(page));
        PDFCosArray palette = page.getResourcesDictionary().getAsCosDictionary(PDFCosNames.ColorSpace, null).getAsCosArray(new PDFCosName("/CS0"), null);
        assertEquals("/DeviceGray", palette.get(1).toString());
        // The gray palette keeps one byte per entry: 0.21 × 255 rounds to 54 and 0.07 × 255 to 18.
        assertArrayEquals(new byte[] { 54, 18 }, ((PDFCosString)palette.get(3)).getBinaryValue());
        PDFCosStream appearance = page.getContentStreamContainer().getAsCosArray(PDFCosNames.Annots, null).getAsCosDictionary(0, null)
                .getAsCosDictionary(PDFCosNames.AP, null).getAsCosStream(PDFCosNames.N, null);
        assertEquals("0.21 G 0 0 9 9 re S", decoded(appearance));
    }

    @Test
    public void theCanvasWritesItsColorAgainAfterATransform()
    {
        PDFPage page = new PDFFixedDocument().getPages().add();
        PDFBrush red = new PDFBrush(new PDFRgbColor(255, 0, 0));
        page.getCanvas().drawRectangle(red, 0, 0, 9, 9);
        new PDFPageTransformer(page).applyTransform(new PDFConvertToGrayTransform());
        // The stream now ends in DeviceGray, so the regex requires a fresh /DeviceRGB cs with 1 0
        // 0 sc after the converted 0.21.
        page.getCanvas().drawRectangle(red, 0, 0, 9, 9);
        String content = TransformJobsTest.content(page);
        assertTrue(content, content.matches("(?s).*/DeviceGray cs\\s+0\\.21 sc.*/DeviceRGB cs\\s+1 0 0 sc.*"));
    }
}
