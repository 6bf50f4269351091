package com.evnotor.pdf4java.core.cmaps;

/// UniKS-UTF16-H rows of the codes from 0xC000 on.
class UniKsUtf16HRows4
{
    static final int[][] mappings = AdobeCmapData.rows("UniKS-UTF16-H", 0xC000, 0xFFFFFFFF,
            AdobeCmapData.end(UniKsUtf16HRows2.entries, UniKsUtf16HRows3.entries));
}
