/*
 * Keeps the join style of a j operator as a PDFLineJoin value instead of the raw integer operand
 * of the content stream.
 */
package com.evnotor.pdf4java.graphics.operators;

import com.evnotor.pdf4java.graphics.PDFLineJoin;

/// The j operator.
public class PDFSetLineJoinOperator extends PDFContentStreamOperator
{
    private final PDFLineJoin lineJoin;

    public PDFSetLineJoinOperator(PDFLineJoin lineJoin)
    {
        super(PDFContentStreamOperatorType.SET_LINE_JOIN);
        this.lineJoin = lineJoin;
    }

    public PDFLineJoin getLineJoin()
    {
        return lineJoin;
    }
}
