/*
 * Shared state of an optional content group or membership set. The view, print and export states
 * are read from and written straight into the wrapped dictionary, so they travel with it. The
 * default state and the lock are kept only in fields that another class copies into the
 * configuration's ON, OFF and Locked lists. Each getter and setter pair goes through isUsageOff
 * and setUsageOff with its own use and state names.
 */
package com.evnotor.pdf4java.graphics.optionalcontent;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;

/// Base of optional content groups (/OCG) and membership sets (/OCMD), with the states the
/// document writes into its optional content configuration. The view, print and export states
/// live in the dictionary's /Usage entry.
public abstract class PDFOptionalContentBase
{
    /**
     * Protected so that subclasses can fill in /Type and /Name after calling the base constructor.
     */
    protected PDFCosDictionary cosOC;
    /**
     * A group starts as ON unless the reader of /OCProperties finds it in the /OFF array.
     */
    private PDFOptionalContentGroupDefaultState defaultState = PDFOptionalContentGroupDefaultState.ON;
    private boolean locked;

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
        // Any state other than /OFF, or a missing /Usage, counts as the default: visible when the
        // group is on.
        return isUsageOff(PDFCosNames.View, PDFCosNames.ViewState) ?
            PDFOptionalContentGroupVisibilityState.NEVER_VISIBLE : PDFOptionalContentGroupVisibilityState.VISIBLE_WHEN_ON;
    }

    public void setVisibilityState(PDFOptionalContentGroupVisibilityState value)
    {
        setUsageOff(PDFCosNames.View, PDFCosNames.ViewState, value == PDFOptionalContentGroupVisibilityState.NEVER_VISIBLE);
    }

    public PDFOptionalContentGroupPrintState getPrintState()
    {
        return isUsageOff(PDFCosNames.Print, PDFCosNames.PrintState) ?
            PDFOptionalContentGroupPrintState.NEVER_PRINT : PDFOptionalContentGroupPrintState.PRINT_WHEN_VISIBLE;
    }

    public void setPrintState(PDFOptionalContentGroupPrintState value)
    {
        setUsageOff(PDFCosNames.Print, PDFCosNames.PrintState, value == PDFOptionalContentGroupPrintState.NEVER_PRINT);
    }

    public PDFOptionalContentGroupExportState getExportState()
    {
        return isUsageOff(PDFCosNames.Export, PDFCosNames.ExportState) ?
            PDFOptionalContentGroupExportState.NEVER_EXPORT : PDFOptionalContentGroupExportState.EXPORT_WHEN_VISIBLE;
    }

    public void setExportState(PDFOptionalContentGroupExportState value)
    {
        setUsageOff(PDFCosNames.Export, PDFCosNames.ExportState, value == PDFOptionalContentGroupExportState.NEVER_EXPORT);
    }

    /// Whether /Usage turns the content off for the use (/View, /Print or /Export).
    private boolean isUsageOff(PDFCosName use, PDFCosName state)
    {
        PDFCosDictionary usage = cosOC.getAsCosDictionary(PDFCosNames.Usage, null);
        PDFCosDictionary entry = usage != null ? usage.getAsCosDictionary(use, null) : null;
        // The name is compared with its leading slash, so /Usage << /Print << /PrintState /OFF >>
        // >> reads as off, and /ON or a missing key reads as on.
        return entry != null && entry.getAsString(state, "").equals("/OFF");
    }

    /// Writes /Usage << use << state /OFF >> >>, or removes the use's entry (and /Usage once empty).
    private void setUsageOff(PDFCosName use, PDFCosName state, boolean off)
    {
        PDFCosDictionary usage = cosOC.getAsCosDictionary(PDFCosNames.Usage, null);
        if (usage == null)
            usage = new PDFCosDictionary();
        PDFCosDictionary entry = null;
        if (off)
        {
            // The use's dictionary is replaced by a new one that holds only the state key.
            entry = new PDFCosDictionary();
            entry.put(state, PDFCosNames.OFF);
        }
        usage.put(use, entry);
        // An empty /Usage is removed rather than written, so setting every state back to its
        // default leaves no /Usage in the dictionary.
        cosOC.put(PDFCosNames.Usage, usage.size() > 0 ? usage : null);
    }
}
