package com.evnotor.pdf4java.graphics.colors;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.pdffunctions.PDFFunction;

/// Evaluates the tint transform of a Separation or DeviceN colour space: a PDF function of type
/// 0 (sampled), 2 (exponential), 3 (stitching) or 4 (PostScript), or an array of 1-output
/// functions.
final class TintTransform
{
    private final PDFCosObject function;
    private PDFFunction[] functions;

    TintTransform(PDFCosObject function)
    {
        this.function = function;
    }

    /// Calculates the outputs, clipped to the function's range; an unknown function gives the
    /// inputs back.
    double[] calculate(double[] in)
    {
        if (functions == null)
        {
            PDFCosArray array = function instanceof PDFCosArray ? (PDFCosArray)function : null;
            functions = new PDFFunction[array != null ? array.length() : 1];
            for (int i = 0; i < functions.length; i++)
                functions[i] = PDFFunction.createFromCosFunction(array != null ? array.get(i) : function);
        }
        if (function instanceof PDFCosArray)
        {
            double[] out = new double[functions.length];
            for (int i = 0; i < out.length; i++)
                out[i] = functions[i] != null ? functions[i].calculate(in)[0] : in[0];
            return out;
        }
        return functions[0] != null ? functions[0].calculate(in) : in;
    }
}
