package com.evnotor.pdf4java.core.cmaps;

/// UniJIS-UTF16-H rows of the codes 0x0000-0x5FFF.
class UniJisUtf16HRows1
{
    static final int[][] entries = AdobeCmapData.rows("UniJIS-UTF16-H", 0x0000, 0x5FFF, 0);
}
