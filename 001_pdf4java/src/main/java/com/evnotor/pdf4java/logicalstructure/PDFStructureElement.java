package com.evnotor.pdf4java.logicalstructure;

import com.evnotor.pdf4java.PDFPage;

import java.util.ArrayList;

/// An element of the document's logical structure (a tag such as "P", "Table", "Figure").
public class PDFStructureElement extends PDFStructureElementChild
{
    private String type;
    private String id;
    private String actualText;
    private String alternateDescription;
    private PDFStructureElementAttributeCollection attributes;
    private PDFPage page;
    private ArrayList<PDFStructureElementChild> children;
    private boolean generateMarkedContentSequence = true;

    public PDFStructureElement(String type)
    {
        this.type = type;
    }

    /// The structure type, without a leading '/'.
    public String getType()
    {
        return type;
    }

    public void setType(String value)
    {
        type = value;
    }

    public String getID()
    {
        return id;
    }

    public void setID(String value)
    {
        id = value;
    }

    public String getActualText()
    {
        return actualText;
    }

    public void setActualText(String value)
    {
        actualText = value;
    }

    public String getAlternateDescription()
    {
        return alternateDescription;
    }

    public void setAlternateDescription(String value)
    {
        alternateDescription = value;
    }

    /// The attribute objects; null when there are none.
    public PDFStructureElementAttributeCollection getAttributes()
    {
        return attributes;
    }

    public void setAttributes(PDFStructureElementAttributeCollection value)
    {
        attributes = value;
    }

    /// The page the element's content is on.
    public PDFPage getPage()
    {
        return page;
    }

    public void setPage(PDFPage value)
    {
        page = value;
    }

    /// The children in order; null when the element has none.
    public ArrayList<PDFStructureElementChild> getChildren()
    {
        return children;
    }

    /// Makes `child` the only child.
    public void setChildren(PDFStructureElementChild child)
    {
        children = new ArrayList<>();
        children.add(child);
    }

    public void appendChild(PDFStructureElementChild child)
    {
        if (children == null)
            children = new ArrayList<>();
        children.add(child);
    }

    /// Whether drawing the element's content wraps it in a marked-content sequence.
    public boolean getGenerateMarkedContentSequence()
    {
        return generateMarkedContentSequence;
    }

    public void setGenerateMarkedContentSequence(boolean value)
    {
        generateMarkedContentSequence = value;
    }
}
