package com.evnotor.pdf4java.graphics.images.masks;

import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;

/// A stencil mask: a 1-bit image XObject with /ImageMask true, painted with a brush.
///
public class PDFStencilMask
{
    /// The mask image XObject.
    ///
    protected PDFCosStream maskObject;

    /// Gets the mask image XObject.
    ///
    public PDFCosObject getMaskObject()
    {
        return maskObject;
    }
}
