package com.evnotor.pdf4java.core.cmaps;

/// The CIDs of the type-2 rows of GBK-EUC-H.
class CmapRangeData
{
    static final int[] UCS2_CODES = AdobeCmapData.values("GBK-EUC-H", 0, CidRangeTableOne.ranges,
            CidRangeTableTwo.ranges, CidRangeTableThree.ranges, CodeMappingTable3.mappings);
}
