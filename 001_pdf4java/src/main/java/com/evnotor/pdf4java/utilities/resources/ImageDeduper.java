/*
 * Replaces image XObjects with an earlier stream that has equal dimensions, bit depth, color space
 * or mask flag, length, stream bytes and soft mask, so repeated images become one shared object.
 * Pages are visited in order, and each Resources dictionary goes to a recursive pass over its
 * XObject entries. The table of first-seen images and the set of visited forms are shared across
 * the whole run. isSameImage makes each decision, and the first stored image that matches wins.
 */
package com.evnotor.pdf4java.utilities.resources;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.internal.CosFileReader;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Image deduplication conducts a reference-level image deduplication.
 *
 * Images are first marked as unique, and then on future encounters logically compared by the following:
 *   - width
 *   - height
 *   - bits per component
 *   - color space (image mask when the color spaces differ)
 *   - stream length
 *   - stream data compare
 *   - soft mask
 *
 * Images may be seen across several different resources dictionaries.
 *
 */
public class ImageDeduper {

	/**
	 * Reads pages straight from the catalog's page tree rather than from a loaded document's page
	 * list.
	 */
	public static void deduplicate(CosFileReader cosFileReader) {
		HashMap<String, PDFCosStream> lookupTable = new HashMap<String, PDFCosStream>();
		HashSet<PDFCosDictionaryContainer> dedupedResources = new HashSet<PDFCosDictionaryContainer>();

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
		HashMap<String, PDFCosStream> lookupTable = new HashMap<String, PDFCosStream>();
		HashSet<PDFCosDictionaryContainer> dedupedResources = new HashSet<PDFCosDictionaryContainer>();

		for (int i = 0; i < document.getPages().size(); i++) {
			PDFCosDictionary resources = document.getPages().get(i)
				.getCosPage().getAsCosDictionary(PDFCosNames.Resources, null);

			if (resources != null) {
				dedupeResources(resources, lookupTable, dedupedResources);
			}
		}
	}
	/**
	 * Recursively find images in resources and attempt to reuse as much as possible
	 */
	private static void dedupeResources(PDFCosDictionary res, HashMap<String, PDFCosStream> lookupTable,
			HashSet<PDFCosDictionaryContainer> dedupedSet) {
		PDFCosDictionary xObjectDict = res.getAsCosDictionary(PDFCosNames.XObject, null);
		if (xObjectDict != null) {
			for (PDFCosName key : xObjectDict.getItems().keySet()) {
				// Only entries that resolve to streams are examined. Streams with a subtype other
				// than Image or Form are left untouched.
				PDFCosStream xsObj = xObjectDict.getAsCosStream(key, null);

				if (xsObj != null) {
					String subtypeStr = xsObj.getAsString(PDFCosNames.Subtype, "");

					if (subtypeStr.equals("/Image")) {
						boolean isLogicallyEqual = false;
						// Each image is compared with every stored image, so the work grows with
						// the number of distinct images. A matching image is replaced under its
						// existing resource name.
						for (Map.Entry<String, PDFCosStream> lookupEntry : lookupTable.entrySet()) {
							if (isSameImage(lookupEntry.getValue(), xsObj)) {
								xObjectDict.put(key, lookupEntry.getValue());
								isLogicallyEqual = true;
								break;
							}
						}

						if (!isLogicallyEqual) {
							// Keys are only counted, never looked up, so the table size keeps
							// names distinct: Im0, Im1, and so on.
							String lookupEntryKey = "Im" + lookupTable.size();
							lookupTable.put(lookupEntryKey, xsObj);
						}
					}

					// Nested form Xobject behaviors
					if (subtypeStr.equals("/Form") && dedupedSet.add(xsObj)) {
						PDFCosDictionary subres = xsObj.getAsCosDictionary(PDFCosNames.Resources, null);
						if (subres != null) {
							dedupeResources(subres, lookupTable, dedupedSet);
						}
					}
				}
			}
		}
	}

	private static boolean isSameImage(PDFCosStream ref, PDFCosStream comparison) {
		int refWidth = (int)ref.getAsNumber(PDFCosNames.Width, 0);
		int compWidth = (int)comparison.getAsNumber(PDFCosNames.Width, 0);
		// Width, height and bit depth each read 0 when missing, and 0 on both sides is treated as
		// no match.
		if (!(refWidth == compWidth) || (refWidth == compWidth && refWidth == 0)) {
			return false;
		}

		int refHeight = (int)ref.getAsNumber(PDFCosNames.Height, 0);
		int compHeight = (int)comparison.getAsNumber(PDFCosNames.Height, 0);
		if (!(refHeight == compHeight) || (refHeight == compHeight && refHeight == 0)) {
			return false;
		}

		int refBitsPerComp = (int)ref.getAsNumber(PDFCosNames.BitsPerComponent, 0);
		int compBitsPerComp = (int)comparison.getAsNumber(PDFCosNames.BitsPerComponent, 0);
		if (!(refBitsPerComp == compBitsPerComp) || (refBitsPerComp == compBitsPerComp && refBitsPerComp == 0)) {
			return false;
		}

		String refColorSpace = ref.getAsString(PDFCosNames.ColorSpace, "");
		String compColorSpace = comparison.getAsString(PDFCosNames.ColorSpace, "");
		// The color space is compared as a string. A mismatch, or an empty value on both sides, is
		// accepted only when both images carry the same ImageMask value and that value is not
		// "false".
		if (!refColorSpace.equals(compColorSpace) || refColorSpace.equals(compColorSpace) && refColorSpace.equals("")) {
			// differing or missing color spaces are only accepted for matching image masks
			String refImageMask = ref.getAsString(PDFCosNames.ImageMask, "false");
			String compImageMask = comparison.getAsString(PDFCosNames.ImageMask, "false");
			if (!refImageMask.equals(compImageMask) || refImageMask.equals(compImageMask) && refImageMask.equals("false")) {
				return false;
			}
		}

		int refLength = (int)ref.getAsNumber(PDFCosNames.Length, 0);
		int compLength = (int)comparison.getAsNumber(PDFCosNames.Length, 0);
		// The declared Length must be non-zero and equal on both streams before any bytes are
		// read.
		if (!(refLength == compLength) || (refLength == compLength && refLength == 0)) {
			return false;
		}

		// compare the stream data block by block

		PDFBlockStream refStream = (PDFBlockStream)ref.getInternalStream();
		PDFBlockStream compStream = (PDFBlockStream)comparison.getInternalStream();

		if (refStream.getLength() != compStream.getLength()) {
			return false;
		}

		// Walks the reference stream's blocks and compares the bytes at the same block and index
		// in both streams. For example, 10000 bytes held in 4096-byte blocks are compared as 4096,
		// then 4096, then 1808 bytes.
		long totalLengthLeft = refStream.getLength();

		ArrayList<byte[]> refBlocks = refStream.getBlocks();
		ArrayList<byte[]> compBlocks = compStream.getBlocks();

		int iBlock=0;
		while (totalLengthLeft > 0) {
			int lengthToRead = (int) Math.min(totalLengthLeft, refBlocks.get(iBlock).length);

			for (int i=0; i<lengthToRead; i++) {
				if (refBlocks.get(iBlock)[i] != compBlocks.get(iBlock)[i]) {
					return false;
				}
			}

			totalLengthLeft -= lengthToRead;
			iBlock++;
		}

		PDFCosStream refAlphaMask = ref.getAsCosStream(PDFCosNames.SMask, null);
		PDFCosStream compAlphaMask = comparison.getAsCosStream(PDFCosNames.SMask, null);

		// Soft masks match only when both are absent or both are the very same object. Separate
		// masks with equal content still count as different.
		if (refAlphaMask != compAlphaMask) {
			return false;
		}

		return true;
	}
}
