package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

/// Builds UniGB-UCS2-H: the codes before its two present chunks, the chunks, and the codes they leave out.
///
class UniGbUcs2HCmap
{
    static PDFSystemCmap build()
    {
        String name = "UniGB-UCS2-H";
        int[][] first = AdobeCmapData.rowsBefore(name, 0x0000, 0x5D3E, 0, UniGbUcs2HRows1.ranges);
        return AdobeCmapData.complete(name, first, UniGbUcs2HRows1.ranges, UniGbUcs2HRows2.ranges);
    }
}
