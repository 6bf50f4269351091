package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

/// Builds ETen-B5-H: EtenB5HRows with the CIDs of its type-2 rows.
///
class EtenB5CmapFactory
{
    static PDFSystemCmap createEtenB5H()
    {
        return AdobeCmapData.complete("ETen-B5-H", EtenB5HRows.ranges);
    }
}
