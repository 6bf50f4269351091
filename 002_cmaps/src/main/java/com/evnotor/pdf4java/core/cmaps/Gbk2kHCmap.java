package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

/// Builds GBK2K-H: its two present chunks and the codes they leave out (4-byte codes among them).
///
class Gbk2kHCmap
{
    static PDFSystemCmap build()
    {
        return AdobeCmapData.complete("GBK2K-H", Gbk2kHRows1.mappings, Gbk2kHRows2.RANGES);
    }
}
