package com.evnotor.pdf4java.render;

import static com.evnotor.pdf4java.document.DocumentTools.rawPdf;
import static com.evnotor.pdf4java.document.DocumentTools.temp;
import static com.evnotor.pdf4java.document.DocumentTools.run;

import com.evnotor.pdf4java.PDFFixedDocument;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

/// Writes small PDF files by hand and compares renders with pdftoppm's.
final class RenderTools
{
    private RenderTools()
    {
    }

    /// A PDF file of the objects 1, 2, 3, ... (1 the catalog), saved once more by the library so
    /// that it carries the stamps the renderer draws too.
    static File pdf(String... objects) throws IOException
    {
        File saved = temp(".pdf");
        new PDFFixedDocument(rawPdf(objects).getPath()).save(saved.getPath());
        return saved;
    }

    /// A stream object of the dictionary entries and data.
    static String stream(String entries, String data)
    {
        return "<< " + entries + " /Length " + data.length() + " >>\nstream\n" + data + "\nendstream";
    }

    /// The catalog, page tree and a page (of the size, with the resources and extra entries)
    /// whose content is object 4; more objects start at 5.
    static String[] page(double width, double height, String resources, String content, String... more)
    {
        String[] objects = new String[4 + more.length];
        objects[0] = "<< /Type /Catalog /Pages 2 0 R >>";
        objects[1] = "<< /Type /Pages /Kids [3 0 R] /Count 1 >>";
        objects[2] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Contents 4 0 R /Resources << "
                + resources + " >> >>";
        objects[3] = stream("", content);
        System.arraycopy(more, 0, objects, 4, more.length);
        return objects;
    }

    /// Page 1 rendered by pdftoppm.
    static BufferedImage pdftoppm(File pdf, int dpi) throws IOException, InterruptedException
    {
        File prefix = temp("");
        run("pdftoppm", "-r", "" + dpi, "-png", "-singlefile", pdf.getPath(), prefix.getPath());
        File png = new File(prefix.getPath() + ".png");
        png.deleteOnExit();
        return ImageIO.read(png);
    }

    /// Page 1 rendered by PDFRenderer.
    static BufferedImage render(File pdf, int dpi, PDFRendererSettings settings)
    {
        return new PDFRenderer(settings).render(new PDFFixedDocument(pdf.getPath()).getPage(0), dpi);
    }

    /// The mean over all pixels of the largest channel difference (0..255).
    static double meanDifference(BufferedImage a, BufferedImage b)
    {
        long sum = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                sum += difference(a.getRGB(x, y), b.getRGB(x, y));
        return sum / (double) (a.getWidth() * a.getHeight());
    }

    static int difference(int p, int q)
    {
        int d = 0;
        for (int shift = 0; shift < 24; shift += 8)
            d = Math.max(d, Math.abs((p >> shift & 0xFF) - (q >> shift & 0xFF)));
        return d;
    }

    /// Checks triples x, y, 0xRRGGBB at points of the page (72nds of an inch from the top left,
    /// scaled by dpi): the image's colour is within 40 of the expected one in each channel.
    static void assertColours(BufferedImage image, int dpi, int... expected)
    {
        for (int i = 0; i < expected.length; i += 3)
        {
            int actual = image.getRGB(expected[i] * dpi / 72, expected[i + 1] * dpi / 72) & 0xFFFFFF;
            if (difference(actual, expected[i + 2]) > 40)
                throw new AssertionError(String.format("(%d, %d) at %d dpi is %06X, not %06X", expected[i], expected[i + 1], dpi,
                        actual, expected[i + 2]));
        }
    }

    /// The pixels darker than half in an area of the page (72nds of an inch, scaled by dpi).
    static int darkPixels(BufferedImage image, int x, int y, int width, int height, int dpi)
    {
        int n = 0;
        for (int j = y * dpi / 72; j < (y + height) * dpi / 72; j++)
            for (int i = x * dpi / 72; i < (x + width) * dpi / 72; i++)
                n += (image.getRGB(i, j) & 0xFF) < 128 ? 1 : 0;
        return n;
    }
}
