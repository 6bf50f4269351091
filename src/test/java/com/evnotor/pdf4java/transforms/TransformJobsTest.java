package com.evnotor.pdf4java.transforms;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.document.DocumentTools;
import com.evnotor.pdf4java.graphics.images.ImageSamples;
import com.evnotor.pdf4java.internal.contentstream.PageUtils;
import org.junit.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/// The jobs of the transforms area, tried as a user would: a loaded page with red and blue
/// shapes, a JPEG, an indexed image, an inline image and a form converted through
/// PDFPageTransformer, saved and looked at with pdftoppm and pdfimages.
public class TransformJobsTest
{
    /// Red and blue squares, a red|green JPEG, a red|blue indexed image, a red|green inline image
    /// and a form with a green square.
    static final String CONTENT = "1 0 0 rg 50 650 100 100 re f 0 0 1 rg 200 650 100 100 re f\n"
            + "q 120 0 0 90 50 500 cm /Im0 Do Q q 120 0 0 90 200 500 cm /Im1 Do Q\n"
            + "q 100 0 0 100 350 650 cm BI /W 2 /H 1 /CS /RGB /BPC 8 ID \u00ff\0\0\0\u00ff\0 EI Q /Fm0 Do";

    static File samplePage() throws Exception
    {
        BufferedImage jpeg = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        byte[] indices = new byte[40 * 30];
        for (int i = 0; i < indices.length; i++)
        {
            jpeg.setRGB(i % 40, i / 40, i % 40 < 20 ? 0xFF0000 : 0x00FF00);
            indices[i] = (byte)(i % 40 < 20 ? 0 : 1);
        }
        ByteArrayOutputStream jpegData = new ByteArrayOutputStream();
        ImageIO.write(jpeg, "jpeg", jpegData);
        return DocumentTools.rawPdf("<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                        + " /Resources << /XObject << /Im0 5 0 R /Im1 6 0 R /Fm0 7 0 R >> >> >>",
                "stream:" + CONTENT,
                image("/ColorSpace /DeviceRGB /Filter /DCTDecode", jpegData.toByteArray()),
                image("/ColorSpace [/Indexed /DeviceRGB 1 <FF00000000FF>]", indices),
                "<< /Type /XObject /Subtype /Form /BBox [0 0 612 792] /Length 28 >>\nstream\n0 1 0 rg 350 500 100 90 re f\nendstream");
    }

    private static String image(String entries, byte[] data)
    {
        return "<< /Type /XObject /Subtype /Image /Width 40 /Height 30 /BitsPerComponent 8 " + entries + " /Length "
                + data.length + " >>\nstream\n" + new String(data, StandardCharsets.ISO_8859_1) + "\nendstream";
    }

    /// Applies the transform to the first page of the file and saves the document.
    static File transform(File file, PDFPageTransform transform) throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument(file.getPath());
        new PDFPageTransformer(document.getPages().get(0)).applyTransform(transform);
        File output = DocumentTools.temp(".pdf");
        document.save(output.getPath());
        DocumentTools.run("qpdf", "--check", output.getPath());
        return output;
    }

    /// The decoded content of the first page of the file.
    static String content(File file)
    {
        return content(new PDFFixedDocument(file.getPath()).getPages().get(0));
    }

    /// The decoded content streams of the page, one after the other.
    static String content(PDFPage page)
    {
        StringBuilder text = new StringBuilder();
        var contents = PageUtils.getContentsArray(page.getContentStreamContainer());
        for (int i = 0; i < contents.length(); i++)
            text.append(new String(contents.getAsCosStream(i, null).getDecodedStream().toArray(), StandardCharsets.ISO_8859_1));
        return text.toString();
    }

    /// The red channel of the pixel at (x, y) in PDF space, after checking that it is within 40 of rgb.
    private static void assertColor(BufferedImage page, int x, int y, int rgb)
    {
        int p = page.getRGB(x, 792 - y);
        for (int shift = 0; shift <= 16; shift += 8)
            assertEquals(x + "," + y, rgb >> shift & 0xFF, p >> shift & 0xFF, 40);
    }

    @Test
    public void pageToGrayKeepsLightness() throws Exception
    {
        File gray = transform(samplePage(), new PDFConvertToGrayTransform());
        assertTrue(content(gray).contains("0.21 g 50 650 100 100 re f 0.07 g"));
        BufferedImage page = ImageSamples.render(gray);
        // between the stamps no pixel keeps a colour
        for (int y = 60; y < 730; y++)
            for (int x = 0; x < 612; x++)
            {
                int p = page.getRGB(x, y);
                assertTrue(x + "," + y, Math.abs((p >> 16 & 0xFF) - (p & 0xFF)) < 4 && Math.abs((p >> 8 & 0xFF) - (p & 0xFF)) < 4);
            }
        int red = 0x363636, green = 0xB8B8B8, blue = 0x121212;
        assertColor(page, 100, 700, red);
        assertColor(page, 250, 700, blue);
        assertColor(page, 80, 545, red);
        assertColor(page, 140, 545, green);
        assertColor(page, 230, 545, red);
        assertColor(page, 290, 545, blue);
        assertColor(page, 375, 700, red);
        assertColor(page, 425, 700, green);
        assertColor(page, 400, 545, green);
    }

    @Test
    public void pageToCmykAndBackToRgb() throws Exception
    {
        File cmyk = transform(samplePage(), new PDFConvertToCmykTransform());
        String content = content(cmyk);
        assertTrue(content, content.contains("0 1 1 0 k 50 650 100 100 re f 1 1 0 0 k"));
        String images = DocumentTools.run("pdfimages", "-list", cmyk.getPath());
        assertTrue(images, images.contains(" cmyk ") && images.contains(" index "));

        File rgb = transform(cmyk, new PDFConvertToRgbTransform());
        assertTrue(content(rgb).contains("1 0 0 rg 50 650 100 100 re f 0 0 1 rg"));
        BufferedImage page = ImageSamples.render(rgb);
        assertColor(page, 100, 700, 0xFF0000);
        assertColor(page, 250, 700, 0x0000FF);
        assertColor(page, 80, 545, 0xFF0000);
        assertColor(page, 140, 545, 0x00FF00);
        assertColor(page, 290, 545, 0x0000FF);
        assertColor(page, 425, 700, 0x00FF00);
        assertColor(page, 400, 545, 0x00FF00);
    }
}
