/*
 * Holds the ResamplingKernel last given to setKernel, null before any call, and hands it back from
 * getKernel.
 */
package com.evnotor.pdf4java.render.contentstream.compositing.images;

/// The kernel a bicubic drawer resamples with.
public class ResamplingFilter
{
    private ResamplingKernel kernel;

    public ResamplingFilter()
    {
    }

    public void setKernel(ResamplingKernel kernel, boolean normalize)
    {
        this.kernel = kernel;
    }

    public ResamplingKernel getKernel()
    {
        return kernel;
    }
}
