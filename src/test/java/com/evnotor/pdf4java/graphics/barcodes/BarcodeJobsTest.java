package com.evnotor.pdf4java.graphics.barcodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.graphics.PDFCanvas;
import com.evnotor.pdf4java.graphics.barcodes.unidimensional.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/// The barcodes drawn on a page as a user would, rendered with pdftoppm and read back with zbarimg,
/// or, where zbar reads no such symbology, with the bar widths measured on the rendered page.
public class BarcodeJobsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /// 2 of 5 digits 0 to 9 as their five bars, 1 for a wide bar.
    private static final String[] TWO_OF_FIVE = { "00110", "10001", "01001", "11000", "00101", "10100", "01100", "00011", "10010", "01010" };

    @Test
    public void code128AutoABCAndFedExReadBack() throws Exception
    {
        PDFCode128Barcode text = new PDFCode128BBarcode("Hello");
        text.setShowBarcodeText(true);
        assertRead(new String[] { "CODE-128:AB1234cd56789x", "CODE-128:x1234567y", "CODE-128:HELLO\t12", "CODE-128:Hello",
            "CODE-128:12345678", "CODE-128:12\u001d0345", "CODE-128:9612345671234567123458" },
            new PDFCode128Barcode("AB1234cd56789x"), new PDFCode128Barcode("x1234567y"), new PDFCode128ABarcode("HELLO\t12"),
            text, new PDFCode128CBarcode("12345678"), new PDFCode128CBarcode("12\u00F0345"),
            new PDFFedExGround96Barcode("961234567123456712345"));
        assertTrue(pdfText().contains("Hello"));
        assertTrue(pdfText().contains("(9612345) 6712345 67123458"));
    }

    @Test
    public void code39FamilyAndCode93ReadBack() throws Exception
    {
        PDFCode39Barcode checked = new PDFCode39Barcode("CODE39")
        {
            {
                checksumEnabled = true;
            }
        };
        // Code 39 Extended reads back in its shifted form, Code 32 as its base-32 digits
        assertRead(new String[] { "CODE-39:CODE 39-$/+%", "CODE-39:CODE39W", "CODE-39:C+O+D+E39 +E+X+T/A", "CODE-39:3PRM8N",
            "CODE-93:CODE 93.$" }, new PDFCode39Barcode("CODE 39-$/+%"), checked, new PDFCode39ExtendedBarcode("Code39 ext!"),
            new PDFCode32Barcode("12345678"), new PDFCode93Barcode("CODE 93.$"));
        assertTrue(pdfText().contains("A123456788"));
    }

    @Test
    public void ean8WithSupplementsReadBack() throws Exception
    {
        PDFEan8Barcode two = new PDFEan8Barcode("1234567");
        two.setSupplement("12");
        PDFEan8Barcode five = new PDFEan8Barcode("5512345");
        five.setSupplement("52495");
        assertRead(new String[] { "EAN-8:96385074", "EAN-8:12345670", "EAN-2:12", "EAN-8:55123457", "EAN-5:52495" },
            new PDFEan8Barcode("9638507"), two, five);
        assertTrue(pdfText().replace(" ", "").contains("96385074"));
    }

    @Test
    public void twoOfFiveBarsFollowThePublishedTables() throws Exception
    {
        PDFCode25InterleavedBarcode interleaved = new PDFCode25InterleavedBarcode("1234567");
        assertRead(new String[] { "I2/5:01234567" }, interleaved);
        // standard 2 of 5: digits in the bars, wide 3 modules, narrow spaces; IATA: wide 2
        BufferedImage page = render(draw(new PDFCode25Barcode("1234567"), new PDFIata25Barcode("1234567")), 288);
        assertEquals(twoOfFive("1234567", 3, "31311", "31113"), bars(page, 100));
        assertEquals(twoOfFive("1234567", 2, "111", "211"), bars(page, 200));
    }

    @Test
    public void refusedDataRaisesErrors()
    {
        assertRefused(() -> new PDFCode128CBarcode("12A4"), "Invalid character in barcode data: A");
        assertRefused(() -> new PDFCode32Barcode("123"), "Invalid barcode data length: 3");
        assertRefused(() -> new PDFEan8Barcode("1234567").setSupplement("123"), "Supplement allows only 2 or 5 digits.");
        // the automatic Code 128 meets a character of no code set while encoding, before a bar is drawn
        assertRefused(() -> new PDFFixedDocument().getPages().add().getCanvas().drawBarcode(new PDFCode128Barcode("ab\u00e9"), 10, 10),
            "Invalid character in barcode data: \u00e9");
    }

    private File pdf;

    /// Draws the barcodes one below the other on a page, saves it, reads it with zbarimg and
    /// compares what it finds, in any order, with the expected symbols.
    private void assertRead(String[] expected, PDF1DBarcode... barcodes) throws Exception
    {
        File png = folder.newFile("page.png");
        ImageIO.write(render(draw(barcodes), 200), "png", png);
        String[] found = run("zbarimg", "-q", "--nodbus", "-Sean2.enable", "-Sean5.enable", png.getPath()).trim().split("\n");
        Arrays.sort(found);
        String[] sorted = expected.clone();
        Arrays.sort(sorted);
        assertEquals(Arrays.asList(sorted), Arrays.asList(found));
    }

    private File draw(PDF1DBarcode... barcodes) throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFCanvas canvas = document.getPages().add().getCanvas();
        for (int i = 0; i < barcodes.length; i++)
            canvas.drawBarcode(barcodes[i], 30, 100 + i * 100);
        pdf = folder.newFile();
        document.save(pdf.getPath());
        return pdf;
    }

    private String pdfText() throws Exception
    {
        return run("pdftotext", pdf.getPath(), "-");
    }

    private BufferedImage render(File file, int dpi) throws Exception
    {
        String prefix = new File(folder.getRoot(), "r" + dpi).getPath();
        run("pdftoppm", "-r", String.valueOf(dpi), "-png", "-singlefile", file.getPath(), prefix);
        return ImageIO.read(new File(prefix + ".png"));
    }

    /// The bars and spaces of the barcode whose bars start 30 pt from the left and top pt from
    /// the top, in modules of 4 pixels (288 dpi), as a string of widths.
    private static String bars(BufferedImage page, int top)
    {
        StringBuilder widths = new StringBuilder();
        int row = (top + 25) * 4;
        int x = 120;
        int end = page.getWidth() - 1;
        while (end > x && (page.getRGB(end, row) & 0xFF) > 128)
            end--;
        while (x <= end)
        {
            boolean dark = (page.getRGB(x, row) & 0xFF) < 128;
            int start = x;
            while (x <= end && ((page.getRGB(x, row) & 0xFF) < 128) == dark)
                x++;
            widths.append(Math.round((x - start) / 4.0f));
        }
        return widths.toString();
    }

    /// The published bar sequence of a 2 of 5 symbol whose digits are all in the bars, with a
    /// narrow space between the symbols.
    private static String twoOfFive(String digits, int wide, String start, String stop)
    {
        StringBuilder widths = new StringBuilder(start).append('1');
        for (char digit : digits.toCharArray())
        {
            for (char bar : TWO_OF_FIVE[digit - '0'].toCharArray())
                widths.append(bar == '1' ? wide : 1).append('1');
        }
        return widths.append(stop).toString();
    }

    private static void assertRefused(Runnable job, String message)
    {
        try
        {
            job.run();
            fail("accepted: " + message);
        }
        catch (IllegalArgumentException e)
        {
            assertEquals(message, e.getMessage());
        }
    }

    private static String run(String... command) throws Exception
    {
        Process process = new ProcessBuilder(command).redirectErrorStream(false).start();
        String output;
        try (InputStream in = process.getInputStream())
        {
            output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        process.waitFor();
        return output;
    }
}
