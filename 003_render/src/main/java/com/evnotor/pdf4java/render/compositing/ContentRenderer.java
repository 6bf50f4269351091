/*
 * Replays recorded graphics operations onto raster rendering surfaces, one page at a time.
 * beginPage installs the page surface, a RenderingContext clipped to the page or a given box, and
 * the device matrix; each drawing method then reads path, image or shading data, matrices, colors
 * and alpha from a GraphicsOperation and forwards them to the current painter. Forms, soft masks
 * and transparency groups push the current painter and surface onto two stacks and redirect
 * drawing into a smaller offscreen surface with a shifted matrix. Their end methods pop the stacks
 * and then cache, store or composite the result. Each begin call therefore needs one matching end
 * call, in nested order.
 */
package com.evnotor.pdf4java.render.compositing;

import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.io.internal.PDFImageStream;
import com.evnotor.pdf4java.graphics.PDFBlendMode;
import com.evnotor.pdf4java.graphics.PDFFillMode;
import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.graphics.PDFPoint;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;
import com.evnotor.pdf4java.graphics.PDFTransparencyGroup;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFGrayColorSpace;
import com.evnotor.pdf4java.render.contentstream.compositing.shading.ShadingPainter;
import com.evnotor.pdf4java.render.contentstream.ColorPattern;
import com.evnotor.pdf4java.render.contentstream.GraphicsOperation;
import com.evnotor.pdf4java.render.contentstream.ImagePaint;
import com.evnotor.pdf4java.render.contentstream.Path;
import com.evnotor.pdf4java.render.contentstream.PathData;
import com.evnotor.pdf4java.render.contentstream.ShadingData;
import com.evnotor.pdf4java.render.contentstream.SoftMaskData;
import com.evnotor.pdf4java.render.PDFRendererSettings;
import com.evnotor.pdf4java.render.renderingsurfaces.images.ImagePattern;
import com.evnotor.pdf4java.render.renderingsurfaces.MaskRenderingSurface;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFArgbIntBlockRenderingSurface;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFByteStripRenderingSurface;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFGray16BlockRenderingSurface;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFGray16StripRenderingSurface;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFGray8BlockRenderingSurface;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFGray8StripRenderingSurface;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFIntStripRenderingSurface;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFRenderingSurface;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFRenderingSurfaceBoundingBox;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFRgbaByteBlockRenderingSurface;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFRgbaByteStripRenderingSurface;

import java.util.HashMap;
import java.util.Stack;

/**
 * Holds per-page state shared by the drawing methods; painter, surface and currentMatrix stay null
 * until beginPage sets them, so beginPage must run before any drawing call.
 */
public class ContentRenderer
{

    /**
     * Filled with one entry by the constructor; getProperties returns this same map object, so
     * changes made through it are seen here.
     */
    private HashMap<String, String> properties;
    private PDFRendererSettings rendererSettings;
    /**
     * Scratch space shared by clipPath and drawPathRect: isAxisAlignedRect writes rectangle bounds
     * into indices 8 to 11, and the four transformed corners go into indices 0 to 7 as x,y pairs.
     */
    private double[] coords;

    /**
     * Allocated once with 65536 entries and passed to every RenderingContext this renderer
     * creates, so the page painter and all offscreen painters share it.
     */
    private int[] lookupTable;
    private int resolution;
    /**
     * Selects the slot in the SoftMaskData surface and bounds arrays and is passed to color
     * conversions and new painters; changing it between beginSoftMask and endSoftMask makes
     * endSoftMask read a different slot.
     */
    private int currentLayer;
    private int surfaceIndex;
    private double scaleX;
    private double scaleY;
    /**
     * Set by beginPage; beginForm compares transformed form bounds against 1.1 times this
     * rectangle's upper-right corner.
     */
    private PDFStandardRectangle pageRectangle;
    /**
     * Target of all drawing calls; replaced by an offscreen context inside forms, soft masks and
     * groups and restored from painterStack.
     */
    private RenderingContext painter;
    private PDFRenderingSurface surface;
    /**
     * Painters and surfaces of the enclosing forms, soft masks and groups; both stacks are pushed
     * and popped together, so their depths stay equal while begin and end calls match. An end call
     * without a begin makes Stack.pop throw EmptyStackException.
     */
    private Stack<RenderingContext> painterStack;
    private Stack<PDFRenderingSurface> surfaceStack;
    /**
     * Device transform of the current target: the page matrix times the renderer scale, shifted by
     * the origin of any open offscreen surface; end methods reset it from the restored painter's
     * base matrix.
     */
    private PDFMatrix currentMatrix;
    /**
     * Copy of the page device matrix that offscreen work does not modify; beginForm and
     * beginTransparencyGroup pass it as the pattern matrix, while beginSoftMask passes its own
     * shifted matrix.
     */
    private PDFMatrix baseMatrix;
    /**
     * Scratch color buffer reallocated by each beginPage; fillPath and clipPath put converted RGB
     * in bytes 0 to 2 and alpha in byte 3.
     */
    private byte[] rgbBuffer;
    private boolean transparencyEnabled;

    /**
     * Allocates renderer-wide state only; no surface or painter exists until beginPage.
     */
    public ContentRenderer(int resolution, PDFRendererSettings rendererSettings) {
        this.properties = new HashMap();
        this.properties.put("Quadrifoglio", "true");
        this.painterStack = new Stack();
        this.surfaceStack = new Stack();
        this.resolution = resolution;
        this.currentLayer = 0;
        this.lookupTable = new int[65536];
        this.coords = new double[16];
        this.rendererSettings = rendererSettings;
    }

    public void setCurrentLayer(int layer) {
        this.currentLayer = layer;
    }

    public HashMap<String, String> getProperties() {
        return this.properties;
    }

    /**
     * Rotates, flips and translates page space by page rotation, translating by the negated corner
     * chosen per case: (x1,y1) for 90, (x2,y1) for 180, (x2,y2) for 270 and (x1,y2) for 0. The
     * local scales are fixed at 1, so only axis signs change, never sizes. 90 and -270, 180 and
     * -180, 270 and -90 share cases; any other angle, such as 45, matches no case and returns the
     * identity matrix.
     */
    public PDFMatrix createPageMatrix(double x1, double y1, double x2, double y2, int angle)
    {
        double scaleX = 1.0D;
        double scaleY = 1.0D;
        PDFMatrix matrix = new PDFMatrix();

        switch (angle)
        {
        case 90:
        case -270:
            matrix.rotate(90.0D);
            matrix.scale(scaleX, -scaleY);
            matrix.translate(-x1, -y1);
            break;
        case 180:
        case -180:
            matrix.scale(-scaleX, scaleY);
            matrix.translate(-x2, -y1);
            break;
        case 270:
        case -90:
            matrix.rotate(-90.0D);
            matrix.scale(scaleX, -scaleY);
            matrix.translate(-x2, -y2);
            break;
        // Here the y flip is applied by multiplying with a scaled matrix after the translation,
        // with true as the extra argument, rather than through a scale call.
        case 0:
            matrix.translate(-x1, -y2);
            matrix.multiply(PDFMatrix.scaledMatrix(scaleX, -scaleY), true);
        }
        return matrix;
    }

    /**
     * Surface size comes from width and height; for 100 by 50 the int array holds 5000 entries.
     */
    public PDFRenderingSurface createSurface(int x, int y, int width, int height) {
        return createArgbSurface(new int[width * height], x, y, width, height);
    }

    public PDFRenderingSurface createArgbSurface(int[] data, int x, int y, int width, int height)
    {
        return new PDFArgbIntBlockRenderingSurface(width, height);
    }

    /**
     * Clips the new page painter to bbox when one is given, otherwise to the full page surface
     * bounds. currentMatrix becomes the given matrix combined with a scale by scaleX and scaleY,
     * and baseMatrix is a separate copy, so later shifts of currentMatrix for offscreen surfaces
     * leave it intact.
     */
    public void beginPage(PDFRenderingSurface pageSurface, PDFMatrix matrix, PDFRenderingSurfaceBoundingBox tiles, PDFRenderingSurfaceBoundingBox bbox, PDFStandardRectangle rectangle, int surfaceIndex, double scaleX, double scaleY, boolean transparencyEnabled)
    {
        this.surface = pageSurface;
        this.painter = new RenderingContext(pageSurface, this.currentLayer, this.resolution, this.lookupTable);
        if (bbox != null)
            this.painter.clipRect(bbox.getX1(), bbox.getY1(), bbox.getWidth(), bbox.getHeight());
        else {
            this.painter.clipRect(pageSurface.getBounds().getX1(), pageSurface.getBounds().getY1(), pageSurface.getBounds().getWidth(), pageSurface.getBounds().getHeight());
        }

        // Copying first keeps the caller's matrix unchanged when the scale is multiplied in.
        this.currentMatrix = new PDFMatrix(matrix);
        this.currentMatrix.multiply(PDFMatrix.scaledMatrix(scaleX, scaleY), true);

        this.baseMatrix = new PDFMatrix(this.currentMatrix);
        this.painter.setBaseMatrix(this.currentMatrix);
        this.painter.setPatternMatrix(this.baseMatrix);
        this.transparencyEnabled = transparencyEnabled;
        this.surfaceIndex = surfaceIndex;
        this.pageRectangle = rectangle;
        this.scaleX = scaleX;
        this.scaleY = scaleY;

        this.rgbBuffer = new byte[65536];
    }

    public void clearState() {
    }

    /**
     * Acts on whichever surface is currently installed, so calling it while a form, soft mask or
     * group is open converts the offscreen surface rather than the page.
     */
    public void convertSurfaceLayout() {
        this.surface.convertFromAuroraRenderingLayout();
    }

    /**
     * Passes the operation's data as the group name only when it is a String, otherwise null;
     * setNamedState closes a group the same way.
     */
    public void setNamedResource(GraphicsOperation op) {
        this.painter.beginGroup(op.getData() instanceof String ? (String)op.getData() : null);
    }

    public void setNamedState(GraphicsOperation op) {
        this.painter.endGroup(op.getData() instanceof String ? (String)op.getData() : null);
    }

    /**
     * Copies the operation's blend mode to the current painter; beginTransparencyGroup reads it
     * back through getBlendMode when sizing a group surface.
     */
    public void applyLineState(GraphicsOperation op) {
        this.painter.setBlendMode(op.getBlendMode());
    }

    /**
     * Converts the operation's color to RGB in rgbBuffer and writes alpha into byte 3, truncating:
     * alpha 1.0 gives 255 (stored as byte -1) and alpha 0.5 gives 127. The operation matrix is
     * concatenated on the painter before filling, and flag bit 0 becomes the boolean argument.
     */
    public void fillPath(GraphicsOperation op)
    {
        op.getColorSpace().convertToRgb(op.getColorComponents(), 0, this.rgbBuffer, 0, this.currentLayer);
        this.rgbBuffer[3] = (byte)(op.getAlpha() * 255.0D);
        this.painter.concatenateMatrix(op.getMatrix());
        this.painter.fillPathWithColor((Path)op.getData(), op.getStrokeStyle(), (op.getFlags() & 0x1) == 1, this.rgbBuffer);
    }

    /**
     * Converts no color; after concatenating the operation matrix it hands the path and stroke
     * style to the painter's clipPath with the even-odd rule and false as the last argument.
     */
    public void fillPathEvenOdd(GraphicsOperation op)
    {
        this.painter.concatenateMatrix(op.getMatrix());
        this.painter.clipPath((Path)op.getData(), op.getStrokeStyle(), PDFFillMode.EVEN_ODD, false);
    }

    /**
     * Color and alpha are set up as in fillPath. When transparency is enabled and the path passes
     * isAxisAlignedRect, its corners are mapped to device space, and the flag passed to
     * fillPathWithRule becomes true only if the mapped edges are still exactly horizontal and
     * vertical; otherwise it stays false.
     */
    public void clipPath(GraphicsOperation op)
    {
        op.getColorSpace().convertToRgb(op.getColorComponents(), 0, this.rgbBuffer, 0, this.currentLayer);
        this.rgbBuffer[3] = (byte)(op.getAlpha() * 255.0D);
        boolean fillRule = false;
        if (this.transparencyEnabled)
        {
            fillRule = isAxisAlignedRect((Path)op.getData(), this.coords, 8);
            if (fillRule)
            {
                // A fresh copy of currentMatrix multiplied by the operation matrix, so
                // currentMatrix itself is not changed.
                PDFMatrix pdfMatrix = new PDFMatrix(this.currentMatrix);
                pdfMatrix.multiply(op.getMatrix());
                // Corners go into coords 0 to 7 in the order (x1,y1), (x1,y2), (x2,y2), (x2,y1),
                // built from the bounds isAxisAlignedRect left in coords 8 to 11.
                pdfMatrix.transformPoint(this.coords[8], this.coords[9], this.coords, 0);
                pdfMatrix.transformPoint(this.coords[8], this.coords[11], this.coords, 2);
                pdfMatrix.transformPoint(this.coords[10], this.coords[11], this.coords, 4);
                pdfMatrix.transformPoint(this.coords[10], this.coords[9], this.coords, 6);

                // First alternative: the first edge became horizontal (equal y) and the second
                // vertical (equal x), as after a quarter turn; second: the first edge stayed
                // vertical and the second horizontal. Comparisons are exact, so any rounding in
                // the transform leaves the flag false.
                fillRule = ((this.coords[1] == this.coords[3]) && (this.coords[2] == this.coords[4])) || ((this.coords[0] == this.coords[2]) && (this.coords[3] == this.coords[5]));
            }

        }

        this.painter.concatenateMatrix(op.getMatrix());
        // Flag bit 1 (value 2) selects nonzero winding, otherwise even-odd; data that is not a
        // Path is passed as null.
        this.painter.fillPathWithRule(op.getData() instanceof Path ? (Path)op.getData() : null, (op.getFlags() & 0x2) == 2 ? PDFFillMode.NON_ZERO_WINDING : PDFFillMode.EVEN_ODD, fillRule, this.rgbBuffer);
    }

    /**
     * Sets a clip from the operation's path. With flag bit 0 clear, and a path that passes
     * isAxisAlignedRect and stays axis-aligned in device space, the clip becomes an integer pixel
     * rectangle given directly in device coordinates; the operation matrix is not concatenated
     * there because the corners are already transformed. Every other case concatenates the matrix
     * and clips with the full path.
     */
    public void drawPathRect(GraphicsOperation op)
    {
        byte mode = (byte)(op.getFlags() & 0x1);
        double x1 = 0.0D; double x2 = 0.0D; double y1 = 0.0D; double y2 = 0.0D;

        boolean ret = false;
        if (mode == 0)
        {
            // The bounds are copied right after the call but used only when ret is true, in which
            // case isAxisAlignedRect has written them.
            ret = isAxisAlignedRect((Path)op.getData(), this.coords, 8);

            x1 = this.coords[8];
            x2 = this.coords[10];
            y1 = this.coords[9];
            y2 = this.coords[11];
        }

        if (ret)
        {
            PDFMatrix pdfMatrix = new PDFMatrix(this.currentMatrix);
            pdfMatrix.multiply(op.getMatrix());
            pdfMatrix.transformPoint(x1, y1, this.coords, 0);
            pdfMatrix.transformPoint(x1, y2, this.coords, 2);
            pdfMatrix.transformPoint(x2, y2, this.coords, 4);
            pdfMatrix.transformPoint(x2, y1, this.coords, 6);

            // Only the first edge, from (x1,y1) to (x1,y2), is tested, with tolerance 1e-5 on x
            // and 1e-4 on y; if it is vertical or horizontal, the device bounding box is taken
            // over all four corners.
            boolean aligned = (Math.abs(this.coords[0] - this.coords[2]) < 1.0E-5D) || (Math.abs(this.coords[1] - this.coords[3]) < 1.0E-4D);

            if (aligned)
            {
                x1 = Math.min(Math.min(this.coords[0], this.coords[2]), Math.min(this.coords[4], this.coords[6]));
                y1 = Math.min(Math.min(this.coords[1], this.coords[3]), Math.min(this.coords[5], this.coords[7]));
                x2 = Math.max(Math.max(this.coords[0], this.coords[2]), Math.max(this.coords[4], this.coords[6]));
                y2 = Math.max(Math.max(this.coords[1], this.coords[3]), Math.max(this.coords[5], this.coords[7]));
            }

            ret = aligned;
        }

        if (ret)
        {
            // Rounds position and size to the nearest pixel and keeps at least one pixel: for
            // x1=10.3 and x2=20.6 the clip starts at (int)10.8=10 with width (int)10.8=10, and a
            // span of 0.2 gives (int)0.7=0, raised to 1.
            int width = (int)(x2 - x1 + 0.5D);
            if (width == 0)
                width = 1;
            int height = (int)(y2 - y1 + 0.5D);
            if (height == 0)
                height = 1;
            this.painter.clipRect((int)(x1 + 0.5D), (int)(y1 + 0.5D), width, height);
        }
        else
        {
            this.painter.concatenateMatrix(op.getMatrix());
            // No stroke style is passed, and the last argument is true when flag bit 0 was set.
            this.painter.clipPath((Path)op.getData(), null, (op.getFlags() & 0x2) == 2 ? PDFFillMode.NON_ZERO_WINDING : PDFFillMode.EVEN_ODD, mode != 0);
        }
    }

    /**
     * Paints a shading into a temporary surface sized to the part of the painter's current bounds
     * it can cover, then composites that surface at the region's origin through the current mask.
     * Nothing is painted for a shading without a color space, for empty current bounds, or for an
     * empty intersection with the shading's bounding box.
     */
    public void drawShading(GraphicsOperation op)
    {
        ShadingData shading = (ShadingData)op.getData();
        if (shading.getColorSpace() == null) {
            return;
        }

        PDFMatrix matrix = new PDFMatrix(this.currentMatrix);
        matrix.multiply(shading.getMatrix());

        PDFRenderingSurfaceBoundingBox bb = new PDFRenderingSurfaceBoundingBox();
        this.painter.getCurrentBounds(bb);

        // Zero width or height means nothing can be visible, so no temporary surface is created.
        if ((bb.getWidth() != 0) && (bb.getHeight() != 0))
        {
            byte[] background = null;
            // The background is converted once to three RGB bytes; it fills the whole temporary
            // surface with alpha byte -1 before any painting.
            if (shading.hasBackground()) {
                background = new byte[3];
                shading.getColorSpace().convertToRgb(shading.getBackground(), 0, background, 0, this.currentLayer);
            }

            // The bounding box restricts the region only when it is well formed, x0 < x2 and y0 <
            // y2; an inverted or degenerate box is ignored and the shading covers the full current
            // bounds.
            if ((shading.getBBox()[0] < shading.getBBox()[2]) && (shading.getBBox()[1] < shading.getBBox()[3])) {
                double[] rect = matrix.transformRectangle(shading.getBBox()[0], shading.getBBox()[1], shading.getBBox()[2], shading.getBBox()[3]);
                bb = PDFRenderingSurfaceBoundingBox.intersect(bb, new PDFRenderingSurfaceBoundingBox(rect[0], rect[1], rect[2], rect[3]));
                if ((bb.getWidth() == 0) || (bb.getHeight() == 0)) {
                    return;
                }
            }

            // Shifts device coordinates so that bb's corner becomes (0,0): with bb from (40,30) to
            // (140,90) the local box is (0,0)-(100,60), matching the temporary surface size.
            // Multiplying in the shading matrix below lets the painters draw directly in that
            // local space.
            PDFMatrix offsetMatrix = PDFMatrix.translatedMatrix(-bb.getX1(), -bb.getY1());
            double[] rect = offsetMatrix.transformRectangle(bb.getX1(), bb.getY1(), bb.getX2(), bb.getY2());
            PDFRenderingSurfaceBoundingBox localBox = new PDFRenderingSurfaceBoundingBox(rect[0], rect[1], rect[2], rect[3]);

            // Gray targets are painted in RGBA first and converted afterwards.
            boolean convertToGray = false;
            PDFRenderingSurface shadingSurface;
            if (!(this.surface instanceof PDFGray8StripRenderingSurface) && !(this.surface instanceof PDFGray16StripRenderingSurface)) {
                if (!(this.surface instanceof PDFGray8BlockRenderingSurface) && !(this.surface instanceof PDFGray16BlockRenderingSurface)) {
                    shadingSurface = this.surface.createCompatibleSurface(0, 0, localBox.getWidth(), localBox.getHeight());
                } else {
                    convertToGray = true;
                    shadingSurface = new PDFRgbaByteBlockRenderingSurface(0, 0, localBox.getWidth(), localBox.getHeight());
                }
            } else {
                convertToGray = true;
                shadingSurface = new PDFRgbaByteStripRenderingSurface(0, 0, localBox.getWidth(), localBox.getHeight());
            }

            offsetMatrix.multiply(matrix);

            if (background != null) {
                shadingSurface.clear(background[0], background[1], background[2], -1);
            }

            // A missing ShadingType reads as 0 and, like any value outside 1..7 (1..5 on strip surfaces), paints nothing.
            // The surface, blank or holding the background, is still composited below.
            int shadingType = (int)shading.getDictionary().getAsNumber(PDFCosNames.ShadingType, 0.0D);

            // Strip surfaces need a cast to their int or byte strip type to reach the matching
            // ShadingPainter overload; inside each case the instanceof test picks the int version
            // and treats any other surface as a byte strip.
            if (!(shadingSurface instanceof PDFIntStripRenderingSurface) && !(shadingSurface instanceof PDFByteStripRenderingSurface))
            {
                // Each painter gets the operation alpha scaled to 0..255 and rounded: alpha 0.5
                // gives (int)(127.5+0.5)=128, and 1.0 gives 255.
                switch (shadingType)
                {
                case 1:
                    ShadingPainter.paintFunctionShading(shading, shadingSurface, offsetMatrix, (int)(op.getAlpha() * 255.0D + 0.5D), this.currentLayer);
                    break;
                case 2:
                    ShadingPainter.paintAxialShading(shading, shadingSurface, offsetMatrix, (int)(op.getAlpha() * 255.0D + 0.5D), this.currentLayer);
                    break;
                case 3:
                    ShadingPainter.paintRadialShading(shading, shadingSurface, offsetMatrix, (int)(op.getAlpha() * 255.0D + 0.5D), this.currentLayer);
                    break;
                case 4:
                    ShadingPainter.paintFreeFormShading(shading, shadingSurface, offsetMatrix, (int)(op.getAlpha() * 255.0D + 0.5D), this.currentLayer);
                    break;
                case 5:
                    ShadingPainter.paintLatticeFormShading(shading, shadingSurface, offsetMatrix, (int)(op.getAlpha() * 255.0D + 0.5D), this.currentLayer);
                    break;
                case 6:
                    ShadingPainter.paintCoonsPatchShading(shading, shadingSurface, offsetMatrix, (int)(op.getAlpha() * 255.0D + 0.5D), this.currentLayer);
                    break;
                case 7:
                    ShadingPainter.paintTensorPatchShading(shading, shadingSurface, offsetMatrix, (int)(op.getAlpha() * 255.0D + 0.5D), this.currentLayer);
                    break;
                default:
                    break;
                }
            }
            else
            {
                switch (shadingType)
                {
                case 1:
                    if (shadingSurface instanceof PDFIntStripRenderingSurface) {
                        ShadingPainter.paintFunctionShading(shading, (PDFIntStripRenderingSurface)shadingSurface, offsetMatrix, (int)(op.getAlpha() * 255.0D + 0.5D), this.currentLayer);
                        break;
                    }
                    ShadingPainter.paintFunctionShading(shading, (PDFByteStripRenderingSurface)shadingSurface, offsetMatrix, (int)(op.getAlpha() * 255.0D + 0.5D), this.currentLayer);
                    break;
                case 2:
                    if (shadingSurface instanceof PDFIntStripRenderingSurface) {
                        ShadingPainter.paintAxialShading(shading, (PDFIntStripRenderingSurface)shadingSurface, offsetMatrix, (int)(op.getAlpha() * 255.0D + 0.5D), this.currentLayer);
                        break;
                    }
                    ShadingPainter.paintAxialShading(shading, (PDFByteStripRenderingSurface)shadingSurface, offsetMatrix, (int)(op.getAlpha() * 255.0D + 0.5D), this.currentLayer);
                    break;
                case 3:
                    if (shadingSurface instanceof PDFIntStripRenderingSurface) {
                        ShadingPainter.paintRadialShading(shading, (PDFIntStripRenderingSurface)shadingSurface, offsetMatrix, (int)(op.getAlpha() * 255.0D + 0.5D), this.currentLayer);
                        break;
                    }
                    ShadingPainter.paintRadialShading(shading, (PDFByteStripRenderingSurface)shadingSurface, offsetMatrix, (int)(op.getAlpha() * 255.0D + 0.5D), this.currentLayer);
                    break;
                case 4:
                    if (shadingSurface instanceof PDFIntStripRenderingSurface) {
                        ShadingPainter.paintFreeFormShading(shading, (PDFIntStripRenderingSurface)shadingSurface, offsetMatrix, (int)(op.getAlpha() * 255.0D + 0.5D), this.currentLayer);
                        break;
                    }
                    ShadingPainter.paintFreeFormShading(shading, (PDFByteStripRenderingSurface)shadingSurface, offsetMatrix, (int)(op.getAlpha() * 255.0D + 0.5D), this.currentLayer);
                    break;
                case 5:
                    if (shadingSurface instanceof PDFIntStripRenderingSurface) {
                        ShadingPainter.paintLatticeFormShading(shading, (PDFIntStripRenderingSurface)shadingSurface, offsetMatrix, (int)(op.getAlpha() * 255.0D + 0.5D), this.currentLayer);
                        break;
                    }
                    ShadingPainter.paintLatticeFormShading(shading, (PDFByteStripRenderingSurface)shadingSurface, offsetMatrix, (int)(op.getAlpha() * 255.0D + 0.5D), this.currentLayer);
                    break;
                default:
                    break;
                }
            }

            // Gray targets receive a 16-bit gray surface converted from the RGBA painting; the
            // strip or block type chosen above decides which cast applies.
            if (convertToGray) {
                if (shadingSurface instanceof PDFRgbaByteStripRenderingSurface) {
                    shadingSurface = ((PDFRgbaByteStripRenderingSurface)shadingSurface).convertToGray16Surface();
                } else {
                    shadingSurface = ((PDFRgbaByteBlockRenderingSurface)shadingSurface).convertToGray16Surface();
                }
            }

            // Placement uses bb's origin, the same point offsetMatrix subtracted, so painted
            // pixels land where they were computed in device space.
            MaskRenderingSurface mask = this.painter.getCurrentMask();
            this.painter.compositeSurfaceRegion(shadingSurface, 0, 0, shadingSurface.getWidth(), shadingSurface.getHeight(), bb.getX1(), bb.getY1(), mask, 0);
        }
    }

    /**
     * Concatenates the operation matrix, then picks a drawing routine. If the first strip holds
     * exactly four bytes per pixel, for example 40000 bytes for a 100 by 100 image, the image is
     * drawn as transparent; otherwise one without palette is drawn opaque, an 8-bit palette image
     * as indexed, and 1, 2 or 4-bit palette images through the palette routines. Other palette
     * depths match no case and draw nothing.
     */
    public void drawImage(GraphicsOperation op) {
        ImagePaint paint = (ImagePaint)op.getData();
        ImagePattern pattern = paint.getPattern();
        // The cast requires the image stream to be a PDFImageStream, and the strip test below
        // requires at least one strip.
        PDFImageStream imageStream = (PDFImageStream)pattern.getVisualImage().getImageStream();

        this.painter.concatenateMatrix(op.getMatrix());

        if (imageStream.getStrips()[0].length == pattern.getWidth() * pattern.getHeight() * 4)
            this.painter.drawTransparentImage(pattern.getVisualImage(), op.getAlpha(), true, this.rendererSettings.getImageOptions());
        else if (pattern.getVisualImage().getPalette() == null)
            this.painter.drawOpaqueImage(pattern.getVisualImage(), op.getAlpha(), true, this.rendererSettings.getImageOptions());
        else if (pattern.getVisualImage().getBitsPerComponent() == 8)
            this.painter.drawIndexedImage(pattern.getVisualImage(), op.getAlpha(), true, this.rendererSettings.getImageOptions());
        else
        {
            byte[] palette = pattern.getVisualImage().getPalette();

            switch (pattern.getVisualImage().getBitsPerComponent())
            {
            case 1:
                // A 1-bit palette whose first eight bytes equal exactly the tested values takes
                // drawBlackWhiteImage; any other 1-bit palette uses drawPaletteImage. The palette
                // must hold at least eight bytes, or the comparison throws
                // ArrayIndexOutOfBoundsException.
                if ((palette[0] == 0) && (palette[1] == 0) && (palette[2] == 0) && (palette[3] == -1) && (palette[4] == -1) && (palette[5] == -1) && (palette[6] == -1) && (palette[7] == -1))
                    this.painter.drawBlackWhiteImage(pattern.getVisualImage(), pattern.getVisualImage().getPalette(), op.getAlpha(), false, this.rendererSettings.getImageOptions());
                else
                    this.painter.drawPaletteImage(pattern.getVisualImage(), pattern.getVisualImage().getPalette(), op.getAlpha(), false, this.rendererSettings.getImageOptions());
                break;
            case 2:
            case 4:
                this.painter.drawPaletteImage(pattern.getVisualImage(), pattern.getVisualImage().getPalette(), op.getAlpha(), false, this.rendererSettings.getImageOptions());
                break;
            }
        }
    }

    /**
     * Draws through drawPaletteImage with an eight-byte palette built here rather than the image's
     * own: the first four bytes are fixed, and bytes 4 to 6 come from the operation's color
     * converted through rgbBuffer, which this call overwrites.
     */
    public void drawInlineImage(GraphicsOperation op) {
        op.getColorSpace().convertToRgb(op.getColorComponents(), 0, this.rgbBuffer, 0, this.currentLayer);

        byte[] data = new byte[8];

        data[0] = -1; 
        data[1] = -1; 
        data[2] = -1; 
        data[3] = 0;

        data[4] = this.rgbBuffer[0]; 
        data[5] = this.rgbBuffer[1]; 
        data[6] = this.rgbBuffer[2]; 
        data[7] = -1;

        this.painter.concatenateMatrix(op.getMatrix());

        ImagePaint paint = (ImagePaint)op.getData();
        ImagePattern pattern = paint.getPattern();

        this.painter.drawPaletteImage(pattern.getVisualImage(), data, op.getAlpha(), false, this.rendererSettings.getImageOptions());
    }

    /**
     * Pushes the current painter and surface, then redirects drawing into a new offscreen surface
     * sized to the form's bounding box in device space. A form whose transformed box reaches past
     * 110% of the page's upper-right corner uses the bounding box clipped to the page instead. The
     * new base matrix maps the device-space box onto the surface origin, and endForm stores the
     * finished surface as the pattern's tile.
     */
    public void beginForm(GraphicsOperation op) {
        this.painterStack.push(this.painter);
        this.surfaceStack.push(this.surface);

        ColorPattern pattern = (ColorPattern)op.getData();
        boolean clipped = false;

        double[] bbox = pattern.getBBox();
        double[] box = pattern.getMatrix().transformRectangle(bbox[0], bbox[1], bbox[2], bbox[3]);

        // With a page upper-right x of 612 the limit is 673.2, so a box reaching x=700 switches to
        // the clipped box; y is checked the same way against the upper-right y.
        if ((box[2] > 1.1D * this.pageRectangle.getURX()) || (box[3] > 1.1D * this.pageRectangle.getURY())) {
            bbox = pattern.getClippedBBox(this.pageRectangle);
            box = pattern.getMatrix().transformRectangle(bbox[0], bbox[1], bbox[2], bbox[3]);
            clipped = true;
        }

        // surfaceBox is the form box in device coordinates, transformed by the pattern matrix and
        // then by currentMatrix.
        double[] surfaceBox = this.currentMatrix.transformRectangle(box[0], box[1], box[2], box[3]);
        PDFMatrix matrix = new PDFMatrix(this.currentMatrix);
        matrix.multiply(pattern.getMatrix());

        bbox = pattern.getBBox();
        if (clipped) {
            bbox = pattern.getClippedBBox(this.pageRectangle);
        }

        box = matrix.transformRectangle(bbox[0], bbox[1], bbox[2], bbox[3]);
        // Moves the box to the origin while keeping its size: (100,200)-(300,260) becomes
        // (0,0)-(200,60), which createAlignMatrix uses as its target and which sets the surface
        // size.
        box[2] -= box[0]; box[0] = 0.0D;
        box[3] -= box[1]; box[1] = 0.0D;

        matrix = createAlignMatrix(surfaceBox, box);
        matrix.multiply(this.currentMatrix);

        // Rounded to the nearest pixel: a 200.4 by 59.6 box gives a 200 by 60 surface.
        int width = (int)(box[2] - box[0] + 0.5D);
        int height = (int)(box[3] - box[1] + 0.5D);

        this.surface = this.surface.createCompatibleSurface(0, 0, width, height);
        this.painter = new RenderingContext(this.surface, this.currentLayer, this.resolution, this.lookupTable);
        this.painter.clipRect(0, 0, width, height);
        this.painter.setPatternMatrix(this.baseMatrix);
        this.painter.setBaseMatrix(matrix);
        // The form surface starts with the three color bytes at -1 and an alpha byte of 0.
        this.painter.clearSurface((byte)-1, (byte)-1, (byte)-1, (byte)0);

        // Drawing inside the form uses this matrix until endForm restores currentMatrix from the
        // popped painter.
        this.currentMatrix = matrix;
    }

    /**
     * Returns a scale-and-translate matrix, with no rotation or shear, that maps box1's (x1,y1)
     * corner onto box2's and box1's extent onto box2's. For box1 (50,100)-(250,160) and box2
     * (0,0)-(200,60) the scales are (0-200)/(50-250)=1 and (0-60)/(100-160)=1, and the offsets
     * 0-50*1=-50 and 0-100*1=-100. A box1 side shorter than about 0.001 uses scale 1 on that axis
     * instead of dividing by almost zero.
     */
    private PDFMatrix createAlignMatrix(double[] box1, double[] box2)
    {
        int x1 = 0; int y1 = 1; int x2 = 2; int y2 = 3;
        PDFMatrix m = new PDFMatrix();

        double width1 = box1[x1] - box1[x2];
        m.setM11(Math.abs(width1) < 0.0010000000474974513D ? 1.000000E+000000D : (box2[x1] - box2[x2]) / width1);
        double height1 = box1[y1] - box1[y2];
        m.setM22(Math.abs(height1) < 0.0010000000474974513D ? 1.000000E+000000D : (box2[y1] - box2[y2]) / height1);
        m.setTX(box2[x1] - box1[x1] * m.getM11());
        m.setTY(box2[y1] - box1[y1] * m.getM22());
        m.setM12(0.000000E+000000D);
        m.setM21(0.000000E+000000D);
        
        return m;
    }

    /**
     * Must follow the matching beginForm. The form surface becomes the pattern's tile and is
     * cached under the pattern object; then the enclosing surface and painter are restored, and
     * currentMatrix is reset from that painter's base matrix.
     */
    public void endForm(GraphicsOperation op, HashMap<Object, Object> cache) {
        ColorPattern pattern = (ColorPattern)op.getData();
        pattern.setTile(this.surface);
        cache.put(pattern, this.surface);
        this.surface = this.surfaceStack.pop();
        this.painter = this.painterStack.pop();
        this.currentMatrix = this.painter.getBaseMatrix();
    }

    /**
     * Expects op data to be an Object array with a Path at index 0 and a ColorPattern at index 1.
     * It draws the tile stored by endForm at the operation's alpha; a null pattern, or one without
     * a tile yet, draws nothing.
     */
    public void drawPattern(GraphicsOperation op, HashMap<Object, Object> cache) {
        Object[] objects = (Object[])op.getData();
        Path clip = (Path)objects[0];
        ColorPattern pattern = (ColorPattern)objects[1];

        if ((pattern != null) && (pattern.getTile() != null))
        {
            this.painter.drawTiledSurface(pattern, op.getAlpha());
            return;
        }
    }

    /**
     * Starts drawing a soft mask's content into its own surface. The mask's bounding box is mapped
     * through the operation matrix and currentMatrix, enclosed in a device-space box and
     * intersected with the painter's current bounds. A non-empty result gets a soft-mask surface
     * of that size, recorded in SoftMaskData for the current layer; an empty one gets a 0 by 0
     * surface and records nothing.
     */
    public void beginSoftMask(GraphicsOperation op, double scaleX, double scaleY) {
        this.surfaceStack.push(this.surface);
        this.painterStack.push(this.painter);

        Object[] objects = (Object[])op.getData();

        SoftMaskData mask = (SoftMaskData)objects[0];
        double[] bbox = (double[])objects[1];
        // Normalizes the corners, so a box given as (100,50,20,10) is handled as (20,10)-(100,50).
        double x1 = Math.min(bbox[0], bbox[2]);
        double x2 = Math.max(bbox[0], bbox[2]);
        double y1 = Math.min(bbox[1], bbox[3]);
        double y2 = Math.max(bbox[1], bbox[3]);

        PDFPoint p1 = new PDFPoint(x1, y1);
        PDFPoint p2 = new PDFPoint(x2, y1);
        PDFPoint p3 = new PDFPoint(x1, y2);
        PDFPoint p4 = new PDFPoint(x2, y2);

        p1 = op.getMatrix().transformPoint(p1);
        p2 = op.getMatrix().transformPoint(p2);
        p3 = op.getMatrix().transformPoint(p3);
        p4 = op.getMatrix().transformPoint(p4);

        // All four corners are transformed because rotation or skew can move any of them to the
        // extreme x or y.
        p1 = this.currentMatrix.transformPoint(p1);
        p2 = this.currentMatrix.transformPoint(p2);
        p3 = this.currentMatrix.transformPoint(p3);
        p4 = this.currentMatrix.transformPoint(p4);

        x1 = Math.min(Math.min(p1.getX(), p2.getX()), Math.min(p3.getX(), p4.getX()));
        y1 = Math.min(Math.min(p1.getY(), p2.getY()), Math.min(p3.getY(), p4.getY()));
        x2 = Math.max(Math.max(p1.getX(), p2.getX()), Math.max(p3.getX(), p4.getX()));
        y2 = Math.max(Math.max(p1.getY(), p2.getY()), Math.max(p3.getY(), p4.getY()));

        PDFRenderingSurfaceBoundingBox bb = new PDFRenderingSurfaceBoundingBox(x1, y1, x2, y2);
        PDFRenderingSurfaceBoundingBox bb2 = new PDFRenderingSurfaceBoundingBox();
        this.painter.getCurrentBounds(bb2);
        bb = PDFRenderingSurfaceBoundingBox.intersect(bb, bb2);

        // A fresh copy, so the offset applied below changes only the mask's matrix and not the
        // object the enclosing painter may still hold.
        this.currentMatrix = new PDFMatrix(this.currentMatrix);

        if ((bb.getWidth() > 0) && (bb.getHeight() > 0)) {
            PDFRenderingSurface tmpSurface = this.surface.createCompatibleSoftMaskRenderingSurface(0, 0, bb.getWidth(), bb.getHeight());

            this.surface = tmpSurface;
            this.painter = new RenderingContext(this.surface, this.currentLayer, this.resolution, this.lookupTable);

            // Shifts device space so bb's corner maps to (0,0) on the mask surface: with bb
            // starting at (40,30), a point at device (50,35) lands at (10,5).
            this.currentMatrix.setTX(this.currentMatrix.getTX() - bb.getX1());
            this.currentMatrix.setTY(this.currentMatrix.getTY() - bb.getY1());

            this.painter.setBaseMatrix(this.currentMatrix);
            this.painter.setPatternMatrix(this.currentMatrix);
            this.painter.clipRect(0, 0, bb.getWidth(), bb.getHeight());

            // endSoftMask reads these slots; in the empty branch they keep whatever they held
            // before.
            mask.getSurfaces()[this.currentLayer] = tmpSurface;
            mask.getBounds()[this.currentLayer] = bb;
        }
        else
        {
            this.surface = this.surface.createCompatibleSurface(0, 0, 0, 0);
            this.painter = new RenderingContext(this.surface, this.currentLayer, this.resolution, this.lookupTable);
        }

        // Luminosity masks start filled with the group's backdrop converted to RGB with alpha byte
        // -1, reading the backdrop as gray when the group has no color space; other masks keep the
        // surface as created.
        if (mask.isLuminosity())
        {
            PDFColorSpace colorSpace = mask.getGroup().getColorSpace();

            if (colorSpace == null) {
                colorSpace = new PDFGrayColorSpace();
            }

            byte[] backdrop = new byte[3];
            colorSpace.convertToRgb(mask.getBackdrop(), 0, backdrop, 0, this.currentLayer);
            this.painter.clearSurface(backdrop[0], backdrop[1], backdrop[2], (byte)-1);
        }
    }

    /**
     * Pops the enclosing painter and surface, then converts the surface recorded for the current
     * layer into a mask surface, tagged with the bounds from beginSoftMask. With a transfer
     * function the mask is first expanded to the enclosing painter's current bounds and the
     * function applied. The mask replaces the raw surface in SoftMaskData, where setSoftMask picks
     * it up.
     */
    public void endSoftMask(GraphicsOperation op) {
        SoftMaskData mask = (SoftMaskData)op.getData();
        RenderingContext painter2 = this.painterStack.pop();
        PDFRenderingSurface surface2 = this.surfaceStack.pop();

        PDFRenderingSurface maskSource = mask.getSurfaces()[this.currentLayer];
        PDFRenderingSurfaceBoundingBox bb = mask.getBounds()[this.currentLayer];

        if (maskSource != null) {
            MaskRenderingSurface maskSurface = maskSource.convertToSoftMask(mask.isLuminosity());
            ((PDFRenderingSurface)maskSurface).bounds = bb;

            if (mask.getTransferFunction() != null)
            {
                bb = new PDFRenderingSurfaceBoundingBox();
                painter2.getCurrentBounds(bb);

                maskSurface = maskSurface.expand(bb);
                maskSurface.applyTransferFunction(mask.getTransferFunction());
            }

            mask.getSurfaces()[this.currentLayer] = (PDFRenderingSurface)maskSurface;
        }

        this.painter = painter2;
        this.surface = surface2;
        this.currentMatrix = this.painter.getBaseMatrix();
    }

    /**
     * Installs the mask built by endSoftMask for the current layer as the painter's clip mask, so
     * it must run after endSoftMask. Data that is not SoftMaskData, or an empty layer slot,
     * installs null.
     */
    public void setSoftMask(GraphicsOperation op) {
        MaskRenderingSurface mask = null;

        SoftMaskData maskData = op.getData() instanceof SoftMaskData ? (SoftMaskData)op.getData() : null;

        if (maskData != null) {
            mask = (MaskRenderingSurface)maskData.getSurfaces()[this.currentLayer];
        }
        this.painter.setClipMask(mask);
    }

    /**
     * Works like beginSoftMask but for a transparency group: op data holds the group at index 0
     * and its bounding box at index 2, and content is drawn into a device-aligned surface covering
     * the clipped box. The bounds are stored as the new painter's client data, where
     * endTransparencyGroup reads them to place the result.
     */
    public void beginTransparencyGroup(GraphicsOperation op, double scaleX, double scaleY) {
        this.surfaceStack.push(this.surface);
        this.painterStack.push(this.painter);

        Object[] objects = (Object[])op.getData();
        PDFTransparencyGroup group = (PDFTransparencyGroup)objects[0];
        double[] bbox = (double[])objects[2];

        double x1 = Math.min(bbox[0], bbox[2]);
        double x2 = Math.max(bbox[0], bbox[2]);
        double y1 = Math.min(bbox[1], bbox[3]);
        double y2 = Math.max(bbox[1], bbox[3]);

        PDFPoint p1 = new PDFPoint(x1, y1);
        PDFPoint p2 = new PDFPoint(x2, y1);
        PDFPoint p3 = new PDFPoint(x1, y2);
        PDFPoint p4 = new PDFPoint(x2, y2);

        p1 = op.getMatrix().transformPoint(p1);
        p2 = op.getMatrix().transformPoint(p2);
        p3 = op.getMatrix().transformPoint(p3);
        p4 = op.getMatrix().transformPoint(p4);

        p1 = this.currentMatrix.transformPoint(p1);
        p2 = this.currentMatrix.transformPoint(p2);
        p3 = this.currentMatrix.transformPoint(p3);
        p4 = this.currentMatrix.transformPoint(p4);

        x1 = Math.min(Math.min(p1.getX(), p2.getX()), Math.min(p3.getX(), p4.getX()));
        y1 = Math.min(Math.min(p1.getY(), p2.getY()), Math.min(p3.getY(), p4.getY()));
        x2 = Math.max(Math.max(p1.getX(), p2.getX()), Math.max(p3.getX(), p4.getX()));
        y2 = Math.max(Math.max(p1.getY(), p2.getY()), Math.max(p3.getY(), p4.getY()));

        PDFRenderingSurfaceBoundingBox bb = new PDFRenderingSurfaceBoundingBox(x1, y1, x2, y2);
        PDFRenderingSurfaceBoundingBox bb2 = new PDFRenderingSurfaceBoundingBox();
        this.painter.getCurrentBounds(bb2);
        bb = PDFRenderingSurfaceBoundingBox.intersect(bb, bb2);

        this.currentMatrix = new PDFMatrix(this.currentMatrix);

        if ((bb.getWidth() > 0) && (bb.getHeight() > 0)) {
            // The last argument is true only for a non-isolated group while the enclosing painter
            // uses normal blending. The surface is created at bb's device position and then moved
            // to (0,0), matching the offset applied to currentMatrix below.
            this.surface = this.surface.createCompatibleSurface(bb.getX1(), bb.getY1(), bb.getWidth(), bb.getHeight(), (!group.isIsolated()) && (this.painter.getBlendMode() == PDFBlendMode.NORMAL));
            this.surface.setLocation(0, 0);
            this.painter = new RenderingContext(this.surface, this.currentLayer, this.resolution, this.lookupTable);

            this.currentMatrix.setTX(this.currentMatrix.getTX() - bb.getX1());
            this.currentMatrix.setTY(this.currentMatrix.getTY() - bb.getY1());

            this.painter.setBaseMatrix(this.currentMatrix);
            // Unlike soft masks, the pattern matrix stays the unshifted page matrix.
            this.painter.setPatternMatrix(this.baseMatrix);
            this.painter.clipRect(0, 0, bb.getWidth(), bb.getHeight());
        } else {
            // An empty intersection still gets a painter, so drawing inside the group has a
            // target; the bb stored below then has a width or height that is not positive.
            this.surface = this.surface.createCompatibleSurface(0, 0, 0, 0);
            this.painter = new RenderingContext(this.surface, this.currentLayer, this.resolution, this.lookupTable);
        }

        this.painter.setClientData(bb);
    }

    /**
     * Composites the finished group onto the enclosing painter at the bounds stored by
     * beginTransparencyGroup. If the enclosing painter has a mask, the part under those bounds is
     * extracted and used. An alpha other than 1 first scales the group surface: 0.5 becomes
     * (int)(127.5+0.5)=128.
     */
    public void endTransparencyGroup(GraphicsOperation op) {
        PDFTransparencyGroup group = (PDFTransparencyGroup)op.getData();
        PDFRenderingSurfaceBoundingBox bb = (PDFRenderingSurfaceBoundingBox)this.painter.getClientData();

        RenderingContext painter2 = this.painterStack.pop();
        PDFRenderingSurface surface2 = this.surfaceStack.pop();

        MaskRenderingSurface mask = null;
        MaskRenderingSurface softMask = painter2.getCurrentMask();
        if (softMask != null) {
            mask = softMask.extract(bb);
        }

        if (op.getAlpha() != 1.0D)
        {
            this.surface.adjustAlpha((int)(op.getAlpha() * 255.0D + 0.5D));
        }

        // The group surface sits at (0,0), so its whole area is copied back with its corner at
        // bb's device origin.
        painter2.compositeSurfaceRegion(this.surface, 0, 0, this.surface.getWidth(), this.surface.getHeight(), bb.getX1(), bb.getY1(), mask, 0);

        this.painter = painter2;
        this.surface = surface2;
        this.currentMatrix = this.painter.getBaseMatrix();
    }

    // Checks whether the path is a single closed rectangle made of axis-parallel lines,
    // storing its bounds (x1, y1, x2, y2) into resultCoords starting at index.
    private boolean isAxisAlignedRect(Path path, double[] resultCoords, int index)
    {
        // Accepts a first segment of type 1, then exactly three type 2 segments that each change
        // only x or only y, then a closing step: either type 6 with the last point differing from
        // the start in exactly one coordinate, or a fourth type 2 back to the start, optionally
        // followed by one type 6. Example: start (10,20), lines to (110,20), (110,70), (10,70),
        // then type 6 stores 10,20,110,70 and returns true.
        PathData points = path.getFirstSegment();
        if (points.getType() != 1)
            return false;

        double xStart = points.getPoints()[0];
        double yStart = points.getPoints()[1];

        // Sentinel bounds; the start point replaces all four for coordinates within plus or minus
        // 999999.
        double x1 = 999999.0D;
        double y1 = 999999.0D;
        double x2 = -999999.0D;
        double y2 = -999999.0D;

        if (xStart < x1)
            x1 = xStart;
        if (yStart < y1)
            y1 = yStart;
        if (xStart > x2)
            x2 = xStart;
        if (yStart > y2)
            y2 = yStart;

        int lineCounter = 0;
        double xLast = xStart;
        double yLast = yStart;

        double dx = 0.0D;
        double dy = 0.0D;

        PathData next = points.getNext();
        while (next != null)
        {
          if (next.getType() != 2)
            return false;

          double x = next.getPoints()[0];
          double y = next.getPoints()[1];

          if (x < x1)
            x1 = x;
          if (y < y1)
            y1 = y;
          if (x > x2)
            x2 = x;
          if (y > y2) {
            y2 = y;
          }
          // Rejects a segment that changes both coordinates, such as a diagonal, or neither, such
          // as a zero-length line; exactly one of x and y must differ from the previous point.
          if (((xLast != x) || (yLast == y)) && ((xLast == x) || (yLast != y)))
          {
            return false;
          }

          xLast = x;
          yLast = y;

          lineCounter++;

          next = next.getNext();

          // Stopping after the third line leaves next on the fourth segment, which decides how the
          // shape closes.
          if (lineCounter == 3)
          {
            break;
          }

        }

        // Bounds are written once the first three lines pass the loop, even if the path is
        // rejected below; drawPathRect copies them regardless but uses them only after a true
        // result.
        resultCoords[(index++)] = x1;
        resultCoords[(index++)] = y1;
        resultCoords[(index++)] = x2;
        resultCoords[(index++)] = y2;

        if (lineCounter != 3)
            return false;
        if (next == null) {
            return false;
        }

        // For a type 6 close, the implied last edge from the last point back to the start must
        // also be axis-parallel. After it, the tail may be empty, a second type 6, a lone type 1,
        // or type 1 followed by type 6.
        if (next.getType() == 6)
        {
            if (((xLast == xStart) && (yLast != yStart)) || ((xLast != xStart) && (yLast == yStart))) {
                boolean endsAfterClose = next.getNext() == null;
                boolean closedTwice = false;
                boolean trailingMove = false;
                boolean trailingMoveClose = false;
                if (!endsAfterClose) {
                    closedTwice = ((next.getNext().getType() == 6) && (next.getNext().getNext() == null));
                    trailingMove = ((next.getNext().getType() == 1) && (next.getNext().getNext() == null));
                    if (next.getNext().getNext() != null) {
                        trailingMoveClose = ((next.getNext().getType() == 1) && (next.getNext().getNext().getType() == 6) && (next.getNext().getNext().getNext() == null));
                    }
                }

                return (endsAfterClose) || (closedTwice) || (trailingMove) || (trailingMoveClose);
            }
        }
        else if (next.getType() == 2)
        {
            // A fourth line must land exactly on the start point, the third point must differ from
            // the start in exactly one coordinate, and the only tail allowed is a single type 6.
            if ((next.getPoints()[0] == xStart) && (next.getPoints()[1] == yStart) && ((xLast == xStart) != (yLast == yStart)) && ((next
              .getNext() == null) || ((next.getNext() != null) && (next.getNext().getType() == 6) && 
              (next.getNext().getNext() == null))))
            {
              return true;
            }

        }

        return false;
    }
}
