package com.evnotor.pdf4java.render.contentstream;

/// A GraphicsDevice that several threads may record into; a page rendered into it parses with
/// fresh path objects for every operator.
public class ParallelGraphicsDevice extends GraphicsDevice
{
    @Override
    protected synchronized GraphicsOperation add(int kind, Object data, ExtendedGraphicsState gs)
    {
        return super.add(kind, data, gs);
    }
}
