package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

/// Builds UniGB-UTF16-H: its two present chunks and the codes they leave out.
///
class UniGbUtf16Cmaps
{
    static PDFSystemCmap build()
    {
        return AdobeCmapData.complete("UniGB-UTF16-H", UniGbUtf16HRows1.codeRanges, UniGbUtf16HRows2.ranges);
    }
}
