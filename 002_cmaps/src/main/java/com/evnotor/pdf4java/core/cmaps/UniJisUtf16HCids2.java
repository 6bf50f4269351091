package com.evnotor.pdf4java.core.cmaps;

/// The CIDs of the type-2 rows of UniJisUtf16HRows2.
class UniJisUtf16HCids2
{
    static final int[] cidTable = AdobeCmapData.values("UniJIS-UTF16-H",
            AdobeCmapData.end(UniJisUtf16HRows1.entries), UniJisUtf16HRows2.entries);
}
