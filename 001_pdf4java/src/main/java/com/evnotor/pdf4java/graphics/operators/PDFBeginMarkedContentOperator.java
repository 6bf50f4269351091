/*
 * Holds the tag of a marked-content sequence that is begun without a property list. The tag is
 * fixed at construction, and the operator type is always BEGIN_MARKED_CONTENT.
 */
package com.evnotor.pdf4java.graphics.operators;

import com.evnotor.pdf4java.core.cos.PDFCosName;

/// The BMC operator.
public class PDFBeginMarkedContentOperator extends PDFContentStreamOperator
{
    private final PDFCosName tag;

    public PDFBeginMarkedContentOperator(PDFCosName tag)
    {
        super(PDFContentStreamOperatorType.BEGIN_MARKED_CONTENT);
        this.tag = tag;
    }

    public PDFCosName getTag()
    {
        return tag;
    }
}
