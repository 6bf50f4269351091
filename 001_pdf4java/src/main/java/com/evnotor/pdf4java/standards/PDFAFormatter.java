/*
 * Checks a PDF document's object graph against PDF/A rules for a chosen part and conformance
 * level, and writes the document only when no rule is broken. The static save methods prepare the
 * pages and add an XMP packet and an sRGB output intent when these are absent. They then run
 * checkDocument and throw one aggregate exception carrying the collected errors; otherwise they
 * stamp the PDF/A part and level into the XMP packet and save. checkDocument reads the
 * catalog-level entries first and then the output intents, whose RGB and CMYK flags are read by
 * the later color checks on pages, annotations, color spaces and shadings. Pages are reached
 * through the page tree, and each page's annotations, content streams and resources are checked,
 * with resources recursing through XObjects and tiling patterns. Checks append to a shared error
 * list instead of stopping, a map keeps each XObject from being checked twice in one run, and
 * several rules apply only to PDF/A-1b.
 */
package com.evnotor.pdf4java.standards;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.io.FileMode;
import com.evnotor.pdf4java.core.io.FileStream;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.document.PDFOutputIntentCollection;
import com.evnotor.pdf4java.document.PDFXmpMetadata;
import com.evnotor.pdf4java.internal.DocumentPreparer;
import com.evnotor.pdf4java.standards.content.ContentChecker;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Formats the PDF documents according to different PDF/A standards.
 */
public class PDFAFormatter extends PDFStandardFormatter {
    /**
     * Every check appends here instead of throwing, so one run reports all problems together;
     * validateDocument empties it first, while save uses a fresh formatter and so starts with it
     * empty.
     */
    private ArrayList<PDFAException> errors = new ArrayList<>();
    /**
     * XObject streams already checked during the current checkDocument run; it is cleared at the
     * start of each run and filled only by checkXObjects.
     */
    private HashMap<PDFCosDictionary, Boolean> visited;
    /**
     * Part label used in the error messages, set by the constructor from the format; for example
     * PDF_A_2_U gives "PDF/A-2".
     */
    private String formatName;
    /**
     * PDF_A_1_B switches on the extra rules for attachments, optional content, transparency
     * groups, soft masks, blend modes and alpha, and updateMetadata maps each value to its part
     * and level strings.
     */
    private PDFAFormat pdfaFormat;
    /**
     * Set by checkOutputIntents from the /N of each /GTS_PDFA1 destination profile (3 for RGB, 4
     * for CMYK); the annotation, content, color space and shading checks that run later read them,
     * so the intents must be read first.
     */
    private boolean hasRgbOutputProfile, hasCmykOutputProfile;

    private PDFAFormatter() {
    }

    /**
     * Creates a PDF/A formatter which should formats the document in one of
     * standards defined.
     * <param name="pdfaFormat">PDF/A format to which the document should be
     *                           formatted. See <see cref="PDFAFormat"/> for available options.
     *                           </param>
     */
    public PDFAFormatter(PDFAFormat pdfaFormat) {
        this();
        this.pdfaFormat = pdfaFormat;

        // The generic label stays for any format value that the switch below does not list.
        this.formatName = "PDF/A";
        switch (pdfaFormat) {
            case PDF_A_1_B:
                this.formatName = "PDF/A-1";
                break;
            case PDF_A_2_A:
            case PDF_A_2_B:
            case PDF_A_2_U:
                this.formatName = "PDF/A-2";
                break;
            case PDF_A_3_A:
            case PDF_A_3_B:
            case PDF_A_3_U:
                this.formatName = "PDF/A-3";
                break;
        }

        // Created here rather than at its declaration; checkDocument clears it before each run.
        visited = new HashMap<PDFCosDictionary, Boolean>();
    }

    /**
     * Saves the current document according to specified PDF/A format
     *
     * @param fixedDocument Input document
     * @param filePath      Saving location for the document which should be formatted.
     *                      The file is opened with {@link FileMode#CREATE_NEW}.
     * @param pdfaFormat    Format which the saved document should be into.
     */
    public static void save(PDFFixedDocument fixedDocument, String filePath, PDFAFormat pdfaFormat) {
        // The finally block closes the file even when saving throws, for example with the
        // aggregate exception for a non-conforming document; flush is reached only after a
        // successful save.
        FileStream fileStream = new FileStream(filePath, FileMode.CREATE_NEW);
        try {
            PDFAFormatter.save(fixedDocument, fileStream, pdfaFormat);
            fileStream.flush();
        } finally {
            fileStream.close();
        }
    }

    /**
     * Saves the current document into specified stream according to specified PDF/A format
     *
     * @param fixedDocument Input document
     * @param writeStream   Stream which the document should be saved into.
     * @param pdfaFormat    Format which the saved document should be into.
     */
    public static void save(PDFFixedDocument fixedDocument, Stream writeStream, PDFAFormat pdfaFormat) throws PDFAAggregateException {
        // One random session ID is drawn from the file's generator, handed to page preparation,
        // and set on the document just before writing, so both steps use the same value.
        int sessionID = fixedDocument.getPDFFile().initializeRandomGenerator().nextInt();

        // A new formatter per call gives an empty error list and visited map, so the static save
        // keeps no state between documents.
        PDFAFormatter formatter = new PDFAFormatter(pdfaFormat);
        DocumentPreparer.applyToPages(fixedDocument, sessionID);
        // Runs before the checks, so an intent appended to an existing /OutputIntents array is
        // already there when checkOutputIntents reads that same array.
        addMissingParts(fixedDocument);

        // Fonts are required to be embedded here (embedFonts is true), unlike in validateDocument,
        // whose caller chooses.
        formatter.checkDocument(fixedDocument.getCosDocument(), true);
        // Any error stops the save before the metadata is updated or anything is written, and all
        // errors are thrown together.
        if (!formatter.errors.isEmpty()) {
            PDFAAggregateException aggregateException = new PDFAAggregateException(PDFAError.INVALID_PDF_A_DOCUMENT, "One or more errors have occured.", formatter.errors);
            throw aggregateException;
        }

        // Reached only for a document without errors; the part and level written come from the
        // format passed to save.
        formatter.updateMetadata(fixedDocument);
        fixedDocument.setSessionID(sessionID);

        // Writes with the session ID set just above.
        fixedDocument.save(writeStream);
    }

    /// Gives the document an XMP packet and an sRGB output intent (the JDK's profile) when it has none.
    private static void addMissingParts(PDFFixedDocument fixedDocument) {
        // An existing packet is kept as it is.
        if (fixedDocument.getXmpMetadata() == null) {
            fixedDocument.setXmpMetadata(new PDFXmpMetadata());
        }
        PDFCosArray intents = fixedDocument.getCosDocument().getAsCosArray(PDFCosNames.OutputIntents, null);
        // The null test in the loop condition lets a missing array skip the scan.
        for (int i = 0; intents != null && i < intents.length(); i++) {
            PDFCosDictionary intent = intents.getAsCosDictionary(i, null);
            // Only an intent whose /S is /GTS_PDFA1 counts; intents of other kinds stay where they
            // are, and the sRGB intent is appended after them.
            if (intent != null && intent.getAsString(PDFCosNames.S, "").equals("/GTS_PDFA1")) {
                return;
            }
        }
        // With no array at all, a new empty collection is set on the document and its array
        // receives the intent.
        if (intents == null) {
            fixedDocument.setOutputIntents(new PDFOutputIntentCollection());
            intents = fixedDocument.getOutputIntents().getCosOutputIntents();
        }
        PDFCosStream profile = new PDFCosStream();
        // /N 3 marks a three-component profile, which checkOutputIntents later reads as an RGB
        // output profile.
        profile.put(PDFCosNames.N, new PDFCosNumber(3));
        // The ICC data comes from the JDK's built-in sRGB color space, so no profile file is
        // needed.
        profile.setStream(ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData());
        PDFCosDictionary intent = new PDFCosDictionary();
        intent.put(PDFCosNames.Type, new PDFCosName("/OutputIntent"));
        // This /S value is the one the scan above and checkOutputIntents look for.
        intent.put(PDFCosNames.S, new PDFCosName("/GTS_PDFA1"));
        intent.put(new PDFCosName("/OutputConditionIdentifier"), new PDFCosString("sRGB IEC61966-2.1"));
        intent.put(PDFCosNames.DestOutputProfile, profile);
        // Appended at the end, so existing intents keep their positions.
        intents.add(intent);
    }

    /**
     * Validates the PDF/A document using specified PDF/A format
     *
     * @param fixedDocument Document to check validity for
     * @param embedFonts    Whether TrueType fonts are required to be embedded.
     * @exception  PDFAAggregateException One or more errors of standards are detected.
     *             Explaining the details.
     */
    @Override
    public void validateDocument(PDFFixedDocument fixedDocument, boolean embedFonts) throws PDFAAggregateException {
        // Cleared so repeated validations on one formatter do not carry over earlier errors; the
        // visited map is reset inside checkDocument.
        errors.clear();
        checkDocument(fixedDocument.getCosDocument(), embedFonts);

        // Nothing is thrown when every check passed.
        if (!errors.isEmpty()) {
            PDFAAggregateException aggregateException = new PDFAAggregateException(PDFAError.INVALID_PDF_A_DOCUMENT, "One or more errors have occured.", errors);
            throw aggregateException;
        }
    }

    /**
     * Writes the PDF/A identification into the XMP packet, creating the packet when absent; the
     * part is the digit and the level the letter, so PDF_A_2_U gives part "2" and level "U".
     */
    @Override
    public void updateMetadata(PDFFixedDocument doc) {
        PDFXmpMetadata xmp = doc.getXmpMetadata();
        if (xmp == null) {
            xmp = new PDFXmpMetadata();
            doc.setXmpMetadata(xmp);
        }
        xmp.setEnablePDFAExtensionProperties(true);
        // A format value not named in this switch leaves part and level as they were.
        switch (pdfaFormat) {
            case PDF_A_1_B:
                xmp.setPDFAPart("1");
                xmp.setPDFAConformanceLevel("B");
                break;
            case PDF_A_2_A:
                xmp.setPDFAPart("2");
                xmp.setPDFAConformanceLevel("A");
                break;
            case PDF_A_2_B:
                xmp.setPDFAPart("2");
                xmp.setPDFAConformanceLevel("B");
                break;
            case PDF_A_2_U:
                xmp.setPDFAPart("2");
                xmp.setPDFAConformanceLevel("U");
                break;
            case PDF_A_3_A:
                xmp.setPDFAPart("3");
                xmp.setPDFAConformanceLevel("A");
                break;
            case PDF_A_3_B:
                xmp.setPDFAPart("3");
                xmp.setPDFAConformanceLevel("B");
                break;
            case PDF_A_3_U:
                xmp.setPDFAPart("3");
                xmp.setPDFAConformanceLevel("U");
        }
    }

    /**
     * Runs the catalog-level checks and then walks the pages; errors accumulate, and nothing stops
     * the walk early.
     */
    private void checkDocument(PDFCosDictionary catalog, boolean embedFonts) {
        // Cleared so a second run on the same formatter checks every XObject again instead of
        // skipping the ones seen last time.
        visited.clear();
        // Attachments and optional content are rejected only for PDF/A-1b; the later parts accept
        // them here.
        if (pdfaFormat == PDFAFormat.PDF_A_1_B) {
            checkEmbeddedFiles(catalog, formatName);
        }
        if (pdfaFormat == PDFAFormat.PDF_A_1_B) {
            checkOptionalContent(catalog, formatName);
        }

        checkDocumentActions(catalog, formatName);
        checkMetadata(catalog, formatName);
        checkAcroForm(catalog, formatName);
        // Must come before checkPages, because the page, annotation, color space and shading
        // checks read the RGB and CMYK flags this sets.
        checkOutputIntents(catalog);
        // embedFonts affects only the TrueType rule in checkFont.
        checkPages(catalog, embedFonts, pdfaFormat, formatName);
    }

    /**
     * Any /EmbeddedFiles entry under /Names is an error, even an empty one; a /Names dictionary
     * without it passes.
     */
    private void checkEmbeddedFiles(PDFCosDictionary catalog, String formatName) {
        PDFCosDictionary names = catalog.getAsCosDictionary(PDFCosNames.Names, null);
        if (names != null) {
            PDFCosDictionary embeddedFiles = names.getAsCosDictionary(PDFCosNames.EmbeddedFiles, null);
            if (embeddedFiles != null) {
                errors.add(new PDFAException(PDFAError.DOCUMENT_ATTACHMENTS_ARE_NOT_ALLOWED, "Document: File attachments are not allowed in a " + formatName + " document."));
            }
        }
    }

    /**
     * The mere presence of /OCProperties in the catalog is reported.
     */
    private void checkOptionalContent(PDFCosDictionary catalog, String formatName) {
        PDFCosDictionary ocProperties = catalog.getAsCosDictionary(PDFCosNames.OCProperties, null);
        if (ocProperties != null) {
            errors.add(new PDFAException(PDFAError.OPTIONAL_CONTENT_IS_NOT_ALLOWED, "Document: Optional content is not allowed in a " + formatName + " document."));
        }
    }

    /**
     * Any /AA dictionary on the catalog is an error, while an /OpenAction is rejected only for
     * certain action types.
     */
    private void checkDocumentActions(PDFCosDictionary catalog, String formatName) {
        PDFCosDictionary aa = catalog.getAsCosDictionary(PDFCosNames.AA, null);
        if (aa != null) {
            errors.add(new PDFAException(PDFAError.DOCUMENT_ADDITIONAL_ACTIONS_ARE_NOT_ALLOWED, "Document: Document additional actions are not allowed in a " + formatName + " document."));
        }

        // Only a dictionary-valued /OpenAction is read, and its /S decides: /JavaScript is
        // reported, /GoTo passes.
        PDFCosDictionary openAction = catalog.getAsCosDictionary(PDFCosNames.OpenAction, null);
        if (openAction != null) {
            String actionType = openAction.getAsString(PDFCosNames.S, "");
            if (isDisallowedActionType(actionType)) {
                errors.add(new PDFAException(PDFAError.DOCUMENT_OPEN_ACTION_TYPE_IS_NOT_ALLOWED, "Document: The type of the document's open action is not allowed in a " + formatName + " document."));
            }
        }
    }

    /**
     * Only checks that a /Metadata stream is present in the catalog; its content is not parsed.
     */
    private void checkMetadata(PDFCosDictionary catalog, String formatName) {
        PDFCosStream metadata = catalog.getAsCosStream(PDFCosNames.Metadata, null);
        if (metadata == null) {
            String message = "Document: Document metadata is mandatory in a " + formatName + " document.";
            errors.add(new PDFAException(PDFAError.DOCUMENT_METADATA_IS_MISSING, message));
        }
    }

    /**
     * Without /AcroForm, or with /NeedAppearances missing or false, nothing is reported.
     */
    private void checkAcroForm(PDFCosDictionary catalog, String formatName) {
        PDFCosDictionary acroForm = catalog.getAsCosDictionary(PDFCosNames.AcroForm, null);
        if (acroForm != null) {
            boolean needAppearances = acroForm.getAsBool(PDFCosNames.NeedAppearances, false);
            if (needAppearances) {
                errors.add(new PDFAException(PDFAError.DOCUMENT_ACROFORM_NEED_APPEARANCES_KEY_IS_NOT_ALLOWED, "Document: The /NeedAppearances key in document's AcroForm cannot be set to true in a " + formatName + " document."));
            }
        }
    }

    /**
     * The flags are reset first, so each run starts from what this catalog declares.
     */
    private void checkOutputIntents(PDFCosDictionary catalog) {
        hasRgbOutputProfile = false;
        hasCmykOutputProfile = false;
        PDFCosArray outputIntents = catalog.getAsCosArray(PDFCosNames.OutputIntents, null);
        if (outputIntents != null) {
            for (int i = 0; i < outputIntents.length(); i++) {
                PDFCosDictionary outputIntent = outputIntents.getAsCosDictionary(i, null);
                if (outputIntent != null) {
                    // Intents with any other /S are ignored, so their profiles count as neither
                    // RGB nor CMYK.
                    String s = outputIntent.getAsString(PDFCosNames.S, "");
                    if (s.equals("/GTS_PDFA1")) {
                        PDFCosStream destOutputProfile = outputIntent.getAsCosStream(PDFCosNames.DestOutputProfile, null);
                        if (destOutputProfile != null) {
                            // A missing /N reads as 0 and a fractional one is truncated; only 3
                            // and 4 set a flag, so a gray profile with /N 1 sets neither.
                            int n = (int) destOutputProfile.getAsNumber(PDFCosNames.N, 0.0);
                            if (n == 3) {
                                // Within one check these flags are only set, never cleared, so a
                                // document with both an RGB and a CMYK intent has both set.
                                hasRgbOutputProfile = true;
                            }

                            if (n == 4) {
                                hasCmykOutputProfile = true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The page tree is walked in order; entries with their own /Kids are page-tree nodes and are
     * descended into, every other entry is treated as a page.
     */
    private void checkPages(PDFCosDictionary catalog, boolean embedFonts, PDFAFormat pdfaFormat, String formatName) {
        // Without /Pages or its /Kids, no page is checked and no error is raised.
        PDFCosDictionary pages = catalog.getAsCosDictionary(PDFCosNames.Pages, null);
        if (pages != null) {
            int pageNum = 0;
            PDFCosArray kids = pages.getAsCosArray(PDFCosNames.Kids, null);
            if (kids != null) {
                // One set of visited page-tree nodes is shared by the whole walk.
                checkPageNodes(kids, pageNum, embedFonts, pdfaFormat, formatName, new HashSet<PDFCosDictionary>());
            }
        }
    }

    /**
     * Returns the next page number, so numbering continues across sibling subtrees; for example,
     * kids [node holding two pages, page] gives pages 0, 1 and 2.
     */
    private int checkPageNodes(PDFCosArray kids, int pageNum, boolean embedFonts, PDFAFormat pdfaFormat, String formatName, HashSet<PDFCosDictionary> nodes) {
        for (int i = 0; i < kids.length(); i++) {
            PDFCosDictionary page = kids.getAsCosDictionary(i, null);
            // An entry is a node only if it holds a /Kids array; a missing or non-array /Kids
            // makes it a page.
            PDFCosArray subKids = page != null ? page.getAsCosArray(PDFCosNames.Kids, null) : null;
            if (subKids != null) {
                // A node already seen is skipped, which keeps a /Kids cycle from recursing
                // forever; a skipped node adds no page numbers.
                if (nodes.add(page)) {
                    pageNum = checkPageNodes(subKids, pageNum, embedFonts, pdfaFormat, formatName, nodes);
                }
                continue;
            }
            if (page != null) {
                checkPage(page, pageNum, embedFonts, pdfaFormat, formatName);
            }
            // The counter advances even for an entry that is not a dictionary, so page
            // numbers in messages start at 0.
            pageNum++;
        }
        return pageNum;
    }

    /**
     * Checks run in this order, each adding its own errors: annotations, the PDF/A-1b transparency
     * group, content colors, then the page's resources labelled "Page n".
     */
    private void checkPage(PDFCosDictionary page, int pageNum, boolean embedFonts, PDFAFormat pdfaFormat, String formatName) {
        checkAnnotations(page, pageNum, embedFonts, pdfaFormat, formatName);

        if (pdfaFormat == PDFAFormat.PDF_A_1_B) {
            checkPageGroup(page, pageNum, formatName);
        }

        checkPageContents(page, pageNum, formatName);

        // A missing /Resources is allowed, because checkResources returns at once on null.
        PDFCosDictionary resources = page.getAsCosDictionary(PDFCosNames.Resources, null);
        checkResources(resources, "Page " + pageNum, embedFonts, pdfaFormat, formatName);
    }

    /**
     * Only a /Group whose /S is /Transparency is reported; other group kinds pass.
     */
    private void checkPageGroup(PDFCosDictionary page, int pageNum, String formatName) {
        PDFCosDictionary Group = page.getAsCosDictionary(PDFCosNames.Group, null);
        if (Group != null) {
            String s = Group.getAsString(PDFCosNames.S, "");
            if (s.equals("/Transparency")) {
                errors.add(new PDFAException(PDFAError.XOBJECT_TRANSPARENCY_GROUP_IS_NOT_ALLOWED, "Page " + pageNum + ": Page transparency group is not allowed in a " + formatName + " document."));
            }
        }
    }

    /**
     * Parses all content streams of the page with one checker, so color use is gathered across
     * streams, then compares it with the output-intent flags.
     */
    private void checkPageContents(PDFCosDictionary page, int pageNum, String formatName) {
        // /Contents may be an array of streams or a single stream; a single stream is wrapped in a
        // temporary array so one loop handles both, and a page with neither gets an empty array.
        PDFCosArray contents = page.getAsCosArray(PDFCosNames.Contents, null);
        if (contents == null) {
            contents = new PDFCosArray();
            PDFCosStream contentStream = page.getAsCosStream(PDFCosNames.Contents, null);
            if (contentStream != null) {
                contents.add(contentStream);
            }
        }

        boolean usesRgb = false;
        boolean usesCmyk = false;
        boolean usesGray = false;

        ContentChecker checker = new ContentChecker(null, null);
        checker.setContext(page);

        // One set is shared by every parseContent call for this page.
        HashSet visited = new HashSet<>();

        for (int i = 0; i < contents.length(); i++) {
            PDFCosStream contentStream = contents.getAsCosStream(i, null);
            if (contentStream != null) {
                // Entries that are not streams are skipped, but the flags below are still read
                // again.
                checker.parseContent(contentStream.getDecodedStream(), false, false, visited);
            }
            // The flags are ORed after each stream, so use in any one stream counts for the whole
            // page.
            usesRgb = usesRgb || checker.usesRgb();
            usesCmyk = usesCmyk || checker.usesCmyk();
            usesGray = usesGray || checker.usesGray();
        }
        // Called once after all streams, even when the page had no content.
        checker.handleEndParsing();

        // RGB use needs an RGB output profile and CMYK use a CMYK one. Gray-only content is never
        // reported by this check.
        if ((usesRgb && !hasRgbOutputProfile) || (usesCmyk && !hasCmykOutputProfile)) {
            // For example, a page drawing in DeviceRGB with only a CMYK intent gets this error
            // once, however many of its streams use RGB.
            String message = "Page " + pageNum + ": RGB and/or CMYK colors cannot be used if the document does not include a matching output profile.";
            errors.add(new PDFAException(PDFAError.RGB_CMYK_MIX_IS_NOT_ALLOWED, message));
        }
    }

    /**
     * Entries of /Annots that are not dictionaries are skipped but still advance the index, so the
     * annotation number in messages is the entry's position in the array.
     */
    private void checkAnnotations(PDFCosDictionary page, int pageNum, boolean embedFonts, PDFAFormat pdfaFormat, String formatName) {
        PDFCosArray annots = page.getAsCosArray(PDFCosNames.Annots, null);
        if (annots != null) {
            for (int i = 0; i < annots.length(); i++) {
                PDFCosDictionary annot = annots.getAsCosDictionary(i, null);
                if (annot == null) {
                    continue;
                }

                String subType = annot.getAsString(PDFCosNames.Subtype, "");
                // Every annotation gets the general checks, and widgets also get the field checks
                // below, so one widget can be reported by both.
                checkAnnotation(annot, pageNum, i, embedFonts, pdfaFormat, formatName);
                if (subType.equals("/Widget")) {
                    checkWidgetAnnotation(annot, pageNum, i, pdfaFormat, formatName);
                }
            }
        }
    }

    /**
     * Each rule adds its own error and none stops the rest, so one annotation can produce several
     * errors.
     */
    private void checkAnnotation(PDFCosDictionary annotation, int pageNum, int annotNum, boolean embedFonts, PDFAFormat pdfaFormat, String formatName) {
        // A missing /Subtype reads as an empty string, which is not in the allowed list and so is
        // reported.
        String subType = annotation.getAsString(PDFCosNames.Subtype, "");

        // Annotation type not allowed
        boolean allowed = subType.equals("/Text") ||
                subType.equals("/Link") ||
                subType.equals("/FreeText") ||
                subType.equals("/Line") ||
                subType.equals("/Square") ||
                subType.equals("/Circle") ||
                subType.equals("/Highlight") ||
                subType.equals("/Underline") ||
                subType.equals("/Squiggly") ||
                subType.equals("/StrikeOut") ||
                subType.equals("/Stamp") ||
                subType.equals("/Ink") ||
                subType.equals("/Popup") ||
                subType.equals("/Widget") ||
                subType.equals("/PrinterMark") ||
                subType.equals("/TrapNet");
        if (!allowed) {
            String message = "Page " + pageNum + " Annotation " + annotNum + ": Annotation type \"" + subType + "\" is not allowed in a " + formatName + " document.";
            errors.add(new PDFAException(PDFAError.ANNOTATION_TYPE_IS_NOT_ALLOWED, message));
        }

        // Annotation Additional actions not allowed
        PDFCosDictionary aa = annotation.getAsCosDictionary(PDFCosNames.AA, null);
        // Any /AA dictionary is reported, whatever its entries.
        if (aa != null) {
            errors.add(new PDFAException(PDFAError.ANNOTATION_ADDITIONAL_ACTIONS_ARE_NOT_ALLOWED, ""));
        }

        // Annotation action type not allowed
        PDFCosDictionary action = annotation.getAsCosDictionary(PDFCosNames.A, null);
        // Only the action's /S is tested: /URI passes, /JavaScript is reported.
        if (action != null) {
            String actionType = action.getAsString(PDFCosNames.S, "");
            if (isDisallowedActionType(actionType)) {
                String message = "Page " + pageNum + " Annotation " + annotNum + ": Annotation action type \"" + actionType + "\" is not allowed in a " + formatName + " document.";
                errors.add(new PDFAException(PDFAError.ANNOTATION_ACTION_TYPE_IS_NOT_ALLOWED, message));
            }
        }

        // Annotation opacity not allowed
        if (pdfaFormat == PDFAFormat.PDF_A_1_B) {
            // A missing /CA reads as 1.0 and passes; /CA 0.5 is reported, under PDF/A-1b only.
            if (annotation.getAsNumber(PDFCosNames.CA, 1.0) < 1) {
                errors.add(new PDFAException(PDFAError.ANNOTATION_OPACITY_IS_NOT_ALLOWED, "Page " + pageNum + " Annotation " + annotNum + ": Annotation opacity cannot be less than 1 in a " + formatName + " document."));
            }
        }

        // Annotation F key is mandatory in PDF/A = bit 3 must be set to 1
        if (annotation.get(PDFCosNames.F) == null) {
            // The flags are read only when /F exists, so a missing key gives just this one error.
            String message = "Page " + pageNum + " Annotation " + annotNum + ": Annotation F (Flags) key is mandatory in a " + formatName + " document.";
            errors.add(new PDFAException(PDFAError.ANNOTATION_F_KEY_IS_MISSING, message));
        } else {
            // /F is truncated to int before the bit tests (1 Invisible, 2 Hidden, 4 Print, 8
            // NoZoom, 16 NoRotate); /F 4 passes for a link, a text note with /F 4 gets both the
            // NoZoom and NoRotate errors, and /F 28 passes.
            int flags = (int) annotation.getAsNumber(PDFCosNames.F, 0.0);
            if ((flags & 0x1) == 1) {
                String message = "Page " + pageNum + " Annotation " + annotNum + ": Invisible annotation is not allowed in a " + formatName + " document.";
                errors.add(new PDFAException(PDFAError.ANNOTATION_IS_NOT_VISIBLE, message));
            }
            // Hidden and Invisible are tested separately, so /F 3 reports both as well as the
            // missing Print bit.
            if ((flags & 0x2) == 2) {
                String message = "Page " + pageNum + " Annotation " + annotNum + ": Annotation cannot be hidden in a " + formatName + " document.";
                errors.add(new PDFAException(PDFAError.ANNOTATION_IS_HIDDEN, message));
            }
            // Print is tested by its absence: any /F without the 4 bit, including /F 0, is
            // reported.
            if ((flags & 0x4) == 0) {
                String message = "Page " + pageNum + " Annotation " + annotNum + ": Unprintable annotation is not allowed in a " + formatName + " document.";
                errors.add(new PDFAException(PDFAError.ANNOTATION_IS_NOT_PRINTABLE, message));
            }
            // The NoZoom and NoRotate rules apply only to /Text annotations.
            if (subType.equals("/Text")) {
                if ((flags & 0x8) == 0) {
                    String message = "Page " + pageNum + " Annotation " + annotNum + ": Text annotation with NoZoom flag set to false is not allowed in a " + formatName + " document.";
                    errors.add(new PDFAException(PDFAError.TEXT_ANNOTATION_CAN_BE_ZOOMED, message));
                }
                if ((flags & 0x10) == 0) {
                    String message = "Page " + pageNum + " Annotation " + annotNum + ": Text annotation with NoRotate flag set to false is not allowed in a " + formatName + " document.";
                    errors.add(new PDFAException(PDFAError.TEXT_ANNOTATION_CAN_BE_ROTATED, message));
                }
            }
        }

        // Annotation C must be RGB and document Output Profile must be RGB
        PDFCosArray c = annotation.get(PDFCosNames.C) != null ? annotation.getAsCosArray(PDFCosNames.C, null) : null;
        // A /C that exists but is not an array gives null and is not checked; a four-number CMYK
        // color is reported, as is an empty array or a three-number color when no RGB output
        // profile was found.
        if (c != null) {
            boolean isValid = true;
            if ((c.length() != 3) ||
                    ((c.length() == 3) && !hasRgbOutputProfile)) {
                isValid = false;
            }
            if (!isValid) {
                String message = "Page " + pageNum + " Annotation " + annotNum + ": Annotation color must be RGB and document Output Profile must be RGB in a " + formatName + " document.";
                errors.add(new PDFAException(PDFAError.ANNOTATION_COLOR_IS_NOT_RGB, message));
            }
        }

        // Annotation IC must be RGB and document Output Profile must be RGB
        PDFCosArray ic = annotation.get(PDFCosNames.IC) != null ? annotation.getAsCosArray(PDFCosNames.IC, null) : null;
        // The same rule as for /C, applied to the interior color.
        if (ic != null) {
            boolean isValid = true;
            if ((ic.length() != 3) ||
                    ((ic.length() == 3) && !hasRgbOutputProfile)) {
                isValid = false;
            }
            if (!isValid) {
                String message = "Page " + pageNum + " Annotation " + annotNum + ": Annotation interior color must be RGB and document Output Profile must be RGB in a " + formatName + " document.";
                errors.add(new PDFAException(PDFAError.ANNOTATION_INTERIOR_COLOR_IS_NOT_RGB, message));
            }
        }

        // Annotation appearances are limited to Normal appearance and it is mandatory
        PDFCosDictionary ap = annotation.getAsCosDictionary(PDFCosNames.AP, null);
        // An annotation without /AP passes here; for widgets, checkWidgetAnnotation reports the
        // missing appearance.
        if (ap != null) {
            if (ap.get(PDFCosNames.N) == null) {
                String message = "Page " + pageNum + " Annotation " + annotNum + ": Annotation normal appearance is mandatory in a " + formatName + " document.";
                errors.add(new PDFAException(PDFAError.ANNOTATION_NORMAL_APPEARANCE_IS_MISSING, message));
            } else {
                // Passes only when /N is the sole entry; any /D or /R entry gives this error, and
                // /N is still checked below.
                if (ap.size() != 1) {
                    String message = "Page " + pageNum + " Annotation " + annotNum + ": Annotation down and rollover appearances are not allowed in a " + formatName + " document.";
                    errors.add(new PDFAException(PDFAError.ANNOTATION_APPEARANCES_ARE_NOT_ALLOWED, message));
                }

                // A /N that is not a dictionary counts as missing and yields the same error as an
                // absent /N.
                PDFCosDictionary normal = ap.getAsCosDictionary(PDFCosNames.N, null);
                if (normal == null) {
                    String message = "Page " + pageNum + " Annotation " + annotNum + ": Annotation normal appearance is mandatory in a " + formatName + " document.";
                    errors.add(new PDFAException(PDFAError.ANNOTATION_NORMAL_APPEARANCE_IS_MISSING, message));
                } else {
                    // With /BBox, /N is taken as the appearance form itself; without it, /N is
                    // taken as a map of appearance states whose every value must be a stream, such
                    // as the /On and /Off states of a check box.
                    if (normal.get(PDFCosNames.BBox) == null) {
                        for (Map.Entry entry : normal.getItems().entrySet()) {
                            PDFCosStream formStream = entry.getValue() instanceof PDFCosStream ? (PDFCosStream) entry.getValue() : null;
                            if (formStream == null) {
                                String message = "Page " + pageNum + " Annotation " + annotNum + ": Annotation normal appearance must be a form XObject in a " + formatName + " document.";
                                errors.add(new PDFAException(PDFAError.ANNOTATION_APPEARANCE_IS_INVALID, message));
                            } else {
                                PDFCosDictionary resources = formStream.getAsCosDictionary(PDFCosNames.Resources, null);
                                // Each state stream's resources are checked under the same label,
                                // so messages do not name the state.
                                checkResources(resources, "Page " + pageNum + " Annotation " + annotNum, embedFonts, pdfaFormat, formatName);
                            }
                        }
                    } else {
                        PDFCosDictionary resources = normal.getAsCosDictionary(PDFCosNames.Resources, null);
                        checkResources(resources, "Page " + pageNum + " Annotation " + annotNum, embedFonts, pdfaFormat, formatName);
                    }
                }
            }
        }

    }

    /**
     * Widget-only rules; the general annotation rules have already run for this annotation.
     */
    private void checkWidgetAnnotation(PDFCosDictionary annot, int pageNum, int annotNum, PDFAFormat pdfaFormat, String formatName) {
        // Any /A dictionary on a widget is reported, whatever its type, unlike other annotations,
        // where only certain action types are.
        PDFCosDictionary action = annot.getAsCosDictionary(PDFCosNames.A, null);
        if (action != null) {
            errors.add(new PDFAException(PDFAError.FIELD_WIDGET_ACTION_IS_NOT_ALLOWED, "Page " + pageNum + " Widget annotation " + annotNum + ": Widget action is not allowed in a " + formatName + " document."));
        }

        PDFCosDictionary ap = annot.getAsCosDictionary(PDFCosNames.AP, null);
        // An empty /AP dictionary counts as missing.
        if (ap == null || ap.size() == 0) {
            errors.add(new PDFAException(PDFAError.FIELD_WIDGET_APPEARANCE_IS_MISSING, "Page " + pageNum + " Widget annotation " + annotNum + ": Widget normal appearance is mandatory in a " + formatName + " document."));
        }

        // Check parent additional actions
        PDFCosDictionary parent = annot.getAsCosDictionary(PDFCosNames.Parent, null);
        // The set stops the walk when a /Parent chain loops back; each distinct ancestor with /AA
        // adds its own error, so two such ancestors give two errors.
        HashSet<PDFCosDictionary> visited = new HashSet<>();
        while (parent != null && visited.add(parent)) {
            PDFCosDictionary parentAA = parent.getAsCosDictionary(PDFCosNames.AA, null);
            if (parentAA != null) {
                errors.add(new PDFAException(PDFAError.FIELD_ADDITIONAL_ACTIONS_ARE_NOT_ALLOWED, "Page " + pageNum + " Widget annotation " + annotNum + ": Widget additional actions are not allowed in a " + formatName + " document."));
            }

            parent = parent.getAsCosDictionary(PDFCosNames.Parent, null);
        }
    }

    /**
     * Checks each resource category found in the dictionary; the entity text tells where the
     * resources came from and prefixes every message.
     */
    private void checkResources(PDFCosDictionary resources, String entity, boolean embedFonts, PDFAFormat pdfaFormat, String formatName) {
        if (resources == null) {
            return;
        }

        PDFCosDictionary XObject = resources.getAsCosDictionary(PDFCosNames.XObject, null);
        if (XObject != null) {
            // May recurse back into this method through form XObject resources.
            checkXObjects(XObject, entity, embedFonts, pdfaFormat, formatName);
        }

        PDFCosDictionary Font = resources.getAsCosDictionary(PDFCosNames.Font, null);
        if (Font != null) {
            // TrueType embedding is required only when embedFonts is true.
            checkFonts(Font, entity, embedFonts, formatName);
        }

        PDFCosDictionary ExtGState = resources.getAsCosDictionary(PDFCosNames.ExtGState, null);
        if (ExtGState != null) {
            checkExtGStates(ExtGState, entity, pdfaFormat, formatName);
        }

        PDFCosDictionary colorSpace = resources.getAsCosDictionary(PDFCosNames.ColorSpace, null);
        if (colorSpace != null) {
            checkColorSpaces(colorSpace, entity, formatName);
        }

        PDFCosDictionary pattern = resources.getAsCosDictionary(PDFCosNames.Pattern, null);
        if (pattern != null) {
            // Tiling patterns can also call back into this method for their own resources.
            checkPatterns(pattern, entity, embedFonts, pdfaFormat, formatName);
        }

        PDFCosDictionary shading = resources.getAsCosDictionary(PDFCosNames.Shading, null);
        if (shading != null) {
            checkShadings(shading, entity);
        }
    }

    /**
     * Each stream is checked once per run, so a stream used by several pages is reported only
     * under the first label that reached it.
     */
    private void checkXObjects(PDFCosDictionary XObject, String entity, boolean embedFonts, PDFAFormat pdfaFormat, String formatName) {
        for (Map.Entry entry : XObject.getItems().entrySet()) {
            // Entries that are not streams are reported and not marked as visited, so every place
            // listing them reports them again.
            PDFCosStream xobject = entry.getValue() instanceof PDFCosStream ? (PDFCosStream) entry.getValue() : null;
            if (xobject == null) {
                String message = entity + " /XObject dictionary entry for key '" + entry.getKey() + "' is not a PDF stream.";
                errors.add(new PDFAException(PDFAError.INVALID_DICTIONARY_ENTRY, message));
            } else if (!visited.containsKey(xobject)) {
                if (pdfaFormat == PDFAFormat.PDF_A_1_B) {
                    // The soft mask and transparency group rules, for any XObject subtype, apply
                    // only to PDF/A-1b.
                    checkXObjectCommon(xobject, entity + " " + entry.getKey(), formatName);
                }

                String subtype = xobject.getAsString(PDFCosNames.Subtype, "");
                if (subtype.equals("/Image")) {
                    checkImageXObject(xobject, entity + " " + entry.getKey(), formatName);
                }
                if (subtype.equals("/Form")) {
                    checkFormXObject(xobject, entity + " " + entry.getKey(), formatName);
                }
                if (subtype.equals("/PS")) {
                    String message = entity + " " + entry.getKey() + " XObject resource: PostScript form XObject is not allowed in a " + formatName + " document.";
                    errors.add(new PDFAException(PDFAError.POSTSCRIPT_FORMXOBJECT_IS_NOT_ALLOWED, message));
                }

                // Marked before its resources are walked, so a form whose resources refer back to
                // itself is not entered again.
                visited.put(xobject, true);

                PDFCosDictionary resources = xobject.getAsCosDictionary(PDFCosNames.Resources, null);
                if (resources != null) {
                    // The nested resources keep the outer label rather than adding this XObject's
                    // key.
                    checkResources(resources, entity, embedFonts, pdfaFormat, formatName);
                }
            }
        }
    }

    /**
     * A missing /SMask reads as /None and passes; a value read as anything else is reported.
     */
    private void checkXObjectCommon(PDFCosStream xobject, String entity, String formatName) {
        if (!xobject.getAsString(PDFCosNames.SMask, "/None").equals("/None")) {
            String message = entity + " XObject Resource: XObject softmask is not allowed in a " + formatName + " document.";
            errors.add(new PDFAException(PDFAError.XOBJECT_SOFT_MASK_IS_NOT_ALLOWED, message));
        }

        PDFCosDictionary group = xobject.getAsCosDictionary(PDFCosNames.Group, null);
        // Only groups with /S /Transparency are reported.
        if (group != null && group.getAsString(PDFCosNames.S, "").equals("/Transparency")) {
            String message = entity + " XObject Resource: XObject transparency group is not allowed in a " + formatName + " document.";
            errors.add(new PDFAException(PDFAError.XOBJECT_TRANSPARENCY_GROUP_IS_NOT_ALLOWED, message));
        }
    }

    /**
     * Presence alone is enough for /Alternates and /OPI; /Interpolate is reported only when it is
     * true.
     */
    private void checkImageXObject(PDFCosStream xobject, String entity, String formatName) {
        if (xobject.get(PDFCosNames.Alternates) != null) {
            String message = entity + " XObject Resource: /Alternates key in image XObject is not allowed in a " + formatName + " document.";
            errors.add(new PDFAException(PDFAError.IMAGE_ALTERNATES_KEY_IS_NOT_ALLOWED, message));
        }
        if (xobject.get(PDFCosNames.OPI) != null) {
            String message = entity + " XObject Resource: /OPI key in image XObject is not allowed in a " + formatName + " document.";
            errors.add(new PDFAException(PDFAError.IMAGE_OPI_KEY_IS_NOT_ALLOWED, message));
        }
        if (xobject.getAsBool(PDFCosNames.Interpolate, false)) {
            String message = entity + " XObject Resource: /Interpolate key in image XObject is not allowed in a " + formatName + " document.";
            errors.add(new PDFAException(PDFAError.IMAGE_INTERPOLATE_KEY_IS_NOT_ALLOWED, message));
        }

        // A missing /Intent reads as /RelativeColorimetric and passes; any name other than the
        // four standard rendering intents is reported.
        String intent = xobject.getAsString(PDFCosNames.Intent, "/RelativeColorimetric");
        boolean allowed = intent.equals("/RelativeColorimetric") ||
                intent.equals("/AbsoluteColorimetric") ||
                intent.equals("/Perceptual") ||
                intent.equals("/Saturation");
        if (!allowed) {
            String message = entity + " XObject Resource: /Intent key in image XObject has a value that is not allowed in a " + formatName + " document.";
            errors.add(new PDFAException(PDFAError.IMAGE_RENDERING_INTENT_IS_NOT_ALLOWED, message));
        }
    }

    /**
     * Each of the four keys is reported when present, whatever its value.
     */
    private void checkFormXObject(PDFCosStream xobject, String entity, String formatName) {
        if (xobject.get(PDFCosNames.OPI) != null) {
            errors.add(new PDFAException(PDFAError.XOBJECT_OPI_KEY_IS_NOT_ALLOWED, entity + " XObject Resource: /OPI key in form XObject is not allowed in a " + formatName + " document."));
        }
        if (xobject.get(PDFCosNames.Subtype2) != null) {
            errors.add(new PDFAException(PDFAError.XOBJECT_SUBTYPE2_KEY_IS_NOT_ALLOWED, entity + " XObject Resource: /Subtype2 key in form XObject is not allowed in a " + formatName + " document."));
        }
        if (xobject.get(PDFCosNames.PS) != null) {
            errors.add(new PDFAException(PDFAError.XOBJECT_PS_KEY_IS_NOT_ALLOWED, entity + " XObject Resource: /PS key in form XObject is not allowed in a " + formatName + " document."));
        }
        if (xobject.get(PDFCosNames.Ref) != null) {
            errors.add(new PDFAException(PDFAError.XOBJECT_REF_KEY_IS_NOT_ALLOWED, entity + " XObject Resource: /Ref key in form XObject is not allowed in a " + formatName + " document."));
        }
    }

    /**
     * Entries that are not dictionaries are reported with their key; each font is checked under
     * the entity label plus its key.
     */
    private void checkFonts(PDFCosDictionary Font, String entity, boolean embedFonts, String formatName) {
        for (Map.Entry entry : Font.getItems().entrySet()) {
            PDFCosDictionary font = entry.getValue() instanceof PDFCosDictionary ? (PDFCosDictionary) entry.getValue() : null;
            if (font == null) {
                String message = entity + " /Font dictionary entry for key '" + entry.getKey() + "' is not a PDF dictionary .";
                errors.add(new PDFAException(PDFAError.INVALID_DICTIONARY_ENTRY, message));
            } else {
                checkFont(font, entity + " " + entry.getKey(), embedFonts, formatName);
            }
        }
    }

    private void checkFont(PDFCosDictionary font, String entity, boolean embedFonts, String formatName) {
        // A font without its own /FontDescriptor, such as a composite Type0 font, is resolved
        // through its first /DescendantFonts entry, and font then refers to that descendant, so
        // the subtype tested below is the descendant's, for example /CIDFontType2.
        PDFCosDictionary fontDescriptor = font.getAsCosDictionary(PDFCosNames.FontDescriptor, null);
        if (fontDescriptor == null) {
            PDFCosArray descendants = font.getAsCosArray(PDFCosNames.DescendantFonts, null);
            if (descendants != null) {
                font = descendants.getAsCosDictionary(0, null);
                if (font != null) {
                    fontDescriptor = font.getAsCosDictionary(PDFCosNames.FontDescriptor, null);
                }
            }
        }

        // A font with no descriptor on itself or on its first descendant is taken to be a standard
        // 14 font and reported.
        if (fontDescriptor == null) {
            String message = entity + " Font Resource: Standard base 14 PDF fonts are not allowed in a " + formatName + " document.";
            errors.add(new PDFAException(PDFAError.STANDARD_PDF_FONT_IS_NOT_ALLOWED, message));
        } else {
            // Only stream values count as embedded programs.
            boolean hasFontFile1 = fontDescriptor.getAsCosStream(PDFCosNames.FontFile, null) != null;
            boolean hasFontFile2 = fontDescriptor.getAsCosStream(PDFCosNames.FontFile2, null) != null;
            boolean hasFontFile3 = fontDescriptor.getAsCosStream(PDFCosNames.FontFile3, null) != null;

            // The subtype decides which embedded program is required; subtypes other than the four
            // named below, such as /Type3, get no embedding check.
            String subtype = font.getAsString(PDFCosNames.Subtype, "");
            if (subtype.equals("/Type1")) {
                // A Type1 font passes with either /FontFile or /FontFile3.
                if (!hasFontFile3 && !hasFontFile1) {
                    errors.add(new PDFAException(PDFAError.TYPE1_FONT_IS_NOT_EMBEDDED, entity + " Font Resource: Type1 font must be embedded in a " + formatName + " document."));
                }
            }
            if (subtype.equals("/TrueType") || subtype.equals("/CIDFontType2")) {
                // Only /FontFile2 satisfies TrueType and CIDFontType2, and it is demanded only
                // when embedFonts is true.
                if (!hasFontFile2 && embedFonts) {
                    errors.add(new PDFAException(PDFAError.TRUE_TYPE_FONT_IS_NOT_EMBEDDED, entity + " Font Resource: TrueType font must be embedded in a " + formatName + " document."));
                }
            }
            // A CIDFontType0 font needs /FontFile3, whatever embedFonts says.
            if (subtype.equals("/CIDFontType0")) {
                if (!hasFontFile3) {
                    errors.add(new PDFAException(PDFAError.TYPE0_FONT_IS_NOT_EMBEDDED, entity + " Font Resource: Type0 font must be embedded in a " + formatName + " document."));
                }
            }
        }
    }

    /**
     * Entries that are not dictionaries are reported; each graphics state is checked under the
     * entity label plus its key.
     */
    private void checkExtGStates(PDFCosDictionary extGState, String entity, PDFAFormat pdfaFormat, String formatName) {
        for (Map.Entry entry : extGState.getItems().entrySet()) {
            PDFCosDictionary gState = entry.getValue() instanceof PDFCosDictionary ? (PDFCosDictionary) entry.getValue() : null;
            if (gState == null) {
                String message = entity + " /ExtGState dictionary entry for key '" + entry.getKey() + "' is not a PDF dictionary .";
                errors.add(new PDFAException(PDFAError.INVALID_DICTIONARY_ENTRY, message));
            } else {
                checkExtGState(gState, entity + " " + entry.getKey(), pdfaFormat, formatName);
            }
        }
    }

    /**
     * The rules for all formats come first; the soft mask, blend mode and alpha rules apply only
     * to PDF/A-1b.
     */
    private void checkExtGState(PDFCosDictionary gState, String entity, PDFAFormat pdfaFormat, String formatName) {
        // Not allowed TR (Transfer Function) key
        if (gState.get(PDFCosNames.TR) != null) {
            String message = entity + " Extended Graphic State Resource: /TR key is not allowed in an extended graphic state in a " + formatName + " document.";
            errors.add(new PDFAException(PDFAError.EXTENDED_GRAPHICS_STATE_TR_KEY_IS_NOT_ALLOWED, message));
        }

        // Not allowed TR2 (Transfer Function) key with values other than Default
        String TR2 = gState.getAsString(PDFCosNames.TR2, "/Default");
        // A missing /TR2 reads as /Default and passes.
        if (!TR2.equals("/Default")) {
            String message = entity + " Extended Graphic State Resource: /TR2 key with a value other than \"Default\" is not allowed in an extended graphic state in a " + formatName + " document.";
            errors.add(new PDFAException(PDFAError.EXTENDED_GRAPHICS_STATE_TR2_KEY_IS_NOT_ALLOWED, message));
        }

        // A missing /RI reads as /RelativeColorimetric and passes; a name such as /Foo is
        // reported.
        String RI = gState.getAsString(PDFCosNames.RI, "/RelativeColorimetric");
        boolean allowed = RI.equals("/RelativeColorimetric") || RI.equals("/AbsoluteColorimetric") || RI.equals("/Perceptual") || RI.equals("/Saturation");
        if (!allowed) {
            String message = entity + " Extended Graphic State Resource: Rendering intent \"" + RI + "\" is not allowed in an extended graphic state in a " + formatName + " document.";
            errors.add(new PDFAException(PDFAError.EXTENDED_GRAPHICS_STATE_RENDERING_INTENT_IS_NOT_ALLOWED, message));
        }

        if (pdfaFormat == PDFAFormat.PDF_A_1_B) {
            // A missing /SMask reads as /None and passes.
            String SMask = gState.getAsString(PDFCosNames.SMask, "/None");
            if (!SMask.equals("/None")) {
                String message = entity + " Extended Graphic State Resource: Softmask is not allowed in an extended graphic state in a " + formatName + " document.";
                errors.add(new PDFAException(PDFAError.EXTENDED_GRAPHICS_STATE_SOFT_MASK_IS_NOT_ALLOWED, message));
            }

            String BM = gState.getAsString(PDFCosNames.BM, "/Normal");
            // A missing /BM reads as /Normal; a mode such as /Multiply is reported.
            allowed = BM.equals("/Normal") || BM.equals("/Compatible");
            if (!allowed) {
                String message = entity + " Extended Graphic State Resource: Blend mode \"" + BM + "\" is not allowed in an extended graphic state in a " + formatName + " document.";
                errors.add(new PDFAException(PDFAError.EXTENDED_GRAPHICS_STATE_BLEND_MODE_IS_NOT_ALLOWED, message));
            }

            // Presence alone is enough, so even /CA 1.0 is reported, and /ca is handled the same
            // way below.
            if (gState.get(PDFCosNames.CA) != null) {
                String message = entity + " Extended Graphic State Resource: Stroke alpha is not allowed in an extended graphic state in a " + formatName + " document.";
                errors.add(new PDFAException(PDFAError.EXTENDED_GRAPHICS_STATE_ALPHA_CHANNEL_IS_NOT_ALLOWED, message));
            }

            if (gState.get(PDFCosNames.ca) != null) {
                String message = entity + " Extended Graphic State Resource: Fill alpha is not allowed in an extended graphic state in a " + formatName + " document.";
                errors.add(new PDFAException(PDFAError.EXTENDED_GRAPHICS_STATE_ALPHA_CHANNEL_IS_NOT_ALLOWED, message));
            }
        }
    }

    /**
     * Only array-valued color spaces are examined, and only /Separation and /DeviceN, whose
     * alternate space is at index 2 in both forms; a name such as /DeviceRGB given directly as the
     * value is not looked at.
     */
    private void checkColorSpaces(PDFCosDictionary colorSpace, String entity, String formatName) {
        boolean usesGray = false;
        boolean usesRgb = false;
        boolean usesCmyk = false;

        for (Map.Entry entry : colorSpace.getItems().entrySet()) {
            PDFCosArray array = entry.getValue() instanceof PDFCosArray ? (PDFCosArray) entry.getValue() : null;
            if (array != null) {
                PDFCosName csName = array.getAsCosName(0, null);
                if (csName != null) {
                    if (csName.getValue().equals("/Separation")) {
                        PDFCosName alternateName = array.getAsCosName(2, null);
                        if (alternateName != null) {
                            if (alternateName.getValue().equals("/DeviceRGB")) {
                                usesRgb = true;
                            }
                            if (alternateName.getValue().equals("/DeviceCMYK")) {
                                usesCmyk = true;
                            }
                        }
                    }
                    if (csName.getValue().equals("/DeviceN")) {
                        PDFCosName alternateName = array.getAsCosName(2, null);
                        if (alternateName != null) {
                            if (alternateName.getValue().equals("/DeviceRGB")) {
                                usesRgb = true;
                            }
                            if (alternateName.getValue().equals("/DeviceCMYK")) {
                                usesCmyk = true;
                            }
                        }
                    }
                }
            }
        }

        // For example, one Separation with a DeviceRGB alternate and another with a DeviceCMYK
        // alternate in the same resource dictionary give this error.
        if (usesRgb && usesCmyk) {
            String message = entity + " ColorSpace Resource: RGB and CMYK colors cannot be used in the same time in a " + formatName + " document.";
            errors.add(new PDFAException(PDFAError.RGB_CMYK_MIX_IS_NOT_ALLOWED, message));
        }

        // The output-profile checks run independently of the mix check, so a mixed dictionary in a
        // document with neither profile adds three errors.
        if ((usesGray || usesRgb) && !hasRgbOutputProfile) {
            String message = entity + " ColorSpace Resource: ColorSpace uses RGB colors but the document Output Profile is not set to RGB.";
            errors.add(new PDFAException(PDFAError.RGB_OUTPUT_PROFILE_DOES_NOT_MATCH_DOCUMENT_CONTENT, message));
        }

        // For example, a Separation with a DeviceCMYK alternate in a document whose only
        // /GTS_PDFA1 profile has /N 3 gets this error.
        if ((usesGray || usesCmyk) && !hasCmykOutputProfile) {
            String message = entity + " ColorSpace Resource: ColorSpace uses CMYK colors but the document Output Profile is not set to CMYK.";
            errors.add(new PDFAException(PDFAError.CMYK_OUTPUT_PROFILE_DOES_NOT_MATCH_DOCUMENT_CONTENT, message));
        }
    }

    /**
     * Keys are mapped back to name objects to look up their values; values that are not
     * dictionaries are skipped without an error.
     */
    private void checkPatterns(PDFCosDictionary pattern, String entity, boolean embedFonts, PDFAFormat pdfaFormat, String formatName) {
        for (String resourceName : pattern.getKeys()) {
            PDFCosName pName = PDFCosNames.getMatchingName(resourceName);
            PDFCosDictionary PatternResource = pattern.get(pName) instanceof PDFCosDictionary ? (PDFCosDictionary) pattern.get(pName) : null;
            if (PatternResource == null) {
                continue;
            }

            // A missing /PatternType reads as 1, a tiling pattern; types other than 1 and 2 are
            // ignored.
            switch (((int) PatternResource.getAsNumber(PDFCosNames.PatternType, 1.0))) {
                case 1: // Tiling pattern
                    PDFCosDictionary resources = PatternResource.getAsCosDictionary(PDFCosNames.Resources, null);
                    if (resources != null) {
                        // Nested errors get the pattern key and "Pattern Resource" in their label.
                        checkResources(resources, entity + " " + resourceName + " Pattern Resource", embedFonts, pdfaFormat, formatName);
                    }
                    break;

                case 2: // Shading pattern
                    // A shading pattern's /ExtGState is a single graphics state, so it goes
                    // straight to checkExtGState rather than through the per-entry loop.
                    PDFCosDictionary extGState = PatternResource.getAsCosDictionary(PDFCosNames.ExtGState, null);
                    if (extGState != null) {
                        checkExtGState(extGState, entity + " " + resourceName, pdfaFormat, formatName);
                    }

                    // The shading, too, is a single dictionary.
                    PDFCosDictionary shading = PatternResource.getAsCosDictionary(PDFCosNames.Shading, null);
                    if (shading != null) {
                        checkShading(shading, entity + " " + resourceName);
                    }
                    break;
            }
        }
    }

    /**
     * Entries that are not dictionaries are reported with their key.
     */
    private void checkShadings(PDFCosDictionary shadings, String entity) {
        for (Map.Entry entry : shadings.getItems().entrySet()) {
            PDFCosDictionary shading = entry.getValue() instanceof PDFCosDictionary ? (PDFCosDictionary) entry.getValue() : null;
            if (shading == null) {
                String message = entity + " /Shading dictionary entry for key '" + entry.getKey() + "' is not a PDF dictionary .";
                errors.add(new PDFAException(PDFAError.INVALID_DICTIONARY_ENTRY, message));
            } else {
                checkShading(shading, entity + " " + entry.getKey());
            }
        }
    }

    /**
     * Only the names /DeviceGray, /DeviceRGB and /DeviceCMYK trigger these rules, and /DeviceGray
     * falls under both, so in a document with only an RGB profile a gray shading still gets the
     * CMYK error.
     */
    private void checkShading(PDFCosDictionary Shading, String entity) {
        String ColorSpace = Shading.getAsString(PDFCosNames.ColorSpace, "");
        if ((ColorSpace.equals("/DeviceGray") || ColorSpace.equals("/DeviceRGB")) && !hasRgbOutputProfile) {
            String message = entity + " Shading Resource: Shading content uses RGB colors but the document Output Profile is not set to RGB.";
            errors.add(new PDFAException(PDFAError.RGB_OUTPUT_PROFILE_DOES_NOT_MATCH_DOCUMENT_CONTENT, message));
        }

        if ((ColorSpace.equals("/DeviceGray") || ColorSpace.equals("/DeviceCMYK")) && !hasCmykOutputProfile) {
            String message = entity + " Shading Resource: Shading content uses CMYK colors but the document Output Profile is not set to CMYK.";
            errors.add(new PDFAException(PDFAError.CMYK_OUTPUT_PROFILE_DOES_NOT_MATCH_DOCUMENT_CONTENT, message));
        }
    }

    /**
     * Shared by the document open-action check and the annotation action check; an empty type,
     * which comes from a missing /S, is not in the list and passes.
     */
    private boolean isDisallowedActionType(String actionType) {
        return actionType.equals("/Launch") || actionType.equals("/Sound") ||
                actionType.equals("/Movie") || actionType.equals("/ResetForm") ||
                actionType.equals("/ImportData") || actionType.equals("/JavaScript");
    }

}
