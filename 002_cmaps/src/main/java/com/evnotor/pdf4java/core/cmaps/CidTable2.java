package com.evnotor.pdf4java.core.cmaps;

/// The CIDs of the type-2 rows of UniCnsRangeTable2.
class CidTable2
{
    static final int[] codes = AdobeCmapData.values("UniCNS-UCS2-H",
            AdobeCmapData.end(UniCnsRangeTable1.ranges), UniCnsRangeTable2.ranges);
}
