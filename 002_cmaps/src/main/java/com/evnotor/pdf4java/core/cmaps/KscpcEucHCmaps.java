package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

/// Builds KSCpc-EUC-H: rows from the Adobe resource, whose type-2 CIDs are KscCids'.
///
class KscpcEucHCmaps
{
    static PDFSystemCmap build()
    {
        return KscEucHCmaps.build("KSCpc-EUC-H");
    }
}
