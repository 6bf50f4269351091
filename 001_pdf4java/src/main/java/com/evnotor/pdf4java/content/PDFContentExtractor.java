package com.evnotor.pdf4java.content;

import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.content.images.parser.ImageContentParser;
import com.evnotor.pdf4java.content.images.PDFVisualImage;
import com.evnotor.pdf4java.content.images.PDFVisualImageCollection;
import com.evnotor.pdf4java.content.optionalcontent.filter.OptionalContentFilter;
import com.evnotor.pdf4java.content.optionalcontent.PDFPageOptionalContent;
import com.evnotor.pdf4java.content.text.PDFTextGlyph;
import com.evnotor.pdf4java.content.text.PDFTextLine;
import com.evnotor.pdf4java.content.text.PDFTextLineCollection;
import com.evnotor.pdf4java.content.text.PDFTextRun;
import com.evnotor.pdf4java.content.text.PDFTextRunCollection;
import com.evnotor.pdf4java.content.text.PDFTextSearchResult;
import com.evnotor.pdf4java.content.text.PDFTextSearchResultCollection;
import com.evnotor.pdf4java.content.text.PDFTextWord;
import com.evnotor.pdf4java.content.text.PDFTextWordCollection;
import com.evnotor.pdf4java.content.text.extraction.ExtendedTextContentParser;
import com.evnotor.pdf4java.content.text.extraction.TextExtractor;
import com.evnotor.pdf4java.content.visualobjects.PDFFormXObjectVisualObject;
import com.evnotor.pdf4java.content.visualobjects.PDFImageVisualObject;
import com.evnotor.pdf4java.content.visualobjects.PDFPathItemType;
import com.evnotor.pdf4java.content.visualobjects.PDFPathVisualObject;
import com.evnotor.pdf4java.content.visualobjects.PDFTextVisualObject;
import com.evnotor.pdf4java.content.visualobjects.PDFVisualObject;
import com.evnotor.pdf4java.content.visualobjects.PDFVisualObjectCollection;
import com.evnotor.pdf4java.content.visualobjects.PDFVisualObjectType;
import com.evnotor.pdf4java.content.visualobjects.parser.VisualObjectContentParser;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.encodings.PDFCmapFactory;
import com.evnotor.pdf4java.core.filters.PDFFilter;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.graphics.PDFPoint;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpaceCollection;
import com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperatorCollection;
import com.evnotor.pdf4java.internal.contentstream.PageUtils;
import com.evnotor.pdf4java.transforms.PDFPageInspectorTransform;
import com.evnotor.pdf4java.transforms.PDFPageTransformer;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Pattern;

/// <summary>
/// Extracts content (color spaces, visual objects, images, optional content, text and operators) from a PDF page.
/// </summary>
public class PDFContentExtractor {
    /// <summary>
    /// PDF page used to extract content.
    /// </summary>
    private final PDFPage page;
    /// <summary>
    /// Ratio between the transformed font height and the vertical distance between two text runs, that is used to
    /// detect a line break;
    /// </summary>
    private final double lineBreakRatio = 0.3;
    /// <summary>
    /// Temporary buffer used for storing stream data.
    /// </summary>
    private byte[] buffer;
    /// <summary>
    /// Factory used to load and parse the CMap files needed to load embedded fonts.
    /// </summary>
    private PDFCmapFactory cmapFactory;

    /// <summary>
    /// Gets the current factory used to load and parse the CMap files needed to load embedded fonts.
    /// </summary>
    public PDFCmapFactory getCmapFactory() {
        return cmapFactory;
    }

    /// <summary>
    /// Sets the current factory used to load and parse the CMap files needed to load embedded fonts.
    /// </summary>
    public void setCmapFactory(PDFCmapFactory value) {
        cmapFactory = value;
    }

    public static final double HOFFS = 128;

    /// <summary>
    /// Initializes a new instance of the PDFContentExtractor class with the specified PDF page.
    /// </summary>
    /// <param name="page">PDF page used to extract content.</param>
    public PDFContentExtractor(PDFPage page) {
        // The null factory is stored as is and later passed unchanged to every parser this class
        // creates.
        this(page, null);
    }

    /// <summary>
    /// Initializes a new instance of the PDFContentExtractor class with the specified PDF page and
    /// specified factory for loading and parsing CMap files.
    /// </summary>
    /// <param name="page">PDF page used to extract content.</param>
    /// <param name="factory">
    /// Factory used to load and parse the CMap files needed to load embedded fonts.
    /// </param>
    public PDFContentExtractor(PDFPage page, PDFCmapFactory factory) {
        this.page = page;
        this.cmapFactory = factory;
    }

    /// <summary>
    /// Extracts the collection of colorspaces used by the page.
    /// </summary>
    /// <returns>Collection of colorspaces used by the page.</returns>
    public PDFColorSpaceCollection extractColorSpaces() {
        // Only the Resources dictionary read directly from the page's content stream container is
        // the starting point; without one the returned collection is empty.
        var colorSpaces = new ArrayList<PDFColorSpace>();
        // Keyed by form XObject dictionary, so a form reachable from several resource
        // dictionaries, or from its own resources, is descended into at most once and the
        // recursion terminates.
        var visitedContexts = new HashSet<PDFCosDictionary>();
        var container = page.getContentStreamContainer();
        var resources = container.getAsCosDictionary(PDFCosNames.Resources, null);
        if (resources != null) {
            collectColorSpaces(resources, colorSpaces, visitedContexts);
        }
        return new PDFColorSpaceCollection(colorSpaces);
    }

    /// <summary>
    /// Collects the color spaces from the given Resources dictionary and its XObjects recursively.
    /// </summary>
    private void collectColorSpaces(PDFCosDictionary resourcesDict, ArrayList<PDFColorSpace> colorSpaces, HashSet<PDFCosDictionary> visitedContexts) {
        // Color spaces are appended in dictionary iteration order with no de-duplication, so a
        // color space listed both on the page and in a form appears twice in the result.
        var colorSpaceDict = resourcesDict.getAsCosDictionary(PDFCosNames.ColorSpace, null);
        if (colorSpaceDict != null) {
            for (var item : colorSpaceDict.getItems().entrySet()) {
                colorSpaces.add(PDFColorSpace.createFromCosColorSpace(item.getValue()));
            }
        }
        var xObjectDict = resourcesDict.getAsCosDictionary(PDFCosNames.XObject, null);
        if (xObjectDict != null) {
            for (var item : xObjectDict.getItems().entrySet()) {
                // XObject values that are not PDFCosDictionary instances become null here and are
                // skipped.
                var formXObject = item.getValue() instanceof PDFCosDictionary ? (PDFCosDictionary) item.getValue() : null;
                // The subtype is compared with its leading slash; a missing Subtype defaults to
                // the empty string and fails the test, as does any non-form subtype.
                if (formXObject != null && formXObject.getAsString(PDFCosNames.Subtype, "").equals("/Form")) {
                    var formResources = formXObject.getAsCosDictionary(PDFCosNames.Resources, null);
                    // A form without its own Resources is not marked as visited, because there is
                    // nothing to collect from it.
                    if (formResources != null && !visitedContexts.contains(formXObject)) {
                        visitedContexts.add(formXObject);
                        collectColorSpaces(formResources, colorSpaces, visitedContexts);
                    }
                }
            }
        }
    }

    /// <summary>
    /// Extracts the collection of all the visual objects contained in the page, ignoring invalid and unparsable
    /// inline images. For text, the default text extraction options are used.
    /// </summary>
    /// <param name="drillIntoNestedFormXObjects">
    /// If true, the visual objects nested in a form XObject are extracted and added to the collection of visual objects.
    /// </param>
    /// <returns>All the visual objects contained in the page.</returns>
    public PDFVisualObjectCollection extractVisualObjects(boolean drillIntoNestedFormXObjects) {
        // Unparsable inline images are left out by passing false for includeUnparsableImages.
        return extractVisualObjects(drillIntoNestedFormXObjects, false);
    }

    /// <summary>
    /// Extracts the collection of all the visual objects contained in the page. For text, the default text extraction
    /// options are used.
    /// </summary>
    /// <param name="drillIntoNestedFormXObjects">
    /// If true, the visual objects nested in a form XObject are extracted and added to the collection of visual objects.
    /// </param>
    /// <param name="includeUnparsableImages">
    /// If true, the invalid and unparsable inline images are included in the extracted visual image objects;
    /// otherwise invalid and unparsable inline images are ignored.
    /// </param>
    /// <returns>All the visual objects contained in the page.</returns>
    public PDFVisualObjectCollection extractVisualObjects(boolean drillIntoNestedFormXObjects, boolean includeUnparsableImages) {
        // A fresh context per call means a new buffer and default text extraction options.
        return extractVisualObjects(drillIntoNestedFormXObjects, includeUnparsableImages, new PDFContentExtractionContext());
    }

    /// <summary>
    /// Extracts the collection of all the visual objects contained in the page.
    /// </summary>
    /// <param name="drillIntoNestedFormXObjects">
    /// If true, the visual objects nested in a form XObject are extracted and added to the collection of visual objects.
    /// </param>
    /// <param name="includeUnparsableImages">
    /// If true, the invalid and unparsable inline images are included in the extracted visual image objects;
    /// otherwise invalid and unparsable inline images are ignored.
    /// </param>
    /// <returns>All the visual objects contained in the page.</returns>
    public PDFVisualObjectCollection extractVisualObjects(boolean drillIntoNestedFormXObjects, boolean includeUnparsableImages, PDFContentExtractionContext context) throws IllegalArgumentException {
        // The context is checked before any state is touched, so a failed call leaves the buffer
        // field unchanged.
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        // From here on the context's buffer is also the one that extractImages and
        // extractOptionalContentGroup reuse, since they only allocate when the field is null.
        buffer = context.getBuffer();
        var result = new PDFVisualObjectCollection(new ArrayList<>());
        var page = this.page;
        var container = page.getContentStreamContainer();
        // A page without a content array yields the empty collection created above.
        var contents = PageUtils.getContentsArray(container);
        if (contents != null) {
            var tempLength = -1;
            var parser = new VisualObjectContentParser(this.page, cmapFactory, tempLength, buffer);
            // The object returned by zInternalMethod19 receives the page dictionary and the three
            // extraction settings before it is handed to the parser; the parser gets it only after
            // all four are set.
            context.zInternalMethod19().setPageDictionary(page.getContentStreamContainer());
            context.zInternalMethod19().setDrillIntoNestedFormXObjects(drillIntoNestedFormXObjects);
            context.zInternalMethod19().setIncludeUnparsableImages(includeUnparsableImages);
            context.zInternalMethod19().setTextExtractionOptions(context.getTextExtractionOptions());

            parser.setContext(context.zInternalMethod19());
            // Every content stream is decoded and appended to one block stream with a newline
            // after each. This lets the parser see a single operator sequence, and the last token
            // of one stream can never run into the first token of the next.
            var mS = new PDFBlockStream();
            for (var j = 0; j < contents.length(); j++) {
                var content = contents.getAsCosStream(j, null);
                if (content != null) {

                    var inStream = content.getDecodedStream();
                    inStream.writeTo(mS);
                    mS.writeByte((byte) '\n');
                }
            }
            // Writing leaves the position at the end, so the stream must be rewound or the parser
            // would read nothing.
            mS.setPosition(0);
            // text objects need glyph positions, so extended information is on while parsing
            var oldEnableExtendedInformation = context.getTextExtractionOptions().getEnableExtendedInformation();
            context.getTextExtractionOptions().setEnableExtendedInformation(true);
            // A fresh visited set is used, and parsing happens once over the concatenated streams.
            parser.parseContent(mS, true, true, new HashSet<>());
            // The caller's original flag is put back only after parsing, so the text objects were
            // built with extended information regardless of the caller's setting.
            context.getTextExtractionOptions().setEnableExtendedInformation(oldEnableExtendedInformation);
            // Corners are rewritten in place inside the parser's list, and the returned collection
            // is built from that same list.
            transformVisualObjectCorners(parser.getVisualObjects());
            result = new PDFVisualObjectCollection(parser.getVisualObjects());
        }
        return result;
    }

    /**
     * Walks the parsed objects and replaces every stored point with its display-space counterpart
     * via PageUtils.toDisplayPoint. Form XObjects are converted and then recursed into, so nested
     * objects are converted too. Text runs are rebuilt from their converted glyphs, and rectangle
     * path items are reordered so point 0 is the minimum and point 1 the maximum corner.
     */
    private void transformVisualObjectCorners(ArrayList<PDFVisualObject> visualObjects) {
        for (PDFVisualObject visualObject : visualObjects) {
            if (visualObject.getType() == PDFVisualObjectType.IMAGE) {
                PDFImageVisualObject imageVisualObject = (PDFImageVisualObject) visualObject;
                for (var c = 0; c < imageVisualObject.getImage().getImageCorners().length; c++) {
                    // Each corner is replaced in the image's own corner array, so the image object
                    // itself is changed.
                    imageVisualObject.getImage().getImageCorners()[c] = PageUtils.toDisplayPoint(imageVisualObject.getImage().getImageCorners()[c], page);
                }
            } else if (visualObject.getType() == PDFVisualObjectType.FORM_XOBJECT) {
                PDFFormXObjectVisualObject formXObjectVisualObject = (PDFFormXObjectVisualObject) visualObject;
                for (var c = 0; c < formXObjectVisualObject.getFormXObjectCorners().length; c++) {
                    formXObjectVisualObject.getFormXObjectCorners()[c] = PageUtils.toDisplayPoint(formXObjectVisualObject.getFormXObjectCorners()[c], page);
                }
                // Nested visual objects of a form are converted with the same rules, at any depth.
                transformVisualObjectCorners(formXObjectVisualObject.getVisualObjects());
            } else if (visualObject.getType() == PDFVisualObjectType.TEXT) {
                PDFTextVisualObject textVisualObject = (PDFTextVisualObject) visualObject;
                PDFTextRun textRun = textVisualObject.getTextRun();
                // Only glyph corners are converted here; the run's own corners are then derived
                // from them rather than converted separately.
                for (var zTr = 0; zTr < textRun.getGlyphs().size(); zTr++) {
                    PDFTextGlyph textGlyph = textRun.getGlyphs().get(zTr);
                    for (var zTg = 0; zTg < textGlyph.getGlyphCorners().length; zTg++) {
                        textGlyph.getGlyphCorners()[zTg] = PageUtils.toDisplayPoint(textGlyph.getGlyphCorners()[zTg], page);
                    }
                }
                // Corners 0 and 3 come from the first glyph and corners 1 and 2 from the last one,
                // so the run's quadrilateral spans from the start of its first glyph to the end of
                // its last. A run with no glyphs keeps its corners as the parser left them.
                if (!textRun.getGlyphs().isEmpty()) {
                    textRun.getCorners()[0] = textRun.getGlyphs().get(0).getGlyphCorners()[0];
                    textRun.getCorners()[1] = textRun.getGlyphs().get(textRun.getGlyphs().size() - 1).getGlyphCorners()[1];
                    textRun.getCorners()[2] = textRun.getGlyphs().get(textRun.getGlyphs().size() - 1).getGlyphCorners()[2];
                    textRun.getCorners()[3] = textRun.getGlyphs().get(0).getGlyphCorners()[3];
                }
            } else if (visualObject.getType() == PDFVisualObjectType.PATH) {
                PDFPathVisualObject pathVisualObject = (PDFPathVisualObject) visualObject;
                for (var pI = 0; pI < pathVisualObject.getPathItems().size(); pI++) {
                    // Path items with a null point array are skipped for conversion.
                    if (pathVisualObject.getPathItems().get(pI).getPoints() != null) {
                        for (var pp = 0; pp < pathVisualObject.getPathItems().get(pI).getPoints().length; pp++) {
                            pathVisualObject.getPathItems().get(pI).getPoints()[pp] = PageUtils.toDisplayPoint(pathVisualObject.getPathItems().get(pI).getPoints()[pp], page);
                        }
                    }
                    // Display conversion can flip axes, so the two stored rectangle corners may no
                    // longer be ordered. For example, converted points (10,50) and (40,20) become
                    // a=(10,20) and b=(40,50). A RECTANGLE item is read here as having at least
                    // two points.
                    if (pathVisualObject.getPathItems().get(pI).getType() == PDFPathItemType.RECTANGLE) {
                        PDFPoint a = new PDFPoint(Math.min(pathVisualObject.getPathItems().get(pI).getPoints()[0].getX(), pathVisualObject.getPathItems().get(pI).getPoints()[1].getX()),
                                Math.min(pathVisualObject.getPathItems().get(pI).getPoints()[0].getY(), pathVisualObject.getPathItems().get(pI).getPoints()[1].getY()));
                        PDFPoint b = new PDFPoint(Math.max(pathVisualObject.getPathItems().get(pI).getPoints()[0].getX(), pathVisualObject.getPathItems().get(pI).getPoints()[1].getX()),
                                Math.max(pathVisualObject.getPathItems().get(pI).getPoints()[0].getY(), pathVisualObject.getPathItems().get(pI).getPoints()[1].getY()));
                        pathVisualObject.getPathItems().get(pI).getPoints()[0] = a;
                        pathVisualObject.getPathItems().get(pI).getPoints()[1] = b;
                    }
                }
            }
        }
    }

    /// <summary>
    /// Extracts the collection of image objects contained in the page.
    /// </summary>
    /// <param name="drillIntoNestedFormXObjects">
    /// If true, the image objects nested in a form XObject are extracted and added to the collection of
    /// image objects.
    /// </param>
    /// <returns>Images contained in the page.</returns>
    public PDFVisualImageCollection extractImages(boolean drillIntoNestedFormXObjects) {
        // The buffer is allocated once at 1024*1024 = 1,048,576 bytes only if no earlier call set
        // one; otherwise the buffer from the last context-taking call is reused.
        if (buffer == null) {
            buffer = new byte[1024 * 1024];
        }
        var result = new PDFVisualImageCollection(new ArrayList<>());
        var container = page.getContentStreamContainer();
        var contents = PageUtils.getContentsArray(container);
        if (contents != null) {
            var imageParser = new ImageContentParser(page, buffer);
            imageParser.setDrillIntoNestedFormXObjects(drillIntoNestedFormXObjects);
            // The parser is given the page dictionary as its starting context.
            imageParser.setContext(page.getContentStreamContainer());
            // One visited set is shared by every parseContent call below, and each content stream
            // is parsed separately rather than concatenated as in the visual-object and text
            // paths.
            var visitedContexts = new HashSet<PDFCosDictionary>();
            for (var j = 0; j < contents.length(); j++) {
                var content = contents.getAsCosStream(j, null);
                if (content != null) {
                    var queryStream = content.getDecodedStream();
                    imageParser.parseContent(queryStream, false, false, visitedContexts);
                }
            }
            // Called once after the last stream, before the collected images are read.
            imageParser.handleEndParsing();
            for (var z = 0; z < imageParser.getImages().size(); z++) {
                PDFVisualImage image = imageParser.getImages().get(z);
                // Image corners are converted in place to display coordinates, as in
                // transformVisualObjectCorners.
                for (var num = 0; num < image.getImageCorners().length; num++) {
                    image.getImageCorners()[num] = PageUtils.toDisplayPoint(image.getImageCorners()[num], page);
                }
            }
            result = new PDFVisualImageCollection(imageParser.getImages());
        }
        return result;
    }

    /// <summary>
    /// Extracts the specified optional content group of the current page.
    /// </summary>
    /// <param name="groupTag">
    /// Identifies the optional content group to be extracted.
    /// </param>
    /// <returns>Snapshot of the page with only the specified optional content group on display.</returns>
    public PDFPageOptionalContent extractOptionalContentGroup(String groupTag) {
        // The same lazy one-mebibyte allocation as in extractImages, reusing any buffer already
        // set.
        if (buffer == null) {
            buffer = new byte[1024 * 1024];
        }
        // Stays null when the page has no content array or when the filter writes no output, so
        // callers receive null rather than an empty snapshot.
        PDFPageOptionalContent result = null;
        var container = page.getContentStreamContainer();
        var contents = PageUtils.getContentsArray(container);
        if (contents != null) {
            var optionalContentFilter = new OptionalContentFilter(page, buffer);
            optionalContentFilter.setGroupName(groupTag);
            optionalContentFilter.setContext(page.getContentStreamContainer());
            var visitedContexts = new HashSet<PDFCosDictionary>();

            // Each stream is filtered separately with a shared visited set, mirroring
            // extractImages.
            for (var j = 0; j < contents.length(); j++) {
                var content = contents.getAsCosStream(j, null);
                if (content != null) {
                    var queryStream = content.getDecodedStream();
                    optionalContentFilter.parseContent(queryStream, false, false, visitedContexts);
                }
            }
            // The filter is finished before its output stream length is checked.
            optionalContentFilter.handleEndParsing();
            if (optionalContentFilter.getOutputStream().getLength() > 0) {
                // Rewinding is needed before compressing, because parsing left the position at the
                // end of the output.
                optionalContentFilter.getOutputStream().setPosition(0);

                // The filtered operators are flate-compressed, and the Filter entry names
                // FlateDecode so that a reader of this stream decodes it the same way.
                var stream = new PDFCosStream();
                stream.setInternalStream(
                        PDFFilter.flateEncode(optionalContentFilter.getOutputStream())
                );
                stream.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);

                // A page-like dictionary is assembled whose Contents is the filtered stream and
                // whose Resources are those gathered by the filter.
                var dict = new PDFCosDictionary();
                dict.put(PDFCosNames.Contents, stream);
                dict.put(PDFCosNames.Resources, optionalContentFilter.getResources());
                // MediaBox, CropBox and Rotate are copied from the page dictionary (or the page
                // tree node it inherits them from) so that the snapshot keeps the page geometry.
                dict.put(PDFCosNames.MediaBox, PageUtils.getInheritedEntry(page.getContentStreamContainer(), PDFCosNames.MediaBox));
                dict.put(PDFCosNames.CropBox, PageUtils.getInheritedEntry(page.getContentStreamContainer(), PDFCosNames.CropBox));
                dict.put(PDFCosNames.Rotate, PageUtils.getInheritedEntry(page.getContentStreamContainer(), PDFCosNames.Rotate));

                // The snapshot wraps the assembled dictionary.
                result = new PDFPageOptionalContent(dict);
            }
        }
        return result;
    }

    /// <summary>
    /// Extracts the collection of text runs in the page.
    /// </summary>
    /// <returns>Collection of text runs in the page.</returns>
    public PDFTextRunCollection extractTextRuns() {
        // A fresh context means default options, so whether runs carry geometry depends on their
        // default for extended information.
        return extractTextRuns(new PDFContentExtractionContext());
    }

    /// <summary>
    /// Extracts the collection of text runs in the page.
    /// </summary>
    /// <returns>Collection of text runs in the page.</returns>
    public PDFTextRunCollection extractTextRuns(PDFContentExtractionContext context) throws IllegalArgumentException {
        // The null check comes before the buffer field is replaced.
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        buffer = context.getBuffer();
        PDFTextRunCollection result;
        TextExtractor parser = null;

        // With extended information, ExtendedTextContentParser produces runs with glyphs and
        // corners. Without it, plain strings are wrapped in runs whose corners and typographic
        // corners are null, so no geometry can be read from them.
        if (context.getTextExtractionOptions().getEnableExtendedInformation()) {
            parser = new ExtendedTextContentParser(cmapFactory, buffer);
            result = extractTextRunsWithParser(parser, context);
        } else {
            var textStrings = extractTextStrings(context);
            var runs = new ArrayList<PDFTextRun>();
            for (String text : textStrings) {
                var textRun = new PDFTextRun(null);
                textRun.setCorners(null);
                textRun.setTypographicCorners(null);
                textRun.setText(text);
                runs.add(textRun);
            }
            result = new PDFTextRunCollection(runs);
        }
        return result;

    }

    /**
     * Shared by extractTextRuns, extractText and extractTextLines with different parser types. It
     * optionally converts the display-space extraction bounds into PDF space for the parser,
     * parses all streams concatenated once, drops glyphless runs when bounds are set, and converts
     * every glyph corner to display space using the crop box and rotation.
     */
    private PDFTextRunCollection extractTextRunsWithParser(TextExtractor parser, PDFContentExtractionContext context) {
        var result = new PDFTextRunCollection(new ArrayList<>());
        var container = page.getContentStreamContainer();
        var contents = PageUtils.getContentsArray(container);
        if (contents != null) {

            // The bounds are supplied in display coordinates but the parser works in PDF space, so
            // they are converted and stored as standard bounds before parsing.
            if (context.zInternalMethod18().getTextExtractionOptions() != null && context.zInternalMethod18().getTextExtractionOptions().getDisplayExtractionBounds() != null) {
                context.zInternalMethod18().getTextExtractionOptions().setStandardExtractionBounds(PageUtils.toPdfRectangle(context.zInternalMethod18().getTextExtractionOptions().getDisplayExtractionBounds(), page));
            }
            parser.setContentStreamContainer(this.page);
            context.zInternalMethod18().setPageDictionary(page.getContentStreamContainer());
            parser.setContext(context.zInternalMethod18());
            // The streams are concatenated with newline separators as in extractVisualObjects; a
            // null decoded stream is skipped.
            var contentStream = new PDFBlockStream();
            for (var j = 0; j < contents.length(); j++) {
                var content = contents.getAsCosStream(j, null);
                if (content != null) {
                    var queryStream = content.getDecodedStream();
                    if (queryStream != null) {
                        queryStream.writeTo(contentStream);
                        contentStream.writeByte((byte) '\n');
                    }
                }
            }
            contentStream.setPosition(0);
            // The stream was rewound on the previous line; parsing reads it once with a fresh
            // visited set.
            parser.parseContent(contentStream, true, true, new HashSet<>());

            if (context.zInternalMethod18().getTextExtractionOptions() != null && context.zInternalMethod18().getTextExtractionOptions().getDisplayExtractionBounds() != null) {
                // Only when bounds are in effect, runs left without glyphs are removed. Iterating
                // from the end keeps the indexes still to be visited valid; removing index 3 of 5
                // does not shift index 2.
                for (var listIdx = parser.getRuns().size() - 1; listIdx >= 0; listIdx--)
                    if (parser.getRuns().get(listIdx).getGlyphs().isEmpty()) {
                        parser.getRuns().remove(listIdx);
                    }
            }

            result = new PDFTextRunCollection(parser.getRuns());
            // Falls back to the media box when the page has no crop box.
            var cropBox = this.page.getCropBox();
            if (cropBox == null) {
                cropBox = this.page.getMediaBox();
            }
            var rotation = this.page.getRotation();
            // xh and yh hold the lower-left corner and xv and yv the upper-right corner of the
            // chosen box; together with the page rotation they drive the in-place conversion.
            var xh = cropBox.getLLX();
            var yh = cropBox.getLLY();
            var xv = cropBox.getURX();
            var yv = cropBox.getURY();
            for (var i = 0; i < result.size(); i++) {
                var run = result.get(i);
                for (var j = 0; j < run.getGlyphs().size(); j++) {
                    var glyph = run.getGlyphs().get(j);
                    // The typographic corners are indexed with the same cI, so both arrays are
                    // expected to have the same length.
                    for (var cI = 0; cI < glyph.getGlyphCorners().length; cI++) {
                        PageUtils.convertPointToDisplayInPlace(glyph.getGlyphCorners()[cI], xh, yh, xv, yv, rotation);
                        PageUtils.convertPointToDisplayInPlace(glyph.getTypographicGlyphCorners()[cI], xh, yh, xv, yv, rotation);
                    }
                }
                // zInternalMethod17 is called on each run only after all of its glyph corners have
                // been converted.
                run.zInternalMethod17();
            }
        }
        return result;
    }

    /// <summary>
    /// Extracts strings from the page.
    /// </summary>
    /// <returns>Strings collection.</returns>
    private ArrayList<String> extractTextStrings(PDFContentExtractionContext context) {
        // Runs a plain TextExtractor over the concatenated streams and copies its text list. This
        // is the path taken when extended information is off, and it yields strings without
        // coordinates.
        var resultRuns = new ArrayList<String>();

        var container = page.getContentStreamContainer();
        var contents = PageUtils.getContentsArray(container);
        if (contents != null) {
            var parser = new TextExtractor(cmapFactory, buffer);
            parser.setContentStreamContainer(this.page);
            context.zInternalMethod18().setPageDictionary(page.getContentStreamContainer());
            parser.setContext(context.zInternalMethod18());
            var contentStream = new PDFBlockStream();
            for (var j = 0; j < contents.length(); j++) {
                var content = contents.getAsCosStream(j, null);
                if (content != null) {
                    var queryStream = content.getDecodedStream();
                    queryStream.writeTo(contentStream);
                    contentStream.writeByte((byte) '\n');
                }
            }
            contentStream.setPosition(0);
            // Parsed once from the rewound concatenated stream with a fresh visited set.
            parser.parseContent(contentStream, true, true, new HashSet<>());
            resultRuns.addAll(parser.getTexts());
        }
        return resultRuns;
    }

    /// <summary>
    /// Extracts the text in the page.
    /// </summary>
    /// <returns>Text in the page.</returns>
    public String extractText() {
        // Uses a fresh context, so the default option decides which branch below runs.
        return extractText(new PDFContentExtractionContext());
    }

    /// <summary>
    /// Extracts the text in the page.
    /// </summary>
    /// <returns>Text in the page.</returns>
    public String extractText(PDFContentExtractionContext context) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        buffer = context.getBuffer();
        TextExtractor parser = null;
        var resultBuilder = new StringBuilder();
        // Unlike extractTextLines and searchText, this method does not force extended information;
        // the caller's option selects the branch. The extended branch passes a plain TextExtractor
        // to the shared helper.
        if (context.getTextExtractionOptions().getEnableExtendedInformation()) {
            parser = new TextExtractor(cmapFactory, buffer);

            var result = extractTextRunsWithParser(parser, context);
            for (var ii = 0; ii < result.size(); ii++) {
                var run = result.get(ii);
                if (ii > 0) {
                    var previousRun = result.get(ii - 1);
                    // Both the corner 0 and the corner 3 Y differences must exceed the threshold,
                    // which uses the current run's font size. For example, with a transformed font
                    // size of 10 the threshold is 3, and a previous run at Y 700 and a current one
                    // at Y 714 on both corners differ by 14, so CRLF is appended.
                    if (Math.abs(previousRun.getCorners()[0].getY() - run.getCorners()[0].getY()) > run.getTransformedFontSize() * lineBreakRatio
                            && Math.abs(previousRun.getCorners()[3].getY() - run.getCorners()[3].getY()) > run.getTransformedFontSize() * lineBreakRatio) {
                        resultBuilder.append("\r\n");
                    } else if (Math.abs(run.getCorners()[0].getX() - previousRun.getCorners()[2].getX()) > run.zInternalMethod17b() && (run.getText().isEmpty() || run.getText().charAt(0) != ' ')) {
                        resultBuilder.append(" ");
                    }
                }
                resultBuilder.append(run.getText());
            }
        } else {
            var textStrings = extractTextStrings(context);
            // In the plain branch every string, including the last one, is followed by CRLF.
            for (var textRun : textStrings) {
                resultBuilder.append(textRun).append("\r\n");
            }
        }
        return resultBuilder.toString();

    }

    /// <summary>
    /// Extracts the collection of text lines of the page with extended information.
    /// </summary>
    public PDFTextLineCollection extractTextLines() {
        // Uses a fresh context whose extended-information flag is forced on below.
        return extractTextLines(new PDFContentExtractionContext());
    }

    /// <summary>
    /// Extracts the collection of text lines of the page with extended information.
    /// </summary>
    public PDFTextLineCollection extractTextLines(PDFContentExtractionContext context) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        buffer = context.getBuffer();
        var oldEnableExtendedInformation = context.getTextExtractionOptions().getEnableExtendedInformation();
        // Lines need run corners, so extended information is forced on here and the previous value
        // is put back just before returning.
        context.getTextExtractionOptions().setEnableExtendedInformation(true);

        ArrayList<PDFTextLine> resultLines;
        var resultRuns = new ArrayList<PDFTextRun>();
        PDFTextRunCollection result;
        resultLines = new ArrayList<>();

        var parser = new TextExtractor(cmapFactory, buffer);
        result = extractTextRunsWithParser(parser, context);
        // Runs are grouped in order: each time the line-break test from extractText succeeds, the
        // runs gathered so far become one line and a new group starts with the current run.
        for (var ii = 0; ii < result.size(); ii++) {
            var run = result.get(ii);
            if (ii > 0) {
                var previousRun = result.get(ii - 1);
                if (Math.abs(previousRun.getCorners()[0].getY() - run.getCorners()[0].getY()) > run.getTransformedFontSize() * lineBreakRatio
                        && Math.abs(previousRun.getCorners()[3].getY() - run.getCorners()[3].getY()) > run.getTransformedFontSize() * lineBreakRatio) {
                    var line = new PDFTextLine();
                    line.setTextRuns(new PDFTextRunCollection(resultRuns));
                    // zInternalMethod15 is called only after the line's runs have been assigned.
                    line.zInternalMethod15();
                    resultLines.add(line);
                    resultRuns = new ArrayList<>();
                }
            }
            resultRuns.add(run);
        }
        // The last group is flushed after the loop; a page with no runs yields an empty
        // collection.
        if (!resultRuns.isEmpty()) {
            var line = new PDFTextLine();
            line.setTextRuns(new PDFTextRunCollection(resultRuns));
            line.zInternalMethod15();
            resultLines.add(line);
        }
        context.getTextExtractionOptions().setEnableExtendedInformation(oldEnableExtendedInformation);
        return new PDFTextLineCollection(resultLines);
    }

    /// <summary>
    /// Extracts the collection of words in the page.
    /// </summary>
    public PDFTextWordCollection extractWords() {
        // Uses a fresh context, so no extraction bounds filter the words.
        return extractWords(new PDFContentExtractionContext());
    }

    /// <summary>
    /// Extracts the collection of words in the page.
    /// </summary>
    public PDFTextWordCollection extractWords(PDFContentExtractionContext context) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        buffer = context.getBuffer();
        var oldEnableExtendedInformation = context.getTextExtractionOptions().getEnableExtendedInformation();
        // Word corners come from the runs, so extended information is forced on; it is restored
        // just before returning.
        context.getTextExtractionOptions().setEnableExtendedInformation(true);
        var oldExtractionBounds = context.getTextExtractionOptions().getDisplayExtractionBounds();

        // Bounds are cleared for the search so the helper neither converts them nor drops runs,
        // and the whole page is searched. The original bounds are restored right after and applied
        // below to the finished words instead.
        context.getTextExtractionOptions().setDisplayExtractionBounds(null);
        // option 16: regular expression search
        var searchResults = searchText("(\\b[^\\s]+\\b)", 16, context);
        // A word is any non-whitespace sequence trimmed to word boundaries by the pattern above.
        // For example, "(hello)," yields "hello", because the greedy match backtracks to the
        // boundary after "o".
        context.getTextExtractionOptions().setDisplayExtractionBounds(oldExtractionBounds);
        // Each search hit becomes one word carrying the hit's text and runs.
        var result = new ArrayList<PDFTextWord>();
        for (var i = 0; i < searchResults.size(); i++) {
            var searchResult = searchResults.get(i);
            var word = new PDFTextWord(searchResult.getText());
            word.setTextRuns(searchResult.getTextRuns());
            result.add(word);
        }
        // With bounds set, words are filtered from the end so removal does not skip entries.
        if (context.getTextExtractionOptions() != null && context.getTextExtractionOptions().getDisplayExtractionBounds() != null) {
            var cropBox = context.getTextExtractionOptions().getDisplayExtractionBounds();
            var count = 0;
            for (var c = result.size() - 1; c >= 0; c--) {
                count = 0;
                // With partial matches allowed, the first corner found inside the bounds stops the
                // count at 1. Otherwise every corner is counted.
                for (var co = 0; co < result.get(c).getWordCorners().length; co++) {
                    if (cropBox.isPointInRectangle(result.get(c).getWordCorners()[co])) {
                        count++;
                        if (context.getTextExtractionOptions().getIncludePartialMatches()) break;
                    }
                }
                // A word is kept if any corner is inside and partial matches are allowed, or if
                // exactly four corners are inside; all other words are removed.
                if (count > 0 && context.getTextExtractionOptions().getIncludePartialMatches() || count == 4) continue;
                result.remove(c);
            }
        }
        context.getTextExtractionOptions().setEnableExtendedInformation(oldEnableExtendedInformation);
        return new PDFTextWordCollection(result);
    }

    /// <summary>
    /// Extracts the content stream operators of the page.
    /// </summary>
    /// <returns>Content stream operators collection.</returns>
    public PDFContentStreamOperatorCollection extractContentStreamOperators() {

        // Unlike the other extractors, this one does not parse streams itself: a page transformer
        // runs an inspector transform over the page, and the operators collected by the inspector
        // are returned. The buffer field is not used.
        var inspector = new PDFPageInspectorTransform();
        var transformer = new PDFPageTransformer(page);

        transformer.applyTransform(inspector);
        return inspector.getOperators();

    }

    /// <summary>
    /// Searches for the given pattern into the current page.
    /// </summary>
    /// <param name="pattern">The text to search.</param>
    /// <returns>Search results collection.</returns>
    public PDFTextSearchResultCollection searchText(String pattern) {
        // default search options
        return searchText(pattern, 4);
    }

    /// <summary>
    /// Searches for the given pattern into the current page.
    /// </summary>
    /// <param name="pattern">The text to search.</param>
    /// <param name="options">The options for the text search operation.</param>
    /// <returns>Search results collection.</returns>
    public PDFTextSearchResultCollection searchText(String pattern, int options) {
        // A fresh context means default extraction options and prefix and suffix lengths.
        return searchText(pattern, options, new PDFContentExtractionContext());
    }

    /// <summary>
    /// Searches for the given pattern into the current page.
    /// </summary>
    /// <param name="pattern">The text to search.</param>
    /// <param name="options">The options for the text search operation.</param>
    /// <returns>Search results collection.</returns>
    public PDFTextSearchResultCollection searchText(String pattern, int options, PDFContentExtractionContext context) throws IllegalArgumentException {
        // The context is validated first and the buffer is replaced before the pattern is checked,
        // so a rejected pattern still changes the buffer field.
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        buffer = context.getBuffer();
        if (pattern == null || pattern.isEmpty()) {
            throw new IllegalArgumentException("text cannot be null or empty");
        }
        // runs collects search results, while lines accumulates the joined page text that offsets
        // refer to.
        var runs = new ArrayList<PDFTextSearchResult>();
        var lines = new StringBuilder();
        var oldEnableExtendedInformation = context.getTextExtractionOptions().getEnableExtendedInformation();
        // Corner data is required to detect line breaks and locate glyphs, so runs are extracted
        // with extended information forced on and the flag is restored right after.
        context.getTextExtractionOptions().setEnableExtendedInformation(true);
        var lineHeight = extractTextRuns(context);
        context.getTextExtractionOptions().setEnableExtendedInformation(oldEnableExtendedInformation);
        // indexText[i] stores the offset in the joined text where run i starts. The extra last
        // slot gets a large sentinel so the offset lookup loop below always stops.
        var indexText = new int[lineHeight.size() + 1];
        var index = 0;
        for (index = 0; index < lineHeight.size(); index++) {
            var run = lineHeight.get(index);
            if (index > 0) {
                var previousRun = lineHeight.get(index - 1);
                if (Math.abs(previousRun.getCorners()[0].getY() - run.getCorners()[0].getY()) > run.getTransformedFontSize() * lineBreakRatio
                        && Math.abs(previousRun.getCorners()[3].getY() - run.getCorners()[3].getY()) > run.getTransformedFontSize() * lineBreakRatio) {
                    // a line break becomes a space unless option 0x20 is set
                    if ((options & 0x20) == 0) lines.append(" ");
                } else if (Math.abs(run.getCorners()[0].getX() - previousRun.getCorners()[2].getX()) > run.zInternalMethod17b() && (run.getText().isEmpty() || run.getText().charAt(0) != ' ')) {
                    // Same-line runs are separated by a space over a wide gap, as in extractText.
                    // Under option 0x20, runs on different lines are joined with no separator.
                    lines.append(" ");
                }
            }
            indexText[index] = lines.length();
            lines.append(run.getText());
        }
        // For example, runs "Hello" and "World" separated by a gap give the text "Hello World" and
        // indexText [0, 6, 999999999].
        indexText[index] = 999999999;

        var text = lines.toString();
        var matches = new ArrayList<String>();
        var matchIndexes = new ArrayList<Integer>();
        // Fills matches with the matched text and matchIndexes with each match's start offset in
        // the joined text.
        findMatches(text, pattern, options, matches, matchIndexes);

        var index1 = 0;
        for (var i = 0; i < matches.size(); i++) {
            var match = matchIndexes.get(i);
            var textMatch = matches.get(i);
            var textLow = textMatch.toLowerCase(Locale.ROOT);
            index = 0;
            // Finds the run holding the match start: index advances past every run whose start
            // offset is at or below the match. With [0, 6, 999999999] and a match at 6, index ends
            // at 2, so index1 is 1 and the offset within that run is 0.
            while (match >= indexText[index]) {
                index++;
            }
            index1 = index - 1;
            match -= indexText[index1];
            var startingLetterPosition = 0;
            // When glyph count and text length differ, glyphs are walked and their texts
            // accumulated until the accumulated length reaches the offset. For example, glyphs
            // "fi", "n", "d" with offset 2 stop at glyph 1. Otherwise the character offset is used
            // directly as the glyph index.
            if (lineHeight.get(index1).getGlyphs().size() != lineHeight.get(index1).getText().length() && match > 0) {
                var temp = new StringBuilder();
                var glyphs = lineHeight.get(index1).getGlyphs();
                for (startingLetterPosition = 0; startingLetterPosition < glyphs.size(); startingLetterPosition++) {
                    if (match <= temp.length()) break;
                    temp.append(glyphs.get(startingLetterPosition).getText());
                }
            } else {
                startingLetterPosition = match;
            }
            var startIndex1 = startingLetterPosition;

            PDFTextRunCollection prefix = null;
            String prefixText = null;
            // The prefix is collected only for a positive prefix length, counting back from the
            // match's first glyph.
            if (context.getTextSearchResultPrefixLength() > 0) {
                prefix = collectPrefixRuns(lineHeight, index1, startIndex1, context.getTextSearchResultPrefixLength());
                if (prefix != null) {
                    var temp = new StringBuilder();
                    for (var zPre = 0; zPre < prefix.size(); zPre++) {
                        temp.append(prefix.get(zPre).getText());
                    }
                    prefixText = temp.toString();
                }
            }

            var position = 0;
            var parziale = new ArrayList<PDFTextRun>();
            // Consumes one glyph per step. The glyph's lowercased text, accent-stripped under
            // option 2, is located in the lowercased match from position. If not found, it is
            // shortened from the end until found or one character long. position then moves past
            // it, and the loop ends once position reaches the match length.
            while (position < textMatch.length() && startingLetterPosition < lineHeight.get(index1).getGlyphs().size()) {
                var subterm = lineHeight.get(index1).getGlyphs().get(startingLetterPosition).getText().toLowerCase(Locale.ROOT);
                // option 2: ignore accents
                if ((options & 2) == 2)
                    subterm = Normalizer
                            .normalize(subterm, Normalizer.Form.NFD)
                            .replaceAll("\\p{M}", "");
                var f = textLow.indexOf(subterm, position);
                while (f == -1 && subterm.length() > 1) {
                    subterm = subterm.substring(0, subterm.length() - 1);
                    f = textLow.indexOf(subterm, position);
                }
                position = f + subterm.length();
                startingLetterPosition++;
                // When a match runs past the end of a run, the glyphs covered in that run are
                // passed to zInternalMethod16 (start index and count), and matching continues at
                // glyph 0 of the next run.
                if (startingLetterPosition >= lineHeight.get(index1).getGlyphs().size()) {
                    parziale.add(lineHeight.get(index1).zInternalMethod16(startIndex1, startingLetterPosition - startIndex1));
                    startIndex1 = 0;
                    index1++;
                    startingLetterPosition = 0;
                }
            }
            // The glyphs covered in the final run are added only if at least one was consumed
            // since the last run change.
            if (startIndex1 != startingLetterPosition)
                parziale.add(lineHeight.get(index1).zInternalMethod16(startIndex1, startingLetterPosition - startIndex1));
            // If no glyph was covered at all, the whole run at index1 stands for the match.
            if (parziale.isEmpty()) {
                parziale.add(lineHeight.get(index1));
            }

            PDFTextRunCollection suffixes = null;
            String suffixText = null;
            if (context.getTextSearchResultSuffixLength() > 0) {
                // The suffix starts at the glyph just after the last one consumed by the match.
                suffixes = collectSuffixRuns(lineHeight, index1, startingLetterPosition, context.getTextSearchResultSuffixLength());
                if (suffixes != null) {
                    var temp = new StringBuilder();
                    for (var zSuff = 0; zSuff < suffixes.size(); zSuff++) {
                        temp.append(suffixes.get(zSuff).getText());
                    }
                    suffixText = temp.toString();
                }
            }

            // Each result holds the match text, the optional prefix and suffix texts, and their
            // run collections.
            var tr = new PDFTextSearchResult(textMatch, prefixText, suffixText);
            tr.setTextRuns(new PDFTextRunCollection(parziale));
            tr.setPrefixTextRuns(prefix);
            tr.setSuffixfixTextRuns(suffixes);
            runs.add(tr);
        }
        return new PDFTextSearchResultCollection(runs);
    }

    /**
     * Two modes. Under option 16 the pattern is a Java regular expression, options 1, 2 and 8 are
     * ignored, and each match's actual text and start offset are recorded. Otherwise the pattern
     * is searched literally, after optional lowercasing and accent stripping of both strings, and
     * the transformed pattern is recorded for each hit.
     */
    private void findMatches(String text, String regExp, int options, ArrayList<String> matches, ArrayList<Integer> matchIndexes) {
        // option 16: regular expression search
        if ((options & 16) == 16) {
            var pattern = Pattern.compile(regExp);
            var matcher = pattern.matcher(text);
            // The regular expression is compiled on every call, and hits are recorded in find
            // order.
            while (matcher.find()) {
                matches.add(matcher.group());
                matchIndexes.add(matcher.start());
            }
        } else {
            // option 1: case sensitive search
            if ((options & 1) == 0) {
                text = text.toLowerCase();
                regExp = regExp.toLowerCase();
            }
            // option 2: ignore accents
            if ((options & 2) == 2) {
                text = Normalizer
                        .normalize(text, Normalizer.Form.NFD)
                        .replaceAll("\\p{M}", "");
                regExp = Normalizer
                        .normalize(regExp, Normalizer.Form.NFD)
                        .replaceAll("\\p{M}", "");
            }
            // The next search starts after the end of each occurrence, so overlapping occurrences
            // are not reported; for example, "aa" in "aaa" is found only at 0.
            var index = text.indexOf(regExp);
            while (index != -1) {
                var addResult = true;
                // option 8: whole words only
                if ((options & 8) == 8) {
                    // For whole-word matching, the characters just before and just after the hit
                    // must not be letters or digits; the string's start and end count as
                    // boundaries.
                    if (index > 0) {
                        addResult = addResult && !Character.isLetterOrDigit(text.charAt(index - 1));
                    }
                    if (index + regExp.length() < text.length()) {
                        addResult = addResult && !Character.isLetterOrDigit(text.charAt(index + regExp.length()));
                    }
                }
                if (addResult) {
                    matches.add(regExp);
                    matchIndexes.add(index);
                }
                index = text.indexOf(regExp, index + regExp.length());
            }
        }
    }

    /**
     * Collects up to textSearchResultPrefixLength glyphs immediately before the match, counted in
     * glyphs, not characters. It returns null when the match starts at glyph 0 of the first run.
     * Pieces are inserted at the front so the collection stays in reading order.
     */
    private PDFTextRunCollection collectPrefixRuns(PDFTextRunCollection textRunCollection, int txtRunIdx, int glyphIdx, int textSearchResultPrefixLength) {
        PDFTextRunCollection prefix = null;
        if (txtRunIdx > 0 || glyphIdx > 0) {
            var prefixRuns = new ArrayList<PDFTextRun>();
            PDFTextRun prefixRun;
            var prefixLength = textSearchResultPrefixLength;
            while (prefixLength > 0 && txtRunIdx >= 0) {
                prefixRun = textRunCollection.get(txtRunIdx);
                // In the match's own run at most glyphIdx glyphs are available, and each earlier
                // run contributes from its end. For example, length 5 at run 2, glyph 3 takes
                // glyphs 0 to 2 of run 2, then glyphs 8 and 9 of a 10-glyph run 1.
                var l = Math.min(prefixLength, glyphIdx);
                prefixRuns.add(0, prefixRun.zInternalMethod16(glyphIdx - l, l));
                prefixLength -= l;
                txtRunIdx--;
                if (txtRunIdx >= 0) {
                    glyphIdx = textRunCollection.get(txtRunIdx).getGlyphs().size();
                }
            }
            prefix = new PDFTextRunCollection(prefixRuns);
        }
        return prefix;
    }

    /**
     * Collects up to textSearchResultSuffixLength glyphs following endOffset, moving forward run
     * by run and starting each later run at glyph 0. It returns null when no run remains after the
     * match.
     */
    private PDFTextRunCollection collectSuffixRuns(PDFTextRunCollection textRunCollection, int txtRunIdx, int endOffset, int textSearchResultSuffixLength) {
        PDFTextRunCollection suffix = null;
        var suffixRuns = new ArrayList<PDFTextRun>();
        // An end offset at or past the run's glyph count means the match consumed the whole run,
        // so collection starts at the next run.
        if (txtRunIdx < textRunCollection.size() && endOffset >= textRunCollection.get(txtRunIdx).getGlyphs().size()) {
            txtRunIdx++;
            endOffset = 0;
        }
        if (txtRunIdx < textRunCollection.size()) {
            PDFTextRun suffixRun;
            var suffixLength = textSearchResultSuffixLength;
            while (suffixLength > 0 && txtRunIdx < textRunCollection.size()) {
                suffixRun = textRunCollection.get(txtRunIdx);
                // Each run contributes at most its glyphs from endOffset onward. For example,
                // length 4 with endOffset 4 in a 6-glyph run takes 2 glyphs there and 2 from the
                // next run.
                var l = Math.min(suffixLength, textRunCollection.get(txtRunIdx).getGlyphs().size() - endOffset);
                suffixRuns.add(suffixRun.zInternalMethod16(endOffset, l));
                suffixLength -= l;
                txtRunIdx++;
                endOffset = 0;
            }
            suffix = new PDFTextRunCollection(suffixRuns);
        }
        return suffix;
    }


}
