package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

/// Builds Adobe-CNS1-UCS2: its two present chunks, the CIDs between them, and the CIDs they leave out.
///
class AdobeCns1Ucs2Cmap
{
    static PDFSystemCmap build()
    {
        String name = "Adobe-CNS1-UCS2";
        int[][] middle = AdobeCmapData.rowsBefore(name, 0x1713, 0x31E1, 0, AdobeCns1Ucs2Rows1.codeRanges);
        return AdobeCmapData.complete(name, AdobeCns1Ucs2Rows2.ranges, middle, AdobeCns1Ucs2Rows1.codeRanges);
    }
}
