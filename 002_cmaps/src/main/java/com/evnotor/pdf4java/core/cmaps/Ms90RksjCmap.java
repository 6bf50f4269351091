package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

/// Builds 90ms-RKSJ-H, parsed from the Adobe resource.
///
class Ms90RksjCmap
{
    static PDFSystemCmap build()
    {
        return PDFSystemCmap.loadPredefinedCmap("90ms-RKSJ-H");
    }
}
