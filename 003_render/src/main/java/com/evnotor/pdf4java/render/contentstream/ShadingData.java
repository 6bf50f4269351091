package com.evnotor.pdf4java.render.contentstream;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpace;
import com.evnotor.pdf4java.pdffunctions.PDFFunction;

/// A shading dictionary read for painting: its colour space, functions, background and BBox,
/// and the matrix from shading space to the space of the page.
public class ShadingData
{
    private static final PDFCosName FUNCTION = new PDFCosName("/Function");
    private static final PDFCosName BACKGROUND = new PDFCosName("/Background");

    private final PDFCosDictionary dictionary;
    private final PDFColorSpace colorSpace;
    private final PDFFunction[] functions;
    private final double[] background;
    private final double[] bbox;
    protected PDFMatrix transform = new PDFMatrix();

    protected ShadingData(PDFCosDictionary dictionary, int depth)
    {
        this.dictionary = dictionary;
        colorSpace = PDFColorSpace.createFromCosColorSpace(dictionary.get(PDFCosNames.ColorSpace), depth);
        PDFCosArray f = dictionary.getAsCosArray(FUNCTION, null);
        if (f != null)
        {
            functions = new PDFFunction[f.length()];
            for (int i = 0; i < functions.length; i++)
                functions[i] = PDFFunction.createFromCosFunction(f.get(i));
        }
        else
            functions = dictionary.get(FUNCTION) != null
                    ? new PDFFunction[] { PDFFunction.createFromCosFunction(dictionary.get(FUNCTION)) } : null;
        PDFCosArray b = dictionary.getAsCosArray(BACKGROUND, null);
        background = b != null ? b.toDoubleArray() : null;
        PDFCosArray box = dictionary.getAsCosArray(PDFCosNames.BBox, null);
        bbox = box != null && box.length() == 4 ? box.toDoubleArray() : new double[4];
    }

    public PDFCosDictionary getDictionary()
    {
        return dictionary;
    }

    public PDFColorSpace getColorSpace()
    {
        return colorSpace;
    }

    /// Maps shading space to the space of the page.
    public PDFMatrix getMatrix()
    {
        return transform;
    }

    public boolean hasBackground()
    {
        return background != null;
    }

    public double[] getBackground()
    {
        return background;
    }

    public double[] getBBox()
    {
        return bbox;
    }

    /// The colour components at the function input(s) t: through the function(s) when the shading
    /// has them, else t are the components themselves.
    public double[] getColor(double... t)
    {
        if (functions == null)
            return t;
        if (functions.length == 1)
            return functions[0].calculate(t);
        double[] c = new double[functions.length];
        for (int i = 0; i < c.length; i++)
            c[i] = functions[i].calculate(t)[0];
        return c;
    }
}
