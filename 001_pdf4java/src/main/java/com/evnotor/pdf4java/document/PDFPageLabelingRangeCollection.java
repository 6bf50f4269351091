package com.evnotor.pdf4java.document;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;

/// The page labelling ranges of a document (the catalog's /PageLabels number tree).
public class PDFPageLabelingRangeCollection
{
    private final PDFCosDictionary cosPageLabels;

    /// `cosPageLabels` may be null: no ranges.
    public PDFPageLabelingRangeCollection(PDFCosDictionary cosPageLabels)
    {
        this.cosPageLabels = cosPageLabels;
    }

    public PDFCosDictionary getCosPageLabels()
    {
        return cosPageLabels;
    }

    /// True when no range is defined.
    public boolean isEmpty()
    {
        if (cosPageLabels == null)
            return true;
        PDFCosArray nums = cosPageLabels.getAsCosArray(PDFCosNames.Nums, null);
        PDFCosArray kids = cosPageLabels.getAsCosArray(PDFCosNames.Kids, null);
        return (nums == null || nums.length() == 0) && (kids == null || kids.length() == 0);
    }
}
