package com.evnotor.pdf4java.render;

import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;
import com.evnotor.pdf4java.render.compositing.ContentRenderer;
import com.evnotor.pdf4java.render.contentstream.GraphicsDevice;
import com.evnotor.pdf4java.render.contentstream.GraphicsOperation;
import com.evnotor.pdf4java.render.contentstream.PageRenderer;
import com.evnotor.pdf4java.render.contentstream.PageViewport;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFRenderingSurface;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFRgbaByteBlockRenderingSurface;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

/// Renders pages to images: the page's content is recorded by a PageRenderer, then played back
/// onto a ContentRenderer that paints the surface. For example
/// `new PDFRenderer(new PDFRendererSettings()).render(document.getPage(0), 150)`.
public class PDFRenderer
{
    private final PDFRendererSettings settings;
    private final ArrayList<PDFRenderingError> errors = new ArrayList<PDFRenderingError>();
    private volatile PageRenderer pageRenderer;
    private volatile boolean stopped;

    public PDFRenderer(PDFRendererSettings settings)
    {
        this.settings = settings;
    }

    /// The problems met by the renders so far, which did not stop them.
    public ArrayList<PDFRenderingError> getErrors()
    {
        return errors;
    }

    /// Stops the render running in another thread; it returns null without finishing.
    public void stop()
    {
        stopped = true;
        PageRenderer p = pageRenderer;
        if (p != null)
            p.stop2();
    }

    /// Renders the page at the resolution (pixels per inch): an image of its crop box on white
    /// paper, or on the surface the settings give (left as the page leaves it). Null when stopped.
    public BufferedImage render(PDFPage page, int dpi)
    {
        stopped = false;
        PDFStandardRectangle box = page.getCropBox() != null ? page.getCropBox() : page.getMediaBox();
        double scale = dpi / 72.0;
        int rotation = page.getRotation();
        int w = (int) Math.ceil(Math.abs(box.getURX() - box.getLLX()) * scale - 1e-6);
        int h = (int) Math.ceil(Math.abs(box.getURY() - box.getLLY()) * scale - 1e-6);
        if (rotation == 90 || rotation == 270)
        {
            int t = w;
            w = h;
            h = t;
        }
        PDFRenderingSurface surface = settings.getRenderingSurface() != null ? settings.getRenderingSurface()
                : new PDFRgbaByteBlockRenderingSurface(0, 0, w, h);
        // without properties of their own the settings take those of the page's document
        boolean documentLayers = settings.getCosOptionalContentProperties() == null && page.getDocument() != null
                && page.getDocument().getOptionalContentProperties() != null;
        if (documentLayers)
            settings.setOptionalContentProperties(page.getDocument().getOptionalContentProperties());
        // the fonts are cached by object number, which names other objects in another document
        if (settings.cachedDocument != page.getDocument())
        {
            settings.getGlobalCache().clear();
            settings.cachedDocument = page.getDocument();
        }
        ContentRenderer renderer = new ContentRenderer(dpi, settings);
        pageRenderer = new PageRenderer(page, 0, errors);
        GraphicsOperation operations;
        try
        {
            operations = stopped ? null : pageRenderer.render(new PageViewport(renderer), new GraphicsDevice(), w, h,
                    settings, renderer.getProperties());
        }
        finally
        {
            if (documentLayers)
                settings.setOptionalContentProperties(null);
        }
        PDFMatrix pageMatrix = renderer.createPageMatrix(box.getLLX(), box.getLLY(), box.getURX(), box.getURY(), rotation);
        renderer.beginPage(surface, pageMatrix, null, null, box, 0, scale, scale, true);
        play(operations, renderer, scale);
        if (stopped)
            return null;
        // the page is drawn on a transparent backdrop (blend modes see no paper), then laid on white
        int[] pixels = surface.getPixels();
        for (int i = 0; settings.getRenderingSurface() == null && i < pixels.length; i++)
            pixels[i] += (255 - (pixels[i] >>> 24)) * 0x01010101;
        renderer.convertSurfaceLayout();
        return surface.toBufferedImage();
    }

    /// Plays the recorded operations onto the renderer, each on the method that does its work.
    private void play(GraphicsOperation op, ContentRenderer renderer, double scale)
    {
        HashMap<Object, Object> tiles = new HashMap<Object, Object>();
        for (; op != null && !stopped; op = op.getNext())
            switch (op.getKind())
            {
                case GraphicsOperation.SAVE_STATE:
                    renderer.setNamedResource(op);
                    break;
                case GraphicsOperation.RESTORE_STATE:
                    renderer.setNamedState(op);
                    break;
                case GraphicsOperation.PREPARE_STATE:
                    renderer.applyLineState(op);
                    break;
                case GraphicsOperation.EXTENDED_STATE:
                    renderer.applyLineState(op);
                    renderer.setSoftMask(op);
                    break;
                case GraphicsOperation.STROKE_PATH:
                    renderer.fillPath(op);
                    break;
                case GraphicsOperation.FILL_PATH:
                    renderer.clipPath(op);
                    break;
                case GraphicsOperation.CLIP_PATH:
                    renderer.drawPathRect(op);
                    break;
                case GraphicsOperation.CLIP_STROKE:
                    renderer.fillPathEvenOdd(op);
                    break;
                case GraphicsOperation.PAINT_SHADING:
                    renderer.drawShading(op);
                    break;
                case GraphicsOperation.PAINT_PATTERN:
                    renderer.drawPattern(op, tiles);
                    break;
                case GraphicsOperation.DRAW_IMAGE:
                    renderer.drawImage(op);
                    break;
                case GraphicsOperation.DRAW_STENCIL:
                    renderer.drawInlineImage(op);
                    break;
                case GraphicsOperation.BEGIN_SOFT_MASK:
                    renderer.beginSoftMask(op, scale, scale);
                    break;
                case GraphicsOperation.END_SOFT_MASK:
                    renderer.endSoftMask(op);
                    break;
                case GraphicsOperation.BEGIN_PATTERN:
                    renderer.beginForm(op);
                    break;
                case GraphicsOperation.END_PATTERN:
                    renderer.endForm(op, tiles);
                    break;
                case GraphicsOperation.BEGIN_GROUP:
                    renderer.beginTransparencyGroup(op, scale, scale);
                    break;
                case GraphicsOperation.END_GROUP:
                    renderer.endTransparencyGroup(op);
                    break;
                default:
                    break;
            }
    }
}
