package com.evnotor.pdf4java.core.cmaps;

/// The CIDs of the type-2 rows of UniCnsUcs2HRows2.
class UniCnsUcs2HCids2
{
    static final int[] codes = AdobeCmapData.values("UniCNS-UCS2-H",
            AdobeCmapData.end(UniCnsUcs2HRows1.ranges), UniCnsUcs2HRows2.ranges);
}
