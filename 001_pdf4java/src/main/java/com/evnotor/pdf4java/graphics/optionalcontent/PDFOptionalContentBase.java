package com.evnotor.pdf4java.graphics.optionalcontent;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;

/// Base of optional content groups (/OCG) and membership sets (/OCMD), with the states the
/// document writes into its optional content configuration.
public abstract class PDFOptionalContentBase
{
    protected PDFCosDictionary cosOC;
    private PDFOptionalContentGroupDefaultState defaultState = PDFOptionalContentGroupDefaultState.ON;
    private boolean locked;
    private PDFOptionalContentGroupVisibilityState visibilityState = PDFOptionalContentGroupVisibilityState.VISIBLE_WHEN_ON;
    private PDFOptionalContentGroupPrintState printState = PDFOptionalContentGroupPrintState.PRINT_WHEN_VISIBLE;
    private PDFOptionalContentGroupExportState exportState = PDFOptionalContentGroupExportState.EXPORT_WHEN_VISIBLE;

    protected PDFOptionalContentBase(PDFCosDictionary cosOC)
    {
        this.cosOC = cosOC;
    }

    /// Gets the /OCG or /OCMD dictionary.
    public PDFCosDictionary getCosOC()
    {
        return cosOC;
    }

    public PDFOptionalContentGroupDefaultState getDefaultState()
    {
        return defaultState;
    }

    public void setDefaultState(PDFOptionalContentGroupDefaultState value)
    {
        defaultState = value;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public void setIsLocked(boolean value)
    {
        locked = value;
    }

    public PDFOptionalContentGroupVisibilityState getVisibilityState()
    {
        return visibilityState;
    }

    public void setVisibilityState(PDFOptionalContentGroupVisibilityState value)
    {
        visibilityState = value;
    }

    public PDFOptionalContentGroupPrintState getPrintState()
    {
        return printState;
    }

    public void setPrintState(PDFOptionalContentGroupPrintState value)
    {
        printState = value;
    }

    public PDFOptionalContentGroupExportState getExportState()
    {
        return exportState;
    }

    public void setExportState(PDFOptionalContentGroupExportState value)
    {
        exportState = value;
    }
}
