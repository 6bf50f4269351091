package com.evnotor.pdf4java.document;

import com.evnotor.pdf4java.actions.PDFJavaScriptAction;

/// A named document-level JavaScript block, run when the document is opened.
public class PDFJavaScriptBlock
{
    private final String name;
    private final PDFJavaScriptAction action;

    public PDFJavaScriptBlock(String name, String script)
    {
        this(name, new PDFJavaScriptAction());
        action.setScript(script);
    }

    /// A block over the JavaScript action a name tree holds under `name`.
    public PDFJavaScriptBlock(String name, PDFJavaScriptAction action)
    {
        this.name = name;
        this.action = action;
    }

    public String getName()
    {
        return name;
    }

    public String getScript()
    {
        return action.getScript();
    }

    public PDFJavaScriptAction getAction()
    {
        return action;
    }
}
