package com.evnotor.pdf4java.core.cmaps;

/// GBK-EUC-H rows of the codes 0xA000-0xB7FF.
class GbkEucHRows2
{
    static final int[][] ranges = AdobeCmapData.rows("GBK-EUC-H", 0xA000, 0xB7FF,
            AdobeCmapData.end(GbkEucHRows1.ranges));
}
