package com.evnotor.pdf4java.actions;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosString;

/// Launches an application or opens a file (/Launch).
public class PDFLaunchAction extends PDFAction
{
    public PDFLaunchAction()
    {
        super("/Launch");
    }

    public PDFLaunchAction(PDFCosDictionary cosAction)
    {
        super(cosAction);
    }

    /// The file to launch (/F); null when absent or not a string.
    public String getFileName()
    {
        PDFCosObject fileName = cosAction.get(PDFCosNames.F);
        return fileName instanceof PDFCosString ? ((PDFCosString)fileName).getValue() : null;
    }

    public void setFileName(String value)
    {
        cosAction.put(PDFCosNames.F, value != null ? new PDFCosString(value) : null);
    }
}
