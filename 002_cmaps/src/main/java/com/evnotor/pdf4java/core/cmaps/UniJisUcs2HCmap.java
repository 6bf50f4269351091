package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

/// Builds UniJIS-UCS2-H: its two present chunks, the codes before each, and the codes they leave out.
///
class UniJisUcs2HCmap
{
    static PDFSystemCmap build()
    {
        String name = "UniJIS-UCS2-H";
        int[][] first = AdobeCmapData.rowsBefore(name, 0x0000, 0x5FB6, 0, UniJisUcs2HRows1.cidMappings);
        int[][] middle = AdobeCmapData.rowsBefore(name, 0x7445, 0x88BE, 0, UniJisUcs2HRows2.entries);
        return AdobeCmapData.complete(name, first, UniJisUcs2HRows1.cidMappings, middle, UniJisUcs2HRows2.entries);
    }
}
