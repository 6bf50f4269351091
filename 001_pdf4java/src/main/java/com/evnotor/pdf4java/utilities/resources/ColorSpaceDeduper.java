/*
 * Merges color space resources that compare as logically equal, so pages and nested forms end up
 * pointing at one shared object for each distinct color space. Both entry points visit page
 * resources in order and pass each dictionary to a recursive pass. That pass shares, across the
 * whole run, one table of first-seen color spaces and one set of visited forms, so a match can
 * come from any earlier page. Entries are replaced in place in each ColorSpace dictionary, and no
 * object is removed from the document.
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

public class ColorSpaceDeduper {

	/**
	 * Reads pages straight from the catalog's page tree rather than from a loaded document's page
	 * list.
	 */
	public static void deduplicate(CosFileReader cosFileReader) {
		HashMap<String, PDFCosObject> lookupTable = new HashMap<>();
		HashSet<PDFCosDictionaryContainer> dedupedResources = new HashSet<>();

		PDFCosDictionary catalog = cosFileReader.getCatalog();
		PDFCosDictionary doc = catalog.getAsCosDictionary(PDFCosNames.Pages, null);
		// The page list is emptied before the walk, so the loop below sees only the pages this
		// walk adds.
		cosFileReader.getPageList().clear();
		cosFileReader.walkPageTree(doc);

		for (int i=0; i<cosFileReader.getPageList().size(); i++) {
			PDFCosDictionary pageObj = cosFileReader.getPageList().get(i);
			PDFCosDictionary resources = pageObj.getAsCosDictionary(PDFCosNames.Resources, null);

			if (resources != null) {
				dedupeResources(resources, lookupTable, dedupedResources);
			}
		}
	}

	/**
	 * Runs the same pass as deduplicate, but over the pages of an already loaded document.
	 */
	public static void deduplicateDocument(PDFFixedDocument document) {
		HashMap<String, PDFCosObject> lookupTable = new HashMap<>();
		HashSet<PDFCosDictionaryContainer> dedupedResources = new HashSet<>();

		for (int i = 0; i < document.getPages().size(); i++) {
			PDFCosDictionary resources = document.getPages().get(i)
				.getCosPage().getAsCosDictionary(PDFCosNames.Resources, null);

			if (resources != null) {
				dedupeResources(resources, lookupTable, dedupedResources);
			}
		}
	}
	/**
	 * Recursively find color space dictionaries in resources and attempt to reuse as much as possible
	 */
	private static void dedupeResources(PDFCosDictionary res, HashMap<String, PDFCosObject> lookupTable,
			HashSet<PDFCosDictionaryContainer> dedupedSet) {
		// get the colorspace dict - Subresource
		// interrogate names to color space entries
		// compare to lookup table
		// reuse if parameters match
		PDFCosDictionary colorSpace = res.getAsCosDictionary(PDFCosNames.ColorSpace, null);
		if (colorSpace != null) {
			// Each entry is checked against every stored color space in table order. The first
			// logical match replaces the entry's value while the resource name stays the same.
			for (PDFCosName key : colorSpace.getItems().keySet()) {
				PDFCosObject comparisonEntry = colorSpace.get(key);
				boolean isLogicallyEqual = false;
				for (Map.Entry<String, PDFCosObject> lookupEntry : lookupTable.entrySet()) {
					if (matchesColorSpace(lookupEntry.getValue(), comparisonEntry)) {
						colorSpace.put(key, lookupEntry.getValue());
						isLogicallyEqual = true;
						break;
					}
				}
				if (!isLogicallyEqual) {
					// Keys are only counted, never looked up. With two entries already stored, the
					// next one is named Cs2, so names stay distinct.
					String lookupEntryKey = "Cs" + lookupTable.size();
					lookupTable.put(lookupEntryKey, comparisonEntry);
				}
			}
		}

		PDFCosDictionary xObjectDict = res.getAsCosDictionary(PDFCosNames.XObject, null);
		if (xObjectDict != null) {
			for (Map.Entry<PDFCosName, PDFCosObject> kvp : xObjectDict.getItems().entrySet()) {
				PDFCosDictionaryContainer xObjectCont = null;
				if (kvp.getValue() instanceof  PDFCosDictionaryContainer) {
					xObjectCont = (PDFCosDictionaryContainer)kvp.getValue();
				}
				if (xObjectCont != null) {
					// Only form XObjects are recursed into. add returns false for a form already
					// visited, so a form shared by several pages, or reachable from itself, is
					// processed only once.
					if (xObjectCont.getAsString(PDFCosNames.Subtype, "").equals("/Form") && dedupedSet.add(xObjectCont)) {
						PDFCosDictionary subres = xObjectCont.getAsCosDictionary(PDFCosNames.Resources, null);
						if (subres != null) {
							dedupeResources(subres, lookupTable, dedupedSet);
						}
					}
				}
			}
		}
	}

	private static boolean matchesColorSpace(PDFCosObject value1, PDFCosObject value2) {
		return value1.isLogicalMatch(value2);
	}
}
