package com.evnotor.pdf4java.internal.imaging;

/// Options that tell PDFImageDecoder which pixel layout its caller (the renderer) wants.
///
public class PDFImageDecoderContext
{
    private boolean decodeForRendering;

    private boolean decodeForNextGenEngine;

    private boolean decodeForNextGenNativeEngine;

    private boolean decodeToBgra;

    private boolean alignStrideTo4Bytes;

    private boolean force32BitImages;

    /// Gets whether DCT images in RGB or CMYK are decoded straight to RGB for rendering.
    ///
    public boolean getDecodeForRendering()
    {
        return decodeForRendering;
    }

    public void setDecodeForRendering(boolean value)
    {
        decodeForRendering = value;
    }

    /// Gets whether images are converted to the layouts of the compositing renderer.
    ///
    public boolean getDecodeForNextGenEngine()
    {
        return decodeForNextGenEngine;
    }

    public void setDecodeForNextGenEngine(boolean value)
    {
        decodeForNextGenEngine = value;
    }

    public boolean getDecodeForNextGenNativeEngine()
    {
        return decodeForNextGenNativeEngine;
    }

    public void setDecodeForNextGenNativeEngine(boolean value)
    {
        decodeForNextGenNativeEngine = value;
    }

    /// Gets whether colour pixels are written in BGRA order.
    ///
    public boolean getDecodeToBgra()
    {
        return decodeToBgra;
    }

    public void setDecodeToBgra(boolean value)
    {
        decodeToBgra = value;
    }

    /// Gets whether each pixel row is padded to a multiple of 4 bytes.
    ///
    public boolean getAlignStrideTo4Bytes()
    {
        return alignStrideTo4Bytes;
    }

    public void setAlignStrideTo4Bytes(boolean value)
    {
        alignStrideTo4Bytes = value;
    }

    /// Gets whether images are widened to 32 bits per pixel.
    ///
    public boolean getForce32BitImages()
    {
        return force32BitImages;
    }

    public void setForce32BitImages(boolean value)
    {
        force32BitImages = value;
    }
}
