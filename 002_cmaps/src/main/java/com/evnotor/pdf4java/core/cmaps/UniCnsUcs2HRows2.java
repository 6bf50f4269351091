package com.evnotor.pdf4java.core.cmaps;

/// UniCNS-UCS2-H rows of the codes 0x5000-0x774A.
class UniCnsUcs2HRows2
{
    static final int[][] ranges = AdobeCmapData.rowsBefore("UniCNS-UCS2-H", 0x5000, 0x774A, 0,
            UniCnsUcs2HRows3.entries);
}
