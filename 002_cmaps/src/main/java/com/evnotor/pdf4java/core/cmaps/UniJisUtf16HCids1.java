package com.evnotor.pdf4java.core.cmaps;

/// The CIDs of the type-2 rows of UniJisUtf16HRows1.
class UniJisUtf16HCids1
{
    static final int[] codes = AdobeCmapData.values("UniJIS-UTF16-H", 0, UniJisUtf16HRows1.entries);
}
