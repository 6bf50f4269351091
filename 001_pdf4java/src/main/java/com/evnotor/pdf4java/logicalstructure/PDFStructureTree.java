package com.evnotor.pdf4java.logicalstructure;

import com.evnotor.pdf4java.annotations.PDFAnnotation;

import java.util.HashMap;

/// The logical structure of a document (/StructTreeRoot).
public class PDFStructureTree
{
    private PDFStructureElementChild structureElements;
    /// Annotations that are structure content, with the element they belong to (for the parent tree).
    private final HashMap<PDFAnnotation, PDFStructureElement> objectReferences = new HashMap<>();

    public PDFStructureTree()
    {
    }

    /// The root element (the tree's /K).
    public PDFStructureElementChild getStructureElements()
    {
        return structureElements;
    }

    public void setStructureElements(PDFStructureElementChild value)
    {
        structureElements = value;
    }

    /// Records that `annotation` is content of `structureElement`.
    public void mapObjectReference(PDFAnnotation annotation, PDFStructureElement structureElement)
    {
        objectReferences.put(annotation, structureElement);
    }
}
