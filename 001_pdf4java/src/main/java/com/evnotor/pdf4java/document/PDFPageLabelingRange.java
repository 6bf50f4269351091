package com.evnotor.pdf4java.document;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosString;

/// The labels of the pages from a start page up to the start of the next range: a prefix and a
/// number written in a style, counting from a first number.
public class PDFPageLabelingRange
{
    private static final PDFCosName ST = new PDFCosName("/St");

    private final int startPageIndex;
    private final PDFCosDictionary cosPageLabel;

    public PDFPageLabelingRange(int startPageIndex, PDFPageLabelStyle style, String prefix, int firstNumber)
    {
        this(startPageIndex, new PDFCosDictionary());
        cosPageLabel.put(PDFCosNames.S, style != null && style.toString() != null ? new PDFCosName(style.toString()) : null);
        cosPageLabel.put(PDFCosNames.P, prefix != null ? new PDFCosString(prefix) : null);
        cosPageLabel.put(ST, firstNumber != 1 ? new PDFCosNumber(firstNumber) : null);
    }

    /// A range over a page label dictionary of the /PageLabels number tree.
    public PDFPageLabelingRange(int startPageIndex, PDFCosDictionary cosPageLabel)
    {
        this.startPageIndex = startPageIndex;
        this.cosPageLabel = cosPageLabel;
    }

    public PDFCosDictionary getCosPageLabel()
    {
        return cosPageLabel;
    }

    /// The 0-based index of the first page of the range.
    public int getStartPageIndex()
    {
        return startPageIndex;
    }

    public PDFPageLabelStyle getStyle()
    {
        return PDFPageLabelStyle.fromString(cosPageLabel.getAsString(PDFCosNames.S, null));
    }

    /// The prefix (/P); null when absent.
    public String getPrefix()
    {
        PDFCosObject prefix = cosPageLabel.get(PDFCosNames.P);
        return prefix instanceof PDFCosString ? ((PDFCosString)prefix).getValue() : null;
    }

    /// The number of the range's first page (/St, 1 when absent).
    public int getFirstNumber()
    {
        return (int)cosPageLabel.getAsNumber(ST, 1);
    }
}
