package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

/// Builds Adobe-Japan1-UCS2: its present chunk and the CIDs it leaves out.
///
class Japan1Ucs2Cmaps
{
    static PDFSystemCmap buildAdobeJapan1Ucs2()
    {
        return AdobeCmapData.complete("Adobe-Japan1-UCS2", AdobeJapan1Ucs2Rows.ranges);
    }
}
