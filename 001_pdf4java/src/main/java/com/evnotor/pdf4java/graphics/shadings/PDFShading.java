package com.evnotor.pdf4java.graphics.shadings;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosBoolean;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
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
    private static final PDFCosName BACKGROUND = new PDFCosName("/Background");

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

    /// Converts the shading's colour space and function to DeviceGray: the gray levels of the
    /// function's colours are sampled (256 steps for one input, 32 x 32 for two) into a sampled
    /// function. A shading without a function (a mesh with colours at its vertices) is kept.
    public void convertToGray()
    {
        PDFColorSpace colorSpace = getColorSpace();
        PDFCosObject cosFunction = cosShading.get(FUNCTION);
        PDFCosArray functionArray = cosFunction instanceof PDFCosArray ? (PDFCosArray)cosFunction : null;
        PDFFunction[] functions = new PDFFunction[functionArray != null ? functionArray.length() : 1];
        for (int i = 0; i < functions.length; i++)
            functions[i] = PDFFunction.createFromCosFunction(functionArray != null ? functionArray.get(i) : cosFunction);
        double[] domain = functions.length > 0 && functions[0] != null ? functions[0].getDomain() : null;
        if (colorSpace == null || domain == null || domain.length < 2)
            return;
        int steps = domain.length >= 4 ? 32 : 256;
        byte[] samples = new byte[domain.length >= 4 ? steps * steps : steps];
        double[] components = new double[colorSpace.getColorComponentCount()];
        for (int i = 0; i < samples.length; i++)
        {
            double[] input = { domain[0] + (domain[1] - domain[0]) * (i % steps) / (steps - 1),
                    domain.length >= 4 ? domain[2] + (domain[3] - domain[2]) * (i / steps) / (steps - 1) : 0 };
            int c = 0;
            for (PDFFunction function : functions)
            {
                for (double value : function != null ? function.calculate(input) : new double[0])
                {
                    if (c < components.length)
                        components[c++] = value;
                }
            }
            samples[i] = grayLevel(colorSpace, components);
        }
        PDFCosStream sampled = new PDFCosStream();
        sampled.put(PDFCosNames.FunctionType, new PDFCosNumber(0));
        sampled.put(new PDFCosName("/Domain"), new PDFCosArray(domain.length >= 4 ? new double[] { domain[0], domain[1], domain[2], domain[3] } : new double[] { domain[0], domain[1] }));
        sampled.put(new PDFCosName("/Range"), new PDFCosArray(new double[] { 0, 1 }));
        sampled.put(PDFCosNames.Size, new PDFCosArray(domain.length >= 4 ? new double[] { steps, steps } : new double[] { steps }));
        sampled.put(new PDFCosName("/BitsPerSample"), new PDFCosNumber(8));
        sampled.setStream(samples);
        PDFCosArray background = cosShading.getAsCosArray(BACKGROUND, null);
        if (background != null)
            cosShading.put(BACKGROUND, new PDFCosArray(new double[] { (grayLevel(colorSpace, background.toDoubleArray()) & 0xFF) / 255.0 }));
        cosShading.put(FUNCTION, sampled);
        cosShading.put(PDFCosNames.ColorSpace, PDFCosNames.DeviceGray);
    }

    /// The gray level (0..255) of a colour: 0.21 R + 0.72 G + 0.07 B.
    private static byte grayLevel(PDFColorSpace colorSpace, double[] components)
    {
        byte[] rgb = new byte[3];
        colorSpace.convertToRgb(components, 0, rgb, 0);
        return (byte)(0.21 * (rgb[0] & 0xFF) + 0.72 * (rgb[1] & 0xFF) + 0.07 * (rgb[2] & 0xFF) + 0.5);
    }
}
