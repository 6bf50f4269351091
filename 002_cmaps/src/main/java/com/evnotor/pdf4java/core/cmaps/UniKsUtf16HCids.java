package com.evnotor.pdf4java.core.cmaps;

/// The CIDs of the type-2 rows of UniKS-UTF16-H.
class UniKsUtf16HCids
{
    static final int[] cids = AdobeCmapData.values("UniKS-UTF16-H", 0, UniKsUtf16HRows1.ranges,
            UniKsUtf16HRows2.entries, UniKsUtf16HRows3.entries, UniKsUtf16HRows4.mappings);
}
