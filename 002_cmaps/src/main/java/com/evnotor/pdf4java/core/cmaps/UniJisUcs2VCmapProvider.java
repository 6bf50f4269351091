package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

/// Builds UniJIS-UCS2-V: its vertical codes (UniJisUcs2VRows, with values of their own) over
/// UniJIS-UCS2-H.
///
class UniJisUcs2VCmapProvider
{
    static PDFSystemCmap buildUniJisUcs2V()
    {
        PDFSystemCmap cmap = AdobeCmapData.complete("UniJIS-UCS2-V", UniJisUcs2VRows.entries);
        cmap.setBaseCmap(UniJisUcs2HCmap.build());
        return cmap;
    }
}
