package com.evnotor.pdf4java.core.cmaps;

/// UniKS-UCS2-H rows of the codes from 0xC059 on.
class UniKsUcs2HRows4
{
    static final int[][] mappings = AdobeCmapData.rows("UniKS-UCS2-H", 0xC059, 0xFFFF,
            AdobeCmapData.end(UniKsUcs2HRows3.mappings));
}
