package com.evnotor.pdf4java.document;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;

/// The page labelling ranges of a document (the catalog's /PageLabels number tree), kept flat in
/// the root's /Nums in page order.
public class PDFPageLabelingRangeCollection
{
    private final PDFCosDictionary cosPageLabels;

    /// `cosPageLabels` may be null: no ranges.
    public PDFPageLabelingRangeCollection(PDFCosDictionary cosPageLabels)
    {
        this.cosPageLabels = cosPageLabels != null ? cosPageLabels : new PDFCosDictionary();
        PDFCosArray nums = new PDFCosArray();
        collect(this.cosPageLabels, nums, 0);
        this.cosPageLabels.remove(PDFCosNames.Kids);
        this.cosPageLabels.put(PDFCosNames.Nums, nums);
    }

    private static void collect(PDFCosDictionary node, PDFCosArray nums, int depth)
    {
        PDFCosArray nodeNums = node.getAsCosArray(PDFCosNames.Nums, null);
        for (int i = 0; nodeNums != null && i + 1 < nodeNums.length(); i += 2)
        {
            nums.add(nodeNums.get(i));
            nums.add(nodeNums.get(i + 1));
        }
        PDFCosArray kids = node.getAsCosArray(PDFCosNames.Kids, null);
        for (int i = 0; kids != null && depth < 32 && i < kids.length(); i++)
            if (kids.getAsCosDictionary(i, null) != null)
                collect(kids.getAsCosDictionary(i, null), nums, depth + 1);
    }

    public PDFCosDictionary getCosPageLabels()
    {
        return cosPageLabels;
    }

    /// Adds the range at its place in page order; a range starting on the same page is replaced.
    public void add(PDFPageLabelingRange range)
    {
        PDFCosArray nums = cosPageLabels.getAsCosArray(PDFCosNames.Nums, null);
        int i = 0;
        while (i < nums.length() && nums.getAsNumber(i) < range.getStartPageIndex())
            i += 2;
        if (i < nums.length() && nums.getAsNumber(i) == range.getStartPageIndex())
        {
            nums.set(i + 1, range.getCosPageLabel());
            return;
        }
        nums.insert(i, range.getCosPageLabel());
        nums.insert(i, new PDFCosNumber(range.getStartPageIndex()));
    }

    public int size()
    {
        return cosPageLabels.getAsCosArray(PDFCosNames.Nums, null).length() / 2;
    }

    public PDFPageLabelingRange get(int index)
    {
        PDFCosArray nums = cosPageLabels.getAsCosArray(PDFCosNames.Nums, null);
        return new PDFPageLabelingRange((int)nums.getAsNumber(2 * index), nums.getAsCosDictionary(2 * index + 1, null));
    }

    /// True when no range is defined.
    public boolean isEmpty()
    {
        return size() == 0;
    }
}
