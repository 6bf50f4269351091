package com.evnotor.pdf4java.core.cos;

import com.evnotor.pdf4java.core.cos.internal.InternalCosName;
import com.evnotor.pdf4java.core.internal.CosOutputWriter;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/// The document catalog (the /Root object), with walks over the object graph it reaches.
///
public class PDFCosDocumentCatalog extends PDFCosDictionaryContainer
{
    public PDFCosDocumentCatalog()
    {
    }

    /// Creates a catalog holding the entries of dictionary (values are shared).
    ///
    public PDFCosDocumentCatalog(PDFCosDictionary dictionary)
    {
        super(dictionary);
    }

    /// Gets every standalone object reachable from the catalog, the catalog included, each once per
    /// write session of writer: objects already processed in this session are left out.
    ///
    public LinkedList<IPDFCosObjectContainer> transformPDFObjectGraphIntoList(CosOutputWriter writer)
    {
        LinkedList<IPDFCosObjectContainer> result = new LinkedList<>();
        walk(this, false, container ->
        {
            if (!container.processObject(writer))
            {
                return false;
            }
            result.add(container);
            return true;
        });
        return result;
    }

    /// Gets every standalone object reachable from the catalog, the catalog included.
    ///
    public HashMap<IPDFCosObjectContainer, Object> transformPDFObjectGraphIntoList()
    {
        return transformPDFObjectGraphIntoList((PDFCosDictionary) this);
    }

    /// Gets every standalone object reachable from root, root included when it is one.
    ///
    public static HashMap<IPDFCosObjectContainer, Object> transformPDFObjectGraphIntoList(PDFCosDictionary root)
    {
        LinkedHashMap<IPDFCosObjectContainer, Object> result = new LinkedHashMap<>();
        walk(root, false, container ->
        {
            result.put(container, container);
            return true;
        });
        return result;
    }

    /// Gets the standalone objects of one page or XObject: root and what it reaches, without
    /// following /Parent and without entering other pages or page tree nodes.
    ///
    @SuppressWarnings("rawtypes")
    public HashMap transformPageObjectGraphIntoList(PDFCosDictionary root)
    {
        LinkedHashMap<IPDFCosObjectContainer, Object> result = new LinkedHashMap<>();
        walk(root, true, container ->
        {
            result.put(container, container);
            return true;
        });
        return result;
    }

    /// Visitor of the walk; returns whether the walk enters the object.
    ///
    private interface ContainerVisitor
    {
        boolean visit(IPDFCosObjectContainer container);
    }

    private static void walk(PDFCosObject root, boolean pageOnly, ContainerVisitor visitor)
    {
        Set<PDFCosObject> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayDeque<PDFCosObject> stack = new ArrayDeque<>();
        seen.add(root);
        if (!(root instanceof IPDFCosObjectContainer) || visitor.visit((IPDFCosObjectContainer) root))
        {
            stack.push(root);
        }
        while (!stack.isEmpty())
        {
            PDFCosObject current = stack.pop();
            if (current instanceof PDFCosDictionary)
            {
                for (Map.Entry<PDFCosName, PDFCosObject> entry : ((PDFCosDictionary) current).getItems().entrySet())
                {
                    if (entry.getKey() instanceof InternalCosName || (pageOnly && entry.getKey().equals(PDFCosNames.Parent)))
                    {
                        continue;
                    }
                    visitChild(entry.getValue(), root, pageOnly, seen, stack, visitor);
                }
            }
            else if (current instanceof PDFCosArray)
            {
                for (PDFCosObject item : ((PDFCosArray) current).getItems())
                {
                    visitChild(item, root, pageOnly, seen, stack, visitor);
                }
            }
        }
    }

    private static void visitChild(PDFCosObject child, PDFCosObject root, boolean pageOnly, Set<PDFCosObject> seen,
            ArrayDeque<PDFCosObject> stack, ContainerVisitor visitor)
    {
        if (!(child instanceof PDFCosDictionary || child instanceof PDFCosArray) || !seen.add(child))
        {
            return;
        }
        if (pageOnly && child instanceof PDFCosDictionary)
        {
            String type = ((PDFCosDictionary) child).getAsString(PDFCosNames.Type, "");
            if (type.equals("/Page") || type.equals("/Pages"))
            {
                return;
            }
        }
        if (!(child instanceof IPDFCosObjectContainer) || visitor.visit((IPDFCosObjectContainer) child))
        {
            stack.push(child);
        }
    }
}
