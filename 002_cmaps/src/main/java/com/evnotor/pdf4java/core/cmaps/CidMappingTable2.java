package com.evnotor.pdf4java.core.cmaps;

/// The CIDs of the type-2 rows of CodeMapTable3.
class CidMappingTable2
{
    static final int[] cidValues = AdobeCmapData.values("UniCNS-UCS2-H",
            AdobeCmapData.end(UniCnsRangeTable1.ranges, UniCnsRangeTable2.ranges), CodeMapTable3.entries);
}
