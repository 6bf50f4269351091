package com.evnotor.pdf4java.core.cos;

import com.evnotor.pdf4java.core.internal.CosOutputWriter;
import com.evnotor.pdf4java.core.io.Stream;

/// Produces the data of a stream only when the stream is written.
///
public interface OnDemandStream
{
    /// Writes the encrypted data of stream streamId of object index to writer.getOutput().
    ///
    void saveStream(Stream source, CosOutputWriter writer, long index, int streamId);
}
