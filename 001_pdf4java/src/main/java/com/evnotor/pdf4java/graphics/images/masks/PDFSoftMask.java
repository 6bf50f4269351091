package com.evnotor.pdf4java.graphics.images.masks;

import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.graphics.images.PDFImage;

/// A soft mask: an 8-bit single-component image whose samples are the opacity of another image.
///
public class PDFSoftMask
{
    private PDFImage image;

    public PDFSoftMask(PDFImage image)
    {
        this.image = image;
    }

    /// Gets the mask image XObject.
    ///
    public PDFCosObject getMaskObject()
    {
        return image.getCosImage();
    }
}
