/*
 * Appends each call as one GraphicsOperation at the tail of a singly linked list, whose head is
 * operation and whose tail is last. Every recording method goes through add, so a subclass that
 * overrides it, as ParallelGraphicsDevice does with synchronized, covers them all. Each operation
 * takes its CTM, blend mode and fill colour from the state at the moment of the call. Stroke and
 * stroke-side calls then replace that colour with the stroke colour.
 */
package com.evnotor.pdf4java.render.contentstream;

import com.evnotor.pdf4java.graphics.PDFFillMode;
import com.evnotor.pdf4java.graphics.PDFTransparencyGroup;

/// Records what a PageRenderer draws as a list of GraphicsOperation, to be played back onto a
/// ContentRenderer. Paths are copied, since the content parser reuses its path objects.
public class GraphicsDevice
{
    /// The first recorded operation.
    public GraphicsOperation operation;
    /**
     * The tail; it is null until the first add, which is how add tells an empty list from a filled
     * one.
     */
    private GraphicsOperation last;

    protected GraphicsOperation add(int kind, Object data, ExtendedGraphicsState gs)
    {
        GraphicsOperation op = new GraphicsOperation(kind, data, gs);
        // On an empty list the new operation becomes the head; otherwise it is linked after the
        // tail. Either way it becomes the new tail, so each append takes constant time.
        if (last == null)
            operation = op;
        else
            last.setNext(op);
        last = op;
        // The operation is returned already linked, so the setters that callers run afterwards
        // change the recorded operation itself.
        return op;
    }

    public void saveState(ExtendedGraphicsState gs)
    {
        add(GraphicsOperation.SAVE_STATE, null, gs);
    }

    public void restoreState(ExtendedGraphicsState gs)
    {
        add(GraphicsOperation.RESTORE_STATE, null, gs);
    }

    /// The blend mode of the state has changed.
    public void prepareState(ExtendedGraphicsState gs)
    {
        add(GraphicsOperation.PREPARE_STATE, null, gs);
    }

    /// The blend mode or soft mask of the state has changed.
    public void applyExtendedState(ExtendedGraphicsState gs)
    {
        // The soft mask is held as it is at this call, and may be null; a later setSoftMask on the
        // state does not change this record.
        add(GraphicsOperation.EXTENDED_STATE, gs.getSoftMask(), gs);
    }

    public void strokePath(Path path, ExtendedGraphicsState gs, boolean isText)
    {
        // The constructor recorded the fill colour; setColor replaces it with the stroke colour
        // and alpha.
        GraphicsOperation op = add(GraphicsOperation.STROKE_PATH, new Path(path), gs);
        op.setColor(gs.getStrokeColorSpace(), gs.getStrokeColor(), gs.getStrokeAlpha());
        op.setStrokeStyle(new StrokeStyle(gs));
        op.setFlags(isText ? 1 : 0);
    }

    public void fillPath(Path path, ExtendedGraphicsState gs, PDFFillMode fillMode, boolean isText)
    {
        GraphicsOperation op = add(GraphicsOperation.FILL_PATH, new Path(path), gs);
        // For example, text filled with the non-zero winding rule gives 1 | 2 = 3, and a non-text
        // even-odd fill gives 0.
        op.setFlags((isText ? 1 : 0) | (fillMode == PDFFillMode.NON_ZERO_WINDING ? 2 : 0));
    }

    public void clipPath(Path path, ExtendedGraphicsState gs, PDFFillMode fillMode, boolean isText)
    {
        add(GraphicsOperation.CLIP_PATH, new Path(path), gs).setFlags((isText ? 1 : 0) | (fillMode == PDFFillMode.NON_ZERO_WINDING ? 2 : 0));
    }

    public void clipStroke(Path path, ExtendedGraphicsState gs)
    {
        add(GraphicsOperation.CLIP_STROKE, new Path(path), gs).setStrokeStyle(new StrokeStyle(gs));
    }

    public void paintShading(Shading shading, ExtendedGraphicsState gs, boolean isText, boolean isStroke)
    {
        GraphicsOperation op = add(GraphicsOperation.PAINT_SHADING, shading, gs);
        // A non-stroke shading or pattern keeps the fill colour set by the constructor.
        if (isStroke)
            op.setColor(gs.getStrokeColorSpace(), gs.getStrokeColor(), gs.getStrokeAlpha());
    }

    public void paintPattern(Path path, ExtendedGraphicsState gs, boolean isStroke)
    {
        ColorPattern pattern = isStroke ? gs.getStrokePattern() : gs.getFillPattern();
        // The data is a two-element array: index 0 is a copy of the path, index 1 the pattern,
        // which is null if the state has none on that side.
        GraphicsOperation op = add(GraphicsOperation.PAINT_PATTERN, new Object[] { new Path(path), pattern }, gs);
        if (isStroke)
            op.setColor(gs.getStrokeColorSpace(), gs.getStrokeColor(), gs.getStrokeAlpha());
    }

    public void drawObject(ImagePaint image, ExtendedGraphicsState gs)
    {
        add(GraphicsOperation.DRAW_IMAGE, image, gs);
    }

    /// Draws a stencil mask in the fill colour.
    public void drawClippedObject(ImagePaint image, ExtendedGraphicsState gs)
    {
        add(GraphicsOperation.DRAW_STENCIL, image, gs);
    }

    public void beginSoftMask(double[] bbox, ExtendedGraphicsState gs)
    {
        // The data array holds the soft mask and a clone of bbox, so the caller may reuse its own
        // array.
        add(GraphicsOperation.BEGIN_SOFT_MASK, new Object[] { gs.getSoftMask(), bbox.clone() }, gs);
    }

    public void endSoftMask(ExtendedGraphicsState gs)
    {
        add(GraphicsOperation.END_SOFT_MASK, gs.getSoftMask(), gs);
    }

    public void beginPattern(ColorPattern pattern, ExtendedGraphicsState gs)
    {
        add(GraphicsOperation.BEGIN_PATTERN, pattern, gs);
    }

    public void endPattern(ColorPattern pattern)
    {
        // With no state, the operation gets a new PDFMatrix(), NORMAL blend mode, alpha 1 and no
        // colour.
        add(GraphicsOperation.END_PATTERN, pattern, null);
    }

    public void beginGroup(double[] bbox, double[] absBBox, ExtendedGraphicsState gs, PDFTransparencyGroup group)
    {
        // The array order is group, absBBox, bbox; only bbox is cloned, and absBBox is held as
        // passed.
        add(GraphicsOperation.BEGIN_GROUP, new Object[] { group, absBBox, bbox.clone() }, gs);
    }

    public void endGroup(ExtendedGraphicsState gs, PDFTransparencyGroup group)
    {
        add(GraphicsOperation.END_GROUP, group, gs);
    }
}
