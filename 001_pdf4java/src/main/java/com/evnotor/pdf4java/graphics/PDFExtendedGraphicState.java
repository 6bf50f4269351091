package com.evnotor.pdf4java.graphics;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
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
}
