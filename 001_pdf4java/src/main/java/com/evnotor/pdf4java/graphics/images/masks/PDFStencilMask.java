package com.evnotor.pdf4java.graphics.images.masks;

import com.evnotor.pdf4java.core.cos.PDFCosBoolean;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.graphics.images.PDFImage;

/// A stencil mask: a 1-bit image XObject with /ImageMask true, painted with a brush.
///
public class PDFStencilMask
{
    /// The mask image XObject.
    ///
    protected PDFCosStream maskObject;

    /// Creates a stencil mask from a 1-bit image: its black (0) pixels are painted.
    ///
    public PDFStencilMask(PDFImage image)
    {
        PDFCosStream source = image.getCosImage();
        if (image.getBitsPerComponent() != 1 || source.getAsCosArray(PDFCosNames.ColorSpace, null) != null)
        {
            throw new IllegalArgumentException("A stencil mask is made from a 1-bit gray image.");
        }
        maskObject = new PDFCosStream();
        maskObject.put(PDFCosNames.Type, PDFCosNames.XObject);
        maskObject.put(PDFCosNames.Subtype, PDFCosNames.Image);
        maskObject.put(PDFCosNames.Width, source.get(PDFCosNames.Width));
        maskObject.put(PDFCosNames.Height, source.get(PDFCosNames.Height));
        maskObject.put(PDFCosNames.ImageMask, new PDFCosBoolean(true));
        maskObject.put(PDFCosNames.Filter, source.get(PDFCosNames.Filter));
        maskObject.put(PDFCosNames.DecodeParms, source.get(PDFCosNames.DecodeParms));
        maskObject.setInternalStream(source.getInternalStream().clone());
    }

    /// Gets the mask image XObject.
    ///
    public PDFCosObject getMaskObject()
    {
        return maskObject;
    }
}
