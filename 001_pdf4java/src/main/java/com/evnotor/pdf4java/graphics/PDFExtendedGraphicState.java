package com.evnotor.pdf4java.graphics;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;

/// An extended graphics state (/ExtGState resource): parameters set with the gs operator.
public class PDFExtendedGraphicState
{
    private PDFCosDictionary cosExtGState;

    /// Creates an empty extended graphics state.
    public PDFExtendedGraphicState()
    {
        cosExtGState = new PDFCosDictionary();
        cosExtGState.put(PDFCosNames.Type, PDFCosNames.ExtGState);
    }

    /// Gets the /ExtGState dictionary.
    public PDFCosDictionary getCosExtGState()
    {
        return cosExtGState;
    }

    /// Gets the fill (non-stroking) alpha, /ca; 1 when not set.
    public double getFillAlpha()
    {
        return cosExtGState.getAsNumber(PDFCosNames.ca, 1);
    }

    public void setFillAlpha(double value)
    {
        cosExtGState.put(PDFCosNames.ca, new PDFCosNumber(value));
    }

    /// Gets the stroke alpha, /CA; 1 when not set.
    public double getStrokeAlpha()
    {
        return cosExtGState.getAsNumber(PDFCosNames.CA, 1);
    }

    public void setStrokeAlpha(double value)
    {
        cosExtGState.put(PDFCosNames.CA, new PDFCosNumber(value));
    }

    /// Gets the blend mode, /BM; NORMAL when not set.
    public PDFBlendMode getBlendMode()
    {
        return PDFBlendMode.fromString(cosExtGState.getAsString(PDFCosNames.BM, "/Normal"));
    }

    public void setBlendMode(PDFBlendMode value)
    {
        cosExtGState.put(PDFCosNames.BM, new PDFCosName(value.getName()));
    }

    /// Sets a luminosity soft mask, /SMask: the mask form's luminosity gives the alpha of what
    /// is painted (the form becomes a transparency group); null sets /None.
    public void setSoftMask(PDFFormXObject mask)
    {
        if (mask == null)
        {
            cosExtGState.put(PDFCosNames.SMask, new PDFCosName("/None"));
            return;
        }
        if (mask.getTransparencyGroup() == null)
            mask.setTransparencyGroup(new PDFTransparencyGroup());
        PDFCosDictionary softMask = new PDFCosDictionary();
        softMask.put(PDFCosNames.Type, new PDFCosName("/Mask"));
        softMask.put(PDFCosNames.S, new PDFCosName("/Luminosity"));
        softMask.put(new PDFCosName("/G"), mask.getContentStreamContainer());
        // the mask is painted in the space the state is set in, a canvas's display space, so its
        // /Matrix undoes the transform from display space its own canvas draws with
        PDFMatrix matrix = new PDFMatrix(mask.getDisplayTransform().toDoubleArray());
        matrix.invert();
        mask.getContentStreamContainer().put(PDFCosNames.Matrix, new PDFCosArray(new double[] { matrix.getM11(), matrix.getM12(), matrix.getM21(), matrix.getM22(), matrix.getTX(), matrix.getTY() }));
        cosExtGState.put(PDFCosNames.SMask, softMask);
    }
}
