package com.evnotor.pdf4java.render.contentstream.compositing.raster;

/// The edges of the shapes a PathBuilder makes, as the rasterizer reads them.
public class EdgeCollector
{
    private final PathBuilder builder;

    public EdgeCollector(PathBuilder builder)
    {
        this.builder = builder;
    }
}
