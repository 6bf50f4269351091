/*
 * Holds the root of a document's logical structure and, on writeTo, writes it into the catalog's
 * /StructTreeRoot. writeElement walks the element tree depth first and builds one /StructElem
 * dictionary per element. During that walk it fills two maps shared by the whole recursion: which
 * element owns each MCID on each page, and which element owns each referenced object. writeTo then
 * turns those maps into the /ParentTree number tree. reference builds the /MCR and /OBJR
 * dictionaries for children that point elsewhere.
 */
package com.evnotor.pdf4java.logicalstructure;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.annotations.PDFAnnotation;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNull;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosString;

import java.util.LinkedHashMap;
import java.util.TreeMap;

/// The logical structure of a document (/StructTreeRoot).
public class PDFStructureTree
{
    /**
     * The root set by the caller; writeTo writes nothing when it is null or not a
     * PDFStructureElement, so setting a marked-content or object child here has no effect.
     */
    private PDFStructureElementChild structureElements;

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

    /// Called when `annotation` becomes content of `structureElement`. Nothing is kept here: the
    /// element holds the annotation as a PDFObjectReference child, and writeTo builds the parent
    /// tree from the children.
    public void mapObjectReference(PDFAnnotation annotation, PDFStructureElement structureElement)
    {
    }

    private static final PDFCosName PG = new PDFCosName("/Pg");
    private static final PDFCosName STRUCT_PARENTS = new PDFCosName("/StructParents");

    /// Writes the tree into the catalog as /StructTreeRoot, with the parent tree that maps each
    /// page's marked-content identifiers (/StructParents) and each referenced object
    /// (/StructParent) to its element, and marks the document as tagged (/MarkInfo).
    public void writeTo(PDFFixedDocument document)
    {
        if (!(structureElements instanceof PDFStructureElement))
            return;
        PDFCosDictionary root = new PDFCosDictionaryContainer();
        root.put(PDFCosNames.Type, PDFCosNames.StructTreeRoot);
        // Pages are kept in the order the depth-first walk first meets them, and each TreeMap
        // keeps that page's MCIDs sorted, which the padding loop below relies on; objects maps
        // each referenced object to the element that owns it.
        LinkedHashMap<PDFPage, TreeMap<Integer, PDFCosDictionary>> pages = new LinkedHashMap<>();
        LinkedHashMap<PDFCosDictionary, PDFCosDictionary> objects = new LinkedHashMap<>();
        // The top element's /P is the root dictionary itself; both maps are filled only by this
        // call, so the parent tree can be built only after it.
        root.put(PDFCosNames.K, writeElement((PDFStructureElement)structureElements, root, pages, objects));
        PDFCosArray nums = new PDFCosArray();
        // The next free parent-tree key; it runs on from the pages into the objects and ends as
        // /ParentTreeNextKey.
        int key = 0;
        for (PDFPage page : pages.keySet())
        {
            PDFCosArray elements = new PDFCosArray();
            for (int mcid : pages.get(page).keySet())
            {
                // Pads with nulls so each element sits at the index equal to its MCID: MCIDs 0 and
                // 3 give [e0 null null e3]. This works only because the TreeMap yields each key
                // once, in ascending order.
                while (elements.length() < mcid)
                    elements.add(new PDFCosNull());
                elements.add(pages.get(page).get(mcid));
            }
            // The page's /StructParents and its nums key must be the same number, so key is
            // incremented only after both uses.
            page.getCosPage().put(STRUCT_PARENTS, new PDFCosNumber(key));
            nums.add(new PDFCosNumber(key++));
            nums.add(elements);
        }
        for (PDFCosDictionary object : objects.keySet())
        {
            object.put(new PDFCosName("/StructParent"), new PDFCosNumber(key));
            nums.add(new PDFCosNumber(key++));
            nums.add(objects.get(object));
        }
        PDFCosDictionary parentTree = new PDFCosDictionary();
        parentTree.put(PDFCosNames.Nums, nums);
        root.put(new PDFCosName("/ParentTree"), parentTree);
        root.put(new PDFCosName("/ParentTreeNextKey"), new PDFCosNumber(key));
        document.getCosDocument().put(PDFCosNames.StructTreeRoot, root);
        // An existing /MarkInfo is left as it is, even when its /Marked is false; only a document
        // without one gets a new one with /Marked true.
        if (document.getMarkInformation() == null)
        {
            PDFMarkInformation markInformation = new PDFMarkInformation();
            markInformation.setTaggedPDF(true);
            document.setMarkInformation(markInformation);
        }
    }

    /**
     * Builds the /StructElem dictionary for element, links it to parent through /P, and records
     * the element as the owner of its MCIDs in pages and of its referenced objects in objects;
     * child elements recurse with this dictionary as their parent.
     */
    private static PDFCosDictionary writeElement(PDFStructureElement element, PDFCosDictionary parent,
        LinkedHashMap<PDFPage, TreeMap<Integer, PDFCosDictionary>> pages, LinkedHashMap<PDFCosDictionary, PDFCosDictionary> objects)
    {
        PDFCosDictionary cosElement = new PDFCosDictionaryContainer();
        cosElement.put(PDFCosNames.Type, new PDFCosName("/StructElem"));
        // The type is stored without a leading '/', so one is added here to form the name.
        cosElement.put(PDFCosNames.S, new PDFCosName("/" + element.getType()));
        cosElement.put(PDFCosNames.P, parent);
        if (element.getPage() != null)
            cosElement.put(PG, element.getPage().getCosPage());
        if (element.getID() != null)
            cosElement.put(PDFCosNames.ID, new PDFCosString(element.getID()));
        if (element.getAlternateDescription() != null)
            cosElement.put(new PDFCosName("/Alt"), new PDFCosString(element.getAlternateDescription()));
        if (element.getActualText() != null)
            cosElement.put(PDFCosNames.ActualText, new PDFCosString(element.getActualText()));
        if (element.getAttributes() != null)
        {
            PDFCosArray attributes = new PDFCosArray();
            for (PDFStructureElementAttribute attribute : element.getAttributes())
                attributes.add(attribute.getCosAttribute());
            cosElement.put(PDFCosNames.A, attributes);
        }
        PDFCosArray kids = new PDFCosArray();
        if (element.getChildren() != null)
            for (PDFStructureElementChild child : element.getChildren())
            {
                PDFCosObject kid = null;
                // A bare MCID belongs to the element's own page; an MCR replaces that page with
                // the reference's page.
                PDFPage page = element.getPage();
                int mcid = -1;
                if (child instanceof PDFStructureElement)
                    kid = writeElement((PDFStructureElement)child, cosElement, pages, objects);
                else if (child instanceof PDFMarkedContentSequenceIdentifier)
                {
                    mcid = ((PDFMarkedContentSequenceIdentifier)child).getIdentifier();
                    kid = new PDFCosNumber(mcid);
                }
                else if (child instanceof PDFMarkedContentReference)
                {
                    PDFMarkedContentReference reference = (PDFMarkedContentReference)child;
                    page = reference.getPage();
                    mcid = reference.getIdentifier();
                    kid = reference(reference.getPage(), new PDFCosName("/MCR"), PDFCosNames.MCID, new PDFCosNumber(mcid));
                }
                else if (child instanceof PDFObjectReference)
                {
                    PDFObjectReference reference = (PDFObjectReference)child;
                    kid = reference(reference.getPage(), new PDFCosName("/OBJR"), new PDFCosName("/Obj"), reference.getStream());
                    // If a later element references the same object, it replaces the earlier
                    // owner, but the object keeps its first position in the map and so its key.
                    objects.put(reference.getStream(), cosElement);
                }
                // A negative MCID or a missing page still writes the kid but leaves it out of the
                // parent tree; a second element that claims the same MCID on a page replaces the
                // first.
                if (mcid >= 0 && page != null)
                    pages.computeIfAbsent(page, p -> new TreeMap<>()).put(mcid, cosElement);
                // kid stays null only for a child of some other subclass, and that child is
                // skipped.
                if (kid != null)
                    kids.add(kid);
            }
        cosElement.put(PDFCosNames.K, kids);
        return cosElement;
    }

    /**
     * Builds an /MCR or /OBJR dictionary: type names the kind, and key and value hold the MCID or
     * the object; /Pg is added only when a page is given.
     */
    private static PDFCosDictionary reference(PDFPage page, PDFCosName type, PDFCosName key, PDFCosObject value)
    {
        PDFCosDictionary reference = new PDFCosDictionary();
        reference.put(PDFCosNames.Type, type);
        if (page != null)
            reference.put(PG, page.getCosPage());
        reference.put(key, value);
        return reference;
    }
}
