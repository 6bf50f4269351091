package com.evnotor.pdf4java.core.cos;

import com.evnotor.pdf4java.core.internal.CosOutputWriter;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;

/// A stream whose data is produced by an OnDemandStream when it is written.
///
public class PDFCosOnDemandStream extends PDFCosStream
{
    private final Stream source;
    private final boolean isRgb;
    private OnDemandStream onDemandStream;
    private int streamId;

    /// Creates the stream over the source data.
    ///
    /// @param isRgb Whether the source holds RGB samples.
    public PDFCosOnDemandStream(Stream source, boolean isRgb)
    {
        this.source = source;
        this.isRgb = isRgb;
    }

    public boolean getIsRgb()
    {
        return isRgb;
    }

    /// Sets the producer of the data and the id it gives this stream.
    ///
    public void setOnDemandStream(OnDemandStream onDemandStream, int streamId)
    {
        this.onDemandStream = onDemandStream;
        this.streamId = streamId;
    }

    /// Writes the object; the producer writes the data into a buffer first, so /Length is known.
    ///
    @Override
    public void writeNoCheck(Object writerObj, long documentEncryptionId)
    {
        if (onDemandStream == null)
        {
            super.writeNoCheck(writerObj, documentEncryptionId);
            return;
        }
        CosOutputWriter writer = (CosOutputWriter) writerObj;
        PDFBlockStream data = new PDFBlockStream();
        CosOutputWriter dataWriter = new CosOutputWriter(writer.getWriteSessionId(), data, writer.getSecurityHandler(),
                writer.isIncrementalUpdate());
        onDemandStream.saveStream(source, dataWriter, objectNumber, streamId);
        writeObject(writer, data.getLength(), data::writeTo);
    }
}
