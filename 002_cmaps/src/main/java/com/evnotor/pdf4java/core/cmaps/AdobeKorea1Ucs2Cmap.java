package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

/// Builds Adobe-Korea1-UCS2: its two present chunks, the CIDs between them (whose sequences open the
/// table), and the CIDs they leave out.
///
class AdobeKorea1Ucs2Cmap
{
    static PDFSystemCmap build()
    {
        String name = "Adobe-Korea1-UCS2";
        int[][] middle = AdobeCmapData.rowsBefore(name, 0x0ADE, 0x32D9, 0, AdobeKorea1Ucs2Rows1.ranges);
        return AdobeCmapData.complete(name, AdobeKorea1Ucs2Rows2.ranges, middle, AdobeKorea1Ucs2Rows1.ranges);
    }
}
