package com.evnotor.pdf4java.graphics;

import static com.evnotor.pdf4java.document.DocumentTools.run;

import com.evnotor.pdf4java.PDFFixedDocument;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/// Saves documents and looks at their pixels for the canvas tests.
final class CanvasTools
{
    private CanvasTools()
    {
    }

    /// Saves the document into a temporary file that qpdf finds valid.
    static File save(PDFFixedDocument document) throws IOException, InterruptedException
    {
        File file = File.createTempFile("canvas", ".pdf");
        file.deleteOnExit();
        document.save(file.getPath());
        run("qpdf", "--check", file.getPath());
        return file;
    }

    /// The colour at display point (x, y) as 0xRRGGBB.
    static int rgb(BufferedImage image, int x, int y)
    {
        return image.getRGB(x, y) & 0xFFFFFF;
    }

    /// Checks triples x, y, 0xRRGGBB: the colour at display point (x, y) is within 40 of the
    /// expected one in each channel.
    static void assertColours(BufferedImage image, int... expected)
    {
        for (int i = 0; i < expected.length; i += 3)
        {
            int actual = rgb(image, expected[i], expected[i + 1]);
            for (int shift = 0; shift < 24; shift += 8)
                if (Math.abs(((actual >> shift) & 0xFF) - ((expected[i + 2] >> shift) & 0xFF)) > 40)
                    throw new AssertionError(String.format("(%d, %d) is %06X, not %06X", expected[i], expected[i + 1], actual, expected[i + 2]));
        }
    }
}
