package com.evnotor.pdf4java.core.cmaps;

/// The CIDs of the type-2 rows of UniJisUtf16HRows3.
class UniJisUtf16HCids3
{
    static final int[] cidTable = AdobeCmapData.values("UniJIS-UTF16-H",
            AdobeCmapData.end(UniJisUtf16HRows1.entries, UniJisUtf16HRows2.entries), UniJisUtf16HRows3.entries);
}
