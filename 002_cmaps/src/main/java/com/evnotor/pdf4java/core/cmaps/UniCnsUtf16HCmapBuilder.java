package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

/// Builds UniCNS-UTF16-H: the codes before its present chunk, the chunk, and the codes they leave out.
///
class UniCnsUtf16HCmapBuilder
{
    static PDFSystemCmap createUniCnsUtf16H()
    {
        String name = "UniCNS-UTF16-H";
        int[][] first = AdobeCmapData.rowsBefore(name, 0x0000, 0x9198, 0, UniCnsUtf16HRows.mappings);
        return AdobeCmapData.complete(name, first, UniCnsUtf16HRows.mappings);
    }
}
