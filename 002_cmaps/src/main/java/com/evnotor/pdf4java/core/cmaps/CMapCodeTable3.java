package com.evnotor.pdf4java.core.cmaps;

/// The CIDs of the type-2 rows of UniKS-UCS2-H.
class CMapCodeTable3
{
    static final int[] codeValues = AdobeCmapData.values("UniKS-UCS2-H", 0, UnicodeMappingTable2.mappings,
            CidRangeTable4.entries, UnicodeCidMap.mappings, CMapTable3.mappings);
}
