/*
 * Keeps the operands of an scn operator: numeric color components and, for pattern color spaces, a
 * pattern name.
 */
package com.evnotor.pdf4java.graphics.operators;

import com.evnotor.pdf4java.core.cos.PDFCosName;

/// The scn operator.
public class PDFSetFillColorNOperator extends PDFContentStreamOperator
{
    private final double[] colorComponents;
    private final PDFCosName patternID;

    /**
     * The array is stored and returned by reference, so a change made through either side is seen
     * by both.
     */
    public PDFSetFillColorNOperator(double[] colorComponents, PDFCosName patternID)
    {
        super(PDFContentStreamOperatorType.SET_FILL_COLOR_N);
        this.colorComponents = colorComponents;
        this.patternID = patternID;
    }

    public double[] getColorComponents()
    {
        return colorComponents;
    }

    public PDFCosName getPatternID()
    {
        return patternID;
    }
}
