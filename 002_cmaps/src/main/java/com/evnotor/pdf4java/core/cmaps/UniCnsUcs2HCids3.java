package com.evnotor.pdf4java.core.cmaps;

/// The CIDs of the type-2 rows of UniCnsUcs2HRows3.
class UniCnsUcs2HCids3
{
    static final int[] cidValues = AdobeCmapData.values("UniCNS-UCS2-H",
            AdobeCmapData.end(UniCnsUcs2HRows1.ranges, UniCnsUcs2HRows2.ranges), UniCnsUcs2HRows3.entries);
}
