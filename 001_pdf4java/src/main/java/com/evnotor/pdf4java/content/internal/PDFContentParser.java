/*
 * Reads a PDF page content stream token by token and collects operands until an operator keyword
 * appears, then hands the operator to an overridable hook. It also offers helpers that apply
 * single operators to a graphics state. Numbers go into a fixed double array whose slot 0 holds
 * their count, and every other operand object goes into a list. Both are cleared after each
 * operator. Subclasses override handleOperator and handleEndParsing, check operands with
 * isValidOperator and call the handle helpers. handleInlineImage must run while parseContent is
 * active, because it reads from the live parser.
 */
package com.evnotor.pdf4java.content.internal;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.content.images.PDFVisualImage;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.encodings.internal.PdfDocEncodings;
import com.evnotor.pdf4java.core.exceptions.PDFInvalidPageContentException;
import com.evnotor.pdf4java.core.internal.parser.TokenType;
import com.evnotor.pdf4java.core.internal.parser.PDFParser;
import com.evnotor.pdf4java.core.internal.utility.CodePointUtils;
import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.core.io.internal.PDFStream;
import com.evnotor.pdf4java.graphics.PDFLineCap;
import com.evnotor.pdf4java.graphics.PDFLineJoin;
import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.graphics.colors.PDFCmykColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpaceType;
import com.evnotor.pdf4java.graphics.colors.PDFGrayColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFIccColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFPatternColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColorSpace;
import com.evnotor.pdf4java.graphics.fonts.PDFTextRenderingMode;
import com.evnotor.pdf4java.graphics.internal.PDFGraphicsState;
import com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperator;
import com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperatorType;
import com.evnotor.pdf4java.graphics.patterns.PDFPattern;
import com.evnotor.pdf4java.internal.imaging.PDFImageDecoder;
import com.evnotor.pdf4java.internal.imaging.PDFImageDecoderContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

/**
 * The graphicsState stack starts with exactly one entry, pushed by either constructor. Dispatch
 * happens through the no-op hooks, so a plain instance only tokenizes and validates the stream.
 */
public class PDFContentParser {
    /**
     * The container whose resources are searched, for example by handleInlineImage when it
     * resolves a named color space.
     */
    protected PDFContentStreamContainer contentStreamContainer;
    /**
     * Stack of graphics states; the bottom entry is created in the constructor and
     * forceGraphicsStateUpdate replaces the whole stack with one state.
     */
    protected Stack<PDFGraphicsState> graphicsState = new Stack<>();
    /**
     * Holds a value only while parseContent runs; it is reset to null when the loop ends, so
     * helpers that read from it are usable only from within the hooks.
     */
    protected PDFParser parser;
    /**
     * Volatile so that a stop() call from another thread is seen by the token loop, which checks
     * it before reading each token.
     */
    private volatile boolean stopped;
    /**
     * Arbitrary caller-supplied value that this class only stores and returns.
     */
    protected Object context;
    /**
     * Stream position where the previous operator keyword ended, so together with operatorEndIndex
     * it brackets the current operator and its operands.
     */
    protected long operatorStartIndex;
    /**
     * Stream position just after the most recent operator keyword.
     */
    protected long operatorEndIndex;
    /**
     * Non-numeric operands (names, strings, dictionaries, arrays) of the pending operator, in the
     * order they were read.
     */
    private final ArrayList<PDFCosObject> operands;
    /**
     * Slot 0 holds the number of numeric operands and slots 1 to 256 hold their values, so at most
     * 256 numbers may precede one operator.
     */
    private final double[] operandValues;
    /**
     * Scratch buffer into which the lexer copies each token's bytes; a token's data is valid only
     * until the next token is read.
     */
    protected byte[] workBuffer;

    /**
     * Creates a parser whose graphics state stack starts with one new default state; a null
     * workBuffer is replaced by a fresh one-megabyte buffer.
     */
    public PDFContentParser(PDFContentStreamContainer contentStreamContainer, byte[] workBuffer) {
        // The stack must never start empty, because the helpers and subclasses work on an existing
        // state.
        graphicsState.push(new PDFGraphicsState());
        operands = new ArrayList<>();
        // 257 slots give one count cell plus room for 256 numbers.
        operandValues = new double[257];
        operandValues[0] = 0;
        stopped = false;
        // A caller may pass a shared buffer to avoid this one-megabyte allocation for each parser.
        if (workBuffer == null)
            workBuffer = new byte[1024*1024];
        this.workBuffer = workBuffer;
        this.contentStreamContainer = contentStreamContainer;
    }
    /**
     * Same as the other constructor, but the starting state is built from initialGraphicState
     * through PDFGraphicsState.Create.
     */
    public PDFContentParser(PDFContentStreamContainer contentStreamContainer, PDFGraphicsState initialGraphicState, byte[] workBuffer) {
        // The supplied state is passed through Create rather than pushed as it is.
        graphicsState.push(PDFGraphicsState.Create(initialGraphicState));
        operands = new ArrayList<>();
        operandValues = new double[257];
        operandValues[0] = 0;
        if (workBuffer == null)
            workBuffer = new byte[1024*1024];
        this.workBuffer = workBuffer;
        this.contentStreamContainer = contentStreamContainer;
    }
    /**
     * Returns the value last given to setContext, or null if none was set.
     */
    public Object getContext() { return context; }
    public void setContext(Object value) { context = value; }
    /**
     * Reads tokens from the stream until ENDSTREAM, EOF or stop(), calling handleOperator once per
     * operator keyword. With resetOperandStack false, operands left over from an earlier call are
     * kept and the first operator in this stream receives them. handleEndParsing runs only when
     * callEndParsing is set and the loop was not stopped. seenObjects is passed unchanged to each
     * handleOperator call.
     */
    public void parseContent(PDFStream stream, boolean resetOperandStack, boolean callEndParsing, HashSet<PDFCosDictionary> seenObjects) throws PDFInvalidPageContentException {
        // One-element array used as an out-parameter through which the lexer reports the kind of
        // token it read.
        TokenType[] tokenType=new TokenType[1];
        boolean done = false;
        int tokenLength;
        // Positions restart at 0 for each stream, so the first operator's range begins at the
        // stream start.
        operatorStartIndex = operatorEndIndex = 0;

        // Without this reset, operands left from a stream that ended before its operator would be
        // passed on to the first operator here.
        if (resetOperandStack) {
            operands.clear();
            operandValues[0] = 0;
        }

        PDFGraphicsState graphicsState=null;

        // A new parser is created for each call and shared with the helpers through the parser
        // field.
        parser=new PDFParser(stream);
        // stopped is checked before each token, so stop() ends parsing after the current token and
        // its operator have been handled.
        while (!done && !stopped) {
            // Returns the token's byte length in workBuffer, or a negative value for a token the
            // lexer cannot read.
            tokenLength=parser.getLexer().nextToken(workBuffer,tokenType);
            // For the error message, the code reads up to 32 bytes starting 16 bytes before the
            // current position, clamped at the start of the stream. At position 10, for example,
            // reading starts at 0.
            if (tokenLength<0) {
                long startPos=stream.getPosition()-16;
                if (startPos<0)
                    startPos=0;
                // The buffer may be only partly filled near the end of the stream; the String is
                // built from the nBytes actually read.
                byte[] buffer=new byte[32];
                stream.setPosition(startPos);
                int nBytes=stream.read(buffer,0,buffer.length);
                // The bytes are decoded as UTF-8 only to show them in the message.
                String bufferString=new String(buffer,0,nBytes, StandardCharsets.UTF_8);
                throw new PDFInvalidPageContentException("Invalid token in page content stream.\r\n"+bufferString);
            }
            // Number tokens go to operandValues; names, strings, dictionaries and arrays go to the
            // operands list. The relative order between the two groups is therefore lost, and
            // helpers must find arguments by type.
            switch (tokenType[0]) {
                case NAME:
                    // The lexer returns the name without its leading slash, so the slash is added
                    // back before looking up the shared PDFCosName instance.
                    PDFCosName p =  PDFCosNames.getMatchingName("/" + PdfDocEncodings.DEFAULT.getString(workBuffer, 0, tokenLength));
                    operands.add(p);
                    break;
                case INTEGER:
                case DOUBLE:
                    // Guards the 256 value slots; the check happens before the increment, so the
                    // 257th number throws instead of writing past the array.
                    if ((int)operandValues[0] >= operandValues.length-1)
                        throw new PDFInvalidPageContentException("Too many operands in page content stream.");
                    // Slot 0 is incremented first, so the value lands in slots 1 to 256. For "1 0
                    // 0 1 50 50 cm" the array becomes [6, 1, 0, 0, 1, 50, 50].
                    operandValues[0]++;
                    // A double stored in slot 0 represents the count exactly, so the int casts
                    // lose nothing.
                    operandValues[(int)operandValues[0]]= CodePointUtils.parseNumber(workBuffer,0,tokenLength);
                    break;
                case STRING:
                    // The bytes are copied out because workBuffer is overwritten by the next
                    // token.
                    byte[] strBytes=new byte[tokenLength];
                    System.arraycopy(workBuffer,0,strBytes,0,tokenLength);
                    PDFCosString str=new PDFCosString();
                    str.setBinaryValue(strBytes);
                    operands.add(str);
                    break;
                // Both end markers stop the loop normally; operands read after the last operator
                // are left in place and never dispatched.
                case ENDSTREAM:
                case EOF:
                    done=true;
                    break;
                // The parser reads the rest of the dictionary or array, including nested numbers,
                // so those numbers become part of one object and do not go into operandValues.
                case OPENDICTIONARY:
                    PDFCosDictionary  d=parser.readDictionary(workBuffer,0,0);
                    operands.add(d);
                    break;
                case OPENARRAY:
                    PDFCosArray a=parser.parseArray(workBuffer,0,0);
                    operands.add(a);
                    break;
                // Any keyword ends the operand list, whether or not it is a known operator.
                case KEYWORD:
                    // The range begins where the previous operator ended, so it covers this
                    // operator's operands as well as its keyword.
                    operatorStartIndex = operatorEndIndex;
                    operatorEndIndex = stream.getPosition();

                    // Maps the keyword bytes to an operator type. The lookup result, even for an
                    // unknown keyword, is passed straight to the hook.
                    PDFContentStreamOperatorType opType= PDFContentStreamOperator.getTypeFromBinaryOpCode(workBuffer,tokenLength);
                    // The hook receives this parser's own operand containers, which are cleared
                    // right after it returns; any value kept beyond the call must be copied.
                    handleOperator(opType,operandValues,operands,seenObjects);
                    // Clearing after every operator keeps operands from one operator reaching the
                    // next.
                    operands.clear();
                    operandValues[0]=0;
            }
        }
        // A stopped parse skips the end hook, so subclasses see handleEndParsing only after a
        // complete pass.
        if (callEndParsing && !stopped) {
            handleEndParsing();
        }
        // Dropping the parser makes clear that handleInlineImage cannot be used once parsing has
        // returned normally.
        parser=null;
    }
    /**
     * Hook called once per operator keyword. operandValues[0] is the count of numeric operands and
     * operands holds the rest, both reused between calls. The base version does nothing.
     */
    public void handleOperator(PDFContentStreamOperatorType operatorType, double[] operandValues, ArrayList<PDFCosObject> operands, HashSet<PDFCosDictionary> seenObjects) {}
    /**
     * Hook called once after a complete, unstopped parse when parseContent is asked to call it.
     */
    public void handleEndParsing() {}
    /**
     * Requests that the token loop end; because the flag is only checked between tokens, the
     * current operator still finishes.
     */
    public void stop() {
        stopped=true;
    }
    /**
     * Clears the stack and pushes the given state, so it becomes the only entry; states saved
     * earlier are discarded.
     */
    public void forceGraphicsStateUpdate(PDFGraphicsState graphicsState) {
        this.graphicsState.clear();
        this.graphicsState.push(graphicsState);
    }
    /**
     * Checks the operand shape of one operator by the count in operands[0] and the size and type
     * of the object list. The operands are not checked for meaningful values. Operators not listed
     * are always reported as valid.
     */
    protected boolean isValidOperator(PDFContentStreamOperatorType operatorType, double[] operands, ArrayList<PDFCosObject> objects) {
        boolean valid=true;
        // Each case requires an exact number count and, where an object is expected, exactly one
        // object of the named type. "/F1 12 Tf", for example, gives one number and one PDFCosName,
        // which passes.
        switch (operatorType) {
            case RECTANGLE:
                // A rectangle needs four numbers and no objects, so "0 0 100 50 re" passes and "0
                // 0 100 re" fails.
                valid=(operands[0]==4) && objects.size()==0;
                break;
            case CONCATENATE_MATRIX:
                valid=(operands[0]==6) && objects.size()==0;
                break;
            case SET_CHARACTER_SPACING:
                valid=(operands[0]==1) && objects.size()==0;
                break;
            case SET_FLATNESS_TOLERANCE:
                valid=(operands[0]==1) && objects.size()==0;
                break;
            case SET_LINE_CAP:
                valid=(operands[0]==1) && objects.size()==0;
                break;
            case SET_LINE_JOIN:
                valid=(operands[0]==1) && objects.size()==0;
                break;
            case SET_LINE_WIDTH:
                valid=(operands[0]==1) && objects.size()==0;
                break;
            case SET_MITER_LIMIT:
                valid=(operands[0]==1) && objects.size()==0;
                break;
            case SET_TEXT_HORIZONTAL_SCALING:
                valid=(operands[0]==1) && objects.size()==0;
                break;
            case SET_TEXT_LEADING:
                valid=(operands[0]==1) && objects.size()==0;
                break;
            case SET_TEXT_RISE:
                valid=(operands[0]==1) && objects.size()==0;
                break;
            case SET_WORD_SPACING:
                valid=(operands[0]==1) && objects.size()==0;
                break;
            case SET_TEXT_RENDERING:
                valid=(operands[0]==1) && objects.size()==0;
                break;
            case SHOW_TEXT:
                // Text shown with a string alone must have no numbers; numbers mixed in make it
                // invalid.
                valid=(operands[0]==0 && objects.size()==1 && (objects.get(0) instanceof PDFCosString));
                break;
            case SHOW_TEXT_3:
                valid=(operands[0]==0 && objects.size()==1 && (objects.get(0) instanceof PDFCosString));
                break;
            case SHOW_TEXT_4:
                // This variant needs two numbers before its single string operand.
                valid=(operands[0]==2 && objects.size()==1 && (objects.get(0) instanceof PDFCosString));
                break;
            case SHOW_TEXT_2:
                // This variant takes one array operand instead of a string.
                valid=(operands[0]==0 && objects.size()==1 && (objects.get(0) instanceof PDFCosArray));
                break;
            case SET_GRAY_FILL:
                valid=(operands[0]==1 && objects.size()==0);
                break;
            case SET_GRAY_STROKE:
                valid=(operands[0]==1 && objects.size()==0);
                break;
            case SET_RGB_FILL:
                valid=(operands[0]==3 && objects.size()==0);
                break;
            case SET_RGB_STROKE:
                valid=(operands[0]==3 && objects.size()==0);
                break;
            case SET_CMYK_FILL:
                valid=(operands[0]==4 && objects.size()==0);
                break;
            case SET_CMYK_STROKE:
                valid=(operands[0]==4 && objects.size()==0);
                break;
            case SET_FILL_COLORSPACE:
                valid=(operands[0]==0 && objects.size()==1 && (objects.get(0) instanceof PDFCosName));
                break;
            case SET_STROKE_COLORSPACE:
                valid=(operands[0]==0 && objects.size()==1 && (objects.get(0) instanceof PDFCosName));
                break;
            case SET_TEXT_FONT_AND_SIZE:
                // Requires one name plus one number, the size, in either token order, because
                // names and numbers are gathered separately.
                valid=(operands[0]==1 && objects.size()==1 && (objects.get(0) instanceof PDFCosName));
                break;
            case SET_GRAPHICS_STATE:
                valid=(operands[0]==0 && objects.size()==1 && (objects.get(0) instanceof PDFCosName));
                break;
            case SET_SHADING:
                valid=(operands[0]==0 && objects.size()==1 && (objects.get(0) instanceof PDFCosName));
                break;
            case DISPLAY_XOBJECT:
                valid=(operands[0]==0 && objects.size()==1 && (objects.get(0) instanceof PDFCosName));
                break;
            case MOVE_TO:
                valid=(operands[0]==2 && objects.size()==0);
                break;
            case MOVE_TEXT_POSITION_SET_LEADING:
                valid=(operands[0]==2 && objects.size()==0);
                break;
            case MOVE_TEXT_POSITION:
                valid=(operands[0]==2 && objects.size()==0);
                break;
            case LINE_TO:
                valid=(operands[0]==2 && objects.size()==0);
                break;
            case SET_TEXT_MATRIX:
                valid=(operands[0]==6 && objects.size()==0);
                break;
            case C_CURVE_TO:
                valid=(operands[0]==6 && objects.size()==0);
                break;
            case Y_CURVE_TO:
                valid=(operands[0]==4 && objects.size()==0);
                break;
            case V_CURVE_TO:
                valid=(operands[0]==4 && objects.size()==0);
                break;
            // Operators without an entry, including those that take a variable number of operands,
            // are not checked.
            default:
                break;

        }
        // True unless a listed operator's counts or types did not match.
        return valid;
    }

    /**
     * Builds a matrix from the six numbers in slots 1 to 6 and multiplies it into the state's
     * current transformation matrix in place.
     */
    protected void handleConcatenateMatrix(PDFGraphicsState graphicsState, double[] operands_) {
        // The operands are read in a, b, c, d, e, f order straight from the value array; the
        // caller must already have checked that six are present.
        PDFMatrix m=new PDFMatrix(operands_[1],operands_[2],operands_[3],operands_[4],operands_[5],operands_[6]);
        // getCTM is changed in place, so any other holder of the same matrix object sees the
        // change.
        graphicsState.getCTM().multiply(m);
    }
    /**
     * Sets the stroke color space from a name. A name defined in the resources' ColorSpace
     * dictionary takes priority; otherwise only the literal names /Pattern, /DeviceRGB,
     * /DeviceCMYK and /DeviceGray are recognized. For an unrecognized name only the ID is changed
     * and the previous color space object stays.
     */
    protected void handleSetStrokeColorSpace(PDFGraphicsState graphicsState, PDFCosDictionary resources, PDFCosName colorSpaceName) {
        // The raw name is stored first; branches below replace it with a device family name when
        // the resolved space is a device space.
        graphicsState.setStrokeColorSpaceID(colorSpaceName.getValue());
        // Looks the name up in the resources' ColorSpace subdictionary; a null result sends
        // control to the literal-name branches.
        PDFCosObject cosColorSpace= PDFContentStreamContainer.getResource(resources, PDFCosNames.ColorSpace,colorSpaceName);
        // When the resource exists, the space is created from its definition even if the name
        // happens to match a device name.
        if (cosColorSpace!=null) {
            graphicsState.setStrokeColorSpace(PDFColorSpace.createFromCosColorSpace(cosColorSpace));
            // createFromCosColorSpace may return null; in that case the stroke color space is left
            // null and the ID stays as the resource name.
            if (graphicsState.getStrokeColorSpace()!=null) {
                // The object keeps the resource name as its ID, while the state's ID may be
                // changed to the device name below.
                graphicsState.getStrokeColorSpace().setID(colorSpaceName.getValue());
                // A new space also resets the current color to its initial value: 0 for gray,
                // 0,0,0 for RGB and 0,0,0,1 (black) for CMYK. Given a resource /CS0 defined as
                // RGB, the ID becomes /DeviceRGB, the space's ID stays /CS0 and the color becomes
                // [0, 0, 0].
                switch (graphicsState.getStrokeColorSpace().getType()) {
                    case GRAY:
                        graphicsState.setStrokeColorSpaceID("/DeviceGray");
                        graphicsState.setStrokeColor(new double[1]);
                        break;
                    case RGB:
                        graphicsState.setStrokeColorSpaceID("/DeviceRGB");
                        graphicsState.setStrokeColor(new double[3]);
                        break;
                    // ICC spaces keep the resource name as the state ID; the initial color length
                    // comes from the alternate space's type. An alternate of any other type leaves
                    // the color unchanged.
                    case ICCBASED:
                        // The cast relies on createFromCosColorSpace returning a PDFIccColorSpace
                        // for the ICCBASED type.
                        PDFIccColorSpace s= (PDFIccColorSpace)graphicsState.getStrokeColorSpace();
                        if (s.getAlternateColorSpace().getType() == PDFColorSpaceType.GRAY)
                            graphicsState.setStrokeColor(new double[1]);
                        else if (s.getAlternateColorSpace().getType() == PDFColorSpaceType.RGB)
                            graphicsState.setStrokeColor(new double[3]);
                        else if (s.getAlternateColorSpace().getType() == PDFColorSpaceType.CMYK)
                            graphicsState.setStrokeColor(new double[]{0, 0, 0, 1});
                        break;
                    case CMYK:
                        graphicsState.setStrokeColorSpaceID("/DeviceCMYK");
                        graphicsState.setStrokeColor(new double[]{0, 0, 0, 1});
                        break;
                    // For patterns only the pattern color ID is set; the color values are not
                    // reset.
                    case PATTERN:
                        graphicsState.setStrokePatternColorID("/Pattern");
                        break;
                    // Indexed spaces get init() and no color reset.
                    case INDEXED:
                        graphicsState.getStrokeColorSpace().init();
                        break;
                }
            }
        } else if (colorSpaceName.getValue().equals("/Pattern")) {
            // The bare /Pattern name gets a pattern space with no pattern attached yet.
            graphicsState.setStrokePatternColorID("/Pattern");
            graphicsState.setStrokeColorSpace(new PDFPatternColorSpace((PDFPattern) null));
        } else if (colorSpaceName.getValue().equals("/DeviceRGB")) {
            graphicsState.setStrokeColorSpaceID("/DeviceRGB");
            graphicsState.setStrokeColorSpace(new PDFRgbColorSpace());
            graphicsState.setStrokeColor(new double[3]);
        } else if (colorSpaceName.getValue().equals("/DeviceCMYK")) {
            graphicsState.setStrokeColorSpaceID("/DeviceCMYK");
            graphicsState.setStrokeColorSpace(new PDFCmykColorSpace());
            graphicsState.setStrokeColor(new double[]{0, 0, 0, 1});
        } else if (colorSpaceName.getValue().equals("/DeviceGray")) {
            graphicsState.setStrokeColorSpaceID("/DeviceGray");
            graphicsState.setStrokeColorSpace(new PDFGrayColorSpace());
            graphicsState.setStrokeColor(new double[1]);
        }

    }
    /**
     * Fill counterpart of handleSetStrokeColorSpace with the same lookup order and resets. For
     * "/DeviceGray cs" with no resource of that name, the ID becomes /DeviceGray, the space a gray
     * space and the color [0].
     */
    protected void handleSetFillColorSpace(PDFGraphicsState graphicsState,PDFCosDictionary resources, PDFCosName colorSpaceName) {
        // The raw name stays as the ID unless a branch below replaces it.
        graphicsState.setFillColorSpaceID(colorSpaceName.getValue());
        PDFCosObject cosColorSpace=PDFContentStreamContainer.getResource(resources, PDFCosNames.ColorSpace,colorSpaceName);
        // A resource definition wins over the literal device names here as well.
        if (cosColorSpace!=null) {
            graphicsState.setFillColorSpace(PDFColorSpace.createFromCosColorSpace(cosColorSpace));
            if (graphicsState.getFillColorSpace()!=null) {
                graphicsState.getFillColorSpace().setID(colorSpaceName.getValue());
                switch (graphicsState.getFillColorSpace().getType()) {
                    case GRAY:
                        graphicsState.setFillColorSpaceID("/DeviceGray");
                        graphicsState.setFillColor(new double[1]);
                        break;
                    case RGB:
                        graphicsState.setFillColorSpaceID("/DeviceRGB");
                        graphicsState.setFillColor(new double[3]);
                        break;
                    case CMYK:
                        graphicsState.setFillColorSpaceID("/DeviceCMYK");
                        graphicsState.setFillColor(new double[]{0, 0, 0, 1});
                        break;
                    case PATTERN:
                        graphicsState.setFillPatternColorID("/Pattern");
                        break;
                    case INDEXED:
                        graphicsState.getFillColorSpace().init();
                        break;
                    // As on the stroke side, an ICC space keeps the resource name as its ID and
                    // takes its initial color length from the alternate space.
                    case ICCBASED:
                        PDFIccColorSpace s= (PDFIccColorSpace)graphicsState.getFillColorSpace();
                        if (s.getAlternateColorSpace().getType() == PDFColorSpaceType.GRAY)
                            graphicsState.setFillColor(new double[1]);
                        else if (s.getAlternateColorSpace().getType() == PDFColorSpaceType.RGB)
                            graphicsState.setFillColor(new double[3]);
                        else if (s.getAlternateColorSpace().getType() == PDFColorSpaceType.CMYK)
                            graphicsState.setFillColor(new double[]{0, 0, 0, 1});
                        break;

                }
            }
        } else if (colorSpaceName.getValue().equals("/Pattern")) {
            graphicsState.setFillPatternColorID("/Pattern");
            graphicsState.setFillColorSpace(new PDFPatternColorSpace((PDFPattern) null));
        }else if (colorSpaceName.getValue().equals("/DeviceRGB")) {
            graphicsState.setFillColorSpaceID("/DeviceRGB");
            graphicsState.setFillColorSpace(new PDFRgbColorSpace());
            graphicsState.setFillColor(new double[3]);
        } else if (colorSpaceName.getValue().equals("/DeviceCMYK")) {
            graphicsState.setFillColorSpaceID("/DeviceCMYK");
            graphicsState.setFillColorSpace(new PDFCmykColorSpace());
            graphicsState.setFillColor(new double[]{0, 0, 0, 1});
        } else if (colorSpaceName.getValue().equals("/DeviceGray")) {
            graphicsState.setFillColorSpaceID("/DeviceGray");
            graphicsState.setFillColorSpace(new PDFGrayColorSpace());
            graphicsState.setFillColor(new double[1]);
        }
    }
    /**
     * Replaces the stroke color with exactly the numeric operands and clears the pattern color ID.
     * For "0.2 0.4 0.6 SC" the color becomes [0.2, 0.4, 0.6]. A name operand such as a pattern
     * name is ignored here, and with no numbers the color becomes an empty array.
     */
    protected void handleSetStrokeColor(PDFGraphicsState graphicsState, double[] operandValues) {
        // An explicit color cancels any pattern chosen before, so the ID is set to the empty
        // string.
        graphicsState.setStrokePatternColorID("");

        // The array length is the number count, not the color space's component count.
        graphicsState.setStrokeColor(new double[(int) operandValues[0]]);
        // Copies from slot 1 onward, skipping the count in slot 0.
        System.arraycopy(operandValues, 1, graphicsState.getStrokeColor(), 0, graphicsState.getStrokeColor().length);
    }
    /**
     * Fill counterpart of handleSetStrokeColor: it clears the fill pattern ID and copies every
     * numeric operand into a new fill color array.
     */
    protected void handleSetFillColor(PDFGraphicsState graphicsState,double[] operandValues) {
        graphicsState.setFillPatternColorID("");

        graphicsState.setFillColor(new double[(int)operandValues[0]]);
        System.arraycopy(operandValues,1,graphicsState.getFillColor(),0,graphicsState.getFillColor().length);
    }
    /**
     * Switches the stroke space to device RGB and copies the numbers as the color. The array takes
     * its length from the operand count, so isValidOperator is what ensures three values.
     */
    protected void handleSetRgbStroke(PDFGraphicsState graphicsState, double[] operandValues) {
        graphicsState.setStrokeColorSpaceID("/DeviceRGB");
        graphicsState.setStrokeColorSpace(new PDFRgbColorSpace());
        // "1 0 0 RG" produces [1, 0, 0].
        graphicsState.setStrokeColor(new double[(int)operandValues[0]]);
        System.arraycopy(operandValues,1,graphicsState.getStrokeColor(),0,graphicsState.getStrokeColor().length);
    }
    protected void handleSetRgbFill(PDFGraphicsState graphicsState, double[] operandValues) {
        graphicsState.setFillColorSpaceID("/DeviceRGB");
        graphicsState.setFillColorSpace(new PDFRgbColorSpace());
        graphicsState.setFillColor(new double[(int)operandValues[0]]);
        System.arraycopy(operandValues,1,graphicsState.getFillColor(),0,graphicsState.getFillColor().length);
    }
    protected void handleSetCmykStroke(PDFGraphicsState graphicsState,double[] operandValues) {
        graphicsState.setStrokeColorSpaceID("/DeviceCMYK");
        graphicsState.setStrokeColorSpace(new PDFCmykColorSpace());
        graphicsState.setStrokeColor(new double[(int)operandValues[0]]);
        System.arraycopy(operandValues,1,graphicsState.getStrokeColor(),0,graphicsState.getStrokeColor().length);
    }
    protected void handleSetCmykFill(PDFGraphicsState graphicsState,double[] operandValues) {
        graphicsState.setFillColorSpaceID("/DeviceCMYK");
        graphicsState.setFillColorSpace(new PDFCmykColorSpace());
        graphicsState.setFillColor(new double[(int)operandValues[0]]);
        System.arraycopy(operandValues,1,graphicsState.getFillColor(),0,graphicsState.getFillColor().length);
    }
    protected void handleSetGrayStroke(PDFGraphicsState graphicsState,double[] operandValues) {
        graphicsState.setStrokeColorSpaceID("/DeviceGray");
        graphicsState.setStrokeColorSpace(new PDFGrayColorSpace());
        graphicsState.setStrokeColor(new double[(int)operandValues[0]]);
        System.arraycopy(operandValues,1,graphicsState.getStrokeColor(),0,graphicsState.getStrokeColor().length);
    }
    protected void handleSetGrayFill(PDFGraphicsState graphicsState,double[] operandValues) {
        graphicsState.setFillColorSpaceID("/DeviceGray");
        graphicsState.setFillColorSpace(new PDFGrayColorSpace());
        graphicsState.setFillColor(new double[(int)operandValues[0]]);
        System.arraycopy(operandValues,1,graphicsState.getFillColor(),0,graphicsState.getFillColor().length);
    }
    /**
     * Takes the width from the first numeric operand without checking its range.
     */
    protected void handleSetLineWidth(PDFGraphicsState graphicsState, double[] operandValues) {
        graphicsState.setLineWidth(operandValues[1]);
    }
    /**
     * The number is truncated to int before PDFLineCap.fromValue, so 1.9 is treated as 1.
     */
    protected void handleSetLineCap(PDFGraphicsState graphicsState, double[] operandValues) {
        graphicsState.setLineCap(PDFLineCap.fromValue((int)operandValues[1]));
    }
    protected void handleSetLineJoin(PDFGraphicsState graphicsState,double[] operandValues) {
        graphicsState.setLineJoin(PDFLineJoin.fromValue((int)operandValues[1]));
    }
    /**
     * The phase comes from the first number and the pattern from the first object. For "[3 2] 0 d"
     * the phase becomes 0 and the pattern [3, 2]. With no number or no object, that part of the
     * state is left as it was.
     */
    protected void handleSetLineDashPattern(PDFGraphicsState graphicsState, double[] operandValues, List<PDFCosObject> operands) {
        // The array's numbers are not counted here, because the parser read the whole array as one
        // object.
        if (operandValues[0]>0) {
            graphicsState.setDashPhase(operandValues[1]);
        }
        // The first object is cast to PDFCosArray, so any other type there throws
        // ClassCastException.
        if (operands.size()>0) {
            // Each entry is read with getAsNumber, so the pattern has as many entries as the
            // array.
            PDFCosArray a=(PDFCosArray)operands.get(0);
            double[] pattern=new double[a.length()];
            for (int i=0; i<pattern.length; i++) {
                pattern[i]=a.getAsNumber(i);
            }
            graphicsState.setDashPattern(pattern);
        }
    }
    /**
     * Resets both the text matrix and the text line matrix to fresh default matrices at the start
     * of a text object.
     */
    protected void handleBeginText(PDFGraphicsState graphicsState) {
        graphicsState.setTm(new PDFMatrix());
        graphicsState.setTlm(new PDFMatrix());
    }
    /**
     * Sets the text matrix from six numbers and makes the line matrix an equal copy.
     */
    protected void handleSetTextMatrix(PDFGraphicsState graphicsState,double[] operandValues) {
        graphicsState.setTm(new PDFMatrix(operandValues[1],operandValues[2],operandValues[3],operandValues[4],operandValues[5],operandValues[6]));
        // A copy rather than the same object, because later moves change Tm in place and must not
        // change Tlm as well.
        graphicsState.setTlm(new PDFMatrix(graphicsState.getTm()));
    }
    /**
     * Translates the current text matrix in place by the first two numbers, then makes the line
     * matrix a copy of the result.
     */
    protected void handleMoveTextPosition(PDFGraphicsState graphicsState,double[] operandValues) {
        graphicsState.getTm().translate(operandValues[1],operandValues[2]);
        graphicsState.setTlm(new PDFMatrix(graphicsState.getTm()));
    }
    /**
     * Moves like handleMoveTextPosition, then stores the negated vertical offset as the leading.
     */
    protected void handleMoveTextPositionSetLeading(PDFGraphicsState graphicsState,double[] operandValues) {
        handleMoveTextPosition(graphicsState,operandValues);
        // For "0 -14 TD" the leading becomes 14.
        graphicsState.setTextLeading(-operandValues[2]);
    }
    /**
     * Moves down by the current leading: with leading 14, Tm is translated by (0, -14) and Tlm
     * then copies it.
     */
    protected void handleMoveStartNextTextLine(PDFGraphicsState graphicsState) {
        graphicsState.getTm().translate(0,-graphicsState.getTextLeading());
        graphicsState.setTlm(new PDFMatrix(graphicsState.getTm()));

    }
    /**
     * Stores the first number as character spacing.
     */
    protected void handleSetCharacterSpacing(PDFGraphicsState graphicsState,double[] operandValues) {
        graphicsState.setCharacterSpacing(operandValues[1]);

    }
    /**
     * Stores the first number as word spacing.
     */
    protected void handleSetWordSpacing(PDFGraphicsState graphicsState, double[] operandValues) {
        graphicsState.setWordSpacing(operandValues[1]);
    }
    /**
     * The operand is a percentage and is stored as a fraction.
     */
    protected void handleSetTextHorizontalScaling(PDFGraphicsState graphicsState,double[] operandValues) {
        // "50 Tz" stores 0.5, and "100 Tz" stores 1.
        graphicsState.setHorizontalScaling(operandValues[1]/100);
    }
    protected void handleSetTextLeading(PDFGraphicsState graphicsState,double[] operandValues) {
        graphicsState.setTextLeading(operandValues[1]);
    }
    /**
     * Truncates the mode number to int before mapping it through PDFTextRenderingMode.fromValue.
     */
    protected void handleSetTextRendering(PDFGraphicsState graphicsState,double[] operandValues) {
        graphicsState.setTextRenderingMode(PDFTextRenderingMode.fromValue((int)operandValues[1]));
    }
    protected void handleSetTextRise(PDFGraphicsState graphicsState,double[] operandValues) {
        graphicsState.setTextRise(operandValues[1]);
    }
    /**
     * Reads an inline image at the parser's current position. It expands the abbreviated
     * dictionary keys and then either decodes the data or skips over it. It leaves the input just
     * after the EI marker. A null dict is first read from the input. The result is null when
     * decode is false. The parser field must be live, so this works only while parseContent is
     * running.
     */
    protected PDFVisualImage handleInlineImage(PDFContentStreamContainer contentStreamContainer,PDFCosDictionary dict,boolean decode, PDFImageDecoderContext decoderContext) {
        PDFVisualImage ret=null;

        // With no dictionary given, the key/value pairs are read from the stream here.
        if (dict==null)
            dict=parser.readDictionary(workBuffer,0,0);
        // A single whitespace byte after the image dictionary is consumed, along with a CR LF or
        // space CR LF pair, so the data starts at its first real byte.
        int CHAR=parser.getInput().peek();
        // CHAR keeps the last byte looked at; if it was not whitespace it is still unread and only
        // peeked.
        if ((CHAR=='\r' || CHAR=='\n' || CHAR==' ')) {
            parser.getInput().readByte();
            // "\r\n" and " \n" are consumed as one separator.
            int nextCHAR=parser.getInput().peek();
            if (nextCHAR=='\n')
                CHAR=parser.getInput().readByte();
            else if (CHAR==' ' && nextCHAR=='\r') {
                parser.getInput().readByte();
                if (parser.getInput().peek()=='\n')
                    CHAR=parser.getInput().readByte();
            }
        }
        // The inline dictionary becomes a stream dictionary so that the image decoder can use it
        // like a stream dictionary.
        PDFCosStream streamDict=dict.convertToStreamDictionary();

        // Each abbreviated key is renamed to its full name so that later lookups, including the
        // raw-size computation below, find it under the full name.
        if (streamDict.get(PDFCosNames.CS)!=null) {
            streamDict.put(PDFCosNames.ColorSpace,(streamDict.get(PDFCosNames.CS)));
            streamDict.remove(PDFCosNames.CS);
        }
        // A color space given by name is replaced by the definition found in the container's color
        // space resources; names not found stay as they are.
        PDFCosName csName=streamDict.getAsCosName(PDFCosNames.ColorSpace,null);
        if (csName!=null) {
            // A null lookup result leaves the name in place for createFromCosColorSpace to handle.
            PDFCosObject c=contentStreamContainer.getColorSpaceResource(csName);
            if (c!=null)
                streamDict.put(PDFCosNames.ColorSpace,c);
        }

        // The abbreviated width key becomes Width; the same renaming applies to the height, bits,
        // decode, mask, decode parameters and filter keys below.
        if (streamDict.get(PDFCosNames.W)!=null) {
            streamDict.put(PDFCosNames.Width,(streamDict.get(PDFCosNames.W)));
            streamDict.remove(PDFCosNames.W);
        }
        if (streamDict.get(PDFCosNames.H)!=null) {
            streamDict.put(PDFCosNames.Height,(streamDict.get(PDFCosNames.H)));
            streamDict.remove(PDFCosNames.H);
        }
        if (streamDict.get(PDFCosNames.BPC)!=null) {
            streamDict.put(PDFCosNames.BitsPerComponent,(streamDict.get(PDFCosNames.BPC)));
            streamDict.remove(PDFCosNames.BPC);
        }
        if (streamDict.get(PDFCosNames.D)!=null) {
            streamDict.put(PDFCosNames.Decode,(streamDict.get(PDFCosNames.D)));
            streamDict.remove(PDFCosNames.D);
        }
        if (streamDict.get(PDFCosNames.IM)!=null) {
            streamDict.put(PDFCosNames.ImageMask,(streamDict.get(PDFCosNames.IM)));
            streamDict.remove(PDFCosNames.IM);
        }
        if (streamDict.get(PDFCosNames.DP)!=null) {
            streamDict.put(PDFCosNames.DecodeParms,(streamDict.get(PDFCosNames.DP)));
            streamDict.remove(PDFCosNames.DP);
        }
        if (streamDict.get(PDFCosNames.F)!=null) {
            streamDict.put(PDFCosNames.Filter,(streamDict.get(PDFCosNames.F)));
            streamDict.remove(PDFCosNames.F);
        }


        // Byte seen before the current one; EI counts as the end marker only when the byte before
        // E is whitespace or a closing '>' or '~'.
        int lastChar=0;
        // With decoding, the decoder reads straight from the content stream's input.
        if (decode) {
            // The decoder is given the parser's input directly, so it advances the shared
            // position.
            streamDict.setInternalStream(parser.getInput());
            streamDict.setIsInlineImageStream(true);
            // Kept so that the data can still be skipped if the decoder did not move the input.
            long startPos=parser.getInput().getPosition();
            ret = PDFImageDecoder.decode(streamDict,true, true,false,decoderContext);
            // If decoding did not consume bytes, the position is moved past the decoded stream's
            // length so that the marker search starts after the data.
            if (startPos==parser.getInput().getPosition()) {
                parser.getInput().setPosition(parser.getInput().getPosition()+ret.getImageStream().getLength());
            }
            // The decoder may stop just before the marker or partway into it, so the next byte is
            // peeked to line up the search.
            CHAR = parser.getInput().peek();
            if (CHAR=='I') {
                CHAR='E';
                lastChar=' ';
            }
            else if (CHAR=='E') {
                lastChar=' ';
                CHAR=parser.getInput().readByte();
            }

        } else { // just skip over the image data looking for EI...
            // Unfiltered image data: skip its computed raw size
            if (streamDict.get(PDFCosNames.Filter) == null) {
                // Row size depends on bits per component; comps defaults to 1 when no color space
                // is given.
                int bpc; int comps=1;
                int w = (int) streamDict.getAsNumber(PDFCosNames.Width, 0);
                int h = (int) streamDict.getAsNumber(PDFCosNames.Height, 0);

                // A missing entry gives 0, which leads to a skip of 0 bytes.
                bpc = (int) streamDict.getAsNumber(PDFCosNames.BitsPerComponent, 0);
                // The component count comes from the color space; this may be a definition
                // resolved above or a name.
                if (streamDict.get(PDFCosNames.ColorSpace)!=null) {
                    PDFColorSpace cs=PDFColorSpace.createFromCosColorSpace(streamDict.get(PDFCosNames.ColorSpace));
                    comps=cs.getColorComponentCount();
                }
                // Only 1 and 8 bits per component are sized. Any other value leaves 0, so nothing
                // is skipped and the marker scan starts at the current position.
                int bytesPerRow=0;
                // At 1 bit, width 10 gives (10+7)/8 = 2 bytes per row, regardless of the component
                // count. At 8 bits, width 10 with 3 components gives 30 bytes.
                switch (bpc) {
                    case 1: {
                        bytesPerRow=(w+7)/8;
                        break;
                    }
                    case 8: {
                        bytesPerRow=w*comps;
                        break;
                    }
                }
                // Skips the whole raster: 2 bytes per row with height 5 moves 10 bytes forward.
                parser.getInput().setPosition(parser.getInput().getPosition()+(bytesPerRow*h));
                // A space stands in for the byte before the marker, so an EI right after the data
                // is accepted.
                CHAR=' ';
            }
        }
        // Now find the EI marker
        while (CHAR!=-1) {
            // Scans until EI or end of input (-1). For filtered data that is not decoded, the scan
            // runs over the raw bytes, so an EI inside the data that meets the surrounding checks
            // ends the image there.
            if (CHAR=='E') {
                // The byte after E is read, not peeked, so a failed match continues from the byte
                // after it.
                CHAR=parser.getInput().readByte();
                if (CHAR=='I') {
                    int nextChar=parser.getInput().peek();
                    // The marker must be followed by whitespace other than NUL.
                    if (Utils.isWhiteSpace(nextChar) && nextChar!=0) {
                        // Before E there must be whitespace other than form feed, or the '>' or
                        // '~' that can end encoded data.
                        if ((Utils.isWhiteSpace(lastChar) && lastChar!=0x0C) ||
                                lastChar=='>' || lastChar=='~') {
                            break;
                        }
                    }
                }
            }
            // The current byte becomes the previous one for the next step. After a failed E check
            // this is the byte read after E.
            lastChar=CHAR;
            CHAR=parser.getInput().readByte();
        }
        // Null when decode is false; otherwise the decoder's image.
        return ret;
    }

}
