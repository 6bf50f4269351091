package com.evnotor.pdf4java.core.cmaps;

/// The CIDs of the type-2 rows of UniKS-UCS2-H.
class UniKsUcs2HCids
{
    static final int[] codeValues = AdobeCmapData.values("UniKS-UCS2-H", 0, UniKsUcs2HRows1.mappings,
            UniKsUcs2HRows2.entries, UniKsUcs2HRows3.mappings, UniKsUcs2HRows4.mappings);
}
