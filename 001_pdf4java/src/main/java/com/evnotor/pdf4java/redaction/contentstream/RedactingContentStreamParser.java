package com.evnotor.pdf4java.redaction.contentstream;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.content.images.PDFVisualImage;
import com.evnotor.pdf4java.content.text.extraction.ExtendedTextContentParser;
import com.evnotor.pdf4java.content.text.extraction.ExtractionContext;
import com.evnotor.pdf4java.content.text.extraction.FontDecoder;
import com.evnotor.pdf4java.content.text.PDFTextGlyph;
import com.evnotor.pdf4java.content.text.PDFTextGlyphCollection;
import com.evnotor.pdf4java.content.text.PDFTextRun;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosBoolean;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosObjectType;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.encodings.PDFCmapFactory;
import com.evnotor.pdf4java.core.filters.PDFFilter;
import com.evnotor.pdf4java.core.filters.internal.CcittEncoder;
import com.evnotor.pdf4java.core.internal.CosOutputWriter;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.core.io.internal.PDFImageStream;
import com.evnotor.pdf4java.core.security.PDFNoCryptSecurityHandler;
import com.evnotor.pdf4java.graphics.PDFFormXObject;
import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.graphics.PDFPoint;
import com.evnotor.pdf4java.graphics.fonts.PDFFontMetrics;
import com.evnotor.pdf4java.graphics.fonts.PDFTextRenderingMode;
import com.evnotor.pdf4java.graphics.internal.PDFGraphicsState;
import com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperatorType;
import com.evnotor.pdf4java.internal.contentstream.ContentStreamOperators;
import com.evnotor.pdf4java.internal.imaging.PDFImageDecoder;
import com.evnotor.pdf4java.redaction.PDFContentRedactionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * This parser writes a redacted copy of a content stream to output. Operators are copied byte for
 * byte, except text-showing operators, which are rewritten with redacted glyphs replaced by TJ
 * adjustments, and XObject invocations, which redact the image or form first. The context must be
 * a RedactionContext.
 */
public class RedactingContentStreamParser extends ExtendedTextContentParser {

    private PDFBlockStream output;
    private byte[] copyBuffer;

    /**
     * This maps an original image name to the name of its redacted clone.
     */
    private HashMap<PDFCosName, PDFCosName> renamedImages;
    /**
     * These are the image names invoked at least once without any change.
     */
    private HashSet<PDFCosName> keptImages;


    public RedactingContentStreamParser(PDFContentStreamContainer contentStreamContainer, PDFCmapFactory cmapFactory, byte[] workBuffer) {
        super(cmapFactory, workBuffer);
        setContentStreamContainer(contentStreamContainer);
        output = new PDFBlockStream();
        // The buffer caps each chunk when copying original bytes to the output.
        copyBuffer = new byte[16384]; // 16k buffer
        renamedImages = new HashMap<>();
        keptImages = new HashSet<>();
    }

    public RedactingContentStreamParser(PDFContentStreamContainer contentStreamContainer, PDFGraphicsState graphicsState, PDFCmapFactory cmapFactory, byte[] workBuffer) {
        super(contentStreamContainer, graphicsState, cmapFactory, -1, workBuffer);
        output = new PDFBlockStream();
        copyBuffer = new byte[16384];
        renamedImages = new HashMap<>();
        keptImages = new HashSet<>();
    }


    public PDFBlockStream getOutput() {
        return output;
    }

    public void setOutput(PDFBlockStream output) {
        this.output = output;
    }


    /**
     * Handles the operator reported by the content stream parser.
     * Depending on the type of operator, a different logic gets executed in order to render the operator.
     *
     * @param operatorType - the actual content stream operator to be rendered
     * @param operands - the operands specified in the content stream for this operator
     * @param callerStack - the set of form XObjects currently being processed, used to avoid recursive painting
     */
    @Override
    public void handleOperator(PDFContentStreamOperatorType operatorType, double[] operatorMatrix, ArrayList<PDFCosObject> operands, HashSet<PDFCosDictionary> callerStack) {
        // The length is taken before the super call, so the verbatim copy in the final branch
        // spans exactly the operator's original bytes. The inline image branch recomputes it
        // because the image data lies past the original end index.
        long streamLength = operatorEndIndex - operatorStartIndex;

        if (operatorType == PDFContentStreamOperatorType.SHOW_TEXT || operatorType == PDFContentStreamOperatorType.SHOW_TEXT_3 || operatorType == PDFContentStreamOperatorType.SHOW_TEXT_4){
            super.handleOperator(operatorType, operatorMatrix, operands, callerStack);
        }
        else if (operatorType == PDFContentStreamOperatorType.SHOW_TEXT_2){
            writeTextArray(
                    graphicsState.peek(),
                    (ExtractionContext)context,
                    (PDFCosArray)operands.get(0));
        }
        else if (operatorType == PDFContentStreamOperatorType.DISPLAY_XOBJECT) {
            PDFCosDictionary resources = ((ExtractionContext)context).getContainerDictionary();
            PDFCosName xObjectName = (PDFCosName)operands.get(0);
            PDFCosObject xObject = PDFContentStreamContainer.getResource(resources, PDFCosNames.XObject, xObjectName);

            PDFCosStream xObjectStream = xObject instanceof PDFCosStream ? (PDFCosStream)xObject : null;
            if (xObjectStream != null) {
                // A missing Subtype yields "". Then neither branch runs and no Do is written, as
                // also happens when the name does not resolve to a stream.
                String xObjectType = xObjectStream.getAsString(PDFCosNames.Subtype, "");
                if (xObjectType.equals("/Image")) {
                    // we need to remove the detected sensitive content from the image
                    writeInvocation(xObjectName, redactImage(graphicsState.peek(), (RedactionContext)context, xObjectName, xObjectStream));
                } else if (xObjectType.equals("/Form")) {
                    // we redact all the forms in the same way
                    writeInvocation(xObjectName, redactForm(graphicsState.peek(), (RedactionContext)context, xObjectName, xObjectStream, callerStack));
                }
            }
        }
        else if (operatorType == PDFContentStreamOperatorType.BEGIN_IMAGE) {
            super.handleOperator(operatorType, operatorMatrix, operands, callerStack);

            // we need to copy until end of image
            this.operatorEndIndex = parser.getInput().getPosition();
            parser.getInput().setPosition(operatorStartIndex);
            streamLength = operatorEndIndex - operatorStartIndex;
            while (streamLength > 0) {
                int maxReadLength = (int)Math.min(streamLength, copyBuffer.length);
                int readAmount = parser.getInput().read(copyBuffer, 0, maxReadLength);
                output.write(copyBuffer,0, readAmount);
                streamLength -= readAmount;
            }
        }
        else {
            // The super call runs first so that state-changing operators (such as q, Q, cm, Tf and
            // Tm) keep the tracked graphics state current for later text and image positions.
            // After that the original bytes are copied unchanged.
            super.handleOperator(operatorType, operatorMatrix, operands, callerStack);

            // we need to copy the content as it is to the redacted stream
            parser.getInput().setPosition(operatorStartIndex);
            while (streamLength > 0) {
                int maxReadLength = (int)Math.min(streamLength, copyBuffer.length);
                int readAmount = parser.getInput().read(copyBuffer, 0, maxReadLength);
                output.write(copyBuffer,0, readAmount);
                streamLength -= readAmount;
            }
        }
    }


    @Override
    public void handleShowText(PDFGraphicsState graphicsState, ExtractionContext context, PDFCosString value, PDFContentStreamOperatorType operatorType, int pageRotation) {
        // A lone string's glyphs have no TJ offset. The last parameter carries the marked content
        // id (TextExtractor.showText), not a position.
        PDFCosArray redactedTextArray = redactTextString(graphicsState, context, value, 0);
        if (redactedTextArray != null){
            switch (operatorType) {
                case SHOW_TEXT_3:
                    // TJ does not move to the next line, so the line move of ' is written
                    // explicitly before it.
                    PdfStreamWriter.writeAscii(output, " T*\n");
                    break;

                case SHOW_TEXT_4:
                    // The " operator is rewritten as Tw, Tc, T* and then TJ. The spacing values
                    // are read from the graphics state, so they must already hold the operator's
                    // operands when this runs. The space separates them from the bytes copied
                    // before, as the ' branch does.
                    PdfStreamWriter.writeAscii(output, " ");
                    PdfStreamWriter.writeReal(output, graphicsState.getWordSpacing());
                    PdfStreamWriter.writeAscii(output, " Tw\n");
                    PdfStreamWriter.writeReal(output, graphicsState.getCharacterSpacing());
                    PdfStreamWriter.writeAscii(output, " Tc\n");
                    PdfStreamWriter.writeAscii(output, " T*\n");
                    break;
            }

            // we can write the text run now
            redactedTextArray.save(new CosOutputWriter(0, output, new PDFNoCryptSecurityHandler(), false), 0);
            PdfStreamWriter.writeAscii(output, "TJ\n");
        }
        else {
            // we need to copy the content as it is, no content was removed
            parser.getInput().setPosition(operatorStartIndex);
            long streamLength = operatorEndIndex - operatorStartIndex;
            while (streamLength > 0) {
                int maxReadLength = (int)Math.min(streamLength, copyBuffer.length);
                int readAmount = parser.getInput().read(copyBuffer, 0, maxReadLength);
                output.write(copyBuffer,0, readAmount);
                streamLength -= readAmount;
            }
        }
    }


    /**
     * Writes the redacted version of a text array to the output, followed by the TJ operator
     *
     * @param graphicsState - the graphics state used for transformation
     * @param context - the context of the extraction of text corners
     * @param value - the input array with encoded glyphs
     */
    private void writeTextArray(PDFGraphicsState graphicsState, ExtractionContext context, PDFCosArray value) {
        // The leading newline separates the TJ array from the bytes copied before it, which need
        // not end in whitespace.
        PdfStreamWriter.writeAscii(output, "\n");
        PDFCosArray redactedTextArray = redactTextArray(graphicsState, context, value);
        redactedTextArray.save(new CosOutputWriter(0, output, new PDFNoCryptSecurityHandler(), false), 0);
        PdfStreamWriter.writeAscii(output, "TJ\n");
    }



    /*
        Performs a redaction of the glyphs recorded in the context given a text array.
        It returns the text array with the redacted glyphs replaced by position adjustments.
     */
    private PDFCosArray redactTextArray(PDFGraphicsState graphicsState, ExtractionContext context, PDFCosArray value) {
        PDFCosArray redactedTextArray = value;

        double adjustment = 0;
        ArrayList<Integer> glyphLengths = new ArrayList<>();

        RedactionContext redactionContext = (RedactionContext)context;

        // Without a decoder for the current font, or without its metrics, the input array is
        // returned unchanged.
        if (graphicsState.getFontDictionary() != null && context.getFontDecoders().containsKey(graphicsState.getFontDictionary())) {
            FontDecoder fontDecoder = context.getFontDecoders().get(graphicsState.getFontDictionary());

            ArrayList<PDFTextGlyph> textRunGlyphs = new ArrayList<>();
            int totalGlyphCount = 0;
            int j = 0;

            // glyphLengths holds pairs of (glyph count of one string, running total). A leading
            // (0, 0) pair makes the count of the n-th string sit at index 2*(n+1). Example:
            // strings of 3 and 2 glyphs give [0, 0, 3, 3, 2, 5].
            glyphLengths.add(0);
            glyphLengths.add(0);

            // extract the glyphs from the text array
            for (int i = 0; i < value.length(); i++) {
                PDFCosString textItem = value.getAsCosString(i, null);

                if (textItem != null) {
                    ArrayList<PDFTextGlyph> glyphs = fontDecoder.decode(textItem.getBinaryValue());

                    // position the glyphs by the accumulated text array adjustment
                    for (int k = 0; k < glyphs.size(); k++) {
                        // Only the numbers that come before a string are included in its glyphs'
                        // X. The value is the running sum of the array's adjustment numbers, not a
                        // page coordinate.
                        glyphs.get(k).getGlyphCorners()[0].setX(adjustment);
                    }

                    textRunGlyphs.addAll(glyphs);

                    totalGlyphCount += glyphs.size();

                    // keep track of the glyph count of each string and the running total
                    glyphLengths.add(glyphs.size());
                    glyphLengths.add(totalGlyphCount);
                } else {
                    PDFCosNumber number = value.getAsCosNumber(i, null);
                    if (number != null) {
                        adjustment += number.getValue();
                    }
                }
            }

            // The CTM is copied first so that multiplying by Tm leaves the graphics state
            // unchanged.
            PDFMatrix effectiveTextMatrix = new PDFMatrix(graphicsState.getCTM());
            effectiveTextMatrix.multiply(graphicsState.getTm());
            PDFPoint scaling = effectiveTextMatrix.getScaleFactor();

            PDFTextRun newTextRun = new PDFTextRun(contentStreamContainer);
            newTextRun.setFontSize(graphicsState.getFontSize());
            newTextRun.setGlyphs(new PDFTextGlyphCollection(textRunGlyphs));

            // compare the calculated layout with the original layout from the PDF
            // any spaces that are in different positions than the ones in the PDF are reported as virtual characters in the layout
            if (context.getFontMetrics().containsKey(graphicsState.getFontDictionary())) {
                PDFFontMetrics fontMetrics = context.getFontMetrics().get(graphicsState.getFontDictionary());

                // if the space width of a font is 0 we replace it with the default space
                double fontMetricsSpaceWidth = fontMetrics.getSpaceWidth();
                // A font reporting a zero space width, and invisible text (no fill, no stroke),
                // both get a space width of 128 for the layout.
                if (fontMetricsSpaceWidth == 0 || graphicsState.getTextRenderingMode() == PDFTextRenderingMode.NO_FILL_NO_STROKE_TEXT) {
                    fontMetricsSpaceWidth = 128;
                }

                // The layout size is the font size scaled by the vertical scale factor of CTM ×
                // Tm.
                newTextRun.initializeLayout(graphicsState.getFontSize() * scaling.getY(), fontMetricsSpaceWidth);

                positionGlyphs(newTextRun, graphicsState, fontMetrics, fontMetricsSpaceWidth, null);

                // remove the fake glyphs added by the layout
                {
                    // Removing from the end keeps the indexes of the glyphs not yet visited valid.
                    for (int i = newTextRun.getGlyphs().size() - 1; i >= 0; i--) {
                        if (newTextRun.getGlyph(i).isFake()) {
                            newTextRun.getGlyphs().removeGlyphAt(i);
                        }
                    }
                }


                // test for each range of indexes if the pdfText is included in a redacted area
                int startIndex = 0;
                ArrayList<Object> redactedRanges = new ArrayList<>();
                // One range list is added per string, in array order, so redactedRangeIndex in the
                // rebuild below can pick them up one string at a time.
                for (int i = 2; i < glyphLengths.size(); i += 2) {
                    // Ranges are stored flat as (start, count) pairs relative to the start of the
                    // string. Adjacent redacted glyphs merge into one run. Example: redacted
                    // indexes 1, 2 and 4 give [1, 2, 4, 1].
                    ArrayList<Integer> redactedRange = new ArrayList<>();  // 0: start 1: count
                    redactedRanges.add(redactedRange);

                    for (int k = startIndex; k < startIndex + glyphLengths.get(i); k++) {
                        boolean doRedaction = false;
                        for (int z = 0; z < redactionContext.getAreas().size(); z++) {
                            // skip the areas that are not flagged for text redaction
                            if ((redactionContext.getRedactionTypes().get(z).getValue() & PDFContentRedactionType.TEXT.getValue()) == 0) {
                                continue;
                            }

                            // With the containment flag set, a glyph must lie fully inside the
                            // area. Without it, any overlap counts.
                            if (redactionContext.getContainmentFlags().get(z) && ContentStreamOperators.allPointsInside(redactionContext.getAreas().get(z), textRunGlyphs.get(k).getGlyphCorners()) ||
                                    !redactionContext.getContainmentFlags().get(z) && ContentStreamOperators.isPolygonVisible(redactionContext.getAreas().get(z), textRunGlyphs.get(k).getGlyphCorners())) {
                                doRedaction = true;
                                break;
                            }
                        }
                        if (doRedaction) {
                            if (redactedRange.isEmpty()) {
                                redactedRange.add(k - startIndex);
                                redactedRange.add(1);
                            } else {
                                int idx = redactedRange.size();
                                if (redactedRange.get(idx - 2) + redactedRange.get(idx - 1) == k - startIndex) {
                                    redactedRange.set(idx - 1, redactedRange.get(idx - 1) + 1);
                                } else {
                                    redactedRange.add(k - startIndex);
                                    redactedRange.add(1);
                                }
                            }
                        }
                    }
                    startIndex = startIndex + glyphLengths.get(i);
                }

                // The array is rebuilt from scratch. Numbers are copied unchanged, and strings
                // with no redacted glyph are copied unchanged. Entries that are neither numbers
                // nor strings are not carried over.
                redactedTextArray = new PDFCosArray();
                int redactedRangeIndex = 0;
                // cumulatedGlyphCount is the index in textRunGlyphs of the first glyph of the
                // current string.
                int cumulatedGlyphCount = 0;
                for(int i=0; i<value.length(); i++) {
                    if (value.get(i).getType() == PDFCosObjectType.NUMBER) {
                        redactedTextArray.add(value.get(i));
                    }
                    else if(value.get(i).getType() == PDFCosObjectType.STRING) {
                        // we have a new array entry
                        ArrayList<Integer> redactedRange = (ArrayList<Integer>)redactedRanges.get(redactedRangeIndex);
                        if (redactedRange.isEmpty()) {
                            redactedTextArray.add(value.get(i));
                        }
                        else {

                            PDFCosString newCosString = null;
                            ArrayList<Byte> newCodeByteArray = new ArrayList<>();

                            double spaceAdjustment = 0;
                            j = 0;
                            for (int k = 0; k < redactedRange.size(); k+=2) {
                                int start = redactedRange.get(k);
                                int size = redactedRange.get(k + 1);

                                int codeShift;
                                newCodeByteArray.clear();

                                // These are the kept glyphs between the end of the previous
                                // redacted run (j) and the start of this one. Each is written as
                                // its own code bytes, so the remaining text keeps the font
                                // encoding.
                                for (int y = j+cumulatedGlyphCount; y < start+cumulatedGlyphCount; y++) {
                                    // Codes are written most significant byte first. Example: a
                                    // 2-byte code 0x0102 becomes the bytes 0x01, 0x02.
                                    codeShift = 8*(textRunGlyphs.get(y).getCodeByteCount()-1);
                                    for (int x = 0; x < textRunGlyphs.get(y).getCodeByteCount(); x++) {
                                        newCodeByteArray.add((byte)(0xFF & (textRunGlyphs.get(y).getCode() >> codeShift)));
                                        codeShift = codeShift - 8;
                                    }
                                }

                                if (!newCodeByteArray.isEmpty()) {
                                    newCosString = new PDFCosString();
                                    byte[] newCodeByteArrayArray = new byte[newCodeByteArray.size()];
                                    for (int x = 0; x < newCodeByteArray.size(); x++) {
                                        newCodeByteArrayArray[x] = newCodeByteArray.get(x);
                                    }
                                    newCosString.setBinaryValue(newCodeByteArrayArray);

                                    redactedTextArray.add(newCosString);
                                }

                                spaceAdjustment = 0;
                                for (int y = start+cumulatedGlyphCount; y < start+size+cumulatedGlyphCount; y++) {
                                    spaceAdjustment += textRunGlyphs.get(y).getWidth();
                                }

                                if (spaceAdjustment > 0) {
                                    // The removed glyphs are replaced by an adjustment the size of
                                    // their total width, so the glyphs that follow stay where they
                                    // were. TJ numbers are in thousandths of the font size and a
                                    // negative value moves right. Example: width 6 at transformed
                                    // font size 12 gives -500.
                                    redactedTextArray.add(new PDFCosNumber(-spaceAdjustment * 1000 / Math.abs(newTextRun.getTransformedFontSize())));
                                }

                                // j moves past the redacted run, so the next kept slice starts
                                // right after it.
                                j = start+size;
                            }

                            spaceAdjustment = 0;
                            newCodeByteArray.clear();

                            // The trailing kept glyphs run up to the end of this string, whose
                            // glyph count is at index 2*(redactedRangeIndex+1).
                            for (int y = j+cumulatedGlyphCount; y < glyphLengths.get(2*(redactedRangeIndex+1))+cumulatedGlyphCount; y++) {
                                int codeShift = 8*(textRunGlyphs.get(y).getCodeByteCount()-1);
                                for (int x=0; x<textRunGlyphs.get(y).getCodeByteCount(); x++) {
                                    newCodeByteArray.add((byte)(0xFF & (textRunGlyphs.get(y).getCode() >> codeShift)));
                                    codeShift = codeShift-8;
                                }
                            }

                            if (!newCodeByteArray.isEmpty()) {
                                newCosString = new PDFCosString();
                                byte[] newCodeByteArrayArray = new byte[newCodeByteArray.size()];
                                for (int x = 0; x < newCodeByteArray.size(); x++) {
                                    newCodeByteArrayArray[x] = newCodeByteArray.get(x);
                                }
                                newCosString.setBinaryValue(newCodeByteArrayArray);

                                redactedTextArray.add(newCosString);
                            }
                        }

                        // This advances to the next string in textRunGlyphs and its range list. It
                        // must happen for every string entry, redacted or not, or the offsets go
                        // out of step.
                        cumulatedGlyphCount += glyphLengths.get(2*(redactedRangeIndex+1));
                        redactedRangeIndex++;
                    }
                }
            }
        }

        return redactedTextArray;
    }

    /**
     * Redacts content from a text string encoded glyphs
     *
     * @param graphicsState - the graphics state used for transformation
     * @param context - the extraction context
     * @param value - the encoded glyph string
     * @param pageRotation - the value assigned as the x position of the glyphs
     * @return the redacted text array, or null if no glyph was redacted
     */
    private PDFCosArray redactTextString(PDFGraphicsState graphicsState, ExtractionContext context, PDFCosString value, double pageRotation) {
        PDFCosArray result = null;

        byte[] binaryValue = value.getBinaryValue();
        RedactionContext redactionContext = (RedactionContext)context;

        if (graphicsState.getFontDictionary() != null && context.getFontDecoders().containsKey(graphicsState.getFontDictionary())) {
            FontDecoder fontDecoder = context.getFontDecoders().get(graphicsState.getFontDictionary());
            ArrayList<PDFTextGlyph> glyphs = fontDecoder.decode(binaryValue);

            // we need to fake glyph positions
            for (int k = 0; k < glyphs.size(); k++) {
                // Every glyph gets the given value as the X of its first corner.
                glyphs.get(k).getGlyphCorners()[0].setX(pageRotation);
            }

            PDFMatrix effectiveTextMatrix = new PDFMatrix(graphicsState.getCTM());
            effectiveTextMatrix.multiply(graphicsState.getTm());
            PDFPoint scaling = effectiveTextMatrix.getScaleFactor();

            PDFTextRun newTextRun = new PDFTextRun(contentStreamContainer);
            newTextRun.setFontSize(graphicsState.getFontSize());
            newTextRun.setGlyphs(new PDFTextGlyphCollection(glyphs));

            // compare the calculated layout with the original layout from the PDF
            // any spaces that are in different positions than the ones in the PDF are reported as virtual characters in the layout
            if (context.getFontMetrics().containsKey(graphicsState.getFontDictionary())) {
                PDFFontMetrics fontMetrics = context.getFontMetrics().get(graphicsState.getFontDictionary());

                // if the space width of a font is 0 we replace it with the default space
                double fontMetricsSpaceWidth = fontMetrics.getSpaceWidth();
                if (fontMetricsSpaceWidth == 0 ||
                        graphicsState.getTextRenderingMode() == PDFTextRenderingMode.NO_FILL_NO_STROKE_TEXT) {
                    fontMetricsSpaceWidth = 128;
                }

                newTextRun.initializeLayout(graphicsState.getFontSize() * scaling.getY(), fontMetricsSpaceWidth);

                positionGlyphs(newTextRun, graphicsState, fontMetrics, fontMetricsSpaceWidth, null);

                // remove the space glyphs without code added by the layout
                {
                    for (int i = newTextRun.getGlyphs().size() - 1; i >= 0; i--) {
                        // Only glyphs with code 0 and text " " are removed here.
                        if (newTextRun.getGlyphs().get(i).getCode() == 0 && newTextRun.getGlyphs().get(i).getText().equals(" ")) {
                            newTextRun.getGlyphs().removeGlyphAt(i);
                        }
                    }
                }

                // test for each range of indexes if the pdfText is included in a redacted area
                ArrayList<Integer> redactedRange = new ArrayList<>();  // 0: start 1: count
                for (int k = 0; k < glyphs.size(); k++) {
                    boolean doRedaction = false;
                    for (int z = 0; z < redactionContext.getAreas().size(); z++) {
                        // skip the areas that are not flagged for text redaction
                        if ((redactionContext.getRedactionTypes().get(z).getValue() & PDFContentRedactionType.TEXT.getValue()) == 0) {
                            continue;
                        }

                        if (redactionContext.getContainmentFlags().get(z) && ContentStreamOperators.allPointsInside(redactionContext.getAreas().get(z), glyphs.get(k).getGlyphCorners()) ||
                                !redactionContext.getContainmentFlags().get(z) && ContentStreamOperators.isPolygonVisible(redactionContext.getAreas().get(z), glyphs.get(k).getGlyphCorners())) {
                            doRedaction = true;
                            break;
                        }
                    }
                    if (doRedaction) {
                        if (redactedRange.isEmpty()) {
                            redactedRange.add(k);
                            redactedRange.add(1);
                        } else {
                            int idx = redactedRange.size();
                            if (redactedRange.get(idx - 2) + redactedRange.get(idx - 1) == k) {
                                redactedRange.set(idx - 1, redactedRange.get(idx - 1) + 1);
                            } else {
                                redactedRange.add(k);
                                redactedRange.add(1);
                            }
                        }
                    }
                }

                if (!redactedRange.isEmpty()) {
                    result = new PDFCosArray();

                    PDFCosString newCosString = null;
                    ArrayList<Byte> newCodeByteArray = new ArrayList<>();

                    double spaceAdjustment = 0;
                    int start, size, j = 0;

                    for (int k = 0; k < redactedRange.size(); k+=2) {
                        start = redactedRange.get(k);
                        size = redactedRange.get(k + 1);

                        newCodeByteArray.clear();

                        for (int y = j; y < start; y++) {
                            int codeShift = 8*(glyphs.get(y).getCodeByteCount()-1);
                            for (int x=0; x<glyphs.get(y).getCodeByteCount(); x++) {
                                newCodeByteArray.add((byte)(0xFF & (glyphs.get(y).getCode() >> codeShift)));
                                codeShift = codeShift-8;
                            }
                        }

                        if (!newCodeByteArray.isEmpty()) {
                            newCosString = new PDFCosString();
                            byte[] newCodeByteArrayArray = new byte[newCodeByteArray.size()];
                            for (int x=0; x<newCodeByteArray.size(); x++) {
                                newCodeByteArrayArray[x] = newCodeByteArray.get(x);
                            }
                            newCosString.setBinaryValue(newCodeByteArrayArray);

                            result.add(newCosString);
                        }

                        spaceAdjustment = 0;
                        for (int y = start; y < start+size; y++) {
                            spaceAdjustment += glyphs.get(y).getWidth();
                        }

                        if (spaceAdjustment > 0) {
                            // As in the array path, this divides by the absolute value of the
                            // transformed font size.
                            result.add(new PDFCosNumber(-spaceAdjustment * 1000 / Math.abs(newTextRun.getTransformedFontSize())));
                        }

                        j = start+size;
                    }

                    spaceAdjustment = 0;
                    newCodeByteArray.clear();

                    for (int y = j; y < glyphs.size(); y++) {
                        int codeShift = 8*(glyphs.get(y).getCodeByteCount()-1);
                        for (int x=0; x<glyphs.get(y).getCodeByteCount(); x++) {
                            newCodeByteArray.add((byte)(0xFF & (glyphs.get(y).getCode() >> codeShift)));
                            codeShift = codeShift-8;
                        }
                    }

                    if (!newCodeByteArray.isEmpty()) {
                        newCosString = new PDFCosString();
                        byte[] newCodeByteArrayArray = new byte[newCodeByteArray.size()];
                        for (int x=0; x<newCodeByteArray.size(); x++) {
                            newCodeByteArrayArray[x] = newCodeByteArray.get(x);
                        }
                        newCosString.setBinaryValue(newCodeByteArrayArray);

                        result.add(newCosString);
                    }
                }
            }
        }

        return result;
    }


    /**
     * Redacts sensitive content from an image XObject
     *
     * @param graphicsState - the graphics state associated with the XObject
     * @param context - the redaction context
     * @param xObjectName - the name of the XObject
     * @param xObject - the image XObject
     * @return the name of the updated XObject
     */
    private PDFCosName redactImage(PDFGraphicsState graphicsState, RedactionContext context, PDFCosName xObjectName, PDFCosStream xObject) {
        PDFCosName updatedXObjectName = xObjectName;

        // transform the four corners of this region in the current transformation matrix space
        PDFPoint[] imagePolygon = new PDFPoint[]{new PDFPoint(0,0), new PDFPoint(1,0), new PDFPoint(1,1), new PDFPoint(0,1)};
        graphicsState.getCTM().transformPoints(imagePolygon);

        // the image is decoded only when a redaction area touches it
        PDFVisualImage redactedImage = null;
        for (int i = 0; i < context.getAreas().size(); i++) {
            if ((context.getRedactionTypes().get(i).getValue() & PDFContentRedactionType.IMAGE.getValue()) != 0) {
                // clip the redacted region with the image bounding box
                PDFPoint[] clippingPolygon = context.getAreas().get(i).clipPolygon(imagePolygon);
                if (clippingPolygon != null && clippingPolygon.length > 0) {
                    // transform the clipped region back to the image space
                    graphicsState.getCTM().inverseTransformPoints(clippingPolygon);

                    if (redactedImage == null) {
                        redactedImage = PDFImageDecoder.decode(xObject);
                    }
                    // The color is set per area, before that area's pixels are painted.
                    redactedImage.setRedactedPixelsColor(context.getRedactionColors().get(i));

                    // The minimum starts at the largest pixel index and the maximum at 0, so the
                    // first point sets both.
                    int minx = redactedImage.getWidth() - 1;
                    int maxx = 0;
                    int miny = redactedImage.getHeight() - 1;
                    int maxy = 0;

                    for (int k = 0; k < clippingPolygon.length; k++) {
                        // X maps to a pixel column rounded to nearest and clamped to [0, width-1].
                        // Example: width 101 and x 0.256 give 25.6 + 0.5, which is column 26.
                        clippingPolygon[k].setX((int) (clippingPolygon[k].getX() * (redactedImage.getWidth() - 1) + 0.5));
                        clippingPolygon[k].setX((clippingPolygon[k].getX() < 0 ? 0 : clippingPolygon[k].getX() > redactedImage.getWidth() - 1 ? redactedImage.getWidth() - 1 : clippingPolygon[k].getX()));

                        // Y is flipped because row 0 is the top of the image while image space has
                        // y = 0 at the bottom. Example: height 51 and y 0.75 give 0.25 × 50 + 0.5,
                        // which is row 13.
                        clippingPolygon[k].setY((int) ((1 - clippingPolygon[k].getY()) * (redactedImage.getHeight() - 1) + 0.5));
                        clippingPolygon[k].setY((clippingPolygon[k].getY() < 0 ? 0 : clippingPolygon[k].getY() > redactedImage.getHeight() - 1 ? redactedImage.getHeight() - 1 : clippingPolygon[k].getY()));

                        // remember the bounding box corners because they might not touch the points of clipping region
                        if (clippingPolygon[k].getX() < minx) {
                            minx = (int) clippingPolygon[k].getX();
                        }
                        if (clippingPolygon[k].getX() > maxx) {
                            maxx = (int) clippingPolygon[k].getX();
                        }
                        if (clippingPolygon[k].getY() < miny) {
                            miny = (int) clippingPolygon[k].getY();
                        }
                        if (clippingPolygon[k].getY() > maxy) {
                            maxy = (int) clippingPolygon[k].getY();
                        }
                    }

                    // if the clipped region is a rectangle we can clear areas and bounding boxes quickly
                    if (clippingPolygon.length == 4 && Math.abs(clippingPolygon[0].getX() - clippingPolygon[2].getX()) == Math.abs(clippingPolygon[1].getX() - clippingPolygon[3].getX()) &&
                            Math.abs(clippingPolygon[0].getY() - clippingPolygon[2].getY()) == Math.abs(clippingPolygon[1].getY() - clippingPolygon[3].getY())) {
                        if (minx == 0 && maxx == redactedImage.getWidth() - 1 && miny == 0 && maxy == redactedImage.getHeight() - 1) {
                            redactedImage.redactAll();
                        } else {
                            redactedImage.redactRectangle(minx, miny, maxx, maxy);
                        }
                    } else {
                        // we need to find all the in and out crossing for each line
                        int[][] crossings = new int[maxy - miny + 1][];

                        for (int j=0; j < clippingPolygon.length - 1; j++) {
                            traceEdge((int)clippingPolygon[j].getX(), (int)clippingPolygon[j].getY(), (int)clippingPolygon[j+1].getX(), (int)clippingPolygon[j+1].getY(), crossings, miny);
                        }
                        // This is the closing edge from the last point back to the first.
                        traceEdge((int)clippingPolygon[clippingPolygon.length-1].getX(), (int)clippingPolygon[clippingPolygon.length-1].getY(), (int)clippingPolygon[0].getX(), (int)clippingPolygon[0].getY(), crossings, miny);

                        for (int j = 0; j < crossings.length; j++) {
                            if (crossings[j] != null)
                                redactedImage.redactScanline(crossings[j][0], crossings[j][1], j+miny);
                        }
                    }
                }
            }
        }

        if (redactedImage != null) {
            // store the redacted image as a new resource with its own name
            if (context.isCloneImages()) {
                PDFContentStreamContainer contentStreamContainer = new PDFContentStreamContainer((PDFCosDictionaryContainer) context.getContainerDictionary());
                // The dictionary map is copied, and the objects inside it are shared with the
                // original. The original stream itself is left untouched, so invocations drawn
                // without redaction still show it.
                HashMap<PDFCosName, PDFCosObject> xObjectDictionary = new HashMap<>(xObject.getItems());
                xObject = new PDFCosStream(xObjectDictionary);
                String newResourceName = contentStreamContainer.addXObject(xObject);
                updatedXObjectName = new PDFCosName(newResourceName);
            }

            // The samples written back have the Decode array applied by the decoder.
            xObject.remove(PDFCosNames.Decode);

            // depending on the image we either use CCITT compression or the flate filter
            if (!redactedImage.isImageMask() &&
                    (redactedImage.getBitsPerComponent() * redactedImage.getColorSpace().getColorComponentCount() != 1)) {
                xObject.setInternalStream(PDFFilter.flateEncode(redactedImage.getImageStream()));
                xObject.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);
                xObject.remove(PDFCosNames.DecodeParms);
            } else {
                if (redactedImage.isImageMask()) {
                    // flip the bits of the image mask
                    byte[] strip = ((PDFImageStream)redactedImage.getImageStream()).getStrips()[0];
                    for (int i=0; i<strip.length; i++) {
                        strip[i] = (byte)~strip[i];
                    }
                }

                String filter = xObject.getAsString(PDFCosNames.Filter, "");
                if (filter.contains("CCITT") || filter.contains("CCF")) {
                    // The CCITT data is written with K = -1 (pure two-dimensional, Group 4) and
                    // BlackIs1 true, and any Predictor is dropped.
                    xObject.setInternalStream(new CcittEncoder(redactedImage.getWidth(), redactedImage.getHeight(), redactedImage.getImageStream(), true).encode());
                    xObject.put(PDFCosNames.Filter, PDFCosNames.CCITTFaxDecode);

                    PDFCosDictionary decodeParms = xObject.getAsCosDictionary(PDFCosNames.DecodeParms, null);
                    if (decodeParms == null) {
                        decodeParms = new PDFCosDictionary();
                        // When DecodeParms is an array, the first Columns and Height found among
                        // its dictionaries are merged into one dictionary, which replaces the
                        // array.
                        PDFCosArray decodeArray = xObject.getAsCosArray(PDFCosNames.DecodeParms, null);
                        if (decodeArray != null) {
                            int columns = -1;
                            int rows = -1;
                            for (int i=0; i<decodeArray.length(); i++) {
                                PDFCosDictionary arrayItem = decodeArray.getAsCosDictionary(i, null);
                                if (arrayItem != null) {
                                    if (columns == -1)
                                        columns = (int)arrayItem.getAsNumber(PDFCosNames.Columns, -1);
                                    if (rows == -1)
                                        rows = (int)arrayItem.getAsNumber(PDFCosNames.Height, -1);
                                }
                            }
                            if (columns != -1) {
                                decodeParms.put(PDFCosNames.Columns, new PDFCosNumber(columns));
                            }
                            if (rows != -1) {
                                decodeParms.put(PDFCosNames.Height, new PDFCosNumber(rows));
                            }
                        }

                        xObject.put(PDFCosNames.DecodeParms, decodeParms);
                    }
                    else if (context.isCloneImages()) {
                        // The clone gets its own DecodeParms so the original image is unaffected.
                        PDFCosDictionary clonedDecodeParms = new PDFCosDictionary();
                        for (Map.Entry<PDFCosName, PDFCosObject> item : decodeParms.getItems().entrySet()) {
                            clonedDecodeParms.put(item.getKey(), item.getValue());
                        }
                        decodeParms = clonedDecodeParms;
                        xObject.put(PDFCosNames.DecodeParms, decodeParms);
                    }

                    decodeParms.put(PDFCosNames.BlackIs1, PDFCosBoolean.TRUE);
                    decodeParms.put(PDFCosNames.K, new PDFCosNumber(-1.0));
                    decodeParms.remove(PDFCosNames.Predictor);
                } else {
                    // A 1-bit image or mask with a filter other than CCITT is written as Flate.
                    xObject.setInternalStream(PDFFilter.flateEncode(redactedImage.getImageStream()));
                    xObject.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);
                    xObject.remove(PDFCosNames.DecodeParms);
                }
            }
        }
        return updatedXObjectName;
    }



    /**
     * Uses Bresenham's algorithm to establish crossing stops for edges
     *
     * @param x0 the starting point of the line
     * @param y0 the starting point of the line
     * @param x1 the end point of the line
     * @param y1 the end point of the line
     * @param values the crossings result array
     * @param miny the minimum crossing position
     */
    private void traceEdge(int x0, int y0, int x1, int y1, int[][] values, int miny) {
        // invert the line to always trace the edge from bottom to top
        if (y0 > y1) {
            int tmp = y0;
            y0 = y1;
            y1 = tmp;
            tmp = x0;
            x0 = x1;
            x1 = tmp;
        }

        int xstep = (x1-x0) > 0 ? 1 : -1;

        int dy = y1-y0;
        // A horizontal edge records only its start X on its row.
        if (dy <= 0) {
            if (values[y1-miny] == null) {
                values[y1-miny] = new int[2];
                values[y1-miny][0] = x0;
                values[y1-miny][1] = -1;
            }
            else {
                values[y1-miny][1] = x0;
            }
            return;
        }

        int dx = x1-x0;
        if (dx == 0) {
            while (dy > 0) {
                // Rows y0 through y1-1 are filled and the top row is excluded, so a vertex shared
                // by two edges is counted once. Example: y0=3, y1=6 and miny=2 fill slots 1, 2 and
                // 3.
                if (values[y0-miny + (y1-y0)-dy] == null) {
                    values[y0-miny + (y1-y0)-dy] = new int[2];
                    values[y0-miny + (y1-y0)-dy][0] = x0;
                    values[y0-miny + (y1-y0)-dy][1] = -1;
                }
                else {
                    values[y0 - miny + (y1 - y0) - dy][1] = x0;
                }
                --dy;
            }
            return;
        }

        if (dx < 0) {
            dx = -dx;
        }

        if (dx == dy) {
            // diagonal line
            while (dy > 0) {
                if (values[y0-miny + (y1-y0)-dy] == null) {
                    values[y0-miny + (y1-y0)-dy] = new int[2];
                    values[y0-miny + (y1-y0)-dy][0] = x0;
                    values[y0-miny + (y1-y0)-dy][1] = -1;
                }
                else {
                    values[y0 - miny + (y1 - y0) - dy][1] = x0;
                }
                --dy;
                x0 += xstep;
            }
            return;
        }

        if (dy > dx) {
            // slope > 1
            int err = (x1 - x0) >= 0 ? 0 : -dy + 1;
            while (dy > 0) {
                if (values[y0-miny + (y1-y0)-dy] == null) {
                    values[y0-miny + (y1-y0)-dy] = new int[2];
                    values[y0-miny + (y1-y0)-dy][0] = x0;
                    values[y0-miny + (y1-y0)-dy][1] = -1;
                }
                else {
                    values[y0 - miny + (y1 - y0) - dy][1] = x0;
                }
                --dy;
                err += dx;
                if (err > 0) {
                    x0 += xstep;
                    err -= (y1 - y0);
                }
            }
            return;
        }

        {
            // 0 <= slope <= 1
            int dx2 = dx / dy * xstep;
            int err = (x1 - x0) >= 0 ? 0 : -dy + 1;
            dx = dx % dy;
            while (dy > 0) {
                if (values[y0-miny + (y1-y0)-dy] == null) {
                    values[y0-miny + (y1-y0)-dy] = new int[2];
                    values[y0-miny + (y1-y0)-dy][0] = x0;
                    values[y0-miny + (y1-y0)-dy][1] = -1;
                }
                else {
                    values[y0 - miny + (y1 - y0) - dy][1] = x0;
                }
                --dy;
                x0 += dx2;
                err += dx;
                if (err > 0) {
                    x0 += xstep;
                    err -= (y1 - y0);
                }
            }
        }

    }


    /**
     * Writes the Do of a redacted image or form under the name it was given. With cloning, an
     * unchanged name means at least one invocation of the original is still drawn. A renamed one
     * may have its original dropped at the end of parsing.
     */
    private void writeInvocation(PDFCosName xObjectName, PDFCosName newXObjectName) {
        PdfStreamWriter.writeAscii(output, newXObjectName.getValue() + " Do\n");
        if (((RedactionContext)context).isCloneImages()) {
            if (newXObjectName.equals(xObjectName)){
                keptImages.add(xObjectName);
            }
            else {
                renamedImages.put(xObjectName, newXObjectName);
            }
        }
    }

    /**
     * Redacts the content of a form XObject
     *
     * @param graphicsState - the graphics state at the moment of the form invocation
     * @param context - the content redaction context
     * @param xObjectName - the resource name the form is invoked by
     * @param xObject - the form XObject
     * @param callerStack - the set of form XObjects currently being processed, used to avoid recursive invocation
     * @return the name to invoke the redacted form by: a new one when it was written to a clone
     */
    private PDFCosName redactForm(PDFGraphicsState graphicsState, RedactionContext context, PDFCosName xObjectName, PDFCosStream xObject, HashSet<PDFCosDictionary> callerStack) {
        // The caller stack stops forms that invoke themselves, directly or indirectly, from
        // recursing forever.
        if (callerStack.contains(xObject))
            return xObjectName;

        callerStack.add(xObject); // we add it before processing to avoid duplicate invocation
        PDFCosStream original = xObject;

        // With cloning, the redacted form is written to a copy with its own resource dictionaries,
        // under a new name, so invocations drawn without redaction still show the original.
        if (context.isCloneImages()) {
            xObject = new PDFCosStream(new HashMap<>(original.getItems()));
            PDFCosDictionary resources = xObject.getAsCosDictionary(PDFCosNames.Resources, null);
            if (resources != null) {
                resources = new PDFCosDictionary(new HashMap<>(resources.getItems()));
                xObject.put(PDFCosNames.Resources, resources);
                PDFCosDictionary xObjects = resources.getAsCosDictionary(PDFCosNames.XObject, null);
                if (xObjects != null)
                    resources.put(PDFCosNames.XObject, new PDFCosDictionary(new HashMap<>(xObjects.getItems())));
            }
            xObjectName = new PDFCosName(new PDFContentStreamContainer((PDFCosDictionaryContainer) context.getContainerDictionary()).addXObject(xObject));
        }

        // apply the matrix of this form, if defined
        PDFCosArray matrix = xObject.getAsCosArray(PDFCosNames.Matrix, null);
        if (matrix != null) {
            PDFMatrix formMatrix = new PDFMatrix(matrix.toDoubleArray());
            // The graphics state is copied before the form matrix is applied, so the caller's CTM
            // is unaffected.
            graphicsState = PDFGraphicsState.Create(graphicsState);
            graphicsState.getCTM().multiply(formMatrix);
        }

        // apply the redaction & rendering logic process to the form parser
        RedactingContentStreamParser formStreamParser = new RedactingContentStreamParser(new PDFFormXObject(xObject), graphicsState, cmapFactory, workBuffer);

        // The form gets its own context with the same areas, colors, types and flags added in the
        // same order, keeping the parallel lists aligned.
        RedactionContext formContext = new RedactionContext(xObject);
        formContext.getAreas().addAll(context.getAreas());
        formContext.getRedactionColors().addAll(context.getRedactionColors());
        formContext.getRedactionTypes().addAll(context.getRedactionTypes());
        formContext.getContainmentFlags().addAll(context.getContainmentFlags());
        formContext.setCloneImages(context.isCloneImages());

        formStreamParser.setContext(formContext);
        formStreamParser.setOutput(new PDFBlockStream());
        formStreamParser.parseContent(original.getDecodedStream(), true, true, callerStack);

        // The output was written up to its end. It is rewound before being encoded as the form's
        // new stream.
        formStreamParser.getOutput().setPosition(0);

        // apply flate encoder in lieu of output
        xObject.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);
        xObject.remove(PDFCosNames.DecodeParms);
        xObject.setInternalStream(PDFFilter.flateEncode(formStreamParser.getOutput()));

        // The form is removed once done, so another invocation from a different place is processed
        // again.
        callerStack.remove(original);
        return xObjectName;
    }


    @Override
    public void handleEndParsing() {
        // An original image is removed from the XObject resources only when it was renamed and no
        // invocation left it unchanged. This runs after the whole stream is parsed, so every
        // invocation has been seen.
        if (((RedactionContext)context).isCloneImages()) {
            PDFCosDictionary resources = contentStreamContainer.getResourcesDictionary();
            if (resources != null) {
                PDFCosDictionary xObjects = resources.getAsCosDictionary(PDFCosNames.XObject, null);
                if (xObjects != null) {
                    for(Map.Entry<PDFCosName, PDFCosName> entry : renamedImages.entrySet()) {
                        if (!keptImages.contains(entry.getKey())) {
                            xObjects.remove(entry.getKey());
                        }
                    }
                }
            }
        }
    }
}
