/*
 * Draws images built by ImageSamples onto pages of a new document, saves each document through
 * save, and checks the result with outside tools: pdfimages -list for the filters or soft masks
 * stored, and a pdftoppm render for the colours on each side of each image. The last test reads
 * the saved file back with PDFFile, decodes every image stream with PDFImageDecoder and samples
 * one pixel in each half. Every test builds its own document, and the tests share only the colour
 * constants.
 */
package com.evnotor.pdf4java.graphics.images;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.content.images.PDFVisualImage;
import com.evnotor.pdf4java.core.PDFFile;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.PDFCanvas;
import com.evnotor.pdf4java.graphics.PDFSize;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.internal.imaging.PDFImageDecoder;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;

import static com.evnotor.pdf4java.document.DocumentTools.run;
import static com.evnotor.pdf4java.document.DocumentTools.temp;
import static com.evnotor.pdf4java.graphics.images.ImageSamples.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/// The jobs of the images area, tried as a user would: images drawn on a page, saved, and
/// checked with pdfimages and pdftoppm; image streams of a saved file decoded back to pixels.
public class ImagesJobsTest
{
    /**
     * Colours are plain 0xRRGGBB with no alpha byte, which is all near compares, since it looks
     * only at the low three bytes of a pixel.
     */
    private static final int RED = 0xFF0000, BLUE = 0x0000FF, GREEN = 0x00FF00, BLACK = 0, WHITE = 0xFFFFFF;

    private static File save(PDFFixedDocument document) throws Exception
    {
        File file = temp(".pdf");
        document.save(file.getPath());
        // Each saved file goes through qpdf --check before pdfimages or pdftoppm read it.
        run("qpdf", "--check", file.getPath());
        return file;
    }

    private static void assertSides(BufferedImage page, int x1, int y1, int rgb1, int x2, int y2, int rgb2)
    {
        // Both points go into one assertion, so a failure does not say which side was wrong.
        assertTrue(near(page, x1, y1, rgb1) && near(page, x2, y2, rgb2));
    }

    private static int count(String list, String word)
    {
        // The limit -1 keeps trailing empty pieces, so a match at the very end still counts; "a
        // jpeg b jpeg" splits into three pieces, giving 2. The word boundaries keep a word from
        // matching inside a longer one such as jpeg2000.
        return list.split("\\b" + word + "\\b", -1).length - 1;
    }

    @Test
    public void jpegsOnAPageOneTurnedByExif() throws Exception
    {
        BufferedImage halves = halves(BufferedImage.TYPE_INT_RGB, 40, 30, RED, BLUE);
        PDFFixedDocument document = new PDFFixedDocument();
        PDFCanvas canvas = document.getPages().add().getCanvas();
        canvas.drawImage(new PDFJpegImage(new MemoryStream(write(halves, "jpeg", null, false, false))), 50, 100, 120, 90);
        // A height of 0 lets the height follow the 40 by 30 aspect ratio, so a width of 120 gives
        // 120 * 30 / 40 = 90.
        PDFSize size = canvas.drawImage(new PDFJpegImage(new MemoryStream(write(halves, "jpeg", null, true, false))), 200, 100, 120, 0);
        assertEquals(90, size.getHeight(), 1e-9);
        // orientation 6: the stored rows run from the right to the left, the left half comes on top
        PDFJpegImage turned = new PDFJpegImage(new MemoryStream(withExifOrientation(write(halves, "jpeg", null, false, false), 6)));
        assertEquals(PDFImageOrientation.RIGHT_TOP, turned.getOrientation());
        // With the turn applied the image is 30 wide and 40 high, so a width of 60 below gives a
        // height of 60 * 40 / 30 = 80.
        assertEquals(30, turned.getLogicalWidth());
        size = canvas.drawImage(turned, 350, 100, 60, 0);
        assertEquals(80, size.getHeight(), 1e-9);
        File file = save(document);

        assertEquals(3, count(run("pdfimages", "-list", file.getPath()), "jpeg"));
        BufferedImage page = render(file);
        // The first image spans x 50 to 170 and y 100 to 190, so x 70 lies in the red half and x
        // 150 in the blue one. The turned image spans y 100 to 180, so y 110 is in its top (red)
        // half and y 170 in its bottom half.
        assertSides(page, 70, 145, RED, 150, 145, BLUE);
        assertSides(page, 220, 145, RED, 300, 145, BLUE);
        assertSides(page, 380, 110, RED, 380, 170, BLUE);
    }

    @Test
    public void pngsWithTransparencyShowWhatLiesUnder() throws Exception
    {
        // Alpha 0 in the left colour makes that half fully transparent; the right half is opaque
        // green.
        BufferedImage rgba = halves(BufferedImage.TYPE_INT_ARGB, 40, 30, 0x0000FF00, 0xFF000000 | GREEN);
        // palette: index 0 opaque blue, index 1 transparent
        IndexColorModel palette = new IndexColorModel(8, 2, new byte[] { 0, 0 }, new byte[] { 0, 0 },
            new byte[] { (byte) 255, 0 }, new byte[] { (byte) 255, 0 });
        BufferedImage indexed = new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_INDEXED, palette);
        for (int y = 0; y < 30; y++)
            for (int x = 0; x < 40; x++)
                indexed.getRaster().setSample(x, y, 0, x < 20 ? 1 : 0);
        PDFFixedDocument document = new PDFFixedDocument();
        PDFCanvas canvas = document.getPages().add().getCanvas();
        // The red rectangle spans x 40 to 460 and y 280 to 450, covering both images, so the
        // transparent parts must show red.
        canvas.drawRectangle(new PDFBrush(new PDFRgbColor(255, 0, 0)), 40, 280, 420, 170);
        canvas.drawImage(new PDFPngImage(new MemoryStream(write(rgba, "png", null, false, false))), 50, 300, 200, 150);
        canvas.drawImage(new PDFPngImage(new MemoryStream(write(indexed, "png", null, false, false))), 260, 300, 160, 120);
        File file = save(document);

        // Each PNG, the RGBA one and the one with a transparent palette entry, must get its own
        // soft mask.
        assertEquals(2, count(run("pdfimages", "-list", file.getPath()), "smask"));
        BufferedImage page = render(file);
        assertSides(page, 100, 350, RED, 200, 350, GREEN);
        assertSides(page, 290, 350, RED, 390, 350, BLUE);
    }

    @Test
    public void tiffFramesOnAPage() throws Exception
    {
        // A 1-bit image, black on the left, for the CCITT Group 4 TIFF.
        BufferedImage fax = halves(BufferedImage.TYPE_BYTE_BINARY, 200, 80, BLACK, WHITE);
        BufferedImage color = halves(BufferedImage.TYPE_INT_RGB, 40, 30, RED, BLUE);
        PDFFixedDocument document = new PDFFixedDocument();
        PDFCanvas canvas = document.getPages().add().getCanvas();
        canvas.drawImage(new PDFTiffImage(new MemoryStream(write(fax, "tiff", "CCITT T.6", false, false))), 50, 480, 200, 80);
        canvas.drawImage(new PDFTiffImage(new MemoryStream(write(color, "tiff", "LZW", false, false))), 300, 480, 120, 90);
        File file = save(document);

        String list = run("pdfimages", "-list", file.getPath());
        // One image is listed with CCITT encoding and one with RGB colour.
        assertEquals(1, count(list, "ccitt"));
        assertEquals(1, count(list, "rgb"));
        BufferedImage page = render(file);
        assertSides(page, 100, 520, BLACK, 200, 520, WHITE);
        assertSides(page, 320, 520, RED, 400, 520, BLUE);
    }

    @Test
    public void imageStreamsOfASavedFileDecodeToPixels() throws Exception
    {
        BufferedImage gray = halves(BufferedImage.TYPE_3BYTE_BGR, 40, 30, BLACK, WHITE);
        BufferedImage bilevel = halves(BufferedImage.TYPE_BYTE_BINARY, 40, 30, BLACK, WHITE);
        // rows returns the raster's own array, and bilevel is written again as a TIFF below, so
        // inverting without the clone would invert that TIFF too. Inverting turns the white-is-1
        // rows of ImageIO into the black-is-1 rows jbig2 expects; 40 pixels fill exactly 5 bytes
        // per row, so no padding bits get flipped.
        byte[] black1 = rows(bilevel).clone();
        for (int i = 0; i < black1.length; i++)
            black1[i] = (byte) ~black1[i];
        PDFFixedDocument document = new PDFFixedDocument();
        PDFCanvas canvas = document.getPages().add().getCanvas();
        PDFImage[] images = {
            new PDFPngImage(new MemoryStream(write(gray, "png", null, false, false))),
            new PDFJpegImage(new MemoryStream(write(gray, "jpeg", null, false, false))),
            new PDFTiffImage(new MemoryStream(write(bilevel, "tiff", "CCITT T.6", false, false))),
            new RawImage(40, 30, 1, "/DeviceGray", "/JBIG2Decode", jbig2(40, 30, black1)),
            new RawImage(40, 30, 8, null, "/JPXDecode", write(gray, "jpeg2000", null, false, false)) };
        for (int i = 0; i < images.length; i++)
            canvas.drawImage(images[i], 50 + 60 * i, 100, 40, 30);
        File file = save(document);

        PDFFile saved = new PDFFile(new MemoryStream(java.nio.file.Files.readAllBytes(file.toPath())));
        String filters = "";
        for (int i = 1; i < saved.getCosObjectCount(); i++)
        {
            PDFCosObject object = saved.getCosObjectByNumber(i, false);
            // The "" default makes streams without a Subtype count as non-images and be skipped.
            if (!(object instanceof PDFCosStream) || !((PDFCosStream) object).getAsString(PDFCosNames.Subtype, "").equals("/Image"))
                continue;
            PDFVisualImage image = PDFImageDecoder.decode((PDFCosStream) object);
            filters += image.getCosImage().getAsString(PDFCosNames.Filter, "") + " ";
            // x 5 lies in the black half and x 35 in the white half; the margins 60 and 200 leave
            // room for JPEG loss. The message shows the filters read so far, so a failure names
            // the stream.
            assertTrue(filters, sample(image, 5, 15) < 60 && sample(image, 35, 15) > 200);
        }
        // All five filters must appear, so an image stored with an unexpected filter fails here.
        for (String filter : new String[] { "/FlateDecode", "/DCTDecode", "/CCITTFaxDecode", "/JBIG2Decode", "/JPXDecode" })
            assertTrue(filters, filters.contains(filter));
    }

    /// The first sample of a decoded pixel, as 0..255.
    static int sample(PDFVisualImage image, int x, int y)
    {
        byte[] data = image.getImageStream().toArray();
        int bpc = image.getBitsPerComponent();
        int components = image.getColorSpace().getColorComponentCount();
        // One-bit rows are packed with the most significant bit first and padded to whole bytes.
        // For x 35, y 15 and width 40 the row is 5 bytes, so the byte is 15 * 5 + 4 = 79 and the
        // bit is 7 - 3 = 4; a set bit gives 255.
        if (bpc == 1)
            return (data[y * ((image.getWidth() + 7) / 8) + x / 8] >> (7 - x % 8) & 1) * 255;
        // Any other bit depth is read as one byte per component; for x 35, y 15, width 40 and 3
        // components the index is (600 + 35) * 3 = 1905.
        return data[(y * image.getWidth() + x) * components] & 0xFF;
    }
}
