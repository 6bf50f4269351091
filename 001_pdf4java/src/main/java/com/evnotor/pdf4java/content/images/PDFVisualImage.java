package com.evnotor.pdf4java.content.images;

import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.io.internal.PDFStream;
import com.evnotor.pdf4java.graphics.PDFPoint;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;

/// An image of a page: its samples, format, colour space and placement.
public class PDFVisualImage
{
    private PDFCosStream cosImage;
    private PDFVisualImageFormat imageFormat = PDFVisualImageFormat.RAW;
    private PDFStream imageStream;
    private int bitsPerComponent;
    private PDFColorSpace colorSpace;
    private int width;
    private int height;
    private boolean isImageMask;
    private int[] chromaKeyMask;
    private PDFVisualImage mask;
    private byte[] palette;
    private PDFPoint[] imageCorners;
    private String imageID;
    private double dpiX;
    private double dpiY;
    private PDFRgbColor redactedPixelsColor;

    public PDFVisualImage()
    {
    }

    /// The image XObject or inline image dictionary the image comes from.
    public PDFCosStream getCosImage()
    {
        return cosImage;
    }

    public void setCosImage(PDFCosStream value)
    {
        cosImage = value;
    }

    public PDFVisualImageFormat getImageFormat()
    {
        return imageFormat;
    }

    public void setImageFormat(PDFVisualImageFormat value)
    {
        imageFormat = value;
    }

    /// The image data, decoded samples when the format is RAW.
    public PDFStream getImageStream()
    {
        return imageStream;
    }

    public void setImageStream(PDFStream value)
    {
        imageStream = value;
    }

    public int getBitsPerComponent()
    {
        return bitsPerComponent;
    }

    public void setBitsPerComponent(int value)
    {
        bitsPerComponent = value;
    }

    public PDFColorSpace getColorSpace()
    {
        return colorSpace;
    }

    public void setColorSpace(PDFColorSpace value)
    {
        colorSpace = value;
    }

    /// The width in pixels.
    public int getWidth()
    {
        return width;
    }

    public void setWidth(int value)
    {
        width = value;
    }

    /// The height in pixels.
    public int getHeight()
    {
        return height;
    }

    public void setHeight(int value)
    {
        height = value;
    }

    public boolean isImageMask()
    {
        return isImageMask;
    }

    public void setIsImageMask(boolean value)
    {
        isImageMask = value;
    }

    /// The colour key mask ranges (min, max per component), or null.
    public int[] getChromaKeyMask()
    {
        return chromaKeyMask;
    }

    public void setChromaKeyMask(int[] value)
    {
        chromaKeyMask = value;
    }

    /// The stencil or soft mask of the image, or null.
    public PDFVisualImage getMask()
    {
        return mask;
    }

    public void setMask(PDFVisualImage value)
    {
        mask = value;
    }

    /// True when the image's dictionary asks for interpolation when it is scaled (/Interpolate).
    public boolean getInterpolate()
    {
        return cosImage != null && cosImage.getAsBool(PDFCosNames.Interpolate, false);
    }

    /// The palette as RGBA quads, or null.
    public byte[] getPalette()
    {
        return palette;
    }

    public void setPalette(byte[] value)
    {
        palette = value;
    }

    /// The corners of the image on the page: bottom-left, bottom-right, top-right, top-left.
    public PDFPoint[] getImageCorners()
    {
        return imageCorners;
    }

    public void setImageCorners(PDFPoint[] value)
    {
        imageCorners = value;
    }

    /// The resource name of an image XObject, null for an inline image.
    public String getImageID()
    {
        return imageID;
    }

    public void setImageID(String value)
    {
        imageID = value;
    }

    public double getDpiX()
    {
        return dpiX;
    }

    public void setDpiX(double value)
    {
        dpiX = value;
    }

    public double getDpiY()
    {
        return dpiY;
    }

    public void setDpiY(double value)
    {
        dpiY = value;
    }

    /// The width on the page: the distance from corner 0 to corner 1.
    public double getDisplayWidth()
    {
        return imageCorners == null ? 0 : distance(imageCorners[0], imageCorners[1]);
    }

    /// The height on the page: the distance from corner 0 to corner 3.
    public double getDisplayHeight()
    {
        return imageCorners == null ? 0 : distance(imageCorners[0], imageCorners[3]);
    }

    /// The colour painted over redacted pixels.
    public void setRedactedPixelsColor(PDFRgbColor value)
    {
        redactedPixelsColor = value;
    }

    /// Paints every pixel with the redaction colour.
    public void redactAll()
    {
        throw new UnsupportedOperationException("gap: redaction");
    }

    /// Paints the pixels of the rectangle (x0, y0)-(x1, y1), inclusive, with the redaction colour.
    public void redactRectangle(int x0, int y0, int x1, int y1)
    {
        throw new UnsupportedOperationException("gap: redaction");
    }

    /// Paints the pixels x0..x1 of row y with the redaction colour.
    public void redactScanline(int x0, int x1, int y)
    {
        throw new UnsupportedOperationException("gap: redaction");
    }

    private static double distance(PDFPoint a, PDFPoint b)
    {
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        return Math.sqrt(dx * dx + dy * dy);
    }
}
