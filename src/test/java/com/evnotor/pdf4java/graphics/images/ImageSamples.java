package com.evnotor.pdf4java.graphics.images;

import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.filters.internal.CcittEncoder;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.evnotor.pdf4java.document.DocumentTools.run;
import static com.evnotor.pdf4java.document.DocumentTools.temp;

/// Makes the image files the image tests read, and runs the Debian tools that check the output.
public final class ImageSamples
{
    private ImageSamples()
    {
    }

    /// An image whose left half (x < w / 2) has one colour and right half another.
    static BufferedImage halves(int type, int w, int h, int left, int right)
    {
        BufferedImage image = new BufferedImage(w, h, type);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                image.setRGB(x, y, x < w / 2 ? left : right);
        return image;
    }

    /// Writes the image with ImageIO; compression may be null, progressive turns on the JPEG
    /// progressive mode or PNG interlacing; littleEndian writes a TIFF in Intel byte order.
    static byte[] write(BufferedImage image, String format, String compression, boolean progressive, boolean littleEndian) throws IOException
    {
        ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (compression != null)
        {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionType(compression);
        }
        if (progressive)
            param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
        if (param instanceof J2KImageWriteParam)
            ((J2KImageWriteParam) param).setLossless(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out))
        {
            if (littleEndian)
                ios.setByteOrder(ByteOrder.LITTLE_ENDIAN);
            writer.setOutput(ios);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        return out.toByteArray();
    }

    /// Inserts an EXIF APP1 segment with the Orientation tag after the JPEG's SOI marker.
    static byte[] withExifOrientation(byte[] jpeg, int orientation)
    {
        ByteBuffer app1 = ByteBuffer.allocate(2 + 2 + 6 + 8 + 2 + 12 + 4);
        app1.putShort((short) 0xFFE1).putShort((short) (app1.capacity() - 2)).put("Exif\0\0".getBytes(StandardCharsets.US_ASCII));
        app1.put((byte) 'M').put((byte) 'M').putShort((short) 42).putInt(8);
        app1.putShort((short) 1).putShort((short) 274).putShort((short) 3).putInt(1).putShort((short) orientation).putShort((short) 0);
        app1.putInt(0);
        ByteBuffer result = ByteBuffer.allocate(jpeg.length + app1.capacity());
        result.put(jpeg, 0, 2).put(app1.array()).put(jpeg, 2, jpeg.length - 2);
        return result.array();
    }

    /// A one-strip little-endian TIFF: entries {tag, type, count, value or offset into data}.
    static byte[] tiff(int[][] entries, byte[] data)
    {
        ByteBuffer b = ByteBuffer.allocate(10 + 12 * entries.length + 4 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        int dataOffset = 10 + 12 * entries.length + 4;
        b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) entries.length);
        for (int[] e : entries)
        {
            b.putShort((short) e[0]).putShort((short) e[1]).putInt(e[2]);
            // values held in the entry are little-endian in its 4 bytes
            boolean offset = e[2] * (e[1] == 3 ? 2 : 4) > 4 || e[0] == 273;
            b.putInt(offset ? dataOffset + e[3] : e[3]);
        }
        b.putInt(0).put(data);
        return b.array();
    }

    /// An embedded JBIG2 stream: page information and one immediate generic region coded with
    /// MMR, from packed rows whose 1 bits are black.
    static byte[] jbig2(int w, int h, byte[] rows)
    {
        byte[] mmr = new CcittEncoder(w, h, new MemoryStream(rows), true).encode().toArray();
        ByteBuffer b = ByteBuffer.allocate(11 + 19 + 11 + 18 + mmr.length);
        b.putInt(0).put((byte) 48).put((byte) 0).put((byte) 1).putInt(19);
        b.putInt(w).putInt(h).putInt(0).putInt(0).put((byte) 0).putShort((short) 0);
        b.putInt(1).put((byte) 38).put((byte) 0).put((byte) 1).putInt(18 + mmr.length);
        b.putInt(w).putInt(h).putInt(0).putInt(0).put((byte) 0).put((byte) 1).put(mmr);
        return b.array();
    }

    /// The packed rows of a 1-bit image, 1 bits for white as ImageIO stores them.
    static byte[] rows(BufferedImage bilevel)
    {
        return ((DataBufferByte) bilevel.getRaster().getDataBuffer()).getData();
    }

    /// An image whose XObject the test builds: a filter the library only decodes.
    static final class RawImage extends PDFImage
    {
        RawImage(int w, int h, int bpc, String colorSpace, String filter, byte[] data)
        {
            PDFCosStream image = new PDFCosStream();
            image.put(PDFCosNames.Width, new PDFCosNumber(w));
            image.put(PDFCosNames.Height, new PDFCosNumber(h));
            image.put(PDFCosNames.BitsPerComponent, new PDFCosNumber(bpc));
            if (colorSpace != null)
                image.put(PDFCosNames.ColorSpace, PDFCosNames.getMatchingName(colorSpace));
            image.put(PDFCosNames.Filter, PDFCosNames.getMatchingName(filter));
            image.setStream(data);
            setCosImage(image);
        }
    }

    /// Renders page 1 at 72 dpi: a point of the page is a pixel.
    public static BufferedImage render(File pdf) throws IOException, InterruptedException
    {
        File prefix = temp("");
        run("pdftoppm", "-r", "72", "-png", "-singlefile", pdf.getPath(), prefix.getPath());
        File png = new File(prefix.getPath() + ".png");
        BufferedImage page = ImageIO.read(png);
        png.delete();
        return page;
    }

    /// Whether the pixel's colour is within 40 of rgb in each channel.
    public static boolean near(BufferedImage image, int x, int y, int rgb)
    {
        int p = image.getRGB(x, y);
        for (int shift = 0; shift <= 16; shift += 8)
            if (Math.abs((p >> shift & 0xFF) - (rgb >> shift & 0xFF)) > 40)
                return false;
        return true;
    }
}
