package com.evnotor.pdf4java.core.cmaps;

/// The CIDs of the type-2 rows of UniCnsUcs2HRows4.
class UniCnsUcs2HCids4
{
    static final int[] values = AdobeCmapData.values("UniCNS-UCS2-H",
            AdobeCmapData.end(UniCnsUcs2HRows3.entries), UniCnsUcs2HRows4.codeRanges);
}
