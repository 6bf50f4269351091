package com.evnotor.pdf4java.render.contentstream.compositing.images;

import com.evnotor.pdf4java.content.images.PDFVisualImage;
import com.evnotor.pdf4java.core.io.internal.PDFImageStream;
import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFRenderingSurface;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/// Draws a decoded image into device pixels; Java2D resamples it (nearest, bilinear or bicubic).
/// The image holds RGB or RGBA bytes, or indices (1, 2, 4 or 8 bits) into an RGBA palette.
public abstract class ImageDrawer
{
    private final PDFVisualImage image;
    private final Object interpolation;
    private final byte[] palette;
    private final int opacity;
    private InverseMatrixFilter filter;

    /// opacity is 0..255 (a byte holding 128..255 reads negative).
    protected ImageDrawer(PDFVisualImage image, Object interpolation, byte[] palette, int opacity)
    {
        this.image = image;
        this.interpolation = interpolation;
        this.palette = palette;
        this.opacity = opacity & 0xFF;
    }

    public PDFVisualImage getImage()
    {
        return image;
    }

    /// Sets the map from device pixels to image pixels.
    public void setFilter(InverseMatrixFilter value)
    {
        filter = value;
    }

    public void prepare()
    {
    }

    /// The image in the device area (x, y, width, height): premultiplied ARGB, row by row.
    public int[] render(int x, int y, int width, int height)
    {
        int w = image.getWidth();
        int h = image.getHeight();
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
        PDFMatrix m = new PDFMatrix(filter.getMatrix());
        m.invert();
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
        g.setComposite(AlphaComposite.Src);
        g.translate(-x, -y);
        g.transform(new java.awt.geom.AffineTransform(m.getM11(), m.getM12(), m.getM21(), m.getM22(), m.getTX(), m.getTY()));
        // sample rows run top down while image space y runs up; the copy's one-pixel border
        // repeats the edge pixels, so device pixels on the edge get their colour
        g.translate(0, h);
        g.scale(1, -1);
        g.drawImage(toImage(w, h), -1, -1, null);
        g.dispose();
        int[] data = ((DataBufferInt) out.getRaster().getDataBuffer()).getData();
        if (opacity < 255)
            PDFRenderingSurface.adjustAlpha(data, opacity);
        return data;
    }

    /// The image samples as ARGB, with a border of one repeated pixel all round.
    private BufferedImage toImage(int w, int h)
    {
        byte[] data = ((PDFImageStream) image.getImageStream()).getStrips()[0];
        int bpc = palette != null ? image.getBitsPerComponent() : 8;
        int stride = palette != null ? (w * bpc + 7) / 8 : data.length / Math.max(1, h);
        int bytes = palette != null ? 0 : stride / Math.max(1, w);
        BufferedImage result = new BufferedImage(w + 2, h + 2, BufferedImage.TYPE_INT_ARGB);
        int[] argb = ((DataBufferInt) result.getRaster().getDataBuffer()).getData();
        for (int j = -1; j <= h; j++)
            for (int i = -1; i <= w; i++)
            {
                int x = Math.max(0, Math.min(w - 1, i));
                int k = Math.max(0, Math.min(h - 1, j)) * stride;
                int p;
                if (palette != null)
                {
                    int index = (data[k + x * bpc / 8] & 0xFF) >> (8 - bpc - x * bpc % 8) & (1 << bpc) - 1;
                    p = index * 4 + 3 < palette.length ? (palette[index * 4 + 3] & 0xFF) << 24 | (palette[index * 4] & 0xFF) << 16
                            | (palette[index * 4 + 1] & 0xFF) << 8 | palette[index * 4 + 2] & 0xFF : 0;
                }
                else if (bytes >= 3)
                    p = (bytes == 4 ? (data[k + x * 4 + 3] & 0xFF) << 24 : 0xFF000000) | (data[k + x * bytes] & 0xFF) << 16
                            | (data[k + x * bytes + 1] & 0xFF) << 8 | data[k + x * bytes + 2] & 0xFF;
                else
                    p = 0xFF000000 | (data[k + x * bytes] & 0xFF) * 0x010101;
                argb[(j + 1) * (w + 2) + i + 1] = p;
            }
        return result;
    }
}
