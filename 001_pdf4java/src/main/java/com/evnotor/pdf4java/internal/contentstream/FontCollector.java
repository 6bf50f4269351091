/*
 * Gathers font dictionaries reachable from resource dictionaries, keeping or dropping each one
 * according to whether it has an embedded font program. collectDocumentFonts feeds every page into
 * one shared set through collectPageFonts, which passes the page's Resources to
 * collectResourceFonts. The public collectResourceFonts starts an identity-based visited set, and
 * the private overload recurses through XObject Resources using it. hasEmbeddedFontFile decides
 * embedding from a FontDescriptor found either on the font or on its first descendant font.
 */
package com.evnotor.pdf4java.internal.contentstream;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Collects font dictionaries from page resources.
 */
public class FontCollector {

    /**
     * Collects all fonts in a document.
     * @param includeEmbedded If <code>true</code> then embedded font dictionaries will be included in the resulting
     *                        collection.
     * @param includeNonEmbedded If <code>true</code> then non-embedded font dictionaries will be included in the
     *                           resulting collection.
     * @return A set of unique font dictionaries.
     */
    public static HashSet<PDFCosDictionary> collectDocumentFonts(PDFFixedDocument document, boolean includeEmbedded,
                                                                 boolean includeNonEmbedded) {
        // A HashSet, so a font dictionary reached from several pages is held once, as judged by
        // the dictionary's equals and hashCode.
        HashSet<PDFCosDictionary> fonts = new HashSet<PDFCosDictionary>();
        for (int i = 0; i < document.getPages().size(); i++) {
            // Every page adds into the same set; with both flags false the result stays empty.
            collectPageFonts(document.getPage(i), includeEmbedded, includeNonEmbedded, fonts);
        }
        return fonts;
    }

    /**
     * Collects all fonts on a page.
     * @param includeEmbedded If <code>true</code> then embedded font dictionaries will be included in the resulting
     *                        collection.
     * @param includeNonEmbedded If <code>true</code> then non-embedded font dictionaries will be included in the
     *                           resulting collection.
     * @return A set of unique font dictionaries.
     */
    public static HashSet<PDFCosDictionary> collectPageFonts(PDFPage page, boolean includeEmbedded,
                                                             boolean includeNonEmbedded, HashSet<PDFCosDictionary> fonts) {
        // A missing or non-dictionary Resources entry yields null, and the page then adds nothing.
        PDFCosDictionary resourceDictionary = page.getCosPage().getAsCosDictionary(PDFCosNames.Resources, null);
        if (resourceDictionary != null) {
            collectResourceFonts(resourceDictionary, includeEmbedded, includeNonEmbedded, fonts);
        }
        // The caller's set is returned, so one set can collect fonts across many pages.
        return fonts;
    }

    public static void collectResourceFonts(PDFCosDictionary resourceDictionary, boolean includeEmbedded,
                                             boolean includeNonEmbedded, HashSet<PDFCosDictionary> fonts) {
        // Identity comparison marks the very same dictionary object as seen, not merely an equal
        // one; a fresh set is made on each public call.
        Set<PDFCosDictionary> visited = Collections.newSetFromMap(new IdentityHashMap<PDFCosDictionary, Boolean>());
        collectResourceFonts(resourceDictionary, includeEmbedded, includeNonEmbedded, fonts, visited);
    }

    private static void collectResourceFonts(PDFCosDictionary resourceDictionary, boolean includeEmbedded,
                                             boolean includeNonEmbedded, HashSet<PDFCosDictionary> fonts,
                                             Set<PDFCosDictionary> visited) {
        // add returns false for an already visited dictionary, which ends recursion when XObject
        // resources refer back to a dictionary already scanned.
        if (!visited.add(resourceDictionary)) {
            return;
        }
        PDFCosDictionary fontDictionary = resourceDictionary.getAsCosDictionary(PDFCosNames.Font, null);
        if (fontDictionary != null) {
            for (Map.Entry<PDFCosName, PDFCosObject> entry : fontDictionary.getItems().entrySet()) {
                // Entries whose value is not a dictionary come back as null and are skipped.
                PDFCosDictionary t = fontDictionary.getAsCosDictionary(entry.getKey(), null);
                if (t != null) {
                    boolean isEmbedded = hasEmbeddedFontFile(t);
                    // For each font exactly one of these two checks can apply; for example, an
                    // embedded font with includeEmbedded false is left out even when
                    // includeNonEmbedded is true.
                    if (!isEmbedded && includeNonEmbedded) {
                        fonts.add(t);
                    }
                    if (isEmbedded && includeEmbedded) {
                        fonts.add(t);
                    }
                }
            }
        }
        PDFCosDictionary xObjectDictionary = resourceDictionary.getAsCosDictionary(PDFCosNames.XObject, null);
        if (xObjectDictionary != null) {
            for (Map.Entry<PDFCosName, PDFCosObject> entry : xObjectDictionary.getItems().entrySet()) {
                PDFCosDictionary t = xObjectDictionary.getAsCosDictionary(entry.getKey(), null);
                if (t != null) {
                    // No Subtype check is made, so any XObject dictionary carrying Resources is
                    // descended into.
                    PDFCosDictionary resources = t.getAsCosDictionary(PDFCosNames.Resources, null);
                    if (resources != null) {
                        // The shared visited set is passed on so that nested and repeated
                        // resources are scanned only once.
                        collectResourceFonts(resources, includeEmbedded, includeNonEmbedded, fonts, visited);
                    }
                }
            }
        }
    }

    private static boolean hasEmbeddedFontFile(PDFCosDictionary fontDictionary) {
        PDFCosDictionary fd = null;
        fd = fontDictionary.getAsCosDictionary(PDFCosNames.FontDescriptor, null);
        if (fd == null) {
            // With no descriptor on the font itself, only the first entry of DescendantFonts is
            // consulted.
            PDFCosArray dfds = fontDictionary.getAsCosArray(PDFCosNames.DescendantFonts, null);
            if (dfds != null) {
                PDFCosDictionary dfd = dfds.getAsCosDictionary(0, null);
                if (dfd != null) {
                    fd = dfd.getAsCosDictionary(PDFCosNames.FontDescriptor, null);
                }
            }
        }
        boolean isEmbedded = false;
        if (fd != null) {
            // Any one of the three font file entries counts as embedded; a font with no descriptor
            // found counts as non-embedded.
            isEmbedded = fd.get(PDFCosNames.FontFile) != null || fd.get(PDFCosNames.FontFile2) != null ||
                    fd.get(PDFCosNames.FontFile3) != null;
        }
        return isEmbedded;
    }

}
