package com.evnotor.pdf4java.internal.imaging.tiff;

import com.evnotor.pdf4java.core.io.Stream;

import java.util.ArrayList;

/// Reads the header and the chain of image file directories of a TIFF file, one TiffImage per
/// directory.
///
public class TiffReader
{
    private ArrayList<TiffImage> images = new ArrayList<TiffImage>();

    /// Reads the TIFF data that starts at startPosition; offsets in it are relative to that position.
    ///
    /// @param loadImageData Whether the strips or tiles of each frame are read too.
    /// @param onDemand Whether the frames write their pixel data only when the document is saved.
    public void read(Stream stream, long startPosition, boolean loadImageData, boolean onDemand)
    {
        throw new UnsupportedOperationException("gap: images");
    }

    /// Gets the frames read.
    ///
    public ArrayList<TiffImage> getImages()
    {
        return images;
    }
}
