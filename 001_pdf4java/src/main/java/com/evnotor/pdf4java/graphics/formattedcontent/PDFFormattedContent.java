package com.evnotor.pdf4java.graphics.formattedcontent;

import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.graphics.PDFStringHorizontalAlign;
import com.evnotor.pdf4java.graphics.formattedcontent.internal.PDFFormattedActionBlock;
import com.evnotor.pdf4java.graphics.formattedcontent.layout.FormattedLine;
import com.evnotor.pdf4java.graphics.formattedcontent.layout.FormattedLineCollection;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElement;

import java.util.ArrayList;

/// Rich text: paragraphs of blocks with their own fonts, colours and links, laid out in lines
/// and drawn with PDFCanvas.drawFormattedContent.
public class PDFFormattedContent
{
    private final ArrayList<PDFFormattedParagraph> paragraphs = new ArrayList<PDFFormattedParagraph>();

    private PDFStructureElement structureElement;

    /// The width of the last layout.
    private double currentWrapWidth;

    /// The lines of the last layout.
    private FormattedLineCollection lines = new FormattedLineCollection();

    public PDFFormattedContent()
    {
    }

    public ArrayList<PDFFormattedParagraph> getParagraphs()
    {
        return paragraphs;
    }

    /// Returns the structure element the content is tagged with, or null.
    public PDFStructureElement getStructureElement()
    {
        return structureElement;
    }

    public void setStructureElement(PDFStructureElement value)
    {
        structureElement = value;
    }

    /// Returns the width the content was last laid out in.
    public double getCurrentWrapWidth()
    {
        return currentWrapWidth;
    }

    /// Lays the paragraphs out in lines of the width (0 = no wrapping).
    public FormattedLineCollection layoutLines(double width)
    {
        currentWrapWidth = width;
        lines = new FormattedLineCollection();
        for (PDFFormattedParagraph paragraph : paragraphs)
        {
            double available = width - paragraph.getLeftIndentation();
            FormattedLine line = new FormattedLine(paragraph);
            line.setParagraphStart(true);
            for (PDFFormattedBlock block : paragraph.getBlocks())
            {
                // action blocks stay whole; other text blocks break at their spaces
                ArrayList<PDFFormattedTextBlock> words = new ArrayList<PDFFormattedTextBlock>();
                if (block instanceof PDFFormattedActionBlock)
                {
                    words.add((PDFFormattedTextBlock) block);
                }
                else
                {
                    words.addAll(((PDFFormattedTextBlock) block).split());
                }
                for (PDFFormattedTextBlock word : words)
                {
                    boolean lineBreak = word.getText().endsWith("\n");
                    if (lineBreak)
                    {
                        word.setText(word.getText().substring(0, word.getText().length() - 1));
                    }
                    String text = word.getText();
                    double trailing = word.getFont().measureString(text.substring(Utils.stringStripTrailing(text).length()));
                    if (width > 0 && !line.getBlocks().isEmpty() && getLineWidth(line) + word.getWidth() - trailing > available)
                    {
                        line = finishLine(line, available, false);
                    }
                    while (width > 0 && line.getBlocks().isEmpty() && word.getWidth() - trailing > available)
                    {
                        // a word wider than the line is broken where it reaches the end
                        PDFFormattedTextBlock[] parts = word.split(available);
                        if (parts.length < 2 || parts[0] == null || parts[0].getText().isEmpty())
                        {
                            break;
                        }
                        line.getBlocks().add(parts[0]);
                        line = finishLine(line, available, false);
                        word = parts[1];
                    }
                    PDFFormattedBlock last = line.getBlocks().isEmpty() ? null : line.getBlocks().get(line.getBlocks().size() - 1);
                    if (last != null && !(last instanceof PDFFormattedActionBlock) && last.isFormatMatch(word))
                    {
                        last.mergeBlock(word);
                    }
                    else
                    {
                        line.getBlocks().add(word);
                    }
                    if (lineBreak)
                    {
                        line.setEndsWithLineBreak(true);
                        line = finishLine(line, available, false);
                    }
                }
            }
            if (line.getBlocks().isEmpty() && !lines.isEmpty() && lines.get(lines.size() - 1).getParagraphFormat() == paragraph)
            {
                // the paragraph ended with a line break: that line ends the paragraph
                line = lines.get(lines.size() - 1);
                line.setEndsWithLineBreak(false);
                line.setParagraphEnd(true);
            }
            else
            {
                finishLine(line, available, true);
            }
        }
        // the height of the lines as the canvas steps through them, down to the last descent
        lines.setTotalHeight(lines.isEmpty() ? 0 : getLineTop(lines.size() - 1) + lines.get(lines.size() - 1).getHeight()
                - lines.get(lines.size() - 1).getBaseline() + lines.get(lines.size() - 1).getParagraphFormat().getSpacingAfter());
        return lines;
    }

    /// Sets the metrics, position and justification of a full line, adds it, and returns the
    /// next line of the paragraph.
    private FormattedLine finishLine(FormattedLine line, double available, boolean paragraphEnd)
    {
        PDFFormattedParagraph paragraph = line.getParagraphFormat();
        line.setParagraphEnd(paragraphEnd);
        if (!line.getBlocks().isEmpty())
        {
            ((PDFFormattedTextBlock) line.getBlocks().get(line.getBlocks().size() - 1)).trimEndSpaces(null);
        }
        double height = 0;
        double baseline = 0;
        int spaces = 0;
        for (PDFFormattedBlock block : line.getBlocks())
        {
            PDFFormattedTextBlock textBlock = (PDFFormattedTextBlock) block;
            height = Math.max(height, block.getHeight());
            baseline = Math.max(baseline, block.getAbsoluteHeight());
            if (!textBlock.getSuperscript().isEmpty())
            {
                double script = 0;
                for (PDFFormattedTextBlock superscript : textBlock.getSuperscript())
                {
                    script = Math.max(script, superscript.getAbsoluteHeight());
                }
                baseline = Math.max(baseline, textBlock.getSuperscriptVerticalOffset() + script);
            }
            spaces += textBlock.getText().length() - textBlock.getText().replace(" ", "").length();
        }
        line.setHeight(height);
        line.setBaseline(baseline);
        double extra = currentWrapWidth > 0 ? available - getLineWidth(line) : 0;
        double offset = paragraph.getLeftIndentation();
        if (paragraph.getHorizontalAlign() == PDFStringHorizontalAlign.CENTER)
        {
            offset += extra / 2;
        }
        else if (paragraph.getHorizontalAlign() == PDFStringHorizontalAlign.RIGHT)
        {
            offset += extra;
        }
        line.setLeftOffset(offset);
        // a justified line shares the space left among its spaces
        for (PDFFormattedBlock block : line.getBlocks())
        {
            String text = ((PDFFormattedTextBlock) block).getText();
            int blockSpaces = text.length() - text.replace(" ", "").length();
            block.setFlexibleWidth(block.getWidth() + (spaces > 0 ? extra * blockSpaces / spaces : 0));
        }
        lines.add(line);
        return new FormattedLine(paragraph);
    }

    private static double getLineWidth(FormattedLine line)
    {
        double width = 0;
        for (PDFFormattedBlock block : line.getBlocks())
        {
            width += block.getWidth();
        }
        return width;
    }

    /// Returns the distance from the top of the content to the baseline of a laid-out line, as
    /// the canvas steps through the lines.
    private double getLineTop(int index)
    {
        double top = lines.get(0).getBaseline();
        for (int i = 0; i <= index; i++)
        {
            FormattedLine line = lines.get(i);
            if (line.isParagraphStart())
            {
                top += line.getParagraphFormat().getSpacingBefore();
            }
            if (i == index)
            {
                break;
            }
            if (line.isParagraphEnd())
            {
                top += line.getParagraphFormat().getSpacingAfter() + lines.get(i + 1).getHeight();
            }
            else if (lines.get(i + 1).getParagraphFormat().getLineSpacingMode() == PDFLineSpacingMode.EXACT)
            {
                top += lines.get(i + 1).getParagraphFormat().getLineSpacing();
            }
            else if (lines.get(i + 1).getParagraphFormat().getLineSpacingMode() == PDFLineSpacingMode.MULTIPLE)
            {
                top += lines.get(i + 1).getHeight() * lines.get(i + 1).getParagraphFormat().getLineSpacing();
            }
            else
            {
                top += lines.get(i + 1).getHeight();
            }
        }
        return top;
    }

    /// Returns how many of the laid-out lines fit the height (0 = all): a line fits when its
    /// descent stays inside.
    public int getLinesToDraw(double height)
    {
        int count = 0;
        while (count < lines.size() && (height <= 0
                || getLineTop(count) + lines.get(count).getHeight() - lines.get(count).getBaseline() <= height))
        {
            count++;
        }
        return count;
    }

    /// Returns the width of the widest laid-out line.
    public double getWidth()
    {
        double width = 0;
        for (FormattedLine line : lines)
        {
            width = Math.max(width, line.getLeftOffset() + getLineWidth(line));
        }
        return width;
    }

    /// Returns the text of the paragraphs, one line each.
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < paragraphs.size(); i++)
        {
            if (i > 0)
            {
                sb.append('\n');
            }
            sb.append(paragraphs.get(i).toString());
        }
        return sb.toString();
    }
}
