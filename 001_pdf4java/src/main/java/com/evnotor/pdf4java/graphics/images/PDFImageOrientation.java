package com.evnotor.pdf4java.graphics.images;

/// Orientation of the stored pixels, as the EXIF Orientation tag (1 to 8) gives it: where the
/// first row and the first column of the visual image lie.
///
public enum PDFImageOrientation
{
    TOP_LEFT(1),
    TOP_RIGHT(2),
    BOTTOM_RIGHT(3),
    BOTTOM_LEFT(4),
    LEFT_TOP(5),
    RIGHT_TOP(6),
    RIGHT_BOTTOM(7),
    LEFT_BOTTOM(8);

    private final int value;

    PDFImageOrientation(int value)
    {
        this.value = value;
    }

    /// Gets the EXIF orientation value.
    ///
    public int getValue()
    {
        return value;
    }
}
