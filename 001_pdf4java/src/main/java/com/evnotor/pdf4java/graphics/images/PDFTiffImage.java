package com.evnotor.pdf4java.graphics.images;

import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.internal.imaging.tiff.IfdEntry;
import com.evnotor.pdf4java.internal.imaging.tiff.TiffImage;
import com.evnotor.pdf4java.internal.imaging.tiff.TiffReader;
import com.evnotor.pdf4java.internal.imaging.tiff.TiffTag;

import java.util.ArrayList;

/// One frame of a TIFF image. CCITT fax and 1-bit frames go into the image XObject as Group 4
/// fax data, the others with /FlateDecode; a palette becomes an /Indexed colour space, an
/// alpha channel an /SMask.
///
public class PDFTiffImage extends PDFImage
{
    /// Reads the first frame of a TIFF image from the stream.
    ///
    public PDFTiffImage(Stream stream)
    {
        this(stream, 0);
    }

    /// Reads the frame frameIndex (from 0) of a TIFF image from the stream.
    ///
    public PDFTiffImage(Stream stream, int frameIndex)
    {
        ArrayList<TiffImage> frames = read(stream, true);
        if (frameIndex < 0 || frameIndex >= frames.size())
        {
            throw new IllegalArgumentException("The TIFF image has no frame " + frameIndex + ".");
        }
        TiffImage frame = frames.get(frameIndex);
        setCosImage(frame.createPdfStream(true));
        IfdEntry entry = frame.getTags().get(TiffTag.ORIENTATION);
        if (entry != null && entry.getValue() >= 1 && entry.getValue() <= 8)
        {
            orientation = PDFImageOrientation.values()[(int) entry.getValue() - 1];
        }
    }

    /// Gets the number of frames of the TIFF image in the stream, read from its position.
    ///
    public static int getFrameCount(Stream stream)
    {
        return read(stream, false).size();
    }

    private static ArrayList<TiffImage> read(Stream stream, boolean loadImageData)
    {
        long start = stream.getPosition();
        TiffReader reader = new TiffReader();
        reader.read(stream, start, loadImageData, false);
        stream.setPosition(start);
        return reader.getImages();
    }
}
