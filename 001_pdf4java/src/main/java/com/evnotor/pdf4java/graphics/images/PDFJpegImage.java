/*
 * The constructor reads the whole stream and lets JpegDecoder read its headers for size, component
 * count, Adobe flag and orientation. It then builds an image XObject whose stream is the unchanged
 * JPEG bytes under /DCTDecode. setCosImage reads the size and colour space back from that
 * dictionary.
 */
package com.evnotor.pdf4java.graphics.images;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.graphics.images.jpeg.JpegDecoder;

/// A JPEG image. Its bytes are kept as they are and go into the image XObject with /DCTDecode.
///
public class PDFJpegImage extends PDFImage
{
    /// Reads a JPEG image from the stream.
    ///
    public PDFJpegImage(Stream stream)
    {
        byte[] data = stream.readToEnd();
        JpegDecoder decoder = new JpegDecoder(new MemoryStream(data));
        // A stream whose headers fail to read, or whose width or height is zero or negative, is
        // rejected before any dictionary is built.
        if (!decoder.readHeaders() || decoder.getWidth() <= 0 || decoder.getHeight() <= 0)
        {
            throw new IllegalArgumentException("The stream holds no JPEG image.");
        }
        PDFCosStream image = new PDFCosStream();
        image.put(PDFCosNames.Width, new PDFCosNumber(decoder.getWidth()));
        image.put(PDFCosNames.Height, new PDFCosNumber(decoder.getHeight()));
        image.put(PDFCosNames.BitsPerComponent, new PDFCosNumber(8));
        int components = decoder.getNumComponents();
        // One component gives DeviceGray, four give DeviceCMYK, and any other count, three
        // included, gives DeviceRGB.
        image.put(PDFCosNames.ColorSpace, components == 1 ? PDFCosNames.DeviceGray
                : components == 4 ? PDFCosNames.DeviceCMYK : PDFCosNames.DeviceRGB);
        if (components == 4 && decoder.isAdobe())
        {
            // Adobe CMYK JPEGs store inverted samples
            image.put(PDFCosNames.Decode, new PDFCosArray(new double[] { 1, 0, 1, 0, 1, 0, 1, 0 }));
        }
        image.put(PDFCosNames.Filter, PDFCosNames.getMatchingName("/DCTDecode"));
        image.setStream(data);
        // setCosImage must come after the dictionary is filled, because it reads Width, Height,
        // BitsPerComponent and ColorSpace back from it.
        setCosImage(image);
        if (decoder.getOrientation() >= 1 && decoder.getOrientation() <= 8)
        {
            // EXIF values 1 to 8 map to the enum by declaration order, so 6 becomes values()[5],
            // RIGHT_TOP; any other value keeps TOP_LEFT.
            orientation = PDFImageOrientation.values()[decoder.getOrientation() - 1];
        }
    }
}
