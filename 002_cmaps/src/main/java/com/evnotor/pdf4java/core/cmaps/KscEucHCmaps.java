package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

/// Builds KSC-EUC-H: rows from the Adobe resource, whose type-2 CIDs are KscCids'.
///
class KscEucHCmaps
{
    static PDFSystemCmap build()
    {
        return build("KSC-EUC-H");
    }

    /// Builds one of the three Korean CMaps that share KscCids.
    ///
    static PDFSystemCmap build(String name)
    {
        int[][][] chunks = {AdobeCmapData.rows(name, 0, 0xFFFF, 0)};
        return AdobeCmapData.build(name, chunks, KscCids.cidValues);
    }
}
