/*
 * Holds the tag and the property list of a marked-content sequence that is begun with properties.
 * Both are fixed at construction. The property list is kept as a general COS object because PDF
 * allows either an inline dictionary or the name of a properties resource.
 */
package com.evnotor.pdf4java.graphics.operators;

import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosObject;

/// The BDC operator.
public class PDFBeginMarkedContentPropertyListOperator extends PDFContentStreamOperator
{
    private final PDFCosName tag;
    private final PDFCosObject propertyList;

    public PDFBeginMarkedContentPropertyListOperator(PDFCosName tag, PDFCosObject propertyList)
    {
        super(PDFContentStreamOperatorType.BEGIN_MARKED_CONTENT_PROPERTY_LIST);
        this.tag = tag;
        this.propertyList = propertyList;
    }

    public PDFCosName getTag()
    {
        return tag;
    }

    public PDFCosObject getPropertyList()
    {
        return propertyList;
    }
}
