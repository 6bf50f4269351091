package com.evnotor.pdf4java.flowdocument;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.actions.PDFAction;
import com.evnotor.pdf4java.actions.PDFGoToAction;
import com.evnotor.pdf4java.actions.PDFJavaScriptAction;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.exceptions.PDFInvalidFlowLayoutException;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.security.PDFSecurityHandler;
import com.evnotor.pdf4java.destinations.PDFDestinationZoomMode;
import com.evnotor.pdf4java.destinations.PDFNamedDestination;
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
import com.evnotor.pdf4java.document.PDFPageTabOrder;
import com.evnotor.pdf4java.document.PDFVersion;
import com.evnotor.pdf4java.document.PDFVersionExtension;
import com.evnotor.pdf4java.document.PDFViewerPreferences;
import com.evnotor.pdf4java.document.PDFXmpMetadata;
import com.evnotor.pdf4java.graphics.PDFDisplayRectangle;
import com.evnotor.pdf4java.graphics.PDFSize;
import com.evnotor.pdf4java.graphics.formattedcontent.internal.PDFFormattedActionBlock;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedContent;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedParagraph;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedTextBlock;
import com.evnotor.pdf4java.logicalstructure.PDFMarkInformation;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElement;
import com.evnotor.pdf4java.logicalstructure.PDFStructureTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * Represents a high-level representation of a PDF document.
 * <c>PDFFlowDocument</c> class can be used to easily create PDF documents using powerful text formatting/layout and
 * automatically generate table of contents and logical structure tree
 * To create a PDF document first add content to the document using the <c>addContent</c> method.
 * After adding the content the document can be saved in a specified output stream by calling one of the save
 * method overloads.
 *
 * Example:
 * // Create PDFFlowDocument object.
 * PDFFlowDocument flowDocument = new PDFFlowDocument();
 *
 * // Add content to the flow document.
 * flowDocument.addContent(new PDFFlowTextContent("This is a test document."));
 */

public class PDFFlowDocument extends PDFDocument
{
    /**
     * <c>PDFFixedDocument</c> object used for creating the output document.
     */
    private PDFFixedDocument fixedDocument;
    /**
     * Parent structure element object to which tagging information is added for the content.
     */
    private PDFStructureElement parentStructureElement;
    /**
     * <c>PDFFlowDocumentDefaults</c> object.
     */
    private PDFFlowDocumentDefaults documentDefaults;
    /**
     * <c>PDFFlowPageDefaults</c> object.
     */
    private PDFFlowPageDefaults pageDefaults;

    /**
     * <c>PDFFlowPageContent</c> objects for PDF flow page content.
     */
    private HashMap<PDFPage, PDFFlowPageContent> pageContents;

    /**
     * PDF page object on which a flow content is currently written.
     */
    private PDFPage currentPage;

    /**
     * Specifies index of the current page.
     */
    private int currentPageIndex;

    /**
     * Specifies whether content has been drawn on the current page.
     */
    private boolean contentDrawn;

    /**
     * Specifies whether current page cannot be modified any more.
     */
    private boolean pageComplete;
    /**
     * Specifies current y position.
     */
    private double currentY;
    /**
     * List of heading contents found in the flow document.
     */
    private ArrayList<PDFFlowHeadingContent> headingContents;

    /**
     * <c>PDFFlowDocumentHeadersFooters</c> object.
     */
    private PDFFlowDocumentHeadersFooters headersFooters;
    private ArrayList<PDFFlowDocumentCreatePageListener> createPageListeners;
    private ArrayList<PDFFlowDocumentCompletePageListener> completePageListeners;
    private ArrayList<PDFFlowContentDrawListener> beforeContentDrawListeners;
    private ArrayList<PDFFlowContentDrawListener> afterContentDrawListeners;

    /**
     * Initializes a new instance of the <c>PDFFlowDocument</c> class.
     */
    public PDFFlowDocument() {
        this(new PDFFlowDocumentDefaults());
    }

    /**
     *
     * Initializes a new instance of the <c>PDFFlowDocument</c> class with the specified <c>PDFFlowDocumentDefaults</c> object.
     * @param documentDefaults <c>PDFFlowDocumentDefaults</c> object specifying document defaults.
     */
    public PDFFlowDocument(PDFFlowDocumentDefaults documentDefaults) throws IllegalArgumentException
    {
        if (documentDefaults == null) {
            throw new IllegalArgumentException("documentDefaults cannot be null");
        }

        this.documentDefaults = documentDefaults;
        fixedDocument = new PDFFixedDocument();

        // With tagging on, the tree gets a Document root with a Part child, and all added content
        // hangs under that Part by default.
        if (documentDefaults.getEnableAutomaticTagging())
        {
            //initialize mark info and structure tree
            fixedDocument.setMarkInformation(new PDFMarkInformation());
            fixedDocument.getMarkInformation().setTaggedPDF(true);

            fixedDocument.setStructureTree(new PDFStructureTree());
            fixedDocument.getStructureTree().setStructureElements(new PDFStructureElement("Document"));

            //create parent structure element for content
            parentStructureElement = new PDFStructureElement("Part");

            //add part structure element as a child of the document structure element
            ((PDFStructureElement) fixedDocument.getStructureTree().getStructureElements()).appendChild(parentStructureElement);
        }

        // A new object built from the document's page defaults. Header and footer drawing change
        // its margins temporarily.
        pageDefaults = new PDFFlowPageDefaults(documentDefaults.getPageDefaults());

        headingContents = new ArrayList<PDFFlowHeadingContent>();
        headersFooters = new PDFFlowDocumentHeadersFooters();
        createPageListeners = new ArrayList<PDFFlowDocumentCreatePageListener>();
        completePageListeners = new ArrayList<PDFFlowDocumentCompletePageListener>();
        beforeContentDrawListeners = new ArrayList<PDFFlowContentDrawListener>();
        afterContentDrawListeners = new ArrayList<PDFFlowContentDrawListener>();
        pageContents = new HashMap<PDFPage, PDFFlowPageContent>();
    }

    /**
     * Gets or sets the parent structure element for content.
     */
    public PDFStructureElement getParentStructureElementForContent() {
        // Null when automatic tagging is off, unless a value was set.
        return parentStructureElement;
    }

    /**
     * @see {@link #getParentStructureElementForContent()}
     */
    public void setParentStructureElementForContent(PDFStructureElement parentStructureElement) throws IllegalArgumentException
    {
        if (parentStructureElement == null) {
            throw new IllegalArgumentException("ParentStructureElementForContent");
        }

        // Only content added after this call is tagged under the new element, since the parent is
        // assigned when content is added.
        this.parentStructureElement = parentStructureElement;
    }

    /**
     *
     * @return available width of the page.
     */
    private double availableWidth()
    {
        // Example: width 612 with margins 72 and 72 gives 468.
        return currentPage.getWidth() - pageDefaults.getMargins().getLeft()
            - pageDefaults.getMargins().getRight();
    }

    /**
     *
     * @return available height of the page.
     */
    private double availableHeight()
    {
        // y grows downward from the top edge. With height 792, currentY 100 and bottom margin 72,
        // 620 remains. It is zero or less once currentY passes the bottom margin.
        return currentPage.getHeight() - currentY
            - pageDefaults.getMargins().getBottom();
    }

    /**
     * Gets or sets the version of the PDF file.
     */
    @Override
    public PDFVersion getPDFVersion() {
        return fixedDocument.getPDFVersion();
    }
    /**
     * @see {@link #getPDFVersion()}.
     */
    @Override
    public void setPDFVersion(PDFVersion version) {
        fixedDocument.setPDFVersion(version);
    }

    /**
     * Gets or sets the extension of the PDF file.
     */
    @Override
    public PDFVersionExtension getVersionExtension() {
        return fixedDocument.getVersionExtension();
    }

    /**
     * @see {@link #getVersionExtension}.
     */
    @Override
    public void setVersionExtension(PDFVersionExtension extension) {
        fixedDocument.setVersionExtension(extension);
    }

    /**
     * Gets the document outline.
     */
    public PDFOutlineItemCollection getOutline() {
        return fixedDocument.getOutline();
    }

    /**
     * Gets the list of JavaScript blocks.
     */
    public PDFJavaScriptBlockCollection getJavaScriptBlocks() {
        return fixedDocument.getJavaScriptBlocks();
    }

    /**
     * Gets file attachments collection.
     */
    public PDFDocumentFileAttachmentCollection getFileAttachments() {
        return fixedDocument.getFileAttachments();
    }

    /**
     * Gets output intents.
     */
    public PDFOutputIntentCollection getOutputIntents() {
        return fixedDocument.getOutputIntents();
    }
    /**
     * @see {@link #getOutputIntents()}.
     */
    public void setOutputIntents(PDFOutputIntentCollection collection) {
        fixedDocument.setOutputIntents(collection);
    }

    /**
     * Gets the page labeling ranges.
     */
    public PDFPageLabelingRangeCollection getPageLabelingRanges() {
        return fixedDocument.getPageLabelingRanges();

    }

    /**
     * Gets the XMP metadata stream.
     */
    public PDFXmpMetadata getXmpMetadata() {
        return fixedDocument.getXmpMetadata();
    }
    /**
     * @see {@link #getXmpMetadata()}.
     */
    public void setXmpMetadata(PDFXmpMetadata metadata) {
        fixedDocument.setXmpMetadata(metadata);
    }

    /**
     * Gets or sets the open action.
     */
    public PDFAction getOpenAction() {
        return fixedDocument.getOpenAction();
    }

    /**
     * @see {@link #getOpenAction}.
     */
    public void setOpenAction(PDFAction action) {
        fixedDocument.setOpenAction(action);
    }

    /**
     * Gets or sets the before close action.
     */
    public PDFJavaScriptAction getBeforeCloseAction() {
        return fixedDocument.getBeforeCloseAction();
    }

    /**
     * @see {@link #getBeforeCloseAction}.
     */
    public void setBeforeCloseAction(PDFJavaScriptAction action) {
        fixedDocument.setBeforeCloseAction(action);
    }

    /**
     * Gets or sets the before save action.
     */
    public PDFJavaScriptAction getBeforeSaveAction() {
        return fixedDocument.getBeforeSaveAction();
    }

    /**
     * @see {@link #getBeforeSaveAction}.
     */
    public void setBeforeSaveAction(PDFJavaScriptAction action) {
        fixedDocument.setBeforeSaveAction(action);
    }

    /**
     * Gets or sets the after save action.
     */
    public PDFJavaScriptAction getAfterSaveAction() {
        return fixedDocument.getAfterSaveAction();
    }

    /**
     * @see {@link #getAfterSaveAction}.
     */
    public void setAfterSaveAction(PDFJavaScriptAction action) {
        fixedDocument.setAfterSaveAction(action);
    }

    /**
     * Gets or sets the before print action.
     */
    public PDFJavaScriptAction getBeforePrintAction() {
        return fixedDocument.getBeforePrintAction();
    }
    /**
     * @see {@link #getBeforePrintAction}.
     */
    public void setBeforePrintAction(PDFJavaScriptAction action) {
        fixedDocument.setBeforePrintAction(action);
    }

    /**
     * Gets or sets the after print action.
     */
    public PDFJavaScriptAction getAfterPrintAction() {
        return fixedDocument.getAfterPrintAction();
    }
    /**
     * @see {@link #getAfterPrintAction}.
     */
    public void setAfterPrintAction(PDFJavaScriptAction action) {
        fixedDocument.setAfterPrintAction(action);
    }

    /**
     * Gets or sets the document information dictionary.
     */
    public PDFDocumentInformation getDocumentInformation() {
        return fixedDocument.getDocumentInformation();
    }
    /**
     * @see {@link #getDocumentInformation}.
     */
    public void setDocumentInformation(PDFDocumentInformation information) {
        fixedDocument.setDocumentInformation(information);
    }

    /**
     * Gets or sets the viewer preferences.
     */
    public PDFViewerPreferences getViewerPreferences() {
        return fixedDocument.getViewerPreferences();
    }

    /**
     * @see {@link #getViewerPreferences()}.
     */
    public void setViewerPreferences(PDFViewerPreferences preferences) {
        fixedDocument.setViewerPreferences(preferences);
    }

    /**
     * Gets or sets the page display mode.
     */
    public PDFDisplayMode getDisplayMode() {
        return fixedDocument.getDisplayMode();
    }
    /**
     * @see {@link #getDisplayMode()}.
     */
    public void setDisplayMode(PDFDisplayMode mode) {
        fixedDocument.setDisplayMode(mode);
    }

    /**
     * Gets or sets the page layout.
     */
    public PDFPageLayout getPageLayout() {
        return fixedDocument.getPageLayout();
    }
    /**
     * @see {@link #getPageLayout()}.
     */
    public void setPageLayout(PDFPageLayout layout) {
        fixedDocument.setPageLayout(layout);
    }

    /**
     * Gets the headers/footers of the flow document.
     */
    public PDFFlowDocumentHeadersFooters getHeadersFooters() {
        return headersFooters;
    }

    /**
     *  Gets or sets the language in which the content of the document is written.
     */
    @Override
    public String getLanguage() {
        return fixedDocument.getLanguage();
    }
    /**
     * @see {@link #getLanguage()}.
     */
    @Override
    public void setLanguage(String language) {
        fixedDocument.setLanguage(language);
    }
    /**
     * Gets or sets mark information.
     */
    public PDFMarkInformation getMarkInformation() {
        return fixedDocument.getMarkInformation();
    }
    /**
     * @see {@link #getMarkInformation()}.
     */
    public void setMarkInformation(PDFMarkInformation information) {
        fixedDocument.setMarkInformation(information);
    }

    /**
     * Gets or sets the structure tree of the PDF document.
     */
    public PDFStructureTree getStructureTree() {
        return fixedDocument.getStructureTree();
    }

    /**
     * @see {@link #getStructureTree()}.
     */
    public void setStructureTree(PDFStructureTree tree) {
        fixedDocument.setStructureTree(tree);
    }

    /*
     * Adds create page event listener.
     */
    public void addCreatePageListener(PDFFlowDocumentCreatePageListener listener) throws IllegalArgumentException
    {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        createPageListeners.add(listener);
    }

    /**
     * Removes create page event listener.
     */
    public void removeCreatePageListener(PDFFlowDocumentCreatePageListener listener) throws IllegalArgumentException
    {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        createPageListeners.remove(listener);
    }

    /**
     * Adds complete page event listener.
     */
    public void addCompletePageListener(PDFFlowDocumentCompletePageListener listener) throws IllegalArgumentException
    {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        completePageListeners.add(listener);
    }
    /**
     * Removes complete page event listener.
     */
    public void removeCompletePageListener(PDFFlowDocumentCompletePageListener listener) throws IllegalArgumentException
    {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        completePageListeners.remove(listener);
    }

    /**
     * Adds before flow content draw event listener.
     */
    public void addBeforeFlowContentDrawListener(PDFFlowContentDrawListener listener) throws IllegalArgumentException
    {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        beforeContentDrawListeners.add(listener);
    }
    /**
     * Removes before flow content draw event listener.
     */
    public void removeBeforeFlowContentDrawListener(PDFFlowContentDrawListener listener) throws IllegalArgumentException
    {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        beforeContentDrawListeners.remove(listener);
    }
    /**
     * Adds after flow content draw event listener.
     */
    public void addAfterFlowContentDrawListener(PDFFlowContentDrawListener listener) throws IllegalArgumentException
    {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        afterContentDrawListeners.add(listener);
    }
    /**
     * Removes after flow content draw event listener.
     */
    public void removeAfterFlowContentDrawListener(PDFFlowContentDrawListener listener) throws IllegalArgumentException
    {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        afterContentDrawListeners.remove(listener);
    }

    /**
     * Creates a new page at the specified position.
     * @param pageIndex specifies target index of the new page.
     */
    private void createPage2(int pageIndex)
    {
        PDFFlowPageContent pageContent;

        boolean writeableContentPageFound = false;

        if (pageIndex < fixedDocument.getPages().size())
        {
            //check if we can write content to the existing page at the specified index
            for (; pageIndex < fixedDocument.getPages().size(); pageIndex++)
            {
                pageContent = pageContents.get(fixedDocument.getPage(pageIndex));
                if (pageContent == null) {
                    break;
                }

                if (pageContent.isWriteable())
                {
                    currentPage = fixedDocument.getPage(pageIndex);
                    writeableContentPageFound = true;
                    break;
                }
            }
        }
        contentDrawn = false;
        if (!writeableContentPageFound)
        {
            //create a new page for the document
            //recreate page defaults
            pageDefaults = new PDFFlowPageDefaults(documentDefaults.getPageDefaults());
            currentPage = new PDFPage();
            fixedDocument.getPages().add(pageIndex, currentPage);
            currentPage.setWidth(pageDefaults.getWidth());
            currentPage.setHeight(pageDefaults.getHeight());
            currentPage.setRotation(pageDefaults.getRotation());
        }

        if (documentDefaults.getEnableAutomaticTagging()) {
            currentPage.setTabOrder(PDFPageTabOrder.STRUCTURE);
        }

        //call page create event handlers
        if (!writeableContentPageFound)
        {
            // currentY is set before each listener so it sees the fresh page's top. After each
            // listener, width, height or rotation it left unchanged are taken from pageDefaults. A
            // listener can therefore resize the page directly or by changing pageDefaults.
            for (int i = 0; i < createPageListeners.size(); i++)
            {
                currentY = pageDefaults.getMargins().getTop();
                double width = currentPage.getWidth();
                double height = currentPage.getHeight();
                int rotation = currentPage.getRotation();

                PDFFlowDocumentCreatePageEvent createPageArguments = new PDFFlowDocumentCreatePageEvent(currentPage, pageDefaults);
                createPageListeners.get(i).createPage(this, createPageArguments);

                //update page defaults
                if (width == currentPage.getWidth()) {
                    currentPage.setWidth(pageDefaults.getWidth());
                }
                if (height == currentPage.getHeight()) {
                    currentPage.setHeight(pageDefaults.getHeight());
                }
                if (rotation == currentPage.getRotation()) {
                    currentPage.setRotation(pageDefaults.getRotation());
                }
            }
        }

        // currentY must be reset before the header is drawn. The header then leaves currentY below
        // itself, or at the top margin if that is lower.
        currentY = pageDefaults.getMargins().getTop();
        pageComplete = false;
        if (!writeableContentPageFound) {
            drawHeaderAndFooter(currentPage, true, true);
        }
        currentPageIndex = fixedDocument.getPages().indexOf(currentPage);
    }

    /**
     * Completes the current page.
     * This method is called when the current page is being completed and no additional content can be added
     * to the page.
     */

    private void completeCurrentPage()
    {
        pageComplete = true;

        //call page complete event handlers
        for (int i = 0; i < completePageListeners.size(); i++)
        {
            // Complete-page listeners run before the canvas is compressed, so they can still add
            // to the page.
            PDFFlowDocumentPageEvent pageArguments = new PDFFlowDocumentPageEvent(currentPage);

            completePageListeners.get(i).completePage(this, pageArguments);
        }

        currentPage.getCanvas().compressAndClose();
        currentPageIndex = fixedDocument.getPages().indexOf(currentPage);
    }

    /**
     * Draws header and footer on the specified page.
     * @param page specifies <c>PDFPage</c> object on which to draw header and footer.
     * @param drawHeader Flag indicating whether to draw the header.
     * @param drawFooter Flag indicating whether to draw the footer.
     */
    private void drawHeaderAndFooter(PDFPage page, boolean drawHeader, boolean drawFooter)
    {
        boolean flagFirstPage = fixedDocument.getPages().indexOf(page) == 0;
        // True for zero-based indices 1, 3, 5…, that is printed pages 2, 4, 6.
        boolean flagOddPage = fixedDocument.getPages().indexOf(page) % 2 == 1;

        if (documentDefaults.getEnableAutomaticTagging())
        {
            PDFCosDictionary dictionary = new PDFCosDictionary();
            dictionary.put(PDFCosNames.Type, PDFCosNames.Pagination);
            dictionary.put(PDFCosNames.Subtype, PDFCosNames.Footer);
            // With tagging on, footer and header drawing is wrapped in /Artifact marked content
            // with a Pagination type. The sequence is opened and closed even when no footer or
            // header is drawn.
            page.getCanvas().beginMarkedContent("/Artifact", dictionary);
        }

        PDFFlowDocumentFooter footer = headersFooters.getFooterForPage(flagFirstPage, flagOddPage);

        if (drawFooter && footer != null)
        {
            double previousBottomMargin = pageDefaults.getMargins().getBottom();
            double previousExtendLeft = pageDefaults.getMargins().getLeft();
            double previousExtendRight = pageDefaults.getMargins().getRight();
            // While the footer is laid out, the bottom margin is the footer's own, so
            // availableHeight covers the footer area. Left and right margins shrink by the extend
            // amounts: left 72 with extendLeft 20 gives 52. All three are restored afterwards.
            pageDefaults.getMargins().setBottom(footer.getBottomMargin());
            pageDefaults.getMargins().setLeft(previousExtendLeft - footer.getExtendLeft());
            pageDefaults.getMargins().setRight(previousExtendRight - footer.getExtendRight());

            double height = 0;

            for (int i = 0; i < footer.getContent().size(); i++)
            {
                height += footer.getContent().get(i).getContentHeight(availableWidth());
            }

            // The footer is stacked up from its own bottom margin. If it reaches higher than the
            // page's bottom margin, that margin is raised so body content stops above it. Example:
            // page 792, footer margin 20, footer content 30 gives currentY 742 and a bottom margin
            // of 50 when the old one was 36.
            currentY = page.getHeight() - footer.getBottomMargin() - height;
            if (page.getHeight() - currentY > previousBottomMargin) {
                previousBottomMargin = page.getHeight() - currentY;
            }

            for (int i = 0; i < footer.getContent().size(); i++)
            {
                layoutContent(footer.getContent().get(i), false);
            }

            pageDefaults.getMargins().setBottom(previousBottomMargin);
            pageDefaults.getMargins().setLeft(previousExtendLeft);
            pageDefaults.getMargins().setRight(previousExtendRight);
            currentY = pageDefaults.getMargins().getTop();
        }

        if (documentDefaults.getEnableAutomaticTagging()) {
            page.getCanvas().endMarkedContent();
        }

        if (documentDefaults.getEnableAutomaticTagging())
        {
            PDFCosDictionary dictionary = new PDFCosDictionary();
            dictionary.put(PDFCosNames.Type, PDFCosNames.Pagination);
            dictionary.put(PDFCosNames.Subtype, PDFCosNames.Header);
            page.getCanvas().beginMarkedContent("/Artifact", dictionary);
        }

        PDFFlowDocumentHeader header = headersFooters.getHeaderForPage(flagFirstPage, flagOddPage);
        if (drawHeader && header != null)
        {
            currentY = header.getTopMargin();

            double previousExtendLeft = pageDefaults.getMargins().getLeft();
            double previousExtendRight = pageDefaults.getMargins().getRight();
            pageDefaults.getMargins().setLeft(previousExtendLeft - header.getExtendLeft());
            pageDefaults.getMargins().setRight(previousExtendRight - header.getExtendRight());

            for (int i = 0; i < header.getContent().size(); i++)
            {
                layoutContent(header.getContent().get(i), false);
            }

            pageDefaults.getMargins().setLeft(previousExtendLeft);
            pageDefaults.getMargins().setRight(previousExtendRight);
            if (currentY < pageDefaults.getMargins().getTop()) {
                currentY = pageDefaults.getMargins().getTop();
            }
        }
        if (documentDefaults.getEnableAutomaticTagging()) {
            page.getCanvas().endMarkedContent();
        }
    }

    /**
     * Numbers the heading.
     * @param flowHeadingContent specifies flow heading content.
     */
    private void numberHeading(PDFFlowHeadingContent flowHeadingContent)
    {
        int i = 0;
        boolean sameLevel = false;
        boolean parentLevel = false;

        // Starts at size - 2 because the heading being numbered was already appended as the last
        // entry. It stops at the nearest earlier auto-numbered heading at the same level, or at
        // the nearest earlier heading of a lower level (its parent). Deeper headings in between
        // are skipped.
        for (i = headingContents.size() - 2; i >= 0; i--)
        {
            if (headingContents.get(i).getLevel() == flowHeadingContent.getLevel() && headingContents.get(i).getAutoNumber())
            {
                sameLevel = true;
                break;
            }

            if (headingContents.get(i).getLevel() < flowHeadingContent.getLevel())
            {
                parentLevel = true;
                break;
            }
        }
        flowHeadingContent.setNumbers(new int[flowHeadingContent.getLevel()]);

        // Same level copies the sibling's numbers and bumps the last one: [2, 3] becomes [2, 4]. A
        // parent copies its numbers and fills the deeper slots with 1: parent [2, 3] and level 3
        // give [2, 3, 1]. With neither, every slot is 1: level 2 gives [1, 1].
        if (parentLevel || sameLevel)
        {
            System.arraycopy(headingContents.get(i).getNumbers(), 0, flowHeadingContent.getNumbers(), 0, headingContents.get(i).getNumbers().length);
            if (parentLevel)
            {
                for (i = headingContents.get(i).getNumbers().length; i < flowHeadingContent.getNumbers().length; i++) {
                    flowHeadingContent.getNumbers()[i] = 1;
                }
            }
            else {
                flowHeadingContent.getNumbers()[flowHeadingContent.getLevel() - 1]++;
            }
        }
        else
        {
            for (i = 0; i < flowHeadingContent.getNumbers().length; i++) {
                flowHeadingContent.getNumbers()[i] = 1;
            }
        }

        // The number block copies the formatting of the heading's first block. The heading must
        // have a paragraph whose first block is a PDFFormattedTextBlock, or the cast and lookups
        // fail. It is inserted in front of the heading text.
        PDFFormattedTextBlock numberTextBlock = new PDFFormattedTextBlock((PDFFormattedTextBlock)
            flowHeadingContent.getHeadingContent().getParagraphs().get(0).getBlocks().get(0));
        numberTextBlock.setText(flowHeadingContent.getNumberText() + " ");
        flowHeadingContent.getHeadingContent().getParagraphs().get(0).getBlocks().add(0, numberTextBlock);
    }

    /**
     * Adds document outline.
     * @param tocSettings specifies table of contents settings.
     */
    private void addDocumentOutline(PDFFlowDocumentToCSettings tocSettings)
    {
        PDFOutlineItemCollection itemCollection;
        PDFOutlineItem item;
        HashMap<PDFFlowHeadingContent, PDFOutlineItem> outlineItems;
        PDFNamedDestination namedDestination;

        outlineItems = new HashMap<PDFFlowHeadingContent, PDFOutlineItem>();

        PDFOutlineItem parentItem = null;

        for (int i = 0; i < headingContents.size(); i++)
        {
            // A maximum of 0 means no limit. A parent always has a lower level and comes earlier
            // in headingContents, so when a child passes the filter, its parent's outline item
            // already exists.
            if (headingContents.get(i).getLevel() <= tocSettings.getMaxHeadingLevelForDocumentOutline() || tocSettings.getMaxHeadingLevelForDocumentOutline() == 0)
            {
                itemCollection = fixedDocument.getOutline();
                item = new PDFOutlineItem();
                item.setTitle(headingContents.get(i).toString());
                namedDestination = new PDFNamedDestination();
                namedDestination.setName(headingContents.get(i).getInternalDestinationName());
                item.setDestination(namedDestination);

                if (headingContents.get(i).getParentHeading() != null) {
                    itemCollection = outlineItems.get(headingContents.get(i).getParentHeading()).getItems();
                }

                itemCollection.add(item);
                outlineItems.put(headingContents.get(i), item);
            }
        }
        outlineItems.clear();
    }

    /**
     * Adds table of contents page.
     * @param tocSettings specifies table of contents settings.
     */
    private void addContentsPage(PDFFlowDocumentToCSettings tocSettings)
    {
        PDFPage previousCurrentPage;
        int previousCurrentPageIndex;
        PDFFlowPageDefaults previousPageDefaults;
        double previousCurrentY;
        boolean previousPageComplete;

        previousCurrentPage = currentPage;
        int previousWorkedPageIndex = currentPageIndex;
        PDFPage previousWorkedPage = (currentPageIndex >= 0 && currentPageIndex < fixedDocument.getPages().size()) ? fixedDocument.getPage(currentPageIndex) : null;
        previousPageDefaults = pageDefaults;
        previousCurrentY = currentY;
        previousPageComplete = pageComplete;

        // With no headings there is nothing to list, and no pages are added.
        if (headingContents.isEmpty())
        {
            //no headers found in the document
            currentPage = previousCurrentPage;
            pageDefaults = previousPageDefaults;
            currentY = previousCurrentY;
            pageComplete = previousPageComplete;
            return;
        }

        PDFStructureElement parentStructureElement = tocSettings.getParentStructureElementForTableOfContents();
        if (parentStructureElement == null) {
            parentStructureElement= this.parentStructureElement;
        }

        int position = 0;
        String pageNumberText = "";

        //lay out the contents at the end of the document to count its pages
        previousCurrentPageIndex = fixedDocument.getPages().size();
        // The first pass lays out the contents at the end of the document only to count how many
        // pages it takes. Page numbers here are as if nothing were inserted. Those pages are
        // removed below, and the count, iter, corrects the numbers in the second pass.
        createPage2(fixedDocument.getPages().size());

        PDFFormattedParagraph headingParagraph;
        PDFFormattedTextBlock headingTextBlock;
        PDFFormattedActionBlock pageNumberActionBlock;

        PDFFormattedContent headingsFormattedContent = new PDFFormattedContent();
        for (int i = 0; i < headingContents.size(); i++)
        {
            if (headingContents.get(i).getLevel() <= tocSettings.getMaxHeadingLevelForContentsPage() || tocSettings.getMaxHeadingLevelForContentsPage() == 0)
            {
                //create contents table heading paragraph
                headingTextBlock = new PDFFormattedTextBlock(headingContents.get(i).getHeadingContent().toString(), tocSettings.getContentsTextFont());
                headingTextBlock.setTextColor(tocSettings.getContentsTextColor());

                //create contents table page number paragraph
                pageNumberText = String.format("%d", (fixedDocument.getPages().indexOf(headingContents.get(i).getHeadingPage()) + 1));
                // A page listed in contentsPageNumbers shows its mapped text instead of the
                // computed number.
                if (tocSettings.getContentsPageNumbers() != null && tocSettings.getContentsPageNumbers().containsKey(headingContents.get(i).getHeadingPage())) {
                    pageNumberText = tocSettings.getContentsPageNumbers().get(headingContents.get(i).getHeadingPage());
                }

                pageNumberActionBlock = new PDFFormattedActionBlock(pageNumberText, tocSettings.getContentsTextFont());
                pageNumberActionBlock.setTextColor(tocSettings.getContentsTextColor());
                pageNumberActionBlock.setEntryFiller(tocSettings.getContentsEntryFiller());

                //create a paragraph combining above text block objects
                headingParagraph = new PDFFormattedParagraph();
                headingParagraph.getBlocks().add(headingTextBlock);
                headingParagraph.getBlocks().add(pageNumberActionBlock);

                // Indent grows by one step per level below 1: indent 10 at level 3 gives 20.
                headingParagraph.setLeftIndentation(tocSettings.getContentsHeadingIndent() * (headingContents.get(i).getLevel() - 1));
                headingParagraph.setSpacingBefore(tocSettings.getContentsEntrySpacingBefore());
                headingParagraph.setSpacingAfter(tocSettings.getContentsEntrySpacingAfter());
                headingsFormattedContent.getParagraphs().add(headingParagraph);
            }
        }

        String previousTocDestinationName = null;
        if (tocSettings.getContentsTitle() != null)
        {
            previousTocDestinationName = tocSettings.getContentsTitle().getDestinationName();
            // The title's destination name is cleared for the counting pass and restored before
            // the real pass below.
            tocSettings.getContentsTitle().setDestinationName(null);
            addFlowContent(tocSettings.getContentsTitle(), false);
        }

        addFlowContent(new PDFFlowTextContent(headingsFormattedContent), false);
        completeCurrentPage();

        //remove the pages used for counting
        int iter = 0;

        iter = fixedDocument.getPages().size() - previousCurrentPageIndex;
        // j never advances. Every page from the first counting page to the end is removed, which
        // works because the counting pages were all appended after the existing ones.
        for (int j = previousCurrentPageIndex; j < fixedDocument.getPages().size();)
        {
            fixedDocument.getPages().removeAt(j);
        }

        //add the contents pages at their position
        position = tocSettings.getContentsPagePosition();
        // A negative position or one past the last page puts the contents at the end.
        if (tocSettings.getContentsPagePosition() < 0 || tocSettings.getContentsPagePosition() >= fixedDocument.getPages().size()) {
            position = fixedDocument.getPages().size();
        }
        createPage2(position);

        //create toc structure element
        PDFStructureElement tocStructureElement = new PDFStructureElement("TOC");
        Stack<PDFStructureElement> tocStructureElements = new Stack<PDFStructureElement>();
        tocStructureElements.push(tocStructureElement);

        headingsFormattedContent = new PDFFormattedContent();

        for (int i = 0; i < headingContents.size(); i++)
        {
            if (headingContents.get(i).getLevel() <= tocSettings.getMaxHeadingLevelForContentsPage() || tocSettings.getMaxHeadingLevelForContentsPage() == 0)
            {
                //add structure elements
                PDFStructureElement entryStructureElement = null;
                if (documentDefaults.getEnableAutomaticTagging())
                {
                    // The stack holds the TOC element each entry goes into. Going up to level i
                    // pops it down to i elements, whatever levels the previous heading skipped or
                    // the maximum level left out. Example for levels 1, 2, 3, 1: the first two
                    // entries push a child TOC, and the last pops two, back to the root TOC.
                    if (i > 0 && headingContents.get(i).getLevel() < headingContents.get(i - 1).getLevel())
                    {
                        // remove nested TOC elements (if any)
                        while (tocStructureElements.size() > headingContents.get(i).getLevel()) {
                            tocStructureElements.pop();
                        }
                    }

                    //create structure element for the entry
                    PDFStructureElement parentElement = tocStructureElements.peek();

                    PDFStructureElement tociElement = new PDFStructureElement("TOCI");
                    parentElement.appendChild(tociElement);

                    PDFStructureElement paragraphElement = new PDFStructureElement("P");
                    tociElement.appendChild(paragraphElement);

                    PDFStructureElement referenceElement = new PDFStructureElement("Reference");
                    paragraphElement.appendChild(referenceElement);

                    entryStructureElement = new PDFStructureElement("Link");
                    referenceElement.appendChild(entryStructureElement);

                    //if the next heading is a child of the current heading, prepare for adding TOC for the child headings (if any)
                    if (i + 1 < headingContents.size() && headingContents.get(i + 1).getLevel() > headingContents.get(i).getLevel())
                    {
                        PDFStructureElement childTocElement = new PDFStructureElement("TOC");
                        tocStructureElements.push(childTocElement);
                        tociElement.appendChild(childTocElement);
                    }
                }

                //create action
                PDFNamedDestination namedDestination = new PDFNamedDestination();
                namedDestination.setName(headingContents.get(i).getInternalDestinationName());

                PDFGoToAction goToAction = new PDFGoToAction();
                goToAction.setDestination(namedDestination);

                //create table of contents paragraph
                headingTextBlock = new PDFFormattedTextBlock(headingContents.get(i).getHeadingContent().toString(),
                    tocSettings.getContentsTextFont());
                headingTextBlock.setTextColor(tocSettings.getContentsTextColor());
                headingTextBlock.setAction(goToAction);
                headingTextBlock.setStructureElement(entryStructureElement);

                //create table of contents page number paragraph
                int pageNumber = fixedDocument.getPages().indexOf(headingContents.get(i).getHeadingPage());
                // Only one contents page is in place at this point, so headings after it already
                // read one index higher. Adding the counted page total gives the final one-based
                // number. Example: contents inserted at index 2 and counted at 3 pages; a heading
                // first on index 4 now reads index 5, and 5 + 3 = 8, its printed page. Headings
                // before the insertion point only need the shift from zero-based to one-based.
                if (pageNumber > position) {
                    pageNumber += iter;
                }
                else {
                    pageNumber++;
                }
                pageNumberText = String.format("%d", pageNumber);
                if (tocSettings.getContentsPageNumbers() != null && tocSettings.getContentsPageNumbers().containsKey(headingContents.get(i).getHeadingPage())) {
                    pageNumberText = tocSettings.getContentsPageNumbers().get(headingContents.get(i).getHeadingPage());
                }

                pageNumberActionBlock = new PDFFormattedActionBlock(pageNumberText, tocSettings.getContentsTextFont());
                pageNumberActionBlock.setTextColor(tocSettings.getContentsTextColor());
                pageNumberActionBlock.setEntryFiller(tocSettings.getContentsEntryFiller());
                // Title and page number share one GoTo action and one Link element, so the whole
                // entry line is a single link.
                pageNumberActionBlock.setAction(goToAction);
                pageNumberActionBlock.setStructureElement(entryStructureElement);

                //create a paragraph combining above text block objects
                headingParagraph = new PDFFormattedParagraph();
                headingParagraph.getBlocks().add(headingTextBlock);
                headingParagraph.getBlocks().add(pageNumberActionBlock);

                headingParagraph.setLeftIndentation(tocSettings.getContentsHeadingIndent() * (headingContents.get(i).getLevel() - 1));
                headingParagraph.setSpacingBefore(tocSettings.getContentsEntrySpacingBefore());
                headingParagraph.setSpacingAfter(tocSettings.getContentsEntrySpacingAfter());
                headingsFormattedContent.getParagraphs().add(headingParagraph);
            }
        }
        if (tocSettings.getContentsTitle() != null)
        {
            if (documentDefaults.getEnableAutomaticTagging())
            {
                tocSettings.getContentsTitle().setParentStructureElement(parentStructureElement);

                // measure the title with a very large width
                tocSettings.getContentsTitle().getContentHeight(999999, true);
            }

            tocSettings.getContentsTitle().setDestinationName(previousTocDestinationName);
            addFlowContent(tocSettings.getContentsTitle(), false);
        }
        if (documentDefaults.getEnableAutomaticTagging()) {
            parentStructureElement.appendChild(tocStructureElement);
        }
        addFlowContent(new PDFFlowTextContent(headingsFormattedContent), false);
        completeCurrentPage();

        //restore current page, page defaults and position
        currentPage = previousCurrentPage;
        currentPageIndex = previousWorkedPage != null ? fixedDocument.getPages().indexOf(previousWorkedPage) : previousWorkedPageIndex;
        pageDefaults = previousPageDefaults;
        currentY = previousCurrentY;
        pageComplete = previousPageComplete;
    }

    /**
     * Gets available space for adding flow content object.
     * @return <c>PDFSize</c> object, which represents the width and height of the area available for adding a
     * flow content object.
     */
    public PDFSize getAvailableSpace()
    {
        // With no current page, the size is that of a fresh page from the document defaults.
        // Example: 612 x 792 with 72 margins all round gives 468 x 648. It doesn't account for
        // headers or footers.
        if (currentPage == null)
        {
            //when the document contains no pages or when the current page is complete,
            // return the size of the new page area, which could be used when starting a new page
            return new PDFSize(documentDefaults.getPageDefaults().getWidth() - documentDefaults.getPageDefaults().getMargins().getLeft()
                - documentDefaults.getPageDefaults().getMargins().getRight(), documentDefaults.getPageDefaults().getHeight()
                - documentDefaults.getPageDefaults().getMargins().getTop() - documentDefaults.getPageDefaults().getMargins().getBottom());
        }
        else
        {
            return new PDFSize(availableWidth(), availableHeight());
        }
    }

    /**
     * Move the current position by the specified height.
     * @param height specifies height by which the current position should be adjusted.
     */
    public void AddSpace(double height)
    {
        // No bounds are checked. Moving past the bottom margin makes the next layout see no space,
        // so that content goes to a new page, or an exception is thrown if the page holds nothing
        // yet. A negative height moves up.
        currentY += height;
    }

    /**
     * Adds an instance of <c>PDFFlowContent</c> objects to the document.
     * @param flowContent <c>PDFFlowContent</c> object to add to the document.
     */
    public void addContent(PDFFlowContent flowContent)
    {
        addFlowContent(flowContent, documentDefaults.getEnableAutomaticTagging());
    }

    /**
     * @see addContent
     */
    private void addFlowContent(PDFFlowContent content, boolean tagContent) throws IllegalArgumentException
    {
        if (content == null) {
            throw new IllegalArgumentException("flowContent");
        }

        if (content instanceof PDFFlowPageContent)
        {
            PDFFlowPageContent pageContent = (PDFFlowPageContent)content;

            if (fixedDocument.getPages().isEmpty()) {
                fixedDocument.getPages().add(pageContent.getPage());
            }
            else {
                // Fixed pages go right after the page the flow last worked on. Into an empty
                // document they go first.
                fixedDocument.getPages().add(currentPageIndex + 1, pageContent.getPage());
            }

            for (int i = 0; i < createPageListeners.size(); i++)
            {
                // Listeners for inserted pages receive null page defaults.
                PDFFlowDocumentCreatePageEvent createPageArguments = new PDFFlowDocumentCreatePageEvent(pageContent.getPage(), null);
                createPageListeners.get(i).createPage(this, createPageArguments);
            }

            if (pageContent.getEnableFlowDocumentHeader() || pageContent.getEnableFlowDocumentFooter())
            {
                //draw header and footer
                boolean previousCurrentPage = false;
                PDFPage openFlowPage = currentPage;
                double openFlowY = currentY;
                double openFlowBottomMargin = pageDefaults.getMargins().getBottom();
                // layoutContent and availableWidth use currentPage. The inserted page stands in
                // while header and footer are drawn, then currentPage is cleared again, or an open
                // flow page gets back its position and bottom margin.
                if (currentPage == null)
                {
                    previousCurrentPage = true;
                }
                currentPage = pageContent.getPage();

                drawHeaderAndFooter(pageContent.getPage(), pageContent.getEnableFlowDocumentHeader(), pageContent.getEnableFlowDocumentFooter());
                if (previousCurrentPage) {
                    currentPage = null;
                }
                else {
                    currentPage = openFlowPage;
                    currentY = openFlowY;
                    pageDefaults.getMargins().setBottom(openFlowBottomMargin);
                }
            }

            pageContents.put(pageContent.getPage(), pageContent);
            currentPageIndex = fixedDocument.getPages().indexOf(pageContent.getPage());

            // With no current page, flow content continues on an inserted writeable page rather
            // than on a new one.
            if (currentPage == null && pageContent.isWriteable()) {
                createPage2(currentPageIndex);
            }
        }
        else
        {
            if (currentPage == null)
            {
                int position = fixedDocument.getPages().size();
                // Flow restarts after the page last closed, except when that index is 0 or out of
                // range. Then a new page is appended at the end.
                if (currentPageIndex > 0 && currentPageIndex < fixedDocument.getPages().size()) {
                    position = currentPageIndex + 1;
                }
                createPage2(position);
            }

            PDFFlowHeadingContent flowHeadingContent = null;

            if (content instanceof PDFFlowHeadingContent) {
                flowHeadingContent = (PDFFlowHeadingContent)content;
            }

            if (flowHeadingContent != null)
            {
                // The parent is the nearest earlier heading with a lower level. For levels 1, 2,
                // 2, 3, both level-2 headings get the first heading as parent, and the level-3
                // heading gets the second level-2 one.
                for (int i = headingContents.size() - 1; i >= 0; i--)
                {
                    if (headingContents.get(i).getLevel() < flowHeadingContent.getLevel())
                    {
                        flowHeadingContent.setParentHeading(headingContents.get(i));
                        break;
                    }
                }
                headingContents.add(flowHeadingContent);
                // Names are one-based by position in headingContents: the third heading gets
                // "HC3". The list only grows, so names don't repeat. The outline and the contents
                // page look destinations up by this name.
                flowHeadingContent.setInternalDestinationName(String.format("HC%d", (headingContents.size())));
                if (flowHeadingContent.getAutoNumber()) {
                    numberHeading(flowHeadingContent);
                }
                // Layout and drawing work on a new object built from the heading. The original
                // stays in headingContents, and it gets the page and destination used by the
                // outline and contents.
                content = new PDFFlowHeadingContent(flowHeadingContent);
            }

            // Contents-page entries pass false here and carry their own structure elements.
            if (tagContent) {
                content.setParentStructureElement(parentStructureElement);
            }

            double[] heightAdvance = { 0 };
            boolean flagDestinationAdded = false;
            int result = 0;
            PDFDisplayRectangle[] rectangles = { new PDFDisplayRectangle(), new PDFDisplayRectangle(), new PDFDisplayRectangle() };

            content.resetLayout();

            // Results from layout: 1 means the content is finished, 0 means part was drawn and the
            // rest continues on a new page, -1 means nothing fit. The loop runs until a 1 comes
            // back. Each 0 or -1 completes the page and continues on the page right after the
            // current one.
            do
            {
                result = -1;

                if (availableHeight() > 0)
                {
                    result = content.layout(pageDefaults.getMargins().getLeft(), currentY, availableWidth(), availableHeight(), rectangles, heightAdvance);
                }
                if (result == 0 || result == 1)
                {
                    // The named destination is added once, at the top of the first piece of the
                    // heading that gets drawn. That is the page and y position the outline and
                    // contents entries jump to.
                    if (!flagDestinationAdded && flowHeadingContent != null)
                    {
                        //add named destination to the output document
                        flagDestinationAdded = true;
                        flowHeadingContent.setHeadingPage(currentPage);
                        PDFPageDirectDestination destination = new PDFPageDirectDestination();
                        destination.setPage(currentPage);
                        destination.setZoomMode(PDFDestinationZoomMode.XYZ);
                        destination.setLeft(0);
                        destination.setTop(currentPage.getHeight() - currentY);
                        destination.setZoom(0);

                        PDFNamedDestination namedDestination = new PDFNamedDestination();
                        namedDestination.setName(flowHeadingContent.getInternalDestinationName());
                        namedDestination.setDestination(destination);

                        fixedDocument.getNamedDestinations().add(namedDestination);
                    }

                    for (int i = 0; i < beforeContentDrawListeners.size(); i++)
                    {
                        PDFFlowContentDrawEvent contentDrawArguments = new PDFFlowContentDrawEvent(currentPage, content);
                        // Before-draw listeners get new rectangle objects. After-draw listeners
                        // get the same instances that layout fills, and those are reused for every
                        // page of this content.
                        contentDrawArguments.setContentBounds(new PDFDisplayRectangle(rectangles[0]));
                        contentDrawArguments.setOuterBounds(new PDFDisplayRectangle(rectangles[1]));
                        contentDrawArguments.setInnerBounds(new PDFDisplayRectangle(rectangles[2]));
                        beforeContentDrawListeners.get(i).draw(this, contentDrawArguments);
                    }

                    content.draw(currentPage.getCanvas(), pageDefaults.getMargins().getLeft(), currentY, availableWidth(),
                        availableHeight(), rectangles);
                    contentDrawn = true;

                    for (int i = 0; i < afterContentDrawListeners.size(); i++)
                    {
                        PDFFlowContentDrawEvent argument = new PDFFlowContentDrawEvent(currentPage, content);
                        argument.setContentBounds(rectangles[0]);
                        argument.setOuterBounds(rectangles[1]);
                        argument.setInnerBounds(rectangles[2]);
                        afterContentDrawListeners.get(i).draw(this, argument);
                    }

                    currentY += heightAdvance[0];
                }

                // Each new page resets contentDrawn. A -1 on a page that holds nothing yet can't
                // be fixed by another page, so it throws here instead of creating empty pages
                // forever.
                if (result == -1 && !contentDrawn) {
                    throw new PDFInvalidFlowLayoutException("Flow content layout cannot be performed because it cannot be fitted in the available space.");
                }
                if (result == -1 || result == 0) {
                    completeCurrentPage();
                    createPage2(fixedDocument.getPages().indexOf(currentPage) + 1);
                }
            }
            while (result != 1);
        }
    }

    /**
     * Layouts flow content on the current page.
     * This method does not update heading content collection and document outline.
     * @param content specifies <c>PDFFlowContent</c> object to layout.
     * @param tagContent Flag indicating whether to tag the flow content.
     */
    private void layoutContent(PDFFlowContent content, boolean tagContent) throws IllegalArgumentException
    {
        // Unlike addFlowContent, this makes one attempt on the current page and never starts a new
        // page. Content that doesn't fit is not drawn, and content that returns 0 keeps only its
        // first part. It also leaves contentDrawn unchanged.
        if (tagContent) {
            content.setParentStructureElement(parentStructureElement);
        }

        double[] heightAdvance = { 0 };
        int result = -1;
        PDFDisplayRectangle[] rectangles = { new PDFDisplayRectangle(), new PDFDisplayRectangle(),
            new PDFDisplayRectangle() };

        content.resetLayout();

        if (availableHeight() > 0) {
            result = content.layout(pageDefaults.getMargins().getLeft(), currentY, availableWidth(), availableHeight(),
                rectangles, heightAdvance);
        }

        if (result == 0 || result == 1)
        {
            for (int i = 0; i < beforeContentDrawListeners.size(); i++)
            {
                PDFFlowContentDrawEvent arguments = new PDFFlowContentDrawEvent(currentPage, content);
                arguments.setContentBounds(new PDFDisplayRectangle(rectangles[0]));
                arguments.setOuterBounds(new PDFDisplayRectangle(rectangles[1]));
                arguments.setInnerBounds(new PDFDisplayRectangle(rectangles[2]));
                beforeContentDrawListeners.get(i).draw(this, arguments);
            }

            content.draw(currentPage.getCanvas(), pageDefaults.getMargins().getLeft(), currentY, availableWidth(),
                availableHeight(), rectangles);

            for (int i = 0; i < afterContentDrawListeners.size(); i++)
            {
                PDFFlowContentDrawEvent arguments = new PDFFlowContentDrawEvent(currentPage, content);
                arguments.setContentBounds(rectangles[0]);
                arguments.setOuterBounds(rectangles[1]);
                arguments.setInnerBounds(rectangles[2]);
                afterContentDrawListeners.get(i).draw(this, arguments);
            }

            currentY += heightAdvance[0];
        }
    }

    /**
     * Closes the current page.
     * When this method is called, the <c>PDFFlowDocument</c> object will create a new page from the next
     * <c>addContent</c> method call.
     * The difference between <c>startNewPage()</c> method and <c>closeCurrentPage()</c> method is that
     * <c>startNewPage()</c> immediately creates next page when the method is called.
     */
    public void closeCurrentPage()
    {
        if (!pageComplete && currentPage != null) {
            completeCurrentPage();
        }
        if (currentPage != null) {
            // The index is kept so the next addContent inserts its new page right after this one.
            currentPageIndex = fixedDocument.getPages().indexOf(currentPage);
        }
        currentPage = null;
    }

     /**
     * Starts a new page.
     */
    public void startNewPage()
    {
        if (!pageComplete && currentPage != null) {
            completeCurrentPage();
        }
        // Always appends at the end, even when the current page sits earlier in the document.
        createPage2(fixedDocument.getPages().size());
    }

    /**
     * Return <c>PDFFixedDocument</c> object used for generating the document.
     */
    public PDFFixedDocument getFixedDocument() {
        return fixedDocument;
    }

    /**
     * Generates the document outline and/or table of contents.
     */
    public void generateTableOfContents()
    {
        generateTableOfContents(new PDFFlowDocumentToCSettings());
    }

    /**
     * Generates the document outline and/or table of contents using the specified table of contents settings.
     * @param tocSettings <c>PDFFlowDocumentToCSettings</c> object specifying table of contents settings.
     */
    public void generateTableOfContents(PDFFlowDocumentToCSettings tocSettings) throws IllegalArgumentException
    {
        if (tocSettings == null) {
            throw new IllegalArgumentException("tocSettings");
        }

        if (tocSettings.getGenerateDocumentOutline()) {
            addDocumentOutline(tocSettings);
        }
        if (tocSettings.getGenerateContentsPage()) {
            addContentsPage(tocSettings);
        }
    }

    /**
     * Saves an instance of the document to the specified output stream.
     * The stream can then be used to create PDF document file on the disk or wherever appropriate.
     * @param stream specifies output stream in which to save the PDF document.
     * @param securityHandler specifies security handler used to encrypt the document.
     * @param linearize Flag indicating whether to linearize the document.
     */
    @Override
    public void save(Stream stream, PDFSecurityHandler securityHandler, boolean linearize)
    {
        // An unfinished page is completed first, so complete-page listeners and compression run
        // before writing.
        if (!pageComplete && currentPage != null) {
            completeCurrentPage();
        }
        fixedDocument.save(stream, securityHandler, linearize);
    }
}
