package com.evnotor.pdf4java.pdffunctions;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;

/// Base of the PDF functions: m inputs clipped to /Domain, n outputs clipped to /Range.
/// The function's COS form is a dictionary (types 2 and 3) or a stream (types 0 and 4).
public abstract class PDFFunction
{
    protected static final PDFCosName DOMAIN = new PDFCosName("/Domain");
    protected static final PDFCosName RANGE = new PDFCosName("/Range");

    protected PDFCosDictionary cosObject;

    protected PDFFunction(PDFCosDictionary cosObject)
    {
        this.cosObject = cosObject;
    }

    /// Creates the function of a function dictionary or stream (types 0, 2, 3 and 4); null for
    /// anything else.
    public static PDFFunction createFromCosFunction(PDFCosObject cosFunction)
    {
        if (!(cosFunction instanceof PDFCosDictionary))
            return null;
        PDFCosDictionary function = (PDFCosDictionary)cosFunction;
        switch ((int)function.getAsNumber(PDFCosNames.FunctionType, -1))
        {
            case 0:
                return function instanceof PDFCosStream ? new PDFSampledFunction((PDFCosStream)function) : null;
            case 2:
                return new PDFExponentialFunction(function);
            case 3:
                return new PDFStitchingFunction(function);
            case 4:
                return function instanceof PDFCosStream ? new PDFPostScriptFunction(function) : null;
            default:
                return null;
        }
    }

    /// Clips each output to its /Range pair, when the function has a range.
    protected double[] clipToRange(double[] outputs)
    {
        double[] range = getRange();
        for (int i = 0; range != null && i < outputs.length && 2 * i + 1 < range.length; i++)
            outputs[i] = Math.max(range[2 * i], Math.min(range[2 * i + 1], outputs[i]));
        return outputs;
    }

    /// Gets the function dictionary (or stream).
    public PDFCosDictionary getCosFunction()
    {
        return cosObject;
    }

    /// Gets /Domain, [min0 max0 min1 max1 ...], or null.
    public double[] getDomain()
    {
        PDFCosArray domain = cosObject.getAsCosArray(DOMAIN, null);
        return domain != null ? domain.toDoubleArray() : null;
    }

    public void setDomain(double[] value)
    {
        cosObject.put(DOMAIN, value != null ? new PDFCosArray(value) : null);
    }

    /// Gets /Range, [min0 max0 min1 max1 ...], or null.
    public double[] getRange()
    {
        PDFCosArray range = cosObject.getAsCosArray(RANGE, null);
        return range != null ? range.toDoubleArray() : null;
    }

    public void setRange(double[] value)
    {
        cosObject.put(RANGE, value != null ? new PDFCosArray(value) : null);
    }

    /// The number of inputs: half the length of /Domain.
    public int getInputCount()
    {
        double[] domain = getDomain();
        return domain != null ? domain.length / 2 : 0;
    }

    /// The number of outputs: half the length of /Range.
    public int getOutputCount()
    {
        double[] range = getRange();
        return range != null ? range.length / 2 : 0;
    }

    /// Calculates the outputs for the inputs.
    public abstract double[] calculate(double[] inputValues);
}
