/*
 * Checks the image decoders against images built in memory, either with the statically imported
 * sample helpers or byte by byte. Each image is wrapped in a PDFTiffImage, PDFPngImage or
 * PDFJpegImage, and its PDF stream is run through PDFImageDecoder.decode; the output samples are
 * then compared with the source pixels. Hand-built TIFFs cover the byte orders, palettes,
 * predictors and alpha samples that the JDK writer does not produce. The last tests cover a
 * Separation colour space with a soft mask, a Decode array and data in the wrong format.
 */
package com.evnotor.pdf4java.graphics.images;

import com.evnotor.pdf4java.content.images.PDFVisualImage;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.core.io.internal.PDFImageStream;
import com.evnotor.pdf4java.graphics.colors.PDFIndexedColorSpace;
import com.evnotor.pdf4java.graphics.images.exceptions.PngDecodeException;
import com.evnotor.pdf4java.internal.imaging.PDFImageDecoder;
import com.evnotor.pdf4java.internal.imaging.PDFImageDecoderContext;
import org.junit.Test;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import java.util.zip.Deflater;

import static com.evnotor.pdf4java.graphics.images.ImageSamples.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/// The rules the image jobs rest on: each fax coding read back bit for bit, TIFF layouts the
/// JDK does not write, PNG interlacing and palettes, decode arrays and the error paths.
public class ImageCodecsTest
{
    /**
     * Decodes the image's PDF stream and returns its raw sample bytes, for comparison with the
     * rows of the source image.
     */
    private static byte[] decoded(PDFImage image)
    {
        return PDFImageDecoder.decode(image.getCosImage(), true, true, false, null).getImageStream().toArray();
    }

    @Test
    public void faxCodingsDecodeBitForBit() throws Exception
    {
        // wider than 2560 pixels: white rows need the extended make-up codes
        BufferedImage page = new BufferedImage(2600, 60, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 2600, 60);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SERIF, Font.PLAIN, 30));
        g.drawString("Group 3 and 4 fax 0123456789", 10, 30);
        for (int x = 1000; x < 2600; x += 3)
            g.drawLine(x, 40, x + 1, 55);
        g.dispose();
        byte[] expected = rows(page);
        // Each coding, LZW and the writer's default included, must end up as a CCITTFaxDecode
        // stream and decode back to exactly the source rows; the compression name is the assertion
        // message, so a failure shows which coding broke.
        for (String compression : new String[] { "CCITT T.6", "CCITT T.4", "CCITT RLE", "LZW", null })
        {
            PDFTiffImage image = new PDFTiffImage(new MemoryStream(write(page, "tiff", compression, false, false)));
            assertEquals(compression, "/CCITTFaxDecode", image.getCosImage().getAsString(PDFCosNames.Filter, ""));
            assertArrayEquals(compression, expected, decoded(image));
        }
    }

    @Test
    public void tiffLayoutsTheJdkDoesNotWrite() throws Exception
    {
        // little-endian palette: the 16-bit colour map entries are read in Intel byte order
        int[] map = new int[3 * 256];
        map[1] = 0xFF00; // red of colour 1
        map[256 + 2] = 0x8000; // green of colour 2
        // The colour map is stored as all 256 reds, then all greens, then all blues, each entry
        // low byte first; that takes 2 × 768 bytes, followed by the four index bytes of the 2 × 2
        // image.
        byte[] palette = new byte[2 * map.length + 4];
        for (int i = 0; i < map.length; i++)
        {
            palette[2 * i] = (byte) map[i];
            palette[2 * i + 1] = (byte) (map[i] >> 8);
        }
        System.arraycopy(new byte[] { 1, 2, 1, 2 }, 0, palette, 2 * map.length, 4);
        // The rows are TIFF tags with a type, a count and a value: width and height 2, 8 bits, no
        // compression (1), palette photometric (3), a strip of 4 bytes at offset 1536, rows per
        // strip 2, and a ColorMap of 768 shorts at offset 0.
        PDFTiffImage indexed = new PDFTiffImage(new MemoryStream(tiff(new int[][] {
            { 256, 3, 1, 2 }, { 257, 3, 1, 2 }, { 258, 3, 1, 8 }, { 259, 3, 1, 1 }, { 262, 3, 1, 3 },
            { 273, 4, 1, 2 * map.length }, { 278, 3, 1, 2 }, { 279, 4, 1, 4 }, { 320, 3, map.length, 0 } }, palette)));
        PDFIndexedColorSpace colors = (PDFIndexedColorSpace) indexed.getColorSpace();
        colors.init();
        byte[] table = colors.getRgbColorTable();
        // The entries are scaled to 8 bits: 0xFF00 × 255 / 65535 ≈ 254.01 gives 254 for the red of
        // colour 1 at table index 3, and 0x8000 gives about 127.5, asserted as 128, for the green
        // of colour 2 at index 7; read big-endian, both would come out near 0.
        assertEquals(254, table[3] & 0xFF);
        assertEquals(0x80, table[7] & 0xFF);

        // gray and alpha, Deflate with horizontal differencing (predictor 2)
        byte[] samples = { 10, (byte) 255, 20, 0, 30, (byte) 128, 40, (byte) 255 };
        // Predictor 2 stores each sample minus the same channel of the pixel to its left, which
        // with two channels is the byte two places back, on each row separately: gray 20 becomes
        // 10, and alpha 0 becomes 0 − 255, which is 1 as a byte.
        byte[] differences = samples.clone();
        for (int i = 2; i < 4; i++)
        {
            differences[i] = (byte) (samples[i] - samples[i - 2]);
            differences[i + 4] = (byte) (samples[i + 4] - samples[i + 2]);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(differences);
        deflater.finish();
        byte[] zip = new byte[64];
        int length = deflater.deflate(zip);
        // BitsPerSample packs its two shorts, 8 and 8, into one value; compression 8 is Deflate,
        // photometric 1 is BlackIsZero, predictor 2 is horizontal differencing, and ExtraSamples 2
        // marks unassociated alpha.
        PDFTiffImage grayAlpha = new PDFTiffImage(new MemoryStream(tiff(new int[][] {
            { 256, 3, 1, 2 }, { 257, 3, 1, 2 }, { 258, 3, 2, 0x00080008 }, { 259, 3, 1, 8 }, { 262, 3, 1, 1 },
            { 273, 4, 1, 0 }, { 278, 3, 1, 2 }, { 279, 4, 1, length }, { 317, 3, 1, 2 }, { 338, 3, 1, 2 } },
            java.util.Arrays.copyOf(zip, length))));
        PDFVisualImage image = PDFImageDecoder.decode(grayAlpha.getCosImage(), true, true, false, null);
        // The alpha channel is split off into the mask, leaving only the gray samples in the image
        // stream.
        assertArrayEquals(new byte[] { 10, 20, 30, 40 }, image.getImageStream().toArray());
        assertArrayEquals(new byte[] { (byte) 255, 0, (byte) 128, (byte) 255 }, image.getMask().getImageStream().toArray());
    }

    @Test
    public void pngInterlacedAndPalettes() throws Exception
    {
        BufferedImage rgb = new BufferedImage(37, 23, BufferedImage.TYPE_3BYTE_BGR);
        for (int y = 0; y < 23; y++)
            for (int x = 0; x < 37; x++)
                rgb.setRGB(x, y, (x * 7) << 16 | (y * 11) << 8 | (x * y & 0xFF));
        // The expected bytes are the pixels in row order, three bytes each in R, G, B order.
        byte[] expected = new byte[37 * 23 * 3];
        for (int i = 0; i < 37 * 23; i++)
        {
            int p = rgb.getRGB(i % 37, i / 37);
            expected[3 * i] = (byte) (p >> 16);
            expected[3 * i + 1] = (byte) (p >> 8);
            expected[3 * i + 2] = (byte) p;
        }
        // The interlaced PNG must decode to the same row-ordered bytes as the source.
        assertArrayEquals(expected, decoded(new PDFPngImage(new MemoryStream(write(rgb, "png", null, true, false)))));

        // a 4-bit palette is kept with its PNG predictors and read back as indices
        byte[] reds = new byte[16], blues = new byte[16];
        for (int i = 0; i < 16; i++)
        {
            reds[i] = (byte) (i * 16);
            blues[i] = (byte) (255 - i * 16);
        }
        BufferedImage indexed = new BufferedImage(9, 2, BufferedImage.TYPE_BYTE_BINARY,
            new java.awt.image.IndexColorModel(4, 16, reds, new byte[16], blues));
        // Row 0 keeps index 0 everywhere, and row 1 gets the indices 0 to 8.
        for (int x = 0; x < 9; x++)
            indexed.getRaster().setSample(x, 1, 0, x);
        PDFPngImage png = new PDFPngImage(new MemoryStream(write(indexed, "png", null, false, false)));
        assertEquals(4, png.getBitsPerComponent());
        assertNotNull(png.getCosImage().get(PDFCosNames.DecodeParms));
        // At 4 bits two indices share a byte, so a row of 9 pixels takes 5 bytes with the last low
        // nibble as padding: row 0 is five zeros and row 1 is 01 23 45 67 80.
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0x01, 0x23, 0x45, 0x67, (byte) 0x80 }, decoded(png));
    }

    /// 16-bit samples of an Intel byte order TIFF are swapped once inflated, not before.
    @Test
    public void littleEndian16BitDeflateTiff()
    {
        Deflater deflater = new Deflater();
        // Two 16-bit samples in Intel order, 0x0102 and 0x1336; the decoded stream must hold them
        // big-endian, as PDF stores 16-bit samples.
        deflater.setInput(new byte[] { 2, 1, 0x36, 0x13 });
        deflater.finish();
        byte[] zip = new byte[64];
        int length = deflater.deflate(zip);
        PDFTiffImage image = new PDFTiffImage(new MemoryStream(tiff(new int[][] {
            { 256, 3, 1, 2 }, { 257, 3, 1, 1 }, { 258, 3, 1, 16 }, { 259, 3, 1, 8 }, { 262, 3, 1, 1 },
            { 273, 4, 1, 0 }, { 278, 3, 1, 1 }, { 279, 4, 1, length } }, java.util.Arrays.copyOf(zip, length))));
        assertArrayEquals(new byte[] { 1, 2, 0x13, 0x36 }, image.getCosImage().getDecodedStream().toArray());
    }

    /// Refinement scans move negative coefficients away from zero too.
    @Test
    public void progressiveJpegMatchesTheJdk() throws Exception
    {
        BufferedImage gray = new BufferedImage(32, 32, BufferedImage.TYPE_BYTE_GRAY);
        // The gray pattern (i × 37) mod 256 gives the progressive scans detailed rows to refine.
        for (int i = 0; i < 32 * 32; i++)
            gray.getRaster().setSample(i % 32, i / 32, 0, (i * 37) % 256);
        byte[] jpeg = write(gray, "jpeg", null, true, false);
        byte[] expected = rows(ImageIO.read(new java.io.ByteArrayInputStream(jpeg)));
        byte[] actual = decoded(new PDFJpegImage(new MemoryStream(jpeg)));
        // Each sample may differ from the JDK's result by at most 2, which leaves room for
        // rounding in the inverse DCT.
        for (int i = 0; i < expected.length; i++)
            assertTrue("sample " + i, Math.abs((expected[i] & 0xFF) - (actual[i] & 0xFF)) <= 2);
    }

    @Test
    public void interlacedPngNarrowerThanAPass() throws Exception
    {
        // 3 pixels wide: the second pass has no columns, so none of its rows is stored
        BufferedImage gray = halves(BufferedImage.TYPE_BYTE_GRAY, 3, 3, 0, 0xFFFFFF);
        assertArrayEquals(rows(gray), decoded(new PDFPngImage(new MemoryStream(write(gray, "png", null, true, false)))));
    }

    /// A 1-bit Separation image with a soft mask takes its two colours from a two-entry palette.
    @Test
    public void separationImageWithSoftMaskForTheRenderer()
    {
        // A type 2 tint function where tint 0 gives gray 1, white, and tint 1 gives gray 0, black.
        PDFCosDictionary tint = new PDFCosDictionary();
        tint.put(PDFCosNames.getMatchingName("/FunctionType"), new PDFCosNumber(2));
        tint.put(PDFCosNames.getMatchingName("/Domain"), new PDFCosArray(new double[] { 0, 1 }));
        tint.put(PDFCosNames.getMatchingName("/C0"), new PDFCosArray(new double[] { 1 }));
        tint.put(PDFCosNames.getMatchingName("/C1"), new PDFCosArray(new double[] { 0 }));
        tint.put(PDFCosNames.getMatchingName("/N"), new PDFCosNumber(1));
        PDFCosArray separation = new PDFCosArray();
        for (PDFCosObject item : new PDFCosObject[] { PDFCosNames.getMatchingName("/Separation"),
            PDFCosNames.getMatchingName("/Spot"), PDFCosNames.DeviceGray, tint })
            separation.add(item);
        // A 2 × 1 image at 1 bit per sample; the byte 0x40 is binary 01000000, so pixel 0 has tint
        // 0 and pixel 1 has tint 1.
        PDFCosStream image = new RawImage(2, 1, 1, null, "/None", new byte[] { 0x40 }).getCosImage();
        image.put(PDFCosNames.ColorSpace, separation);
        // The soft mask is 8-bit with both bytes 255, so both pixels are fully opaque.
        image.put(PDFCosNames.SMask, new RawImage(2, 1, 8, "/DeviceGray", "/None", new byte[] { -1, -1 }).getCosImage());
        PDFImageDecoderContext context = new PDFImageDecoderContext();
        context.setDecodeForNextGenEngine(true);
        PDFImageStream decoded = (PDFImageStream) PDFImageDecoder.decode(image, true, true, false, context).getImageStream();
        byte[] rgba = decoded.getStrips()[0];
        // The expected RGBA is pixel 0 white and opaque, then pixel 1 black and opaque, with the
        // alpha taken from the soft mask.
        assertArrayEquals(new byte[] { -1, -1, -1, -1, 0, 0, 0, -1 }, rgba);
    }

    @Test
    public void decodeArrayInvertsSamples() throws Exception
    {
        PDFPngImage png = new PDFPngImage(new MemoryStream(write(halves(BufferedImage.TYPE_BYTE_GRAY, 4, 1, 0, 0xFFFFFF),
            "png", null, false, false)));
        // Decode [1 0] maps each 8-bit sample v to 255 − v, so the source samples 0 0 255 255 come
        // back as 255 255 0 0.
        png.getCosImage().put(PDFCosNames.Decode, new PDFCosArray(new double[] { 1, 0 }));
        assertArrayEquals(new byte[] { (byte) 255, (byte) 255, 0, 0 }, decoded(png));
    }

    @Test
    public void imagesOtherThanTheirFormatAreRefused() throws Exception
    {
        // A valid JPEG handed to the PNG reader must raise PngDecodeException, and three arbitrary
        // bytes given as a JPEG must raise IllegalArgumentException.
        byte[] jpeg = write(halves(BufferedImage.TYPE_3BYTE_BGR, 8, 8, 0, 0), "jpeg", null, false, false);
        try
        {
            new PDFPngImage(new MemoryStream(jpeg));
            fail("PNG from JPEG bytes");
        }
        catch (PngDecodeException e)
        {
        }
        try
        {
            new PDFJpegImage(new MemoryStream(new byte[] { 1, 2, 3 }));
            fail("JPEG from garbage");
        }
        catch (IllegalArgumentException e)
        {
        }
        byte[] tiff = write(halves(BufferedImage.TYPE_3BYTE_BGR, 8, 8, 0, 0), "tiff", null, false, false);
        // A TIFF written with one image has one frame, so frame index 1 is out of range and
        // refused, while index 0 loads.
        assertEquals(1, PDFTiffImage.getFrameCount(new MemoryStream(tiff)));
        try
        {
            new PDFTiffImage(new MemoryStream(tiff), 1);
            fail("TIFF frame 1 of 1");
        }
        catch (IllegalArgumentException e)
        {
        }
        assertTrue(new PDFTiffImage(new MemoryStream(tiff), 0).getWidth() == 8);
    }
}
