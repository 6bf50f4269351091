/*
 * Holds eight independent resampling settings: one downscaling and one upscaling
 * PDFRendererImageScalingMode for each of four image kinds (opaque, transparent, indexed and
 * black-and-white). Each getter returns the value its matching setter last stored, or the field's
 * initial value. No setter checks its argument, so null is stored as given. PDFRendererSettings
 * keeps this object by reference, so changes made here after setImageOptions show through its
 * getImageOptions.
 */
package com.evnotor.pdf4java.render;

/// The resampling used for each kind of image, when it is drawn smaller (downscaling) or bigger
/// (upscaling) than its pixel size: bilinear and nearest neighbour (pixels stay sharp) at first.
public class PDFRendererImageOptions
{
    /**
     * Every kind starts with the same pair, so setting one kind leaves the other three at these
     * values.
     */
    private PDFRendererImageScalingMode opaqueImageDownscalingMode = PDFRendererImageScalingMode.Bilinear;
    /**
     * NearestNeighbour enlarges by repeating each source pixel, which keeps hard edges.
     */
    private PDFRendererImageScalingMode opaqueImageUpscalingMode = PDFRendererImageScalingMode.NearestNeighbour;
    private PDFRendererImageScalingMode transparentImageDownscalingMode = PDFRendererImageScalingMode.Bilinear;
    private PDFRendererImageScalingMode transparentImageUpscalingMode = PDFRendererImageScalingMode.NearestNeighbour;
    private PDFRendererImageScalingMode indexedImageDownscalingMode = PDFRendererImageScalingMode.Bilinear;
    private PDFRendererImageScalingMode indexedImageUpscalingMode = PDFRendererImageScalingMode.NearestNeighbour;
    private PDFRendererImageScalingMode blackWhiteImageDownscalingMode = PDFRendererImageScalingMode.Bilinear;
    private PDFRendererImageScalingMode blackWhiteImageUpscalingMode = PDFRendererImageScalingMode.NearestNeighbour;

    public PDFRendererImageScalingMode getOpaqueImageDownscalingMode()
    {
        return opaqueImageDownscalingMode;
    }

    /**
     * Changes only the opaque downscaling field; the upscaling mode and the other kinds keep their
     * values.
     */
    public void setOpaqueImageDownscalingMode(PDFRendererImageScalingMode value)
    {
        opaqueImageDownscalingMode = value;
    }

    public PDFRendererImageScalingMode getOpaqueImageUpscalingMode()
    {
        return opaqueImageUpscalingMode;
    }

    public void setOpaqueImageUpscalingMode(PDFRendererImageScalingMode value)
    {
        opaqueImageUpscalingMode = value;
    }

    public PDFRendererImageScalingMode getTransparentImageDownscalingMode()
    {
        return transparentImageDownscalingMode;
    }

    public void setTransparentImageDownscalingMode(PDFRendererImageScalingMode value)
    {
        transparentImageDownscalingMode = value;
    }

    public PDFRendererImageScalingMode getTransparentImageUpscalingMode()
    {
        return transparentImageUpscalingMode;
    }

    public void setTransparentImageUpscalingMode(PDFRendererImageScalingMode value)
    {
        transparentImageUpscalingMode = value;
    }

    public PDFRendererImageScalingMode getIndexedImageDownscalingMode()
    {
        return indexedImageDownscalingMode;
    }

    public void setIndexedImageDownscalingMode(PDFRendererImageScalingMode value)
    {
        indexedImageDownscalingMode = value;
    }

    public PDFRendererImageScalingMode getIndexedImageUpscalingMode()
    {
        return indexedImageUpscalingMode;
    }

    /**
     * Bicubic, the third mode of the enum, is never a default here; it appears only when a caller
     * sets it.
     */
    public void setIndexedImageUpscalingMode(PDFRendererImageScalingMode value)
    {
        indexedImageUpscalingMode = value;
    }

    public PDFRendererImageScalingMode getBlackWhiteImageDownscalingMode()
    {
        return blackWhiteImageDownscalingMode;
    }

    public void setBlackWhiteImageDownscalingMode(PDFRendererImageScalingMode value)
    {
        blackWhiteImageDownscalingMode = value;
    }

    public PDFRendererImageScalingMode getBlackWhiteImageUpscalingMode()
    {
        return blackWhiteImageUpscalingMode;
    }

    public void setBlackWhiteImageUpscalingMode(PDFRendererImageScalingMode value)
    {
        blackWhiteImageUpscalingMode = value;
    }
}
