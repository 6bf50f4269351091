package com.evnotor.pdf4java;

import com.evnotor.pdf4java.actions.PDFAction;
import com.evnotor.pdf4java.actions.PDFJavaScriptAction;
import com.evnotor.pdf4java.core.PDFFile;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.internal.CosOutputWriter;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.security.PDFSecurityHandler;
import com.evnotor.pdf4java.destinations.PDFNamedDestinationCollection;
import com.evnotor.pdf4java.document.PDFDisplayMode;
import com.evnotor.pdf4java.document.PDFDocument;
import com.evnotor.pdf4java.document.PDFDocumentFileAttachmentCollection;
import com.evnotor.pdf4java.document.PDFDocumentInformation;
import com.evnotor.pdf4java.document.PDFJavaScriptBlockCollection;
import com.evnotor.pdf4java.document.PDFOutlineItemCollection;
import com.evnotor.pdf4java.document.PDFOutputIntentCollection;
import com.evnotor.pdf4java.document.PDFPageLabelingRangeCollection;
import com.evnotor.pdf4java.document.PDFPageLayout;
import com.evnotor.pdf4java.document.PDFVersion;
import com.evnotor.pdf4java.document.PDFVersionExtension;
import com.evnotor.pdf4java.document.PDFViewerPreferences;
import com.evnotor.pdf4java.document.PDFXmpMetadata;
import com.evnotor.pdf4java.forms.PDFForm;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentProperties;
import com.evnotor.pdf4java.logicalstructure.PDFMarkInformation;
import com.evnotor.pdf4java.logicalstructure.PDFStructureTree;

/// A fixed-layout PDF document: pages, form, outline and document-level properties.
public class PDFFixedDocument extends PDFDocument
{
    private final PDFFile pdfFile;
    private final PDFPageCollection pages;
    private final PDFForm form;
    private final PDFOutlineItemCollection outline;
    private final PDFDocumentFileAttachmentCollection fileAttachments;
    private final PDFJavaScriptBlockCollection javaScriptBlocks;
    private final PDFNamedDestinationCollection namedDestinations;
    private final PDFPageLabelingRangeCollection pageLabelingRanges;
    private final byte[] id;
    private PDFOptionalContentProperties optionalContentProperties;
    private PDFXmpMetadata xmpMetadata;
    private PDFDocumentInformation documentInformation;
    private PDFOutputIntentCollection outputIntents;
    private PDFViewerPreferences viewerPreferences;
    private PDFMarkInformation markInformation;
    private PDFStructureTree structureTree;
    private PDFVersionExtension versionExtension;
    private PDFAction openAction;
    private PDFJavaScriptAction beforeCloseAction;
    private PDFJavaScriptAction beforeSaveAction;
    private PDFJavaScriptAction afterSaveAction;
    private PDFJavaScriptAction beforePrintAction;
    private PDFJavaScriptAction afterPrintAction;
    /// The writer of a page-by-page save, between beginSave and endSave.
    private CosOutputWriter saveSession;
    /// The write-session id of the next save; 0 means a random one.
    private int sessionID;

    /// A new, empty document.
    public PDFFixedDocument()
    {
        pdfFile = new PDFFile();
        pages = new PDFPageCollection(this, false, true, true);
        form = new PDFForm(this, pdfFile.getDocumentCatalog());
        outline = new PDFOutlineItemCollection();
        outline.setDocument(this);
        fileAttachments = new PDFDocumentFileAttachmentCollection();
        javaScriptBlocks = new PDFJavaScriptBlockCollection();
        namedDestinations = new PDFNamedDestinationCollection();
        pageLabelingRanges = new PDFPageLabelingRangeCollection(null);
        id = new byte[32];
        pdfFile.initializeRandomGenerator().nextBytes(id);
    }

    /// Loads a document from a stream.
    public PDFFixedDocument(Stream stream)
    {
        this(stream, null, null);
    }

    /// Loads a document from a stream, with the user or owner password.
    public PDFFixedDocument(Stream stream, String password)
    {
        this(stream, password, null);
    }

    /// Loads the parts of a document `features` enables from a stream, with the user or owner password.
    public PDFFixedDocument(Stream stream, String password, PDFFixedDocumentFeatures features)
    {
        throw new UnsupportedOperationException("gap: document");
    }

    /// Loads a document from a file.
    public PDFFixedDocument(String path)
    {
        this(path, null);
    }

    /// Loads a document from a file, with the user or owner password.
    public PDFFixedDocument(String path, String password)
    {
        throw new UnsupportedOperationException("gap: document");
    }

    /// The file layer: catalog, information dictionary, reader of a loaded file.
    public PDFFile getPDFFile()
    {
        return pdfFile;
    }

    /// The document catalog.
    public PDFCosDictionary getCosDocument()
    {
        return pdfFile.getDocumentCatalog();
    }

    /// The security handler of a loaded encrypted file, else null.
    public PDFSecurityHandler getSecurityHandler()
    {
        return pdfFile.getSecurityHandler();
    }

    /// The two 16-byte file identifiers, one after the other.
    public byte[] getID()
    {
        return id;
    }

    /// Sets the write-session id the next save uses.
    public void setSessionID(int sessionID)
    {
        this.sessionID = sessionID;
    }

    /// The writer of a page-by-page save; null outside beginSave/endSave.
    public CosOutputWriter getSaveSession()
    {
        return saveSession;
    }

    public PDFPageCollection getPages()
    {
        return pages;
    }

    public PDFPage getPage(int index)
    {
        return pages.get(index);
    }

    public PDFForm getForm()
    {
        return form;
    }

    public PDFOutlineItemCollection getOutline()
    {
        return outline;
    }

    public PDFDocumentFileAttachmentCollection getFileAttachments()
    {
        return fileAttachments;
    }

    public PDFJavaScriptBlockCollection getJavaScriptBlocks()
    {
        return javaScriptBlocks;
    }

    public PDFNamedDestinationCollection getNamedDestinations()
    {
        return namedDestinations;
    }

    public PDFPageLabelingRangeCollection getPageLabelingRanges()
    {
        return pageLabelingRanges;
    }

    public PDFOptionalContentProperties getOptionalContentProperties()
    {
        return optionalContentProperties;
    }

    public void setOptionalContentProperties(PDFOptionalContentProperties value)
    {
        optionalContentProperties = value;
        getCosDocument().put(PDFCosNames.OCProperties, value != null ? value.getCosOptionalContentProperties() : null);
    }

    public PDFXmpMetadata getXmpMetadata()
    {
        return xmpMetadata;
    }

    public void setXmpMetadata(PDFXmpMetadata value)
    {
        xmpMetadata = value;
        getCosDocument().put(PDFCosNames.Metadata, value != null ? value.getCosXmpMetadata() : null);
    }

    public PDFDocumentInformation getDocumentInformation()
    {
        return documentInformation;
    }

    public void setDocumentInformation(PDFDocumentInformation value)
    {
        documentInformation = value;
        pdfFile.setCosDocumentInformation(value != null ? value.getCosDocumentInformation() : null);
    }

    public PDFOutputIntentCollection getOutputIntents()
    {
        return outputIntents;
    }

    public void setOutputIntents(PDFOutputIntentCollection value)
    {
        outputIntents = value;
        getCosDocument().put(PDFCosNames.OutputIntents, value != null ? value.getCosOutputIntents() : null);
    }

    public PDFViewerPreferences getViewerPreferences()
    {
        return viewerPreferences;
    }

    public void setViewerPreferences(PDFViewerPreferences value)
    {
        viewerPreferences = value;
        getCosDocument().put(PDFCosNames.ViewerPreferences, value != null ? value.getCosViewerPreferences() : null);
    }

    public PDFMarkInformation getMarkInformation()
    {
        return markInformation;
    }

    public void setMarkInformation(PDFMarkInformation value)
    {
        markInformation = value;
        getCosDocument().put(PDFCosNames.MarkInfo, value != null ? value.getCosMarkInformation() : null);
    }

    /// The logical structure; written into the catalog when the document is saved.
    public PDFStructureTree getStructureTree()
    {
        return structureTree;
    }

    public void setStructureTree(PDFStructureTree value)
    {
        structureTree = value;
    }

    /// The action run when the document is opened.
    public PDFAction getOpenAction()
    {
        return openAction;
    }

    public void setOpenAction(PDFAction value)
    {
        openAction = value;
        getCosDocument().put(PDFCosNames.OpenAction, value != null ? value.getCosAction() : null);
    }

    public PDFJavaScriptAction getBeforeCloseAction()
    {
        return beforeCloseAction;
    }

    public void setBeforeCloseAction(PDFJavaScriptAction value)
    {
        beforeCloseAction = value;
        putAdditionalAction(PDFCosNames.WC, value);
    }

    public PDFJavaScriptAction getBeforeSaveAction()
    {
        return beforeSaveAction;
    }

    public void setBeforeSaveAction(PDFJavaScriptAction value)
    {
        beforeSaveAction = value;
        putAdditionalAction(PDFCosNames.WS, value);
    }

    public PDFJavaScriptAction getAfterSaveAction()
    {
        return afterSaveAction;
    }

    public void setAfterSaveAction(PDFJavaScriptAction value)
    {
        afterSaveAction = value;
        putAdditionalAction(PDFCosNames.DS, value);
    }

    public PDFJavaScriptAction getBeforePrintAction()
    {
        return beforePrintAction;
    }

    public void setBeforePrintAction(PDFJavaScriptAction value)
    {
        beforePrintAction = value;
        putAdditionalAction(PDFCosNames.WP, value);
    }

    public PDFJavaScriptAction getAfterPrintAction()
    {
        return afterPrintAction;
    }

    public void setAfterPrintAction(PDFJavaScriptAction value)
    {
        afterPrintAction = value;
        putAdditionalAction(PDFCosNames.DP, value);
    }

    /// The catalog's /AA entry `key` becomes the action (removed when null); an emptied /AA is removed.
    private void putAdditionalAction(PDFCosName key, PDFAction action)
    {
        PDFCosDictionary additionalActions = getCosDocument().getAsCosDictionary(PDFCosNames.AA, null);
        if (additionalActions == null)
        {
            if (action == null)
                return;
            additionalActions = new PDFCosDictionary();
            getCosDocument().put(PDFCosNames.AA, additionalActions);
        }
        additionalActions.put(key, action != null ? action.getCosAction() : null);
        if (additionalActions.size() == 0)
            getCosDocument().remove(PDFCosNames.AA);
    }

    /// The catalog's /Version; null when absent or unknown.
    @Override
    public PDFVersion getPDFVersion()
    {
        return PDFVersion.fromString(getCosDocument().getAsString(PDFCosNames.Version, null));
    }

    @Override
    public void setPDFVersion(PDFVersion version)
    {
        getCosDocument().put(PDFCosNames.Version, version != null ? new PDFCosName(version.toString()) : null);
    }

    @Override
    public PDFVersionExtension getVersionExtension()
    {
        return versionExtension;
    }

    /// Sets the developer extension written as the catalog's /Extensions.
    @Override
    public void setVersionExtension(PDFVersionExtension extension)
    {
        versionExtension = extension;
        PDFCosDictionary extensions = null;
        if (extension != null)
        {
            extensions = new PDFCosDictionary();
            extensions.put(new PDFCosName(extension.getPrefix()), extension.getCosVersionExtension());
        }
        getCosDocument().put(PDFCosNames.Extensions, extensions);
    }

    /// The catalog's /Lang; null when absent.
    @Override
    public String getLanguage()
    {
        PDFCosObject language = getCosDocument().get(PDFCosNames.Lang);
        return language instanceof PDFCosString ? ((PDFCosString)language).getValue() : null;
    }

    @Override
    public void setLanguage(String language)
    {
        getCosDocument().put(PDFCosNames.Lang, language != null ? new PDFCosString(language) : null);
    }

    /// The catalog's /PageMode.
    public PDFDisplayMode getDisplayMode()
    {
        return PDFDisplayMode.fromString(getCosDocument().getAsString(PDFCosNames.PageMode, "/UseNone"));
    }

    public void setDisplayMode(PDFDisplayMode mode)
    {
        getCosDocument().put(PDFCosNames.PageMode, mode != null ? new PDFCosName(mode.toString()) : null);
    }

    /// The catalog's /PageLayout.
    public PDFPageLayout getPageLayout()
    {
        return PDFPageLayout.fromString(getCosDocument().getAsString(PDFCosNames.PageLayout, "/SinglePage"));
    }

    public void setPageLayout(PDFPageLayout layout)
    {
        getCosDocument().put(PDFCosNames.PageLayout, layout != null ? new PDFCosName(layout.toString()) : null);
    }

    /// Saves the document: prepares catalog, form and pages, stamps the pages, writes the file, then the signatures.
    @Override
    public void save(Stream stream, PDFSecurityHandler securityHandler, boolean linearize)
    {
        throw new UnsupportedOperationException("gap: document");
    }

    /// Starts a page-by-page save: pages are then written one by one with PDFPage.save.
    public void beginSave(Stream stream, PDFSecurityHandler securityHandler)
    {
        throw new UnsupportedOperationException("gap: document");
    }

    /// Ends a page-by-page save: writes the remaining objects, the cross-reference table and the trailer.
    public void endSave()
    {
        throw new UnsupportedOperationException("gap: document");
    }
}
