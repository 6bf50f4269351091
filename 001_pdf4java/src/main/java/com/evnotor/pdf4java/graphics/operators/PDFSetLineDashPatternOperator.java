/*
 * Keeps the operands of a d operator: the dash array of alternating dash and gap lengths, and the
 * phase at which the pattern starts.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The d operator.
public class PDFSetLineDashPatternOperator extends PDFContentStreamOperator
{
    private final double[] dashPattern;
    private final double dashPhase;

    /**
     * The dash array is stored by reference, not copied.
     */
    public PDFSetLineDashPatternOperator(double[] dashPattern, double dashPhase)
    {
        super(PDFContentStreamOperatorType.SET_LINE_DASH_PATTERN);
        this.dashPattern = dashPattern;
        this.dashPhase = dashPhase;
    }

    public double[] getDashPattern()
    {
        return dashPattern;
    }

    public double getDashPhase()
    {
        return dashPhase;
    }
}
