/*
 * Evaluates PDF type 4 (PostScript calculator) functions. The program in the function's stream is
 * tokenized and parsed into a tree of PSElement instructions, and each brace block becomes a BLOCK
 * element holding its own list. calculate clips the inputs to the domain and pushes them on a
 * fresh OperandStack. It then runs the tree through execute, pops the outputs and clips them to
 * the range. The parsed tree is cached in instructions and rebuilt lazily by init after
 * setPostScript clears it, and if and ifelse find their blocks by position in the same list.
 */
package com.evnotor.pdf4java.pdffunctions;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.encodings.internal.PdfDocEncodings;
import com.evnotor.pdf4java.core.internal.parser.TokenType;
import com.evnotor.pdf4java.core.internal.parser.Tokenizer;
import com.evnotor.pdf4java.core.internal.utility.CodePointUtils;
import com.evnotor.pdf4java.core.internal.utility.Utils;

import java.util.ArrayList;

/// <summary>
/// Represents a type 4 function where a Function is described by a PostScript calculator function
/// </summary>
public class PDFPostScriptFunction extends PDFFunction {

  /**
   * Lookup table for operators: an OPERATOR element stores the index of its name here as a double,
   * and execute and toString map it back to the name; the parser rejects any keyword not found in
   * this table.
   */
  protected static String[] operatorNames = { "abs", "add", "and", "atan", "bitshift", "ceiling", "copy", "cos",
      "cvi", "cvr", "div", "dup", "eq", "exch", "exp", "false", "floor", "ge", "gt", "idiv", "index", "le",
      "ln", "log", "lt", "mod", "mul", "ne", "neg", "not", "or", "pop", "roll", "round", "sin", "sqrt", "sub",
      "true", "truncate", "xor", "if", "ifelse", "return" };

  /**
   * Parsed program cached per instance; null means it must be rebuilt from the stream, which init
   * does on first use and again after setPostScript.
   */
  private ArrayList<PSElement> instructions;

  /// <summary>
  /// Returns the PostScript commands stored by this Function
  /// </summary>
  /// <returns>Return a PostScript function as PostScript commands</returns>
  public byte[] getPostScript() {
    // Returns the stored stream bytes; init parses the result of getDecodedStream instead of these
    // bytes.
    return ((PDFCosStream) cosObject).getStream();
  }

  /// <summary>
  /// Sets the PostScript commands for this Function
  /// </summary>
  /// <param name="value">The PostScript function as PostScript commands</param>
  public void setPostScript(byte[] aValue) {
    // Null is rejected before the stream is touched, so the previous program and its cache stay in
    // place.
    if (aValue == null)
      throw new IllegalArgumentException("postScript cannot be null.");

    ((PDFCosStream) cosObject).setStream(aValue);
    // Dropping the cache forces the next init or calculate to reparse the new program.
    instructions = null;
  }

  /// <summary>
  /// Creates a new PDFPostScriptFunction based on a supplied dictionary
  /// </summary>
  /// <param name="dictionary">A PDFCosDictionary that represents this function</param>
  public PDFPostScriptFunction(PDFCosDictionary dictionary) {
    super(dictionary);
    // Parses the program at once, so a bad stream is read when the function is built rather than
    // on the first calculate.
    init();
  }

  /// <summary>
  /// The default constructor creates an empty type 4 function
  /// </summary>
  public PDFPostScriptFunction() {
    // No init here: the empty stream is parsed lazily by the first calculate call.
    super(new PDFCosStream());
    cosObject.put(PDFCosNames.FunctionType, new PDFCosNumber(4.0));
  }

  /// <summary>
  /// Constructor that creates a PostScript function from the supplied code
  /// </summary>
  /// <param name="postScript">The code in PostScript that describes this function</param>
  public PDFPostScriptFunction(byte[] postScript) {
    this();
    setPostScript(postScript);
    cosObject.put(PDFCosNames.FunctionType, new PDFCosNumber(4.0));
    // setPostScript left instructions null, so init parses the supplied program immediately.
    init();
  }

  /**
   * Parses only when instructions is null, so the repeated calls from calculate cost nothing once
   * parsed.
   */
  public void init() {
    if (instructions == null) {
      instructions = new ArrayList<PSElement>();

      // Scratch buffer the tokenizer fills with each token's bytes; parseBlock reads each number
      // or keyword from its first bytesRead bytes.
      byte[] charBuffer = new byte[64];

      byte[] streamString = ((PDFCosStream) cosObject).getDecodedStream().toArray();

      Tokenizer data = new Tokenizer(streamString);

      // parseBlock's boolean result is ignored, so a program that stops at an unknown keyword
      // keeps whatever instructions were parsed before it.
      parseBlock(instructions, data, charBuffer);

      // A type 4 program is wrapped in one outer pair of braces, which parses to a single BLOCK;
      // since execute passes over a BLOCK reached in sequence, its body is unwrapped so it runs
      // directly. Example: "{ 2 mul }" parses to BLOCK[2, mul, return] and becomes [2, mul,
      // return].
      if (instructions.size() == 1 && instructions.get(0).getType() == ElementType.BLOCK) {
        instructions = instructions.get(0).getBody();
      }
    }
  }

  /// <summary>
  /// Calculates the output values for the supplied input values
  /// </summary>
  /// <param name="inputValues">The input values of this function</param>
  /// <returns>An array holding the calculated output values</returns>
  @Override
  public double[] calculate(double[] inputValues) {
    // Lazy parse, needed for instances built by the default constructor.
    init();

    // A fresh stack per call, so no values carry over between evaluations.
    OperandStack stack = new OperandStack();

    double arg;

    int i;

    // m inputs are read from inputValues, so the array must hold at least m entries or indexing
    // throws.
    int m = getInputCount();
    int n = getOutputCount();
    double[] outputs = new double[n];

    // Domain and range hold min/max pairs, entry i using indices 2i and 2i+1.
    double[] domain = getDomain();
    double[] range = getRange();

    // Push the inputs on the stack
    for (i = 0; i < m; i++) {
      // Clipping example: for domain [0, 1], an input of 1.5 becomes 1.0 and -0.2 becomes 0.0.
      arg = inputValues[i];

      // Clip input to between domain
      if (arg > domain[2 * i + 1])
        arg = domain[2 * i + 1];
      else
        arg = Math.max(arg, domain[2 * i]);

      // Inputs are pushed in order, so the last input ends up on top.
      stack.push(arg);
    }

    // Numbers are pushed as they are met; operators consume and produce values on this shared
    // stack.
    execute(instructions, stack);

    // Calculate the output values
    for (i = n - 1; i >= 0; i--) {
      // Outputs are filled from the last index down, so the top of the stack becomes the last
      // output: a final stack of 0.2 0.7 with n=2 gives {0.2, 0.7}. If the program left fewer than
      // n values, pop yields 0 for each missing one before clipping; extra values lower down are
      // ignored.
      double temp = stack.pop();
      // Clip output to between range
      if (temp > range[2 * i + 1])
        temp = range[2 * i + 1];
      else
        temp = Math.max(temp, range[2 * i]);
      outputs[i] = temp;
    }

    return outputs;
  }

  /**
   * Recursive descent parser: appends instructions to instructionCollection until EOF, a closing
   * brace or an unrecognised token. Each opening brace adds a BLOCK and recurses into its body, so
   * "{ {1} if }" yields BLOCK[BLOCK[1, return], if, return]. It returns true only when a closing
   * brace ended this level.
   */
  private boolean parseBlock(ArrayList<PSElement> instructionCollection, Tokenizer input, byte[] charBuffer) {

    boolean result = true;

    int bytesRead = 0;

    // One-element array used as an out-parameter through which nextToken reports the token's type.
    TokenType type[] = new TokenType[] { TokenType.NULL };

    PSElement instruction = null;

    while (result) {
      // nextToken returns the token length; a negative count ends parsing as a failure.
      bytesRead = input.nextToken(charBuffer, type);

      if (bytesRead < 0) {
        result = false;
        break;
      }

      switch (type[0]) {

      // End of stream.
        case EOF:
          result = false;
          break;

          // Integer or real numbers
        case INTEGER:
        case DOUBLE:
          // Integers and reals both become NUMBER elements holding a double.
          double myDouble = CodePointUtils.parseDouble(charBuffer, 0, bytesRead);
          instruction = new PSElement(ElementType.NUMBER, myDouble);

          instructionCollection.add(instruction);
          break;

          // A sub-block
        case OPENBRACE:

          // The value 0 is unused for a block; this constructor allocates the body list that the
          // recursive call fills.
          instruction = new PSElement(ElementType.BLOCK, 0);

          // The block is added before its body is parsed; the nested call's result is ignored, so
          // after a failure inside the block this loop carries on with the next token.
          instructionCollection.add(instruction);

          // recurse, do block.
          // ignore the return code from the recursion.
          parseBlock(instruction.getBody(), input, charBuffer);
          break;

          // We found it, return as we are done!
        case CLOSEBRACE:
          // A closing brace appends a return operator, so execute stops that body at this point,
          // and control goes back to the enclosing call.
          instruction = new PSElement();
          instruction.setType(ElementType.OPERATOR);

          instruction.setValue(Utils.arrayIndexOf(operatorNames, "return"));
          instructionCollection.add(instruction);
          return true;

          // literal or functions commands.
        case KEYWORD:

          // Keywords are decoded to a String and looked up in operatorNames; an unknown name ends
          // parsing with false, leaving earlier instructions in place.
          String myString = PdfDocEncodings.defaultEncoding.getString(charBuffer, 0, bytesRead);

          int index = Utils.arrayIndexOf(operatorNames, myString);

          if (index < 0) {
            result = false;
            break;
          } else {
            instruction = new PSElement(ElementType.OPERATOR, index);

            instructionCollection.add(instruction);
            break;
          }

        // Any other token type ends parsing with false.
        default:
          result = false;
          break;
      }

    }

    return result;
  }

  /// <summary>
  /// Parses a sequence of PostScript code into the flat instruction list.
  /// </summary>
  /// <param name="data">The tokenizer holding the program</param>
  /// <param name="charBuffer">The buffer receiving the token bytes</param>
  /// <returns>True if the sequence was parsed successfully
  /// </returns>

  private boolean parseSequence(Tokenizer data, byte[] charBuffer) {

    boolean result = true;
    int bytesRead = 0;

    TokenType type[] = new TokenType[] { TokenType.NULL };
    PSElement instruction = null;

    String myString;
    int index;
    double myDouble;

    int current;

    int ifPos = -1;
    int thenPos = -1;
    int elsePos = -1;

    while (result) {
      bytesRead = data.nextToken(charBuffer, type);
      if (bytesRead < 0) {
        result = false;
        break;
      }

      switch (type[0]) {
        case EOF:
          result = false;
          break;

          // Integer or real numbers
        case INTEGER:
        case DOUBLE:
          myDouble = CodePointUtils.parseDouble(charBuffer, 0, bytesRead);
          instruction = new PSElement(ElementType.NUMBER, myDouble);
          instructions.add(instruction);
          break;

        case OPENBRACE:
          // Reserve four entries: the if/ifelse operator followed by the positions of the
          // blocks, so that the blocks can be referenced without allocating extra arrays.
          current = instructions.size();

          // Create virtual operators for if and ifelse
          instructions.add(new PSElement());
          instructions.add(new PSElement());
          instructions.add(new PSElement());
          instructions.add(new PSElement());

          ifPos = instructions.size();

          // If statements are always simple sequences.
          result = parseSequence(data, charBuffer);
          if (!result) break;

          int cmdLength = data.nextToken(charBuffer, type);
          if (cmdLength < 0) {
            result = false;
            break;
          }

          if (type[0] == TokenType.OPENBRACE) {
            // As it is a brace, we may have an else instruction. Jump to the then statements.
            thenPos = instructions.size();
            result = parseSequence(data, charBuffer);
            if (!result) break;

            cmdLength = data.nextToken(charBuffer, type);
            if (cmdLength < 0) {
              result = false;
              break;
            }
          }

          if (type[0] == TokenType.KEYWORD) {
            myString = PdfDocEncodings.defaultEncoding.getString(charBuffer, 0, cmdLength);

            if (myString.equals("if")) {
              if (thenPos >= 0) {
                result = false;
                break;
              }

              instructions.get(current).setType(ElementType.OPERATOR);
              instructions.get(current).setValue(Utils.arrayIndexOf(operatorNames, "if"));

              instructions.get(current + 2).setType(ElementType.BLOCK);
              instructions.get(current + 2).setValue(ifPos);

              instructions.get(current + 3).setType(ElementType.BLOCK);
              instructions.get(current + 3).setValue(instructions.size());
            } else if (myString.equals("ifelse")) {
              if (thenPos < 0) {
                result = false;
                break;
              }
              // The reserved entries now hold the operator followed by the positions of
              // the first block, the second block and the end of the sequence.

              instructions.get(current).setType(ElementType.OPERATOR);
              instructions.get(current).setValue(Utils.arrayIndexOf(operatorNames, "ifelse"));

              instructions.get(current + 1).setType(ElementType.BLOCK);

              instructions.get(current + 1).setValue(thenPos);

              instructions.get(current + 2).setType(ElementType.BLOCK);

              instructions.get(current + 2).setValue(ifPos);

              instructions.get(current + 3).setType(ElementType.BLOCK);

              instructions.get(current + 3).setValue(instructions.size());
            } else {
              result = false;
              break;
            }
          } else {
            result = false;
            break;
          }
          break;
        case CLOSEBRACE:
          instruction = new PSElement();
          instruction.setType(ElementType.OPERATOR);
          instruction.setValue(Utils.arrayIndexOf(operatorNames, "return"));
          instructions.add(instruction);

          // We found it, stop and go back (stack will unwind back to if.)
          return true;

        case KEYWORD:
          myString = PdfDocEncodings.defaultEncoding.getString(charBuffer, 0, bytesRead);
          index = Utils.arrayIndexOf(operatorNames, myString);
          if (index < 0) result = false;
          else {
            instruction = new PSElement(ElementType.OPERATOR, index);
            instructions.add(instruction);
          }

          break;

        default:
          result = false;
          break;
      }
    }
    return result;
  }

  /**
   * Runs one instruction list against the shared stack. NUMBER pushes its value, OPERATOR
   * dispatches by name, and BLOCK or BOOL elements are passed over, so a block runs only when a
   * following if or ifelse calls execute on its body. Binary operators pop the top as op1 and the
   * value below as op2, so "6 3 sub" computes 6 - 3.
   */
  private void execute(ArrayList<PSElement> aInstructions, OperandStack aMyStack) {

    int i;
    PSElement instruction;

    double temp;
    double op1;
    double op2;

    for (i = 0; i < aInstructions.size(); i++) {
      instruction = aInstructions.get(i);
      switch (instruction.getType()) {
        case OPERATOR:

          // The cast recovers the operatorNames index stored as a double.
          switch (operatorNames[(int) instruction.getValue()]) {
            case "abs":
              temp = aMyStack.pop();
              aMyStack.push(Math.abs(temp));
              break;

            case "add":
              aMyStack.push((aMyStack.pop() + aMyStack.pop()));
              break;

            case "and":
              // Only the top value's tag decides. With a boolean on top, both operands are read as
              // booleans (above 0 is true); otherwise both are truncated to int and combined
              // bitwise, e.g. 12 10 and gives 8.
              if (aMyStack.topIsBool()) {
                boolean a = aMyStack.popBool();
                boolean b = aMyStack.popBool();
                aMyStack.pushBool(a && b);
              } else {
                op1 = aMyStack.pop();
                op2 = aMyStack.pop();
                int i1 = (int) op1;
                int i2 = (int) op2;
                aMyStack.push(i1 & i2);
              }
              break;

            case "atan":

              // op1 is the denominator from the top and op2 the numerator; the angle is in
              // degrees, shifted into [0, 360): "-1 0 atan" gives -90, which becomes 270.
              op1 = aMyStack.pop(); // num den -> angle
              op2 = aMyStack.pop();
              temp = Math.atan2(op2, op1) * 180 / Math.PI;
              if (temp < 0)
                temp += 360;
              aMyStack.push(temp);
              break;

            case "bitshift":

              // op1 is the shift count from the top and op2 the value, both truncated to int.
              op1 = aMyStack.pop();
              op2 = aMyStack.pop();

              int shift = (int) op1;
              int iValue = (int) op2;

              // Left shifts use Java's int shift, which uses only the low five bits of the count,
              // so 1 33 bitshift yields 2. Right shifts first mask the value to an unsigned 32-bit
              // long, making the shift logical: -8 -1 bitshift gives 2147483644.
              if (shift > 0)
                aMyStack.push(iValue << shift);
              else if (shift < 0)
                aMyStack.push((iValue & 0xffffffffl) >> -shift);
              else
                aMyStack.push(iValue);

              break;

            case "ceiling":
              aMyStack.push(Math.ceil(aMyStack.pop()));
              break;

            case "copy":
              // copy pops its own count from the stack.
              aMyStack.copy();
              break;

            case "cos":
              // cos and sin take degrees, converted to radians here.
              aMyStack.push(Math.cos(Math.PI * aMyStack.pop() / 180));
              break;

            case "cvi":
              // The int cast truncates toward zero and saturates at the int limits, e.g. -2.7
              // becomes -2.
              aMyStack.push((int) aMyStack.pop());
              break;

            case "cvr":
              // Popping and pushing back retags a boolean as a number (true becomes 1.0) and
              // leaves numbers unchanged.
              aMyStack.push(aMyStack.pop());
              break;

            case "div":
              op1 = aMyStack.pop();
              op2 = aMyStack.pop();
              // Double division, so a zero divisor yields an infinity or NaN rather than an
              // exception.
              temp = op2 / op1;
              aMyStack.push(temp);
              break;

            case "dup":
              aMyStack.dup();
              break;

            case "eq":
              op1 = aMyStack.pop();
              op2 = aMyStack.pop();
              // Comparisons work on the stored doubles, so a boolean compares as 1 or 0; the
              // result is pushed as a boolean.
              temp = op2 == op1 ? 1 : 0;
              aMyStack.pushBool(temp != 0);
              break;

            case "exch":
              aMyStack.exch();
              break;

            case "exp":

              op1 = aMyStack.pop();
              op2 = aMyStack.pop();
              // op2 is the base and op1 the exponent: 2 3 exp gives 8.
              temp = Math.pow(op2, op1);
              aMyStack.push(temp);
              break;

            case "false":
              aMyStack.pushBool(false);
              break;

            case "floor":
              aMyStack.push(Math.floor(aMyStack.pop()));
              break;

            case "ge":
              op1 = aMyStack.pop();
              op2 = aMyStack.pop();
              temp = op2 >= op1 ? 1 : 0;
              aMyStack.pushBool(temp != 0);
              break;

            case "gt":
              op1 = aMyStack.pop();
              op2 = aMyStack.pop();
              temp = op2 > op1 ? 1 : 0;
              aMyStack.pushBool(temp != 0);
              break;

            case "idiv":

              op1 = aMyStack.pop();
              // Both operands are truncated to int; the quotient rounds toward zero (-7 2 idiv
              // gives -3), and a zero divisor throws ArithmeticException.
              int iop1 = (int) op1;
              op2 = aMyStack.pop();
              int iop2 = (int) op2;

              int itemp = iop2 / iop1;

              aMyStack.push(itemp);
              break;

            case "index":
              // index pops its own count.
              aMyStack.index();
              break;

            case "le":
              op1 = aMyStack.pop();
              op2 = aMyStack.pop();
              temp = op2 <= op1 ? 1 : 0;
              aMyStack.pushBool(temp != 0);
              break;

            case "ln":
              // ln and log of 0 give negative infinity, and of negative values NaN.
              aMyStack.push(Math.log(aMyStack.pop()));
              break;

            case "log":
              aMyStack.push(Math.log10(aMyStack.pop()));
              break;

            case "lt":
              op1 = aMyStack.pop();
              op2 = aMyStack.pop();
              temp = op2 < op1 ? 1 : 0;
              aMyStack.pushBool(temp != 0);
              break;

            case "mod":

              op1 = aMyStack.pop();
              iop1 = (int) op1;
              op2 = aMyStack.pop();
              iop2 = (int) op2;
              // Java's remainder takes the sign of the dividend: -7 3 mod gives -1; a zero divisor
              // throws ArithmeticException.
              itemp = iop2 % iop1;
              aMyStack.push(itemp);
              break;

            case "mul":
              op1 = aMyStack.pop();
              op2 = aMyStack.pop();
              temp = op2 * op1;
              aMyStack.push(temp);
              break;

            case "ne":
              op1 = aMyStack.pop();
              op2 = aMyStack.pop();
              temp = op2 != op1 ? 1 : 0;
              aMyStack.pushBool(temp != 0);
              break;

            case "neg":
              aMyStack.push(-aMyStack.pop());
              break;

            case "not":

              // The top value's tag chooses between boolean negation and bitwise complement of the
              // truncated int, e.g. 5 not gives -6.
              if (aMyStack.topIsBool())
                aMyStack.pushBool(!aMyStack.popBool()); // bool. invert.
              else {
                aMyStack.push(~(int) aMyStack.pop()); // integer, bit invert.
              }

              break;

            case "or":

              if (aMyStack.topIsBool()) {
                boolean a = aMyStack.popBool();
                boolean b = aMyStack.popBool();
                aMyStack.pushBool(a || b);
              } else {
                // Both numeric operands are truncated to int before the bitwise or.
                aMyStack.push(((int) aMyStack.pop() | (int) aMyStack.pop()));
              }
              break;

            case "pop":
              aMyStack.pop();
              break;

            case "roll":

              // Pops the shift amount j from the top, then the item count n, matching "n j roll".
              op1 = aMyStack.pop();
              iop1 = (int) op1;
              op2 = aMyStack.pop();
              aMyStack.roll((int) op2, iop1);
              break;

            case "round":
              // Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2; the long result
              // is pushed as a double.
              aMyStack.push(Math.round(aMyStack.pop()));
              break;

            case "sin":
              aMyStack.push(Math.sin(Math.PI * aMyStack.pop() / 180));
              break;

            case "sqrt":
              aMyStack.push(Math.sqrt(aMyStack.pop()));
              break;

            case "sub":
              op1 = aMyStack.pop();
              op2 = aMyStack.pop();
              temp = op2 - op1;
              aMyStack.push(temp);
              break;

            case "true":
              aMyStack.pushBool(true);
              break;

            case "truncate":
              // Uses the same int cast as cvi, so large values saturate at the int limits.
              aMyStack.push((int) aMyStack.pop());
              break;

            case "xor":
              // Same tag rule as and and or: the top value's tag decides boolean or bitwise xor.
              if (aMyStack.topIsBool()) {
                boolean a = aMyStack.popBool();
                boolean b = aMyStack.popBool();
                aMyStack.pushBool(a ^ b);
              } else {
                int a = (int) aMyStack.pop();
                int b = (int) aMyStack.pop();
                aMyStack.push(a ^ b);
              }
              break;

            case "if":

              // The condition is popped as a boolean (a number above 0 counts as true). The body
              // is the BLOCK directly before this operator in the same list, which the parser's
              // layout "bool {proc} if" provides.
              if (aMyStack.popBool()) {
                instruction = aInstructions.get(i - 1);
                execute(instruction.getBody(), aMyStack);
              }
              break;

            case "ifelse":

              // The true branch is the BLOCK two elements back and the false branch the one
              // directly before, matching "bool {a} {b} ifelse".
              if (aMyStack.popBool()) {
                instruction = aInstructions.get(i - 2);
                execute(instruction.getBody(), aMyStack);
              } else {
                instruction = aInstructions.get(i - 1);
                execute(instruction.getBody(), aMyStack);
              }
              break;

            case "return":
              // Terminate!
              i = aInstructions.size();
              break;

          }

          break;
        case NUMBER:
          // Number literals push their stored value; element types without a case here do nothing.
          aMyStack.push(instruction.getValue());
          break;
      }
    }
  }

  /**
   * Element kinds: the parser produces NUMBER, OPERATOR and BLOCK, and execute acts on NUMBER and
   * OPERATOR only.
   */
  private enum ElementType {
    BOOL, NUMBER, OPERATOR, BLOCK,
  }

  /**
   * One parsed instruction: value holds the number for NUMBER and the operatorNames index for
   * OPERATOR, while body holds a BLOCK's nested instructions.
   */
  class PSElement {

    private ElementType type;
    private double value;
    private ArrayList<PSElement> body;

    /**
     * Leaves type and body null; callers set type and value afterwards.
     */
    public PSElement() {}

    public PSElement(ElementType type, double value) {
      this.type = type;

      // Only blocks get a body list; for other types getBody returns null.
      if (type == ElementType.BLOCK) {
        this.body = new ArrayList<PSElement>();
      }

      this.value = value;

    }

    public ElementType getType() {
      return type;
    }

    public void setType(ElementType type) {
      this.type = type;
    }

    public double getValue() {
      return value;
    }

    public void setValue(double value) {
      this.value = value;
    }

    public ArrayList<PSElement> getBody() {
      return this.body;
    }

    @Override
    public String toString() {
      // Text for debugging: operators by name, numbers followed by "push", blocks by the size of
      // their body.
      String result = "";

      switch (this.type) {
        case OPERATOR:
          result = String.format("%s", operatorNames[(int) this.value]);

          break;

        case NUMBER:
          result = String.format("%s push", this.value);
          break;
        case BOOL:
          result = String.format("%s", this.value != 0 ? "true" : "false");
          break;
        case BLOCK:
          result = String.format("Block: %d calls", this.body.size());
          break;
        default:
          result = String.format("%s:%s", this.type, this.value);
          break;
      }
      return result;
    }
  }

  /**
   * Operand stack for one calculate call. It keeps values with a parallel list of type tags (1 for
   * a number, 0 for a boolean) so that logical operators can tell booleans from integers, and size
   * always equals the length of both lists. Underflow never throws: pops on an empty stack yield 0
   * or false, and the stack operators ignore out-of-range requests.
   */
  class OperandStack {
    /// <summary>
    /// Maintains the state of the internal operand stack of a PostScript function
    /// </summary>

    private ArrayList<Double> values;
    private ArrayList<Byte> types;
    private int size;

    public OperandStack() {
      values = new ArrayList<Double>();
      types = new ArrayList<Byte>();
      size = 0;
    }

    /// <summary>
    /// Pushes a number on the stack
    /// </summary>
    /// <param name="aValue">A double precision value</param>
    /// <returns>None</returns>

    public void push(double aValue) {
      values.add(aValue);
      // Tag 1 marks a number.
      types.add((byte) 1);
      size++;
    }

    /// <summary>
    /// Pushes a boolean value on the stack
    /// </summary>
    /// <param name="aValue">A boolean value</param>
    /// <returns>None</returns>
    public void pushBool(boolean aValue) {
      // Booleans are stored as 1.0 or 0.0 with tag 0, so numeric operators can still pop them as
      // numbers.
      values.add(aValue ? 1.0 : 0.0);
      types.add((byte) 0);
      size++;
    }

    /// <summary>
    /// Pops the topmost value from the stack
    /// </summary>
    /// <returns>The topmost value on the stack as a double precision value</returns>

    public double pop() {
      // An empty stack yields 0 instead of throwing, so a program that underflows keeps running.
      if (size <= 0) {
        return 0;
      }

      // The top lives at index size-1.
      double aValue = values.get(size - 1);
      values.remove(size - 1);

      types.remove(size - 1);

      size--;
      return aValue;
    }

    /// <summary>
    /// Duplicates the topmost value on the stack
    /// </summary>
    public void dup() {

      // No-op on an empty stack.
      if (size <= 0) {
        return;
      }

      values.add(values.get(size - 1));
      types.add(types.get(size - 1));
      size++;
    }

    /// <summary>
    /// Switches the two topmost values on the stack
    /// </summary>
    public void exch() {

      // Needs at least two values; otherwise the stack is unchanged.
      if (size <= 1) {
        return;
      }

      double valueA = values.get(size - 1);
      double valueB = values.get(size - 2);

      values.set(size - 1, valueB);
      values.set(size - 2, valueA);

      byte typeA = types.get(size - 1);
      byte typeB = types.get(size - 2);

      types.set(size - 1, typeB);
      types.set(size - 2, typeA);
    }

    /// <summary>
    /// Copies a value that is further down the stack
    /// </summary>

    public void index() {
      // Pops n, then copies the item n places below the new top, so 0 index acts like dup: with a
      // b c on the stack, 2 index pushes a. An n outside 0..size-1 is ignored, but it stays
      // popped.
      int num = (int) pop();
      if (num < 0 || num >= size) {
        return;
      }
      values.add(values.get(size - num - 1));
      types.add(types.get(size - num - 1));
      size++;
    }

    /// <summary>
    /// Duplicates several items at once
    /// </summary>
    public void copy() {
      // Pops n and appends copies of the top n items in order: a b c with 2 copy gives a b c b c.
      // An n of 0 or less, or above the stack size, does nothing beyond popping n.
      int num = (int) pop();
      if (num <= 0 || num > size) {
        return;
      }

      // Appending never moves earlier elements, so reading at index+i keeps returning the original
      // items while the list grows.
      int index = values.size() - num;
      double aValue;
      byte aType;

      for (int i = 0; i < num; i++) {
        aValue = values.get(index + i);
        aType = types.get(index + i);

        values.add(values.get(index + i));
        types.add(types.get(index + i));
        size++;
      }
    }

    /// <summary>
    /// Removes a boolean value from the top of the stack
    /// </summary>
    ///
    public boolean popBool() {
      if (size <= 0) {
        return false;
      }

      // Any value above 0 counts as true, so a number can also serve as a condition; an empty
      // stack yields false.
      double aValue = values.get(size - 1);
      values.remove(size - 1);

      types.remove(size - 1);

      size--;
      return aValue > 0;
    }

    /// <summary>
    /// Check if what is on the top of the stack is a boolean value
    /// </summary>
    ///
    public boolean topIsBool() {
      if (size <= 0) {
        return false;
      }

      // Only the top value's tag is checked; an empty stack reports false, so callers take the
      // numeric path.
      return types.get(size - 1) == (byte) 0;
    }

    /// <summary>
    /// Rolls a number of items
    /// </summary>
    /// <param name="aN">How many items to roll</param>
    /// <param name="aJ">How much to roll the number</param>

    public void roll(int aN, int aJ) {
      int i, count = aN;
      double aTemp;
      byte aType;

      // n is clamped to the stack size, and an n of 0 or less leaves the stack alone.
      if (aN > values.size()) {
        aN = values.size();
      }
      if (aN <= 0)
        return;

      // j is reduced modulo n to a count of upward rotations; a negative j becomes n minus (-j mod
      // n), so n=3 with j=-1 gives count 2.
      if (aJ >= 0)
        count = aJ % aN;
      else {
        count = -aJ % aN;
        if (count != 0)
          count = aN - count;
      }

      if (count != 0) {
        // Each pass moves the top item down to position size-n and shifts the others up by one: a
        // b c with n=3 and j=1 becomes c a b, and j=-1 (two passes) gives b c a.
        for (i = 0; i < count; i++) {
          aTemp = values.get(size - 1);
          aType = types.get(size - 1);

          for (int j = size - 1; j > size - aN; j--) {
            values.set(j, values.get(j - 1));
            types.set(j, types.get(j - 1));
          }

          values.set(size - aN, aTemp);
          types.set(size - aN, aType);
        }
      }
    }

  }
}
