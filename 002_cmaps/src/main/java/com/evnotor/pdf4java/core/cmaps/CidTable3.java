package com.evnotor.pdf4java.core.cmaps;

/// The CIDs of the type-2 rows of UniCnsRangeTable1.
class CidTable3
{
    static final int[] cidValues = AdobeCmapData.values("UniCNS-UCS2-H", 0, UniCnsRangeTable1.ranges);
}
