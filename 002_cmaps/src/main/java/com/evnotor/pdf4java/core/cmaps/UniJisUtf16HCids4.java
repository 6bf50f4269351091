package com.evnotor.pdf4java.core.cmaps;

/// The CIDs of the type-2 rows of UniJisUtf16HRows4.
class UniJisUtf16HCids4
{
    static final int[] codes = AdobeCmapData.values("UniJIS-UTF16-H",
            AdobeCmapData.end(UniJisUtf16HRows1.entries, UniJisUtf16HRows2.entries, UniJisUtf16HRows3.entries),
            UniJisUtf16HRows4.rangeTable);
}
