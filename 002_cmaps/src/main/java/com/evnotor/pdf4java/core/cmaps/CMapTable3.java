package com.evnotor.pdf4java.core.cmaps;

/// UniKS-UCS2-H rows of the codes from 0xC059 on.
class CMapTable3
{
    static final int[][] mappings = AdobeCmapData.rows("UniKS-UCS2-H", 0xC059, 0xFFFF,
            AdobeCmapData.end(UnicodeCidMap.mappings));
}
