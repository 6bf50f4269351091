package com.evnotor.pdf4java.flowdocument;

import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFontFace;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedContent;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedParagraph;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedTextBlock;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElement;

import java.util.HashMap;

/// Settings for the document outline and the contents page a flow document builds from its headings.
public class PDFFlowDocumentToCSettings
{
    private boolean generateDocumentOutline;
    private boolean generateContentsPage;
    private int maxHeadingLevelForDocumentOutline;
    private int maxHeadingLevelForContentsPage;
    private int contentsPagePosition;
    private PDFFlowContent contentsTitle;
    private PDFFont contentsTextFont;
    private PDFBrush contentsTextColor;
    private String contentsEntryFiller;
    private double contentsHeadingIndent;
    private double contentsEntrySpacingBefore;
    private double contentsEntrySpacingAfter;
    private HashMap<PDFPage, String> contentsPageNumbers;
    private PDFStructureElement parentStructureElementForTableOfContents;

    /// Default settings: an outline and a contents page at the front, all heading levels, the title
    /// "Contents" in bold Helvetica 16, entries in black Helvetica 11 with dots up to the page number,
    /// indented 18 points per level and 4 points apart.
    public PDFFlowDocumentToCSettings()
    {
        generateDocumentOutline = true;
        generateContentsPage = true;
        PDFFormattedParagraph title = new PDFFormattedParagraph();
        title.getBlocks().add(new PDFFormattedTextBlock("Contents", new PDFStandardFont(PDFStandardFontFace.HELVETICA_BOLD, 16)));
        title.setSpacingAfter(12);
        PDFFormattedContent titleContent = new PDFFormattedContent();
        titleContent.getParagraphs().add(title);
        contentsTitle = new PDFFlowTextContent(titleContent);
        contentsTextFont = new PDFStandardFont(PDFStandardFontFace.HELVETICA, 11);
        contentsTextColor = new PDFBrush(PDFRgbColor.BLACK);
        contentsEntryFiller = ".";
        contentsHeadingIndent = 18;
        contentsEntrySpacingAfter = 4;
    }

    public boolean getGenerateDocumentOutline()
    {
        return generateDocumentOutline;
    }

    public void setGenerateDocumentOutline(boolean generateDocumentOutline)
    {
        this.generateDocumentOutline = generateDocumentOutline;
    }

    public boolean getGenerateContentsPage()
    {
        return generateContentsPage;
    }

    public void setGenerateContentsPage(boolean generateContentsPage)
    {
        this.generateContentsPage = generateContentsPage;
    }

    /// Deepest heading level put in the outline; 0 means all levels.
    public int getMaxHeadingLevelForDocumentOutline()
    {
        return maxHeadingLevelForDocumentOutline;
    }

    public void setMaxHeadingLevelForDocumentOutline(int maxHeadingLevelForDocumentOutline)
    {
        this.maxHeadingLevelForDocumentOutline = maxHeadingLevelForDocumentOutline;
    }

    /// Deepest heading level listed on the contents page; 0 means all levels.
    public int getMaxHeadingLevelForContentsPage()
    {
        return maxHeadingLevelForContentsPage;
    }

    public void setMaxHeadingLevelForContentsPage(int maxHeadingLevelForContentsPage)
    {
        this.maxHeadingLevelForContentsPage = maxHeadingLevelForContentsPage;
    }

    /// Page index at which the contents pages are inserted; negative means at the end.
    public int getContentsPagePosition()
    {
        return contentsPagePosition;
    }

    public void setContentsPagePosition(int contentsPagePosition)
    {
        this.contentsPagePosition = contentsPagePosition;
    }

    /// Content drawn above the entries of the contents page, or null.
    public PDFFlowContent getContentsTitle()
    {
        return contentsTitle;
    }

    public void setContentsTitle(PDFFlowContent contentsTitle)
    {
        this.contentsTitle = contentsTitle;
    }

    public PDFFont getContentsTextFont()
    {
        return contentsTextFont;
    }

    public void setContentsTextFont(PDFFont contentsTextFont)
    {
        this.contentsTextFont = contentsTextFont;
    }

    public PDFBrush getContentsTextColor()
    {
        return contentsTextColor;
    }

    public void setContentsTextColor(PDFBrush contentsTextColor)
    {
        this.contentsTextColor = contentsTextColor;
    }

    /// Text repeated between an entry's title and its page number.
    public String getContentsEntryFiller()
    {
        return contentsEntryFiller;
    }

    public void setContentsEntryFiller(String contentsEntryFiller)
    {
        this.contentsEntryFiller = contentsEntryFiller;
    }

    /// Indentation added per heading level below the first.
    public double getContentsHeadingIndent()
    {
        return contentsHeadingIndent;
    }

    public void setContentsHeadingIndent(double contentsHeadingIndent)
    {
        this.contentsHeadingIndent = contentsHeadingIndent;
    }

    public double getContentsEntrySpacingBefore()
    {
        return contentsEntrySpacingBefore;
    }

    public void setContentsEntrySpacingBefore(double contentsEntrySpacingBefore)
    {
        this.contentsEntrySpacingBefore = contentsEntrySpacingBefore;
    }

    public double getContentsEntrySpacingAfter()
    {
        return contentsEntrySpacingAfter;
    }

    public void setContentsEntrySpacingAfter(double contentsEntrySpacingAfter)
    {
        this.contentsEntrySpacingAfter = contentsEntrySpacingAfter;
    }

    /// Page number texts shown instead of the computed numbers for some pages, or null.
    public HashMap<PDFPage, String> getContentsPageNumbers()
    {
        return contentsPageNumbers;
    }

    public void setContentsPageNumbers(HashMap<PDFPage, String> contentsPageNumbers)
    {
        this.contentsPageNumbers = contentsPageNumbers;
    }

    /// Structure element the contents page is tagged under; null means the document's content parent.
    public PDFStructureElement getParentStructureElementForTableOfContents()
    {
        return parentStructureElementForTableOfContents;
    }

    public void setParentStructureElementForTableOfContents(PDFStructureElement parentStructureElementForTableOfContents)
    {
        this.parentStructureElementForTableOfContents = parentStructureElementForTableOfContents;
    }
}
