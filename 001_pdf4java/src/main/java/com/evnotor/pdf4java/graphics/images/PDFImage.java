package com.evnotor.pdf4java.graphics.images;

import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpace;
import com.evnotor.pdf4java.graphics.images.masks.PDFSoftMask;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElement;

/// Base class of the images that can be drawn on a canvas. A subclass reads its source format and
/// fills the image XObject and the fields below.
///
public abstract class PDFImage
{
    /// The image XObject.
    ///
    protected PDFCosStream cosImage;

    protected int width;

    protected int height;

    protected int bitsPerComponent;

    protected PDFColorSpace colorSpace;

    protected PDFImageOrientation orientation = PDFImageOrientation.TOP_LEFT;

    private PDFStructureElement structureElement;

    protected PDFImage()
    {
    }

    /// Gets the width of the stored pixels.
    ///
    public int getWidth()
    {
        return width;
    }

    /// Gets the height of the stored pixels.
    ///
    public int getHeight()
    {
        return height;
    }

    /// Gets the width of the image as shown, after its orientation is applied.
    ///
    public int getLogicalWidth()
    {
        return isTransposed() ? height : width;
    }

    /// Gets the height of the image as shown, after its orientation is applied.
    ///
    public int getLogicalHeight()
    {
        return isTransposed() ? width : height;
    }

    public int getBitsPerComponent()
    {
        return bitsPerComponent;
    }

    public PDFColorSpace getColorSpace()
    {
        return colorSpace;
    }

    public PDFImageOrientation getOrientation()
    {
        return orientation;
    }

    /// Gets the image XObject.
    ///
    public PDFCosStream getCosImage()
    {
        return cosImage;
    }

    public PDFStructureElement getStructureElement()
    {
        return structureElement;
    }

    public void setStructureElement(PDFStructureElement value)
    {
        structureElement = value;
    }

    /// Sets the soft mask of this image (its /SMask); null removes it.
    ///
    public void setMask(PDFSoftMask mask)
    {
        cosImage.put(PDFCosNames.SMask, mask != null ? mask.getMaskObject() : null);
    }

    /// Takes the image XObject and reads its size, bits per component and colour space from it.
    ///
    protected void setCosImage(PDFCosStream image)
    {
        image.put(PDFCosNames.Type, PDFCosNames.XObject);
        image.put(PDFCosNames.Subtype, PDFCosNames.Image);
        cosImage = image;
        width = (int) image.getAsNumber(PDFCosNames.Width, 0);
        height = (int) image.getAsNumber(PDFCosNames.Height, 0);
        bitsPerComponent = (int) image.getAsNumber(PDFCosNames.BitsPerComponent, 1);
        colorSpace = PDFColorSpace.createFromCosColorSpace(image.get(PDFCosNames.ColorSpace));
    }

    /// Orientations 5 to 8 swap rows and columns.
    ///
    private boolean isTransposed()
    {
        return orientation.getValue() >= PDFImageOrientation.LEFT_TOP.getValue();
    }
}
