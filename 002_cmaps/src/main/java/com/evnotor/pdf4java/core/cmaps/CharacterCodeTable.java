package com.evnotor.pdf4java.core.cmaps;

/// The CIDs of the type-2 rows of UnicodeCidTable.
class CharacterCodeTable
{
    static final int[] codes = AdobeCmapData.values("UniJIS-UTF16-H", 0, UnicodeCidTable.entries);
}
