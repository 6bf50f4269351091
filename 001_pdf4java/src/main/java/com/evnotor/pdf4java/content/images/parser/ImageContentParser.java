/*
 * Walks a content stream, tracking the graphics state stack through q, Q and cm, and records a
 * PDFVisualImage for each image painted by Do or an inline BI. Each image's unit square is mapped
 * through the current CTM to give its page corners and resolution. With drilling on, each form
 * painted by Do gets a child parser seeded with the current state and the form /Matrix, and the
 * child's images are appended here. The shared seenObjects set stops a form from being parsed
 * again inside itself.
 */
package com.evnotor.pdf4java.content.images.parser;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.content.images.PDFVisualImage;
import com.evnotor.pdf4java.content.internal.PDFContentParser;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.graphics.PDFFormXObject;
import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.graphics.PDFPoint;
import com.evnotor.pdf4java.graphics.internal.PDFGraphicsState;
import com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperatorType;
import com.evnotor.pdf4java.internal.imaging.PDFImageDecoder;

import java.util.ArrayList;
import java.util.HashSet;

/// Collects the images (XObjects and inline) a content stream paints, with their corners in page space.
public class ImageContentParser extends PDFContentParser
{
    /**
     * Images in painting order; a form's images are inserted where its Do occurs.
     */
    private final ArrayList<PDFVisualImage> images = new ArrayList<>();
    private boolean drillIntoNestedFormXObjects;

    public ImageContentParser(PDFContentStreamContainer contentStreamContainer, byte[] workBuffer)
    {
        super(contentStreamContainer, workBuffer);
    }

    /// Whether images painted inside form XObjects are collected too.
    public void setDrillIntoNestedFormXObjects(boolean value)
    {
        drillIntoNestedFormXObjects = value;
    }

    /// The images found so far.
    public ArrayList<PDFVisualImage> getImages()
    {
        return images;
    }

    /// Follows q, Q and cm, decodes the images painted by Do and BI with their corners, and
    /// parses the forms painted by Do when drilling into them. The context is the resource owner.
    @Override
    public void handleOperator(PDFContentStreamOperatorType operatorType, double[] operandValues, ArrayList<PDFCosObject> operands, HashSet<PDFCosDictionary> seenObjects)
    {
        // Operators whose operands fail the base check are skipped entirely.
        if (!isValidOperator(operatorType, operandValues, operands))
            return;
        PDFGraphicsState gs = graphicsState.peek();
        // Q pops only while more than one state remains, so an unbalanced Q never empties the
        // stack that later peek calls read.
        if (operatorType == PDFContentStreamOperatorType.SAVE_GRAPHICS_STATE)
            graphicsState.push(PDFGraphicsState.Create(gs));
        else if (operatorType == PDFContentStreamOperatorType.RESTORE_GRAPHICS_STATE && graphicsState.size() > 1)
            graphicsState.pop();
        else if (operatorType == PDFContentStreamOperatorType.CONCATENATE_MATRIX)
            handleConcatenateMatrix(gs, operandValues);
        else if (operatorType == PDFContentStreamOperatorType.BEGIN_IMAGE)
        {
            PDFVisualImage image = handleInlineImage(contentStreamContainer, null, true, null);
            if (image != null)
                addImage(image, gs);
        }
        else if (operatorType == PDFContentStreamOperatorType.DISPLAY_XOBJECT)
        {
            PDFCosDictionary owner = (PDFCosDictionary) context;
            PDFCosObject o = PDFContentStreamContainer.getResource(owner, PDFCosNames.XObject, (PDFCosName) operands.get(0));
            PDFCosStream stream = o instanceof PDFCosStream ? (PDFCosStream) o : null;
            // A name that resolves to nothing, or to a non-stream object, is ignored.
            if (stream == null)
                return;
            // A missing /Subtype reads as the empty string and so matches neither branch.
            String subtype = stream.getAsString(PDFCosNames.Subtype, "");
            if (subtype.equals("/Image"))
            {
                // The image gets the operand name as its ID and the XObject stream as its source,
                // which getInterpolate reads.
                PDFVisualImage image = PDFImageDecoder.decode(stream, true, true, false, null);
                image.setImageID(((PDFCosName) operands.get(0)).getValue());
                image.setCosImage(stream);
                addImage(image, gs);
            }
            else if (subtype.equals("/Form") && drillIntoNestedFormXObjects && !seenObjects.contains(stream))
            {
                // Added before the form is parsed and removed afterwards, so a form reached
                // through itself is skipped, while one painted twice in sequence is collected
                // twice.
                seenObjects.add(stream);
                PDFGraphicsState formState = PDFGraphicsState.Create(gs);
                PDFCosArray matrix = stream.getAsCosArray(PDFCosNames.Matrix, null);
                if (matrix != null)
                    formState.getCTM().multiply(new PDFMatrix(matrix.toDoubleArray()));
                ImageContentParser formParser = new ImageContentParser(new PDFFormXObject(stream), workBuffer);
                formParser.setDrillIntoNestedFormXObjects(true);
                formParser.forceGraphicsStateUpdate(formState);
                // the form's own resources, or those of its owner when it has none
                formParser.setContext(stream.get(PDFCosNames.Resources) != null ? stream : owner);
                formParser.parseContent(stream.getDecodedStream(), true, true, seenObjects);
                images.addAll(formParser.getImages());
                seenObjects.remove(stream);
            }
        }
    }

    /// Places the image: its unit square through the CTM, and its resolution on the page.
    private void addImage(PDFVisualImage image, PDFGraphicsState gs)
    {
        // Image space is the unit square; these corners follow PDFVisualImage's order:
        // bottom-left, bottom-right, top-right, top-left.
        PDFPoint[] corners = {new PDFPoint(0, 0), new PDFPoint(1, 0), new PDFPoint(1, 1), new PDFPoint(0, 1)};
        gs.getCTM().transformPoints(corners);
        image.setImageCorners(corners);
        // Example: 300 pixels shown over 72 points gives 300 * 72 / 72 = 300 dpi; a zero display
        // size, as from a degenerate CTM, leaves the dpi unset.
        if (image.getDisplayWidth() != 0)
            image.setDpiX(image.getWidth() * 72 / image.getDisplayWidth());
        if (image.getDisplayHeight() != 0)
            image.setDpiY(image.getHeight() * 72 / image.getDisplayHeight());
        images.add(image);
    }
}
