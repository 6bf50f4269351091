package com.evnotor.pdf4java.core.cmaps;

/// UniCNS-UCS2-H rows of the codes from 0x9459 on.
class UniCnsUcs2HRows4
{
    static final int[][] codeRanges = AdobeCmapData.rows("UniCNS-UCS2-H", 0x9459, 0xFFFF,
            AdobeCmapData.end(UniCnsUcs2HRows3.entries));
}
