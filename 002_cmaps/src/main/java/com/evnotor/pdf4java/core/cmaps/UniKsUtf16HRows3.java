package com.evnotor.pdf4java.core.cmaps;

/// UniKS-UTF16-H rows of the codes 0x9241-0xBFFF.
class UniKsUtf16HRows3
{
    static final int[][] entries = AdobeCmapData.rows("UniKS-UTF16-H", 0x9241, 0xBFFF,
            AdobeCmapData.end(UniKsUtf16HRows2.entries));
}
