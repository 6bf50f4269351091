package com.evnotor.pdf4java.graphics;

import com.evnotor.pdf4java.PDFFixedDocument;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

/// Saves documents and looks at them with the Debian tools the canvas tests compare with.
final class CanvasTools
{
    private CanvasTools()
    {
    }

    /// The output of a command; fails when it exits with an error.
    static String run(String... command) throws IOException, InterruptedException
    {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output;
        try (InputStream in = process.getInputStream())
        {
            output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (process.waitFor() != 0)
            throw new AssertionError(String.join(" ", command) + ": " + output);
        return output;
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

    /// Page 1 rendered at 72 dpi, so a pixel is a point of display space.
    static BufferedImage render(File pdf) throws IOException, InterruptedException
    {
        File prefix = File.createTempFile("canvas", "");
        prefix.deleteOnExit();
        run("pdftoppm", "-r", "72", "-png", "-singlefile", "-f", "1", "-l", "1", pdf.getPath(), prefix.getPath());
        File png = new File(prefix.getPath() + ".png");
        BufferedImage image = ImageIO.read(png);
        png.delete();
        return image;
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
