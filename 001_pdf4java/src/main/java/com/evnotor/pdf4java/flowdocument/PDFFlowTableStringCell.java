/*
 * Lays out a string as a table cell. Each time it measures, splits or draws, it builds a fresh
 * one-paragraph formatted content from the text, font, brush and horizontal alignment. The height
 * is cached per width in layoutWidth and layoutHeight. Setters that change line breaking reset
 * layoutWidth to NaN, so the next computeHeight lays the text out again. Multiline text splits
 * between its lines through PDFFlowTextContent.splitLines, and each part is a full copy of the
 * cell holding only its own lines.
 */
package com.evnotor.pdf4java.flowdocument;

import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.PDFCanvas;
import com.evnotor.pdf4java.graphics.PDFGraphicAlign;
import com.evnotor.pdf4java.graphics.PDFStringHorizontalAlign;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFontFace;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedContent;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedParagraph;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedTextBlock;
import com.evnotor.pdf4java.graphics.text.PDFTextDirection;

/// Table cell holding text: black Helvetica 10, wrapped into lines, until set otherwise.
public class PDFFlowTableStringCell extends PDFFlowTableCell
{
    private String content;
    /**
     * Copies of the cell share this font object and the brush below, because copy assigns the
     * references rather than cloning them.
     */
    private PDFFont font = new PDFStandardFont(PDFStandardFontFace.HELVETICA, 10);
    private PDFBrush color = new PDFBrush(PDFRgbColor.BLACK);
    private boolean multiline = true;
    private boolean forceLongWordsWrap;
    private PDFTextDirection textDirection;

    /// Cell with empty text.
    public PDFFlowTableStringCell()
    {
        this("");
    }

    public PDFFlowTableStringCell(String content)
    {
        this.content = content;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
        // NaN is unequal to every width, NaN included, so the check in computeHeight fails and the
        // text is laid out again.
        layoutWidth = Double.NaN;
    }

    public PDFFont getFont()
    {
        return font;
    }

    public void setFont(PDFFont font)
    {
        this.font = font;
        layoutWidth = Double.NaN;
    }

    /// Brush the text is drawn with.
    public PDFBrush getColor()
    {
        return color;
    }

    public void setColor(PDFBrush color)
    {
        // The brush does not change the line layout, so the cached height stays valid and is not
        // reset.
        this.color = color;
    }

    /// Whether the text wraps onto several lines.
    public boolean isMultiline()
    {
        return multiline;
    }

    public void setMultiline(boolean multiline)
    {
        this.multiline = multiline;
        layoutWidth = Double.NaN;
    }

    /// Whether words longer than the cell width are broken.
    public boolean getForceLongWordsWrap()
    {
        return forceLongWordsWrap;
    }

    public void setForceLongWordsWrap(boolean forceLongWordsWrap)
    {
        this.forceLongWordsWrap = forceLongWordsWrap;
    }

    public PDFTextDirection getTextDirection()
    {
        return textDirection;
    }

    public void setTextDirection(PDFTextDirection textDirection)
    {
        this.textDirection = textDirection;
    }

    /// Only multiline text divides, between its lines.
    @Override
    boolean isSplittable()
    {
        // A single-line cell is never divided: split sends it to splitWhole instead.
        return multiline;
    }

    @Override
    PDFFlowTableCell copy()
    {
        PDFFlowTableStringCell cell = new PDFFlowTableStringCell(content);
        cell.copyLayout(this);
        cell.font = font;
        cell.color = color;
        cell.multiline = multiline;
        cell.forceLongWordsWrap = forceLongWordsWrap;
        cell.textDirection = textDirection;
        return cell;
    }

    @Override
    PDFFlowTableCell copyWithoutContent()
    {
        PDFFlowTableStringCell cell = (PDFFlowTableStringCell) copy();
        // The empty copy keeps the font, brush, wrapping settings and cell layout; only the text
        // is cleared.
        cell.content = "";
        return cell;
    }

    @Override
    double computeHeight(double width)
    {
        // The cache is valid only for the width it was computed at. Example: computeHeight(200)
        // called twice lays the text out once, while a later computeHeight(180) lays it out again.
        if (layoutWidth != width)
        {
            layoutWidth = width;
            // The cached value is the total height of the wrapped lines plus the top and bottom
            // inner margins and half of each horizontal border.
            layoutHeight = formattedText(width).layoutLines(wrapWidth(width)).getTotalHeight() + innerMargins.getTop() + innerMargins.getBottom()
                + half(getCellTopBorder()) + half(getCellBottomBorder());
        }
        return layoutHeight;
    }

    /// The lines that fit the height go to the first part, the others to the second.
    @Override
    PDFFlowTableCell[] split(double width, double height)
    {
        if (!multiline)
        {
            return splitWhole(width, height);
        }
        PDFFormattedContent[] parts = PDFFlowTextContent.splitLines(formattedText(width), wrapWidth(width),
            height - innerMargins.getTop() - half(getCellTopBorder()));
        PDFFlowTableStringCell first = (PDFFlowTableStringCell) copy();
        PDFFlowTableStringCell second = (PDFFlowTableStringCell) copy();
        // Each part's text is the string form of its formatted content. A missing part becomes an
        // empty string and is reported to splitParts as empty.
        first.content = parts[0] != null ? parts[0].toString() : "";
        second.content = parts[1] != null ? parts[1].toString() : "";
        return splitParts(first, parts[0] == null, second, parts[1] == null);
    }

    /// Draws the lines that fit inside the margins and borders.
    @Override
    void draw(PDFCanvas canvas, int level, double x, double y, double width, double height)
    {
        drawBackground(canvas, level, x, y, width, height);
        drawBorders(canvas, getCellTopBorder(), getCellRightBorder(), getCellBottomBorder(), getCellLeftBorder(), x, y, width, height);
        PDFFormattedContent text = formattedText(width);
        double textHeight = text.layoutLines(wrapWidth(width)).getTotalHeight();
        double left = x + innerMargins.getLeft() + half(getCellLeftBorder());
        double right = x + width - innerMargins.getRight() - half(getCellRightBorder());
        double top = y + innerMargins.getTop() + half(getCellTopBorder());
        double bottom = y + height - innerMargins.getBottom() - half(getCellBottomBorder());
        // Background and borders are already drawn at this point; only the text is skipped when
        // the inner box has no height or the text has no height.
        if (bottom - top <= 0 || textHeight <= 0)
        {
            return;
        }
        // multiline text is aligned line by line by its paragraph, a single line here
        double textLeft = multiline ? left : align(getActualHorizontalAlign(level), left, right, text.getWidth());
        // Attaching the cell's structure element makes the drawn text belong to that element.
        text.setStructureElement(structureElement);
        // Math.max keeps the text from starting above the inner top, whatever align returns for
        // text taller than the box.
        canvas.drawFormattedContent(text, textLeft, Math.max(top, align(getActualVerticalAlign(level), top, bottom, textHeight)),
            wrapWidth(width), bottom - top);
    }

    /// Width multiline text wraps at: the cell width inside the margins and borders; 0 (no
    /// wrapping) for a single line.
    private double wrapWidth(double width)
    {
        return multiline ? innerWidth(width) : 0;
    }

    private PDFFormattedContent formattedText(double width)
    {
        // A new block is built on every call, so changes to the text or font take effect without
        // any cached formatted object.
        PDFFormattedTextBlock block = new PDFFormattedTextBlock(content, font);
        block.setTextColor(color);
        PDFFormattedParagraph paragraph = new PDFFormattedParagraph();
        paragraph.getBlocks().add(block);
        // The paragraph is always aligned using level 0. CENTER maps to centred text, FAR to
        // right-aligned, and any other value to left-aligned.
        PDFGraphicAlign align = getActualHorizontalAlign(0);
        paragraph.setHorizontalAlign(align == PDFGraphicAlign.CENTER ? PDFStringHorizontalAlign.CENTER
            : align == PDFGraphicAlign.FAR ? PDFStringHorizontalAlign.RIGHT : PDFStringHorizontalAlign.LEFT);
        PDFFormattedContent text = new PDFFormattedContent();
        text.getParagraphs().add(paragraph);
        return text;
    }
}
