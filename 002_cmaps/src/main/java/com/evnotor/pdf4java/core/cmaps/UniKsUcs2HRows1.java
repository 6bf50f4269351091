package com.evnotor.pdf4java.core.cmaps;

/// UniKS-UCS2-H rows of the codes 0x0000-0x6B82.
class UniKsUcs2HRows1
{
    static final int[][] mappings = AdobeCmapData.rowsBefore("UniKS-UCS2-H", 0x0000, 0x6B82, 0,
            UniKsUcs2HRows2.entries);
}
