/*
 * Renders one PDF page onto a GraphicsDevice. It builds a PDF-to-device matrix and joins the
 * page's content streams into one stream, which a ContentStreamRenderer parses; it then parses a
 * stamp stream and paints the visible annotations through their appearance streams. While parsing,
 * ContentStreamRenderer instances call back into the package-private methods here (fills, strokes,
 * clips, forms, patterns, text and soft masks). These check the text, image and graphics switches
 * and forward to the device. Nested parsers are created for forms, patterns and Type 3 glyphs, and
 * they share the scratch buffer, cache, error list and settings held in fields. render must run
 * first, because it sets the device and the page matrix the callbacks use; stop2 may be called
 * from another thread to halt the parsers currently registered.
 */
package com.evnotor.pdf4java.render.contentstream;

import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.annotations.PDFAnnotation;
import com.evnotor.pdf4java.annotations.PDFAnnotationAppearance;
import com.evnotor.pdf4java.annotations.PDFAnnotationType;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.encodings.PDFCmapFactory;
import com.evnotor.pdf4java.core.exceptions.PDFInvalidDataException;
import com.evnotor.pdf4java.core.exceptions.PDFInvalidPageContentException;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.core.io.internal.PDFStream;
import com.evnotor.pdf4java.forms.PDFCheckWidget;
import com.evnotor.pdf4java.forms.PDFFieldWidget;
import com.evnotor.pdf4java.forms.PDFFieldWidgetVisibility;
import com.evnotor.pdf4java.graphics.PDFBlendMode;
import com.evnotor.pdf4java.graphics.PDFDisplayRectangle;
import com.evnotor.pdf4java.graphics.PDFFillMode;
import com.evnotor.pdf4java.graphics.PDFFormXObject;
import com.evnotor.pdf4java.graphics.PDFGroupXObject;
import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;
import com.evnotor.pdf4java.graphics.PDFTransparencyGroup;
import com.evnotor.pdf4java.graphics.colors.PDFCmykColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpaceType;
import com.evnotor.pdf4java.graphics.colors.PDFGrayColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFPatternColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColorSpace;
import com.evnotor.pdf4java.graphics.fonts.PDFTextRenderingMode;
import com.evnotor.pdf4java.graphics.patterns.PDFColoredTilingPattern;
import com.evnotor.pdf4java.graphics.patterns.PDFTilingPattern;
import com.evnotor.pdf4java.graphics.patterns.PDFUncoloredTilingPattern;
import com.evnotor.pdf4java.internal.imaging.PDFImageDecoderContext;
import com.evnotor.pdf4java.render.font.FontType;
import com.evnotor.pdf4java.render.font.TextGlyph;
import com.evnotor.pdf4java.render.font.Type3Font;
import com.evnotor.pdf4java.render.PDFFontSubstitution;
import com.evnotor.pdf4java.render.PDFLayerRenderTarget;
import com.evnotor.pdf4java.render.PDFRendererSettings;
import com.evnotor.pdf4java.render.PDFRenderingError;
import com.evnotor.pdf4java.render.PDFRenderingErrorHandling;
import com.evnotor.pdf4java.render.PDFRenderingErrorType;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFRenderingSurfaceBoundingBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Holds per-page state that render and renderContent fill in and the callbacks then read; the page
 * and its index are fixed by the constructor.
 */
public class PageRenderer {

    /**
     * True when the settings ask for render threads or the device is a ParallelGraphicsDevice; it
     * is passed to every ContentStreamRenderer created here.
     */
    private boolean multiThreaded;
    /**
     * Thread count from the settings, with 0 raised to 1.
     */
    private int renderThreadCount;

    /** Scratch buffer shared with the content stream renderers */
    private byte[] scratchBuffer;

    /**
     * When true, form and soft-mask bounding boxes are handed to the device in form space; when
     * false they are first mapped through the current matrices.
     */
    private boolean nextGenEngine;

    /**
     * Written by stop2, possibly from another thread, and read between content streams,
     * annotations and parser registrations; volatile so the rendering thread sees the change
     * without locking.
     */
    private volatile boolean stopped;

    private PDFPage page;

    private PDFFontSubstitution fontSubstitution;

    private PDFCmapFactory cmapFactory;

    /**
     * The device passed to render; every drawing callback goes through it, so none may run before
     * render has set it.
     */
    private GraphicsDevice renderer;

    /**
     * Shared with the constructor's caller and passed to each parser; renderContent appends
     * generic failures here.
     */
    private ArrayList<PDFRenderingError> errors;

    private HashMap<Long, Object> globalCache;

    private int pageIndex;

    /**
     * PDF-to-device matrix built in render; renderGroup uses it for the absolute group box, and
     * applySoftMask uses it when nextGenEngine is false.
     */
    private PDFMatrix pageMatrix;
    /**
     * Built once per renderContent from the operating-mode keys and shared by the page, form and
     * pattern parsers.
     */
    private PDFImageDecoderContext imageDecoderContext;

    /**
     * Parsers currently parsing, guarded by synchronizing on the list itself so stop2 can reach
     * each one while nested forms add and remove entries.
     */
    private ArrayList<ContentStreamRenderer> activeParsers;

    /**
     * Kept with layerRenderTarget so that form and pattern parsers created later get the same
     * optional content properties as the page parser.
     */
    private PDFCosDictionary optionalContent;

    private PDFLayerRenderTarget layerRenderTarget;

    /**
     * Decides which parse exceptions are rethrown instead of being swallowed or recorded.
     */
    private PDFRenderingErrorHandling errorHandling;

    /** Read while the page is recorded: its text, image and graphics switches */
    private PDFRendererSettings settings;

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Only stores its arguments and allocates the scratch buffer; fonts, caches and error handling
     * are read from the settings later, in renderContent.
     */
    public PageRenderer(PDFPage page, int pageIndex,
            ArrayList<PDFRenderingError> errors) {
        this.page = page;

        activeParsers = new ArrayList<ContentStreamRenderer>();

        stopped = false;
        nextGenEngine = false;

        this.pageIndex = pageIndex;
        this.errors = errors;

        // 1 MB buffer
        scratchBuffer = new byte[1 << 20];
    }

    /**
     * Builds pageMatrix, then renders the page unless stop2 has already run, returning the
     * device's operation, or null when stopped. The crop box, or the media box when there is no
     * crop box, gives the translation by minus its left edge and minus its top edge. The Y axis is
     * then flipped by a scale of (1, -1), and the page rotation is multiplied in last.
     */
    public GraphicsOperation render(PageViewport v, GraphicsDevice graphicsDevice,
            double viewboxWidth, double viewboxHeight, PDFRendererSettings settings, HashMap<String, String> operatingMode) {
        PDFStandardRectangle cropBox = page.getCropBox();
        if (cropBox == null) {
            cropBox = page.getMediaBox();
        }

        PDFRenderingSurfaceBoundingBox boundRect = null;

        // The bounding box is used only to build mediaBox, which holds the crop box whenever the
        // page has one.
        boundRect = new PDFRenderingSurfaceBoundingBox(cropBox.getLLX(),
                cropBox.getLLY(), cropBox.getURX(), cropBox.getURY());

        PDFStandardRectangle mediaBox = new PDFStandardRectangle(
                boundRect.getX1(), boundRect.getY1(), boundRect.getX2(), boundRect.getY2());

        //~ Prepara la matrice di conversione da spazio PDF ad
        // spazio device
        pageMatrix = new PDFMatrix();

        // Unit scaling factors
        double scaleX = 1.0, scaleY = 1.0;

        //~ Flip dell'asse Y per convertire da spazio PDF a spazio Device
        pageMatrix.translate(-mediaBox.getLLX(), -mediaBox.getURY());
        pageMatrix.multiply(PDFMatrix.scaledMatrix(scaleX, -scaleY), true); // Flip
        pageMatrix.multiply(PDFMatrix.rotatedMatrix(page.getRotation()), true); // Rotation

        // For the "Quadrifoglio" or "Experimental" keys, the surface bounds are moved to the
        // origin with the same width and height, and a viewport, if given, replaces the matrix
        // built above. renderContent later recomputes nextGenEngine from "Quadrifoglio" alone, so
        // "Experimental" by itself affects only these two steps.
        if(operatingMode.containsKey("Quadrifoglio") || operatingMode.containsKey("Experimental")){
            nextGenEngine = true;
            if (settings.getRenderingSurface() != null) {
                settings.getRenderingSurface().bounds = new PDFRenderingSurfaceBoundingBox(0, 0,
                        settings.getRenderingSurface().getBounds().getWidth(),
                        settings.getRenderingSurface().getBounds().getHeight());
            }
            if(v != null){
                pageMatrix = v.getTransformation().createPageMatrix(mediaBox.getLLX(), mediaBox.getLLY(),
                        mediaBox.getURX(), mediaBox.getURY(), page.getRotation());
            }
        }

        GraphicsOperation g = null;
        //~ Render the page only if rendering has not been stopped
        if (!stopped) {
            // Set before renderContent because every callback used while parsing draws through
            // this field.
            renderer = graphicsDevice;

            renderContent(graphicsDevice, viewboxWidth, viewboxHeight, settings, operatingMode);

            g = graphicsDevice.operation;
        }
        return g;
    }

    /**
     * Marks rendering as stopped, then stops each registered parser. Registration adds a parser
     * and checks stopped under the same lock, so a parser registered around this call is either in
     * the list when it is walked or stops itself on registration.
     */
    public void stop2() {
        stopped = true;
        synchronized (activeParsers) {
            for (int x = 0; x < activeParsers.size(); x++) {
                activeParsers.get(x).stop();
            }
        }
    }

    /**
     * Joins and parses the page's content, then the stamp, then the annotations, saving the
     * caller's text, image and graphics switches and restoring them in finally. Invalid page
     * content is rethrown under either throwing mode, and invalid data only under
     * THROW_EXCEPTION_FOR_ANY_ERRORS. Any other exception is rethrown under that mode and
     * otherwise recorded as a GENERIC_ERROR. Under the other modes, invalid content and invalid
     * data are dropped without a record. In every caught case the rest of the page, including the
     * stamp and annotations, is skipped.
     */
    private void renderContent(GraphicsDevice graphicsDevice, double viewboxWidth,
            double viewboxHeight, PDFRendererSettings settings, HashMap<String, String> operatingMode) {
        layerRenderTarget = settings.getLayerRenderTarget();
        optionalContent = settings.getCosOptionalContentProperties();

        fontSubstitution = settings.getFontSubstitution();
        cmapFactory = settings.getCmapFactory();

        globalCache = settings.getGlobalCache();

        // Overrides the value render set, so from here on only "Quadrifoglio" selects the next-gen
        // paths in renderForm and applySoftMask.
        nextGenEngine = operatingMode.containsKey("Quadrifoglio");

        errorHandling = settings.getErrorHandling();
        this.settings = settings;

        PDFStandardRectangle cropBox = page.getCropBox();
        if (cropBox == null) {
            cropBox = page.getMediaBox();
        }
        //~ Create and configure image decoder context
        imageDecoderContext = new PDFImageDecoderContext();

        // Each decoder option is on exactly when its key is present in operatingMode; the map's
        // values are not read here.
        imageDecoderContext.setDecodeForRendering(operatingMode.containsKey("FastJpegHandling"));
        imageDecoderContext.setDecodeForNextGenEngine(operatingMode.containsKey("Quadrifoglio"));
        imageDecoderContext.setDecodeForNextGenNativeEngine(operatingMode.containsKey("NativeQuadrifoglio"));
        imageDecoderContext.setDecodeToBgra(operatingMode.containsKey("DecodeToBgra"));
        imageDecoderContext.setAlignStrideTo4Bytes(operatingMode.containsKey("AlignStrideTo4Bytes"));

        imageDecoderContext.setForce32BitImages(operatingMode.containsKey("Force32BitImages"));

        //~ Read contents of current pages and create appropriate streams from it
        PDFCosArray contentArray = page.getCosPage().getAsCosArray(PDFCosNames.Contents, null);

        // Stays null when the page has no Contents; page parsing is then skipped, but the stamp
        // and annotations are still processed.
        PDFStream decodedContentStream = null;
        // The stamp is parsed after the page content, with the text, image and graphics switches on.
        PDFStream stamp = new PDFBlockStream();

        // The stamp is filled only when the page has content; a page without Contents leaves it an
        // empty stream.
        if (contentArray != null) {
            //~ Create a block stream to hold all the decoded streams
            decodedContentStream = new PDFBlockStream();

            // For an array of streams, the joined content is wrapped in q and Q so graphics state
            // changes made by the page streams are undone before the same parser reads the stamp.
            decodedContentStream.writeByte((byte) 'q');
            decodedContentStream.writeByte((byte) '\n');

            for (int x = 0; x < contentArray.length(); x++) {
                // A stop between streams returns before any parsing; the settings are untouched
                // because the try block has not been reached.
                if (stopped) {
                    return;
                }

                // Entries that resolve to no stream are skipped.
                PDFCosStream currentContentStream = contentArray.getAsCosStream(x, null);

                if (currentContentStream == null) {
                    continue;
                }
                currentContentStream.getDecodedStream().writeTo(decodedContentStream);
                // A space after each stream keeps the last token of one stream from joining the
                // first token of the next.
                decodedContentStream.writeByte((byte) 32);
            }

            decodedContentStream.writeByte((byte) 'Q');
            decodedContentStream.writeByte((byte) '\n');
            
            Watermark.drawWatermark(stamp, cropBox);
        } else {
            PDFCosStream currentContentStream = page.getCosPage().getAsCosStream(PDFCosNames.Contents, null);

            if (currentContentStream != null) {
                // A single stream is used directly, without the q/Q wrapper or added spaces.
                decodedContentStream = currentContentStream.getDecodedStream();
                Watermark.drawWatermark(stamp, cropBox);
            }

        }

        if (stopped) {
            return;
        }
        // Either a positive thread count or the device type turns this on; for example, a count of
        // 0 with a ParallelGraphicsDevice gives true, and the stored count becomes 1.
        multiThreaded = (settings.getRenderThreadCount() > 0 || graphicsDevice instanceof ParallelGraphicsDevice);
        renderThreadCount = settings.getRenderThreadCount();
        if (renderThreadCount == 0) {
            renderThreadCount = 1;
        }

        // Captured before the try so the finally block can restore the caller's values after they
        // are forced on below.
        boolean t = settings.getRenderText();
        boolean i = settings.getRenderImages();
        boolean g = settings.getRenderGraphics();

        try {
            // Created even when there is no page content, because it also parses the stamp and
            // checks annotation optional content.
            ContentStreamRenderer pp = new ContentStreamRenderer(
                    this, globalCache, pageIndex, errors, scratchBuffer,
                    settings.getLayerRenderTarget(), settings.getCosOptionalContentProperties(),
                    multiThreaded, 0);

            if (decodedContentStream != null) {
                decodedContentStream.setPosition(0);
                pp.setFontSubstitution(fontSubstitution);
                pp.setCmapFactory(cmapFactory);
                pp.setImageDecoderContext(imageDecoderContext);
                pp.setContext(page);
                pp.setErrorHandling(errorHandling);

                // Adding and checking stopped in one synchronized block closes the gap with stop2:
                // a stop that comes before the add is seen here, and one that comes after finds
                // the parser in the list.
                synchronized (activeParsers) { activeParsers.add(pp); if (stopped) { pp.stop(); } }
                pp.parseContent(
                        decodedContentStream, true, true, new HashSet<PDFCosDictionary>());
                synchronized (activeParsers) { activeParsers.remove(pp); }
            }

            // The user's text, image and graphics switches apply to page content only. They are
            // forced on while the stamp and the annotations are drawn and restored when drawing
            // ends.
            settings.setRenderText(true);
            settings.setRenderImages(true);
            settings.setRenderGraphics(true);

            stamp.setPosition(0);
            pp.parseContent(stamp, true, true, new HashSet<PDFCosDictionary>());

            //Paint all annotations
            for (int x = 0; x < page.getAnnotations().size(); x++) {
                // Annotations are painted in index order after the stamp, so later ones draw over
                // earlier ones and all draw over the page content.
                PDFAnnotation annotation = page.getAnnotation(x);

                if (stopped) {
                    return;
                }

                boolean renderAnnotation = true;
                PDFCosDictionary optionalContentUsageDictionary;

                // An annotation with an /OC entry is kept only if the page parser finds that
                // optional content visible for the layer target; annotations without one pass this
                // test.
                optionalContentUsageDictionary = page.getAnnotation(x).getCosAnnotation().getAsCosDictionary(PDFCosNames.OC, null);

                if (optionalContentUsageDictionary != null) {
                    renderAnnotation = pp.isContentVisible(optionalContentUsageDictionary,
                            settings.getLayerRenderTarget());
                }

                if (!renderAnnotation) {
                    continue;
                }

                // Widgets and other annotations use different switches. A widget needs a
                // visibility other than HIDDEN and the form-field switch. Any other annotation
                // needs the annotation switch and neither the hidden nor the invisible flag. For
                // example, a visible widget is drawn even when getRenderAnnotations is false.
                if (annotation.getType() == PDFAnnotationType.WIDGET) {
                    PDFFieldWidget widget = (PDFFieldWidget) annotation;

                    // Hidden widgets are not displayed
                    renderAnnotation = (widget.getVisibility() != PDFFieldWidgetVisibility.HIDDEN);
                    // Check user preference
                    renderAnnotation &= settings.getRenderFormFields();
                } else {
                    // Check user preference
                    renderAnnotation = settings.getRenderAnnotations();
                    // Check for hidden flag
                    renderAnnotation &= !annotation.isHidden();
                    // Check for invisible flag
                    renderAnnotation &= !annotation.isInvisible();
                }
                if (renderAnnotation) {
                    renderAnnotation(annotation);
                }
            }

        } catch (PDFInvalidPageContentException e) {
            if (settings.getErrorHandling() == PDFRenderingErrorHandling.THROW_EXCEPTION
                    || settings.getErrorHandling() == PDFRenderingErrorHandling.THROW_EXCEPTION_FOR_ANY_ERRORS) {
                throw e;
            }
        } catch (PDFInvalidDataException e) {
            if (settings.getErrorHandling() == PDFRenderingErrorHandling.THROW_EXCEPTION_FOR_ANY_ERRORS) {
                throw e;
            }
        } catch (Exception e) {
            if (settings.getErrorHandling() == PDFRenderingErrorHandling.THROW_EXCEPTION_FOR_ANY_ERRORS) {
                throw e;
            }
            // Only this branch records an error; the message may be null for exceptions created
            // without one.
            PDFRenderingError error = new PDFRenderingError(pageIndex, PDFRenderingErrorType.GENERIC_ERROR, e.getMessage());
            errors.add(error);
        } finally {
            // Restores the switches even after a rethrow, so the caller's settings object keeps
            // its values.
            settings.setRenderText(t);
            settings.setRenderImages(i);
            settings.setRenderGraphics(g);
        }
    }

    /**
     * Finds an appearance stream and draws it into the annotation's /Rect. A check widget uses its
     * checked or unchecked normal appearance, chosen by isChecked. Other annotations use their
     * normal appearance; when that is missing and the display rectangle has positive width and
     * height, createAppearance(true) builds one, which check widgets never get. The appearance
     * /BBox, mapped through its /Matrix, is then scaled and shifted onto /Rect and drawn as a
     * form.
     */
    private void renderAnnotation(PDFAnnotation annotation) {
        PDFCosStream appearanceStream = null;
        PDFCheckWidget checkButton = annotation instanceof PDFCheckWidget ? (PDFCheckWidget) annotation : null;

        if (checkButton != null) {
            PDFAnnotationAppearance checkState = checkButton.isChecked()
                    ? checkButton.getCheckedStateNormalAppearance()
                    : checkButton.getUncheckedStateNormalAppearance();

            if (checkState != null) {
                appearanceStream = (PDFCosStream) checkState.getContentStreamContainer();
            }
        } else {
            if (annotation.getNormalAppearance() != null) {
                appearanceStream = (PDFCosStream) annotation.getNormalAppearance().getContentStreamContainer();
            }
        }

        // Create the missing appearance stream when the annotation has a non-empty display rectangle
        if (appearanceStream == null && checkButton == null
                && annotation.getDisplayRectangle() != null) {
            PDFDisplayRectangle dr = annotation.getDisplayRectangle();

            if (dr.getWidth() > 0 && dr.getHeight() > 0) {
                // The normal appearance is read again after generation; if none was produced,
                // nothing is drawn.
                annotation.createAppearance(true);
                if (annotation.getNormalAppearance() != null) {
                    appearanceStream = (PDFCosStream) annotation.getNormalAppearance().getContentStreamContainer();
                }
            }
        }

        if (appearanceStream != null) {
            //~ Read Rect array from annotation dictionary
            PDFCosArray rectArray = annotation.getCosAnnotation()
                    .getAsCosArray(PDFCosNames.Rect, null);

            if (rectArray != null) {
                //~ Compute the rectangle size
                double llx, lly, urx, ury;

                // The swaps below normalise the corners so llx <= urx and lly <= ury. Example:
                // Rect [300 250 100 200] becomes llx 100, lly 200, urx 300, ury 250, a 200 by 50
                // rectangle.
                llx = rectArray.getAsNumber(0);
                lly = rectArray.getAsNumber(1);
                urx = rectArray.getAsNumber(2);
                ury = rectArray.getAsNumber(3);

                if (urx < llx) {
                    double t = urx;
                    urx = llx;
                    llx = t;
                }

                if (ury < lly) {
                    double t = ury;
                    ury = lly;
                    lly = t;
                }

                double rectWidth = urx - llx;
                double rectHeight = ury - lly;

                PDFCosArray bboxArray = appearanceStream.getAsCosArray(PDFCosNames.BBox, null);

                // Skips appearances without /BBox, zero-size rectangles, and rectangles 65535
                // units or more wide or tall.
                if (bboxArray != null && rectWidth != 0.0 && rectHeight != 0.0
                        && rectWidth < 65535.0 && rectHeight < 65535.0) {
                    // The BBox corners are normalised the same way as the Rect.
                    double[] bBox = new double[]{bboxArray.getAsNumber(0),
                        bboxArray.getAsNumber(1),
                        bboxArray.getAsNumber(2),
                        bboxArray.getAsNumber(3)};

                    if (bBox[2] < bBox[0]) {
                        double t = bBox[2];
                        bBox[2] = bBox[0];
                        bBox[0] = t;
                    }

                    if (bBox[3] < bBox[1]) {
                        double t = bBox[3];
                        bBox[3] = bBox[1];
                        bBox[1] = t;
                    }

                    PDFCosArray matrixArray = null;
                    // /Matrix is used only when it is an array, and any other value falls back to
                    // the identity; the array is read as six numbers, so it needs at least six
                    // entries.
                    if (appearanceStream.get(PDFCosNames.Matrix) instanceof PDFCosArray) {
                        matrixArray = (PDFCosArray) appearanceStream.get(PDFCosNames.Matrix);
                    }

                    PDFMatrix matrix;

                    //~ Create a transformation matrix
                    if (matrixArray != null) {
                        double[] m = matrixArray.toDoubleArray();
                        matrix = new PDFMatrix(m[0], m[1], m[2], m[3], m[4], m[5]);
                    } else {
                        matrix = new PDFMatrix();
                    }

                    //~ Transform the BBox rectangle
                    double[] xBox = matrix.transformRectangle(bBox[0],
                            bBox[1], bBox[2], bBox[3]);

                    //~ Compute scaling factors
                    double sx, sy;

                    // Scale factors map the transformed box's width and height onto the Rect; a
                    // box with zero width or height gives a factor of 0 instead of dividing by
                    // zero. Example: Rect [100 200 300 250] and BBox [0 0 100 25] with the
                    // identity matrix give sx = 200/100 = 2 and sy = 50/25 = 2.
                    sx = (xBox[2] == xBox[0]) ? 0 : rectWidth / (xBox[2] - xBox[0]);
                    sy = (xBox[3] == xBox[1]) ? 0 : rectHeight / (xBox[3] - xBox[1]);

                    //~ Compute translation offsets
                    double tx, ty;

                    // Offsets put the box's lower-left corner on the Rect's lower-left corner; in
                    // the example, tx = 100 - 0*2 = 100 and ty = 200 - 0*2 = 200, giving the CTM
                    // [2 0 0 2 100 200].
                    tx = llx - xBox[0] * sx;
                    ty = lly - xBox[1] * sy;

                    //~ Set the scaling matrix as CTM
                    ExtendedGraphicsState gs = new ExtendedGraphicsState();

                    // The CTM holds only the scale and offset; renderForm multiplies the
                    // appearance's own /Matrix in on top of it, matching how the box was measured
                    // above.
                    gs.setCTM(new PDFMatrix(sx, 0.0, 0.0,
                            sy, tx, ty));

                    //~ Render the appearance stream
                    renderForm(appearanceStream, gs, false, new HashSet<PDFCosDictionary>());
                }
            }
        }
    }

    /**
     * This and the next two methods forward to the device, so they need render to have set it.
     */
    void saveState(ExtendedGraphicsState gs) {
        renderer.saveState(gs);
    }

    void restoreState(ExtendedGraphicsState gs) {
        renderer.restoreState(gs);
    }

    void prepareState(ExtendedGraphicsState gs) {
        renderer.prepareState(gs);
    }

    /**
     * Strokes only when a stroke color space is set and the text or graphics switch, chosen by
     * isText, is on. For a pattern color space with a pattern set, the stroke outline becomes a
     * clip that is filled with the pattern's shading or with the tiling pattern. This happens
     * between saveState and restoreState, so the clip does not outlast the call. Every other case
     * is a plain device stroke.
     */
    void renderStroke(Path path, ExtendedGraphicsState gs, boolean isText) {

        if (gs.getStrokeColorSpace() != null && (isText ? settings.getRenderText() : settings.getRenderGraphics())) {
            if (gs.getStrokeColorSpace().getType() == PDFColorSpaceType.PATTERN && gs.getStrokePattern() != null) {
                if (gs.getStrokePattern().getShading() != null) {
                    renderer.saveState(gs);

                    renderer.clipStroke(path, gs); // Clip path
                    renderer.paintShading(gs.getStrokePattern().getShading(), gs, false, true);

                    //~ Restore clip state
                    renderer.restoreState(gs);
                } else {
                    renderer.saveState(gs);

                    renderer.clipStroke(path, gs); // Clip path
                    renderer.paintPattern(path, gs, true);

                    //~ Restore clip state
                    renderer.restoreState(gs);
                }
            } else {
                renderer.strokePath(path, gs, isText);
            }
        }
    }

    /**
     * Same gating and pattern handling as renderStroke, but the clip is the path's interior under
     * fillMode, and gs's clip depth is lowered by one before restoreState.
     */
    void renderFill(Path path, ExtendedGraphicsState gs,
            PDFFillMode fillMode, boolean isText) {
        if (gs.getFillColorSpace() != null && (isText ? settings.getRenderText() : settings.getRenderGraphics())) {
            if (gs.getFillColorSpace().getType() == PDFColorSpaceType.PATTERN && gs.getFillPattern() != null) {
                if (gs.getFillPattern().getShading() != null) {
                    renderer.saveState(gs);

                    renderer.clipPath(path, gs, fillMode, isText); // Clip path
                    renderer.paintShading(gs.getFillPattern().getShading(), gs, isText, false);

                    gs.setClipDepth(gs.getClipDepth() - 1);
                    renderer.restoreState(gs);
                } else {
                    renderer.saveState(gs);

                    renderer.clipPath(path, gs, fillMode, isText); // Clip path
                    renderer.paintPattern(path, gs, false);

                    gs.setClipDepth(gs.getClipDepth() - 1);
                    renderer.restoreState(gs);
                }
            } else {
                renderer.fillPath(path, gs, fillMode, isText);
            }
        }
    }

    /**
     * Fills, then strokes the same path; for a zero line width the miter limit is 0 only during
     * the stroke, so gs leaves with the value it came in with.
     */
    void renderFillAndStroke(Path path, ExtendedGraphicsState gs,
            PDFFillMode fillMode, boolean isText) {
        renderFill(path, gs, fillMode, isText);

        double originalMiterLimit = gs.getMiterLimit();
        if (gs.getLineWidth() == 0) {
            gs.setMiterLimit(0);
        }
        renderStroke(path, gs, isText);
        if (gs.getLineWidth() == 0) {
            gs.setMiterLimit(originalMiterLimit);
        }
    }

    /**
     * Closes the path first, so an open subpath still clips to a closed region.
     */
    void clipPath(Path path, ExtendedGraphicsState gs,
            PDFFillMode fillMode, boolean isText) {
        path.close();
        renderer.clipPath(path, gs, fillMode, isText); // Clip path
    }

    /**
     * Shadings painted on their own depend only on the graphics switch, not on the text switch.
     */
    void renderShading(Shading shading, ExtendedGraphicsState gs) {
        if (settings.getRenderGraphics()) {
            renderer.paintShading(shading, gs, true, false);
        }
    }

    /**
     * Images, clipped or not, depend only on the image switch.
     */
    void drawObject(ImagePaint img, ExtendedGraphicsState gs) {
        if (settings.getRenderImages()) {
            renderer.drawObject(img, gs);
        }
    }

    void drawClippedObject(ImagePaint img, ExtendedGraphicsState gs) {
        if (settings.getRenderImages()) {
            renderer.drawClippedObject(img, gs);
        }
    }

    /**
     * Draws a form XObject: its CTM is the caller's CTM multiplied by the form's /Matrix, the
     * drawing is clipped to /BBox, and a new ContentStreamRenderer parses the decoded stream with
     * that state. previousRecords holds the forms on the current nesting path. A form already on
     * it is skipped to break cycles, and the form is removed at the end so a sibling may still
     * draw it again. A form with a PDFTransparencyGroup is wrapped in renderGroup and finishGroup,
     * and its inner fill and stroke alpha are set to 1.
     */
    void renderForm(PDFCosStream formDictionary, ExtendedGraphicsState gs,
            boolean isText, HashSet<PDFCosDictionary> previousRecords) {
        //Ensure that there aren't recursive references
        if (previousRecords.contains(formDictionary)) {
            return;
        }
        previousRecords.add(formDictionary);

        // A copy, so multiplying in the form matrix leaves the caller's CTM untouched.
        PDFMatrix m = new PDFMatrix(gs.getCTM());

        PDFFormXObject xobject = new PDFFormXObject(formDictionary);
        PDFMatrix formMatrix = xobject.getMatrix();

        if (formMatrix != null) {
            m.multiply(formMatrix, false);
        }

        // The parser draws into innerGS, which carries the combined CTM, not into gs.
        ExtendedGraphicsState innerGS = new ExtendedGraphicsState(gs);
        innerGS.setIsFormXObject(true);

        innerGS.setCTM(m);
        innerGS.setID("FormXObjectGS");

        PDFCosArray bboxArray = formDictionary.getAsCosArray(PDFCosNames.BBox, null);

        if (bboxArray != null) {
            // Skip empty forms
            double[] bbox = bboxArray.toDoubleArray();
            // A /BBox of [32768 32768 -32768 -32768] marks an empty form and draws nothing, as
            // does a box with fewer than four numbers.
            if (bbox.length >= 4 && bbox[0] == 32768.0 && bbox[1] == 32768.0
                    && bbox[2] == -32768.0 && bbox[3] == -32768.0) {
                return;
            }

            // The clip path is built from the box in form space, before the transforms below; it
            // is clipped under innerGS, whose CTM places it.
            if (bbox.length >= 4) {
                // Clipping path to BBox
                Path bboxPath = buildRectPath(bbox);

                // The two transforms of bbox have mutually exclusive conditions, so bbox is mapped
                // through m at most once and never under nextGenEngine. A non-normal blend mode or
                // a soft mask maps it here; a transparency group with normal blending and no soft
                // mask maps it in the next block.
                if ((gs.getBlendMode() != PDFBlendMode.NORMAL || gs.getSoftMask() != null) && !nextGenEngine) {
                    bbox = m.transformRectangle(bbox[0], bbox[1], bbox[2], bbox[3]);
                }

                // Only a PDFTransparencyGroup opens a group; a form without one is drawn directly.
                PDFTransparencyGroup transparencyGroup = xobject.getTransparencyGroup() instanceof PDFTransparencyGroup ? (PDFTransparencyGroup) xobject.getTransparencyGroup() : null;

                if (transparencyGroup != null) {
                    if (gs.getBlendMode() == PDFBlendMode.NORMAL && gs.getSoftMask() == null && !nextGenEngine) {
                        bbox = m.transformRectangle(bbox[0], bbox[1], bbox[2], bbox[3]);
                    }
                    renderGroup(bbox, innerGS, transparencyGroup);
                    // the group is composited with the alpha, so its content starts opaque
                    innerGS.setFillAlpha(1);
                    innerGS.setStrokeAlpha(1);
                }
                // State is saved before the bbox clip and restored after parsing, so the clip and
                // whatever the form leaves behind end with the form; the group opened above
                // encloses both.
                saveState(innerGS);
                innerGS.getCTM();

                clipPath(bboxPath, innerGS, PDFFillMode.NON_ZERO_WINDING, false);

                ContentStreamRenderer pp = new ContentStreamRenderer(this, innerGS, globalCache, pageIndex, errors,
                        scratchBuffer, layerRenderTarget, optionalContent, multiThreaded, 0);
                pp.setErrorHandling(errorHandling);

                pp.setFontSubstitution(fontSubstitution);
                pp.setCmapFactory(cmapFactory);
                pp.setContext(new PDFFormXObject(formDictionary));
                pp.setImageDecoderContext(imageDecoderContext);

                synchronized (activeParsers) { activeParsers.add(pp); if (stopped) { pp.stop(); } }
                // Invalid content inside the form is rethrown only under the throwing modes;
                // otherwise this form's parsing ends, and drawing continues with handleEndParsing
                // and the restore.
                try {
                    pp.parseContent(
                            formDictionary.getDecodedStream(), true, false, previousRecords
                    );
                } catch (PDFInvalidPageContentException ee) {
                    if (errorHandling == PDFRenderingErrorHandling.THROW_EXCEPTION
                            || errorHandling == PDFRenderingErrorHandling.THROW_EXCEPTION_FOR_ANY_ERRORS) {
                        throw ee;
                    }
                }
                pp.handleEndParsing();
                synchronized (activeParsers) { activeParsers.remove(pp); }

                restoreState(innerGS);

                if (transparencyGroup != null) {
                    finishGroup(gs, transparencyGroup);
                }
            }
        }

        previousRecords.remove(formDictionary);
    }

    /**
     * Applies gs's extended state to the device, first recording its soft mask when there is one.
     * The mask's group form is drawn between beginSoftMask and endSoftMask with no soft mask,
     * blend mode NORMAL and alphas of 1, so the mask content is neither masked nor faded itself.
     * Without nextGenEngine, the group /BBox is mapped through the CTM, the group matrix and
     * pageMatrix to device space. With it, the form-space box is passed, and the CTM holds the
     * combined matrix only during beginSoftMask.
     */
    void applySoftMask(ExtendedGraphicsState gs) {

        if (gs.getSoftMask() != null) {
            //~ Prepare transparency group
            double[] bbox = gs.getSoftMask().getGroup().getCosDictionary().getAsCosArray(PDFCosNames.BBox, null).toDoubleArray();
            PDFMatrix effectiveMatrix = new PDFMatrix(gs.getCTM());
            // Keeps the caller's matrix object so it can be put back right after beginSoftMask.
            PDFMatrix origGSCTM = gs.getCTM();
            if (gs.getSoftMask().getGroup().getMatrix() != null) {
                effectiveMatrix.multiply(gs.getSoftMask().getGroup().getMatrix(), false);
            }

            if (!nextGenEngine) {
                bbox = effectiveMatrix.transformRectangle(bbox[0], bbox[1], bbox[2], bbox[3]);
                bbox = pageMatrix.transformRectangle(bbox[0], bbox[1], bbox[2], bbox[3]);
            } else {
                gs.setCTM(effectiveMatrix);
            }

            renderer.beginSoftMask(bbox, gs);
            gs.setCTM(origGSCTM);

            //~ Render transparency group
            ExtendedGraphicsState groupState = new ExtendedGraphicsState(gs);

            //~ Reset ext state
            groupState.setSoftMask(null);
            groupState.setBlendMode(PDFBlendMode.NORMAL);
            groupState.setFillAlpha(1);
            groupState.setStrokeAlpha(1);

            PDFGroupXObject origTransparencyGroup = gs.getSoftMask().getGroup().getTransparencyGroup();
            // The transparency group is detached while the mask form is drawn and put back
            // afterwards, so the mask group ends as it started.
            gs.getSoftMask().getGroup().setTransparencyGroup(null);
            renderForm((PDFCosStream) gs.getSoftMask().getGroup().getCosDictionary(), groupState, false, new HashSet<PDFCosDictionary>());
            gs.getSoftMask().getGroup().setTransparencyGroup(origTransparencyGroup);

            renderer.endSoftMask(gs);
        }

        // Runs whether or not a soft mask exists.
        renderer.applyExtendedState(gs);
    }

    /**
     * Builds a closed rectangle from a box [x0, y0, x1, y1], visiting (x0,y0), (x1,y0), (x1,y1),
     * (x0,y1) and closing back to the start; only the first four entries are read.
     */
    private Path buildRectPath(double[] bbox) {
        // Start point
        PathData segment = new PathData();
        segment.setOperator((byte) 1);
        segment.setOperands(new double[]{bbox[0], bbox[1]});
        Path path = new Path(segment);

        // Line
        segment = new PathData();
        segment.setOperator((byte) 2);
        segment.setOperands(new double[]{bbox[2], bbox[1]});
        path.addSegment(segment);

        // Line
        segment = new PathData();
        segment.setOperator((byte) 2);
        segment.setOperands(new double[]{bbox[2], bbox[3]});
        path.addSegment(segment);

        // Line
        segment = new PathData();
        segment.setOperator((byte) 2);
        segment.setOperands(new double[]{bbox[0], bbox[3]});
        path.addSegment(segment);

        // ClosePath
        segment = new PathData();
        segment.setOperator((byte) 6);
        segment.setOperands(new double[]{});
        path.addSegment(segment);
        return path;
    }

    /**
     * This and endPattern wrap the device's pattern recording calls and bracket the cell parse in
     * loadPattern.
     */
    private void fillPattern(ColorPattern pattern, ExtendedGraphicsState gs) {
        renderer.beginPattern(pattern, gs);
    }

    private void endPattern(ColorPattern pattern) {
        renderer.endPattern(pattern);
    }


    /**
     * Records a tiling pattern cell and attaches it to the fill or stroke side of gs, as isStroke
     * chooses. A missing /PatternType counts as 1, and any other type returns with gs unchanged.
     * The cell is parsed between beginPattern and endPattern. Its state's CTM is only the pattern
     * /Matrix (the identity when absent), and it uses the layer target ALL_CONTENT rather than the
     * page's. For PaintType 2, the current color converted to RGB becomes the pattern color.
     */
    void loadPattern(PDFCosStream patternStream, ExtendedGraphicsState gs, boolean isStroke) {

        int patternType = (int) patternStream.getAsNumber(PDFCosNames.PatternType, 1);

        if (patternType != 1) {
            //~ Only tiling patterns are handled here
            return;
        }

        PDFTilingPattern patternDef;
        ColorPattern pattern;
        double[] color = null;
        PDFPatternColorSpace refCS;
        ExtendedGraphicsState g;

        // PaintType 1 gives a colored definition and any other value an uncolored one, but only
        // the value 2 sets a pattern color below.
        int pt = (int) patternStream.getAsNumber(PDFCosNames.PaintType, 1);

        if (pt == 1) {
            patternDef = new PDFColoredTilingPattern(1, 1);
        } else {
            patternDef = new PDFUncoloredTilingPattern(1, 1);
        }

        PDFFormXObject xobject = new PDFFormXObject(patternStream);
        patternDef.setPatternContainer(xobject);

        pattern = new ColorPattern();

        // A missing /XStep or /YStep is stored as 0.
        pattern.setXStep(patternStream.getAsNumber(PDFCosNames.XStep, 0));
        pattern.setYStep(patternStream.getAsNumber(PDFCosNames.YStep, 0));

        //~ Read matrix
        double[] matrix = new double[]{1, 0, 0, 1, 0, 0};
        PDFCosArray matrixArray = patternStream.getAsCosArray(PDFCosNames.Matrix, null);

        // A /Matrix array is read as six numbers, so it needs at least six entries.
        if (matrixArray != null) {
            matrix = matrixArray.toDoubleArray();
        }

        pattern.setMatrix(new PDFMatrix(matrix[0],
                matrix[1], matrix[2], matrix[3], matrix[4], matrix[5]));

        //~ Read BBox
        g = new ExtendedGraphicsState();
        g.setCTM(new PDFMatrix(pattern.getMatrix()));

        PDFCosArray bboxArray = patternStream.getAsCosArray(PDFCosNames.BBox, null);

        // Without a /BBox of at least four numbers no cell is recorded, yet the pattern is still
        // attached to gs below.
        if (bboxArray != null) {
            double[] bboxD = bboxArray.toDoubleArray();

            if (bboxD.length >= 4) {
                pattern.setBBox(bboxD);
                fillPattern(pattern, g);

                ContentStreamRenderer pp = new ContentStreamRenderer(
                        this, g, globalCache, pageIndex, errors, scratchBuffer,
                        PDFLayerRenderTarget.ALL_CONTENT, optionalContent,
                        multiThreaded, 0);
                pp.setContext(patternDef.getPatternContainer());
                pp.setErrorHandling(errorHandling);
                pp.setImageDecoderContext(imageDecoderContext);

                pp.parseContent(patternStream.getDecodedStream(), true, true, new HashSet<PDFCosDictionary>());

                endPattern(pattern);
            }
        }

        if (isStroke) {
            color = gs.getStrokeColor();
            gs.setStrokePattern(pattern);
            refCS = (PDFPatternColorSpace) gs.getStrokeColorSpace();
        } else {
            color = gs.getFillColor();
            gs.setFillPattern(pattern);
            refCS = (PDFPatternColorSpace) gs.getFillColorSpace();
        }

        if (pt == 2) {

            PDFColorSpace cs = null;

            PDFCosArray colorSpaceArray = refCS.getCosPatternColorSpace();

            if (colorSpaceArray != null) {
                // For an uncolored pattern, the base color space is the second element of the
                // pattern color space array, as in [/Pattern /DeviceRGB]; only the three device
                // spaces are recognised, and for any other the pattern color stays unset.
                if (colorSpaceArray.length() > 1 && colorSpaceArray.get(1) instanceof PDFCosName) {
                    switch (colorSpaceArray.getAsCosName(1, null).getValue()) {
                        case "/DeviceRGB":
                            cs = new PDFRgbColorSpace();
                            break;
                        case "/DeviceCMYK":
                            cs = new PDFCmykColorSpace();
                            break;
                        case "/DeviceGray":
                            cs = new PDFGrayColorSpace();
                            break;
                    }

                    if (cs != null) {
                        //~ Get RGB triplet equivalent
                        byte[] rgb = new byte[3];

                        cs.convertToRgb(color, 0, rgb, 0);
                        // Packs the bytes into an opaque ARGB int; masking with 0xFF stops Java's
                        // signed bytes from spreading into the upper bits. Example: RGB bytes 255,
                        // 128, 0 give 0xFFFF8000.
                        int rgb0 = 0xFF000000 | (rgb[0] & 0xFF) << 16
                                | (rgb[1] & 0xFF) << 8 | (rgb[2] & 0xFF);

                        //Set initial color of pattern
                        pattern.setColor(rgb0);

                    }
                }
            }
        }
    }

    /**
     * Paints the current text run according to the text rendering mode. Type 3 fonts are drawn
     * glyph by glyph as forms when the text switch is on. For other fonts, each glyph outline is
     * placed by the text rendering matrix, with its translation replaced by the glyph position,
     * and all outlines are joined into one path that is filled, stroked or both. Clip modes then
     * add that path as a clip, CLIP_TEXT only accumulates it, and modes not named in the switches
     * paint nothing.
     */
    void renderText(ExtendedGraphicsState gs) {
        if (gs.getFont().getFontData().getFontFile().getFontType() == FontType.TYPE3) {
            // Type 3 glyphs are drawn as forms, whose fills are not marked as text
            if (settings.getRenderText()) {
                renderType3Text(gs);
            }
        } else {
            boolean isText = true;
            //~ Our reference path
            Path fp;

            Path totalGlyphPath = new Path();

            // Glyphs without an outline add nothing, so a run of them yields an empty path.
            for (int g = 0; g < gs.getCurrentTextRun().size(); g++) {
                TextGlyph currentTextGlyph = gs.getCurrentTextRun().get(g);
                //~ Glyph matrix: text rendering matrix moved to the glyph origin
                PDFMatrix gm = new PDFMatrix(gs.getTrm());
                gm.setTX(currentTextGlyph.getX());
                gm.setTY(currentTextGlyph.getY());
                if(currentTextGlyph.getOutline() != null){
                    for (int op = 0; op < currentTextGlyph.getOutline().getPaths().size(); op++) {
                        fp = new Path(currentTextGlyph.getOutline().getPaths().get(op));
                        fp.transform(gm);
                        fp.translate(gm.getTX(), gm.getTY());
                        fp.close();
                        totalGlyphPath.append(fp);
                    }
                }
            }
            totalGlyphPath.complete();

            // Outlines gathered by earlier CLIP_TEXT runs become a clip before the first run in
            // any other mode and are then cleared, so they clip this run's painting.
            if (gs.getTextRenderingMode() != PDFTextRenderingMode.CLIP_TEXT) {
                if (gs.getCurrentTextClipPath() != null) {
                    clipPath(gs.getCurrentTextClipPath(), gs, PDFFillMode.NON_ZERO_WINDING, false);
                    gs.setCurrentTextClipPath(null);
                }
            }

            switch (gs.getTextRenderingMode()) {
                case FILL_TEXT:
                case FILL_AND_CLIP_TEXT:
                    renderFill(totalGlyphPath, gs, PDFFillMode.NON_ZERO_WINDING, isText);
                    break;
                case STROKE_TEXT:
                case STROKE_AND_CLIP_TEXT:
                    renderStroke(totalGlyphPath, gs, isText);
                    break;
                case FILL_STROKE_TEXT:
                case FILL_STROKE_AND_CLIP_TEXT:
                    renderFill(totalGlyphPath, gs, PDFFillMode.NON_ZERO_WINDING, isText);
                    renderStroke(totalGlyphPath, gs, isText);
            }

            switch (gs.getTextRenderingMode()) {
                case FILL_AND_CLIP_TEXT:
                case STROKE_AND_CLIP_TEXT:
                case FILL_STROKE_AND_CLIP_TEXT:
                    clipPath(totalGlyphPath, gs, PDFFillMode.NON_ZERO_WINDING, isText);
                    break;
            }

            // Consecutive CLIP_TEXT runs append to one pending path, so once applied they act as a
            // single clip covering all of their glyphs.
            switch (gs.getTextRenderingMode()) {
                case CLIP_TEXT:
                    if (gs.getCurrentTextClipPath() != null) {
                        gs.getCurrentTextClipPath().append(totalGlyphPath);
                    } else {
                        gs.setCurrentTextClipPath(totalGlyphPath);
                    }
                    break;
                default:
                    //~ Do nothing
                    break;
            }
        }
    }

    /**
     * Draws each glyph of a Type 3 run by wrapping its character procedure in a temporary form
     * stream and passing that to renderForm. The font dictionary borrows the page's /Resources
     * when it has none, and the change stays on the dictionary. The stroke color and color space
     * are set to the fill ones, so strokes inside a glyph procedure use the fill color. Characters
     * without a procedure are skipped.
     */
    private void renderType3Text(ExtendedGraphicsState gs) {
        Type3Font font = (Type3Font) gs.getFont().getFontData().getFontFile();

        if (gs.getFontDictionary().get(PDFCosNames.Resources) == null) {
            gs.getFontDictionary().put(PDFCosNames.Resources, page.getCosPage().get(PDFCosNames.Resources));
        }

        ExtendedGraphicsState innerGS = null;

        innerGS = new ExtendedGraphicsState(gs);
        innerGS.setStrokeColor(innerGS.getFillColor());
        innerGS.setStrokeColorSpace(innerGS.getFillColorSpace());

        double[] widthArray = new double[3];

        for (int g = 0; g < innerGS.getCurrentTextRun().size(); g++) {

            TextGlyph currentTextGlyph = innerGS.getCurrentTextRun().get(g);
            PDFMatrix gm = new PDFMatrix(innerGS.getTrm());
            gm.setTX(currentTextGlyph.getX());
            gm.setTY(currentTextGlyph.getY());

            // The CTM is rebuilt from gs for each glyph and combined with that glyph's matrix, so
            // one glyph's placement does not carry into the next.
            innerGS.getCTM().updateFrom(gs.getCTM());
            innerGS.getCTM().multiply(gm);

            PDFMatrix fontMatrix = font.getFontMatrix();
            PDFStream cp = font.getCharProc(currentTextGlyph.getCharCode());

            if (cp != null) {
                innerGS.getFont().getGlyphWidth(currentTextGlyph.getCharCode(), widthArray);
                //The glyph procedure is rendered as a Form XObject
                if (widthArray[2] == 0) {
                    widthArray[2] = 10;
                }
                double glyphWidth = widthArray[2];

                cp.setPosition(0);

                // The procedure is read from position 0 into an array sized by its length, which
                // must fit in an int.
                byte[] glyphBytes = new byte[(int) cp.getLength()];
                cp.read(glyphBytes, 0, glyphBytes.length);

                PDFCosStream s = new PDFCosStream();
                s.setStream(glyphBytes);
                PDFCosArray bbox = new PDFCosArray();
                bbox.add(new PDFCosNumber(-glyphWidth * 10));
                bbox.add(new PDFCosNumber(-glyphWidth * 10));
                bbox.add(new PDFCosNumber(glyphWidth * 10));
                bbox.add(new PDFCosNumber(glyphWidth * 10));

                s.put(PDFCosNames.BBox, bbox);

                PDFCosArray matrix = new PDFCosArray();
                // The font matrix becomes the form's /Matrix, so renderForm maps glyph space
                // through it on top of the glyph's CTM.
                matrix.add(new PDFCosNumber(fontMatrix.getM11()));
                matrix.add(new PDFCosNumber(fontMatrix.getM12()));
                matrix.add(new PDFCosNumber(fontMatrix.getM21()));
                matrix.add(new PDFCosNumber(fontMatrix.getM22()));
                matrix.add(new PDFCosNumber(fontMatrix.getTX()));
                matrix.add(new PDFCosNumber(fontMatrix.getTY()));

                s.put(PDFCosNames.Matrix, matrix);

                // Resources come from the font dictionary, which the step above filled from the
                // page when needed.
                s.put(PDFCosNames.Resources, innerGS.getFontDictionary().get(PDFCosNames.Resources));

                // A fresh record set per glyph, so the cycle check only covers forms nested inside
                // this glyph.
                renderForm(s, innerGS, true, new HashSet<PDFCosDictionary>());
            }
        }
    }

    /**
     * Opens a transparency group on the device with two boxes: bbox as renderForm passed it, and
     * absBBox, the same box mapped through pageMatrix; the copy leaves the caller's array
     * unchanged.
     */
    private void renderGroup(double[] bbox, ExtendedGraphicsState gs, PDFTransparencyGroup transparencyGroup) {
        double[] cpy = new double[bbox.length];
        System.arraycopy(bbox, 0, cpy, 0, bbox.length);

        //~ Group bounding box in device space
        double[] absBBox = pageMatrix.transformRectangle(cpy[0], cpy[1], cpy[2], cpy[3]);
        renderer.beginGroup(bbox, absBBox, gs, transparencyGroup);
    }

    /**
     * Closes the group opened by renderGroup; renderForm calls it with the caller's state gs
     * rather than the inner one.
     */
    private void finishGroup(ExtendedGraphicsState gs, PDFTransparencyGroup transparencyGroup) {
        renderer.endGroup(gs, transparencyGroup);
    }
}
