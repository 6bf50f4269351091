package com.evnotor.pdf4java.core.cmaps;

/// GBK-EUC-H rows of the codes from 0xCB9C on: the same rows and offsets as GBK2K-H has there.
class GbkEucHRows4
{
    static final int[][] mappings = Gbk2kHRows2.RANGES;
}
