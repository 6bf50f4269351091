package com.evnotor.pdf4java.actions;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;

/// Runs a JavaScript script (/JavaScript).
public class PDFJavaScriptAction extends PDFAction
{
    public PDFJavaScriptAction()
    {
        super("/JavaScript");
    }

    public PDFJavaScriptAction(PDFCosDictionary cosAction)
    {
        super(cosAction);
    }
}
