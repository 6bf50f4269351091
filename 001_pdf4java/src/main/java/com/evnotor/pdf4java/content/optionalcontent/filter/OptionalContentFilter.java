/*
 * Extracts the content of one optional-content group from a content stream and writes it to
 * outputStream, together with a resource dictionary of what that content uses. handleOperator runs
 * once per parsed operator and keeps a stack of graphics states. markedDepth counts the
 * marked-content levels opened since the BDC whose /OC properties have a /Name equal to groupName.
 * While that count is positive, each operator is echoed. On entering the group, the saved states
 * and any open text state are written first so that the extracted operators draw in the same
 * context. On leaving it, ET, EMC and balancing Q operators are written. groupName must be set
 * before operators are handled, or no section ever matches.
 */
package com.evnotor.pdf4java.content.optionalcontent.filter;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.content.internal.PDFContentParser;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.internal.CosOutputWriter;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.core.security.PDFNoCryptSecurityHandler;
import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpaceType;
import com.evnotor.pdf4java.graphics.internal.PDFGraphicsState;
import com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperator;
import com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperatorType;
import com.evnotor.pdf4java.internal.contentstream.ContentStreamOperators;

import java.util.ArrayList;
import java.util.HashSet;

public class OptionalContentFilter extends PDFContentParser {

    /**
     * Value compared with the /Name entry of an /OC properties dictionary at BDC; when it is null,
     * no section can match, because String.equals(null) is false.
     */
    private String groupName;

    /**
     * Destination for every echoed byte, and the target of saveContext.
     */
    private PDFBlockStream outputStream = new PDFBlockStream();
    /**
     * Zero means outside the chosen group. It is one after the matching BDC and grows with each
     * BMC or BDC nested inside it, so that only the EMC that brings it back to zero closes the
     * group.
     */
    private int markedDepth;
    /**
     * True between BT and ET. It tells the group entry to reopen a text object, and the group exit
     * to close one with ET.
     */
    private boolean inText;
    /**
     * Outer resource dictionary whose entries are the seven collecting dictionaries below, keyed
     * by their standard resource category names.
     */
    private PDFCosDictionary resources;

    /**
     * Serializer for operand objects such as names, arrays and dictionaries; it writes into the
     * same outputStream as the direct ASCII writes, so tokens stay in order.
     */
    private CosOutputWriter saveContext;
    /**
     * Receives only XObjects that are painted inside the group.
     */
    private final PDFCosDictionary xObjects;
    /**
     * Fonts selected with Tf are collected whether or not the group is open, because the state
     * written on entry may name a font set earlier.
     */
    private final PDFCosDictionary fonts;
    /**
     * Filled for any non-device color space that is selected, inside the group or not, since the
     * state written on entry refers to it by name.
     */
    private final PDFCosDictionary colorSpaces;
    private final PDFCosDictionary extGStates;
    /**
     * Receives only shadings painted with sh inside the group.
     */
    private final PDFCosDictionary shadings;
    private final PDFCosDictionary patterns;
    /**
     * Properties dictionaries named by BDC operators met while the group is open, including the
     * matching one.
     */
    private final PDFCosDictionary properties;

    /**
     * Starts from a fresh graphics state.
     */
    public OptionalContentFilter(PDFContentStreamContainer context, byte[] contentStream) {
        this(context, new PDFGraphicsState(), contentStream);
    }

    /**
     * Initializes a new instance of the OptionalContentFilter class.
     *
     * @param context The pdf content stream container
     * @param state The initial graphics state
     * @param contentStream The content stream
     */
    public OptionalContentFilter(PDFContentStreamContainer context, PDFGraphicsState state, byte[] contentStream) {
        super(context, state, contentStream);
        // Binds the serializer to the initial output stream.
        this.saveContext = new CosOutputWriter(0, this.outputStream, new PDFNoCryptSecurityHandler(), false);
        markedDepth = 0;
        inText = false;
        xObjects = new PDFCosDictionary();
        fonts = new PDFCosDictionary();
        colorSpaces = new PDFCosDictionary();
        extGStates = new PDFCosDictionary();
        shadings = new PDFCosDictionary();
        patterns = new PDFCosDictionary();
        properties = new PDFCosDictionary();
        // Links the collecting dictionaries into one resources dictionary; handleOperator keeps
        // filling these final sub-dictionaries for the life of the object.
        resources = new PDFCosDictionary();
        resources.put(PDFCosNames.XObject, xObjects);
        resources.put(PDFCosNames.Font, fonts);
        resources.put(PDFCosNames.ColorSpace, colorSpaces);
        resources.put(PDFCosNames.ExtGState, extGStates);
        resources.put(PDFCosNames.Shading, shadings);
        resources.put(PDFCosNames.Pattern, patterns);
        resources.put(PDFCosNames.Properties, properties);
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String value) {
        groupName = value;
    }

    public PDFBlockStream getOutputStream() {
        return outputStream;
    }

    /**
     * The serializer is recreated so that argument objects go to the new stream, not the old one.
     */
    public void setOutputStream(PDFBlockStream value) {
        outputStream = value;
        this.saveContext = new CosOutputWriter(0, this.outputStream, new PDFNoCryptSecurityHandler(), false);
    }

    public PDFCosDictionary getResources() {
        return resources;
    }

    /**
     * Replaces only the returned dictionary. The handlers still fill the sub-dictionaries made in
     * the constructor, so a new value shows those entries only if it contains them.
     */
    public void setResources(PDFCosDictionary value) {
        resources = value;
    }

    @Override
    public void handleOperator(PDFContentStreamOperatorType operator, double[] operands, ArrayList<PDFCosObject> arguments, HashSet<PDFCosDictionary> parsedContentStreams) {
        // For q this is the parent state, and for BDC it is the state current when the section
        // opens.
        PDFGraphicsState state = graphicsState.peek();

        if (operator == PDFContentStreamOperatorType.SAVE_GRAPHICS_STATE)
        {
            // Each q pushes a copy of the current state with its CTM reset to identity, so the
            // level's CTM holds only what cm concatenates after this q. writeGraphicsState emits
            // each level's CTM after the q of the level below, and the nested cm operators compose
            // back to the full transform.
            PDFGraphicsState newState = PDFGraphicsState.Create(state);
            graphicsState.push(newState);
            newState.getCTM().setM11(1);
            newState.getCTM().setM12(0);
            newState.getCTM().setM21(0);
            newState.getCTM().setM22(1);
            newState.getCTM().setTX(0);
            newState.getCTM().setTY(0);
        }
        else if (operator == PDFContentStreamOperatorType.RESTORE_GRAPHICS_STATE)
        {
            // Q discards the top level, including the matrix that level accumulated.
            graphicsState.pop();
        }
        else if(operator == PDFContentStreamOperatorType.CONCATENATE_MATRIX) {
            super.handleConcatenateMatrix(state, operands);
        }
        else if(operator == PDFContentStreamOperatorType.SET_LINE_WIDTH) {
            super.handleSetLineWidth(state, operands);
        }
        else if(operator == PDFContentStreamOperatorType.SET_LINE_CAP) {
            super.handleSetLineCap(state, operands);
        }
        else if (operator == PDFContentStreamOperatorType.SET_LINE_JOIN) {
            super.handleSetLineJoin(state, operands);
        }
        else if (operator == PDFContentStreamOperatorType.DISPLAY_XOBJECT)
        {
            // XObjects are only copied into the output resources when they are used inside the
            // group.
            if (markedDepth > 0)
            {
                PDFCosName name = (PDFCosName) arguments.get(0);
                PDFCosObject obj = PDFContentStreamContainer.getResource((PDFCosDictionary) context, PDFCosNames.XObject, name);
                // A resource that is missing or is not a stream is skipped, though the Do operator
                // is still echoed below.
                PDFCosStream xobject = obj instanceof PDFCosStream ? (PDFCosStream)obj : null;

                if (xobject != null) {
                    xObjects.put(name, xobject);
                }
            }
        }
        else if(operator == PDFContentStreamOperatorType.BEGIN_TEXT) {
            inText = true;
            // The text matrix restarts at each BT and is seeded from the CTM; the group entry
            // later writes it as Tm.
            state.setTm(new PDFMatrix(state.getCTM()));
        }
        else if (operator == PDFContentStreamOperatorType.END_TEXT) {
            inText = false;
        }
        else if(operator == PDFContentStreamOperatorType.SET_TEXT_RENDERING) {
            super.handleSetTextRendering(state, operands);
        }
        else if(operator == PDFContentStreamOperatorType.SET_TEXT_MATRIX) {
            super.handleSetTextMatrix(state, operands);
        }
        else if (operator == PDFContentStreamOperatorType.MOVE_START_NEXT_TEXT_LINE) {
            super.handleMoveStartNextTextLine(state);
        }
        else if(operator == PDFContentStreamOperatorType.MOVE_TEXT_POSITION) {
            super.handleMoveTextPosition(state, operands);
        }
        else if(operator == PDFContentStreamOperatorType.MOVE_TEXT_POSITION_SET_LEADING) {
            super.handleMoveTextPositionSetLeading(state, operands);
        }
        else if (operator == PDFContentStreamOperatorType.SET_TEXT_FONT_AND_SIZE)
        {
            PDFCosName fontName = (PDFCosName) arguments.get(0);
            PDFCosObject obj = PDFContentStreamContainer.getResource((PDFCosDictionary) context, PDFCosNames.Font, fontName);
            PDFCosDictionary pdfFont = obj instanceof PDFCosDictionary ? (PDFCosDictionary)obj : null;

            if (pdfFont != null)
                fonts.put(fontName, pdfFont);

            // operands[0] holds the count of numeric operands, so the size given in "/F1 12 Tf" is
            // operands[1]; the font name arrives in arguments.
            state.setFontSize(operands[1]);
            // The stored font name is written back with Tf when the group opens in the middle of
            // text or a saved state is replayed.
            state.setFontDictionaryID(fontName.getValue());
        }
        else if (operator == PDFContentStreamOperatorType.SET_GRAPHICS_STATE) {
            PDFCosName name = (PDFCosName) arguments.get(0);
            PDFCosObject obj = PDFContentStreamContainer.getResource((PDFCosDictionary) context, PDFCosNames.ExtGState, name);

            PDFCosDictionary extGState = obj instanceof PDFCosDictionary ? (PDFCosDictionary) obj : null;
            if (extGState != null)
                extGStates.put(name, extGState);
        }
        else if(operator == PDFContentStreamOperatorType.SET_STROKE_COLORSPACE) {
            super.handleSetStrokeColorSpace(state, (PDFCosDictionary) (context instanceof PDFCosDictionary ? context : null), (PDFCosName) arguments.get(0));
            PDFCosName colorSpaceName = (PDFCosName)arguments.get(0);
            state.setStrokeColorSpaceID(colorSpaceName.getValue());
            // The three device color spaces need no resource entry; any other name, /Pattern
            // included, is looked up in the ColorSpace resources and copied when it is found.
            if (!colorSpaceName.getValue().equals("/DeviceRGB") &&
                    !colorSpaceName.getValue().equals("/DeviceCMYK") &&
                    !colorSpaceName.getValue().equals("/DeviceGray")) {
                PDFCosObject space = PDFContentStreamContainer.getResource((PDFCosDictionary) context, PDFCosNames.ColorSpace, colorSpaceName);
                if (space != null)
                    colorSpaces.put(colorSpaceName, space);
            }
        }
        else if (operator == PDFContentStreamOperatorType.SET_FILL_COLORSPACE) {
            super.handleSetFillColorSpace(state, (PDFCosDictionary) (context instanceof PDFCosDictionary ? context : null), (PDFCosName) arguments.get(0));
            PDFCosName colorSpaceName = (PDFCosName) arguments.get(0);
            state.setFillColorSpaceID(colorSpaceName.getValue());
            if (!colorSpaceName.getValue().equals("/DeviceRGB") &&
                    !colorSpaceName.getValue().equals("/DeviceCMYK") &&
                    !colorSpaceName.getValue().equals("/DeviceGray")) {
                PDFCosObject space = PDFContentStreamContainer.getResource((PDFCosDictionary) context, PDFCosNames.ColorSpace, colorSpaceName);
                if (space != null)
                    colorSpaces.put(colorSpaceName, space);
            }
        }
        else if (operator == PDFContentStreamOperatorType.SET_SHADING)
        {
            // Shadings are only collected when sh is used inside the group.
            if (markedDepth > 0)
            {
                PDFCosName name = (PDFCosName) arguments.get(0);
                PDFCosObject obj = PDFContentStreamContainer.getResource((PDFCosDictionary) context, PDFCosNames.Shading, name);

                PDFCosDictionary shading = obj instanceof PDFCosDictionary ? (PDFCosDictionary) obj : null;
                if (shading != null)
                    shadings.put(name, shading);
            }
        }
        else if(operator == PDFContentStreamOperatorType.BEGIN_IMAGE) {
            // Inline images are handled here rather than by the generic echo at the end, because
            // the raw bytes between ID and EI must be copied as they are.
            PDFCosDictionary imageDictionary = parser.readDictionary(workBuffer, 0, 0);
            if (markedDepth > 0) {
                // Rewrites the BI operator and its dictionary keys, then ID, while the group is
                // open.
                PdfStreamWriter.writeAscii(outputStream, "\nBI\n");
                imageDictionary.saveDictionaryKeys(saveContext, 0);
                PdfStreamWriter.writeAscii(outputStream,"\nID");
            }

            // A single whitespace byte separates ID from the image data.
            int b = parser.getInput().readByte(); // skip a single whitespace
            if(markedDepth > 0)
                outputStream.writeByte((byte)b);

            // A CR followed by LF is consumed as one separator.
            if(b == 0x0D) {
                if(parser.getInput().peek() == 0x0A) {
                    b = parser.getInput().readByte();
                    if(markedDepth > 0)
                        outputStream.writeByte((byte)b);
                }
            }

            long estimatedLength = 0;
            int width = (int)imageDictionary.getAsNumber(PDFCosNames.W, 0);
            int height = (int)imageDictionary.getAsNumber(PDFCosNames.H, 0);
            int bitsPerColor = (int)imageDictionary.getAsNumber(PDFCosNames.BPC, 0);
            // Abbreviated keys: W width, H height, BPC bits per component, CS colour space. A
            // missing CS counts as "/Mask", which lets an image mask fall into the 1-bit case
            // below.
            String colorSpace = imageDictionary.getAsString(PDFCosNames.CS, "/Mask");

            // A length is estimated only when width, height and bits per component are all present
            // and non-zero; otherwise only the EI scan below finds the end.
            if(!((width == 0) || (height == 0) || (bitsPerColor == 0)))
            {
                // Uncompressed
                if(bitsPerColor == 8) {
                    switch (colorSpace) {
                        case "/RGB":
                            estimatedLength = (long) width * height * 3;
                            break;
                        case "/CMYK":
                            estimatedLength = (long) width * height * 4;
                            break;
                        case "/Gray":
                            estimatedLength = (long) width * height * 1;
                            break;
                    }
                }

                if ((bitsPerColor == 1) &&
                        (colorSpace.equals("/Gray")  || colorSpace.equals("/Mask"))) {
                    // Rows at 1 bit are padded to whole bytes. For example, W=10, H=4 gives
                    // (17/8)=2 bytes per row, times 4, which is 8 bytes.
                    estimatedLength = ((width + 7) / 8) * (long) height;
                }
            }

            if(estimatedLength > 0) {
                // The known data length is copied in chunks of at most 4096 bytes, which skips
                // image bytes that might themselves contain "EI". The copy stops early if the
                // input ends.
                byte[] buffer = new byte[(int) Math.min(estimatedLength, 4096)];
                long remaining = estimatedLength;
                while (remaining > 0 && parser.getInput().peek() != -1) {
                    int count = (int) Math.min(remaining, buffer.length);
                    parser.getInput().read(buffer, 0, count);
                    if(markedDepth > 0)
                        outputStream.write(buffer, 0, count);
                    remaining -= count;
                }
            }
            else {
                // Without an estimate, the scan starts from the next byte.
                b = parser.getInput().readByte();
                if(markedDepth > 0)
                    outputStream.writeByte((byte)b);
            }

            // s holds the byte before the current one, so the EI end marker is only accepted after
            // whitespace or after '>' or '~', the end-of-data markers of the ASCII hex and ASCII85
            // filters.
            int s = 0;
            while (b != -1) {
                // 0x45 is 'E' and 0x49 is 'I'. A match also needs whitespace after the 'I', so a
                // byte pair inside the data is less likely to end the image early.
                if (b == 0x45) {
                    b = parser.getInput().readByte();
                    if(markedDepth > 0)
                        outputStream.writeByte((byte)b);
                    if(b == 0x49) {
                        if (Utils.isWhiteSpace(parser.getInput().peek())) {
                            if (Utils.isWhiteSpace(s) || s == 0x3E || s == 0x7E) {
                                // Both 'E' and 'I' have already been echoed, so a newline finishes
                                // the EI operator in the output.
                                if(markedDepth > 0)
                                    outputStream.writeByte((byte)0x0A);
                                break;
                            }
                        }
                    }
                }

                // Every byte read is echoed while the group is open, so the copy ends with the
                // same EI.
                s = b;
                b = parser.getInput().readByte();
                if(markedDepth > 0)
                    outputStream.writeByte((byte)b);
            }
        }
        else if(operator == PDFContentStreamOperatorType.SET_STROKE_COLOR) {
            super.handleSetStrokeColor(state, operands);
        }
        else if (operator == PDFContentStreamOperatorType.SET_STROKE_COLOR_N) {
            super.handleSetStrokeColor(state, operands);
            // SCN with a name selects a pattern. The pattern resource is copied and its name is
            // stored so that writeGraphicsState can repeat it.
            if (!arguments.isEmpty()) {
                PDFCosName name = (PDFCosName) arguments.get(0);
                PDFCosObject obj = PDFContentStreamContainer.getResource((PDFCosDictionary) context, PDFCosNames.Pattern, name);

                PDFCosDictionary pattern = obj instanceof PDFCosDictionary ? (PDFCosDictionary) obj : null;
                if (pattern != null)
                    patterns.put(name, pattern);

                state.setStrokePatternColorID(name.getValue());
            }
        }
        else if (operator == PDFContentStreamOperatorType.SET_FILL_COLOR) {
            super.handleSetFillColor(state, operands);
        }
        else if (operator == PDFContentStreamOperatorType.SET_FILL_COLOR_N) {
            super.handleSetFillColor(state, operands);
            if (!arguments.isEmpty())
            {
                PDFCosName name = (PDFCosName) arguments.get(0);
                PDFCosObject obj = PDFContentStreamContainer.getResource((PDFCosDictionary) context, PDFCosNames.Pattern, name);

                PDFCosDictionary pattern = obj instanceof PDFCosDictionary ? (PDFCosDictionary) obj : null;
                if (pattern != null)
                    patterns.put(name, pattern);

                state.setFillPatternColorID(name.getValue());
            }
        }
        else if(operator == PDFContentStreamOperatorType.SET_RGB_STROKE) {
            super.handleSetRgbStroke(state, operands);
        }
        else if (operator == PDFContentStreamOperatorType.SET_RGB_FILL) {
            super.handleSetRgbFill(state, operands);
        }
        else if(operator == PDFContentStreamOperatorType.SET_CMYK_STROKE) {
            super.handleSetCmykStroke(state, operands);
        }
        else if (operator == PDFContentStreamOperatorType.SET_CMYK_FILL) {
            super.handleSetCmykFill(state, operands);
        }
        else if(operator == PDFContentStreamOperatorType.SET_GRAY_STROKE) {
            super.handleSetGrayStroke(state, operands);
        }
        else if (operator == PDFContentStreamOperatorType.SET_GRAY_FILL) {
            super.handleSetGrayFill(state, operands);
        }
        else if (operator == PDFContentStreamOperatorType.BEGIN_MARKED_CONTENT_PROPERTY_LIST)
        {
            // Any BDC met while the group is already open counts as one more level, matching or
            // not, so that its EMC pairs with it.
            boolean markedContent = markedDepth > 0;
            PDFCosDictionary properties = null;
            PDFCosName mctype = (PDFCosName)arguments.get(0);
            // The second operand may be an inline dictionary instead of a resource name; then
            // properties stays null and this BDC cannot open the group.
            PDFCosName mcname = arguments.get(1) instanceof PDFCosName ? (PDFCosName)arguments.get(1) : null;
            if (mcname != null) {
                PDFCosObject obj = PDFContentStreamContainer.getResource((PDFCosDictionary)context, PDFCosNames.Properties, mcname);

                properties = obj instanceof PDFCosDictionary ? (PDFCosDictionary)obj : null;
            }

            // Opens the group only for an /OC tag whose resolved properties /Name equals
            // groupName; a missing /Name compares as the empty string.
            if(mctype.getValue().equals("/OC") && properties != null && properties.getAsString(PDFCosNames.Name, "").equals(groupName)) {
                markedContent = true;

                // Only the outermost match writes the starting context; a nested match only adds a
                // level.
                if(markedDepth == 0) {
                    PdfStreamWriter.writeAscii(outputStream, "\n");

                    // save off any pending graphics state, and write out the current saved state
                    int depth = graphicsState.size();
                    ArrayList<PDFGraphicsState> states = new ArrayList<>();
                    while (graphicsState.size() > 0)
                        states.add(0, graphicsState.pop());
                    // Writes every level except the top, each followed by q. For example, with a
                    // depth of 3 this writes base state, q, level 1, q; the top level is then
                    // written by the call below without a q.
                    for (int i = 0; i < depth - 1; i++) {
                        writeGraphicsState(outputStream, states.get(i));
                        PdfStreamWriter.writeAscii(outputStream, "q\n");
                    }
                    for (int i = 0; i < states.size(); i++) {
                        graphicsState.push(states.get(i));
                    }
                    writeGraphicsState(outputStream, state);

                    // The original BT lies outside the extracted section, so a text object is
                    // opened again with the current font, rendering mode and text matrix.
                    if (inText) {
                        // write out a starting BT statement and the equivalent text state
                        // parameters in the BT block
                        PdfStreamWriter.writeAscii(outputStream, "BT\n");
                        if (!Utils.stringIsNullOrEmpty(state.getFontDictionaryID())) {
                            PdfStreamWriter.writeAscii(outputStream, state.getFontDictionaryID() + " ");
                            PdfStreamWriter.writeReal(outputStream, state.getFontSize());
                            PdfStreamWriter.writeAscii(outputStream, "Tf\n");
                        }
                        PdfStreamWriter.writeLong(outputStream, state.getTextRenderingMode().getValue());
                        PdfStreamWriter.writeAscii(outputStream, "Tr\n");

                        PdfStreamWriter.writeReals(
                            outputStream,
                            state.getTm().getM11(), state.getTm().getM12(), state.getTm().getM21(),
                            state.getTm().getM22(), state.getTm().getTX(), state.getTm().getTY()
                        );
                        PdfStreamWriter.writeAscii(outputStream, "Tm\n");
                    }
                }
            }

            if(markedContent) {
                markedDepth++;
            }

            // Copies the named properties dictionary while the group is open, including the
            // matching BDC, because markedDepth was just raised. The field is reached through this
            // because the local variable shadows it.
            if(markedDepth > 0) {
                if(properties != null) {
                    this.properties.put(mcname, properties);
                }
            }
        }
        else if(operator == PDFContentStreamOperatorType.BEGIN_MARKED_CONTENT) {
            // BMC only adds a level inside the group, so that its EMC does not close the group
            // early.
            if(markedDepth > 0) {
                markedDepth++;
            }
        }
        else if(operator == PDFContentStreamOperatorType.END_MARKED_CONTENT) {
            // A depth of 1 means this EMC closes the group.
            if(markedDepth == 1) { // write out ET statement in case one wasn't written
                if(inText) {
                    PdfStreamWriter.writeAscii(outputStream, "ET\n");
                }
                // EMC is written here directly, because the decrement below drops the depth to 0
                // before the generic echo and would skip it.
                PdfStreamWriter.writeAscii(outputStream, "\nEMC\n");
                // One Q for each level below the top closes the q operators written on entry, when
                // the stack has the same depth as then.
                for(int i = 0; i < graphicsState.size() - 1; i++) {
                    PdfStreamWriter.writeAscii(outputStream, "Q\n");
                }
            }

            if(markedDepth > 0) {
                markedDepth--;
            }
        }

        // Echoes the operator as it was parsed. Inline images are excluded because their bytes
        // were already copied.
        if(markedDepth > 0 && operator != PDFContentStreamOperatorType.BEGIN_IMAGE) {
            // SC/SCN-style operators take the pattern name after the numbers, as in "0.5 0.2 /P1
            // scn", with operands [2, 0.5, 0.2] and arguments [/P1].
            if (operator == PDFContentStreamOperatorType.SET_STROKE_COLOR_N ||
                    operator == PDFContentStreamOperatorType.SET_FILL_COLOR_N) {
                if(operands[0] > 0) {
                    // Writes operands[0] values, starting at index 1.
                    PdfStreamWriter.writeReals(outputStream, operands, 1, (int)operands[0]);
                }

                for (int i = 0; i < arguments.size(); i++) {
                    arguments.get(i).save(saveContext, 0);
                    // A space separates each token from the next.
                    outputStream.writeByte((byte) 0x0020);
                }
            } else {
                // Write out all tokens.
                for (int i = 0; i < arguments.size(); i++) {
                    arguments.get(i).save(saveContext, 0);
                    outputStream.writeByte((byte) 0x0020);
                }

                if(operands[0] > 0) {
                    PdfStreamWriter.writeReals(outputStream, operands, 1, (int) operands[0]);
                }
            }

            // Write out operator
            String opText = PDFContentStreamOperator.getOpCodeFromType(operator);
            PdfStreamWriter.writeAscii(outputStream, opText + "\n");
        }
    }

    /**
     * Writes one graphics-state level as operators: cm with the level's CTM, then line cap, join,
     * width and miter limit, stroke and fill colour space and colour, dash pattern, and finally
     * the text state.
     */
    private void writeGraphicsState(Stream stream, PDFGraphicsState state) {
        ContentStreamOperators.concatenateMatrix(stream, state.getCTM().getM11(), state.getCTM().getM12(), state.getCTM().getM21(), state.getCTM().getM22(), state.getCTM().getTX(), state.getCTM().getTY());
        ContentStreamOperators.setLineCap(stream, state.getLineCap().getValue());
        ContentStreamOperators.setLineJoin(stream, state.getLineJoin().getValue());
        ContentStreamOperators.setLineWidth(stream, state.getLineWidth());
        ContentStreamOperators.setMiterLimit(stream, state.getMiterLimit());

        ContentStreamOperators.setStrokeColorSpace(stream, state.getStrokeColorSpaceID());
        // The pattern form is chosen either by the /Pattern name or by a resolved colour space of
        // pattern type, and then writes the stored pattern name along with the colour components.
        if(state.getStrokeColorSpaceID().equals("/Pattern") || (state.getStrokeColorSpace() != null && state.getStrokeColorSpace().getType() == PDFColorSpaceType.PATTERN)) {
            ContentStreamOperators.setStrokeColorN(stream, state.getStrokeColorSpace(), state.getStrokePatternColorID(), state.getStrokeColor(), 0, state.getStrokeColor().length);
        }
        else {
            ContentStreamOperators.setStrokeColor(stream, state.getStrokeColorSpace(), state.getStrokeColor(), 0, state.getStrokeColor().length);
        }

        ContentStreamOperators.setFillColorSpace(stream, state.getFillColorSpaceID());
        if(state.getFillColorSpaceID().equals("/Pattern") || (state.getFillColorSpace() != null && state.getFillColorSpace().getType() == PDFColorSpaceType.PATTERN)) {
            ContentStreamOperators.setFillColorN(stream, state.getFillColorSpace(), state.getFillPatternColorID(), state.getFillColor(), 0, state.getFillColor().length);
        }
        else {
            ContentStreamOperators.setFillColor(stream, state.getFillColorSpace(), state.getFillColor(), 0, state.getFillColor().length);
        }
        ContentStreamOperators.setDashPattern(stream, state.getDashPattern(), state.getDashPhase());

        // Tm is only valid inside a text object, so the text parameters are written in a BT/ET
        // pair that contains no text.
        PdfStreamWriter.writeAscii(stream, "BT\n");

        // A font is written only if one was selected with Tf; otherwise Tf is left out.
        if(!Utils.stringIsNullOrEmpty(state.getFontDictionaryID()))
        {
            PdfStreamWriter.writeAscii(stream, state.getFontDictionaryID() + " ");
            PdfStreamWriter.writeReal(stream, state.getFontSize());
            PdfStreamWriter.writeAscii(stream, "Tf\n");
        }
        PdfStreamWriter.writeLong(stream, state.getTextRenderingMode().getValue());
        PdfStreamWriter.writeAscii(stream, "Tr\n");

        PdfStreamWriter.writeReals(
                stream,
                state.getTm().getM11(), state.getTm().getM12(), state.getTm().getM21(),
                state.getTm().getM22(), state.getTm().getTX(), state.getTm().getTY()
        );
        PdfStreamWriter.writeAscii(stream, "Tm\n");

        PdfStreamWriter.writeAscii(stream, "ET\n");
    }
}
