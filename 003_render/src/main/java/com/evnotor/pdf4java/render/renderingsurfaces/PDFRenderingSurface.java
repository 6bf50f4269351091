package com.evnotor.pdf4java.render.renderingsurfaces;

import com.evnotor.pdf4java.render.compositing.SurfaceRenderer;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.awt.color.ColorSpace;
import java.awt.Transparency;
import java.util.Arrays;

/// Pixels drawn on by the renderer. While drawing, every surface holds premultiplied ARGB values
/// (the working layout); convertFromAuroraRenderingLayout turns them into the surface's own
/// layout, read as an image by toBufferedImage.
public abstract class PDFRenderingSurface
{
    protected static final int RGBA = 0;
    protected static final int ARGB = 1;
    protected static final int GRAY8 = 2;
    protected static final int GRAY16 = 3;

    /// Where the surface lies in device space.
    public PDFRenderingSurfaceBoundingBox bounds;
    protected int[] pixels;
    private final int layout;
    private SurfaceRenderer renderer;
    private BufferedImage image;

    protected PDFRenderingSurface(int x, int y, int width, int height, int layout)
    {
        bounds = new PDFRenderingSurfaceBoundingBox(x, y, x + Math.max(width, 0), y + Math.max(height, 0));
        pixels = new int[bounds.getWidth() * bounds.getHeight()];
        this.layout = layout;
    }

    /// A new surface of the same kind.
    protected abstract PDFRenderingSurface newSurface(int x, int y, int width, int height);

    public PDFRenderingSurfaceBoundingBox getBounds()
    {
        return bounds;
    }

    public int getWidth()
    {
        return bounds.getWidth();
    }

    public int getHeight()
    {
        return bounds.getHeight();
    }

    /// The premultiplied ARGB pixels, row by row.
    public int[] getPixels()
    {
        return pixels;
    }

    /// The index in getPixels of the device pixel (x, y), or -1 outside the surface.
    public int indexOf(int x, int y)
    {
        int w = getWidth();
        x -= bounds.getX1();
        y -= bounds.getY1();
        return x < 0 || y < 0 || x >= w || y >= getHeight() ? -1 : y * w + x;
    }

    /// Fills the surface with the colour (straight, not premultiplied).
    public void clear(byte r, byte g, byte b, int a)
    {
        Arrays.fill(pixels, premultiply((a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF));
    }

    public static int premultiply(int argb)
    {
        int a = argb >>> 24;
        if (a == 255)
            return argb;
        return a << 24 | ((argb >> 16 & 0xFF) * a + 127) / 255 << 16 | ((argb >> 8 & 0xFF) * a + 127) / 255 << 8 | ((argb & 0xFF) * a + 127) / 255;
    }

    public PDFRenderingSurface createCompatibleSurface(int x, int y, int width, int height)
    {
        return newSurface(x, y, width, height);
    }

    /// A surface of the area; with initFromBackdrop it starts with this surface's pixels there.
    public PDFRenderingSurface createCompatibleSurface(int x, int y, int width, int height, boolean initFromBackdrop)
    {
        PDFRenderingSurface s = newSurface(x, y, width, height);
        for (int j = 0; initFromBackdrop && j < height; j++)
            for (int i = 0; i < width; i++)
            {
                int k = indexOf(x + i, y + j);
                s.pixels[j * width + i] = k < 0 ? 0 : pixels[k];
            }
        return s;
    }

    /// A colour surface the group of a soft mask is drawn into.
    public PDFRenderingSurface createCompatibleSoftMaskRenderingSurface(int x, int y, int width, int height)
    {
        return new PDFArgbIntBlockRenderingSurface(x, y, width, height);
    }

    /// A coverage mask for clipping.
    public MaskRenderingSurface createCompatibleMaskSurface(int x, int y, int width, int height)
    {
        return new MaskRenderingSurface(x, y, width, height);
    }

    /// The mask made of this surface's luminosity or alpha, at the same place.
    public MaskRenderingSurface convertToSoftMask(boolean luminosity)
    {
        MaskRenderingSurface mask = new MaskRenderingSurface(bounds.getX1(), bounds.getY1(), getWidth(), getHeight());
        for (int i = 0; i < pixels.length; i++)
        {
            int p = pixels[i];
            int v = luminosity ? ((p >> 16 & 0xFF) * 30 + (p >> 8 & 0xFF) * 59 + (p & 0xFF) * 11 + 50) / 100 : p >>> 24;
            mask.pixels[i] = v * 0x01010101;
        }
        return mask;
    }

    /// The target, filled with this surface's pixels in gray (alpha kept).
    protected PDFRenderingSurface toGray(PDFRenderingSurface target)
    {
        for (int i = 0; i < pixels.length; i++)
        {
            int p = pixels[i];
            target.pixels[i] = p & 0xFF000000 | ((p >> 16 & 0xFF) * 30 + (p >> 8 & 0xFF) * 59 + (p & 0xFF) * 11 + 50) / 100 * 0x010101;
        }
        return target;
    }

    /// Moves the surface, keeping its size.
    public void setLocation(int x, int y)
    {
        bounds = new PDFRenderingSurfaceBoundingBox(x, y, x + getWidth(), y + getHeight());
    }

    /// Multiplies every pixel by alpha / 255.
    public void adjustAlpha(int alpha)
    {
        adjustAlpha(pixels, alpha);
    }

    /// Multiplies every premultiplied ARGB pixel of the array by alpha / 255.
    public static void adjustAlpha(int[] pixels, int alpha)
    {
        for (int i = 0; i < pixels.length; i++)
        {
            int p = pixels[i];
            pixels[i] = scale(p >>> 24, alpha) << 24 | scale(p >> 16 & 0xFF, alpha) << 16 | scale(p >> 8 & 0xFF, alpha) << 8 | scale(p & 0xFF, alpha);
        }
    }

    private static int scale(int v, int alpha)
    {
        return (v * alpha + 127) / 255;
    }

    public void setupSurfaceRenderer(int componentCount)
    {
        if (renderer == null)
            renderer = new SurfaceRenderer(this);
    }

    public SurfaceRenderer getSurfaceRenderer(int id)
    {
        setupSurfaceRenderer(0);
        return renderer;
    }

    /// Paints every pixel in the colour, keeping its alpha (an uncoloured pattern cell).
    public void setColorForOpaquePixels(int argb)
    {
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = premultiply((pixels[i] >>> 24) << 24 | argb & 0xFFFFFF);
    }

    /// Turns the working pixels into the surface's layout (RGBA or ARGB without premultiplication,
    /// 8 or 16-bit gray), read by toBufferedImage.
    public void convertFromAuroraRenderingLayout()
    {
        int w = getWidth();
        int h = getHeight();
        if (layout == ARGB)
            image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        else if (layout == RGBA)
        {
            WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, w, h, w * 4, 4, new int[] { 0, 1, 2, 3 }, null);
            image = new BufferedImage(new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), true, false,
                    Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE), raster, false, null);
        }
        else
            image = new BufferedImage(w, h, layout == GRAY8 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_USHORT_GRAY);
        WritableRaster raster = image.getRaster();
        int[] sample = new int[4];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
            {
                int p = pixels[y * w + x];
                int a = p >>> 24;
                for (int c = 0; c < 3; c++)
                    sample[c] = a == 0 ? 0 : Math.min(255, ((p >> (16 - 8 * c) & 0xFF) * 255 + a / 2) / a);
                sample[3] = a;
                if (layout == ARGB)
                    image.setRGB(x, y, a << 24 | sample[0] << 16 | sample[1] << 8 | sample[2]);
                else if (layout == RGBA)
                    raster.setPixel(x, y, sample);
                else
                {
                    int gray = (sample[0] * 30 + sample[1] * 59 + sample[2] * 11 + 50) / 100;
                    raster.setSample(x, y, 0, layout == GRAY8 ? gray : gray * 257);
                }
            }
    }

    /// The surface as an image in its layout (converting the working pixels first if need be).
    public BufferedImage toBufferedImage()
    {
        if (image == null)
            convertFromAuroraRenderingLayout();
        return image;
    }
}
