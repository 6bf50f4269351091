package com.evnotor.pdf4java.graphics.images.jpeg;

/// A canonical Huffman table of a DHT segment, indexed by code length 1 to 16.
///
class HuffmanTable
{
    /// First code of each length.
    ///
    short[] minCodes = new short[17];

    /// Number of codes of each length.
    ///
    short[] lengthCounts = new short[17];

    /// Index in values of the first symbol of each length.
    ///
    int[] offsets = new int[17];

    /// Symbols in code order.
    ///
    int[] values = new int[256];
}
