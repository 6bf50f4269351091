package com.evnotor.pdf4java.content.images;

import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.io.internal.PDFStream;
import com.evnotor.pdf4java.graphics.PDFPoint;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpaceType;
import com.evnotor.pdf4java.graphics.colors.PDFColorUtility;
import com.evnotor.pdf4java.graphics.colors.PDFIndexedColorSpace;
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
    private int[] redactedSamples;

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
        redactedSamples = null;
    }

    /// Paints every pixel with the redaction colour.
    public void redactAll()
    {
        redactRectangle(0, 0, width - 1, height - 1);
    }

    /// Paints the pixels of the rectangle (x0, y0)-(x1, y1), inclusive, with the redaction colour.
    public void redactRectangle(int x0, int y0, int x1, int y1)
    {
        for (int y = y0; y <= y1; y++)
        {
            redactScanline(x0, x1, y);
        }
    }

    /// Paints the pixels x0..x1 of row y with the redaction colour; x1 = -1 paints x0 alone. The
    /// stream keeps its position.
    public void redactScanline(int x0, int x1, int y)
    {
        if (x1 < 0)
            x1 = x0;
        if (redactedSamples == null)
            redactedSamples = samplesOfRedactionColor();
        int[] samples = redactedSamples;
        int n = samples.length;
        long position = imageStream.getPosition();
        long rowStart = y * (((long) width * n * bitsPerComponent + 7) / 8);
        for (int x = Math.max(0, Math.min(x0, x1)); x <= Math.min(width - 1, Math.max(x0, x1)); x++)
        {
            for (int c = 0; c < n; c++)
            {
                long bit = ((long) x * n + c) * bitsPerComponent;
                if (bitsPerComponent >= 8)
                {
                    // 8 or 16 bits: the sample's bytes, most significant first
                    imageStream.setPosition(rowStart + bit / 8);
                    for (int shift = bitsPerComponent - 8; shift >= 0; shift -= 8)
                        imageStream.writeByte((byte) (samples[c] >> shift));
                }
                else
                {
                    imageStream.setPosition(rowStart + bit / 8);
                    int value = imageStream.readByte();
                    int shift = 8 - bitsPerComponent - (int) (bit % 8);
                    int mask = ((1 << bitsPerComponent) - 1) << shift;
                    imageStream.setPosition(rowStart + bit / 8);
                    imageStream.writeByte((byte) ((value & ~mask) | (samples[c] << shift)));
                }
            }
        }
        imageStream.setPosition(position);
    }

    /// The samples of the redaction colour (black when none is set) in the image's colour space.
    /// A stencil mask gets 0, which after the decoder's inversion leaves the page unpainted.
    private int[] samplesOfRedactionColor()
    {
        if (isImageMask || colorSpace == null)
            return new int[1];
        int max = (1 << bitsPerComponent) - 1;
        double[] rgb = redactedPixelsColor != null ? redactedPixelsColor.getColorComponents() : new double[3];
        int n = colorSpace.getColorComponentCount();
        int[] samples = new int[n];
        if (n == 1)
        {
            // gray, indexed, separation ...: the level whose RGB is nearest
            boolean indexed = colorSpace.getType() == PDFColorSpaceType.INDEXED;
            if (indexed)
                max = Math.min(max, ((PDFIndexedColorSpace) colorSpace).getColorCount() - 1);
            int steps = Math.min(max, 255);
            double best = Double.MAX_VALUE;
            byte[] levelRgb = new byte[3];
            for (int i = 0; i <= steps; i++)
            {
                int level = (int) Math.round((double) i * max / steps);
                colorSpace.convertToRgb(new double[] { indexed ? level : (double) level / max }, 0, levelRgb, 0);
                double d = 0;
                for (int k = 0; k < 3; k++)
                {
                    double e = (levelRgb[k] & 0xFF) - rgb[k] * 255;
                    d += e * e;
                }
                if (d < best)
                {
                    best = d;
                    samples[0] = level;
                }
            }
        }
        else if (n == 3 || n == 4)
        {
            double[] components = rgb;
            if (n == 4)
            {
                components = new double[4];
                PDFColorUtility.convertRgbToCmyk(rgb[0], rgb[1], rgb[2], components);
            }
            for (int k = 0; k < n; k++)
                samples[k] = (int) Math.round(components[k] * max);
        }
        return samples;
    }

    private static double distance(PDFPoint a, PDFPoint b)
    {
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        return Math.sqrt(dx * dx + dy * dy);
    }
}
