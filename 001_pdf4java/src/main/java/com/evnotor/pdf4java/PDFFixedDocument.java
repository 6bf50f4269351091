/*
 * Creates an empty fixed-layout PDF or loads one from a stream or file, exposes its pages, form,
 * outline and catalog-level properties, and writes it back as a full file, as an incremental
 * update, or page by page. Loading parses through PDFFile, builds the page collection and form,
 * resolves page contents and (as the features allow) resources and annotations, links page-direct
 * destinations to the loaded PDFPage objects, and keeps the two file identifiers. loadProperties
 * reads the property wrappers once, and each setter updates both its field and the matching
 * catalog entry. Each save draws a session id, runs DocumentPreparer.applyToPages, calls
 * prepareSave to write the outline, page labels and other collections into the catalog, and lets
 * PDFFile write before SignatureFieldHelper writes the signatures. A page-by-page save needs
 * beginSave before endSave, and the saveSession and saveStream fields carry its state between the
 * two calls.
 */
package com.evnotor.pdf4java;

import com.evnotor.pdf4java.actions.PDFAction;
import com.evnotor.pdf4java.actions.PDFGoToAction;
import com.evnotor.pdf4java.actions.PDFJavaScriptAction;
import com.evnotor.pdf4java.annotations.PDFLinkAnnotation;
import com.evnotor.pdf4java.core.PDFFile;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosDocumentCatalog;
import com.evnotor.pdf4java.core.cos.PDFCosIndirectReference;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.internal.CosFileReader;
import com.evnotor.pdf4java.core.internal.CosOutputWriter;
import com.evnotor.pdf4java.core.io.FileMode;
import com.evnotor.pdf4java.core.io.FileStream;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.security.PDFSecurityHandler;
import com.evnotor.pdf4java.destinations.PDFDestination;
import com.evnotor.pdf4java.destinations.PDFNamedDestinationCollection;
import com.evnotor.pdf4java.destinations.PDFPageDirectDestination;
import com.evnotor.pdf4java.document.PDFDisplayMode;
import com.evnotor.pdf4java.document.PDFDocument;
import com.evnotor.pdf4java.document.PDFDocumentFileAttachmentCollection;
import com.evnotor.pdf4java.document.PDFDocumentInformation;
import com.evnotor.pdf4java.document.PDFJavaScriptBlockCollection;
import com.evnotor.pdf4java.document.PDFOutlineItem;
import com.evnotor.pdf4java.document.PDFOutlineItemCollection;
import com.evnotor.pdf4java.document.PDFOutputIntentCollection;
import com.evnotor.pdf4java.document.PDFPageLabelingRangeCollection;
import com.evnotor.pdf4java.document.PDFPageLayout;
import com.evnotor.pdf4java.document.PDFVersion;
import com.evnotor.pdf4java.document.PDFVersionExtension;
import com.evnotor.pdf4java.document.PDFViewerPreferences;
import com.evnotor.pdf4java.document.PDFXmpMetadata;
import com.evnotor.pdf4java.forms.PDFForm;
import com.evnotor.pdf4java.internal.DocumentPreparer;
import com.evnotor.pdf4java.internal.SignatureFieldHelper;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentProperties;
import com.evnotor.pdf4java.logicalstructure.PDFMarkInformation;
import com.evnotor.pdf4java.logicalstructure.PDFStructureTree;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Random;
import java.util.Set;

/// A fixed-layout PDF document: pages, form, outline and document-level properties.
public class PDFFixedDocument extends PDFDocument
{
    /**
     * The file layer: getCosDocument and the information dictionary come from it, and every save
     * path writes through it.
     */
    private final PDFFile pdfFile;
    private final PDFPageCollection pages;
    private final PDFForm form;
    /**
     * Created once and never replaced; loadOutlineItems fills it on loading and writeOutline links
     * its items into /Outlines on saving.
     */
    private final PDFOutlineItemCollection outline = new PDFOutlineItemCollection();
    /**
     * Stays null when the matching loading feature is turned off; the JavaScript blocks and named
     * destinations follow the same rule.
     */
    private PDFDocumentFileAttachmentCollection fileAttachments;
    private PDFJavaScriptBlockCollection javaScriptBlocks;
    private PDFNamedDestinationCollection namedDestinations;
    /**
     * Unlike the collections above, this one is always created, even when the catalog has no
     * /PageLabels.
     */
    private PDFPageLabelingRangeCollection pageLabelingRanges;
    /**
     * Bytes 0 to 15 hold the first file identifier and bytes 16 to 31 the second; each save passes
     * the two halves to PDFFile separately.
     */
    private final byte[] id = new byte[32];
    /// The stream a loaded document was read from; null for a new document.
    private Stream sourceStream;
    /// Whether the outline was read from the file (a document saved without it then loses its /Outlines).
    private boolean outlineLoaded = true;
    /**
     * Set only when the catalog has /OCProperties or a setter assigns one; the other wrappers
     * below are null when their catalog entry is absent.
     */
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
    /// The stream of a page-by-page save, between beginSave and endSave.
    private Stream saveStream;
    /// The write-session id of the next save; 0 means a random one.
    private int sessionID;

    /// A new, empty document.
    public PDFFixedDocument()
    {
        pdfFile = new PDFFile();
        // The three flags are, in the order the loading constructor passes them, page graphics,
        // page annotations and form fields.
        pages = new PDFPageCollection(this, false, true, true);
        form = new PDFForm(this, pdfFile.getDocumentCatalog());
        // A new document gets two random 16-byte identifiers from the file's random generator.
        pdfFile.initializeRandomGenerator().nextBytes(id);
        // Default features are used, and on a fresh catalog most lookups in loadProperties find
        // nothing and leave their fields null.
        loadProperties(new PDFFixedDocumentFeatures());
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
        // A null features object means the defaults, as for the shorter constructors.
        if (features == null)
            features = new PDFFixedDocumentFeatures();
        // Kept so that saveIncremental can copy the original bytes or append to the same stream.
        sourceStream = stream;
        pdfFile = new PDFFile(stream, password, features);
        CosFileReader cosFile = pdfFile.getCosFile();
        // With pages turned off /Pages is left unread: the document gets an empty page tree of its
        // own, and a save writes only the pages added to it (stamped), not the unread ones.
        if (!features.getEnablePages())
        {
            PDFCosDictionaryContainer pagesRoot = new PDFCosDictionaryContainer();
            pagesRoot.put(PDFCosNames.Type, PDFCosNames.Pages);
            getCosDocument().put(PDFCosNames.Pages, pagesRoot);
        }
        // The page collection takes the same three feature flags that decide below whether
        // resources and annotations are read.
        pages = new PDFPageCollection(this, features.getEnablePageGraphics(), features.getEnablePageAnnotations(), features.getEnableDocumentFormFields());
        form = new PDFForm(this, getCosDocument());
        // With form fields turned off the form is built over the catalog but no fields are loaded.
        if (features.getEnableDocumentFormFields())
            form.loadFields();
        for (int i = 0; i < pages.size(); i++)
        {
            // The content streams and resources are read, as PDFPage.loadCanvas does: the canvases,
            // stream merging and font listing work on them.
            PDFCosArray contents = pages.get(i).getCosPage().getAsCosArray(PDFCosNames.Contents, null);
            // The loop runs only when /Contents is read as an array; each indirect entry is
            // replaced in place by the object it points at, decrypted with the document's security
            // handler.
            for (int j = 0; contents != null && j < contents.length(); j++)
                if (contents.get(j) instanceof PDFCosIndirectReference)
                    contents.set(j, cosFile.getObject((PDFCosIndirectReference)contents.get(j), getSecurityHandler(), true, ""));
            // Resources are resolved deeply only when page graphics are on, so fonts, images and
            // nested dictionaries are read before the canvases use them.
            if (features.getEnablePageGraphics() && pages.get(i).getResourcesDictionary() != null)
                cosFile.resolveReferencesDeep(pages.get(i).getResourcesDictionary(), false, true);
            if (features.getEnablePageAnnotations())
            {
                // Annotations are read before their destinations are linked, since the loop below
                // walks the loaded list.
                pages.get(i).loadAnnotations(cosFile);
                for (int j = 0; j < pages.get(i).getAnnotations().size(); j++)
                {
                    // Only link annotations matter here; any other annotation type gives null and
                    // is skipped.
                    PDFLinkAnnotation link = pages.get(i).getAnnotations().get(j) instanceof PDFLinkAnnotation
                        ? (PDFLinkAnnotation)pages.get(i).getAnnotations().get(j) : null;
                    // A go-to action's destination is used when the link has one; otherwise the
                    // link's own destination is linked, and linkDestination ignores null.
                    if (link != null)
                        linkDestination(link.getAction() instanceof PDFGoToAction ? ((PDFGoToAction)link.getAction()).getDestination() : link.getDestination());
                }
            }
            // The file's /OCProperties decide the initial visibility state of each page's optional
            // content.
            pages.get(i).loadOptionalContentStates(cosFile.getOcProperties());
        }
        // The file identifiers are kept: an encrypted file's key depends on the first one.
        byte[] id1 = cosFile.getFileId(0);
        byte[] id2 = cosFile.getFileId(1);
        // The whole array is filled with random bytes first, so a missing or short identifier
        // leaves random bytes in its half; for example, with only the first identifier present,
        // bytes 16 to 31 stay random.
        pdfFile.initializeRandomGenerator().nextBytes(id);
        if (id1 != null && id1.length >= 16)
            System.arraycopy(id1, 0, id, 0, 16);
        if (id2 != null && id2.length >= 16)
            System.arraycopy(id2, 0, id, 16, 16);
        // With outline reading off, the outline starts empty and writeOutline then leaves an
        // existing /Outlines in place unless items are added.
        outlineLoaded = features.getEnableDocumentOutline();
        loadProperties(features);
        // Clears the catalog's modified flag after the loading's own changes, such as a replaced
        // /Pages or the information dictionary set by loadProperties.
        getCosDocument().setModified(false);
    }

    /// Reads the document-level properties from the catalog and the information dictionary.
    private void loadProperties(PDFFixedDocumentFeatures features)
    {
        PDFCosDocumentCatalog catalog = pdfFile.getDocumentCatalog();
        // The outline is bound to this document before any item is added to it.
        outline.setDocument(this);
        PDFCosDictionary outlines = catalog.getAsCosDictionary(PDFCosNames.Outlines, null);
        // The identity-based set compares dictionaries by reference, so two distinct items with
        // equal contents are both read while a repeated object is not.
        if (outlines != null && outlineLoaded)
            loadOutlineItems(outlines.getAsCosDictionary(PDFCosNames.First, null), outline, Collections.newSetFromMap(new IdentityHashMap<>()));
        fileAttachments = features.getEnableDocumentFileAttachments() ? new PDFDocumentFileAttachmentCollection(catalog) : null;
        javaScriptBlocks = features.getEnableDocumentJavaScriptBlocks() ? new PDFJavaScriptBlockCollection(catalog) : null;
        if (features.getEnableDocumentNamedDestinations())
        {
            namedDestinations = new PDFNamedDestinationCollection(catalog, false);
            // Each loaded named destination that points at a page is linked to its PDFPage.
            for (int i = 0; i < namedDestinations.size(); i++)
                linkDestination(namedDestinations.get(i).getDestination());
        }
        pageLabelingRanges = new PDFPageLabelingRangeCollection(catalog.getAsCosDictionary(PDFCosNames.PageLabels, null));
        // A file without an information dictionary gets a new empty one.
        documentInformation = new PDFDocumentInformation(pdfFile.getCosDocumentInformation() != null ? pdfFile.getCosDocumentInformation() : new PDFCosDictionaryContainer());
        // Stores the wrapper's dictionary back into the file layer, so later edits through
        // getDocumentInformation reach the saved file.
        pdfFile.setCosDocumentInformation(documentInformation.getCosDocumentInformation());
        PDFCosStream metadata = catalog.getAsCosStream(PDFCosNames.Metadata, null);
        xmpMetadata = metadata != null ? new PDFXmpMetadata(metadata) : null;
        PDFCosArray intents = catalog.getAsCosArray(PDFCosNames.OutputIntents, null);
        outputIntents = intents != null ? new PDFOutputIntentCollection(intents) : null;
        PDFCosDictionary preferences = catalog.getAsCosDictionary(PDFCosNames.ViewerPreferences, null);
        viewerPreferences = preferences != null ? new PDFViewerPreferences(preferences) : null;
        PDFCosDictionary markInfo = catalog.getAsCosDictionary(PDFCosNames.MarkInfo, null);
        markInformation = markInfo != null ? new PDFMarkInformation(markInfo) : null;
        // /OpenAction may be an action dictionary or a destination array; only the dictionary form
        // is handled here.
        PDFCosDictionary action = catalog.getAsCosDictionary(PDFCosNames.OpenAction, null);
        openAction = action != null ? PDFAction.createAction(action) : null;
        // When no action was made from a dictionary but /OpenAction is an array, it is treated as
        // a destination.
        if (openAction == null && catalog.getAsCosArray(PDFCosNames.OpenAction, null) != null)
        {
            // A destination array opens the document like a go-to action.
            PDFGoToAction goTo = new PDFGoToAction();
            goTo.setDestination(PDFDestination.createDestination(catalog.get(PDFCosNames.OpenAction)));
            openAction = goTo;
        }
        // Both forms can end up as a go-to action, whose page destination is then linked.
        if (openAction instanceof PDFGoToAction)
            linkDestination(((PDFGoToAction)openAction).getDestination());
        PDFCosDictionary additionalActions = catalog.getAsCosDictionary(PDFCosNames.AA, null);
        if (additionalActions != null)
        {
            // The catalog's /AA trigger keys map as follows: /WC before close, /WS before save,
            // /DS after save, /WP before print and /DP after print; each stays null when absent.
            beforeCloseAction = loadJavaScriptAction(additionalActions, PDFCosNames.WC);
            beforeSaveAction = loadJavaScriptAction(additionalActions, PDFCosNames.WS);
            afterSaveAction = loadJavaScriptAction(additionalActions, PDFCosNames.DS);
            beforePrintAction = loadJavaScriptAction(additionalActions, PDFCosNames.WP);
            afterPrintAction = loadJavaScriptAction(additionalActions, PDFCosNames.DP);
        }
        PDFCosDictionary ocProperties = catalog.getAsCosDictionary(PDFCosNames.OCProperties, null);
        if (ocProperties != null)
            optionalContentProperties = new PDFOptionalContentProperties(ocProperties);
    }

    /**
     * Any dictionary found under `key` is wrapped as a JavaScript action; an absent entry gives
     * null.
     */
    private static PDFJavaScriptAction loadJavaScriptAction(PDFCosDictionary additionalActions, PDFCosName key)
    {
        PDFCosDictionary action = additionalActions.getAsCosDictionary(key, null);
        return action != null ? new PDFJavaScriptAction(action) : null;
    }

    /// Reads the chain of outline items that starts at `item`, with their children.
    private void loadOutlineItems(PDFCosDictionary item, PDFOutlineItemCollection items, Set<PDFCosDictionary> visited)
    {
        // The chain follows /Next; visited.add returns false for a dictionary already seen
        // anywhere in the tree, which ends the chain and stops a cyclic or shared item from being
        // read twice or without end.
        for (; item != null && visited.add(item); item = item.getAsCosDictionary(PDFCosNames.Next, null))
        {
            PDFOutlineItem outlineItem = new PDFOutlineItem(item);
            // An item may carry a direct /Dest, a go-to action, or both, and each page destination
            // found is linked.
            linkDestination(outlineItem.getDestination());
            if (outlineItem.getAction() instanceof PDFGoToAction)
                linkDestination(((PDFGoToAction)outlineItem.getAction()).getDestination());
            items.add(outlineItem);
            // Children are read depth-first from /First into the item's own collection, keeping
            // the file's order.
            loadOutlineItems(item.getAsCosDictionary(PDFCosNames.First, null), outlineItem.getItems(), visited);
        }
    }

    /// Points a loaded page destination at its page of this document.
    private void linkDestination(PDFDestination destination)
    {
        // Only page-direct destinations name a page; null and every other kind of destination are
        // left as they are.
        if (!(destination instanceof PDFPageDirectDestination))
            return;
        // The first element of the destination array is the page target.
        PDFCosObject target = destination.getCosDestination().get(0);
        for (int i = 0; i < pages.size(); i++)
        {
            PDFCosDictionaryContainer page = pages.get(i).getContentStreamContainer();
            // A page matches when it is the same object as the target, or when the target is an
            // indirect reference whose object number equals the page's source object number; the
            // first matching page wins.
            if (page == target || (target instanceof PDFCosIndirectReference
                && ((PDFCosIndirectReference)target).getObjectNumber() == page.getSourceObjectNumber()))
            {
                ((PDFPageDirectDestination)destination).setPage(pages.get(i));
                return;
            }
        }
    }

    /// Loads a document from a file.
    public PDFFixedDocument(String path)
    {
        this(path, null);
    }

    /// Loads a document from a file, with the user or owner password.
    public PDFFixedDocument(String path, String password)
    {
        // The file is opened read-only, and that stream becomes sourceStream for incremental
        // saves.
        this(new FileStream(path, FileMode.OPEN_READ), password);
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
        // The returned array is the field itself, so changing it changes the identifiers the next
        // save writes.
        return id;
    }

    /// Sets the write-session id the next save uses.
    public void setSessionID(int sessionID)
    {
        // newSessionID uses this id for a single save and then resets it to zero.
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

    /**
     * Each setter keeps its field and the catalog entry in step; a null value passes null to the
     * catalog's put.
     */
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
        // The information dictionary is held by the file layer, not by the catalog, so it is set
        // there.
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
        // Only the field is set; prepareSave writes the tree into the document at save time.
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
        // Whatever the type of action, it is written as the catalog's /OpenAction object.
        getCosDocument().put(PDFCosNames.OpenAction, value != null ? value.getCosAction() : null);
    }

    public PDFJavaScriptAction getBeforeCloseAction()
    {
        return beforeCloseAction;
    }

    public void setBeforeCloseAction(PDFJavaScriptAction value)
    {
        beforeCloseAction = value;
        // PDFPage.storeAction puts the action into the catalog under the /WC trigger key, which
        // loadProperties reads back from /AA.
        PDFPage.storeAction(getCosDocument(), PDFCosNames.WC, value);
    }

    public PDFJavaScriptAction getBeforeSaveAction()
    {
        return beforeSaveAction;
    }

    public void setBeforeSaveAction(PDFJavaScriptAction value)
    {
        beforeSaveAction = value;
        PDFPage.storeAction(getCosDocument(), PDFCosNames.WS, value);
    }

    public PDFJavaScriptAction getAfterSaveAction()
    {
        return afterSaveAction;
    }

    public void setAfterSaveAction(PDFJavaScriptAction value)
    {
        afterSaveAction = value;
        PDFPage.storeAction(getCosDocument(), PDFCosNames.DS, value);
    }

    public PDFJavaScriptAction getBeforePrintAction()
    {
        return beforePrintAction;
    }

    public void setBeforePrintAction(PDFJavaScriptAction value)
    {
        beforePrintAction = value;
        PDFPage.storeAction(getCosDocument(), PDFCosNames.WP, value);
    }

    public PDFJavaScriptAction getAfterPrintAction()
    {
        return afterPrintAction;
    }

    public void setAfterPrintAction(PDFJavaScriptAction value)
    {
        afterPrintAction = value;
        PDFPage.storeAction(getCosDocument(), PDFCosNames.DP, value);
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
        // The version is written as a name built from its toString form.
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
            // The new /Extensions holds a single entry keyed by the extension's prefix, so any
            // other extension already in the catalog is replaced.
            extensions.put(new PDFCosName(extension.getPrefix()), extension.getCosVersionExtension());
        }
        getCosDocument().put(PDFCosNames.Extensions, extensions);
    }

    /// The catalog's /Lang; null when absent.
    @Override
    public String getLanguage()
    {
        PDFCosObject language = getCosDocument().get(PDFCosNames.Lang);
        // Only a string entry is read; any other type of /Lang gives null.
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
        // An absent /PageMode is read as /UseNone, and an absent /PageLayout below as /SinglePage.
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
        // A single session id goes both to the page preparation and to the file writer.
        int session = newSessionID();
        DocumentPreparer.applyToPages(this, session);
        // The catalog, form and pages are prepared before the security handler is set up and
        // before the loaded file is fully resolved.
        prepareSave();
        initSecurityHandler(securityHandler);
        resolveLoadedFile();
        // The two halves of the identifier array are passed as the first and second file
        // identifier.
        pdfFile.saveFullFile(stream, Arrays.copyOfRange(id, 0, 16), Arrays.copyOfRange(id, 16, 32), securityHandler, false, session);
        // Signatures are written after the whole file is in the stream.
        SignatureFieldHelper.writeSignatures(this, stream);
    }

    /// Appends the changes of a loaded document to `stream` as an incremental update, encrypted as the
    /// loaded file is. Unless `stream` is the stream the document was loaded from, the loaded file's
    /// bytes are copied into it first.
    public void saveIncremental(Stream stream)
    {
        // A new document has no original bytes to append to, so it is refused.
        if (sourceStream == null)
            throw new IllegalStateException("Only a loaded document can be saved incrementally.");
        // Unlike a full save, the loaded file is not fully resolved here, since only the changes
        // are appended.
        DocumentPreparer.applyToPages(this, newSessionID());
        prepareSave();
        // Saving into the stream the document was read from appends in place; any other stream
        // first gets a full copy of the original.
        if (stream != sourceStream)
        {
            sourceStream.setPosition(0);
            byte[] buffer = new byte[65536];
            // Copies in 64 KiB blocks from position zero until read returns zero or less.
            for (int count; (count = sourceStream.read(buffer, 0, buffer.length)) > 0; )
                stream.write(buffer, 0, count);
        }
        // The loaded file's own security handler and cross-reference size are used, so the update
        // matches the original's encryption and table.
        pdfFile.saveIncrementalFile(stream, Arrays.copyOfRange(id, 0, 16), Arrays.copyOfRange(id, 16, 32), pdfFile.getSecurityHandler(), pdfFile.getCosFile().getXrefSize());
        SignatureFieldHelper.writeSignatures(this, stream);
    }

    /// Starts a page-by-page save: pages are then written one by one with PDFPage.save.
    public void beginSave(Stream stream, PDFSecurityHandler securityHandler)
    {
        int session = newSessionID();
        DocumentPreparer.applyToPages(this, session);
        initSecurityHandler(securityHandler);
        // Every object is read before the first page is written, as in a full save.
        resolveLoadedFile();
        saveStream = stream;
        // The writer is kept in saveSession, so PDFPage.save can write each page into it until
        // endSave.
        saveSession = pdfFile.initSave(stream, securityHandler, 1, session);
    }

    /// Ends a page-by-page save: writes the remaining objects, the cross-reference table and the trailer.
    public void endSave()
    {
        // endSave without a matching beginSave, or a second endSave, finds saveSession null and
        // throws.
        if (saveSession == null)
            throw new IllegalStateException("Save procedure must be initiated using PDFFixedDocument.beginSave.");
        // In a page-by-page save the document is prepared only here, after the pages were written
        // one by one.
        prepareSave();
        pdfFile.endSave(saveSession, Arrays.copyOfRange(id, 0, 16), Arrays.copyOfRange(id, 16, 32));
        saveSession = null;
        // The signatures go to the stream remembered by beginSave, which is then dropped.
        SignatureFieldHelper.writeSignatures(this, saveStream);
        saveStream = null;
    }

    /// A file rewritten in full needs every object read: references left unresolved by the loading
    /// would be written with their old numbers.
    private void resolveLoadedFile()
    {
        // Only a loaded document has a reader; a new document has nothing to resolve.
        if (pdfFile.getCosFile() != null)
        {
            pdfFile.getCosFile().resolveAllEntries();
            pdfFile.getCosFile().resolveAllReferences();
        }
    }

    /// The id set by setSessionID (used once), else a random non-zero one.
    private int newSessionID()
    {
        // The set id is taken and cleared, so after setSessionID(7) the next save uses 7 and the
        // one after draws a random id.
        int session = sessionID;
        sessionID = 0;
        Random random = pdfFile.initializeRandomGenerator();
        // Zero means no id was set, so the generator is asked again until it gives a non-zero
        // value.
        while (session == 0)
            session = random.nextInt();
        return session;
    }

    private void initSecurityHandler(PDFSecurityHandler securityHandler)
    {
        if (securityHandler != null)
        {
            // The first file identifier is given to the handler before init, since an encrypted
            // file's key depends on it.
            securityHandler.setDocumentID(Arrays.copyOfRange(id, 0, 16));
            securityHandler.init(false);
        }
    }

    /// Writes the document-level collections into the catalog and the form, and wraps and stamps every page.
    private void prepareSave()
    {
        // The structure tree is written into the document first, before the other catalog entries
        // are synced.
        if (structureTree != null)
            structureTree.writeTo(this);
        DocumentPreparer.updateXmpMetadata(this);
        DocumentPreparer.fixOptionalContentGroups(this);
        DocumentPreparer.syncFileAttachments(this);
        DocumentPreparer.syncJavaScriptBlocks(this);
        DocumentPreparer.syncNamedDestinations(this);
        writeOutline();
        // The outline is written before the source marker is removed.
        DocumentPreparer.removeOutlineSourceMarker(this);
        DocumentPreparer.removeEmptyPageLabels(this);
        // Empty ranges are removed first, and /PageLabels is written only when at least one range
        // remains.
        if (!pageLabelingRanges.isEmpty())
            getCosDocument().put(PDFCosNames.PageLabels, pageLabelingRanges.getCosPageLabels());
        DocumentPreparer.mergeFormResources(this);
        SignatureFieldHelper.markSignatureFlags(this);
        // The content streams of each page are wrapped last, after every catalog and form change.
        for (int i = 0; i < pages.size(); i++)
            pages.get(i).wrapContentStreams();
    }

    /// Links the outline items into the catalog's /Outlines; an emptied outline that was read is removed.
    private void writeOutline()
    {
        PDFCosDictionary root = getCosDocument().getAsCosDictionary(PDFCosNames.Outlines, null);
        // An outline read from the file and then emptied removes /Outlines; one that was never
        // read keeps it.
        if (outline.isEmpty())
        {
            if (outlineLoaded && root != null)
                getCosDocument().remove(PDFCosNames.Outlines);
            return;
        }
        if (root == null)
        {
            root = new PDFCosDictionaryContainer();
            root.put(PDFCosNames.Type, PDFCosNames.Outlines);
            getCosDocument().put(PDFCosNames.Outlines, root);
        }
        // The root's /Count is the number of visible items across the whole tree.
        root.put(PDFCosNames.Count, new PDFCosNumber(linkOutlineItems(root, outline)));
    }

    /// Links `items` as the children of `parent`; returns how many items the subtree holds.
    private static int linkOutlineItems(PDFCosDictionary parent, PDFOutlineItemCollection items)
    {
        // An empty collection writes null for /First and /Last.
        parent.put(PDFCosNames.First, items.isEmpty() ? null : items.get(0).getCosOutlineItem());
        parent.put(PDFCosNames.Last, items.isEmpty() ? null : items.get(items.size() - 1).getCosOutlineItem());
        int count = 0;
        for (int i = 0; i < items.size(); i++)
        {
            PDFCosDictionary item = items.get(i).getCosOutlineItem();
            // Each item is relinked to its parent and neighbours, so reordered or added items form
            // a consistent chain.
            item.put(PDFCosNames.Parent, parent);
            item.put(PDFCosNames.Prev, i > 0 ? items.get(i - 1).getCosOutlineItem() : null);
            item.put(PDFCosNames.Next, i + 1 < items.size() ? items.get(i + 1).getCosOutlineItem() : null);
            int children = linkOutlineItems(item, items.get(i).getItems());
            // A closed item keeps its negative count.
            boolean closed = item.getAsNumber(PDFCosNames.Count, 0) < 0;
            // /Count is cleared for an item without children, and negated for a closed one, e.g.
            // -3 for a closed item with three children.
            item.put(PDFCosNames.Count, children == 0 ? null : new PDFCosNumber(closed ? -children : children));
            // An item counts itself plus its visible descendants; top-level items A (open, two
            // children) and B (closed, three children) give 3 and 1, so the root's /Count is 4.
            count += 1 + (closed ? 0 : children);
        }
        return count;
    }
}
