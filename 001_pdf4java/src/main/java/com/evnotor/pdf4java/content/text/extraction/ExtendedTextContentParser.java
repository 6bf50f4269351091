package com.evnotor.pdf4java.content.text.extraction;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.content.text.PDFTextRun;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.encodings.PDFCmapFactory;
import com.evnotor.pdf4java.graphics.internal.PDFGraphicsState;
import com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperatorType;

import java.util.ArrayList;

/// Text parser that keeps glyph positions; the base of the visual object and redaction parsers.
public class ExtendedTextContentParser extends TextExtractor
{
    public ExtendedTextContentParser(PDFCmapFactory cmapFactory, byte[] workBuffer)
    {
        super(cmapFactory, workBuffer);
    }

    public ExtendedTextContentParser(PDFContentStreamContainer container, PDFGraphicsState gs,
                                     PDFCmapFactory cmapFactory, int markedContentId, byte[] workBuffer)
    {
        super(container, gs, cmapFactory, markedContentId, workBuffer);
    }

    /// The live list of the runs found so far.
    public ArrayList<PDFTextRun> getTextRuns()
    {
        return runs;
    }

    @Override
    public void showText(PDFGraphicsState gs, ExtractionContext tc, PDFCosString operand,
                         PDFContentStreamOperatorType currentOperator, int markedContentId)
    {
        handleShowText(gs, tc, operand, currentOperator, markedContentId);
    }

    /// Handles a string shown by Tj, ' or "; subclasses override it.
    public void handleShowText(PDFGraphicsState gs, ExtractionContext tc, PDFCosString operand,
                               PDFContentStreamOperatorType currentOperator, int markedContentId)
    {
        super.showText(gs, tc, operand, currentOperator, markedContentId);
    }
}
