/*
 * Holds flags, one for each part of a file that can be loaded: pages, page annotations, page
 * graphics, outline, form fields, JavaScript blocks, file attachments, named destinations, threads
 * and the structure tree. Every flag is a plain field that only its own getter and setter touch.
 * No setter checks or changes any other flag, so any dependency between them is not enforced here.
 */
package com.evnotor.pdf4java;

/// The parts of a file that are loaded when a document is opened; all are loaded by default.
public class PDFFixedDocumentFeatures
{
    /**
     * All ten flags start true, so a new instance asks for everything and a caller only switches
     * off what it wants skipped.
     */
    private boolean enablePages = true;
    /**
     * The page annotation and page graphics flags are separate from enablePages; clearing
     * enablePages leaves them true.
     */
    private boolean enablePageAnnotations = true;
    private boolean enablePageGraphics = true;
    private boolean enableDocumentOutline = true;
    /**
     * The document-level flags from here down are independent of the page flags above and of each
     * other.
     */
    private boolean enableDocumentFormFields = true;
    private boolean enableDocumentJavaScriptBlocks = true;
    private boolean enableDocumentFileAttachments = true;
    private boolean enableDocumentNamedDestinations = true;
    private boolean enableDocumentThreads = true;
    private boolean enableDocumentStructureTree = true;

    public boolean getEnablePages()
    {
        return enablePages;
    }

    /**
     * Stores the value as given; the object holds no document reference, so a change matters only
     * to code that reads this instance afterwards.
     */
    public void setEnablePages(boolean value)
    {
        enablePages = value;
    }

    public boolean getEnablePageAnnotations()
    {
        return enablePageAnnotations;
    }

    public void setEnablePageAnnotations(boolean value)
    {
        enablePageAnnotations = value;
    }

    public boolean getEnablePageGraphics()
    {
        return enablePageGraphics;
    }

    public void setEnablePageGraphics(boolean value)
    {
        enablePageGraphics = value;
    }

    public boolean getEnableDocumentOutline()
    {
        return enableDocumentOutline;
    }

    public void setEnableDocumentOutline(boolean value)
    {
        enableDocumentOutline = value;
    }

    public boolean getEnableDocumentFormFields()
    {
        return enableDocumentFormFields;
    }

    public void setEnableDocumentFormFields(boolean value)
    {
        enableDocumentFormFields = value;
    }

    public boolean getEnableDocumentJavaScriptBlocks()
    {
        return enableDocumentJavaScriptBlocks;
    }

    public void setEnableDocumentJavaScriptBlocks(boolean value)
    {
        enableDocumentJavaScriptBlocks = value;
    }

    public boolean getEnableDocumentFileAttachments()
    {
        return enableDocumentFileAttachments;
    }

    public void setEnableDocumentFileAttachments(boolean value)
    {
        enableDocumentFileAttachments = value;
    }

    public boolean getEnableDocumentNamedDestinations()
    {
        return enableDocumentNamedDestinations;
    }

    public void setEnableDocumentNamedDestinations(boolean value)
    {
        enableDocumentNamedDestinations = value;
    }

    public boolean getEnableDocumentThreads()
    {
        return enableDocumentThreads;
    }

    public void setEnableDocumentThreads(boolean value)
    {
        enableDocumentThreads = value;
    }

    public boolean getEnableDocumentStructureTree()
    {
        return enableDocumentStructureTree;
    }

    public void setEnableDocumentStructureTree(boolean value)
    {
        enableDocumentStructureTree = value;
    }
}
