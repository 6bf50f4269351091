package com.evnotor.pdf4java.core.cmaps;

/// The CIDs of the type-2 rows of CidLookupTable.
class CidCodeTable3
{
    static final int[] cidTable = AdobeCmapData.values("UniJIS-UTF16-H",
            AdobeCmapData.end(UnicodeCidTable.entries), CidLookupTable.entries);
}
