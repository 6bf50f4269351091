/*
 * Turns a PDF content stream into a flat list of visual objects (paths, images, shadings, text
 * runs and, optionally, form XObjects that wrap their own children), one operator at a time
 * through the handleOperator override. The graphics state lives on the inherited stack: q pushes a
 * copy of the top entry, Q pops it, and all other state operators change the top entry in place.
 * Path construction operators collect items in user space until a painting operator transforms
 * them by the CTM and emits a path object. Each emitted object carries a snapshot of the CTM,
 * clip, alpha, overprint, ExtGState name, the active marked content identifier and the optional
 * content group on top of a stack driven by BDC, BMC and EMC. Text operators go to an
 * ExtendedTextContentParser that is synced with the current state first, and form XObjects are
 * parsed by a nested instance that shares the parse context and a set of forms already being
 * parsed.
 */
package com.evnotor.pdf4java.content.visualobjects.parser;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.content.images.PDFVisualImage;
import com.evnotor.pdf4java.content.internal.PDFContentParser;
import com.evnotor.pdf4java.content.text.extraction.ExtendedTextContentParser;
import com.evnotor.pdf4java.content.visualobjects.PDFFormXObjectVisualObject;
import com.evnotor.pdf4java.content.visualobjects.PDFImageVisualObject;
import com.evnotor.pdf4java.content.visualobjects.PDFPathItem;
import com.evnotor.pdf4java.content.visualobjects.PDFPathItemCollection;
import com.evnotor.pdf4java.content.visualobjects.PDFPathItemType;
import com.evnotor.pdf4java.content.visualobjects.PDFPathVisualObject;
import com.evnotor.pdf4java.content.visualobjects.PDFShadingVisualObject;
import com.evnotor.pdf4java.content.visualobjects.PDFTextVisualObject;
import com.evnotor.pdf4java.content.visualobjects.PDFVisualObject;
import com.evnotor.pdf4java.content.visualobjects.PDFVisualObjectCollection;
import com.evnotor.pdf4java.content.visualobjects.PDFVisualObjectGraphicsState;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.encodings.PDFCmapFactory;
import com.evnotor.pdf4java.graphics.PDFBlendMode;
import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.PDFFillMode;
import com.evnotor.pdf4java.graphics.PDFFormXObject;
import com.evnotor.pdf4java.graphics.PDFLineCap;
import com.evnotor.pdf4java.graphics.PDFLineJoin;
import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.graphics.PDFPatternBrush;
import com.evnotor.pdf4java.graphics.PDFPatternPen;
import com.evnotor.pdf4java.graphics.PDFPen;
import com.evnotor.pdf4java.graphics.PDFPoint;
import com.evnotor.pdf4java.graphics.PDFTransparencyGroup;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpaceType;
import com.evnotor.pdf4java.graphics.colors.PDFPatternColor;
import com.evnotor.pdf4java.graphics.colors.PDFPatternColorSpace;
import com.evnotor.pdf4java.graphics.internal.PDFGraphicsState;
import com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperatorType;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentBase;
import com.evnotor.pdf4java.graphics.patterns.PDFPattern;
import com.evnotor.pdf4java.graphics.shadings.PDFShading;
import com.evnotor.pdf4java.internal.imaging.PDFImageDecoder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;

/**
 * One instance handles one content stream; the marked content, optional content and pending path
 * fields below belong to it, while forms drawn from it get their own nested instance.
 */
public class VisualObjectContentParser extends PDFContentParser {

    /**
     * Output list in stream order. Objects from nested form parsers are either appended to it or
     * wrapped in a single form object, depending on the parse context.
     */
    private ArrayList<PDFVisualObject> visualObjects;
    /**
     * Receives the text operators; after each show operator handleOperator reads its accumulated
     * text runs and then clears them.
     */
    private ExtendedTextContentParser textParser;
    /**
     * Pending path in user-space coordinates, built by m, l, c, v, y, re and h. Every painting
     * operator except clip replaces it with a new empty list; clip leaves it pending so the next
     * painting operator uses the same items.
     */
    private ArrayList<PDFPathItem> pathItems;
    /**
     * The value -1 means no marked content identifier is active. Any other value is copied into
     * each object emitted while it holds.
     */
    private int markedContentIdentifier;
    /**
     * Counts open marked content sections since the identifier became active, so the identifier is
     * cleared only at the EMC that closes the section that set it.
     */
    private int markedContentDepth;
    /**
     * Optional content groups for the open marked content sections. The bottom entry comes from
     * the constructor and may be null.
     */
    private Stack<PDFOptionalContentBase> optionalContentStack;
    /**
     * Kept only to hand to the nested parsers created for form XObjects.
     */
    private PDFCmapFactory cmapFactory;

    /**
     * Used directly for nested form XObjects, which receive the parent's current state, marked
     * content identifier and optional content group, and share the parent's work buffer.
     */
    public VisualObjectContentParser(PDFGraphicsState graphicsState, PDFContentStreamContainer contentStreamContainer, PDFCmapFactory cmapFactory, int markedContentIdentifier, PDFOptionalContentBase optionalContentGroup, byte[] buffer) {
        super(contentStreamContainer, graphicsState, buffer);
        this.visualObjects = new ArrayList<PDFVisualObject>();
        // The text parser is given the same container, state, cmap factory, identifier and buffer,
        // so its runs relate to the same stream as the path and image objects.
        this.textParser = new ExtendedTextContentParser(contentStreamContainer, graphicsState, cmapFactory, markedContentIdentifier, buffer);
        this.pathItems = new ArrayList<PDFPathItem>();
        this.markedContentIdentifier = markedContentIdentifier;
        this.markedContentDepth = 0;
        this.optionalContentStack = new Stack<PDFOptionalContentBase>();
        // Seeds the stack so getCurrentOptionalContentGroup returns the inherited group before any
        // BDC is seen; for a top-level stream this entry is null.
        this.optionalContentStack.push(optionalContentGroup);
        this.cmapFactory = cmapFactory;
    }

    /**
     * Top-level entry point: starts from a fresh graphics state with no inherited optional content
     * group.
     */
    public VisualObjectContentParser(PDFContentStreamContainer contentStreamContainer, PDFCmapFactory cmapFactory, int markedContentIdentifier, byte[] buffer) {
        this(new PDFGraphicsState(), contentStreamContainer, cmapFactory, markedContentIdentifier, null, buffer);
    }

    /**
     * Returns the top of the stack without popping it. The result is null when the stack is empty,
     * for example after more EMC than BDC/BMC operators, and also when the entry on top is itself
     * null.
     */
    public PDFOptionalContentBase getCurrentOptionalContentGroup(){
        PDFOptionalContentBase result = null;
        if (!optionalContentStack.isEmpty()) result = optionalContentStack.peek();
        return result;
    }

    /**
     * Returns the field itself, so callers see objects added by later parsing and any change they
     * make affects this parser's list.
     */
    public ArrayList<PDFVisualObject> getVisualObjects() {
        return visualObjects;
    }

    /**
     * Dispatches on the operator type: marked content and state operators update fields or the top
     * graphics state, path operators append to pathItems, painting and XObject operators create
     * visual objects, and text operators go to the text parser. Operator types that no branch
     * tests are ignored.
     */
    @Override
    public void handleOperator(PDFContentStreamOperatorType operator, double[] numericOperands, ArrayList<PDFCosObject> operands, HashSet<PDFCosDictionary> typeXFormsResourcesEncountered) {
        // The inherited context must be a ParseContext, since the cast throws otherwise. It
        // supplies the resource owner and the decode-images and keep-form-XObjects options.
        ParseContext parseContext = (ParseContext)context;
        // Passing the same context on every call keeps the text parser's resource lookups in step
        // when a form XObject swaps the resource owner.
        textParser.setContext(parseContext);
        // The state handlers below change this top-of-stack entry in place. Only q, which pushes a
        // new entry, and the form branch, which rebinds the local variable, work with another
        // entry.
        PDFGraphicsState current = graphicsState.peek();
        // BDC: the first operand is the tag and the second is either an inline property dictionary
        // or a property name.
        if (operator == PDFContentStreamOperatorType.BEGIN_MARKED_CONTENT_PROPERTY_LIST){
            PDFCosName ocObject = null;
            boolean isOptionalContentGroup = false;
            PDFCosDictionary dictionary = null;
            // By default the new section inherits the enclosing group, so a BDC that is not /OC,
            // or whose name is not resolved, keeps the current visibility.
            PDFOptionalContentBase optionalContentGroup = getCurrentOptionalContentGroup();
            if (!operands.isEmpty()) {
                PDFCosObject object = operands.get(0);
                ocObject = object instanceof PDFCosName ? (PDFCosName)object : null;
                // Only the /OC tag makes the second operand be looked up as an optional content
                // group.
                isOptionalContentGroup = ocObject != null && ocObject.getValue().equals("/OC");
            }
            if (operands.size() > 1) {
                PDFCosObject object = operands.get(1);
                dictionary = object instanceof PDFCosDictionary ? (PDFCosDictionary)object : null;
                if (dictionary != null){
                    // An MCID is adopted only when no identifier is active. For example, with -1
                    // active, BDC /P <</MCID 5>> sets it to 5, and a nested BDC with MCID 8 leaves
                    // it at 5.
                    int ci = (int)dictionary.getAsNumber(PDFCosNames.MCID, -1);
                    if (ci != -1 && this.markedContentIdentifier == -1) this.markedContentIdentifier = ci;
                }
                // The same second operand is checked again as a name; an operand cannot be both a
                // dictionary and a name, so at most one of the two checks applies.
                PDFCosObject object1 = operands.get(1);
                ocObject = object1 instanceof PDFCosName ? (PDFCosName)object1 : null;
                if (ocObject != null && isOptionalContentGroup){
                    String ocObjectID = ocObject.getValue();
                    optionalContentGroup = contentStreamContainer.getOptionalContentGroup(ocObjectID);
                }
            }
            // Depth starts counting only once an identifier is active, whether it was just adopted
            // or inherited through the constructor.
            if (markedContentIdentifier != -1) markedContentDepth++;
            // Pushed on every BDC, resolved or not, so that each EMC pops the entry pushed by its
            // own opener.
            optionalContentStack.push(optionalContentGroup);
            // The text parser is synced and then also receives the BDC, so its own marked content
            // handling sees the same sections.
            textParser.forceGraphicsStateUpdate(current);
            textParser.handleOperator(operator, numericOperands, operands, typeXFormsResourcesEncountered);
        }
        else if (operator == PDFContentStreamOperatorType.BEGIN_MARKED_CONTENT){
            if (markedContentDepth > 0) markedContentDepth++;
            optionalContentStack.push(getCurrentOptionalContentGroup());
        }
        else if (operator == PDFContentStreamOperatorType.END_MARKED_CONTENT){
            if (markedContentDepth > 0) markedContentDepth--;
            // This also runs when depth was already 0, so an EMC outside any counted section sets
            // the identifier to -1.
            if (markedContentDepth == 0) this.markedContentIdentifier = -1;
            // Guarded so an unbalanced EMC leaves the stack empty instead of throwing;
            // getCurrentOptionalContentGroup then returns null.
            if (!optionalContentStack.isEmpty()) optionalContentStack.pop();
        }
        else if (operator == PDFContentStreamOperatorType.SAVE_GRAPHICS_STATE)
        {
            // q: the new entry copies the current one through updateFromGraphicsState, so later
            // changes apply only until the matching Q pops it.
            PDFGraphicsState state = new PDFGraphicsState();
            state.updateFromGraphicsState(current);
            this.graphicsState.push(state);
        }
        else if (operator == PDFContentStreamOperatorType.RESTORE_GRAPHICS_STATE){
            // Q discards the top entry along with everything set since the matching q, including a
            // clip set by W or W*.
            this.graphicsState.pop();
        }
        else if (operator == PDFContentStreamOperatorType.SET_GRAPHICS_STATE){
            // gs: the operand is cast to a name without a check. The ExtGState name is recorded
            // even when the resource cannot be resolved.
            PDFCosName stateName = (PDFCosName)operands.get(0);
            current.setExtGraphicsStateID(stateName.getValue());
            PDFCosObject extGStateObject = PDFContentStreamContainer.getResource(parseContext.getResourceOwner(), PDFCosNames.ExtGState, stateName);
            PDFCosDictionary extGState = extGStateObject instanceof PDFCosDictionary ? (PDFCosDictionary)extGStateObject : null;
            // Each key falls back to the current value, so only the keys present in the dictionary
            // change the state; line join and cap go through their enum fromValue converters.
            if (extGState != null){
                current.setLineWidth(extGState.getAsNumber(PDFCosNames.LW, current.getLineWidth()));
                current.setLineJoin(PDFLineJoin.fromValue((int)extGState.getAsNumber(PDFCosNames.LJ, current.getLineJoin().getValue())));
                current.setLineCap(PDFLineCap.fromValue((int)extGState.getAsNumber(PDFCosNames.LC, current.getLineCap().getValue())));
                current.setMiterLimit(extGState.getAsNumber(PDFCosNames.ML, current.getMiterLimit()));
                current.setFillAlpha(extGState.getAsNumber(PDFCosNames.ca, current.getFillAlpha()));
                current.setStrokeAlpha(extGState.getAsNumber(PDFCosNames.CA, current.getStrokeAlpha()));
                current.setFillOverprint(extGState.getAsBool(PDFCosNames.op, current.isFillOverprint()));
                current.setStrokeOverprint(extGState.getAsBool(PDFCosNames.OP, current.isStrokeOverprint()));
                current.setOverprintMode((int)extGState.getAsNumber(PDFCosNames.OPM, current.getOverprintMode()));
                // A missing BM gives /Normal. Any exception from the conversion is swallowed and
                // the previous blend mode stays.
                try{
                    current.setBlendMode(PDFBlendMode.fromString(extGState.getAsString(PDFCosNames.BM, "/Normal")));
                }
                catch (Exception ee) { }
            }
        }
        else if (operator == PDFContentStreamOperatorType.CONCATENATE_MATRIX)
            super.handleConcatenateMatrix(current, numericOperands);
        else if (operator == PDFContentStreamOperatorType.SET_LINE_WIDTH)
            super.handleSetLineWidth(current, numericOperands);
        else if (operator == PDFContentStreamOperatorType.SET_LINE_CAP)
            super.handleSetLineCap(current, numericOperands);
        else if (operator == PDFContentStreamOperatorType.SET_LINE_JOIN)
            super.handleSetLineJoin(current, numericOperands);
        else if (operator == PDFContentStreamOperatorType.SET_LINE_DASH_PATTERN)
            super.handleSetLineDashPattern(current, numericOperands, operands);
        else if (operator == PDFContentStreamOperatorType.MOVE_TO || operator == PDFContentStreamOperatorType.LINE_TO){
            // m and l each store one point read from operands 1 and 2. Points stay in user space
            // until a painting operator applies the CTM in force at that moment.
            PDFPathItem pathItem = new PDFPathItem(operator == PDFContentStreamOperatorType.MOVE_TO ?
                    PDFPathItemType.MOVE_TO : PDFPathItemType.LINE_TO);
            pathItem.setPoints(new PDFPoint[] {new PDFPoint(numericOperands[1], numericOperands[2])});
            pathItems.add(pathItem);
        }
        else if (operator == PDFContentStreamOperatorType.C_CURVE_TO){
            // c stores two control points and the end point, read from operands 1 to 6.
            PDFPathItem pathItem = new PDFPathItem(PDFPathItemType.C_CURVE_TO);
            pathItem.setPoints(new PDFPoint[] {
                new PDFPoint(numericOperands[1], numericOperands[2]),
                new PDFPoint(numericOperands[3], numericOperands[4]),
                new PDFPoint(numericOperands[5], numericOperands[6])
            });
            pathItems.add(pathItem);
        }
        else if (operator == PDFContentStreamOperatorType.V_CURVE_TO || operator == PDFContentStreamOperatorType.Y_CURVE_TO){
            // v and y store only two points, operands 1 to 4. The omitted control point, which
            // differs between them, is implied by the item type.
            PDFPathItem pathItem = new PDFPathItem(operator == PDFContentStreamOperatorType.V_CURVE_TO ?
                    PDFPathItemType.V_CURVE_TO : PDFPathItemType.Y_CURVE_TO);
            pathItem.setPoints(new PDFPoint[] {
                new PDFPoint(numericOperands[1], numericOperands[2]),
                new PDFPoint(numericOperands[3], numericOperands[4])
            });
            pathItems.add(pathItem);
        }
        else if (operator == PDFContentStreamOperatorType.RECTANGLE){
            // re stores two opposite corners: re 10 20 100 50 gives (10,20) and (110,70). Negative
            // width or height yields a second corner below or left of the first.
            PDFPathItem pathItem = new PDFPathItem(PDFPathItemType.RECTANGLE);
            pathItem.setPoints(new PDFPoint[] {
                new PDFPoint(numericOperands[1], numericOperands[2]),
                new PDFPoint(numericOperands[1] + numericOperands[3], numericOperands[2] + numericOperands[4])
            });
            pathItems.add(pathItem);
        }
        else if (operator == PDFContentStreamOperatorType.CLOSE_SUBPATH){
            // h stores an item with no points; transformPathItems passes such items through
            // unchanged.
            PDFPathItem pathItem = new PDFPathItem(PDFPathItemType.CLOSE_SUBPATH);
            pathItems.add(pathItem);
        }
        else if (operator == PDFContentStreamOperatorType.STROKE)
            emitStrokePath(current);
        else if (operator == PDFContentStreamOperatorType.CLOSE_STROKE){
            // s closes the subpath and strokes. The fill operators f, F and f* go to emitFillPath,
            // and B and B* to emitFillStrokePath without a closing item.
            PDFPathItem pathItem = new PDFPathItem(PDFPathItemType.CLOSE_SUBPATH);
            pathItems.add(pathItem);
            emitStrokePath(current);
        }
        else if (operator == PDFContentStreamOperatorType.FILL_NON_ZERO || operator == PDFContentStreamOperatorType.FILL_NON_ZERO_2 ||
            operator == PDFContentStreamOperatorType.FILL_ODD_EVEN)
            emitFillPath(current, operator);
        else if (operator == PDFContentStreamOperatorType.FILL_NON_ZERO_STROKE ||
            operator == PDFContentStreamOperatorType.FILL_EVEN_ODD_STROKE)
            emitFillStrokePath(current, operator);
        else if (operator == PDFContentStreamOperatorType.CLOSE_FILL_NON_ZERO_STROKE ||
                operator == PDFContentStreamOperatorType.CLOSE_FILL_EVEN_ODD_STROKE){
            // b and b* add a closing item and then fill and stroke; emitFillStrokePath chooses
            // even-odd only for B* and b*.
            PDFPathItem pathItem = new PDFPathItem(PDFPathItemType.CLOSE_SUBPATH);
            pathItems.add(pathItem);
            emitFillStrokePath(current, operator);
        }
        else if (operator == PDFContentStreamOperatorType.END_PATH)
            emitPendingPath(current);
        else if (operator == PDFContentStreamOperatorType.SET_CLIP_NON_ZERO ||
                operator == PDFContentStreamOperatorType.SET_CLIP_EVEN_ODD)
            emitClipPath(current, operator);
        else if (operator == PDFContentStreamOperatorType.DISPLAY_XOBJECT){
            // Do: the name is looked up in the XObject resources of the current resource owner.
            // Only Image and Form subtypes produce output.
            PDFCosName xobjectName = (PDFCosName)operands.get(0);
            PDFCosObject xobjectDItem = PDFContentStreamContainer.getResource(parseContext.getResourceOwner(), PDFCosNames.XObject, xobjectName);
            PDFCosStream xobjectStream = xobjectDItem instanceof PDFCosStream ? (PDFCosStream)xobjectDItem : null;
            // A resource that is missing or is not a stream yields no object.
            if(xobjectStream != null) {
                String xobjectSubtype = xobjectStream.getAsString(PDFCosNames.Subtype, "");
                if (xobjectSubtype.equals("/Image")) {
                    // When image decoding is off, an empty image receives only the metadata set
                    // below, so parsing stays cheap.
                    PDFVisualImage image = parseContext.isDecodeImages() ? PDFImageDecoder.decode(xobjectStream, false, true, false, null) : new PDFVisualImage();
                    image.setImageID(xobjectName.getValue());
                    image.setCosImage(xobjectStream);
                    // Images occupy the unit square in their own space, so transforming its four
                    // corners by the CTM gives the placed quadrilateral on the page.
                    PDFPoint[] corners = new PDFPoint[]{
                        new PDFPoint(0,0), new PDFPoint(1, 0), new PDFPoint(1, 1),
                        new PDFPoint(0, 1)
                    };
                    current.getCTM().transformPoints(corners);
                    image.setImageCorners(corners);
                    // Pixel dimensions default to 0 when the keys are absent, which makes both DPI
                    // values 0 as well.
                    image.setWidth((int)xobjectStream.getAsNumber(PDFCosNames.Width, 0));
                    image.setHeight((int)xobjectStream.getAsNumber(PDFCosNames.Height, 0));
                    // DPI is pixels per inch of the displayed size, with 72 points per inch: 300
                    // pixels shown over 72 points gives 300 * 72 / 72 = 300. A zero display size
                    // skips the division.
                    if (image.getDisplayWidth() != 0) image.setDpiX(image.getWidth() * 72 / image.getDisplayWidth());
                    if (image.getDisplayHeight() != 0) image.setDpiY(image.getHeight() * 72 / image.getDisplayHeight());
                    image.setBitsPerComponent((int)xobjectStream.getAsNumber(PDFCosNames.BitsPerComponent, 0));
                    // The color space is only set when the stream has the key, so an image without
                    // it keeps whatever color space PDFVisualImage starts with.
                    if (xobjectStream.get(PDFCosNames.ColorSpace) != null)
                        image.setColorSpace(PDFColorSpace.createFromCosColorSpace(xobjectStream.get(PDFCosNames.ColorSpace)));
                    // Wraps the image with a copy of the CTM and the state fields shared by all
                    // emitted objects, plus the active identifier and group.
                    PDFVisualObject visualObject = new PDFImageVisualObject(image, contentStreamContainer);
                    visualObject.setCTM(new PDFMatrix(current.getCTM()));
                    visualObject.setGraphicsState(new PDFVisualObjectGraphicsState());
                    visualObject.getGraphicsState().setClippingPath(current.getClippingPath());
                    visualObject.getGraphicsState().setFillAlpha(current.getFillAlpha());
                    visualObject.getGraphicsState().setStrokeAlpha(current.getStrokeAlpha());
                    visualObject.getGraphicsState().setFillOverprint(current.isFillOverprint());
                    visualObject.getGraphicsState().setStrokeOverprint(current.isStrokeOverprint());
                    visualObject.getGraphicsState().setOverprintMode(current.getOverprintMode());
                    visualObject.getGraphicsState().setExtGraphicsStateID(current.getExtGraphicsStateID());
                    visualObject.setMarkedContentIdentifier(this.markedContentIdentifier);
                    visualObject.setOptionalContentGroup(getCurrentOptionalContentGroup());
                    visualObjects.add(visualObject);
                }
                else if (xobjectSubtype.equals("/Form")){
                    // Guards against a form that draws itself directly or through other forms: a
                    // stream already in the set returns at once and emits nothing.
                    if (typeXFormsResourcesEncountered.contains(xobjectStream)) return;
                    typeXFormsResourcesEncountered.add(xobjectStream);
                    // The form's own Matrix, if present, is multiplied into the CTM for both the
                    // nested parse and the kept form object.
                    PDFCosArray matrixItem = xobjectStream.getAsCosArray(PDFCosNames.Matrix, null);
                    if (matrixItem != null){
                        PDFMatrix matrix = new PDFMatrix(matrixItem.toDoubleArray());
                        // From here on the branch uses the state returned by
                        // PDFGraphicsState.Create, and the Matrix is multiplied into that state's
                        // CTM.
                        current = PDFGraphicsState.Create(current);
                        current.getCTM().multiply(matrix);
                    }
                    // The nested parser starts from the current state, identifier, group and work
                    // buffer, and gets a container built from the form stream.
                    VisualObjectContentParser contentParser = new VisualObjectContentParser(current,
                        new PDFFormXObject(xobjectStream), cmapFactory, this.markedContentIdentifier, getCurrentOptionalContentGroup(),
                        this.workBuffer);
                    // While the form is parsed its stream records the outer resource owner under
                    // Parent; the entry is set back to null once parsing ends.
                    xobjectStream.put(PDFCosNames.Parent, parseContext.getResourceOwner());
                    PDFCosDictionary originalResource = parseContext.getResourceOwner();
                    // The context is shared with the nested parser, so the resource owner must be
                    // swapped to the form before parsing and restored afterwards, or later lookups
                    // in this stream would search the form's resources.
                    parseContext.setResourceOwner(xobjectStream);
                    contentParser.setContext(parseContext);
                    // Parses the form's decoded content into the nested parser's own list; the
                    // guard set goes along so deeper forms see every form still being parsed.
                    contentParser.parseContent(xobjectStream.getDecodedStream(), true, true, typeXFormsResourcesEncountered);
                    xobjectStream.put(PDFCosNames.Parent, null);
                    parseContext.setResourceOwner(originalResource);
                    // Removed after parsing so the same form can be drawn again later in the
                    // stream without being treated as recursion.
                    typeXFormsResourcesEncountered.remove(xobjectStream);
                    // With kept forms the children go into one form object; otherwise, on the else
                    // branch, they are appended directly and no form object appears.
                    if (parseContext.isKeepFormXObjects()) {
                        PDFPoint[] corners = null;
                        // Without a BBox the corners stay null and width and height stay 0.
                        double minX = 0, minY = 0, maxX = 0, maxY = 0;
                        PDFCosArray boxItem = xobjectStream.getAsCosArray(PDFCosNames.BBox, null);
                        if (boxItem != null){
                            double[] bbox = boxItem.toDoubleArray();
                            // The box is normalised because its corners may come in either order:
                            // [100 50 0 0] gives min (0,0), max (100,50), width 100 and height 50.
                            minX = Math.min(bbox[0], bbox[2]);
                            minY = Math.min(bbox[1], bbox[3]);
                            maxX = Math.max(bbox[0], bbox[2]);
                            maxY = Math.max(bbox[1], bbox[3]);
                            corners = new PDFPoint[] {
                                new PDFPoint(minX, minY),
                                new PDFPoint(maxX, minY),
                                new PDFPoint(maxX, maxY),
                                new PDFPoint(minX, maxY),
                            };
                            // Corners are transformed by the CTM that already includes the form's
                            // Matrix; width and height below stay in form space.
                            current.getCTM().transformPoints(corners);
                        }
                        // The child list is copied into a new ArrayList before it is wrapped in
                        // the collection.
                        ArrayList<PDFVisualObject> objects = new ArrayList<PDFVisualObject>(contentParser.getVisualObjects());
                        PDFFormXObjectVisualObject visualObject = new PDFFormXObjectVisualObject(contentStreamContainer);
                        visualObject.setFormXObjectID(xobjectName.getValue());
                        visualObject.setVisualObjects(new PDFVisualObjectCollection(objects));
                        visualObject.setCTM(new PDFMatrix(current.getCTM()));
                        visualObject.setGraphicsState(new PDFVisualObjectGraphicsState());
                        visualObject.getGraphicsState().setFillAlpha(current.getFillAlpha());
                        visualObject.getGraphicsState().setStrokeAlpha(current.getStrokeAlpha());
                        visualObject.getGraphicsState().setClippingPath(current.getClippingPath());
                        visualObject.getGraphicsState().setFillOverprint(current.isFillOverprint());
                        visualObject.getGraphicsState().setStrokeOverprint(current.isStrokeOverprint());
                        visualObject.getGraphicsState().setOverprintMode(current.getOverprintMode());
                        visualObject.getGraphicsState().setExtGraphicsStateID(current.getExtGraphicsStateID());
                        visualObject.setFormXObjectCorners(corners);
                        visualObject.setWidth(maxX - minX);
                        visualObject.setHeight(maxY - minY);
                        // A Group dictionary, when present, is converted into the form object's
                        // transparency group.
                        PDFCosDictionary transparencyItem = xobjectStream.getAsCosDictionary(PDFCosNames.Group, null);
                        if (transparencyItem != null) visualObject.setTransparencyGroup(PDFTransparencyGroup.createFromCosGroup(transparencyItem));
                        visualObject.setMarkedContentIdentifier(this.markedContentIdentifier);
                        visualObject.setOptionalContentGroup(getCurrentOptionalContentGroup());
                        visualObjects.add(visualObject);
                    }
                    else visualObjects.addAll(contentParser.getVisualObjects());
                }
            }
        }
        else if(operator == PDFContentStreamOperatorType.BEGIN_IMAGE){
            // BI: the inline image dictionary is read from the shared work buffer. Inline images
            // have no resource name, so the image ID is null.
            PDFCosDictionary imgDictionary = parser.readDictionary(workBuffer, 0L, 0);
            PDFVisualImage image = new PDFVisualImage();
            image.setImageID(null);
            PDFPoint[] corners = new PDFPoint[]{
                new PDFPoint(0,0), new PDFPoint(1, 0), new PDFPoint(1, 1),
                new PDFPoint(0, 1)
            };
            current.getCTM().transformPoints(corners);
            image.setImageCorners(corners);
            image.setWidth((int)imgDictionary.getAsNumber(PDFCosNames.Width, 0));
            // Width and height fall back to the abbreviated W and H keys when the full keys are
            // missing or 0.
            if (image.getWidth() == 0) image.setWidth((int)imgDictionary.getAsNumber(PDFCosNames.W, 0));
            image.setHeight((int)imgDictionary.getAsNumber(PDFCosNames.Height, 0));
            if (image.getHeight() == 0) image.setHeight((int)imgDictionary.getAsNumber(PDFCosNames.H, 0));
            // Same DPI calculation as for image XObjects, for example 150 pixels over 36 points
            // gives 300.
            if (image.getDisplayWidth() != 0) image.setDpiX(image.getWidth() * 72 / image.getDisplayWidth());
            if (image.getDisplayHeight() != 0) image.setDpiY(image.getHeight() * 72 / image.getDisplayHeight());
            // handleInlineImage works through a container built around the current resource owner,
            // so named color spaces resolve against the resources of the stream being parsed.
            PDFVisualImage temp = handleInlineImage(new PDFContentStreamContainer((PDFCosDictionaryContainer)parseContext.getResourceOwner()),
                    imgDictionary, parseContext.isDecodeImages(), null);
            // When the inline data yields no image, the object still appears with its geometry but
            // has no stream, color space or bits per component.
            if (temp != null){
                image.setImageStream(temp.getImageStream());
                image.setColorSpace(temp.getColorSpace());
                image.setBitsPerComponent(temp.getBitsPerComponent());
            }
            PDFVisualObject visualObject = new PDFImageVisualObject(image, contentStreamContainer);
            visualObject.setCTM(new PDFMatrix(current.getCTM()));
            visualObject.setGraphicsState(new PDFVisualObjectGraphicsState());
            visualObject.getGraphicsState().setClippingPath(current.getClippingPath());
            visualObject.getGraphicsState().setFillAlpha(current.getFillAlpha());
            visualObject.getGraphicsState().setStrokeAlpha(current.getStrokeAlpha());
            visualObject.getGraphicsState().setFillOverprint(current.isFillOverprint());
            visualObject.getGraphicsState().setStrokeOverprint(current.isStrokeOverprint());
            visualObject.getGraphicsState().setOverprintMode(current.getOverprintMode());
            visualObject.getGraphicsState().setExtGraphicsStateID(current.getExtGraphicsStateID());
            visualObject.setMarkedContentIdentifier(this.markedContentIdentifier);
            visualObject.setOptionalContentGroup(getCurrentOptionalContentGroup());
            visualObjects.add(visualObject);
        }
        else if (operator == PDFContentStreamOperatorType.SET_STROKE_COLORSPACE)
            super.handleSetStrokeColorSpace(current, parseContext.getResourceOwner(), (PDFCosName)operands.get(0));
        else if (operator == PDFContentStreamOperatorType.SET_FILL_COLORSPACE)
            super.handleSetFillColorSpace(current, parseContext.getResourceOwner(), (PDFCosName)operands.get(0));
        else if (operator == PDFContentStreamOperatorType.SET_STROKE_COLOR)
            super.handleSetStrokeColor(current, numericOperands);
        else if (operator == PDFContentStreamOperatorType.SET_STROKE_COLOR_N)
        {
            // SCN: the numeric components are stored first. A name operand under a Pattern stroke
            // color space then selects the pattern.
            super.handleSetStrokeColor(current, numericOperands);
            if (!operands.isEmpty() && current.getStrokeColorSpace().getType() == PDFColorSpaceType.PATTERN){
                PDFPattern pattern = null;
                PDFCosName patternName = (PDFCosName)operands.get(0);
                PDFCosObject patternObject = PDFContentStreamContainer.getResource(((ParseContext)context).getResourceOwner(), PDFCosNames.Pattern, patternName);
                // A pattern resource that is missing or is not a dictionary leaves the pattern
                // null, and the pattern color space is still installed with that null pattern.
                if (patternObject instanceof PDFCosDictionary) pattern = PDFPattern.createFromCosPattern((PDFCosDictionary)patternObject);
                current.setStrokePatternColorID(patternName.getValue());
                current.setStrokeColorSpace(new PDFPatternColorSpace(pattern));
            }
        }
        else if (operator == PDFContentStreamOperatorType.SET_FILL_COLOR)
            super.handleSetFillColor(current, numericOperands);
        else if (operator == PDFContentStreamOperatorType.SET_FILL_COLOR_N){
            // scn follows the same steps as SCN but for the fill color, color space and pattern
            // ID.
            super.handleSetFillColor(current, numericOperands);
            if (!operands.isEmpty() && current.getFillColorSpace().getType() == PDFColorSpaceType.PATTERN){
                PDFPattern pattern = null;
                PDFCosName patternName = (PDFCosName)operands.get(0);
                PDFCosObject patternObject = PDFContentStreamContainer.getResource(((ParseContext)context).getResourceOwner(), PDFCosNames.Pattern, patternName);
                if (patternObject instanceof PDFCosDictionary) pattern = PDFPattern.createFromCosPattern((PDFCosDictionary)patternObject);
                current.setFillPatternColorID(patternName.getValue());
                current.setFillColorSpace(new PDFPatternColorSpace(pattern));
            }
        }
        else if (operator == PDFContentStreamOperatorType.SET_RGB_STROKE)
            super.handleSetRgbStroke(current, numericOperands);
        else if (operator == PDFContentStreamOperatorType.SET_RGB_FILL)
            super.handleSetRgbFill(current, numericOperands);
        else if (operator == PDFContentStreamOperatorType.SET_CMYK_STROKE)
            super.handleSetCmykStroke(current, numericOperands);
        else if (operator == PDFContentStreamOperatorType.SET_CMYK_FILL)
            super.handleSetCmykFill(current, numericOperands);
        else if (operator == PDFContentStreamOperatorType.SET_GRAY_STROKE)
                super.handleSetGrayStroke(current, numericOperands);
        else if (operator == PDFContentStreamOperatorType.SET_GRAY_FILL)
            super.handleSetGrayFill(current, numericOperands);
        else if (operator == PDFContentStreamOperatorType.SET_SHADING)
        {
            // sh paints a named shading directly, with no path; an sh without operands is ignored.
            if (!operands.isEmpty()){
                PDFCosName shadingID = (PDFCosName)operands.get(0);
                PDFCosObject shadingObject = PDFContentStreamContainer.getResource(parseContext.getResourceOwner(), PDFCosNames.Shading, shadingID);
                // A resource that is not a dictionary container, including a missing one, yields
                // no object.
                PDFCosDictionaryContainer dictionary = shadingObject instanceof PDFCosDictionaryContainer ? (PDFCosDictionaryContainer)shadingObject : null;
                if (dictionary != null){
                    PDFShading shading = PDFShading.createFromCosShading(dictionary);
                    // The current clipping path recorded here is what bounds the shading, since sh
                    // has no path of its own.
                    PDFShadingVisualObject visualObject = new PDFShadingVisualObject(contentStreamContainer);
                    visualObject.setShading(shading);
                    visualObject.setShadingID(shadingID.getValue());
                    visualObject.setCTM(new PDFMatrix(current.getCTM()));
                    visualObject.setGraphicsState(new PDFVisualObjectGraphicsState());
                    visualObject.getGraphicsState().setClippingPath(current.getClippingPath());
                    visualObject.getGraphicsState().setFillAlpha(current.getFillAlpha());
                    visualObject.getGraphicsState().setStrokeAlpha(current.getStrokeAlpha());
                    visualObject.getGraphicsState().setFillOverprint(current.isFillOverprint());
                    visualObject.getGraphicsState().setStrokeOverprint(current.isStrokeOverprint());
                    visualObject.getGraphicsState().setOverprintMode(current.getOverprintMode());
                    visualObject.getGraphicsState().setExtGraphicsStateID(current.getExtGraphicsStateID());
                    visualObject.setMarkedContentIdentifier(this.markedContentIdentifier);
                    visualObject.setOptionalContentGroup(getCurrentOptionalContentGroup());
                    visualObjects.add(visualObject);
                }
            }
        }
        else if (operator == PDFContentStreamOperatorType.BEGIN_TEXT)
            super.handleBeginText(current);
        else if (operator == PDFContentStreamOperatorType.SET_TEXT_MATRIX)
            super.handleSetTextMatrix(current, numericOperands);
        else if (operator == PDFContentStreamOperatorType.MOVE_TEXT_POSITION)
            super.handleMoveTextPosition(current, numericOperands);
        else if (operator == PDFContentStreamOperatorType.MOVE_TEXT_POSITION_SET_LEADING)
            super.handleMoveTextPositionSetLeading(current, numericOperands);
        else if (operator == PDFContentStreamOperatorType.MOVE_START_NEXT_TEXT_LINE)
            super.handleMoveStartNextTextLine(current);
        else if (operator == PDFContentStreamOperatorType.SET_CHARACTER_SPACING)
            super.handleSetCharacterSpacing(current, numericOperands);
        else if (operator == PDFContentStreamOperatorType.SET_WORD_SPACING)
            super.handleSetWordSpacing(current, numericOperands);
        else if (operator == PDFContentStreamOperatorType.SET_TEXT_HORIZONTAL_SCALING)
            super.handleSetTextHorizontalScaling(current, numericOperands);
        else if (operator == PDFContentStreamOperatorType.SET_TEXT_LEADING)
            super.handleSetTextLeading(current, numericOperands);
        else if (operator == PDFContentStreamOperatorType.SET_TEXT_RENDERING)
            super.handleSetTextRendering(current, numericOperands);
        else if (operator == PDFContentStreamOperatorType.SET_TEXT_RISE)
            super.handleSetTextRise(current, numericOperands);
        else if (operator == PDFContentStreamOperatorType.SET_TEXT_FONT_AND_SIZE){
            // Tf goes only to the text parser, after syncing it with the current state, because
            // text runs use the font it sets.
            textParser.forceGraphicsStateUpdate(current);
            textParser.handleOperator(operator, numericOperands, operands, typeXFormsResourcesEncountered);
        }
        else if (operator == PDFContentStreamOperatorType.SHOW_TEXT ||
                operator == PDFContentStreamOperatorType.SHOW_TEXT_2 ||
                operator == PDFContentStreamOperatorType.SHOW_TEXT_3 ||
                operator == PDFContentStreamOperatorType.SHOW_TEXT_4){
            // Show operators: the text parser is synced and then fills its run list, which is
            // turned into one text object per run.
            textParser.forceGraphicsStateUpdate(current);
            textParser.handleOperator(operator, numericOperands, operands, typeXFormsResourcesEncountered);
            for (int i = 0; i < textParser.getTextRuns().size(); i++){
                PDFTextVisualObject visualObject = new PDFTextVisualObject(textParser.getTextRuns().get(i), contentStreamContainer);
                visualObject.setRenderingMode(current.getTextRenderingMode());
                visualObject.setCTM(new PDFMatrix(current.getCTM()));
                // Each run gets copies of the CTM and text matrix as they are after the text
                // parser handled the show operator, plus the spacing, scaling, leading, rise and
                // font values of the current state.
                visualObject.setTextMatrix(new PDFMatrix(current.getTm()));
                visualObject.setGraphicsState(new PDFVisualObjectGraphicsState());
                visualObject.getGraphicsState().setClippingPath(current.getClippingPath());
                visualObject.getGraphicsState().setFillAlpha(current.getFillAlpha());
                visualObject.getGraphicsState().setStrokeAlpha(current.getStrokeAlpha());
                visualObject.getGraphicsState().setFillOverprint(current.isFillOverprint());
                visualObject.getGraphicsState().setStrokeOverprint(current.isStrokeOverprint());
                visualObject.getGraphicsState().setOverprintMode(current.getOverprintMode());
                visualObject.getGraphicsState().setExtGraphicsStateID(current.getExtGraphicsStateID());
                visualObject.setCharacterSpacing(current.getCharacterSpacing());
                visualObject.setWordSpacing(current.getWordSpacing());
                visualObject.setHorizontalScaling(current.getHorizontalScaling());
                visualObject.setTextLeading(current.getTextLeading());
                visualObject.setTextRise(current.getTextRise());
                visualObject.setFontDictionary(current.getFontDictionary());
                visualObject.setFontDictionaryID(current.getFontDictionaryID());
                visualObject.setMarkedContentIdentifier(this.markedContentIdentifier);
                visualObject.setOptionalContentGroup(getCurrentOptionalContentGroup());
                visualObjects.add(visualObject);
            }
            // Clearing the runs keeps the next show operator from emitting these runs a second
            // time.
            textParser.getTextRuns().clear();
        }
    }

    /**
     * Builds the pen from the stroke color space: a Pattern space gets a PDFPatternPen, which
     * relies on createColor returning a PDFPatternColor, and any other space gets a plain PDFPen.
     * Line width, cap, join, dash pattern and dash phase are then copied.
     */
    private void applyStrokeStyle(PDFGraphicsState state, PDFPathVisualObject visualObject){
        if (state.getStrokeColorSpace().getType() == PDFColorSpaceType.PATTERN){
            visualObject.setPen(new PDFPatternPen((PDFPatternColor)state.getStrokeColorSpace().createColor(state.getStrokeColor()),
                state.getLineWidth()));
        }
        else visualObject.setPen(new PDFPen(state.getStrokeColorSpace().createColor(state.getStrokeColor()), state.getLineWidth()));
        visualObject.getPen().setLineCap(state.getLineCap());
        visualObject.getPen().setLineJoin(state.getLineJoin());
        visualObject.getPen().setDashPattern(state.getDashPattern());
        visualObject.getPen().setDashOffset(state.getDashPhase());
    }

    /**
     * Each pending item goes through PDFPathItem's copy constructor and gets its points replaced
     * by CTM-transformed ones, so emitted paths are in device space. For example, under a CTM that
     * scales by 2, m 10 20 becomes (20,40).
     */
    private ArrayList<PDFPathItem> transformPathItems(PDFGraphicsState state){
        ArrayList<PDFPathItem> transformedItems = new ArrayList<PDFPathItem>();
        for (int i = 0; i < this.pathItems.size(); i++){
            PDFPathItem pathItem = new PDFPathItem(this.pathItems.get(i));
            // Items with no points, such as close-subpath, are added unchanged.
            if (pathItem.getPoints() != null){
                for (int j = 0; j < pathItem.getPoints().length; j++)
                    pathItem.getPoints()[j] = state.getCTM().transformPoint(pathItem.getPoints()[j]);
            }
            transformedItems.add(pathItem);
        }
        return transformedItems;
    }

    /**
     * S, s: emits the pending path with a pen and no brush or fill mode, then starts a new pending
     * path.
     */
    private void emitStrokePath(PDFGraphicsState state){
        ArrayList<PDFPathItem> transformedItems = transformPathItems(state);
        PDFPathVisualObject visualObject = new PDFPathVisualObject(contentStreamContainer);
        visualObject.setPathItems(new PDFPathItemCollection(transformedItems));
        applyStrokeStyle(state, visualObject);
        visualObject.setCTM(new PDFMatrix(state.getCTM()));
        visualObject.setGraphicsState(new PDFVisualObjectGraphicsState());
        visualObject.getGraphicsState().setClippingPath(state.getClippingPath());
        visualObject.getGraphicsState().setFillAlpha(state.getFillAlpha());
        visualObject.getGraphicsState().setStrokeAlpha(state.getStrokeAlpha());
        visualObject.getGraphicsState().setFillOverprint(state.isFillOverprint());
        visualObject.getGraphicsState().setStrokeOverprint(state.isStrokeOverprint());
        visualObject.getGraphicsState().setOverprintMode(state.getOverprintMode());
        visualObject.getGraphicsState().setExtGraphicsStateID(state.getExtGraphicsStateID());
        visualObject.setMarkedContentIdentifier(this.markedContentIdentifier);
        visualObject.setOptionalContentGroup(getCurrentOptionalContentGroup());
        visualObjects.add(visualObject);
        // Resetting here ensures the next path starts empty; without it the painted items would be
        // painted again.
        this.pathItems = new ArrayList<PDFPathItem>();
    }

    /**
     * f, F, f*: emits the pending path with a brush and fill mode and no pen.
     */
    private void emitFillPath(PDFGraphicsState state, PDFContentStreamOperatorType operator){
        ArrayList<PDFPathItem> transformedItems = transformPathItems(state);
        PDFPathVisualObject visualObject = new PDFPathVisualObject(contentStreamContainer);
        visualObject.setPathItems(new PDFPathItemCollection(transformedItems));
        // Only f* selects even-odd; f and F both use nonzero winding.
        visualObject.setFillMode(operator == PDFContentStreamOperatorType.FILL_ODD_EVEN ? PDFFillMode.EVEN_ODD : PDFFillMode.NON_ZERO_WINDING);
        if (state.getFillColorSpace().getType() == PDFColorSpaceType.PATTERN){
            visualObject.setBrush(new PDFPatternBrush((PDFPatternColor)state.getFillColorSpace().createColor(state.getFillColor())));
        }
        else visualObject.setBrush(new PDFBrush(state.getFillColorSpace().createColor(state.getFillColor())));
        visualObject.setCTM(new PDFMatrix(state.getCTM()));
        visualObject.setGraphicsState(new PDFVisualObjectGraphicsState());
        visualObject.getGraphicsState().setClippingPath(state.getClippingPath());
        visualObject.getGraphicsState().setFillAlpha(state.getFillAlpha());
        visualObject.getGraphicsState().setStrokeAlpha(state.getStrokeAlpha());
        visualObject.getGraphicsState().setFillOverprint(state.isFillOverprint());
        visualObject.getGraphicsState().setStrokeOverprint(state.isStrokeOverprint());
        visualObject.getGraphicsState().setOverprintMode(state.getOverprintMode());
        visualObject.getGraphicsState().setExtGraphicsStateID(state.getExtGraphicsStateID());
        visualObject.setMarkedContentIdentifier(this.markedContentIdentifier);
        visualObject.setOptionalContentGroup(getCurrentOptionalContentGroup());
        visualObjects.add(visualObject);
        this.pathItems = new ArrayList<PDFPathItem>();
    }

    /**
     * B, B*, b, b*: emits one object that carries both the pen and the brush, with even-odd chosen
     * for B* and b*.
     */
    private void emitFillStrokePath(PDFGraphicsState state, PDFContentStreamOperatorType operator){
        ArrayList<PDFPathItem> transformedItems = transformPathItems(state);
        PDFPathVisualObject visualObject = new PDFPathVisualObject(contentStreamContainer);
        visualObject.setPathItems(new PDFPathItemCollection(transformedItems));
        visualObject.setFillMode(operator == PDFContentStreamOperatorType.FILL_EVEN_ODD_STROKE || operator == PDFContentStreamOperatorType.CLOSE_FILL_EVEN_ODD_STROKE ? PDFFillMode.EVEN_ODD : PDFFillMode.NON_ZERO_WINDING);
        applyStrokeStyle(state, visualObject);
        if (state.getFillColorSpace().getType() == PDFColorSpaceType.PATTERN){
            // Unlike emitFillPath, a Pattern fill whose created color is not a PDFPatternColor
            // gives a pattern brush with a null color instead of a cast exception.
            visualObject.setBrush(new PDFPatternBrush(state.getFillColorSpace().createColor(state.getFillColor()) instanceof PDFPatternColor ?
                    (PDFPatternColor)state.getFillColorSpace().createColor(state.getFillColor()) : null));
        }
        else visualObject.setBrush(new PDFBrush(state.getFillColorSpace().createColor(state.getFillColor())));
        visualObject.setCTM(new PDFMatrix(state.getCTM()));
        visualObject.setGraphicsState(new PDFVisualObjectGraphicsState());
        visualObject.getGraphicsState().setClippingPath(state.getClippingPath());
        visualObject.getGraphicsState().setFillAlpha(state.getFillAlpha());
        visualObject.getGraphicsState().setStrokeAlpha(state.getStrokeAlpha());
        visualObject.getGraphicsState().setFillOverprint(state.isFillOverprint());
        visualObject.getGraphicsState().setStrokeOverprint(state.isStrokeOverprint());
        visualObject.getGraphicsState().setOverprintMode(state.getOverprintMode());
        visualObject.getGraphicsState().setExtGraphicsStateID(state.getExtGraphicsStateID());
        visualObject.setMarkedContentIdentifier(this.markedContentIdentifier);
        visualObject.setOptionalContentGroup(getCurrentOptionalContentGroup());
        visualObjects.add(visualObject);
        this.pathItems = new ArrayList<PDFPathItem>();
    }

    /**
     * W, W*: emits the path as a clipping object and makes it the clip of the current state, so
     * objects emitted afterwards refer to it until Q pops this state.
     */
    private void emitClipPath(PDFGraphicsState state, PDFContentStreamOperatorType operator){
        ArrayList<PDFPathItem> transformedItems = transformPathItems(state);
        PDFPathVisualObject visualObject = new PDFPathVisualObject(contentStreamContainer);
        visualObject.setPathItems(new PDFPathItemCollection(transformedItems));
        visualObject.setFillMode(operator == PDFContentStreamOperatorType.SET_CLIP_EVEN_ODD ? PDFFillMode.EVEN_ODD : PDFFillMode.NON_ZERO_WINDING);
        visualObject.setIsClippingPath(true);
        visualObject.setCTM(new PDFMatrix(state.getCTM()));
        visualObject.setGraphicsState(new PDFVisualObjectGraphicsState());
        // The clip object itself records the clip that was in force before it, so nested clips can
        // be followed back.
        visualObject.getGraphicsState().setClippingPath(state.getClippingPath());
        visualObject.getGraphicsState().setFillAlpha(state.getFillAlpha());
        visualObject.getGraphicsState().setStrokeAlpha(state.getStrokeAlpha());
        visualObject.getGraphicsState().setFillOverprint(state.isFillOverprint());
        visualObject.getGraphicsState().setStrokeOverprint(state.isStrokeOverprint());
        visualObject.getGraphicsState().setOverprintMode(state.getOverprintMode());
        visualObject.getGraphicsState().setExtGraphicsStateID(state.getExtGraphicsStateID());
        visualObject.setMarkedContentIdentifier(this.markedContentIdentifier);
        visualObject.setOptionalContentGroup(getCurrentOptionalContentGroup());
        visualObjects.add(visualObject);
        // pathItems is not reset, so the painting operator that follows W uses the same items: in
        // W f the fill is emitted with this clip already set, and in W n emitPendingPath drops
        // them.
        state.setClippingPath(visualObject);
    }

    /**
     * n: emits an unpainted path object with no pen, brush or fill mode, unless the path belongs
     * to a clip.
     */
    private void emitPendingPath(PDFGraphicsState state) {
        // An n with no pending items emits nothing.
        if (this.pathItems.isEmpty()) return;
        // A path ended right after a clipping path was emitted belongs to that clip and is dropped.
        PDFPathVisualObject lastVisualObject = null;
        if (!this.visualObjects.isEmpty())
            lastVisualObject = this.visualObjects.get(this.visualObjects.size() - 1) instanceof PDFPathVisualObject ?
                    (PDFPathVisualObject)this.visualObjects.get(this.visualObjects.size() - 1) : null;
        // Only the last emitted object is checked, so any object emitted between W and n makes the
        // path appear as an unpainted object.
        if (lastVisualObject != null && lastVisualObject.isClippingPath()){
            this.pathItems = new ArrayList<PDFPathItem>();
            return;
        }
        // Otherwise the path is emitted with only the shared state fields, which keeps the
        // geometry of ended paths in the output.
        ArrayList<PDFPathItem> transformedItems = transformPathItems(state);
        PDFPathVisualObject visualObject = new PDFPathVisualObject(contentStreamContainer);
        visualObject.setPathItems(new PDFPathItemCollection(transformedItems));
        visualObject.setCTM(new PDFMatrix(state.getCTM()));
        visualObject.setGraphicsState(new PDFVisualObjectGraphicsState());
        visualObject.getGraphicsState().setClippingPath(state.getClippingPath());
        visualObject.getGraphicsState().setFillAlpha(state.getFillAlpha());
        visualObject.getGraphicsState().setStrokeAlpha(state.getStrokeAlpha());
        visualObject.getGraphicsState().setFillOverprint(state.isFillOverprint());
        visualObject.getGraphicsState().setStrokeOverprint(state.isStrokeOverprint());
        visualObject.getGraphicsState().setOverprintMode(state.getOverprintMode());
        visualObject.getGraphicsState().setExtGraphicsStateID(state.getExtGraphicsStateID());
        visualObject.setMarkedContentIdentifier(this.markedContentIdentifier);
        visualObject.setOptionalContentGroup(getCurrentOptionalContentGroup());
        visualObjects.add(visualObject);
        this.pathItems = new ArrayList<PDFPathItem>();
    }
}
