package com.evnotor.pdf4java.core.cmaps;

/// GBK-EUC-H rows of the codes 0x00-0x9FFF.
class GbkEucHRows1
{
    static final int[][] ranges = AdobeCmapData.rows("GBK-EUC-H", 0x0000, 0x9FFF, 0);
}
