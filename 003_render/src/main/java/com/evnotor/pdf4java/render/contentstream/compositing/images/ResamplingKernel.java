package com.evnotor.pdf4java.render.contentstream.compositing.images;

/// The bicubic resampling kernel (Java2D's).
public class ResamplingKernel
{
    public ResamplingKernel()
    {
    }
}
