package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

/// Builds 90msp-RKSJ-H, parsed from the Adobe resource.
///
class Ms90pRksjHCmap
{
    static PDFSystemCmap build()
    {
        return PDFSystemCmap.loadPredefinedCmap("90msp-RKSJ-H");
    }
}
