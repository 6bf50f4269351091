/*
 * Turns each operator reported by the base content parser into a typed operator object and passes
 * it to the page transform, together with the current marked-content dictionaries. Each object is
 * filled with the operator's numeric operands, its name, array or string operands, and any
 * resources looked up by name. When the page transform asks for extended operator information, a
 * second parser sees every operator first and keeps a list of visual objects. Operators that paint
 * paths, clip, show text or draw images take the first matching object from that list and then
 * clear it. Numeric operands arrive in an array whose slot 0 holds the count and whose later slots
 * hold the values.
 */
package com.evnotor.pdf4java.transforms.operators;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.content.images.PDFVisualImage;
import com.evnotor.pdf4java.content.internal.PDFContentParser;
import com.evnotor.pdf4java.content.visualobjects.parser.ParseContext;
import com.evnotor.pdf4java.content.visualobjects.parser.VisualObjectContentParser;
import com.evnotor.pdf4java.content.visualobjects.PDFImageVisualObject;
import com.evnotor.pdf4java.content.visualobjects.PDFPathVisualObject;
import com.evnotor.pdf4java.content.visualobjects.PDFTextVisualObject;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.graphics.PDFLineCap;
import com.evnotor.pdf4java.graphics.PDFLineJoin;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpace;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.operators.PDFBeginImageDataOperator;
import com.evnotor.pdf4java.graphics.operators.PDFBeginMarkedContentOperator;
import com.evnotor.pdf4java.graphics.operators.PDFBeginMarkedContentPropertyListOperator;
import com.evnotor.pdf4java.graphics.operators.PDFCCurveToOperator;
import com.evnotor.pdf4java.graphics.operators.PDFConcatenateMatrixOperator;
import com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperator;
import com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperatorType;
import com.evnotor.pdf4java.graphics.operators.PDFDefineMarkedContentOperator;
import com.evnotor.pdf4java.graphics.operators.PDFDefineMarkedContentPropertyListOperator;
import com.evnotor.pdf4java.graphics.operators.PDFDisplayFormXObjectOperator;
import com.evnotor.pdf4java.graphics.operators.PDFDisplayImageXObjectOperator;
import com.evnotor.pdf4java.graphics.operators.PDFLineToOperator;
import com.evnotor.pdf4java.graphics.operators.PDFMoveTextPositionOperator;
import com.evnotor.pdf4java.graphics.operators.PDFMoveTextPositionSetLeadingOperator;
import com.evnotor.pdf4java.graphics.operators.PDFMoveToOperator;
import com.evnotor.pdf4java.graphics.operators.PDFPathClippingOperator;
import com.evnotor.pdf4java.graphics.operators.PDFPathPaintingOperator;
import com.evnotor.pdf4java.graphics.operators.PDFRectangleOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetCharacterSpacingOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetCmykFillOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetCmykStrokeOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetFillColorNOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetFillColorOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetFillColorSpaceOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetFlatnessToleranceOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetGraphicsStateOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetGrayFillOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetGrayStrokeOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetLineCapOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetLineDashPatternOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetLineJoinOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetLineWidthOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetMiterLimitOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetRenderingIntentOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetRgbFillOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetRgbStrokeOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetShadingOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetStrokeColorNOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetStrokeColorOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetStrokeColorSpaceOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetTextFontAndSizeOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetTextHorizontalScalingOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetTextLeadingOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetTextMatrixOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetTextRenderingOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetTextRiseOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetType3GlyphWidthAndBoundingBoxOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetType3GlyphWidthOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetWordSpacingOperator;
import com.evnotor.pdf4java.graphics.operators.PDFShowText2Operator;
import com.evnotor.pdf4java.graphics.operators.PDFShowText3Operator;
import com.evnotor.pdf4java.graphics.operators.PDFShowText4Operator;
import com.evnotor.pdf4java.graphics.operators.PDFShowTextOperator;
import com.evnotor.pdf4java.graphics.operators.PDFVCurveToOperator;
import com.evnotor.pdf4java.graphics.operators.PDFYCurveToOperator;
import com.evnotor.pdf4java.transforms.PDFPageTransform;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Parser subclass whose output is the stream of operator objects handed to the page transform; the
 * visual-object collector is optional and exists only in the extended information mode.
 */
public class OperatorTransformParser extends PDFContentParser {

    /**
     * Null unless extended operator information is enabled; each null check below then falls back
     * to building operator objects with no visual object.
     */
    private VisualObjectContentParser visualCollector;
    /**
     * Receives every operator built here; it also decides, at construction time, whether the
     * collector is created.
     */
    private PDFPageTransform pageTransform;

    /**
     * The same byte data feeds both this parser and the collector, so both see the same operators
     * in the same order.
     */
    public OperatorTransformParser(PDFContentStreamContainer context, PDFPageTransform pageTransform, byte[] data) {
        super(context, data);
        this.pageTransform = pageTransform;
        if (pageTransform.enableExtendedOperatorInformation()) {
            visualCollector = new VisualObjectContentParser(context, null, -1, data);
            // The collector gets its own parse context: non-strict, with tracking enabled, and
            // bound to the container's content stream container.
            ParseContext pc = new ParseContext(null);
            pc.setContentStreamContainer(context.getContentStreamContainer());
            pc.setStrict(false);
            pc.setTrackingEnabled(true);
            visualCollector.setContext(pc);
        }
    }

    /**
     * Sends the operator to the collector, then picks one branch by operator type. Each branch
     * reads only the operand slots its operator uses, so parms must hold at least that many
     * values, for example six for a matrix and one for a line width.
     */
    @Override
    public void handleOperator(PDFContentStreamOperatorType operator, double[] parms, ArrayList<PDFCosObject> arguments, HashSet<PDFCosDictionary> previousMcids) {
        // This call must come before the branches read the collector's list, so the list already
        // reflects this operator; reversing the order would attach the previous operator's object
        // or none.
        if (visualCollector != null) {
            visualCollector.handleOperator(operator, parms, arguments, previousMcids);
        }

        // Stays null for operator types that no branch handles; such operators reach only the
        // collector and never the page transform.
        PDFContentStreamOperator op = null;

        // These operators take no operands, so the generic operator object holds only the type.
        if (operator == PDFContentStreamOperatorType.BEGIN_TEXT ||
                operator == PDFContentStreamOperatorType.END_TEXT ||
                operator == PDFContentStreamOperatorType.BEGIN_COMPATIBILITY_SECTION ||
                operator == PDFContentStreamOperatorType.END_COMPATIBILITY_SECTION ||
                operator == PDFContentStreamOperatorType.END_MARKED_CONTENT ||
                operator == PDFContentStreamOperatorType.CLOSE_SUBPATH ||
                operator == PDFContentStreamOperatorType.SAVE_GRAPHICS_STATE ||
                operator == PDFContentStreamOperatorType.RESTORE_GRAPHICS_STATE ||
                operator == PDFContentStreamOperatorType.MOVE_START_NEXT_TEXT_LINE) {
            op = new PDFContentStreamOperator(operator);
        } else if (operator == PDFContentStreamOperatorType.CLOSE_FILL_NON_ZERO_STROKE ||
                operator == PDFContentStreamOperatorType.CLOSE_FILL_EVEN_ODD_STROKE ||
                operator == PDFContentStreamOperatorType.FILL_NON_ZERO_STROKE ||
                operator == PDFContentStreamOperatorType.FILL_EVEN_ODD_STROKE ||
                operator == PDFContentStreamOperatorType.FILL_NON_ZERO ||
                operator == PDFContentStreamOperatorType.FILL_NON_ZERO_2 ||
                operator == PDFContentStreamOperatorType.FILL_ODD_EVEN ||
                operator == PDFContentStreamOperatorType.END_PATH ||
                operator == PDFContentStreamOperatorType.STROKE ||
                operator == PDFContentStreamOperatorType.CLOSE_STROKE) {
            // Takes the first collected object only when it is a path, then clears the list; if
            // the list starts with another type, it is left as is and the operator gets a null
            // path. For "0 0 10 10 re f", the rectangle branch builds its own operator, and on "f"
            // the painting operator receives the path the collector then holds at index 0.
            PDFPathVisualObject pathObject = null;
            if (visualCollector != null && !visualCollector.getVisualObjects().isEmpty() && visualCollector.getVisualObjects().get(0) instanceof PDFPathVisualObject) {
                pathObject = (PDFPathVisualObject)visualCollector.getVisualObjects().get(0);
                visualCollector.getVisualObjects().clear();
            }
            op = new PDFPathPaintingOperator(operator, pathObject);
        } else if (operator == PDFContentStreamOperatorType.SET_CLIP_NON_ZERO || operator == PDFContentStreamOperatorType.SET_CLIP_EVEN_ODD) {
            // Uses the same take-and-clear rule as path painting, so the clipping operator carries
            // the collector's path object, or null.
            PDFPathVisualObject pathObject = null;
            if (visualCollector != null && !visualCollector.getVisualObjects().isEmpty() && visualCollector.getVisualObjects().get(0) instanceof PDFPathVisualObject) {
                pathObject = (PDFPathVisualObject)visualCollector.getVisualObjects().get(0);
                visualCollector.getVisualObjects().clear();
            }
            op = new PDFPathClippingOperator(operator, pathObject);
        } else if (operator == PDFContentStreamOperatorType.C_CURVE_TO) {
            // The six operands sit in slots 1 to 6; slot 0 is the count and is never passed on.
            op = new PDFCCurveToOperator(parms[1], parms[2], parms[3], parms[4], parms[5], parms[6]);
        } else if (operator == PDFContentStreamOperatorType.CONCATENATE_MATRIX) {
            op = new PDFConcatenateMatrixOperator(parms[1], parms[2], parms[3], parms[4], parms[5], parms[6]);
        } else if (operator == PDFContentStreamOperatorType.SET_TYPE_3GLYPH_WIDTH) {
            op = new PDFSetType3GlyphWidthOperator(parms[1], parms[2]);
        } else if (operator == PDFContentStreamOperatorType.SET_TYPE3_GLYPH_WIDTH_AND_BOUNDING_BOX) {
            op = new PDFSetType3GlyphWidthAndBoundingBoxOperator(parms[1], parms[2], parms[3], parms[4], parms[5], parms[6]);
        } else if (operator == PDFContentStreamOperatorType.SET_GRAY_FILL) {
            // Gray takes one operand, RGB three and CMYK four, always read from slot 1 onward.
            op = new PDFSetGrayFillOperator(parms[1]);
        } else if (operator == PDFContentStreamOperatorType.SET_GRAY_STROKE) {
            op = new PDFSetGrayStrokeOperator(parms[1]);
        } else if (operator == PDFContentStreamOperatorType.SET_RGB_FILL) {
            op = new PDFSetRgbFillOperator(parms[1], parms[2], parms[3]);
        } else if (operator == PDFContentStreamOperatorType.SET_RGB_STROKE) {
            op = new PDFSetRgbStrokeOperator(parms[1], parms[2], parms[3]);
        } else if (operator == PDFContentStreamOperatorType.SET_CMYK_FILL) {
            op = new PDFSetCmykFillOperator(parms[1], parms[2], parms[3], parms[4]);
        } else if (operator == PDFContentStreamOperatorType.SET_CMYK_STROKE) {
            op = new PDFSetCmykStrokeOperator(parms[1], parms[2], parms[3], parms[4]);
        } else if (operator == PDFContentStreamOperatorType.SET_FLATNESS_TOLERANCE) {
            op = new PDFSetFlatnessToleranceOperator(parms[1]);
        } else if (operator == PDFContentStreamOperatorType.SET_LINE_JOIN) {
            // The cast truncates toward zero before the enum lookup, so 2.0 gives 2 and 1.9 gives
            // 1.
            op = new PDFSetLineJoinOperator(PDFLineJoin.fromValue((int)parms[1]));
        } else if (operator == PDFContentStreamOperatorType.SET_LINE_CAP) {
            op = new PDFSetLineCapOperator(PDFLineCap.fromValue((int)parms[1]));
        } else if (operator == PDFContentStreamOperatorType.LINE_TO) {
            op = new PDFLineToOperator(parms[1], parms[2]);
        } else if (operator == PDFContentStreamOperatorType.MOVE_TO) {
            op = new PDFMoveToOperator(parms[1], parms[2]);
        } else if (operator == PDFContentStreamOperatorType.SET_MITER_LIMIT) {
            op = new PDFSetMiterLimitOperator(parms[1]);
        } else if (operator == PDFContentStreamOperatorType.RECTANGLE) {
            op = new PDFRectangleOperator(parms[1], parms[2], parms[3], parms[4]);
        } else if (operator == PDFContentStreamOperatorType.SET_FILL_COLOR) {
            // Takes as many values as the count announces, so any number of color components fits;
            // parms {3, 0.2, 0.4, 0.6} gives {0.2, 0.4, 0.6}.
            double[] color = copyOperands(parms);
            op = new PDFSetFillColorOperator(color);
        } else if (operator == PDFContentStreamOperatorType.SET_STROKE_COLOR) {
            double[] color = copyOperands(parms);
            op = new PDFSetStrokeColorOperator(color);
        } else if (operator == PDFContentStreamOperatorType.SET_FILL_COLOR_N) {
            // A zero count leaves color null rather than an empty array, so an operator given only
            // a name carries no values.
            double[] color = null;
            if (parms[0] > 0) {
                color = copyOperands(parms);
            }

            PDFCosName patternName = null;
            // Only the first non-numeric operand is used, and the cast requires it to be a name;
            // anything else throws ClassCastException.
            if (arguments.size() > 0) {
                patternName = (PDFCosName)arguments.get(0);
            }

            op = new PDFSetFillColorNOperator(color, patternName);
        } else if (operator == PDFContentStreamOperatorType.SET_STROKE_COLOR_N) {
            // Follows the same rule as the fill variant: a null color when no numbers were given,
            // and an optional name from the first argument.
            double[] color = null;
            if (parms[0] > 0) {
                color = copyOperands(parms);
            }

            PDFCosName patternName = null;
            if (arguments.size() > 0) {
                patternName = (PDFCosName)arguments.get(0);
            }

            op = new PDFSetStrokeColorNOperator(color, patternName);
        } else if (operator == PDFContentStreamOperatorType.SET_CHARACTER_SPACING) {
            op = new PDFSetCharacterSpacingOperator(parms[1]);
        } else if (operator == PDFContentStreamOperatorType.MOVE_TEXT_POSITION) {
            op = new PDFMoveTextPositionOperator(parms[1], parms[2]);
        } else if (operator == PDFContentStreamOperatorType.MOVE_TEXT_POSITION_SET_LEADING) {
            op = new PDFMoveTextPositionSetLeadingOperator(parms[1], parms[2]);
        } else if (operator == PDFContentStreamOperatorType.SET_TEXT_LEADING) {
            op = new PDFSetTextLeadingOperator(parms[1]);
        } else if (operator == PDFContentStreamOperatorType.SET_TEXT_MATRIX) {
            // The six text matrix values are passed in operand order from slots 1 to 6.
            op = new PDFSetTextMatrixOperator(parms[1], parms[2], parms[3], parms[4], parms[5], parms[6]);
        } else if (operator == PDFContentStreamOperatorType.SET_TEXT_RENDERING) {
            op = new PDFSetTextRenderingOperator((int)parms[1]);
        } else if (operator == PDFContentStreamOperatorType.SET_TEXT_RISE) {
            op = new PDFSetTextRiseOperator(parms[1]);
        } else if (operator == PDFContentStreamOperatorType.SET_WORD_SPACING) {
            op = new PDFSetWordSpacingOperator(parms[1]);
        } else if (operator == PDFContentStreamOperatorType.SET_TEXT_HORIZONTAL_SCALING) {
            op = new PDFSetTextHorizontalScalingOperator(parms[1]);
        } else if (operator == PDFContentStreamOperatorType.V_CURVE_TO) {
            op = new PDFVCurveToOperator(parms[1], parms[2], parms[3], parms[4]);
        } else if (operator == PDFContentStreamOperatorType.SET_LINE_WIDTH) {
            op = new PDFSetLineWidthOperator(parms[1]);
        } else if (operator == PDFContentStreamOperatorType.Y_CURVE_TO) {
            op = new PDFYCurveToOperator(parms[1], parms[2], parms[3], parms[4]);
        } else if (operator == PDFContentStreamOperatorType.SET_FILL_COLORSPACE) {

            PDFCosName colorSpaceName = null;
            PDFCosObject colorSpaceObject = null;
            // The name is looked up in the container's color space resources. If no resource
            // matches, the name itself is passed to createFromCosColorSpace. With no argument,
            // both stay null and that call receives null.
            if (!arguments.isEmpty()) {
                colorSpaceName = (PDFCosName)arguments.get(0);
                colorSpaceObject = ((PDFContentStreamContainer)this.context).getColorSpaceResource(colorSpaceName);
                if (colorSpaceObject == null) {
                    colorSpaceObject = colorSpaceName;
                }
            }

            op = new PDFSetFillColorSpaceOperator(colorSpaceName, PDFColorSpace.createFromCosColorSpace(colorSpaceObject));
            // The operator keeps the context only when it is a content stream container; otherwise
            // it gets null.
            op.setContext(this.context instanceof PDFContentStreamContainer ? (PDFContentStreamContainer) this.context : null);
        } else if (operator == PDFContentStreamOperatorType.SET_STROKE_COLORSPACE) {

            PDFCosName colorSpaceName = null;
            PDFCosObject colorSpaceObject = null;
            // Uses the same lookup and name fallback as the fill color space branch.
            if (!arguments.isEmpty()) {
                colorSpaceName = (PDFCosName)arguments.get(0);
                colorSpaceObject = ((PDFContentStreamContainer)this.context).getColorSpaceResource(colorSpaceName);
                if (colorSpaceObject == null) {
                    colorSpaceObject = colorSpaceName;
                }
            }

            op = new PDFSetStrokeColorSpaceOperator(colorSpaceName, PDFColorSpace.createFromCosColorSpace(colorSpaceObject));
            op.setContext(this.context instanceof PDFContentStreamContainer ? (PDFContentStreamContainer) this.context : null);
        } else if (operator == PDFContentStreamOperatorType.SET_GRAPHICS_STATE) {

            PDFCosName extendedGraphicsState = null;
            // Only the resource name is stored; the graphics state dictionary itself is not looked
            // up here.
            if (!arguments.isEmpty()) {
                extendedGraphicsState = (PDFCosName)arguments.get(0);
            }

            op = new PDFSetGraphicsStateOperator(extendedGraphicsState);
        } else if (operator == PDFContentStreamOperatorType.SET_SHADING) {

            PDFCosName shadingName = null;
            PDFCosDictionaryContainer shadingObject = null;
            // The shading is kept only when the resource is a dictionary container. A missing
            // resource or any other type leaves shadingObject null, but the name is still passed
            // on.
            if (!arguments.isEmpty()) {
                shadingName = (PDFCosName)arguments.get(0);
                PDFContentStreamContainer pdfObjectResourceContext = (PDFContentStreamContainer)this.context;
                shadingObject = (pdfObjectResourceContext.getShadingResource(shadingName) instanceof PDFCosDictionaryContainer) ? (PDFCosDictionaryContainer)pdfObjectResourceContext.getShadingResource(shadingName) : null;
            }

            op = new PDFSetShadingOperator(shadingName, shadingObject);
        } else if (operator == PDFContentStreamOperatorType.SET_RENDERING_INTENT) {

            PDFCosName intentName = null;
            if (!arguments.isEmpty()) {
                intentName = (PDFCosName)arguments.get(0);
            }

            op = new PDFSetRenderingIntentOperator(intentName);

        } else if (operator == PDFContentStreamOperatorType.BEGIN_MARKED_CONTENT_PROPERTY_LIST) {

            // The property list is the second argument when present and is passed as is, without
            // any resource lookup.
            PDFCosName tag = null;
            if (!arguments.isEmpty()) {
                tag = (PDFCosName)arguments.get(0);
            }
            PDFCosObject propertyList = arguments.size() > 1 ? arguments.get(1) : null;

            op = new PDFBeginMarkedContentPropertyListOperator(tag, propertyList);

        } else if (operator == PDFContentStreamOperatorType.BEGIN_MARKED_CONTENT) {

            PDFCosName tag = null;
            if (!arguments.isEmpty()) {
                tag = (PDFCosName)arguments.get(0);
            }

            op = new PDFBeginMarkedContentOperator(tag);

        } else if (operator == PDFContentStreamOperatorType.DEFINE_MARKED_CONTENT_PROPERTY_LIST) {

            // Uses the same argument layout as the begin form: the tag first, then an optional
            // property list.
            PDFCosName tag = null;
            if (!arguments.isEmpty()) {
                tag = (PDFCosName)arguments.get(0);
            }
            PDFCosObject propertyList = arguments.size() > 1 ? arguments.get(1) : null;

            op = new PDFDefineMarkedContentPropertyListOperator(tag, propertyList);

        } else if (operator == PDFContentStreamOperatorType.DEFINE_MARKED_CONTENT) {

            PDFCosName tag = null;
            if (!arguments.isEmpty()) {
                tag = (PDFCosName)arguments.get(0);
            }

            op = new PDFDefineMarkedContentOperator(tag);

        } else if (operator == PDFContentStreamOperatorType.SET_LINE_DASH_PATTERN) {

            // The dash array is the non-numeric operand and the phase the numeric one, so for "[3
            // 2] 0 d" arguments holds [3 2] and parms[1] holds 0.
            PDFCosArray lineDashPattern = null;
            if (!arguments.isEmpty()) {
                lineDashPattern = (PDFCosArray)arguments.get(0);
            }

            double[] dashArray = lineDashPattern != null ? lineDashPattern.toDoubleArray() : null;
            double phase = parms[1];

            op = new PDFSetLineDashPatternOperator(dashArray, phase);

        } else if (operator == PDFContentStreamOperatorType.DISPLAY_XOBJECT) {
            PDFCosStream xobjectStream = null;
            // The name is read with no empty check, so this operator needs at least one argument.
            PDFCosName xObjectName = (PDFCosName)arguments.get(0);
            // This cast, like those in the color space, shading and font branches, requires the
            // context to be a content stream container.
            PDFContentStreamContainer pdfObjectResourceContext = (PDFContentStreamContainer)this.context;
            PDFCosObject xobjectResource = pdfObjectResourceContext.getXObjectResource(xObjectName);
            // A resource that is missing or is not a stream leaves xobjectStream null.
            if (xobjectResource instanceof PDFCosStream) {
                xobjectStream = (PDFCosStream)xobjectResource;
            }

            PDFImageVisualObject imageVisualObject = null;
            // An image object is taken and the list cleared before the subtype is checked, so for
            // a form XObject that object is dropped.
            if (visualCollector != null && !visualCollector.getVisualObjects().isEmpty() && visualCollector.getVisualObjects().get(0) instanceof PDFImageVisualObject) {
                imageVisualObject = (PDFImageVisualObject)visualCollector.getVisualObjects().get(0);
                visualCollector.getVisualObjects().clear();
            }

            if (xobjectStream != null) {
                // Only a Subtype of /Image yields an image operator with its stream; every other
                // subtype becomes a form operator that carries only the name.
                if (xobjectStream.getAsString(PDFCosNames.Subtype, null).equals("/Image")) {
                    op = new PDFDisplayImageXObjectOperator((PDFCosName)arguments.get(0), xobjectStream, imageVisualObject);
                } else {
                    op = new PDFDisplayFormXObjectOperator((PDFCosName)arguments.get(0));
                }
            } else {
                // An XObject without a stream resource is still sent as an image operator, with a
                // null stream and whatever visual object was taken.
                op = new PDFDisplayImageXObjectOperator((PDFCosName)arguments.get(0), null, imageVisualObject);
            }

            op.setContext(pdfObjectResourceContext);
        } else if (operator == PDFContentStreamOperatorType.SET_TEXT_FONT_AND_SIZE) {

            PDFCosName fontName = null;
            PDFFont font = null;
            if (!arguments.isEmpty()) {
                fontName = (PDFCosName)arguments.get(0);
                // A font is built only when the resource exists; an unknown name gives an operator
                // with the name and size but a null font.
                PDFCosDictionary fontResource = ((PDFContentStreamContainer)this.context).getFontResource(fontName);
                if (fontResource != null) {
                    font = PDFFont.createFont(fontResource);
                }
            }
            // The size is the single numeric operand, while the font name comes from arguments.
            double size = parms[1];

            op = new PDFSetTextFontAndSizeOperator(fontName, size, font);
            op.setContext(this.context instanceof PDFContentStreamContainer ? (PDFContentStreamContainer)this.context : null);

        } else if (operator == PDFContentStreamOperatorType.SHOW_TEXT) {

            PDFCosString text = null;
            if (!arguments.isEmpty()) {
                text = (PDFCosString)arguments.get(0);
            }

            PDFTextVisualObject textVisualObject = null;
            // Text operators take the first collected object only when it is text, then clear the
            // list, so each one carries the text object the collector holds after this operator,
            // or null.
            if (visualCollector != null && !visualCollector.getVisualObjects().isEmpty() && visualCollector.getVisualObjects().get(0) instanceof PDFTextVisualObject) {
                textVisualObject = (PDFTextVisualObject)visualCollector.getVisualObjects().get(0);
                visualCollector.getVisualObjects().clear();
            }
            op = new PDFShowTextOperator(text, textVisualObject);

        } else if (operator == PDFContentStreamOperatorType.SHOW_TEXT_2) {

            // This form's operand is an array rather than a string, and the cast requires it to be
            // one.
            PDFCosArray text = null;
            if (!arguments.isEmpty()) {
                text = (PDFCosArray)arguments.get(0);
            }

            PDFTextVisualObject textVisualObject = null;
            if (visualCollector != null && !visualCollector.getVisualObjects().isEmpty() && visualCollector.getVisualObjects().get(0) instanceof PDFTextVisualObject) {
                textVisualObject = (PDFTextVisualObject)visualCollector.getVisualObjects().get(0);
                visualCollector.getVisualObjects().clear();
            }
            op = new PDFShowText2Operator(text, textVisualObject);

        } else if (operator == PDFContentStreamOperatorType.SHOW_TEXT_3) {

            PDFCosString text = null;
            if (!arguments.isEmpty()) {
                text = (PDFCosString)arguments.get(0);
            }

            PDFTextVisualObject textVisualObject = null;
            if (visualCollector != null && !visualCollector.getVisualObjects().isEmpty() && visualCollector.getVisualObjects().get(0) instanceof PDFTextVisualObject) {
                textVisualObject = (PDFTextVisualObject)visualCollector.getVisualObjects().get(0);
                visualCollector.getVisualObjects().clear();
            }
            op = new PDFShowText3Operator(text, textVisualObject);

        } else if (operator == PDFContentStreamOperatorType.SHOW_TEXT_4) {

            PDFCosString text = null;
            if (!arguments.isEmpty()) {
                text = (PDFCosString)arguments.get(0);
            }

            PDFTextVisualObject textVisualObject = null;
            if (visualCollector != null && !visualCollector.getVisualObjects().isEmpty() && visualCollector.getVisualObjects().get(0) instanceof PDFTextVisualObject) {
                textVisualObject = (PDFTextVisualObject)visualCollector.getVisualObjects().get(0);
                visualCollector.getVisualObjects().clear();
            }
            // This form carries two numeric operands, from slots 1 and 2, alongside the string.
            op = new PDFShowText4Operator(text, parms[1], parms[2], textVisualObject);

        } else if (operator == PDFContentStreamOperatorType.BEGIN_IMAGE) {

            // When the collector already holds an image object, its COS image dictionary is reused
            // and no raw bytes are passed.
            if (visualCollector != null && !visualCollector.getVisualObjects().isEmpty() && visualCollector.getVisualObjects().get(0) instanceof PDFImageVisualObject) {
                PDFImageVisualObject imageVisualObject = (PDFImageVisualObject)visualCollector.getVisualObjects().get(0);
                visualCollector.getVisualObjects().clear();
                op = new PDFBeginImageDataOperator(imageVisualObject.getImage().getCosImage(), null, imageVisualObject);
            }
            else {
                // Otherwise the inline image dictionary is read from the work buffer inherited
                // from the base parser.
                PDFCosDictionary dict = parser.readDictionary(workBuffer, 0L, 0);

                // The abbreviated CS entry is read before handleInlineImage, and ColorSpace is
                // read from the dictionary after that call; both go onto the operator.
                PDFCosName originalCS = dict.getAsCosName(PDFCosNames.CS, null);
                PDFVisualImage i = handleInlineImage((this.context instanceof PDFContentStreamContainer) ? ((PDFContentStreamContainer)this.context) : null, dict, true, null);
                PDFCosObject resolvedCS = dict.get(PDFCosNames.ColorSpace);

                // The buffer is sized to the image stream's length, cast to int, so writeTo fills
                // it to that length.
                byte[] imageBytes = new byte[(int)i.getImageStream().getLength()];
                MemoryStream ms = new MemoryStream(imageBytes);
                i.getImageStream().writeTo(ms);
                // Image mask samples are stored inverted
                if (i.isImageMask()) {
                    // Each byte is XORed with 0xFF, so 0x00 becomes 0xFF and 0x0F becomes 0xF0;
                    // this runs only for image masks.
                    for (int n = 0; n < imageBytes.length; n++) {
                        imageBytes[n] = (byte) (0xFF ^ imageBytes[n]);
                    }
                }
                // Filter is set to null so the dictionary given to the operator names no filter
                // for the bytes copied above.
                dict.put(PDFCosNames.Filter, null);

                op = new PDFBeginImageDataOperator(dict, imageBytes);
                ((PDFBeginImageDataOperator)op).setOriginalColorSpace(resolvedCS);
                ((PDFBeginImageDataOperator)op).setOriginalColorSpaceID(originalCS);

            }
        }
        // Only built operators reach the page transform, in stream order, with the marked-content
        // dictionaries passed through unchanged.
        if (op != null) {
            pageTransform.zInternalMethod21(op, previousMcids);
        }
    }

    /**
     * Copies operand values from a parms array whose slot 0 is the count, clamping the count to
     * the values present. {3, 0.1, 0.2, 0.3} yields three values, a count of 5 in a four-slot
     * array also yields three, and a zero or negative count yields an empty array.
     */
    private static double[] copyOperands(double[] parms) {
        int count = Math.max(0, Math.min((int)parms[0], parms.length - 1));
        double[] values = new double[count];
        System.arraycopy(parms, 1, values, 0, count);
        return values;
    }
}
