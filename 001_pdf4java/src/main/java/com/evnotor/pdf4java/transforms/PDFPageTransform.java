/*
 * Rewrites the content of a page, and of what it draws, one operator at a time, writing the result
 * back into the streams it came from. run gathers the page's content streams and parses them as
 * one content with an OperatorTransformParser, which calls zInternalMethod21 for each operator.
 * That method asks the subclass's transformOperator for the replacement operators, then splices
 * them into an output stream: an operator given back unchanged is copied byte for byte, and any
 * other is serialized by writeOperator. Forms, tiling patterns and annotation appearances go
 * through transformNested, which saves and restores the per-container fields around a nested
 * transformContainer call, and shadings go to transformShading. The transformed set and the
 * ancestors set keep each nested stream from being transformed twice or re-entered while it is
 * open.
 */
package com.evnotor.pdf4java.transforms;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.filters.PDFFilter;
import com.evnotor.pdf4java.core.internal.CosOutputWriter;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.core.security.PDFNoCryptSecurityHandler;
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
import com.evnotor.pdf4java.graphics.shadings.PDFShading;
import com.evnotor.pdf4java.internal.contentstream.PageUtils;
import com.evnotor.pdf4java.transforms.operators.OperatorTransformParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;

/// A transform that rewrites the content of a page operator by operator.
public abstract class PDFPageTransform
{
    /// The page being transformed.
    protected PDFPage page;
    /// The container (page or form XObject) whose content is being transformed.
    protected PDFContentStreamContainer container;
    /// The same container as container.
    protected PDFContentStreamContainer contentStreamContainer;
    /// Scratch buffer (1 MiB) for parsing and colour conversions.
    protected byte[] buffer = new byte[1024 * 1024];
    /// Scratch buffer for one pixel.
    protected byte[] pixelBuffer = new byte[32];
    /// The output streams of the containers being transformed, innermost on top.
    protected Stack<PDFBlockStream> streamStack = new Stack<>();
    /// The operators written for the container being transformed.
    protected ArrayList<PDFContentStreamOperator> contentOperators = new ArrayList<>();
    /// The decoded stream being transformed, the parser's input over it and how far it is
    /// written to the output (the end of the last operator handed to the transform).
    private byte[] source;
    /**
     * Reads over source; after each operator its position marks where that operator's bytes end,
     * and zInternalMethod21 uses it to cut the bytes it copies.
     */
    private PDFBlockStream input;
    /**
     * Index into source; every byte before it is already in the output stream on top of
     * streamStack, and 0 means nothing is written yet.
     */
    private int copied;
    /// The forms, patterns and appearances already transformed.
    private final HashSet<PDFCosDictionary> transformed = new HashSet<>();

    /**
     * Subclasses must set page before calling run, because run reads page's container straight
     * away.
     */
    protected PDFPageTransform()
    {
    }

    /// Adds to output the operators that replace the given one.
    protected abstract void transformOperator(PDFContentStreamOperator operator, ArrayList<PDFContentStreamOperator> output);

    /// Transforms a shading used by the content; does nothing by default.
    protected void transformShading(PDFShading shading)
    {
    }

    /// Prepares the transform of a container.
    protected void setup()
    {
    }

    /// Ends the transform of a container.
    protected void cleanUp()
    {
    }

    /// Transforms the content of the page, the forms, tiling patterns and annotation appearances
    /// it draws, and writes the result back into the same streams; ancestors holds the forms being
    /// transformed.
    public void run(HashSet<PDFCosDictionary> ancestors)
    {
        // A page without content yields null here; the loop conditions then skip both the content
        // and its streams.
        PDFCosArray contents = PageUtils.getContentsArray(page.getContentStreamContainer());
        ArrayList<PDFCosStream> streams = new ArrayList<>();
        for (int i = 0; contents != null && i < contents.length(); i++)
        {
            // Entries that are not streams are left out and are not rewritten.
            if (contents.getAsCosStream(i, null) != null)
                streams.add(contents.getAsCosStream(i, null));
        }
        // All streams of the page share one transformContainer call, so one parser and one
        // setup/cleanUp pair cover them, and state set in one stream carries into the next.
        transformContainer(page, streams, ancestors);
        // Annotations are handled after the page content, each appearance as its own nested
        // container.
        PDFCosArray annotations = page.getContentStreamContainer().getAsCosArray(PDFCosNames.Annots, null);
        for (int i = 0; annotations != null && i < annotations.length(); i++)
        {
            // A non-dictionary entry becomes an empty dictionary, which has no /AP, so that
            // annotation is skipped.
            PDFCosDictionary appearances = annotations.getAsCosDictionary(i, new PDFCosDictionary()).getAsCosDictionary(PDFCosNames.AP, null);
            // The normal, rollover and down appearances, each either a single stream or a
            // dictionary of state streams.
            for (PDFCosName key : new PDFCosName[] { PDFCosNames.N, PDFCosNames.R, PDFCosNames.D })
            {
                // Without /AP, appearance stays null and neither branch runs.
                PDFCosObject appearance = appearances != null ? appearances.get(key) : null;
                if (appearance instanceof PDFCosStream)
                    transformNested((PDFCosStream)appearance, ancestors);
                else if (appearance instanceof PDFCosDictionary)
                {
                    // Each state key is looked up as a stream; a value that is not a stream gives
                    // null, which transformNested ignores.
                    for (String state : ((PDFCosDictionary)appearance).getKeys())
                        transformNested(((PDFCosDictionary)appearance).getAsCosStream(new PDFCosName(state), null), ancestors);
                }
            }
        }
    }

    /// Parses the streams of a container as one content, hands each operator to the transform and
    /// writes the output back into each stream.
    private void transformContainer(PDFContentStreamContainer owner, ArrayList<PDFCosStream> streams, HashSet<PDFCosDictionary> ancestors)
    {
        // transformContainer is re-entered from zInternalMethod21 through transformNested while
        // the outer stream is only partly parsed, so the outer fields are saved here and restored
        // at the end.
        PDFContentStreamContainer outerContainer = container;
        ArrayList<PDFContentStreamOperator> outerOperators = contentOperators;
        byte[] outerSource = source;
        PDFBlockStream outerInput = input;
        int outerCopied = copied;
        // container and contentStreamContainer always hold the same owner while its content is
        // transformed.
        container = owner;
        contentStreamContainer = owner;
        // A fresh list for this container; the outer list still holds the outer operator being
        // handled.
        contentOperators = new ArrayList<>();
        // setup runs after the fields point to the new container, so a subclass can read them
        // there.
        setup();
        // One parser for all streams of the container, so its state flows from one stream into the
        // next.
        OperatorTransformParser parser = new OperatorTransformParser(owner, this, buffer);
        parser.setContext(owner);
        for (PDFCosStream stream : streams)
        {
            // The decoded bytes, so spans copied from source are written unfiltered.
            source = stream.getDecodedStream().toArray();
            input = new PDFBlockStream(source);
            // Each stream starts with nothing copied, since copied indexes into the current source
            // only.
            copied = 0;
            // zInternalMethod21 writes into the top of this stack, so this stream's output lands
            // here.
            streamStack.push(new PDFBlockStream());
            parser.parseContent(input, false, false, ancestors);
            PDFBlockStream output = streamStack.pop();
            // Copies what follows the last operator, for example trailing white space or comments,
            // so no source bytes are lost.
            output.write(source, copied, source.length - copied);
            // Streams the library still writes into (canvases) stay unfiltered.
            boolean filtered = stream.get(PDFCosNames.Filter) != null;
            // The old decode parameters belong to the old filters and would not fit the new
            // encoding.
            stream.remove(PDFCosNames.DecodeParms);
            // A stream that had a filter gets FlateDecode; one with no filter gets null for Filter
            // and stays plain.
            stream.put(PDFCosNames.Filter, filtered ? PDFCosNames.FlateDecode : null);
            // The new bytes replace the stream data, compressed to match the Filter chosen above.
            stream.setInternalStream(filtered ? PDFFilter.flateEncode(output) : output);
        }
        // Ends the parse only after all streams of the container, as they form one content.
        parser.handleEndParsing();
        // cleanUp runs while the fields still point to this container, before the restore below.
        cleanUp();
        // Puts the outer container's state back so its parse continues where it stopped.
        container = outerContainer;
        contentStreamContainer = outerContainer;
        contentOperators = outerOperators;
        source = outerSource;
        input = outerInput;
        copied = outerCopied;
    }

    /// Transforms a form, tiling pattern or appearance stream once, as if painted inside q/Q, unless it
    /// is already being transformed.
    private void transformNested(PDFCosStream stream, HashSet<PDFCosDictionary> ancestors)
    {
        // Skips a missing stream, one that is open further up (a form drawing itself would loop
        // forever), and one this transform already did; add returns false for a stream already in
        // the set.
        if (stream == null || ancestors.contains(stream) || !transformed.add(stream))
            return;
        // The q and Q below only tell the transform that a state is saved and restored around the
        // nested content; what it gives back for them is not written anywhere.
        ArrayList<PDFContentStreamOperator> ignored = new ArrayList<>();
        transformOperator(new PDFContentStreamOperator(PDFContentStreamOperatorType.SAVE_GRAPHICS_STATE), ignored);
        // Marks the stream as open while its content runs, so a nested reference back to it is
        // skipped.
        ancestors.add(stream);
        ArrayList<PDFCosStream> streams = new ArrayList<>();
        streams.add(stream);
        // The nested stream is its own container, so the resource names in its operators resolve
        // against its own resources.
        transformContainer(new PDFContentStreamContainer(stream), streams, ancestors);
        // Removed afterwards, as ancestors holds only the chain of streams now open.
        ancestors.remove(stream);
        transformOperator(new PDFContentStreamOperator(PDFContentStreamOperatorType.RESTORE_GRAPHICS_STATE), ignored);
    }

    /// Whether the operators handed to the transform carry the visual objects they paint.
    public boolean enableExtendedOperatorInformation()
    {
        // By default operators do not carry visual objects; a subclass returns true when its
        // transform needs them.
        return false;
    }

    /// Called by the parser for every operator of the content being transformed.
    public void zInternalMethod21(PDFContentStreamOperator operator, HashSet<PDFCosDictionary> ancestors)
    {
        // Replacements for this operator are appended from this index on; earlier entries are not
        // touched.
        int first = contentOperators.size();
        // Holds the inline image data before the transform, so isChangedInlineImage can tell if
        // the transform set new data.
        byte[] imageData = operator instanceof PDFBeginImageDataOperator ? ((PDFBeginImageDataOperator)operator).getImageData() : null;
        transformOperator(operator, contentOperators);
        // Without a source (the inspector's own run) nothing is written back.
        if (source == null)
            return;
        // The parser stands just past the operator (past EI for an inline image). The output
        // replaces the bytes since the end of the previous operator but their leading white
        // space; an operator given back unchanged is copied as it was written.
        int end = (int)input.getPosition();
        // Example: copied is 1 after "q" in "q\n  1 0 0 1 5 5 cm", end is 18; start skips "\n  "
        // to 4, so the white space is copied as it was and "1 0 0 1 5 5 cm" is either copied or
        // rewritten.
        int start = copied;
        while (start < end && Utils.isWhiteSpace(source[start]))
            start++;
        // The output of the stream now being parsed; nested containers push and pop their own, so
        // this is never theirs.
        PDFBlockStream output = streamStack.peek();
        // Keeps the white space before the operator; if the transform gives back nothing, only
        // this white space stays and the operator is removed.
        output.write(source, copied, start - copied);
        for (int i = first; i < contentOperators.size(); i++)
        {
            // Several replacements are split by line breaks, so the tokens of one never run into
            // the next.
            if (i > first)
                output.writeByte((byte)'\n');
            // Identity, not equality: only the very object the parser handed in is copied from the
            // source bytes, unless it is an inline image whose data or colour space changed.
            if (contentOperators.get(i) == operator && !isChangedInlineImage(operator, imageData))
                output.write(source, start, end - start);
            else
                writeOperator(output, contentOperators.get(i));
        }
        // Marks this operator's bytes as handled; the next call copies from here.
        copied = end;
        // Nested content is followed from the operators written, not the ones read, so a form
        // whose Do was removed is not transformed.
        for (int i = first; i < contentOperators.size(); i++)
        {
            PDFContentStreamOperator op = contentOperators.get(i);
            if (op instanceof PDFDisplayFormXObjectOperator)
            {
                // The name resolves against the current container's resources; anything but a
                // stream gives null and is skipped.
                PDFCosObject form = container.getXObjectResource(((PDFDisplayFormXObjectOperator)op).getFormXObjectID());
                transformNested(form instanceof PDFCosStream ? (PDFCosStream)form : null, ancestors);
            }
            else if (op instanceof PDFSetShadingOperator && container.getShadingResource(((PDFSetShadingOperator)op).getShadingID()) != null)
                transformShading(PDFShading.createFromCosShading(container.getShadingResource(((PDFSetShadingOperator)op).getShadingID())));
            else if (op instanceof PDFSetFillColorNOperator || op instanceof PDFSetStrokeColorNOperator)
            {
                // The pattern name may be null, as in scn with colour values only, and then no
                // pattern is looked up.
                PDFCosName name = op instanceof PDFSetFillColorNOperator ? ((PDFSetFillColorNOperator)op).getPatternID() : ((PDFSetStrokeColorNOperator)op).getPatternID();
                // A tiling pattern is a stream and has content of its own; a shading pattern is a
                // plain dictionary with a /Shading entry.
                PDFCosDictionary pattern = name != null ? container.getPatternResource(name) : null;
                // Tiling patterns are transformed like forms, inside q/Q and only once.
                if (pattern instanceof PDFCosStream)
                    transformNested((PDFCosStream)pattern, ancestors);
                else if (pattern != null && pattern.getAsCosDictionary(PDFCosNames.Shading, null) != null)
                    transformShading(PDFShading.createFromCosShading(pattern.getAsCosDictionary(PDFCosNames.Shading, null)));
            }
        }
        // Removes this operator's replacements, so the list is empty again between operators.
        contentOperators.subList(first, contentOperators.size()).clear();
    }

    /// Whether an inline image's data was replaced or its colour space written in it was changed.
    private static boolean isChangedInlineImage(PDFContentStreamOperator operator, byte[] imageData)
    {
        // Only inline images can differ from their source bytes while the operator object stays
        // the same.
        if (!(operator instanceof PDFBeginImageDataOperator))
            return false;
        // Checks whether new data was set and whether the colour space names no resource, in which
        // case the image must be written out again.
        PDFBeginImageDataOperator image = (PDFBeginImageDataOperator)operator;
        // True when the data differs from what was captured, or when no original resource name
        // exists and the colour space is an array, so writeInlineImage writes the dictionary out
        // instead of the source bytes being copied.
        return !Arrays.equals(image.getImageData(), imageData) || (image.getOriginalColorSpaceID() == null && image.getImageDictionary().get(PDFCosNames.ColorSpace) instanceof PDFCosArray);
    }

    /// Writes an operator with its operands as a content stream holds them.
    private static void writeOperator(PDFBlockStream output, PDFContentStreamOperator op)
    {
        // Operators with no operands, such as q, Q or BT, fall through the chain and write only
        // their opcode.
        Object[] operands = new Object[0];
        // Inline images do not fit the operands-then-opcode form, so they are written on their
        // own.
        if (op instanceof PDFBeginImageDataOperator o)
        {
            writeInlineImage(output, o);
            return;
        }
        else if (op instanceof PDFSetGrayFillOperator o)
            operands = new Object[] { o.getG() };
        else if (op instanceof PDFSetGrayStrokeOperator o)
            operands = new Object[] { o.getG() };
        else if (op instanceof PDFSetRgbFillOperator o)
            operands = new Object[] { o.getR(), o.getG(), o.getB() };
        else if (op instanceof PDFSetRgbStrokeOperator o)
            operands = new Object[] { o.getR(), o.getG(), o.getB() };
        else if (op instanceof PDFSetCmykFillOperator o)
            operands = new Object[] { o.getC(), o.getM(), o.getY(), o.getK() };
        else if (op instanceof PDFSetCmykStrokeOperator o)
            operands = new Object[] { o.getC(), o.getM(), o.getY(), o.getK() };
        else if (op instanceof PDFSetFillColorOperator o)
            operands = new Object[] { o.getColorComponents() };
        else if (op instanceof PDFSetStrokeColorOperator o)
            operands = new Object[] { o.getColorComponents() };
        else if (op instanceof PDFSetFillColorNOperator o)
            operands = new Object[] { o.getColorComponents(), o.getPatternID() };
        else if (op instanceof PDFSetStrokeColorNOperator o)
            operands = new Object[] { o.getColorComponents(), o.getPatternID() };
        else if (op instanceof PDFSetFillColorSpaceOperator o)
            operands = new Object[] { o.getColorSpaceID() };
        else if (op instanceof PDFSetStrokeColorSpaceOperator o)
            operands = new Object[] { o.getColorSpaceID() };
        else if (op instanceof PDFConcatenateMatrixOperator o)
            operands = new Object[] { o.getM11(), o.getM12(), o.getM21(), o.getM22(), o.getTX(), o.getTY() };
        else if (op instanceof PDFSetTextMatrixOperator o)
            operands = new Object[] { o.getM11(), o.getM12(), o.getM21(), o.getM22(), o.getTX(), o.getTY() };
        else if (op instanceof PDFCCurveToOperator o)
            operands = new Object[] { o.getX1(), o.getY1(), o.getX2(), o.getY2(), o.getX3(), o.getY3() };
        else if (op instanceof PDFVCurveToOperator o)
            operands = new Object[] { o.getX1(), o.getY1(), o.getX2(), o.getY2() };
        else if (op instanceof PDFYCurveToOperator o)
            operands = new Object[] { o.getX1(), o.getY1(), o.getX2(), o.getY2() };
        else if (op instanceof PDFMoveToOperator o)
            operands = new Object[] { o.getX(), o.getY() };
        else if (op instanceof PDFLineToOperator o)
            operands = new Object[] { o.getX(), o.getY() };
        else if (op instanceof PDFMoveTextPositionOperator o)
            operands = new Object[] { o.getX(), o.getY() };
        else if (op instanceof PDFMoveTextPositionSetLeadingOperator o)
            operands = new Object[] { o.getX(), o.getY() };
        else if (op instanceof PDFRectangleOperator o)
            operands = new Object[] { o.getX(), o.getY(), o.getWidth(), o.getHeight() };
        else if (op instanceof PDFSetType3GlyphWidthOperator o)
            operands = new Object[] { o.getWX(), o.getWY() };
        else if (op instanceof PDFSetType3GlyphWidthAndBoundingBoxOperator o)
            operands = new Object[] { o.getWX(), o.getWY(), o.getLlX(), o.getLlY(), o.getUrX(), o.getUrY() };
        else if (op instanceof PDFSetLineWidthOperator o)
            operands = new Object[] { o.getLineWidth() };
        else if (op instanceof PDFSetLineCapOperator o)
            operands = new Object[] { (double)o.getLineCap().getValue() };
        else if (op instanceof PDFSetLineJoinOperator o)
            operands = new Object[] { (double)o.getLineJoin().getValue() };
        else if (op instanceof PDFSetMiterLimitOperator o)
            operands = new Object[] { o.getMiterLimit() };
        else if (op instanceof PDFSetLineDashPatternOperator o)
            operands = new Object[] { new PDFCosArray(o.getDashPattern() != null ? o.getDashPattern() : new double[0]), o.getDashPhase() };
        else if (op instanceof PDFSetFlatnessToleranceOperator o)
            operands = new Object[] { o.getFlatness() };
        else if (op instanceof PDFSetRenderingIntentOperator o)
            operands = new Object[] { o.getRenderingIntent() };
        else if (op instanceof PDFSetGraphicsStateOperator o)
            operands = new Object[] { o.getGraphicsStateID() };
        else if (op instanceof PDFSetShadingOperator o)
            operands = new Object[] { o.getShadingID() };
        else if (op instanceof PDFDisplayFormXObjectOperator o)
            operands = new Object[] { o.getFormXObjectID() };
        else if (op instanceof PDFDisplayImageXObjectOperator o)
            operands = new Object[] { o.getImageID() };
        else if (op instanceof PDFSetCharacterSpacingOperator o)
            operands = new Object[] { o.getCharacterSpacing() };
        else if (op instanceof PDFSetWordSpacingOperator o)
            operands = new Object[] { o.getWordSpacing() };
        else if (op instanceof PDFSetTextHorizontalScalingOperator o)
            operands = new Object[] { o.getHorizontalScaling() };
        else if (op instanceof PDFSetTextLeadingOperator o)
            operands = new Object[] { o.getTextLeading() };
        else if (op instanceof PDFSetTextRiseOperator o)
            operands = new Object[] { o.getTextRise() };
        else if (op instanceof PDFSetTextRenderingOperator o)
            operands = new Object[] { (double)o.getRenderingMode() };
        else if (op instanceof PDFSetTextFontAndSizeOperator o)
            operands = new Object[] { o.getFontID(), o.getFontSize() };
        else if (op instanceof PDFShowTextOperator o)
            operands = new Object[] { o.getText() };
        else if (op instanceof PDFShowText2Operator o)
            operands = new Object[] { o.getTextArray() };
        else if (op instanceof PDFShowText3Operator o)
            operands = new Object[] { o.getText() };
        else if (op instanceof PDFShowText4Operator o)
            operands = new Object[] { o.getWordSpacing(), o.getCharacterSpacing(), o.getText() };
        else if (op instanceof PDFBeginMarkedContentOperator o)
            operands = new Object[] { o.getTag() };
        else if (op instanceof PDFDefineMarkedContentOperator o)
            operands = new Object[] { o.getTag() };
        else if (op instanceof PDFBeginMarkedContentPropertyListOperator o)
            operands = new Object[] { o.getTag(), o.getPropertyList() };
        else if (op instanceof PDFDefineMarkedContentPropertyListOperator o)
            operands = new Object[] { o.getTag(), o.getPropertyList() };
        // A writer with no encryption for the names, arrays, strings and dictionaries among the
        // operands.
        CosOutputWriter writer = new CosOutputWriter(0, output, new PDFNoCryptSecurityHandler(), false);
        // Operands are written in the order set above, which matches how the operator takes them.
        for (Object operand : operands)
        {
            // Doubles and double arrays are written as numbers; any other value, like a null
            // pattern name, is left out.
            if (operand instanceof Double)
                PdfStreamWriter.writeReal(output, (Double)operand);
            else if (operand instanceof double[])
                PdfStreamWriter.writeReals(output, (double[])operand);
            else if (operand instanceof PDFCosObject)
            {
                ((PDFCosObject)operand).save(writer, 0);
                // A space follows each COS object so it does not run into the next operand or the
                // opcode.
                output.writeByte((byte)' ');
            }
        }
        // The opcode comes last, after all operands.
        PdfStreamWriter.writeAscii(output, PDFContentStreamOperator.getOpCodeFromType(op.getType()));
    }

    /// Writes an inline image: its dictionary (the colour space under the name it had when that is
    /// still the resource it names), ID, the unfiltered data and EI.
    private static void writeInlineImage(PDFBlockStream output, PDFBeginImageDataOperator image)
    {
        // Puts go into a new HashMap of the items, so the image's own dictionary keeps its
        // entries.
        PDFCosDictionary dictionary = new PDFCosDictionary(new HashMap<>(image.getImageDictionary().getItems()));
        // Reference identity: the old resource name comes back only while the colour space is
        // still the same object it named; a changed colour space is written in full.
        if (image.getOriginalColorSpaceID() != null && dictionary.get(PDFCosNames.ColorSpace) == image.getOriginalColorSpace())
            dictionary.put(PDFCosNames.ColorSpace, image.getOriginalColorSpaceID());
        // The data is written unfiltered, so Filter and DecodeParms are dropped and readers do not
        // decode it again.
        dictionary.put(PDFCosNames.Filter, null);
        dictionary.put(PDFCosNames.DecodeParms, null);
        // BI, the dictionary entries, ID, the data and EI together make up the inline image.
        PdfStreamWriter.writeAscii(output, "BI\n");
        // Only the key/value pairs are written, as an inline image dictionary has no << >> around
        // it.
        dictionary.saveDictionaryKeys(new CosOutputWriter(0, output, new PDFNoCryptSecurityHandler(), false), 0);
        // The line break after ID ends the dictionary; the image data starts right after it.
        PdfStreamWriter.writeAscii(output, "\nID\n");
        // The raw bytes of the image as the operator now holds them.
        output.write(image.getImageData(), 0, image.getImageData().length);
        // The line break keeps the last data byte apart from the EI that ends the image.
        PdfStreamWriter.writeAscii(output, "\nEI");
    }
}
