package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

/// Builds ETen-B5-V: its vertical codes from the Adobe resource over ETen-B5-H.
///
class EtenB5VCmap
{
    static PDFSystemCmap build()
    {
        PDFSystemCmap cmap = PDFSystemCmap.loadPredefinedCmap("ETen-B5-V");
        cmap.setBaseCmap(EtenB5CmapFactory.createEtenB5H());
        return cmap;
    }
}
