/*
 * The constructor walks the PNG chunks, keeps the IHDR fields, palette and tRNS bytes, and joins
 * the IDAT data. Plain images keep that compressed data unchanged, with PNG predictor parameters
 * in /DecodeParms. Images with an alpha channel, palette transparency or interlacing are instead
 * inflated, freed of prediction and re-encoded, with their alpha moved into a separate /SMask
 * image. A gray or RGB tRNS becomes a /Mask colour key, and setCosImage runs last on the finished
 * dictionary.
 */
package com.evnotor.pdf4java.graphics.images;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.filters.PDFFilter;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.core.io.internal.PDFStream;
import com.evnotor.pdf4java.graphics.colors.PDFIndexedColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColorSpace;
import com.evnotor.pdf4java.graphics.images.exceptions.PngDecodeException;

/// A PNG image. Its pixels go into the image XObject with /FlateDecode, an alpha channel into an
/// /SMask, a palette into an /Indexed colour space.
///
public class PDFPngImage extends PDFImage
{
    /**
     * Samples per pixel by PNG colour type: gray 1, RGB 3, palette 1, gray with alpha 2, RGBA 4;
     * types 1 and 5 give 0 and are rejected below.
     */
    private static final int[] COLORS_BY_TYPE = { 1, 0, 3, 1, 2, 0, 4 };

    /// Reads a PNG image from the stream.
    ///
    public PDFPngImage(Stream stream)
    {
        byte[] data = stream.readToEnd();
        // The first 8 bytes are compared, as two big-endian ints, with the PNG signature.
        if (data.length < 8 || readInt(data, 0) != 0x89504E47 || readInt(data, 4) != 0x0D0A1A0A)
        {
            throw new PngDecodeException("The stream holds no PNG image.");
        }
        int w = 0, h = 0, bpc = 8, colorType = 0, interlace = 0;
        byte[] palette = null;
        byte[] transparency = null;
        MemoryStream idat = new MemoryStream();
        // Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC; the loop ends
        // when fewer than 8 bytes are left for a header.
        for (int pos = 8; pos + 8 <= data.length; )
        {
            int length = readInt(data, pos);
            int type = readInt(data, pos + 4);
            int start = pos + 8;
            // A length above 2^31-1 reads as negative and is rejected with the truncated case.
            if (length < 0 || start + length > data.length)
            {
                throw new PngDecodeException("Truncated PNG chunk.");
            }
            if (type == 0x49484452) // IHDR
            {
                // IHDR holds width at offset 0, height at 4, bit depth at 8, colour type at 9 and
                // interlace method at 12.
                w = readInt(data, start);
                h = readInt(data, start + 4);
                bpc = data[start + 8];
                colorType = data[start + 9];
                interlace = data[start + 12];
            }
            else if (type == 0x504C5445) // PLTE
            {
                palette = java.util.Arrays.copyOfRange(data, start, start + length);
            }
            else if (type == 0x74524E53) // tRNS
            {
                transparency = java.util.Arrays.copyOfRange(data, start, start + length);
            }
            else if (type == 0x49444154) // IDAT
            {
                // The IDAT chunks are joined in file order, because together they form one zlib
                // stream.
                idat.write(data, start, length);
            }
            // The 4 extra bytes skip the CRC.
            pos = start + length + 4;
        }
        int colors = colorType >= 0 && colorType < COLORS_BY_TYPE.length ? COLORS_BY_TYPE[colorType] : 0;
        if (w <= 0 || h <= 0 || colors == 0 || (colorType == 3 && palette == null))
        {
            throw new PngDecodeException("Invalid PNG header.");
        }
        boolean alpha = colorType == 4 || colorType == 6;
        // For RGBA, colors is 4 and colorComponents is 3.
        int colorComponents = alpha ? colors - 1 : colors;

        PDFCosStream image = new PDFCosStream();
        image.put(PDFCosNames.Width, new PDFCosNumber(w));
        image.put(PDFCosNames.Height, new PDFCosNumber(h));
        image.put(PDFCosNames.BitsPerComponent, new PDFCosNumber(bpc));
        image.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);
        if (colorType == 3)
        {
            image.put(PDFCosNames.ColorSpace, new PDFIndexedColorSpace(new PDFRgbColorSpace(), palette).getCosColorSpace());
        }
        else
        {
            image.put(PDFCosNames.ColorSpace, colorComponents == 1 ? PDFCosNames.DeviceGray : PDFCosNames.DeviceRGB);
        }

        PDFCosDictionary parms = new PDFCosDictionary();
        // Predictor 15 means each row starts with its own PNG filter byte; Colors,
        // BitsPerComponent and Columns give the row size, e.g. 100 RGB pixels of 8 bits are 300
        // bytes.
        parms.put(PDFCosNames.Predictor, new PDFCosNumber(15));
        parms.put(PDFCosNames.Colors, new PDFCosNumber(colors));
        parms.put(PDFCosNames.BitsPerComponent, new PDFCosNumber(bpc));
        parms.put(PDFCosNames.Columns, new PDFCosNumber(w));
        boolean paletteAlpha = colorType == 3 && transparency != null;
        if (!alpha && !paletteAlpha && interlace == 0)
        {
            // the PNG data is a valid Flate stream with PNG predictors: it is kept as it is
            image.put(PDFCosNames.DecodeParms, parms);
            image.setStream(idat.toArray());
        }
        else
        {
            idat.setPosition(0);
            PDFBlockStream inflated = PDFFilter.flateDecode(idat);
            // The bytes per pixel round up, so 16-bit RGBA gives (16*4+7)/8 = 8, and 2-bit palette
            // gives 1.
            PDFStream pixels = interlace != 0
                ? PDFFilter.deinterlaceAndRemovePngPrediction(inflated, w, h, bpc, (bpc * colors + 7) / 8, new PDFBlockStream())
                : PDFFilter.removePrediction(inflated, parms);
            pixels.setPosition(0);
            if (alpha)
            {
                // sampleBytes is 1 for 8-bit and 2 for 16-bit samples; after the split, pixels
                // holds the colour samples only.
                image.put(PDFCosNames.SMask, createSoftMask(w, h, bpc, splitAlpha(pixels, w * h, colorComponents, bpc / 8)));
            }
            else if (paletteAlpha)
            {
                // The palette mask always has 8-bit samples, whatever the bit depth of the
                // indices.
                image.put(PDFCosNames.SMask, createSoftMask(w, h, 8, paletteAlpha(pixels, w, h, bpc, transparency)));
            }
            // Rewinding is needed because splitAlpha or paletteAlpha left the position at the end
            // of the stream.
            pixels.setPosition(0);
            image.setInternalStream(PDFFilter.flateEncode(pixels));
        }
        // A gray tRNS has 2 bytes and an RGB one has 6; each sample value is written twice, as the
        // low and high end of its range in the mask array.
        if (transparency != null && (colorType == 0 || colorType == 2) && transparency.length >= 2 * colors)
        {
            // a colour key: one 16-bit sample value a component
            PDFCosArray key = new PDFCosArray();
            for (int i = 0; i < colors; i++)
            {
                int v = ((transparency[2 * i] & 0xFF) << 8) | (transparency[2 * i + 1] & 0xFF);
                key.add(new PDFCosNumber(v));
                key.add(new PDFCosNumber(v));
            }
            image.put(PDFCosNames.Mask, key);
        }
        setCosImage(image);
    }

    private static int readInt(byte[] data, int pos)
    {
        // The 4 bytes are combined big-endian.
        return ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
    }

    /// Moves the last sample of each pixel out of pixels, which then keeps the colour samples only.
    private static MemoryStream splitAlpha(PDFStream pixels, int count, int colorComponents, int sampleBytes)
    {
        int colorBytes = colorComponents * sampleBytes;
        byte[] pixel = new byte[colorBytes + sampleBytes];
        MemoryStream color = new MemoryStream(count * colorBytes);
        MemoryStream alpha = new MemoryStream(count * sampleBytes);
        // The loop reads whole pixels and stops early on a short read, so a truncated stream gives
        // fewer than count pixels.
        for (int i = 0; i < count && pixels.read(pixel, 0, pixel.length) == pixel.length; i++)
        {
            color.write(pixel, 0, colorBytes);
            alpha.write(pixel, colorBytes, sampleBytes);
        }
        // pixels is emptied and refilled with the colour bytes, which leaves its position at the
        // end.
        pixels.setLength(0);
        color.setPosition(0);
        pixels.write(color.getBuffer(), 0, (int) color.getLength());
        return alpha;
    }

    /// Gets the alpha of each pixel of a palette image from the tRNS entries of its indices.
    private static MemoryStream paletteAlpha(PDFStream pixels, int w, int h, int bpc, byte[] transparency)
    {
        // Rows are byte-aligned, e.g. 10 pixels of 2 bits give 3 bytes.
        byte[] row = new byte[(w * bpc + 7) / 8];
        MemoryStream alpha = new MemoryStream(w * h);
        int mask = (1 << bpc) - 1;
        for (int y = 0; y < h && pixels.read(row, 0, row.length) == row.length; y++)
        {
            for (int x = 0; x < w; x++)
            {
                int bit = x * bpc;
                // Indices are packed high bits first: with bpc 2 and x 5, bit is 10, the byte is
                // row[1], the shift is 8-2-2 = 4, and the mask is 3.
                int index = ((row[bit >> 3] & 0xFF) >> (8 - bpc - (bit & 7))) & mask;
                // An index beyond the tRNS entries is fully opaque.
                alpha.writeByte(index < transparency.length ? transparency[index] : (byte) 0xFF);
            }
        }
        return alpha;
    }

    private static PDFCosStream createSoftMask(int w, int h, int bpc, MemoryStream alpha)
    {
        PDFCosStream mask = new PDFCosStream();
        mask.put(PDFCosNames.Type, PDFCosNames.XObject);
        mask.put(PDFCosNames.Subtype, PDFCosNames.Image);
        mask.put(PDFCosNames.Width, new PDFCosNumber(w));
        mask.put(PDFCosNames.Height, new PDFCosNumber(h));
        mask.put(PDFCosNames.BitsPerComponent, new PDFCosNumber(bpc));
        mask.put(PDFCosNames.ColorSpace, PDFCosNames.DeviceGray);
        mask.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);
        mask.setInternalStream(PDFFilter.flateEncode(alpha));
        return mask;
    }
}
