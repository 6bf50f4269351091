package com.evnotor.pdf4java.core.cmaps;

/// The CIDs of the type-2 rows of UniCnsUcs2HRows1.
class UniCnsUcs2HCids1
{
    static final int[] cidValues = AdobeCmapData.values("UniCNS-UCS2-H", 0, UniCnsUcs2HRows1.ranges);
}
