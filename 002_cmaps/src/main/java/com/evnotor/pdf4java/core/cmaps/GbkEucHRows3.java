package com.evnotor.pdf4java.core.cmaps;

/// GBK-EUC-H rows of the codes 0xB800-0xCB9B.
class GbkEucHRows3
{
    static final int[][] ranges = AdobeCmapData.rowsBefore("GBK-EUC-H", 0xB800, 0xCB9B, 0,
            GbkEucHRows4.mappings);
}
