package com.evnotor.pdf4java.graphics.patterns;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.graphics.PDFCanvas;
import com.evnotor.pdf4java.graphics.PDFFormXObject;

/// A tiling pattern (type 1): a cell of width x height drawn on the pattern's canvas and
/// repeated every XStep, YStep (the cell size unless set).
public abstract class PDFTilingPattern extends PDFPattern
{
    private PDFFormXObject patternContainer;

    protected PDFTilingPattern(double width, double height, int paintType)
    {
        super(null);
        PDFFormXObject form = new PDFFormXObject(width, height);
        PDFCosDictionary stream = form.getContentStreamContainer();
        stream.put(PDFCosNames.Type, PDFCosNames.Pattern);
        stream.remove(PDFCosNames.Subtype);
        stream.put(PDFCosNames.PatternType, new PDFCosNumber(1));
        stream.put(PDFCosNames.PaintType, new PDFCosNumber(paintType));
        stream.put(new PDFCosName("/TilingType"), new PDFCosNumber(1));
        stream.put(PDFCosNames.XStep, new PDFCosNumber(width));
        stream.put(PDFCosNames.YStep, new PDFCosNumber(height));
        stream.put(PDFCosNames.Resources, new PDFCosDictionary());
        // The cell is drawn in pattern space, the display space where the pattern is used: no flip.
        form.getCanvas().clearGraphics();
        setPatternContainer(form);
    }

    /// Gets the form that holds the pattern stream, its resources and canvas.
    public PDFFormXObject getPatternContainer()
    {
        return patternContainer;
    }

    public void setPatternContainer(PDFFormXObject value)
    {
        patternContainer = value;
        cosPattern = value.getContentStreamContainer();
    }

    /// Gets the canvas that draws the pattern cell.
    public PDFCanvas getCanvas()
    {
        return patternContainer.getCanvas();
    }

    /// Sets the horizontal distance between cells.
    public void setXStep(double value)
    {
        cosPattern.put(PDFCosNames.XStep, new PDFCosNumber(value));
    }

    /// Sets the vertical distance between cells.
    public void setYStep(double value)
    {
        cosPattern.put(PDFCosNames.YStep, new PDFCosNumber(value));
    }
}
