package com.evnotor.pdf4java.graphics.images.jpeg;

/// One colour component of a JPEG frame, as the SOF segment declares it.
///
class Component
{
    /// Component identifier from the frame header.
    ///
    int componentId;

    /// Horizontal sampling factor (1 to 4).
    ///
    int horizontalSampling;

    /// Vertical sampling factor (1 to 4).
    ///
    int verticalSampling;

    /// Index of the quantisation table (0 to 3).
    ///
    int quantTableId;

    /// DC value of the previous block; an array so that it is passed by reference.
    ///
    int[] dcPredictor = new int[1];
}
