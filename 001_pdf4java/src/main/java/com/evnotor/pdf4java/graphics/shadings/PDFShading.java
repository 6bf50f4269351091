package com.evnotor.pdf4java.graphics.shadings;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosBoolean;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.graphics.colors.PDFColor;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpace;
import com.evnotor.pdf4java.pdffunctions.PDFExponentialFunction;
import com.evnotor.pdf4java.pdffunctions.PDFFunction;

/// A shading: a smooth colour transition painted with the sh operator or through a shading
/// pattern. Axial and radial shadings have their own classes; other types are read as they are.
public class PDFShading
{
    protected static final PDFCosName COORDS = new PDFCosName("/Coords");
    protected static final PDFCosName EXTEND = new PDFCosName("/Extend");
    protected static final PDFCosName FUNCTION = new PDFCosName("/Function");

    protected PDFCosDictionary cosShading;
    private PDFColor startColor;
    private PDFColor endColor;

    /// Wraps a shading dictionary (or stream).
    protected PDFShading(PDFCosDictionary cosShading)
    {
        this.cosShading = cosShading;
    }

    /// Creates the shading of a shading dictionary (or stream).
    public static PDFShading createFromCosShading(PDFCosDictionary cosShading)
    {
        switch ((int)cosShading.getAsNumber(PDFCosNames.ShadingType, 0))
        {
            case 2:
                return new PDFAxialShading(cosShading);
            case 3:
                return new PDFRadialShading(cosShading);
            case 1:
                return new PDFFunctionBasedShading(cosShading);
            default:
                return new PDFShading(cosShading);
        }
    }

    /// Gets the shading dictionary (or stream).
    public PDFCosDictionary getCosShading()
    {
        return cosShading;
    }

    /// Gets the colour space of the shading, or null.
    public PDFColorSpace getColorSpace()
    {
        return PDFColorSpace.createFromCosColorSpace(cosShading.get(PDFCosNames.ColorSpace));
    }

    public void setColorSpace(PDFColorSpace value)
    {
        cosShading.put(PDFCosNames.ColorSpace, value.getCosColorSpace());
    }

    /// Sets the function that maps the shading parameter to colour components.
    public void setFunction(PDFFunction value)
    {
        cosShading.put(FUNCTION, value.getCosFunction());
    }

    /// Sets the colour at the start (axial and radial shadings); with the end colour it sets the
    /// colour space and a linear function from one to the other.
    public void setStartColor(PDFColor value)
    {
        startColor = value;
        updateColorFunction();
    }

    /// Sets the colour at the end; see setStartColor.
    public void setEndColor(PDFColor value)
    {
        endColor = value;
        updateColorFunction();
    }

    private void updateColorFunction()
    {
        if (startColor == null || endColor == null)
            return;
        PDFExponentialFunction function = new PDFExponentialFunction();
        function.setC0(startColor.getColorComponents());
        function.setC1(endColor.getColorComponents());
        setColorSpace(startColor.getColorSpace());
        setFunction(function);
    }

    /// Sets whether the shading extends beyond its start.
    public void setExtendStart(boolean value)
    {
        getExtend().set(0, new PDFCosBoolean(value));
    }

    /// Sets whether the shading extends beyond its end.
    public void setExtendEnd(boolean value)
    {
        getExtend().set(1, new PDFCosBoolean(value));
    }

    private PDFCosArray getExtend()
    {
        PDFCosArray extend = cosShading.getAsCosArray(EXTEND, null);
        if (extend == null)
        {
            extend = new PDFCosArray();
            extend.add(new PDFCosBoolean(false));
            extend.add(new PDFCosBoolean(false));
            cosShading.put(EXTEND, extend);
        }
        return extend;
    }

    /// Converts the shading's colour space and function to DeviceGray.
    public void convertToGray()
    {
        throw new UnsupportedOperationException("gap: transforms");
    }
}
