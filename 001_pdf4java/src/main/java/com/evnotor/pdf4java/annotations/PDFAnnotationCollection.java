package com.evnotor.pdf4java.annotations;

import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;

import java.util.ArrayList;

/// The annotations of a page, kept in step with the page's /Annots array.
public class PDFAnnotationCollection
{
    private final PDFPage page;
    private final ArrayList<PDFAnnotation> items = new ArrayList<>();

    public PDFAnnotationCollection(PDFPage page)
    {
        this.page = page;
    }

    public int size()
    {
        return items.size();
    }

    public PDFAnnotation get(int index)
    {
        return items.get(index);
    }

    public int indexOf(PDFAnnotation annotation)
    {
        return items.indexOf(annotation);
    }

    /// Adds an annotation to the page: it gets the page, /P and a place in /Annots (unless it is
    /// already there, as for annotations loaded from the page).
    public void add(PDFAnnotation annotation)
    {
        items.add(annotation);
        // setPage takes over the page rotation only while /P is absent, so it runs first.
        annotation.setPage(page);
        PDFCosDictionary cosPage = page.getContentStreamContainer();
        annotation.getCosAnnotation().put(PDFCosNames.P, cosPage);

        PDFCosArray annots = cosPage.getAsCosArray(PDFCosNames.Annots, null);
        if (annots == null)
        {
            annots = new PDFCosArray();
            cosPage.put(PDFCosNames.Annots, annots);
        }
        if (annots.indexOf(annotation.getCosAnnotation()) == -1)
            annots.add(annotation.getCosAnnotation());
    }

    /// Replaces the annotation at the index, e.g. a loaded widget by its field widget; /Annots is left as it is.
    public void set(int index, PDFAnnotation annotation)
    {
        items.set(index, annotation);
        annotation.setPage(page);
    }

    /// Removes an annotation from the page and from /Annots; it no longer has a page.
    public void remove(PDFAnnotation annotation)
    {
        if (!items.remove(annotation))
            return;

        PDFCosArray annots = page.getContentStreamContainer().getAsCosArray(PDFCosNames.Annots, null);
        if (annots != null)
            annots.remove(annotation.getCosAnnotation());
        annotation.setPage(null);
    }

    /// Moves an annotation by delta positions, in the list and in /Annots.
    public void moveAnnotation(PDFAnnotation annotation, int delta)
    {
        int index = items.indexOf(annotation);
        if (index == -1 || delta == 0)
            return;

        items.remove(index);
        items.add(Math.max(0, Math.min(items.size(), index + delta)), annotation);

        PDFCosArray annots = page.getContentStreamContainer().getAsCosArray(PDFCosNames.Annots, null);
        int cosIndex = annots != null ? annots.indexOf(annotation.getCosAnnotation()) : -1;
        if (cosIndex != -1)
        {
            annots.removeAt(cosIndex);
            annots.insert(Math.max(0, Math.min(annots.length(), cosIndex + delta)), annotation.getCosAnnotation());
        }
    }
}
