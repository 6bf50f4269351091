package com.evnotor.pdf4java.flowdocument;

/// Settings a flow document is created with: page defaults and automatic tagging (off by default).
public class PDFFlowDocumentDefaults
{
    private PDFFlowPageDefaults pageDefaults = new PDFFlowPageDefaults();
    private boolean enableAutomaticTagging;

    public PDFFlowDocumentDefaults()
    {
    }

    public PDFFlowPageDefaults getPageDefaults()
    {
        return pageDefaults;
    }

    public boolean getEnableAutomaticTagging()
    {
        return enableAutomaticTagging;
    }

    public void setEnableAutomaticTagging(boolean enableAutomaticTagging)
    {
        this.enableAutomaticTagging = enableAutomaticTagging;
    }
}
