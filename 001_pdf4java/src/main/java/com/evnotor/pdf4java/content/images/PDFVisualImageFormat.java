package com.evnotor.pdf4java.content.images;

/// What the image stream of a PDFVisualImage holds.
public enum PDFVisualImageFormat
{
    /// Decoded samples.
    RAW,
    /// JPEG (DCT) encoded data.
    JPEG,
    /// JPEG 2000 encoded data.
    JPEG2000
}
