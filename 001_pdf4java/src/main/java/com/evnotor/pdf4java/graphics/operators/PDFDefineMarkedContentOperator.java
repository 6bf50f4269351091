/*
 * Keeps the tag name of an MP operator, which marks a single point in the content stream, under
 * the DEFINE_MARKED_CONTENT type.
 */
package com.evnotor.pdf4java.graphics.operators;

import com.evnotor.pdf4java.core.cos.PDFCosName;

/// The MP operator.
public class PDFDefineMarkedContentOperator extends PDFContentStreamOperator
{
    private final PDFCosName tag;

    public PDFDefineMarkedContentOperator(PDFCosName tag)
    {
        super(PDFContentStreamOperatorType.DEFINE_MARKED_CONTENT);
        this.tag = tag;
    }

    public PDFCosName getTag()
    {
        return tag;
    }
}
