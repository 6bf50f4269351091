package com.evnotor.pdf4java.core.cmaps;

/// UniCNS-UCS2-H rows of the codes 0x0000-0x4FFF.
class UniCnsUcs2HRows1
{
    static final int[][] ranges = AdobeCmapData.rows("UniCNS-UCS2-H", 0x0000, 0x4FFF, 0);
}
