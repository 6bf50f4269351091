/*
 * Collapses logically equal ExtGState entries into one shared object, so each resource name ends
 * up pointing at the first equivalent entry seen. Both public entry points create a fresh pool of
 * shared objects and a set of visited forms. They then pass each page's Resources dictionary to a
 * recursive worker, which also descends into form XObjects. The pool and set live for one call
 * only, so matches are found only within a single run.
 */
package com.evnotor.pdf4java.utilities.resources;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.internal.CosFileReader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * De-duplicates identical ExtGState resources in a PDF document, including those of nested forms.
 */
public class ResourceDeduplicator {

    /**
     * De-duplicates identical objects in all document pages.
     *
     * @param cosFileReader open PDF file
     */
    public static void deduplicateDocumentResources(CosFileReader cosFileReader) {
        // Keys only keep pool entries distinct; lookups scan the values with logical matching,
        // never by key.
        HashMap<String, PDFCosObject> shared = new HashMap<>();
        HashSet<PDFCosDictionaryContainer> processedForms = new HashSet<>();

        PDFCosDictionary catalog = cosFileReader.getCatalog();
        PDFCosDictionary rootPages = catalog.getAsCosDictionary(PDFCosNames.Pages, null);

        // Clearing first makes the page list reflect only the current Pages tree instead of
        // appending to an earlier walk.
        cosFileReader.getPageList().clear();
        cosFileReader.walkPageTree(rootPages);

        // Process each page and its resources
        for(int pageIndex=0; pageIndex<cosFileReader.getPageList().size(); pageIndex++) {
            PDFCosDictionary page = (PDFCosDictionary) cosFileReader.getPageList().get(pageIndex);
            PDFCosDictionary resources = page.getAsCosDictionary(PDFCosNames.Resources, null);
            if(resources != null) {
                deduplicateResources(resources, shared, processedForms);
            }
        }
    }

    /**
     * De-duplicates identical objects in all pages of the given document.
     */
    public static void deduplicatePageResources(PDFFixedDocument document) {
        HashMap<String, PDFCosObject> shared = new HashMap<>();
        HashSet<PDFCosDictionaryContainer> processedForms = new HashSet<>();

        for(int pageIndex = 0; pageIndex<document.getPages().size(); pageIndex++) {
            // Takes pages from the document model rather than walking the page tree as the
            // reader-based variant does.
            PDFCosDictionary resources = document.getPages().get(pageIndex).getCosPage().getAsCosDictionary(PDFCosNames.Resources, null);
            if(resources != null) {
                deduplicateResources(resources, shared, processedForms);
            }
        }
    }

    private static void deduplicateResources(PDFCosDictionary resources, HashMap<String, PDFCosObject> shared, HashSet<PDFCosDictionaryContainer> processedForms) {
        // Process ExtGState resources
        PDFCosDictionary extGState = resources.getAsCosDictionary(PDFCosNames.ExtGState, null);
        if(extGState != null) {
            for (PDFCosName paletteName : extGState.getItems().keySet()) {
                PDFCosObject obj = extGState.get(paletteName);
                boolean isInShared = false;

                // Check for logical matches in shared resources
                for(Map.Entry<String, PDFCosObject> entry : shared.entrySet()) {
                    if(matchesObject(entry.getValue(), obj)) {
                        isInShared = true;
                        // The value is replaced under the same name, so content streams that use
                        // that name keep working.
                        extGState.put(paletteName, entry.getValue());
                        break;
                    }
                }

                if(!isInShared) {
                    // With two objects already pooled, the next unmatched one is stored as "Gs2".
                    // Entries are never removed, so the size only grows and each key stays unique.
                    String key = "Gs" + shared.size();
                    shared.put(key, obj);
                }
            }
        }

        // Process XObject resources
        PDFCosDictionary xobject = resources.getAsCosDictionary(PDFCosNames.XObject, null);
        if (xobject != null) {
            for(Map.Entry<PDFCosName, PDFCosObject> entry:xobject.getItems().entrySet()){
                // Try to get this object as a Dictionary, its either a Dictionary, or Stream
                PDFCosDictionaryContainer objectDictionary = entry.getValue() instanceof PDFCosDictionaryContainer ? (PDFCosDictionaryContainer) entry.getValue() : null;
                if (objectDictionary != null) {
                    // If its a Form, process its resources
                    if (objectDictionary.getAsString(PDFCosNames.Subtype, "").equals("/Form") && processedForms.add(objectDictionary)) {
                        PDFCosDictionary formResources = objectDictionary.getAsCosDictionary(PDFCosNames.Resources, null);
                        if(formResources != null) {
                            // The same pool is passed down, so a form's ExtGState can be merged
                            // with a page's.
                            deduplicateResources(formResources, shared, processedForms);
                        }
                    }
                }
            }
        }
    }

    /**
     * Check if two PDFCosObjects are logically equivalent
     */
    private static boolean matchesObject(PDFCosObject obj, PDFCosObject currentObject) {
        // The pooled object is the receiver of the comparison, and the new candidate is the
        // argument.
        return obj.isLogicalMatch(currentObject);
    }
}
