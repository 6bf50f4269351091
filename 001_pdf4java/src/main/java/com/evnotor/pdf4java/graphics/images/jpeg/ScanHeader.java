package com.evnotor.pdf4java.graphics.images.jpeg;

/// The parameters of the current scan, as the SOS segment declares them; the arrays are indexed
/// by frame component.
///
class ScanHeader
{
    int componentCount;

    /// Start of the spectral selection (Ss).
    ///
    int spectralStart;

    /// End of the spectral selection (Se).
    ///
    int spectralEnd;

    /// Successive approximation bit position high (Ah).
    ///
    int successiveHigh;

    /// Successive approximation bit position low (Al).
    ///
    int successiveLow;

    boolean[] inScan = new boolean[4];

    int[] dcTableIndex = new int[4];

    int[] acTableIndex = new int[4];
}
