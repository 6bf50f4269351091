/*
 * Wraps formatted text and hands it out one page-sized piece at a time. resetLayout points
 * remaining at the whole text. Each layoutContent call moves the lines that fit into piece and
 * keeps the rest in remaining, and drawContent draws only the latest piece. Top margins count only
 * for the first piece, and bottom margins only once nothing remains. splitAt runs one layout pass
 * to build two separate contents. The static splitLines, which does the line cutting, is also used
 * by table string cells.
 */
package com.evnotor.pdf4java.flowdocument;

import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.graphics.PDFCanvas;
import com.evnotor.pdf4java.graphics.PDFDisplayRectangle;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedBlock;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedContent;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedParagraph;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedTextBlock;
import com.evnotor.pdf4java.graphics.formattedcontent.layout.FormattedLine;
import com.evnotor.pdf4java.graphics.formattedcontent.layout.FormattedLineCollection;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElement;

/// Formatted text laid out in the flow and split across pages by lines.
public class PDFFlowTextContent extends PDFFlowContent
{
    /**
     * This field is protected because the String constructor fills it after the this(...) call.
     */
    protected PDFFormattedContent content;
    /// The lines not laid out yet, and the piece laid out last (null until the first one is).
    private PDFFormattedContent remaining;
    private PDFFormattedContent piece;

    public PDFFlowTextContent(PDFFormattedContent content)
    {
        this.content = content;
    }

    /// One paragraph of the text in Helvetica 10.
    public PDFFlowTextContent(String text)
    {
        this(new PDFFormattedContent());
        PDFFormattedParagraph paragraph = new PDFFormattedParagraph();
        paragraph.getBlocks().add(new PDFFormattedTextBlock(text));
        content.getParagraphs().add(paragraph);
    }

    @Override
    void resetLayout()
    {
        // This must run before the first layoutContent; until it does, remaining is null.
        remaining = content;
        piece = null;
    }

    /// Top margins go with the first piece, bottom margins with the last.
    @Override
    int layoutContent(double pageLeft, double pageTop, double availWidth, double availHeight, PDFDisplayRectangle[] rectangles, double[] contentHeight)
    {
        // A null piece marks the first piece, the only one that carries the top margins.
        double outerTop = piece != null ? 0 : outerMargins.getTop();
        double innerTop = piece != null ? 0 : innerMargins.getTop();
        // Room for the bottom margins is always kept, even for a piece that turns out not to be
        // last. Example: availHeight 100, outer top 5, inner top 3 and bottoms totalling 6 give
        // splitLines a height of 86.
        double bottom = outerMargins.getBottom() + innerMargins.getBottom();
        double width = availWidth - outerMargins.getLeft() - outerMargins.getRight() - innerMargins.getLeft() - innerMargins.getRight();
        PDFFormattedContent[] parts = splitLines(remaining, width, availHeight - outerTop - innerTop - bottom);
        if (parts[0] == null)
        {
            // When not one line fits, piece and remaining are left unchanged, so a later call with
            // more height continues from the same place.
            return -1;
        }
        piece = parts[0];
        remaining = parts[1];
        double textHeight = piece.layoutLines(width).getTotalHeight();
        double outerBottom = remaining == null ? outerMargins.getBottom() : 0;
        double innerBottom = remaining == null ? innerMargins.getBottom() : 0;
        // The height is capped at availHeight.
        double height = Math.min(outerTop + innerTop + textHeight + innerBottom + outerBottom, availHeight);
        // Three rectangles are built: [2] is the whole area including the outer margins, [1] is
        // the box inside the outer margins where the background goes, and [0] is the text box
        // inside the inner margins.
        rectangles[2] = new PDFDisplayRectangle(pageLeft, pageTop, availWidth, height);
        rectangles[1] = new PDFDisplayRectangle(pageLeft + outerMargins.getLeft(), pageTop + outerTop,
            availWidth - outerMargins.getLeft() - outerMargins.getRight(), height - outerTop - outerBottom);
        rectangles[0] = new PDFDisplayRectangle(rectangles[1].getLeft() + innerMargins.getLeft(), rectangles[1].getTop() + innerTop, width, textHeight);
        contentHeight[0] = height;
        // The result is 1 when the last lines were placed and 0 when more lines remain.
        return remaining == null ? 1 : 0;
    }

    @Override
    void drawContent(PDFCanvas canvas, double pageLeft, double pageTop, double availWidth, double availHeight, PDFDisplayRectangle[] rectangles)
    {
        // Named destinations and the draw hooks receive a page only when the canvas belongs to a
        // PDFPage; otherwise they get null.
        PDFPage page = canvas.getContainer() instanceof PDFPage ? (PDFPage) canvas.getContainer() : null;
        addNamedDestination(page, rectangles[2].getTop());
        onBeforeContentDraw(page, rectangles);
        if (background != null)
        {
            if (structureElement != null)
            {
                // The background is marked as an artifact when the text is tagged, so it is kept
                // out of the logical structure.
                canvas.beginArtifactMarkedContent();
            }
            canvas.drawRectangle(background, rectangles[1].getLeft(), rectangles[1].getTop(), rectangles[1].getWidth(), rectangles[1].getHeight());
            if (structureElement != null)
            {
                canvas.endMarkedContent();
            }
        }
        // Only the current piece is drawn, not the whole content.
        canvas.drawFormattedContent(piece, rectangles[0].getLeft(), rectangles[0].getTop(), rectangles[0].getWidth(), 0);
        onAfterContentDraw(page, rectangles);
    }

    /// The first piece keeps the top margins and the destination, the second the bottom margins.
    @Override
    PDFFlowContent[] splitAt(double availWidth, double availHeight)
    {
        PDFDisplayRectangle[] rectangles = new PDFDisplayRectangle[3];
        // Resetting first makes splitAt start from the top of the text, whatever earlier layout
        // calls did.
        resetLayout();
        int result = layoutContent(0, 0, availWidth, availHeight, rectangles, new double[1]);
        // A result of 1 means everything fits, giving {this, null}; -1 means nothing fits, giving
        // {null, this}. Only 0 needs new parts.
        if (result != 0)
        {
            return result == 1 ? new PDFFlowContent[] { this, null } : new PDFFlowContent[] { null, this };
        }
        PDFFlowTextContent first = new PDFFlowTextContent(piece);
        PDFFlowTextContent second = new PDFFlowTextContent(remaining);
        for (PDFFlowTextContent part : new PDFFlowTextContent[] { first, second })
        {
            part.background = background;
            part.structureElement = structureElement;
            // Each part gets its own margin objects, so zeroing the margins at the cut does not
            // change this content or the other part.
            part.outerMargins = new PDFFlowContentMargins(outerMargins);
            part.innerMargins = new PDFFlowContentMargins(innerMargins);
        }
        // Only the first part keeps the destination name, so the destination stays with the start
        // of the text.
        first.destinationName = destinationName;
        first.outerMargins.setBottom(0);
        first.innerMargins.setBottom(0);
        second.outerMargins.setTop(0);
        second.innerMargins.setTop(0);
        // This content is left reset after splitting, as if no layout had run.
        resetLayout();
        return new PDFFlowContent[] { first, second };
    }

    @Override
    void appendStructure(PDFStructureElement parent)
    {
        if (structureElement == null)
        {
            // The "P" element is created on the first call and reused on later calls.
            structureElement = new PDFStructureElement("P");
        }
        parent.appendChild(structureElement);
        content.setStructureElement(structureElement);
    }

    /// Splits the content, laid out at the width, into the lines whose descent fits the height
    /// and the rest: {content, null} when everything fits, {null, content} when no line does.
    /// A paragraph cut in two keeps its format in both parts, without the spacing at the cut.
    static PDFFormattedContent[] splitLines(PDFFormattedContent content, double width, double height)
    {
        FormattedLineCollection lines = content.layoutLines(width);
        // count is the number of laid-out lines that fit the height.
        int count = content.getLinesToDraw(height);
        if (count == lines.size())
        {
            return new PDFFormattedContent[] { content, null };
        }
        if (count == 0)
        {
            return new PDFFormattedContent[] { null, content };
        }
        PDFFormattedContent first = new PDFFormattedContent();
        PDFFormattedContent second = new PDFFormattedContent();
        first.setStructureElement(content.getStructureElement());
        second.setStructureElement(content.getStructureElement());
        // This is the paragraph that owns the last fitting line. The cut falls inside that
        // paragraph unless the line ends it.
        PDFFormattedParagraph cut = lines.get(count - 1).getParagraphFormat();
        boolean cutInside = !lines.get(count - 1).isParagraphEnd();
        int cutIndex = content.getParagraphs().indexOf(cut);
        for (int i = 0; i < content.getParagraphs().size(); i++)
        {
            // Paragraphs before the cut go to the first part, and so does the cut paragraph when
            // it ends at the cut; later paragraphs go to the second. A paragraph cut inside goes
            // to neither here and is rebuilt below. Example: with three paragraphs cut inside the
            // middle one, first becomes {p0, head} and second becomes {tail, p2}.
            if (i < cutIndex || (i == cutIndex && !cutInside))
            {
                first.getParagraphs().add(content.getParagraphs().get(i));
            }
            else if (i > cutIndex)
            {
                second.getParagraphs().add(content.getParagraphs().get(i));
            }
        }
        if (cutInside)
        {
            PDFFormattedParagraph head = copyFormat(cut);
            PDFFormattedParagraph tail = copyFormat(cut);
            // Both halves copy the same format, but the spacing at the cut is dropped, so no gap
            // appears at the page break.
            head.setSpacingAfter(0);
            tail.setSpacingBefore(0);
            for (int i = 0; i < lines.size(); i++)
            {
                FormattedLine line = lines.get(i);
                // The lines of the cut paragraph are found by comparing paragraph identity.
                if (line.getParagraphFormat() != cut)
                {
                    continue;
                }
                // the laid-out blocks are new objects; the space or break the layout took off
                // the end of the line goes back, so the words stay apart
                PDFFormattedBlock last = line.getBlocks().isEmpty() ? null : line.getBlocks().get(line.getBlocks().size() - 1);
                if (last != null && !line.isParagraphEnd())
                {
                    PDFFormattedTextBlock text = (PDFFormattedTextBlock) last;
                    text.setText(text.getText() + (line.endsWithLineBreak() ? "\n" : " "));
                }
                (i < count ? head : tail).getBlocks().addAll(line.getBlocks());
            }
            first.getParagraphs().add(head);
            // The tail is inserted at index 0 so it comes before the paragraphs that follow it.
            second.getParagraphs().add(0, tail);
        }
        return new PDFFormattedContent[] { first, second };
    }

    private static PDFFormattedParagraph copyFormat(PDFFormattedParagraph paragraph)
    {
        // Only the format is copied; the new paragraph starts with no blocks.
        PDFFormattedParagraph copy = new PDFFormattedParagraph();
        copy.setLeftIndentation(paragraph.getLeftIndentation());
        copy.setSpacingBefore(paragraph.getSpacingBefore());
        copy.setSpacingAfter(paragraph.getSpacingAfter());
        copy.setBackgroundColor(paragraph.getBackgroundColor());
        copy.setBackgroundBaselineOffset(paragraph.getBackgroundBaselineOffset());
        copy.setLineSpacingMode(paragraph.getLineSpacingMode());
        copy.setLineSpacing(paragraph.getLineSpacing());
        copy.setHorizontalAlign(paragraph.getHorizontalAlign());
        copy.setStructureElement(paragraph.getStructureElement());
        return copy;
    }
}
