package com.evnotor.pdf4java.core.cmaps;

/// The CIDs of the type-2 rows of CodeToCidTable.
class CidMapTable
{
    static final int[] cidTable = AdobeCmapData.values("UniJIS-UTF16-H",
            AdobeCmapData.end(UnicodeCidTable.entries, CidLookupTable.entries), CodeToCidTable.entries);
}
