/*
 * Static helpers that turn a parsed PDF file's object dictionaries into the library's higher-level
 * objects: the encryption kind, document info, page content with annotations drawn in, optional
 * content, metadata XML, pages, named destinations and outlines. Most methods fetch a page,
 * catalog or outline dictionary through the file's CosFileReader, adjust it and wrap it. A
 * recurring step rewrites a destination that points at a page object into one holding a zero-based
 * page index, found with findPageIndexByObjectNumber. The destination array is edited in place and
 * rewrapped as a page-number destination. Several methods edit the dictionaries they fetch in
 * place.
 */
package com.evnotor.pdf4java.core.internal;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.actions.PDFAction;
import com.evnotor.pdf4java.actions.PDFGoToAction;
import com.evnotor.pdf4java.annotations.PDFAnnotationType;
import com.evnotor.pdf4java.annotations.PDFLinkAnnotation;
import com.evnotor.pdf4java.content.optionalcontent.filter.OptionalContentFilter;
import com.evnotor.pdf4java.content.optionalcontent.PDFPageOptionalContent;
import com.evnotor.pdf4java.core.PDFFile;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosIndirectReference;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.internal.PDFCustomCosNames;
import com.evnotor.pdf4java.core.filters.PDFFilter;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.core.exceptions.PDFSecurityException;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.core.security.PDFAesSecurityHandler;
import com.evnotor.pdf4java.core.security.PDFEncryptionAlgorithm;
import com.evnotor.pdf4java.core.security.PDFNoCryptSecurityHandler;
import com.evnotor.pdf4java.core.security.PDFRc4SecurityHandler;
import com.evnotor.pdf4java.destinations.PDFDestination;
import com.evnotor.pdf4java.destinations.PDFNamedDestinationCollection;
import com.evnotor.pdf4java.destinations.PDFPageDirectDestination;
import com.evnotor.pdf4java.destinations.PDFPageNumberDestination;
import com.evnotor.pdf4java.document.PDFDocumentInformation;
import com.evnotor.pdf4java.document.PDFOutlineItem;
import com.evnotor.pdf4java.document.PDFOutlineItemCollection;
import com.evnotor.pdf4java.document.PDFSeparationInfo;
import com.evnotor.pdf4java.forms.PDFFieldWidget;
import com.evnotor.pdf4java.graphics.PDFDisplayRectangle;
import com.evnotor.pdf4java.graphics.PDFPageContent;
import com.evnotor.pdf4java.graphics.PDFPoint;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;
import com.evnotor.pdf4java.internal.contentstream.FormFieldUtils;
import com.evnotor.pdf4java.internal.contentstream.PageUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Has no fields and every member is static, so the helpers share no state and can be called in any
 * order.
 */
public class PdfDocumentHelper {
    /**
     * Opens the stream with a fresh CosFileReader only to inspect its security handler, and
     * reports the key size through keySize[0], so the caller must pass an array of at least one
     * element. The stream position is restored before returning, so the caller can read the same
     * stream again from where it started.
     */
    public static PDFEncryptionAlgorithm detectEncryption(Stream inputStream, int[] keySize) {

        PDFEncryptionAlgorithm result = PDFEncryptionAlgorithm.NONE;
        // Cleared first so that NONE and UNKNOWN results always come with a key size of 0.
        keySize[0] = 0;

        // Remembered both as the rebuild start point and as the position to restore at the end.
        long initialPosition = inputStream.getPosition();

        CosFileReader cosFile = new CosFileReader(inputStream);
        boolean opened = cosFile.open(null, false);
        // When the normal open fails, the cross-reference table is rebuilt by scanning from the
        // starting position; if that also fails, no authentication is tried and the result stays
        // NONE.
        if (!opened)
            opened = cosFile.rebuildXref(initialPosition);

        if (opened) {
            try {
                // Authenticating with an empty password is enough to create the security handler
                // that is inspected below; only an exception changes the result at this point.
                cosFile.authenticate("", 0);
            } catch (PDFSecurityException e) {
                // an encryption filter or algorithm the standard handler does not know
                result = PDFEncryptionAlgorithm.UNKNOWN;
            }
        }

        inputStream.setPosition(initialPosition);

        // Skipped when authentication already reported UNKNOWN, so that verdict is not overwritten
        // by a handler set up before the exception.
        if (result == PDFEncryptionAlgorithm.NONE && cosFile.getSecurityHandler() != null) {
            if (cosFile.getSecurityHandler() instanceof PDFNoCryptSecurityHandler) {
                // A handler that does no encryption still counts as unencrypted, with key size 0.
                result = PDFEncryptionAlgorithm.NONE;
            } else if (cosFile.getSecurityHandler() instanceof PDFRc4SecurityHandler) {
                result = PDFEncryptionAlgorithm.RC4;
                // Only the RC4 and AES branches fill in a key size; for example an AES handler
                // reporting 256 gives AES with keySize[0] = 256.
                keySize[0] = ((PDFRc4SecurityHandler) cosFile.getSecurityHandler()).getKeySize();
            } else if (cosFile.getSecurityHandler() instanceof PDFAesSecurityHandler) {
                result = PDFEncryptionAlgorithm.AES;
                keySize[0] = ((PDFAesSecurityHandler) cosFile.getSecurityHandler()).getKeySize();
            } else {
                result = PDFEncryptionAlgorithm.UNKNOWN;
            }
        }

        return result;
    }

    /**
     * Returns null rather than an empty object when the file has no document information
     * dictionary.
     */
    public static PDFDocumentInformation getDocumentInformation(PDFFile file) {
        PDFDocumentInformation docInfo = null;
        if (file.getCosDocumentInformation() != null) {
            docInfo = new PDFDocumentInformation(file.getCosDocumentInformation());
        }
        return docInfo;
    }

    /**
     * Edits the page dictionary at the given index, then wraps it as page content. cropBox is in
     * display coordinates (left, top, width, height) and is converted to PDF space with the page's
     * rotation. When either remove flag is set, matching annotations are drawn into an extra
     * content stream and dropped from Annots.
     */
    public static PDFPageContent buildPageContent(PDFFile file, int index, PDFDisplayRectangle cropBox, boolean removeNonWidgetAnnotations, boolean removeWidgetAnnotations) {

        PDFCosDictionary pageDict = file.getCosFile().getSimplePage(index);

        if (cropBox != null) {
            PDFCosArray cosCropBox = pageDict.getAsCosArray(PDFCosNames.CropBox, null);
            // Falls back to the media box when the page has no crop box of its own.
            if (cosCropBox == null)
                cosCropBox = pageDict.getAsCosArray(PDFCosNames.MediaBox, null);

            // Elements 0 to 3 of the box array are passed on to the converter as left, top, right
            // and bottom, in that order.
            double cosLeft = cosCropBox.getAsNumber(0);
            double cosTop = cosCropBox.getAsNumber(1);
            double cosRight = cosCropBox.getAsNumber(2);
            double cosBottom = cosCropBox.getAsNumber(3);
            int rotation = (int) pageDict.getAsNumber(PDFCosNames.Rotate, 0);

            PDFPoint topLeft = PageUtils.convertPointToPdf(new PDFPoint(cropBox.getLeft(), cropBox.getTop()), cosLeft, cosTop, cosRight, cosBottom, rotation);
            // The opposite corner is left + width, top + height; for example a display box at (10,
            // 20) with size 100 x 50 converts the point (110, 70).
            PDFPoint bottomRight = PageUtils.convertPointToPdf(new PDFPoint(cropBox.getLeft() + cropBox.getWidth(), cropBox.getTop() + cropBox.getHeight()), cosLeft, cosTop, cosRight, cosBottom, rotation);

            PDFStandardRectangle newCropBox = new PDFStandardRectangle(topLeft.getX(), topLeft.getY(), bottomRight.getX(), bottomRight.getY());

            // Replaces any existing crop box with the converted rectangle.
            pageDict.put(PDFCosNames.CropBox, newCropBox.getCosRectangle());
        }

        // Draw annotation appearances into the page content and remove those annotations from the page
        if (removeNonWidgetAnnotations || removeWidgetAnnotations) {
            PDFCosStream formFieldsStream = null;
            PDFCosArray contentsToSet;
            // Contents may be an array of streams, a single stream, or absent.
            PDFCosArray cosContents = pageDict.getAsCosArray(PDFCosNames.Contents, null);
            if (cosContents == null) {
                contentsToSet = new PDFCosArray();
                // A single stream or other value is wrapped as the first element of a new array,
                // which is only written back below if something is added to it.
                if (pageDict.get(PDFCosNames.Contents) != null)
                    contentsToSet.add(pageDict.get(PDFCosNames.Contents));
            } else {
                contentsToSet = new PDFCosArray();
                // An existing array is copied into a new one and put back at once, so the later
                // inserts do not change the array object the page held before.
                contentsToSet.addRange(cosContents);
                pageDict.put(PDFCosNames.Contents, contentsToSet);
            }

            if (formFieldsStream == null) {
                formFieldsStream = new PDFCosStream();
                // The layer receives every drawn appearance and is appended after the original
                // content.
                formFieldsStream.put(PDFCustomCosNames.Type, PDFCustomCosNames.FormFieldsLayer);
                formFieldsStream.setInternalStream(new PDFBlockStream());
            }

            boolean appearancesDrawn = false;

            PDFCosArray annotsToSet;
            PDFCosArray cosAnnots = pageDict.getAsCosArray(PDFCosNames.Annots, null);
            if (cosAnnots != null && cosAnnots.length() > 0) {
                // Refers to the same array as cosAnnots, so removals below also shorten the array
                // being walked.
                annotsToSet = cosAnnots;

                if (removeNonWidgetAnnotations) {
                    // The index only advances when the current annotation is kept
                    for (int i = 0; i < cosAnnots.length(); ) {
                        PDFCosDictionary currentAnnot = cosAnnots.getAsCosDictionary(i, null);
                        if (currentAnnot != null) {
                            int annotFlags = (int) currentAnnot.getAsNumber(PDFCosNames.F, 0);

                            // Selects non-widget annotations whose F entry (default 0) has both
                            // bits 0x2 and 0x20 clear; annotations with either bit set are kept
                            // and not drawn.
                            if (!currentAnnot.getAsString(PDFCosNames.Subtype, "").equals("/Widget") && ((annotFlags & 0x2) != 0x2) && ((annotFlags & 0x20) != 0x20)) {
                                // Link the current annotation's P to the page
                                currentAnnot.put(PDFCosNames.P, pageDict);

                                // Draw its appearances
                                FormFieldUtils.drawAppearance(null, currentAnnot, formFieldsStream.getInternalStream(), false, false);

                                // Mark this annotations as drawn
                                appearancesDrawn = true;

                                // Exclude the annotation from the Annots array in the page dictionary
                                annotsToSet.remove(currentAnnot);
                            } else {
                                i = i + 1;
                            }
                        } else {
                            i = i + 1;
                        }
                    }
                }

                if (removeWidgetAnnotations) {
                    // The index only advances when the current annotation is kept
                    for (int i = 0; i < cosAnnots.length(); ) {
                        PDFCosDictionary currentAnnot = cosAnnots.getAsCosDictionary(i, null);
                        if (currentAnnot != null) {
                            int annotFlags = (int) currentAnnot.getAsNumber(PDFCosNames.F, 0);

                            // Same flag test as the first pass, but only for annotations whose
                            // Subtype is /Widget.
                            if (currentAnnot.getAsString(PDFCosNames.Subtype, "").equals("/Widget") && ((annotFlags & 0x2) != 0x2) && ((annotFlags & 0x20) != 0x20)) {
                                // Link the current annotation's P to the page
                                currentAnnot.put(PDFCosNames.P, pageDict);

                                // Draw its appearances
                                FormFieldUtils.drawAppearance(null, currentAnnot, formFieldsStream.getInternalStream(), false, false);

                                // Mark this annotations as drawn
                                appearancesDrawn = true;

                                // Exclude the annotation from the Annots array in the page dictionary
                                annotsToSet.remove(currentAnnot);
                            } else {
                                i = i + 1;
                            }
                        } else {
                            i = i + 1;
                        }
                    }
                }
            }

            if (appearancesDrawn) {

                // Wrap the original content in q/Q and append the form fields stream
                PDFCosStream prefixFormFieldsStream = new PDFCosStream();
                prefixFormFieldsStream.setInternalStream(new PDFBlockStream());
                PdfStreamWriter.writeAscii(prefixFormFieldsStream.getInternalStream(), "q\r\n");
                // The resulting order is q, original content, Q, drawn appearances; the q/Q pair
                // keeps graphics state set by the original content from affecting the appended
                // appearances.
                contentsToSet.insert(0, prefixFormFieldsStream);

                prefixFormFieldsStream = new PDFCosStream();
                prefixFormFieldsStream.setInternalStream(new PDFBlockStream());
                PdfStreamWriter.writeAscii(prefixFormFieldsStream.getInternalStream(), " Q\r\n");
                contentsToSet.add(prefixFormFieldsStream);

                contentsToSet.add(formFieldsStream);
            }

            // With one entry the array holds only the untouched original stream, so the existing
            // Contents value is left as it was.
            if (contentsToSet.length() > 1)
                pageDict.put(PDFCosNames.Contents, contentsToSet);
        }

        // Runs whether or not any flag was set, so the returned content never carries Annots;
        // annotations kept by the flag test are dropped without being drawn.
        pageDict.remove(PDFCosNames.Annots);

        PDFPageContent page = new PDFPageContent(pageDict);

        PDFCosDictionary separationInfoDict = pageDict.getAsCosDictionary(PDFCosNames.SeparationInfo, null);
        // Separation info is attached only when the page dictionary has one, resolved against the
        // file's reader.
        if (separationInfoDict != null)
            page.setSeparationInfo(new PDFSeparationInfo(separationInfoDict, file.getCosFile()));

        return page;
    }

    /**
     * Returns the Name values of the page's /OCG property entries in map iteration order,
     * duplicates included, or null rather than an empty array when there are none.
     */
    public static String[] getOptionalContentGroupNames(PDFFile file, int pageNumber) throws IllegalArgumentException {
        // Accepts zero-based indexes from 0 to pageCount - 1.
        if (pageNumber < 0 || pageNumber >= file.getCosFile().getPageCount())
            throw new IllegalArgumentException("pageNumber is out of range");

        // Asks for a single page, so the result is read from element 0.
        PDFCosDictionary[] pages = file.getCosFile().getPages(new int[]{pageNumber}, true, false);
        ArrayList<String> groupNames = new ArrayList<String>();

        PDFCosDictionary pageResources = pages[0].getAsCosDictionary(PDFCosNames.Resources, null);
        if (pageResources != null) {
            PDFCosDictionary pagePropertiesDictionary = pageResources.getAsCosDictionary(PDFCosNames.Properties, null);
            if (pagePropertiesDictionary != null) {

                for (Map.Entry<PDFCosName, PDFCosObject> propertyEntry : pagePropertiesDictionary.getItems().entrySet()) {
                    // Entries that do not resolve to a dictionary are skipped.
                    PDFCosDictionary propertyDictionary = pagePropertiesDictionary.getAsCosDictionary(propertyEntry.getKey(), null);
                    if (propertyDictionary != null) {
                        if (propertyDictionary.getAsString(PDFCosNames.Type, "").equals("/OCG"))
                            groupNames.add(propertyDictionary.getAsString(PDFCosNames.Name, ""));
                    }
                }

                for (String key : pagePropertiesDictionary.getKeys()) {
                }

            }
        }

        // An empty list becomes null, so callers must check for null and not for length 0.
        if (groupNames.size() > 0)
            return groupNames.toArray(new String[groupNames.size()]);

        return null;
    }

    /**
     * Both bounds are zero-based and inclusive, and either may be the larger one.
     */
    public static PDFPage[] getPageRange(PDFFile file, int fromPage, int toPage) throws IllegalArgumentException {
        if (fromPage < 0 || fromPage >= file.getCosFile().getPageCount())
            throw new IllegalArgumentException("fromPage");

        if (toPage < 0 || toPage >= file.getCosFile().getPageCount())
            throw new IllegalArgumentException("toPage");

        // Reversed bounds are swapped instead of rejected; for example fromPage 5 and toPage 2
        // give the indexes 2, 3, 4, 5.
        if (fromPage > toPage) {
            int newFromPage = toPage;
            int newToPage = fromPage;
            fromPage = newFromPage;
            toPage = newToPage;
        }

        // toPage - fromPage + 1 entries, so equal bounds give a single page.
        int[] pageIndexes = new int[toPage - fromPage + 1];
        for (int i = 0; i < pageIndexes.length; i++) {
            pageIndexes[i] = fromPage + i;
        }

        return getPages(file, pageIndexes, false);
    }

    /**
     * Builds one PDFPage per requested index, in the order of pageIndexes, with annotations, form
     * widgets and optional content states loaded and page-object destinations turned into page
     * numbers.
     */
    public static PDFPage[] getPages(PDFFile file, int[] pageIndexes, boolean metadataOnly) {
        PDFCosDictionary[] cosPages = file.getCosFile().getPages(pageIndexes, true, metadataOnly);

        Object annotations = null;
        PDFPage[] pages = new PDFPage[pageIndexes.length];

        for (int i = 0; i < pages.length; i++) {
            PDFCosDictionary cosPage = cosPages[i];
            // Parent is removed so the page no longer refers back to the source page tree.
            cosPage.remove(PDFCosNames.Parent);

            // A missing crop box is filled with the media box value and a missing rotation with 0,
            // so each page carries both entries itself.
            if (cosPage.get(PDFCosNames.CropBox) == null)
                cosPage.put(PDFCosNames.CropBox, cosPage.get(PDFCosNames.MediaBox));
            if (cosPage.get(PDFCosNames.Rotate) == null)
                cosPage.put(PDFCosNames.Rotate, new PDFCosNumber(0.0));

            PDFPage page = new PDFPage((PDFCosDictionaryContainer) cosPage, 3, true, true);
            // Annotations must be loaded before the link destinations can be rewritten.
            page.loadAnnotations(file.getCosFile());
            redirectLinkDestinations(file, page);
            // Widgets are linked to the AcroForm fields first, because redirectWidgetActions walks
            // page.getFields().
            page.linkFormWidgets(file.getCosFile().getAcroForm());
            redirectWidgetActions(file, page);
            // Optional content states come from the document-wide OC properties.
            page.loadOptionalContentStates(file.getCosFile().getOcProperties());
            pages[i] = page;
        }

        return pages;
    }

    /**
     * For each link annotation, takes its direct page destination, or failing that the destination
     * of its GoTo action. Element 0 of that destination array is replaced by the zero-based page
     * index. Links whose target page cannot be found keep their original destination.
     */
    private static void redirectLinkDestinations(PDFFile file, PDFPage page) {

        for (int i = 0; i < page.getAnnotations().size(); i++) {
            if (page.getAnnotations().get(i).getType() == PDFAnnotationType.LINK) {
                PDFLinkAnnotation link = (PDFLinkAnnotation) page.getAnnotations().get(i);
                PDFPageDirectDestination pageDirectDestination = (link.getDestination() instanceof PDFPageDirectDestination ? (PDFPageDirectDestination) link.getDestination() : null);
                if (pageDirectDestination == null) {
                    PDFGoToAction goToAction = (link.getAction() instanceof PDFGoToAction ? (PDFGoToAction) link.getAction() : null);
                    if (goToAction != null)
                        pageDirectDestination = (goToAction.getDestination() instanceof PDFPageDirectDestination ? (PDFPageDirectDestination) goToAction.getDestination() : null);
                }

                if (pageDirectDestination != null) {
                    // -1 marks that element 0 is neither an indirect reference nor a dictionary
                    // container.
                    long objectNumber = -1;
                    PDFCosIndirectReference pageReference = pageDirectDestination.getCosDestination().getAsCosIndirectReference(0, null);
                    if (pageReference != null) {
                        objectNumber = pageReference.getObjectNumber();
                    } else {
                        PDFCosDictionaryContainer dictionaryContainer = pageDirectDestination.getCosDestination().getAsCosContainer(0, null);
                        if (dictionaryContainer != null) {
                            // A page held inline as a container is matched by the object number it
                            // had when read from the file.
                            objectNumber = dictionaryContainer.getOriginalObjectNumber();
                        }
                    }

                    if (objectNumber != -1) {
                        int pageIndex = file.getCosFile().findPageIndexByObjectNumber(objectNumber);
                        // A negative index means no page in the file has that object number, so
                        // nothing is changed.
                        if (pageIndex >= 0) {
                            // The same array is edited and rewrapped, so the new page-number
                            // destination and the old object share element 0.
                            pageDirectDestination.getCosDestination().set(0, new PDFCosNumber(pageIndex));
                            link.setDestination(new PDFPageNumberDestination(pageDirectDestination.getCosDestination()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Goes through every widget of every field on the page and rewrites the GoTo targets of its
     * eight trigger actions.
     */
    private static void redirectWidgetActions(PDFFile file, PDFPage page) {

        for (int i = 0; i < page.getFields().size(); i++) {
            for (int j = 0; j < page.getFields().get(i).getWidgets().size(); j++) {

                PDFFieldWidget widget = page.getFields().get(i).getWidget(j);

                // A null action or one that is not a GoTo fails the instanceof test in
                // redirectGoToAction and is left alone.
                redirectGoToAction(file, widget.getMouseDownAction());
                redirectGoToAction(file, widget.getMouseUpAction());
                redirectGoToAction(file, widget.getMouseEnterAction());
                redirectGoToAction(file, widget.getMouseLeaveAction());
                redirectGoToAction(file, widget.getPageOpenAction());
                redirectGoToAction(file, widget.getPageCloseAction());
                redirectGoToAction(file, widget.getPageVisibleAction());
                redirectGoToAction(file, widget.getPageInvisibleAction());
            }
        }
    }

    /**
     * Same rewrite as for links: element 0 of a direct page destination, whether a reference or a
     * container, becomes the page index, and the action gets a page-number destination over the
     * same array.
     */
    private static void redirectGoToAction(PDFFile file, PDFAction action) {
        if (action instanceof PDFGoToAction) {
            PDFGoToAction goToAction = (PDFGoToAction) action;
            PDFDestination destination = goToAction.getDestination();
            if (destination instanceof PDFPageDirectDestination) {
                PDFPageDirectDestination pageDirectDestination = (PDFPageDirectDestination) destination;
                long objectNumber = -1;
                PDFCosIndirectReference pageReference = pageDirectDestination.getCosDestination().getAsCosIndirectReference(0, null);
                if (pageReference != null) {
                    objectNumber = pageReference.getObjectNumber();
                } else {
                    PDFCosDictionaryContainer dictionaryContainer = pageDirectDestination.getCosDestination().getAsCosContainer(0, null);
                    if (dictionaryContainer != null) {
                        objectNumber = dictionaryContainer.getOriginalObjectNumber();
                    }
                }

                if (objectNumber != -1) {
                    int pageIndex = file.getCosFile().findPageIndexByObjectNumber(objectNumber);
                    if (pageIndex >= 0) {
                        pageDirectDestination.getCosDestination().set(0, new PDFCosNumber(pageIndex));
                        goToAction.setDestination(new PDFPageNumberDestination(pageDirectDestination.getCosDestination()));
                    }
                }
            }
        }
    }

    /**
     * loadDests must run before the collection is built from the catalog. Only destinations whose
     * element 0 is an indirect page reference are turned into page-number destinations here;
     * inline page containers are left unchanged.
     */
    public static PDFNamedDestinationCollection getNamedDestinations(PDFFile file, boolean performSorting) {

        file.getCosFile().loadDests();

        PDFNamedDestinationCollection newNamedDestinations = new PDFNamedDestinationCollection(file.getDocumentCatalog(), performSorting);

        for (int i = 0; i < newNamedDestinations.size(); i++) {
            PDFPageDirectDestination pageDirectDestination = (newNamedDestinations.get(i).getDestination() instanceof PDFPageDirectDestination ? (PDFPageDirectDestination) newNamedDestinations.get(i).getDestination() : null);

            if (pageDirectDestination != null) {
                PDFCosIndirectReference pageReference = pageDirectDestination.getCosDestination().getAsCosIndirectReference(0, null);
                if (pageReference != null) {
                    int pageIndex = file.getCosFile().findPageIndexByObjectNumber(pageReference.getObjectNumber());
                    if (pageIndex >= 0) {
                        pageDirectDestination.getCosDestination().set(0, new PDFCosNumber(pageIndex));
                        PDFPageNumberDestination pageNumberDestination = new PDFPageNumberDestination(pageDirectDestination.getCosDestination());
                        newNamedDestinations.get(i).setDestination(pageNumberDestination);
                        pageNumberDestination = null;
                    }
                }
            }
        }

        return newNamedDestinations;
    }

    /**
     * The outline is collected into the outline collection of a temporary PDFFixedDocument, then
     * detached from it with setDocument(null) before return. A file without an Outlines dictionary
     * gives an empty collection.
     */
    public static PDFOutlineItemCollection getOutline(PDFFile file) {
        PDFFixedDocument newDoc = new PDFFixedDocument();
        PDFCosDictionary outlines = file.getCosFile().getOutlines();
        if (outlines != null) {
            collectOutlineItems(file, outlines.getAsCosDictionary(PDFCosNames.First, null), newDoc.getOutline());
        }
        PDFOutlineItemCollection outline = newDoc.getOutline();
        outline.setDocument(null);
        newDoc = null;
        return outline;
    }

    /**
     * Starts the walk with an empty set compared by identity, so distinct dictionaries with equal
     * contents are still treated as different items.
     */
    private static void collectOutlineItems(PDFFile file, PDFCosDictionary firstItem, PDFOutlineItemCollection outlineItems) {
        collectOutlineItems(file, firstItem, outlineItems, Collections.newSetFromMap(new IdentityHashMap<PDFCosDictionary, Boolean>()));
    }

    /**
     * Walks siblings through Next in a loop and children through First by recursion, adding one
     * PDFOutlineItem per dictionary. The shared visited set stops the walk at any dictionary seen
     * before, so a cycle such as A.Next = B, B.Next = A yields A and B once each.
     */
    private static void collectOutlineItems(PDFFile file, PDFCosDictionary firstItem, PDFOutlineItemCollection outlineItems, Set<PDFCosDictionary> visitedItems) {
        PDFCosDictionary currentDict = firstItem;
        PDFCosDictionary nextDict = null;
        while (currentDict != null && visitedItems.add(currentDict)) {
            // Next is read before recursing into the children, though the recursion does not
            // change currentDict.
            nextDict = currentDict.getAsCosDictionary(PDFCosNames.Next, null);

            PDFOutlineItem item = new PDFOutlineItem(currentDict);
            outlineItems.add(item);

            // An item's own destination is rewritten if it is a direct page destination; only
            // otherwise is its GoTo action's destination checked.
            PDFPageDirectDestination pageDirectDestination = (item.getDestination() instanceof PDFPageDirectDestination ? (PDFPageDirectDestination) item.getDestination() : null);

            if (pageDirectDestination != null) {
                PDFCosIndirectReference pageReference = pageDirectDestination.getCosDestination().getAsCosIndirectReference(0, null);
                if (pageReference != null) {
                    int pageIndex = file.getCosFile().findPageIndexByObjectNumber(pageReference.getObjectNumber());
                    if (pageIndex >= 0) {
                        pageDirectDestination.getCosDestination().set(0, new PDFCosNumber(pageIndex));
                        PDFPageNumberDestination pageNumberDestination = new PDFPageNumberDestination(pageDirectDestination.getCosDestination());
                        item.setDestination(pageNumberDestination);
                        pageNumberDestination = null;
                    }
                }
            } else {
                PDFGoToAction goToAction = (item.getAction() instanceof PDFGoToAction ? (PDFGoToAction) item.getAction() : null);
                if (goToAction != null) {
                    pageDirectDestination = (goToAction.getDestination() instanceof PDFPageDirectDestination ? (PDFPageDirectDestination) goToAction.getDestination() : null);

                    if (pageDirectDestination != null) {
                        PDFCosIndirectReference pageReference = pageDirectDestination.getCosDestination().getAsCosIndirectReference(0, null);
                        if (pageReference != null) {
                            int pageIndex = file.getCosFile().findPageIndexByObjectNumber(pageReference.getObjectNumber());
                            if (pageIndex >= 0) {
                                pageDirectDestination.getCosDestination().set(0, new PDFCosNumber(pageIndex));
                                PDFPageNumberDestination pageNumberDestination = new PDFPageNumberDestination(pageDirectDestination.getCosDestination());
                                goToAction.setDestination(pageNumberDestination);
                                pageNumberDestination = null;
                            }
                        }
                    }
                }
            }

            // Children are added to the new item's own collection using the same visited set, so a
            // dictionary reached both as a child and as a sibling is listed only once.
            collectOutlineItems(file, currentDict.getAsCosDictionary(PDFCosNames.First, null), item.getItems(), visitedItems);

            currentDict = nextDict;
        }
    }

    /**
     * Filters the page's content streams down to the named optional content group. Returns a
     * minimal page dictionary holding only the filtered content and the page's resources, boxes
     * and rotation, or null when the page has no content or the filter produced nothing.
     */
    public static PDFPageOptionalContent getOptionalContent(PDFFile file, int pageIndex, String groupName) {

        PDFPageOptionalContent emc = null;

        PDFCosDictionary pageDict = file.getCosFile().getSimplePage(pageIndex);

        PDFCosArray contents = pageDict.getAsCosArray(PDFCosNames.Contents, null);
        // A single Contents stream is wrapped in an array so both forms go through the same loop.
        if (contents == null) {
            PDFCosStream contentStream = pageDict.getAsCosStream(PDFCosNames.Contents, null);
            if (contentStream != null) {
                contents = new PDFCosArray();
                contents.add(contentStream);
            }
        }

        if (contents != null) {
            OptionalContentFilter filter = new OptionalContentFilter(null, null);
            filter.setGroupName(groupName);
            filter.setContext(pageDict);
            // One recursion list is shared by all streams of the page.
            HashSet<PDFCosDictionary> recursionList = new HashSet<PDFCosDictionary>();
            PDFCosStream contentStream;

            for (int i = 0; i < contents.length(); i++) {
                contentStream = contents.getAsCosStream(i, null);
                // Array entries that do not resolve to a stream are skipped.
                if (contentStream != null)
                    filter.parseContent(contentStream.getDecodedStream(), false, false, recursionList);
            }

            // Called once, after every stream has been parsed.
            filter.handleEndParsing();

            if (filter.getOutputStream().getLength() > 0) {
                // The filter's output is rewound to the start before it is read for encoding.
                filter.getOutputStream().setPosition(0);

                PDFCosStream preparedContentStream = new PDFCosStream();
                preparedContentStream.setInternalStream(PDFFilter.flateEncode(filter.getOutputStream()));
                // The Filter entry matches the flate encoding of the stored bytes, so readers
                // decode them back to the filtered content.
                preparedContentStream.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);

                PDFCosDictionary preparedPDict = new PDFCosDictionary();
                preparedPDict.put(PDFCosNames.Contents, preparedContentStream);
                // The resources come from the filter, not from the original page.
                preparedPDict.put(PDFCosNames.Resources, filter.getResources());
                preparedPDict.put(PDFCosNames.MediaBox, pageDict.get(PDFCosNames.MediaBox));
                preparedPDict.put(PDFCosNames.CropBox, pageDict.get(PDFCosNames.CropBox));
                preparedPDict.put(PDFCosNames.Rotate, pageDict.get(PDFCosNames.Rotate));

                emc = new PDFPageOptionalContent(preparedPDict);
            }
        }

        return emc;
    }

    /**
     * Returns the catalog's Metadata stream decoded and read as UTF-8, or null when the catalog
     * has no such stream.
     */
    public static String getMetadataXml(PDFFile file) {

        PDFCosStream metadata = null;
        String result = null;

        CosFileReader cosFile = file.getCosFile();

        metadata = cosFile.getCatalog().getAsCosStream(PDFCosNames.Metadata, null);
        if (metadata == null) {
            // When Metadata is not returned directly as a stream, it is looked up as an indirect
            // reference and fetched by object number.
            PDFCosIndirectReference metadataReference = cosFile.getCatalog().getAsCosIndirectReference(PDFCosNames.Metadata, null);
            if (metadataReference != null) {
                PDFCosObject metadataObject = file.getCosObjectByNumber((int) metadataReference.getObjectNumber(), true);
                // Anything other than a stream is ignored, so the result stays null.
                if (metadataObject instanceof PDFCosStream)
                    metadata = (PDFCosStream) metadataObject;
            }
        }

        if (metadata != null) {
            byte[] decodedBytes = metadata.getDecodedStream().toArray();
            result = new String(decodedBytes, StandardCharsets.UTF_8);
        }

        return result;
    }
}
