package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

/// Builds UniJIS-UCS2-HW-H: its half-width codes from the Adobe resource over UniJIS-UCS2-H.
///
class UniJisUcs2HwHCmap
{
    static PDFSystemCmap build()
    {
        PDFSystemCmap cmap = PDFSystemCmap.loadPredefinedCmap("UniJIS-UCS2-HW-H");
        cmap.setBaseCmap(UniJisUcs2HCmap.build());
        return cmap;
    }
}
