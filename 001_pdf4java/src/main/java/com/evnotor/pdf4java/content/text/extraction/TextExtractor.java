package com.evnotor.pdf4java.content.text.extraction;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.content.internal.PDFContentParser;
import com.evnotor.pdf4java.content.text.PDFTextExtractionOptions;
import com.evnotor.pdf4java.content.text.PDFTextGlyph;
import com.evnotor.pdf4java.content.text.PDFTextGlyphCollection;
import com.evnotor.pdf4java.content.text.PDFTextRun;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.encodings.PDFCmapFactory;
import com.evnotor.pdf4java.graphics.PDFFormXObject;
import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.graphics.PDFPoint;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;
import com.evnotor.pdf4java.graphics.fonts.PDFFontMetrics;
import com.evnotor.pdf4java.graphics.fonts.PDFTextRenderingMode;
import com.evnotor.pdf4java.graphics.internal.PDFGraphicsState;
import com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperatorType;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * This class is used to extract readable texts from a page with playing reasonably clever
 * by inserting spaces where they are likely to be needed.
 */
public class TextExtractor extends PDFContentParser
{
    /**
     * The text glyph runs that have been extracted from the page. This will only be used
     * if EnableExtendedInformation is true.
     */
    protected ArrayList<PDFTextRun> runs = new ArrayList<PDFTextRun>();

    /**
     * The ActualText of the most recent Span marked content, waiting to replace the next shown text
     */
    private String actualText;

    /**
     * The texts that have been extracted from the page. This will only be used if EnableExtendedInformation is false.
     */
    protected ArrayList<String> texts = new ArrayList<String>();

    protected PDFCmapFactory cmapFactory;

    private PDFContentStreamOperatorType lastOperator = PDFContentStreamOperatorType.STROKE;

    /**
     * -1 means no marked content is tracked, and depth counts nested marked content inside it.
     */
    private int markedContentId, markedContentDepth;

    public TextExtractor(PDFCmapFactory cmapFactory, byte[] workBuffer)
    {
        super(null, workBuffer);
        markedContentId = -1;
        markedContentDepth = 0;
        this.cmapFactory = cmapFactory;
    }

    public TextExtractor(PDFContentStreamContainer container, PDFGraphicsState gs,
                         PDFCmapFactory cmapFactory, int markedContentId,
                         byte[] workBuffer)
    {
        super(container, gs, workBuffer);

        this.markedContentId = markedContentId;
        markedContentDepth = 0;
        this.cmapFactory = cmapFactory;
    }

    /**
     * Gets the text runs that have been extracted from the page.
     *
     * @return the extracted text runs.
     */
    public ArrayList<PDFTextRun> getRuns()
    {
        // This is the live list, so callers see later additions.
        return runs;
    }

    /**
     * Gets the extracted text strings.
     *
     * @return the extracted text strings.
     */
    public ArrayList<String> getTexts()
    {
        return texts;
    }

    /**
     * Sets the marked content identifier of the text to parse when processing a page.
     * @param markedContentId The marked content identifier of the text to parse.
     */
    public void setMarkedContentId(int markedContentId)
    {
        this.markedContentId = markedContentId;
    }

    /**
     * Sets the content stream container that the contents being parsed belong to.
     * @param contentStreamContainer The content stream container that the contents being parsed belong to.
     */
    public void setContentStreamContainer(PDFContentStreamContainer contentStreamContainer)
    {
        this.contentStreamContainer = contentStreamContainer;
    }

    @Override
    public void handleOperator(PDFContentStreamOperatorType currentOperator, double[] floats,
                               ArrayList<PDFCosObject> operands, HashSet<PDFCosDictionary> dictionaries)
    {
        // skip operators that are not valid
        if (!isValidOperator(currentOperator, floats, operands))
            return;

        // The context is assumed to be an ExtractionContext.
        ExtractionContext context = (ExtractionContext)this.context;
        PDFGraphicsState gs = graphicsState.peek();

        if (currentOperator == PDFContentStreamOperatorType.SAVE_GRAPHICS_STATE)
        {
            // make a copy of the existing graphics state to allow returning back to
            // it later using RESTORE_GRAPHICS_STATE.
            // (it has the name graphicsState, though really it is a state stack)
            graphicsState.push(PDFGraphicsState.Create(gs));
        }
        else if (currentOperator == PDFContentStreamOperatorType.RESTORE_GRAPHICS_STATE)
        {
            // let's move back to the most recent graphics state in the
            // graphics stack, if we have more than one
            if (graphicsState.size() > 1)
                graphicsState.pop();
        }
        else if (currentOperator == PDFContentStreamOperatorType.BEGIN_IMAGE)
        {
            // let's skip inline images
            handleInlineImage(new PDFContentStreamContainer(context.getResources() instanceof PDFCosDictionaryContainer ?
                                                             (PDFCosDictionaryContainer)context.getResources(): null),
                              null, false, null);
        }
        else if (currentOperator == PDFContentStreamOperatorType.DISPLAY_XOBJECT)
        {
            // only XObjects that are forms are processed
            PDFCosDictionary resources = context.getResources();
            PDFCosName XObjectName = (PDFCosName)operands.get(0);
            PDFCosObject o = PDFContentStreamContainer.getResource(resources, PDFCosNames.XObject, XObjectName);
            PDFCosStream stream = o instanceof PDFCosStream ? (PDFCosStream)o : null;
            // Only /Form XObjects are parsed; images and others are ignored.
            if (stream != null && stream.getAsString(PDFCosNames.Subtype, "").equals("/Form"))
            {
                // if we are in the middle of processing this same form,
                // don't get into infinite recursion
                if (dictionaries.contains(stream))
                {
                    return;
                }

                dictionaries.add(stream);

                // allow for a transformation matrix, so that a graphics state object is used
                // to keep track of them.  If no transformation matrix object, omit this step.
                PDFCosArray matrixArray = stream.getAsCosArray(PDFCosNames.Matrix, null);
                // Without /Matrix the form shares the caller's graphics state object itself.
                if (matrixArray != null)
                {
                    PDFMatrix matrix = new PDFMatrix(matrixArray.toDoubleArray());

                    // create a new graphics state object from the existing one.
                    // This will guarantee that the CTM is in the correct state when we
                    // draw the form.
                    gs = PDFGraphicsState.Create(gs);

                    // concatenate the form's transformation matrix to the copied graphics
                    // state's CTM
                    gs.getCTM().multiply(matrix);
                }

                // if we got this far, we are safe to process the operations in the form.
                FormTextExtractor formTextExtractor = new FormTextExtractor(new PDFFormXObject(stream), gs, cmapFactory, markedContentId, workBuffer);
                // The enclosing resources are attached as /Parent and become the context resources
                // only while the form is parsed. Both are undone before the next operator.
                stream.put(PDFCosNames.Parent, resources);
                context.setResources(stream);
                formTextExtractor.setContext(context);
                formTextExtractor.parseContent(stream.getDecodedStream(), true, true, dictionaries);
                stream.put(PDFCosNames.Parent, null);
                context.setResources(resources);

                // add any text extracted from the form to our own list
                if (context.getOptions().getEnableExtendedInformation())
                    runs.addAll(formTextExtractor.getRuns());
                else
                    texts.addAll(formTextExtractor.getTexts());

                // forget that we were picking up from this form
                dictionaries.remove(stream);
            }
        }
        else if (currentOperator == PDFContentStreamOperatorType.SET_TEXT_FONT_AND_SIZE)
        {
            // floats[1] is the size, while operands[0] is the font name.
            gs.setFontSize(floats[1]);

            // put together a font name using the font name operand
            PDFCosName fontName = operands.get(0) instanceof PDFCosName ? (PDFCosName) operands.get(0) : null;
            // A non-name operand leaves an empty font id.
            gs.setFontDictionaryID(fontName != null ? fontName.getValue() : "");

            //get the font dictionary.
            PDFCosObject o = PDFContentStreamContainer.getResource(context.getResources(),
                                                                   PDFCosNames.Font, fontName);
            if (o instanceof PDFCosDictionary)
            {
                gs.setFontDictionary((PDFCosDictionary)o);
            }
            else
            {
                // the font name doesn't map to an actual font
                // let's assume a default font
                PDFCosDictionaryContainer defaultFont = new PDFCosDictionaryContainer();
                gs.setFontDictionary(defaultFont);
                defaultFont.put(PDFCosNames.Type, PDFCosNames.Font);
                defaultFont.put(PDFCosNames.Subtype, PDFCosNames.Type1);
                defaultFont.put(PDFCosNames.Encoding, PDFCosNames.WinAnsiEncoding);
                defaultFont.put(PDFCosNames.BaseFont, new PDFCosName("/Helvetica"));
            }

            // let's keep a record of the font-dictionary to text-decoder mapping
            // to speed up using the same font names in future.
            if (!context.getFontDecoders().containsKey(gs.getFontDictionary()))
                context.getFontDecoders().put(gs.getFontDictionary(),
                        new FontDecoder(gs.getFontDictionary(), cmapFactory));

            // Metrics are built only in extended mode. If create returns null, nothing is cached
            // and glyphs from this font are never positioned.
            if (context.getOptions().getEnableExtendedInformation() && !context.getFontMetrics().containsKey(gs.getFontDictionary()))
            {
                // let's keep a record of the font-dictionary to font metrics mapping
                // to speed up using the same font names in future.
                PDFFontMetrics fontMetrics = PDFFontMetrics.create(gs.getFontDictionary(), context.getFontDecoders().get(
                        gs.getFontDictionary()).getEncoding());
                if (fontMetrics != null)
                    context.getFontMetrics().put(gs.getFontDictionary(), fontMetrics);
            }
        }
        else if (currentOperator == PDFContentStreamOperatorType.SHOW_TEXT)
        {
            PDFCosString operand = (PDFCosString)operands.get(0);

            // let's convert operand bytes to String, using the current font
            showText(gs, (ExtractionContext)this.context, operand, currentOperator, markedContentId);
        }
        else if (currentOperator == PDFContentStreamOperatorType.SHOW_TEXT_3)
        {
            // ' moves to the next line before showing the string.
            super.handleMoveStartNextTextLine(gs);

            PDFCosString operand = (PDFCosString)operands.get(0);

            // let's convert operand bytes to String, using the current font
            showText(gs, (ExtractionContext)this.context, operand, currentOperator, markedContentId);
        }
        else if (currentOperator == PDFContentStreamOperatorType.SHOW_TEXT_4)
        {
            // For ", floats[1] is word spacing and floats[2] is character spacing (floats[0] is
            // the count). Both are set before the line move.
            gs.setWordSpacing(floats[1]);
            gs.setCharacterSpacing(floats[2]);

            super.handleMoveStartNextTextLine(gs);

            PDFCosString operand = (PDFCosString)operands.get(0);

            // let's convert operand bytes to String, using the current font
            showText(gs, (ExtractionContext)this.context, operand, currentOperator, markedContentId);
        }
        else if (currentOperator == PDFContentStreamOperatorType.SHOW_TEXT_2)
        {
            // The operand is an array of bytes and numbers
            PDFCosArray operand = (PDFCosArray)operands.get(0);

            ExtractionContext tc = (ExtractionContext)this.context;

            // Without a current font or decoder, the whole TJ array yields no text and no run.
            if (gs.getFontDictionary() != null && tc.getFontDecoders().containsKey(gs.getFontDictionary()))
            {
                // let's iterate the array, and add to the string the strings build
                // from each array entry (when it is a string, ignore otherwise)
                ArrayList<PDFTextGlyph> glyphs = new ArrayList<PDFTextGlyph>();
                FontDecoder textDecoder = tc.getFontDecoders().get(gs.getFontDictionary());

                if (tc.getOptions().getEnableExtendedInformation())
                {
                    // offset totals every TJ number in the array, while leftOfGlyph keeps only
                    // those after the latest string.
                    double offset = 0;
                    double leftOfGlyph = 0;
                    for (int i = 0 ; i < operand.length() ; i++)
                    {
                        PDFCosString stringInArray = operand.getAsCosString(i, null);
                        if (stringInArray != null)
                        {
                            // let's convert operand bytes to String, using the current font
                            ArrayList<PDFTextGlyph> substringGlyphs = textDecoder.decodeGlyphs(stringInArray.getBinaryValue());
                            for (int j = 0 ; j < substringGlyphs.size() ; j++)
                                substringGlyphs.get(j).getGlyphCorners()[0].setX(offset);
                            leftOfGlyph = 0;
                            glyphs.addAll(substringGlyphs);
                        }
                        // otherwise it is a spacing number in thousands of the
                        // normal spacing that needs to be added to the next character position
                        else
                        {
                            PDFCosNumber number = operand.getAsCosNumber(i, null);
                            if (number != null)
                            {
                                offset += number.getValue(); // in text space
                                leftOfGlyph += number.getValue(); // in thousands, divided by 1000 later
                            }
                        }
                    }

                    PDFMatrix ctm = new PDFMatrix(gs.getCTM());
                    ctm.multiply(gs.getTm());
                    PDFPoint scaleFactors = ctm.getScaleFactor();

                    // create a text run object from the font size, font name and glyphs
                    PDFTextRun tr = new PDFTextRun(contentStreamContainer);
                    tr.setFontSize(gs.getFontSize());
                    tr.setPostScriptFontName(gs.getPostScriptFontName());
                    tr.setFontDictionary(gs.getFontDictionary());
                    tr.setGlyphs(new PDFTextGlyphCollection(glyphs));
                    tr.setMarkedContentIdentifier(markedContentId);
                    runs.add(tr);

                    onRunAdded(tr, gs);

                    // position the characters in the run, if a font metrics object is available
                    if (tc.getFontMetrics().containsKey(gs.getFontDictionary()))
                    {
                        PDFFontMetrics metrics = tc.getFontMetrics().get(gs.getFontDictionary());
                        double spaceWidth = metrics.getSpaceWidth();
                        if (spaceWidth == 0)
                            spaceWidth = 128; // if no space width is known use 128
                        // The space metrics use the font size times the vertical scale of CTM ×
                        // Tm.
                        tr.setSpaceMetrics(gs.getFontSize() * scaleFactors.getY(),
                                           spaceWidth);
                        positionGlyphs(tr, gs, metrics, spaceWidth, tc.getOptions());
                    }

                    // if there is a dangling effect from the TJ array we need to add it to the text matrix
                    if (leftOfGlyph != 0)
                        // the effect on the text matrix is specified in text space, so we don't need the text matrix
                        gs.getTlm().translate(-leftOfGlyph * gs.getFontSize() / 1000 * gs.getHorizontalScaling(), 0);

                    // This must come after positionGlyphs, which would otherwise overwrite the run
                    // text. The ActualText is consumed by this one run only.
                    if (tc.getOptions().getUseActualTextIfAvailable() && actualText != null)
                    {
                        tr.setText(actualText);
                        if (tr.getGlyphs().size() == 1)
                            tr.getGlyph(0).setText(actualText);
                        actualText = null;
                    }
                }
                else
                {
                    // if told to use actual text, there will be only one text
                    if (tc.getOptions().getUseActualTextIfAvailable() && actualText != null)
                    {
                        texts.add(actualText);
                        actualText = null;
                    }
                    // otherwise look at the individual snippets of text
                    else
                    {
                        StringBuilder sb = new StringBuilder();
                        // Only strings are decoded here. Kerning numbers are ignored, so no spaces
                        // come from gaps in this mode.
                        for (int i = 0 ; i < operand.length() ; i++)
                        {
                            PDFCosString stringInArray = operand.getAsCosString(i, null);
                            if (stringInArray != null)                             {
                                // let's convert operand bytes to String, using the current font
                                sb.append(textDecoder.decodeText(stringInArray.getBinaryValue()));
                            }
                        }

                        texts.add(sb.toString());
                    }
                }
            }
        }
        else if (currentOperator == PDFContentStreamOperatorType.BEGIN_MARKED_CONTENT_PROPERTY_LIST)
        {
            boolean spanOrWithId = false;

            if (operands.size() > 0)
            {
                PDFCosName tag = operands.get(0) instanceof PDFCosName ? (PDFCosName)operands.get(0) : null;
                if (tag != null)
                    spanOrWithId = tag.equals(PDFCosNames.Span);
            }
            if (operands.size() > 1)
            {
                PDFCosDictionary properties = operands.get(1) instanceof PDFCosDictionary ? (PDFCosDictionary)operands.get(1) : null;
                if (properties != null)
                {
                    int id = (int)properties.getAsNumber(PDFCosNames.MCID, -1.0);
                    // An MCID is adopted only when none is being tracked, so nested ids stay
                    // inside the outer one.
                    if (id != -1 && markedContentId == -1)
                        markedContentId = id;

                    // ActualText is captured only for a /Span tag. A later Span replaces an
                    // unconsumed earlier one.
                    if (spanOrWithId)
                        actualText = properties.getAsString(PDFCosNames.ActualText, null);
                }
            }

            // no need to increase depth if we are not even looking at the content of
            // interest
            if (markedContentId != -1)
                markedContentDepth++;
        }
        else if (currentOperator == PDFContentStreamOperatorType.BEGIN_MARKED_CONTENT)
        {
            // no need to increase depth if we are not even looking at the content of
            // interest
            if (markedContentDepth > 0)
                markedContentDepth++;
        }
        else if (currentOperator == PDFContentStreamOperatorType.END_MARKED_CONTENT)
        {
            // An EMC seen with depth already 0 also clears an identifier passed to the
            // constructor.
            if (markedContentDepth > 0)
                markedContentDepth--;
            if (markedContentDepth == 0)
                markedContentId = -1;
        }
        else if (context.getOptions().getEnableExtendedInformation())
        {
            // Matrix and text-state operators are tracked only in extended mode, since only glyph
            // positions depend on them.
            if (currentOperator == PDFContentStreamOperatorType.CONCATENATE_MATRIX)
                super.handleConcatenateMatrix(gs, floats);
            else if (currentOperator == PDFContentStreamOperatorType.BEGIN_TEXT)
                super.handleBeginText(gs);
            else if (currentOperator == PDFContentStreamOperatorType.SET_TEXT_MATRIX)
                super.handleSetTextMatrix(gs, floats);
            else if (currentOperator == PDFContentStreamOperatorType.MOVE_TEXT_POSITION)
                super.handleMoveTextPosition(gs, floats);
            else if (currentOperator == PDFContentStreamOperatorType.MOVE_TEXT_POSITION_SET_LEADING)
                super.handleMoveTextPositionSetLeading(gs, floats);
            else if (currentOperator == PDFContentStreamOperatorType.MOVE_START_NEXT_TEXT_LINE)
                super.handleMoveStartNextTextLine(gs);
            else if (currentOperator == PDFContentStreamOperatorType.SET_CHARACTER_SPACING)
                super.handleSetCharacterSpacing(gs, floats);
            else if (currentOperator == PDFContentStreamOperatorType.SET_WORD_SPACING)
                super.handleSetWordSpacing(gs, floats);
            else if (currentOperator == PDFContentStreamOperatorType.SET_TEXT_HORIZONTAL_SCALING)
                super.handleSetTextHorizontalScaling(gs, floats);
            else if (currentOperator == PDFContentStreamOperatorType.SET_TEXT_LEADING)
                super.handleSetTextLeading(gs, floats);
            else if (currentOperator == PDFContentStreamOperatorType.SET_TEXT_RENDERING)
                super.handleSetTextRendering(gs, floats);
            else if (currentOperator == PDFContentStreamOperatorType.SET_TEXT_RISE)
                super.handleSetTextRise(gs, floats);
        }

        // remember this operator as "last operator"
        lastOperator = currentOperator;
    }

    public void showText(PDFGraphicsState gs, ExtractionContext tc, PDFCosString operand, PDFContentStreamOperatorType currentOperator, int markedContentId)
    {
        // let's convert operand bytes to String, using the current font
        byte[] bytes = operand.getBinaryValue();

        // With no font set or no decoder, the string is dropped without output.
        if (gs.getFontDictionary() != null && tc.getFontDecoders().containsKey(gs.getFontDictionary()))
        {
            FontDecoder textDecoder = tc.getFontDecoders().get(gs.getFontDictionary());

            if (tc.getOptions().getEnableExtendedInformation())
            {
                ArrayList<PDFTextGlyph> glyphs = textDecoder.decodeGlyphs(bytes);
                PDFMatrix ctm = new PDFMatrix(gs.getCTM());
                ctm.multiply(gs.getTm());
                PDFPoint scaleFactors = ctm.getScaleFactor();

                // create a text run object from the font size, font name and glyphs
                PDFTextRun tr = new PDFTextRun(contentStreamContainer);
                tr.setFontSize(gs.getFontSize());
                tr.setPostScriptFontName(gs.getPostScriptFontName());
                tr.setFontDictionary(gs.getFontDictionary());
                tr.setGlyphs(new PDFTextGlyphCollection(glyphs));
                tr.setMarkedContentIdentifier(markedContentId);
                runs.add(tr);

                // The hook runs before positioning, so overrides see decoded glyphs whose corners
                // and run text are not yet set.
                onRunAdded(tr, gs);

                // position the characters in the run, if a font metrics object is available
                if (tc.getFontMetrics().containsKey(gs.getFontDictionary()))
                {
                    PDFFontMetrics metrics = tc.getFontMetrics().get(gs.getFontDictionary());
                    double spaceWidth = metrics.getSpaceWidth();
                    // Invisible text (no fill, no stroke) is always judged against 128 units,
                    // whatever the font reports.
                    if (spaceWidth == 0 ||
                        gs.getTextRenderingMode() == PDFTextRenderingMode.NO_FILL_NO_STROKE_TEXT)
                        spaceWidth = 128; // if no space width is known or the text is invisible use 128
                    tr.setSpaceMetrics(gs.getFontSize() * scaleFactors.getY(),
                                       spaceWidth);
                    positionGlyphs(tr, gs, metrics, spaceWidth, tc.getOptions());
                }

                // This comes after positionGlyphs for the same reason as in TJ: the run text it
                // sets would otherwise be replaced. The pending ActualText applies to this run
                // only.
                if (tc.getOptions().getUseActualTextIfAvailable() && actualText != null)
                {
                    tr.setText(actualText);
                    if (tr.getGlyphs().size() == 1)
                        tr.getGlyph(0).setText(actualText);
                    actualText = null;
                }
            }
            else
            {
                if (tc.getOptions().getUseActualTextIfAvailable() && actualText != null)
                {
                    texts.add(actualText);
                    actualText = null;
                }
                else
                {
                    String text = textDecoder.decodeText(bytes);
                    texts.add(text);
                }
            }
        }
    }

    protected void onRunAdded(PDFTextRun run, PDFGraphicsState gs)
    {
    }

    /**
     * Calculate bounding boxes that make sense for humans for each character.
     * @param run The run containing the text
     * @param gs The graphics state that was in use at the time the text was shown
     * @param metrics The font metrics for the run text
     * @param spaceThreshold The value in glyph space units that determines if a space needs to be inserted
     * @param context The text extraction options
     */
    protected void positionGlyphs(PDFTextRun run,
                                  PDFGraphicsState gs,
                                  PDFFontMetrics metrics,
                                  double spaceThreshold,
                                  PDFTextExtractionOptions context)
    {
        boolean glyphRunIsVertical = metrics.getHasVMetrics();
        run.setIsVertical(glyphRunIsVertical);
        run.setFontMetrics(metrics);

        PDFTextGlyphCollection glyphs = run.getGlyphs();

        // vertical advance accumulated over the glyphs of a vertical run
        double variance = 0;
        // use the font ascent, or 750 if the font gives none
        double ascent = metrics.getAscent() > 1 ? metrics.getAscent() : 750;
        // keep the ascent between the cap height and twice the cap height
        if (metrics.getCapHeight() > 0)
        {
            if (ascent < metrics.getCapHeight())
                ascent = metrics.getCapHeight();
            // Values above twice the cap height are replaced by 1.2 times the cap height, not by
            // twice it.
            if (ascent > 2 * metrics.getCapHeight())
                ascent = metrics.getCapHeight() * 1.2;
        }
        // Only a negative descent is kept; zero or positive becomes 0.
        double descent = metrics.getDescent() < 0 ? metrics.getDescent() : 0;
        // for a horizontal Type 3 font without an ascent, take the ascent from the
        // widest glyph and the descent as 15% of it
        if (metrics.isType3Font() && metrics.getAscent() < 1 && !glyphRunIsVertical)
        {
            ascent = 0;
            for (int i = 0 ; i < glyphs.size() ; i++)
            {
                double glyphAscent = metrics.getCharWidth(glyphs.get(i).getCode());
                // The word spacing is converted to glyph units and counted only for code 32
                // decoded as a single space.
                if (glyphs.get(i).getCode() == 0x20 && glyphs.get(i).getText().equals(" "))
                    glyphAscent += gs.getWordSpacing() * 1000 / gs.getFontSize();
                if (glyphAscent > ascent)
                    ascent = glyphAscent;
            }
            descent = -ascent * 0.15;
        }
        // a descent deeper than the ascent is not trusted; use 15% of the ascent instead
        if (descent < -ascent)
            descent = -ascent * 0.15;
        // Glyph units are thousandths of the font size. At 12 pt, one unit is 0.012.
        double fontScale = gs.getFontSize() / 1000;
        double[] offsetsAndWidths = new double[2*glyphs.size()];

        // calculate the results transformation matrix for each glyph
        PDFMatrix toOutputSpace = new PDFMatrix(gs.getCTM());
        toOutputSpace.multiply(gs.getTlm());
        toOutputSpace.translate(0, gs.getTextRise()); // text rise concerns Ty translation component only

        double offset = 0;
        double characterSpacingInGlyphSpace = 0;
        // Example: Tc = 1 at 12 pt is about 83.3 glyph units. A zero font size leaves it 0.
        if (gs.getFontSize() != 0)
            characterSpacingInGlyphSpace = gs.getCharacterSpacing() * 1000 / gs.getFontSize();
        for (int i = 0; i < glyphs.size() ; i++)
        {
            // prepare the glyph corner and typographic corner objects
            PDFPoint[] gCorners = glyphs.get(i).getGlyphCorners();
            PDFPoint[] tCorners = glyphs.get(i).getTypographicGlyphCorners();

            if (!glyphRunIsVertical)
            {
                // get the horizontal advance from the font metrics
                double charWidth = metrics.getCharWidth(glyphs.get(i).getCode());
                // Word spacing applies only to code 32 whose decoded text is a single space.
                if (glyphs.get(i).getCode() == 0x20 && glyphs.get(i).getText().equals(" "))
                    charWidth += gs.getWordSpacing() * 1000 / gs.getFontSize();

                // Each glyph gets a pair: its start, and its advance, both in glyph units. The
                // start subtracts the TJ adjustment parked in corner X. For TJ [(A) -250 (B)], B
                // starts at advance(A) + 250, a 250-unit gap.
                offsetsAndWidths[2*i] = offset - gCorners[0].getX();
                offsetsAndWidths[2*i+1] = charWidth;

                // everything is based on the width of the character
                gCorners[0].setX((offset - gCorners[0].getX()) * fontScale * gs.getHorizontalScaling());
                gCorners[0].setY(0);
                gCorners[1].setX(gCorners[0].getX() + charWidth * fontScale * gs.getHorizontalScaling());
                gCorners[1].setY(0);
                gCorners[2].setX(gCorners[1].getX());
                // The glyph box runs from the baseline to the ascent, while the typographic box
                // below spans descent to ascent.
                gCorners[2].setY(ascent * fontScale);
                gCorners[3].setX(gCorners[0].getX());
                gCorners[3].setY(ascent * fontScale);

                tCorners[0].setX(gCorners[0].getX());
                tCorners[0].setY(descent * fontScale);
                tCorners[1].setX(gCorners[1].getX());
                tCorners[1].setY(descent * fontScale);
                tCorners[2].setX(tCorners[1].getX());
                tCorners[2].setY(ascent * fontScale);
                tCorners[3].setX(tCorners[0].getX());
                tCorners[3].setY(ascent * fontScale);

                // increase the offset counter by the width and the character spacing
                offset = offset + charWidth + characterSpacingInGlyphSpace;
            }
            // use the vertical metrics if we have them
            else
            {
                double[] vMetrics = metrics.getCharVMetrics(glyphs.get(i).getCode());
                // The box is centred on the origin, from -vMetrics[1] to +vMetrics[1], so the
                // width is twice that value.
                double charWidth = vMetrics[1] * 2;

                offsetsAndWidths[2*i] = 0;
                offsetsAndWidths[2*i+1] = charWidth;

                // everything is based on the height of the character
                double x = gCorners[0].getX();
                gCorners[0].setX(-vMetrics[1]*fontScale*gs.getHorizontalScaling());
                gCorners[0].setY((-vMetrics[2] + variance - x ) * fontScale);
                gCorners[1].setX(gCorners[0].getX() + charWidth * fontScale*gs.getHorizontalScaling());
                gCorners[1].setY(gCorners[0].getY());
                gCorners[2].setX(gCorners[1].getX());
                gCorners[2].setY(gCorners[1].getY() + vMetrics[2] * fontScale);
                gCorners[3].setX(gCorners[0].getX());
                gCorners[3].setY(gCorners[0].getY() + vMetrics[2] * fontScale);

                tCorners[0].setX(gCorners[0].getX());
                tCorners[0].setY(gCorners[0].getY() + (vMetrics[0] + vMetrics[2]) * fontScale);
                tCorners[1].setX(gCorners[1].getX());
                tCorners[1].setY(gCorners[0].getY() + (vMetrics[0] + vMetrics[2]) * fontScale);
                tCorners[2].setX(tCorners[1].getX());
                tCorners[2].setY(gCorners[2].getY());
                tCorners[3].setX(tCorners[0].getX());
                tCorners[3].setY(gCorners[3].getY());

                // increase the offset counter by the original w1 element;
                // if w1 is 0, then -w2 is the default height advance
                variance += vMetrics[0] != 0 ? vMetrics[0] : -vMetrics[2];
                // increase the offset counter by the character spacing
                variance += characterSpacingInGlyphSpace;
            }

            // transform all the X and Y coordinates of each corner of
            // every glyph to page coordinates
            toOutputSpace.transformPoints(gCorners);
            toOutputSpace.transformPoints(tCorners);
        }

        // Let's first calculate the width of the entire string
        double width = 0;
        if (!glyphs.isEmpty())
        {
            // The width is the last pair's start plus its advance. It is taken before filtering,
            // so cropping by bounds never changes where the next string begins.
            width = offsetsAndWidths[offsetsAndWidths.length - 2] + offsetsAndWidths[offsetsAndWidths.length - 1];
        }

        // advance the text line matrix according to the width
        gs.getTlm().translate(width * fontScale * gs.getHorizontalScaling(), 0);

        // if there is a specific region to extract from, let's filter
        // the array elements
        if (context != null && context.getStandardExtractionBounds() != null)
            offsetsAndWidths = filterGlyphsByRectangle(glyphs,
                                                       context.getStandardExtractionBounds(),
                                                       context.getIncludePartialMatches(),
                                                       offsetsAndWidths);

        // go back through all the offset positions in order
        // and insert spaces where the offsets suggest intervening spaces.
        // Keep track of where the space insertions occurred so that
        // matching glyphs can be inserted later
        StringBuilder sb = new StringBuilder();
        ArrayList<Integer> spaceInsertionPositions = new ArrayList<Integer>();
        for (int i = 0 ; i < offsetsAndWidths.length ; i+=2)
        {
            // if there is an offset large enough to suggest a space
            // insert a space, provided that neither neighbouring glyph is a space
            if (i != 0 && offsetsAndWidths[i] - (offsetsAndWidths[i-2] + offsetsAndWidths[i-1]) >= spaceThreshold &&
                !glyphs.get(i/2).getText().equals(" ") && !glyphs.get((i-2)/2).getText().equals(" "))
            {
                sb.append(" ");
                spaceInsertionPositions.add(i/2);
            }

            // as always, add the string belonging to the offset
            sb.append(glyphs.get(i/2).getText());
        }

        // insert a fake space glyph for each space added to the text; every
        // earlier insertion shifts the following positions by one
        for (int i = 0 ; i < spaceInsertionPositions.size() ; i++)
            insertFakeGlyph(glyphs, spaceInsertionPositions.get(i) + i);

        // set the text of the text run to what we just worked out
        run.setText(sb.toString());
    }

    /**
     * The fake glyph fills the gap from the previous glyph's right edge to the next glyph's left
     * edge. The loop above never inserts at 0, because it skips the first glyph.
     */
    private void insertFakeGlyph(PDFTextGlyphCollection tgs, int index)
    {
        PDFTextGlyph g = new PDFTextGlyph();
        // Code 0 with one byte and the fake flag mark a space that is absent from the content
        // stream.
        g.setFake(true);
        g.setText(" ");
        g.setCode(0x0000);
        g.setCodeByteCount(1);
        g.setGlyphCorners(new PDFPoint[] {new PDFPoint(), new PDFPoint(), new PDFPoint(), new PDFPoint()});
        if (index == 0)
        {
            g.getGlyphCorners()[0].setX(0);
            g.getGlyphCorners()[0].setY(tgs.get(0).getGlyphCorners()[0].getY());
            g.getGlyphCorners()[1].setX(tgs.get(0).getGlyphCorners()[0].getX());
            g.getGlyphCorners()[1].setY(tgs.get(0).getGlyphCorners()[0].getY());
            g.getGlyphCorners()[2].setX(tgs.get(0).getGlyphCorners()[3].getX());
            g.getGlyphCorners()[2].setY(tgs.get(0).getGlyphCorners()[3].getY());
            g.getGlyphCorners()[3].setX(0);
            g.getGlyphCorners()[3].setY(tgs.get(0).getGlyphCorners()[3].getY());

            g.getTypographicGlyphCorners()[0].setX(0);
            g.getTypographicGlyphCorners()[0].setY(tgs.get(0).getTypographicGlyphCorners()[0].getY());
            g.getTypographicGlyphCorners()[1].setX(tgs.get(0).getTypographicGlyphCorners()[0].getX());
            g.getTypographicGlyphCorners()[1].setY(tgs.get(0).getTypographicGlyphCorners()[0].getY());
            g.getTypographicGlyphCorners()[2].setX(tgs.get(0).getTypographicGlyphCorners()[3].getX());
            g.getTypographicGlyphCorners()[2].setY(tgs.get(0).getTypographicGlyphCorners()[3].getY());
            g.getTypographicGlyphCorners()[3].setX(0);
            g.getTypographicGlyphCorners()[3].setY(tgs.get(0).getTypographicGlyphCorners()[3].getY());
        }
        else
        {
            g.getGlyphCorners()[0].setX(tgs.get(index - 1).getGlyphCorners()[1].getX());
            g.getGlyphCorners()[0].setY(tgs.get(index - 1).getGlyphCorners()[1].getY());
            g.getGlyphCorners()[1].setX(tgs.get(index).getGlyphCorners()[0].getX());
            g.getGlyphCorners()[1].setY(tgs.get(index).getGlyphCorners()[0].getY());
            g.getGlyphCorners()[2].setX(tgs.get(index).getGlyphCorners()[3].getX());
            g.getGlyphCorners()[2].setY(tgs.get(index).getGlyphCorners()[3].getY());
            g.getGlyphCorners()[3].setX(tgs.get(index - 1).getGlyphCorners()[2].getX());
            g.getGlyphCorners()[3].setY(tgs.get(index - 1).getGlyphCorners()[2].getY());

            g.getTypographicGlyphCorners()[0].setX(tgs.get(index - 1).getTypographicGlyphCorners()[1].getX());
            g.getTypographicGlyphCorners()[0].setY(tgs.get(index - 1).getTypographicGlyphCorners()[1].getY());
            g.getTypographicGlyphCorners()[1].setX(tgs.get(index).getTypographicGlyphCorners()[0].getX());
            g.getTypographicGlyphCorners()[1].setY(tgs.get(index).getTypographicGlyphCorners()[0].getY());
            g.getTypographicGlyphCorners()[2].setX(tgs.get(index).getTypographicGlyphCorners()[3].getX());
            g.getTypographicGlyphCorners()[2].setY(tgs.get(index).getTypographicGlyphCorners()[3].getY());
            g.getTypographicGlyphCorners()[3].setX(tgs.get(index - 1).getTypographicGlyphCorners()[2].getX());
            g.getTypographicGlyphCorners()[3].setY(tgs.get(index - 1).getTypographicGlyphCorners()[2].getY());
        }
        tgs.insertGlyph(index, g);
    }

    /**
     * Given the character offsets in the array necessary to plot the positions of the glyphs,
     * filter out any glyphs that do not coincide
     * @param glyphs The glyphs that the offsets refer to
     * @param bounds The bounds that the glyphs have to coincide with (or partially)
     * @param isPartialContainmentEnough Whether it is enough to partially coincide
     * @param offsets The current set of character offsets
     * @return The new character offsets and widths array post-filtration
     */
    private double[] filterGlyphsByRectangle(PDFTextGlyphCollection glyphs,
                                             PDFStandardRectangle bounds,
                                             boolean isPartialContainmentEnough,
                                             double[] offsets)
    {
        int count;
        ArrayList<Double> filteredOffsets = new ArrayList<Double>(offsets.length);
        for (int i = glyphs.size() - 1 ; i >= 0 ; i--)
        {
            count = 0;
            // let's count how many of the glyph corners
            // coincide with the selected rectangle
            for (int j = 0 ; j < glyphs.get(i).getGlyphCorners().length ; j++)
            {
                if (bounds.isPointInRectangle(glyphs.get(i).getGlyphCorners()[j]))
                {
                    count++;
                    // In partial mode, one corner inside is enough, so counting stops there.
                    if (isPartialContainmentEnough)
                        break;
                }
            }
            // if the count is relevant, let's keep the glyph
            if (count == 4 || (count > 0 && isPartialContainmentEnough))
            {
                // Walking backwards and inserting each pair at the front keeps the kept pairs in
                // ascending glyph order.
                filteredOffsets.add(0, offsets[2*i]);
                filteredOffsets.add(1, offsets[2*i+1]);
            }
            // otherwise let's remove the glyph from consideration
            else
            {
                // Removing from the end backwards leaves the indices of the glyphs still to be
                // visited unchanged.
                glyphs.removeGlyphAt(i);
            }
        }

        double[] newOffsets = new double[filteredOffsets.size()];
        for (int i = 0 ; i < newOffsets.length ; i++)
            newOffsets[i] = filteredOffsets.get(i);

        // make the remaining offsets relative to the first remaining glyph
        if (newOffsets.length > 0)
        {
            // After cropping, starts are made relative to the first kept glyph, so the gap test
            // never sees a jump before it.
            double leftPositionOfGlyphsToAlign = newOffsets[0];
            for (int i = 0 ; i < newOffsets.length ; i+=2)
                newOffsets[i] -= leftPositionOfGlyphsToAlign;
        }

        return newOffsets;
    }

}
