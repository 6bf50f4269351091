package com.evnotor.pdf4java.core.internal;

import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.security.PDFSecurityHandler;
import com.evnotor.pdf4java.standards.PDFStandardFormatter;

import java.util.Arrays;

/// The state of one write session: the output, the security handler, object numbering and the
/// offsets of the written objects.
///
public class CosOutputWriter
{
    private final int writeSessionId;
    private final Stream output;
    private final boolean incrementalUpdate;
    private PDFSecurityHandler securityHandler;
    private long nextObjectNumber;
    private long[] xrefOffsets = new long[1];
    private PDFStandardFormatter documentValidator;

    /// Creates a write session.
    ///
    /// @param writeSessionId The id of the session; objects are numbered and written once per id.
    /// @param output The stream written to.
    /// @param securityHandler Encrypts strings and streams.
    /// @param incrementalUpdate Whether only modified objects are written (incremental update).
    public CosOutputWriter(int writeSessionId, Stream output, PDFSecurityHandler securityHandler, boolean incrementalUpdate)
    {
        this.writeSessionId = writeSessionId;
        this.output = output;
        this.securityHandler = securityHandler;
        this.incrementalUpdate = incrementalUpdate;
    }

    public int getWriteSessionId()
    {
        return writeSessionId;
    }

    /// Gets the stream written to.
    ///
    public Stream getStream()
    {
        return output;
    }

    /// Gets the stream written to, as getStream does.
    ///
    public Stream getOutput()
    {
        return output;
    }

    /// Gets whether only modified objects are written.
    ///
    public boolean isIncrementalUpdate()
    {
        return incrementalUpdate;
    }

    /// Gets whether only modified objects are written, as isIncrementalUpdate does.
    ///
    public boolean isOnlyModifiedItems()
    {
        return incrementalUpdate;
    }

    public PDFSecurityHandler getSecurityHandler()
    {
        return securityHandler;
    }

    public void setSecurityHandler(PDFSecurityHandler securityHandler)
    {
        this.securityHandler = securityHandler;
    }

    /// Gets the handler that encrypts stream data written piecewise.
    ///
    public PDFSecurityHandler getStreamWriter()
    {
        return securityHandler;
    }

    public long getNextObjectNumber()
    {
        return nextObjectNumber;
    }

    public void setNextObjectNumber(long nextObjectNumber)
    {
        this.nextObjectNumber = nextObjectNumber;
    }

    /// Makes room in the offsets for objects up to number lastObjectNumber, keeping the offsets recorded so far.
    ///
    public void setLastObjectNumber(long lastObjectNumber)
    {
        if (xrefOffsets.length < lastObjectNumber + 1)
        {
            xrefOffsets = Arrays.copyOf(xrefOffsets, (int) lastObjectNumber + 1);
        }
    }

    /// Gets the file offsets of the written objects, indexed by object number.
    ///
    public long[] getXrefOffsets()
    {
        return xrefOffsets;
    }

    public void setXrefOffsets(long[] xrefOffsets)
    {
        this.xrefOffsets = xrefOffsets;
    }

    /// Gets the file offsets of the written objects, as getXrefOffsets does.
    ///
    public long[] getObjectOffsets()
    {
        return xrefOffsets;
    }

    /// Sets the offsets array, as setXrefOffsets does.
    ///
    public void initialize(long[] offsets)
    {
        this.xrefOffsets = offsets;
    }

    /// Gets the formatter that checks the document while it is written, or null.
    ///
    public PDFStandardFormatter getDocumentValidator()
    {
        return documentValidator;
    }

    public void setDocumentValidator(PDFStandardFormatter documentValidator)
    {
        this.documentValidator = documentValidator;
    }
}
