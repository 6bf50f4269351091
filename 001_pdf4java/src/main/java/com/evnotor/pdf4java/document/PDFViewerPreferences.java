package com.evnotor.pdf4java.document;

import com.evnotor.pdf4java.core.cos.PDFCosBoolean;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;

/// How a viewer presents the document (the catalog's /ViewerPreferences).
public class PDFViewerPreferences
{
    private final PDFCosDictionary cosViewerPreferences;

    public PDFViewerPreferences()
    {
        this(new PDFCosDictionary());
    }

    public PDFViewerPreferences(PDFCosDictionary cosViewerPreferences)
    {
        this.cosViewerPreferences = cosViewerPreferences;
    }

    public PDFCosDictionary getCosViewerPreferences()
    {
        return cosViewerPreferences;
    }

    /// Whether the viewer hides its tool bars (/HideToolbar).
    public boolean getHideToolbar()
    {
        return getFlag("/HideToolbar");
    }

    public void setHideToolbar(boolean value)
    {
        setFlag("/HideToolbar", value);
    }

    /// Whether the viewer hides its menu bar (/HideMenubar).
    public boolean getHideMenubar()
    {
        return getFlag("/HideMenubar");
    }

    public void setHideMenubar(boolean value)
    {
        setFlag("/HideMenubar", value);
    }

    /// Whether the viewer hides scroll bars and navigation controls (/HideWindowUI).
    public boolean getHideWindowUI()
    {
        return getFlag("/HideWindowUI");
    }

    public void setHideWindowUI(boolean value)
    {
        setFlag("/HideWindowUI", value);
    }

    /// Whether the window is resized to fit the first page (/FitWindow).
    public boolean getFitWindow()
    {
        return getFlag("/FitWindow");
    }

    public void setFitWindow(boolean value)
    {
        setFlag("/FitWindow", value);
    }

    /// Whether the window is centred on the screen (/CenterWindow).
    public boolean getCenterWindow()
    {
        return getFlag("/CenterWindow");
    }

    public void setCenterWindow(boolean value)
    {
        setFlag("/CenterWindow", value);
    }

    /// Whether the title bar shows the document title instead of the file name (/DisplayDocTitle).
    public boolean getDisplayDocumentTitle()
    {
        return getFlag("/DisplayDocTitle");
    }

    public void setDisplayDocumentTitle(boolean value)
    {
        setFlag("/DisplayDocTitle", value);
    }

    private boolean getFlag(String name)
    {
        return cosViewerPreferences.getAsBool(new PDFCosName(name), false);
    }

    private void setFlag(String name, boolean value)
    {
        cosViewerPreferences.put(new PDFCosName(name), new PDFCosBoolean(value));
    }
}
