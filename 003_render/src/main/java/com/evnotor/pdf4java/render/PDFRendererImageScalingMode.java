package com.evnotor.pdf4java.render;

/// How an image is resampled when it is drawn bigger or smaller than its pixel size.
public enum PDFRendererImageScalingMode
{
    NearestNeighbour,
    Bilinear,
    Bicubic
}
