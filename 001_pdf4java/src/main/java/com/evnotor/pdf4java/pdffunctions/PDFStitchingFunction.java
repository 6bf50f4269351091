package com.evnotor.pdf4java.pdffunctions;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;

import java.util.ArrayList;

/// A type 3 (stitching) function: k one-input functions over the subdomains that /Bounds cuts
/// out of /Domain; /Encode maps each subdomain onto its function's input.
public class PDFStitchingFunction extends PDFFunction
{
    private static final PDFCosName FUNCTIONS = new PDFCosName("/Functions");
    private static final PDFCosName BOUNDS = new PDFCosName("/Bounds");
    private static final PDFCosName ENCODE = new PDFCosName("/Encode");

    private ArrayList<PDFFunction> functions = new ArrayList<PDFFunction>();

    /// Creates a stitching function with no functions yet.
    public PDFStitchingFunction()
    {
        super(new PDFCosDictionary());
        cosObject.put(PDFCosNames.FunctionType, new PDFCosNumber(3));
    }

    PDFStitchingFunction(PDFCosDictionary cosFunction)
    {
        super(cosFunction);
        PDFCosArray array = cosFunction.getAsCosArray(FUNCTIONS, new PDFCosArray());
        for (int i = 0; i < array.length(); i++)
            functions.add(createFromCosFunction(array.get(i)));
    }

    /// Gets the functions that are stitched, in order.
    public ArrayList<PDFFunction> getFunctions()
    {
        return functions;
    }

    /// Sets /Bounds: the k - 1 increasing points that cut the domain.
    public void setBounds(double[] value)
    {
        cosObject.put(BOUNDS, new PDFCosArray(value));
    }

    /// Sets /Encode: a pair [e0 e1] per function.
    public void setEncode(double[] value)
    {
        cosObject.put(ENCODE, new PDFCosArray(value));
    }

    /// Gets the function dictionary, with /Functions set from getFunctions().
    @Override
    public PDFCosDictionary getCosFunction()
    {
        PDFCosArray array = new PDFCosArray();
        for (PDFFunction function : functions)
            array.add(function.getCosFunction());
        cosObject.put(FUNCTIONS, array);
        return cosObject;
    }

    @Override
    public int getOutputCount()
    {
        return functions.isEmpty() ? 0 : functions.get(0).getOutputCount();
    }

    @Override
    public double[] calculate(double[] inputValues)
    {
        double[] domain = getDomain();
        PDFCosArray boundsArray = cosObject.getAsCosArray(BOUNDS, null);
        PDFCosArray encodeArray = cosObject.getAsCosArray(ENCODE, null);
        double[] bounds = boundsArray != null ? boundsArray.toDoubleArray() : new double[0];
        double[] encode = encodeArray != null ? encodeArray.toDoubleArray() : new double[0];
        double x = Math.max(domain[0], Math.min(domain[1], inputValues[0]));
        int k = 0;
        while (k < bounds.length && x >= bounds[k])
            k++;
        double low = k == 0 ? domain[0] : bounds[k - 1];
        double high = k == bounds.length ? domain[1] : bounds[k];
        double e0 = encode.length > 2 * k + 1 ? encode[2 * k] : 0;
        double e1 = encode.length > 2 * k + 1 ? encode[2 * k + 1] : 1;
        double t = high == low ? e0 : e0 + (x - low) * (e1 - e0) / (high - low);
        return clipToRange(functions.get(k).calculate(new double[] { t }));
    }
}
