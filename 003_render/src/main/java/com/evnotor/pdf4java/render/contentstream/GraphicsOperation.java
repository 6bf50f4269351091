/*
 * Holds one step recorded by a GraphicsDevice. The kind, data and matrix are fixed at
 * construction; colour, stroke style and flags come from package-private setters that the device
 * calls just after linking. The kind tells a reader which type getData holds, and next chains
 * operations in recording order. Without a state, the matrix is new PDFMatrix(), the blend mode is
 * NORMAL, alpha is 1 and there is no colour.
 */
package com.evnotor.pdf4java.render.contentstream;

import com.evnotor.pdf4java.graphics.PDFBlendMode;
import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpace;

/// One recorded drawing operation of a page, linked to the next one: its kind, its data (a Path,
/// shading, image, pattern, soft mask or group) and the state it is drawn with.
public class GraphicsOperation
{
    public static final int SAVE_STATE = 1;
    public static final int RESTORE_STATE = 2;
    public static final int PREPARE_STATE = 3;
    public static final int EXTENDED_STATE = 4;
    public static final int STROKE_PATH = 5;
    public static final int FILL_PATH = 6;
    public static final int CLIP_PATH = 7;
    public static final int CLIP_STROKE = 8;
    public static final int PAINT_SHADING = 9;
    public static final int PAINT_PATTERN = 10;
    public static final int DRAW_IMAGE = 11;
    public static final int DRAW_STENCIL = 12;
    public static final int BEGIN_SOFT_MASK = 13;
    public static final int END_SOFT_MASK = 14;
    public static final int BEGIN_PATTERN = 15;
    public static final int END_PATTERN = 16;
    public static final int BEGIN_GROUP = 17;
    public static final int END_GROUP = 18;

    private final int kind;
    private final Object data;
    private final PDFMatrix matrix;
    private PDFColorSpace colorSpace;
    private double[] colorComponents;
    private double alpha = 1;
    private PDFBlendMode blendMode = PDFBlendMode.NORMAL;
    private StrokeStyle strokeStyle;
    private int flags;
    private GraphicsOperation next;

    /// The operation of the kind with its data, the state's CTM, blend mode and fill colour.
    GraphicsOperation(int kind, Object data, ExtendedGraphicsState gs)
    {
        this.kind = kind;
        this.data = data;
        // A null state is passed by endPattern; it then gets a fresh matrix instead of a CTM.
        matrix = gs != null ? new PDFMatrix(gs.getCTM()) : new PDFMatrix();
        if (gs != null)
        {
            blendMode = gs.getBlendMode();
            // Every operation with a state starts with the fill colour; stroke operations
            // overwrite it afterwards through setColor.
            setColor(gs.getFillColorSpace(), gs.getFillColor(), gs.getFillAlpha());
        }
    }

    void setColor(PDFColorSpace colorSpace, double[] components, double alpha)
    {
        this.colorSpace = colorSpace;
        // The components are cloned, so later changes to the state's colour array do not reach the
        // recorded operation; null stays null.
        colorComponents = components != null ? components.clone() : null;
        this.alpha = alpha;
    }

    void setStrokeStyle(StrokeStyle value)
    {
        strokeStyle = value;
    }

    void setFlags(int value)
    {
        flags = value;
    }

    void setNext(GraphicsOperation value)
    {
        // Only the recording device links operations; the last one keeps next null, which ends a
        // walk over the list.
        next = value;
    }

    public int getKind()
    {
        return kind;
    }

    public GraphicsOperation getNext()
    {
        return next;
    }

    public Object getData()
    {
        return data;
    }

    public PDFMatrix getMatrix()
    {
        return matrix;
    }

    public PDFColorSpace getColorSpace()
    {
        return colorSpace;
    }

    public double[] getColorComponents()
    {
        return colorComponents;
    }

    public double getAlpha()
    {
        return alpha;
    }

    public PDFBlendMode getBlendMode()
    {
        return blendMode;
    }

    public StrokeStyle getStrokeStyle()
    {
        return strokeStyle;
    }

    /// Bit 0: text (fills), no rectangle shortcut (clips); bit 1: non-zero winding rule.
    public int getFlags()
    {
        return flags;
    }
}
