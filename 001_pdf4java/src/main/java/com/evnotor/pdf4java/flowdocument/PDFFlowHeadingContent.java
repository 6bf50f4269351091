package com.evnotor.pdf4java.flowdocument;

import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFontFace;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedContent;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedParagraph;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedTextBlock;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElement;

/// Heading of a given level (1 = top); the flow document builds the outline, the contents page
/// and the automatic numbers from its headings.
public class PDFFlowHeadingContent extends PDFFlowTextContent
{
    private int level;
    private boolean autoNumber;
    private int[] numbers;
    private PDFFlowHeadingContent parentHeading;
    private PDFPage headingPage;
    private String internalDestinationName;

    /// Heading of the text in bold Helvetica, 18 points at level 1 and 2 points less per level down to 10.
    public PDFFlowHeadingContent(String text, int level)
    {
        this(new PDFFormattedContent(), level);
        double size = Math.max(10, 20 - 2 * level);
        PDFFormattedParagraph paragraph = new PDFFormattedParagraph();
        paragraph.getBlocks().add(new PDFFormattedTextBlock(text, new PDFStandardFont(PDFStandardFontFace.HELVETICA_BOLD, size)));
        paragraph.setSpacingBefore(size / 2);
        paragraph.setSpacingAfter(size / 2);
        content.getParagraphs().add(paragraph);
    }

    /// Heading of the content; its first paragraph must begin with a text block when numbered.
    public PDFFlowHeadingContent(PDFFormattedContent content, int level)
    {
        super(content);
        this.level = level;
        this.structureElement = new PDFStructureElement("H" + Math.min(Math.max(level, 1), 6));
    }

    /// Copy that shares the heading text, used by the flow document for layout.
    public PDFFlowHeadingContent(PDFFlowHeadingContent heading)
    {
        super(heading.content);
        this.background = heading.background;
        this.outerMargins = new PDFFlowContentMargins(heading.outerMargins);
        this.innerMargins = new PDFFlowContentMargins(heading.innerMargins);
        this.destinationName = heading.destinationName;
        this.structureElement = heading.structureElement;
        this.level = heading.level;
        this.autoNumber = heading.autoNumber;
        this.numbers = heading.numbers;
        this.parentHeading = heading.parentHeading;
        this.headingPage = heading.headingPage;
        this.internalDestinationName = heading.internalDestinationName;
    }

    public int getLevel()
    {
        return level;
    }

    /// Whether the flow document puts a number such as 2.3.1 in front of the heading.
    public boolean getAutoNumber()
    {
        return autoNumber;
    }

    public void setAutoNumber(boolean autoNumber)
    {
        this.autoNumber = autoNumber;
    }

    public PDFFormattedContent getHeadingContent()
    {
        return content;
    }

    int[] getNumbers()
    {
        return numbers;
    }

    void setNumbers(int[] numbers)
    {
        this.numbers = numbers;
    }

    /// The numbers joined by dots, e.g. "2.3.1".
    String getNumberText()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < numbers.length; i++)
        {
            if (i > 0)
            {
                sb.append('.');
            }
            sb.append(numbers[i]);
        }
        return sb.toString();
    }

    PDFFlowHeadingContent getParentHeading()
    {
        return parentHeading;
    }

    void setParentHeading(PDFFlowHeadingContent parentHeading)
    {
        this.parentHeading = parentHeading;
    }

    /// Page on which the heading starts.
    PDFPage getHeadingPage()
    {
        return headingPage;
    }

    void setHeadingPage(PDFPage headingPage)
    {
        this.headingPage = headingPage;
    }

    /// Name of the named destination the outline and contents entries point to.
    String getInternalDestinationName()
    {
        return internalDestinationName;
    }

    void setInternalDestinationName(String internalDestinationName)
    {
        this.internalDestinationName = internalDestinationName;
    }

    /// The heading text.
    @Override
    public String toString()
    {
        return content.toString();
    }
}
