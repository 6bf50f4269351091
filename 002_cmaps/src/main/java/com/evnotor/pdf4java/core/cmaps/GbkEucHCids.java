package com.evnotor.pdf4java.core.cmaps;

/// The CIDs of the type-2 rows of GBK-EUC-H.
class GbkEucHCids
{
    static final int[] UCS2_CODES = AdobeCmapData.values("GBK-EUC-H", 0, GbkEucHRows1.ranges,
            GbkEucHRows2.ranges, GbkEucHRows3.ranges, GbkEucHRows4.mappings);
}
