/*
 * Replaces font resources with an earlier font dictionary that has the same BaseFont and passes a
 * field-by-field comparison, so matching fonts end up shared. Pages are visited in order, and each
 * Resources dictionary goes to a recursive pass. That pass shares, over the whole run, a lookup
 * table keyed by BaseFont and a set of visited XObjects. isSameFont decides each match and calls
 * isSameEncoding when both fonts use encoding dictionaries. Only the first font seen under each
 * BaseFont is stored, so every later font with that name is compared with it alone.
 */
package com.evnotor.pdf4java.utilities.resources;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosObjectType;
import com.evnotor.pdf4java.core.internal.CosFileReader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Font deduplication conducts a reference-level font deduplication.
 *
 * Fonts are first marked as unique, and then on future encounters logically compared by the following:
 *   - BaseFont
 *   - Subtype
 *   - Encoding
 *   - FontFile, FontFile2 and FontFile3 lengths
 *   - Widths
 *   - W
 *
 * Fonts may be seen across several different resources dictionaries.
 *
 */
public class FontDeduper {

	/**
	 * Reads pages straight from the catalog's page tree rather than from a loaded document's page
	 * list.
	 */
	public static void deduplicate(CosFileReader cosFileReader) {
		HashMap<String, PDFCosDictionary> lookupTable = new HashMap<>();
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
		HashMap<String, PDFCosDictionary> lookupTable = new HashMap<>();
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
	 * Recursively find fonts in resources and attempt to reuse as much as possible
	 */
	private static void dedupeResources(PDFCosDictionary res, HashMap<String, PDFCosDictionary> lookupTable,
										HashSet<PDFCosDictionaryContainer> dedupedSet) {
		PDFCosDictionary fontDict = res.getAsCosDictionary(PDFCosNames.Font, null);
		if (fontDict != null) {
			for (PDFCosName key : fontDict.getItems().keySet()) {
				// Entries that do not resolve to a dictionary container are skipped.
				PDFCosDictionaryContainer fntObj = fontDict.getAsCosContainer(key, null);

				if (fntObj != null) {
					String basefont = fntObj.getAsString(PDFCosNames.BaseFont, "");

					// A font with no BaseFont is never stored and never replaced.
					if (!basefont.isEmpty()) {
						// When a later font with the same BaseFont fails the comparison, it keeps
						// its own object and is not stored. The first font therefore stays the
						// only candidate for that name.
						if (lookupTable.containsKey(basefont)) {
							if (isSameFont(lookupTable.get(basefont), fntObj)) {
								fontDict.put(key, lookupTable.get(basefont));
							}
						} else {
							lookupTable.put(basefont, fntObj);
						}
					}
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
					// Every container is recorded before the subtype check, so image XObjects
					// enter the set too. Only forms are recursed into, and each one at most once.
					if (!dedupedSet.contains(xObjectCont)) {
						dedupedSet.add(xObjectCont);
						if (xObjectCont.getAsString(PDFCosNames.Subtype, "").equals("/Form")) {
							PDFCosDictionary subres = xObjectCont.getAsCosDictionary(PDFCosNames.Resources, null);
							if (subres != null) {
								dedupeResources(subres, lookupTable, dedupedSet);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Both font objects should be of equal type
	 * Criteria for CID fonts differs from Type1/TrueType/Type3 slightly
	 * Both should have equal key values/data
	 *
	 * @return whether fonts are basically equivalent even if not identical
	 */
	private static boolean isSameFont(PDFCosDictionary refEntry, PDFCosDictionary compareEntry) {
		// Both subtypes must be present and equal before any other test runs. An empty or
		// differing subtype falls through to the final return false.
		String refSubtype = refEntry.getAsString(PDFCosNames.Subtype, "");
		String compareSubtype = compareEntry.getAsString(PDFCosNames.Subtype, "");

		if (refSubtype.equals(compareSubtype) && !refSubtype.isEmpty()) {
			// An Encoding given as a name must appear on both fonts with the same name, or be
			// absent from both.
			PDFCosName refEncodingName = refEntry.getAsCosName(PDFCosNames.Encoding, null);
			PDFCosName compEncodingName = compareEntry.getAsCosName(PDFCosNames.Encoding, null);
			if (refEncodingName != null && compEncodingName != null) {
				if (!refEncodingName.equals(compEncodingName)) {
					return false;
				}
			} else if (refEncodingName != null || compEncodingName != null) {
				return false;
			}

			// An Encoding dictionary must likewise be present on both fonts or on neither. When
			// both have one, they must also pass isSameEncoding.
			PDFCosDictionary refEncodingDict = refEntry.getAsCosDictionary(PDFCosNames.Encoding, null);
			PDFCosDictionary compEncodingDict = compareEntry.getAsCosDictionary(PDFCosNames.Encoding, null);
			if (refEncodingDict != null && compEncodingDict != null) {
				if (!isSameEncoding(refEncodingDict, compEncodingDict)) {
					return false;
				}
			} else if (refEncodingDict != null || compEncodingDict != null) {
				return false;
			}

			PDFCosArray refDescFontArray = refEntry.getAsCosArray(PDFCosNames.DescendantFonts, null);
			PDFCosArray comparisonDescFontArray = compareEntry.getAsCosArray(PDFCosNames.DescendantFonts, null);

			if ((refDescFontArray == null && comparisonDescFontArray != null) ||
				(refDescFontArray != null && comparisonDescFontArray == null)) {
				return false;
			}

			// For composite fonts, only the first descendant of each font is read. From here on,
			// the descriptor, Widths and W checks run against those descendant dictionaries
			// instead of the top-level fonts.
			if (refDescFontArray != null && comparisonDescFontArray != null) {
				refEntry = refDescFontArray.getAsCosDictionary(0, null);
				compareEntry = comparisonDescFontArray.getAsCosDictionary(0, null);
			}

			PDFCosDictionary refFontDescriptor = refEntry.getAsCosDictionary(PDFCosNames.FontDescriptor, null);
			PDFCosDictionary compareFontDescriptor = compareEntry.getAsCosDictionary(PDFCosNames.FontDescriptor, null);

			if ((refFontDescriptor == null && compareFontDescriptor != null) ||
				(refFontDescriptor != null && compareFontDescriptor == null)) {
				return false;
			}

			// Embedded font programs are matched only by their declared Length, not by their
			// bytes, and a missing Length reads as -1. For example, two FontFile2 streams that
			// both declare Length 51200 pass even if their contents differ.
			if (refFontDescriptor != null && compareFontDescriptor != null) {
				PDFCosDictionary refFontFile = refFontDescriptor.getAsCosDictionary(PDFCosNames.FontFile, null);
				PDFCosDictionary comparisonFontFile = compareFontDescriptor.getAsCosDictionary(PDFCosNames.FontFile, null);

				if ((refFontFile == null && comparisonFontFile != null) ||
					(refFontFile != null && comparisonFontFile == null)) {
					return false;
				}

				if (refFontFile != null && comparisonFontFile != null) {
					int refFontFileLength = (int) refFontFile.getAsNumber(PDFCosNames.Length, -1);
					int comparisonFontFileLength = (int) comparisonFontFile.getAsNumber(PDFCosNames.Length, -1);

					if (refFontFileLength != comparisonFontFileLength) {
						return false;
					}
				}

				// FontFile2 follows the same rule as FontFile: it must be present on both
				// descriptors or on neither, and the lengths must agree.
				PDFCosDictionary refFontFile2 = refFontDescriptor.getAsCosDictionary(PDFCosNames.FontFile2, null);
				PDFCosDictionary comparisonFontFile2 = compareFontDescriptor.getAsCosDictionary(PDFCosNames.FontFile2, null);

				if ((refFontFile2 == null && comparisonFontFile2 != null) ||
					(refFontFile2 != null && comparisonFontFile2 == null)) {
					return false;
				}

				if (refFontFile2 != null && comparisonFontFile2 != null) {
					int refFontFile2Length = (int) refFontFile2.getAsNumber(PDFCosNames.Length, -1);
					int comparisonFontFile2Length = (int) comparisonFontFile2.getAsNumber(PDFCosNames.Length, -1);

					if (refFontFile2Length != comparisonFontFile2Length) {
						return false;
					}
				}

				// FontFile3 follows the same presence and length rule as the two font file checks
				// above.
				PDFCosDictionary refFontFile3 = refFontDescriptor.getAsCosDictionary(PDFCosNames.FontFile3, null);
				PDFCosDictionary comparisonFontFile3 = compareFontDescriptor.getAsCosDictionary(PDFCosNames.FontFile3, null);

				if ((refFontFile3 == null && comparisonFontFile3 != null) ||
					(refFontFile3 != null && comparisonFontFile3 == null)) {
					return false;
				}

				if (refFontFile3 != null && comparisonFontFile3 != null) {
					int refFontFile3Length = (int) refFontFile3.getAsNumber(PDFCosNames.Length, -1);
					int comparisonFontFile3Length = (int) comparisonFontFile3.getAsNumber(PDFCosNames.Length, -1);

					if (refFontFile3Length != comparisonFontFile3Length) {
						return false;
					}
				}
			}

			PDFCosArray refWidthsArray = refEntry.getAsCosArray(PDFCosNames.Widths, null);
			PDFCosArray comparisonWidthsArray = compareEntry.getAsCosArray(PDFCosNames.Widths, null);

			if ((refWidthsArray == null && comparisonWidthsArray != null) ||
				(refWidthsArray != null && comparisonWidthsArray == null)) {
				return false;
			}

			// Widths must have the same count and an equal number at every index.
			if (refWidthsArray != null && comparisonWidthsArray != null) {
				if (refWidthsArray.length() != comparisonWidthsArray.length()) {
					return false;
				}

				int refNumWidths = refWidthsArray.length();
				for (int iWidth=0; iWidth<refNumWidths; iWidth++) {
					if (refWidthsArray.getAsNumber(iWidth) != comparisonWidthsArray.getAsNumber(iWidth)) {
						return false;
					}
				}
			}

			// The W arrays must be present on both fonts or on neither, and when present they must
			// have the same length.
			PDFCosArray refWidthChangesArray = refEntry.getAsCosArray(PDFCosNames.W, null);
			PDFCosArray comparisonWidthChangesArray = compareEntry.getAsCosArray(PDFCosNames.W, null);

			if ((refWidthChangesArray == null && comparisonWidthChangesArray != null) ||
				(refWidthChangesArray != null && comparisonWidthChangesArray == null)) {
				return false;
			}

			if (refWidthChangesArray != null && comparisonWidthChangesArray != null) {
				if (refWidthChangesArray.length() != comparisonWidthChangesArray.length()) {
					return false;
				}

				int refNumWidths = refWidthChangesArray.length();
				for (int iWidth=0; iWidth<refNumWidths; iWidth++) {
					// Element types must line up position by position before any values are
					// compared. For example, [1 [500 600]] matches [1 [500 600]], but [1 2 500]
					// fails at index 1 on the type check alone.
					if (refWidthChangesArray.get(iWidth).getType() != comparisonWidthChangesArray.get(iWidth).getType()) {
						return false;
					}

					// A nested array must match in length and in every number it holds. Elements
					// that are plain numbers are compared directly.
					if (refWidthChangesArray.get(iWidth).getType() == PDFCosObjectType.ARRAY) {
						PDFCosArray refWidthConsecutive = refWidthChangesArray.getAsCosArray(iWidth, null);
						PDFCosArray comparisonWidthConsecutive = comparisonWidthChangesArray.getAsCosArray(iWidth, null);

						if (refWidthConsecutive.length() != comparisonWidthConsecutive.length()) {
							return false;
						}

						for (int iWidthCons=0; iWidthCons<refWidthConsecutive.length(); iWidthCons++) {
							if (refWidthConsecutive.getAsNumber(iWidthCons) != comparisonWidthConsecutive.getAsNumber(iWidthCons)) {
								return false;
							}
						}
					} else if (refWidthChangesArray.get(iWidth).getType() == PDFCosObjectType.NUMBER) {
						if (refWidthChangesArray.getAsNumber(iWidth) != comparisonWidthChangesArray.getAsNumber(iWidth)) {
							return false;
						}
					}
				}
			}

			// This point is reached only when every field present on either font matched. A field
			// absent from both fonts does not count against a match.
			return true;
		}

		return false;
	}

	/**
	 * Both dictionaries need a BaseEncoding that is non-empty and equal. Encoding dictionaries
	 * without one never match, even when they are otherwise identical.
	 */
	private static boolean isSameEncoding(PDFCosDictionary refEncodingDict, PDFCosDictionary compEncodingDict) {
		String refBaseEncodingName = refEncodingDict.getAsString(PDFCosNames.BaseEncoding, "");
		String compBaseEncodingName = compEncodingDict.getAsString(PDFCosNames.BaseEncoding, "");

		if (!refBaseEncodingName.equals(compBaseEncodingName) || refBaseEncodingName.isEmpty()) {
			return false;
		}

		PDFCosArray refDifferencesArray = refEncodingDict.getAsCosArray(PDFCosNames.Differences, null);
		PDFCosArray comparisonDifferencesArray = compEncodingDict.getAsCosArray(PDFCosNames.Differences, null);

		if ((refDifferencesArray == null && comparisonDifferencesArray != null) ||
			(refDifferencesArray != null && comparisonDifferencesArray == null)) {
			return false;
		}

		if (refDifferencesArray != null && comparisonDifferencesArray != null) {
			if (refDifferencesArray.length() != comparisonDifferencesArray.length()) {
				return false;
			}

			// Differences entries are compared in order using equals. The same codes and glyph
			// names listed in a different order therefore count as different.
			for (int i=0; i<refDifferencesArray.length(); i++) {
				if (!refDifferencesArray.get(i).equals(comparisonDifferencesArray.get(i))) {
					return false;
				}
			}
		}

		return true;
	}
}
