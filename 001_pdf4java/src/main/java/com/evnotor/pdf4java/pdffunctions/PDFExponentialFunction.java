/*
 * Evaluates a type 2 function from its dictionary. New instances are built from scratch with the
 * public constructor, while createFromCosFunction wraps an existing dictionary with the
 * package-private one. The setters write straight into the dictionary, and calculate reads N, C0
 * and C1 back on every call, so changes take effect at once.
 */
package com.evnotor.pdf4java.pdffunctions;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;

/// A type 2 (exponential interpolation) function: y = C0 + x^N (C1 - C0), one input.
public class PDFExponentialFunction extends PDFFunction
{
    private static final PDFCosName C0 = new PDFCosName("/C0");
    private static final PDFCosName C1 = new PDFCosName("/C1");

    /// Creates the function y = x (C0 [0], C1 [1], N 1) on the domain [0 1].
    public PDFExponentialFunction()
    {
        super(new PDFCosDictionary());
        cosObject.put(PDFCosNames.FunctionType, new PDFCosNumber(2));
        cosObject.put(PDFCosNames.N, new PDFCosNumber(1));
        setDomain(new double[] { 0, 1 });
    }

    PDFExponentialFunction(PDFCosDictionary cosFunction)
    {
        super(cosFunction);
    }

    /// Sets N, the exponent.
    public void setExponent(double value)
    {
        cosObject.put(PDFCosNames.N, new PDFCosNumber(value));
    }

    /// Sets C0, the output at x = 0.
    public void setC0(double[] value)
    {
        cosObject.put(C0, new PDFCosArray(value));
    }

    /// Sets C1, the output at x = 1.
    public void setC1(double[] value)
    {
        cosObject.put(C1, new PDFCosArray(value));
    }

    /**
     * Reads an array entry; a missing one becomes a one-element array of def, so an absent C0
     * defaults to [0] and an absent C1 to [1].
     */
    private double[] get(PDFCosName key, double def)
    {
        PDFCosArray array = cosObject.getAsCosArray(key, null);
        return array != null ? array.toDoubleArray() : new double[] { def };
    }

    @Override
    public int getOutputCount()
    {
        // The output count follows C0 rather than /Range; with no C0 it is 1.
        return get(C0, 0).length;
    }

    @Override
    public double[] calculate(double[] inputValues)
    {
        double[] domain = getDomain();
        double x = inputValues[0];
        // Only the first domain pair clamps x; with no domain, x is used as given.
        if (domain != null)
            x = Math.max(domain[0], Math.min(domain[1], x));
        double n = cosObject.getAsNumber(PDFCosNames.N, 1);
        double[] c0 = get(C0, 0);
        double[] c1 = get(C1, 1);
        double[] outputs = new double[c0.length];
        double xn = Math.pow(x, n);
        // Example: C0 [0.2], C1 [1], N 2 and x 0.5 give x^N = 0.25 and an output of 0.2 + 0.25 ×
        // 0.8 = 0.4, which is then clipped to /Range if one is set.
        for (int i = 0; i < outputs.length; i++)
            outputs[i] = c0[i] + xn * (c1[i] - c0[i]);
        return clipToRange(outputs);
    }
}
