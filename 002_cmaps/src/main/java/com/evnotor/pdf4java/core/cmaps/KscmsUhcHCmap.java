package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

/// Builds KSCms-UHC-H: rows from the Adobe resource, whose type-2 CIDs are KscCids'.
///
class KscmsUhcHCmap
{
    static PDFSystemCmap build()
    {
        return KscEucHCmaps.build("KSCms-UHC-H");
    }
}
