package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

/// Builds UniGB-UCS2-V: its vertical codes from the Adobe resource over UniGB-UCS2-H.
///
class UniGbUcs2VCmap
{
    static PDFSystemCmap build()
    {
        PDFSystemCmap cmap = PDFSystemCmap.loadPredefinedCmap("UniGB-UCS2-V");
        cmap.setBaseCmap(UniGbUcs2HCmap.build());
        return cmap;
    }
}
