package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

/// Builds Adobe-GB1-UCS2: its two present chunks, the CIDs between them, and the CIDs they leave out.
///
class AdobeGb1Ucs2CmapProvider
{
    static PDFSystemCmap buildAdobeGb1Ucs2()
    {
        String name = "Adobe-GB1-UCS2";
        int[][] middle = AdobeCmapData.rowsBefore(name, 0x2CC3, 0x4790, 0, AdobeGb1Ucs2Rows1.ranges);
        return AdobeCmapData.complete(name, AdobeGb1Ucs2Rows2.ranges, middle, AdobeGb1Ucs2Rows1.ranges);
    }
}
