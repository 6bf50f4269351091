package com.evnotor.pdf4java.core.cmaps;

/// The CIDs of the type-2 rows of CMapRangeTable3.
class CmapCodeTable
{
    static final int[] codes = AdobeCmapData.values("UniJIS-UTF16-H",
            AdobeCmapData.end(UnicodeCidTable.entries, CidLookupTable.entries, CodeToCidTable.entries),
            CMapRangeTable3.rangeTable);
}
