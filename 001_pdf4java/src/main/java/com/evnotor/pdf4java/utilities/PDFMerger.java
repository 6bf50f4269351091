package com.evnotor.pdf4java.utilities;

import com.evnotor.pdf4java.core.PDFFile;
import com.evnotor.pdf4java.core.PDFFileEx;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.PDFNameTree;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.core.io.FileMode;
import com.evnotor.pdf4java.core.io.FileStream;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.core.security.PDFSecurityHandler;
import com.evnotor.pdf4java.document.PDFDocumentInformation;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;
import com.evnotor.pdf4java.internal.contentstream.FormFieldUtils;

import java.util.Random;

public class PDFMerger {

	private PDFFile mergedFile;
	private PDFNameTree destinationsTree;
	private PDFNameTree javaScriptTree;
	private PDFNameTree embeddedFilesTree;

	private PDFDocumentInformation documentInformation;

	/**
	 * Each tree starts as a flat, empty Names array. Every appended file adds its entries until
	 * save builds the final trees.
	 */
	public PDFMerger() {
		PDFCosDictionaryContainer destinationsCDC = new PDFCosDictionaryContainer();
		destinationsCDC.put(PDFCosNames.Names, new PDFCosArray());
		destinationsTree = new PDFNameTree(destinationsCDC);

		PDFCosDictionaryContainer jsCDC = new PDFCosDictionaryContainer();
		jsCDC.put(PDFCosNames.Names, new PDFCosArray());
		javaScriptTree = new PDFNameTree(jsCDC);

		PDFCosDictionaryContainer efCDC = new PDFCosDictionaryContainer();
		efCDC.put(PDFCosNames.Names, new PDFCosArray());
		embeddedFilesTree = new PDFNameTree(efCDC);
	}

	/**
	 * Retrieves the document information set for the merged document, or null
	 * if none was set.
	 */
	public PDFDocumentInformation getDocumentInformation() {
		return documentInformation;
	}

	/**
	 * Sets the document information dictionary for the merged document.
	 */
	public void setDocumentInformation(PDFDocumentInformation documentInformation) {
		// Needs at least one appended file first, because mergedFile is only set by appendFile.
		this.documentInformation = documentInformation;
		if (this.documentInformation != null) {
			mergedFile.setCosDocumentInformation(this.documentInformation.getCosDocumentInformation());
		} else {
			// remove the Document Information dictionary and the metadata
			mergedFile.setCosDocumentInformation(null);
			// With no information dictionary, the catalog's Metadata entry is removed as well.
			mergedFile.getDocumentCatalog().remove(PDFCosNames.Metadata);
		}
	}

	public void save(String fileName, PDFSecurityHandler securityHandler, boolean compress) {
		// CREATE_NEW is used as the output mode; the stream is flushed before it is closed.
		FileStream outputStream = new FileStream(fileName, FileMode.CREATE_NEW);
		try {
			save(outputStream, securityHandler, compress);
			outputStream.flush();
		} finally {
			outputStream.close();
		}
	}

	public void appendFile(String fileName, String password) {
		FileStream inputStream = new FileStream(fileName, FileMode.OPEN_READ);
		try {
			appendFile(inputStream, password);
		} finally {
			inputStream.close();
		}
	}

	public static void mergeFiles(String outputFileName, String[] inputFiles) throws IllegalArgumentException {
		// A null or empty list is rejected before any file is opened. Every file is opened with a
		// null password.
		if (inputFiles == null || inputFiles.length == 0) {
			throw new IllegalArgumentException("inputFiles cannot be null or empty");
		}
		PDFMerger merger = new PDFMerger();
		for (int i = 0; i < inputFiles.length; i++) {
			merger.appendFile(inputFiles[i], null);
		}
		merger.save(outputFileName, null, false);
	}

	public static void mergeFiles(Stream outputStream, Stream[] inputFiles) throws IllegalArgumentException {
		if (inputFiles == null || inputFiles.length == 0) {
			throw new IllegalArgumentException("inputFiles cannot be null or empty");
		}
		PDFMerger merger = new PDFMerger();
		for (int i = 0; i < inputFiles.length; i++) {
			merger.appendFile(inputFiles[i], null);
		}
		merger.save(outputStream, null, false);
	}

	public void save(Stream out, PDFSecurityHandler securityHandler, boolean compress) {
		// Both ID entries get the same 16 random bytes, since bid2 is the same array as bid1. The
		// same generator also supplies the final int.
		Random rd = mergedFile.initializeRandomGenerator();
		byte[] bid1 = new byte[16];
		rd.nextBytes(bid1);
		byte[] bid2 = bid1;

		// When a name tree holds entries, the catalog Names entry is replaced by a dictionary
		// holding only Dests, JavaScript and EmbeddedFiles. When all are empty, the first file's
		// Names entry is left as it was.
		PDFCosDictionary names = buildNameTrees();
		if (!names.getItems().isEmpty()) {
			mergedFile.getDocumentCatalog().put(PDFCosNames.Names, names);
		}

		if (securityHandler != null) {
			// The handler receives the document ID before init(false) runs.
			securityHandler.setDocumentID(bid2);
			securityHandler.init(false);
		}

		mergedFile.saveFullFile(out, bid1, bid2, securityHandler, compress, rd.nextInt());
	}

	public void appendFile(Stream inputStream, String password) {
		appendFile(new PDFFileEx(inputStream, password));
	}

	public void appendFile(PDFFileEx sourceFile) {
		// The first file becomes the merged file itself. Its old page root moves under a new root
		// whose Kids array later files extend; its pages are wrapped by applyClipBoxes like theirs.
		if (mergedFile == null) {
			mergedFile = sourceFile;

			PDFCosDictionary firstPageCD = mergedFile.getDocumentCatalog().getAsCosDictionary(
					PDFCosNames.Pages, null);
			applyClipBoxes(firstPageCD, null, null);

			// put the original page tree under a new root pages dictionary

			PDFCosDictionaryContainer pagesCDC = new PDFCosDictionaryContainer();
			pagesCDC.put(PDFCosNames.Type, PDFCosNames.Pages);
			pagesCDC.put(PDFCosNames.Count, new PDFCosNumber(firstPageCD.getAsNumber(PDFCosNames.Count, 0.0)));

			PDFCosArray kids = new PDFCosArray();
			kids.add(firstPageCD);
			pagesCDC.put(PDFCosNames.Kids, kids);

			firstPageCD.put(PDFCosNames.Parent, pagesCDC);

			mergedFile.getDocumentCatalog().put(PDFCosNames.Pages, pagesCDC);

			PDFCosDictionary names = mergedFile.getDocumentCatalog().getAsCosDictionary(
					PDFCosNames.Names, null);

			appendNameTree(destinationsTree, names, PDFCosNames.Dests);
			appendNameTree(javaScriptTree, names, PDFCosNames.JavaScript);
			appendNameTree(embeddedFilesTree, names, PDFCosNames.EmbeddedFiles);

		} else {
			mergePageTrees(mergedFile, sourceFile);
			mergeOutlines(mergedFile, sourceFile);
			mergeOptionalContent(mergedFile, sourceFile);

			PDFCosDictionary sourceNames = sourceFile.getDocumentCatalog().getAsCosDictionary(
					PDFCosNames.Names, null);

			appendNameTree(destinationsTree, sourceNames, PDFCosNames.Dests);
			appendNameTree(javaScriptTree, sourceNames, PDFCosNames.JavaScript);
			appendNameTree(embeddedFilesTree, sourceNames, PDFCosNames.EmbeddedFiles);

			mergeAcroForm(mergedFile, sourceFile);
		}
	}

	private void mergePageTrees(PDFFile destinationFile, PDFFile sourceFile) {
		PDFCosDictionary destinationPages = destinationFile.getDocumentCatalog()
				.getAsCosDictionary(PDFCosNames.Pages, null);
		PDFCosDictionary sourcePages = sourceFile.getDocumentCatalog().getAsCosDictionary(
				PDFCosNames.Pages, null);

		// The source tree is wrapped in q/Q before it is linked in. Null parent boxes are passed
		// because its root has no parent yet.
		applyClipBoxes(sourcePages, null, null);

		// Set parent and increase page count

		int newPagesCount = (int) destinationPages.getAsNumber(PDFCosNames.Count, 0.0)
				+ (int) sourcePages.getAsNumber(PDFCosNames.Count, 0.0);

		destinationPages.put(PDFCosNames.Count, new PDFCosNumber(newPagesCount));
		// The file-level page count is kept equal to the root Count.
		destinationFile.getCosFile().setPageCount(newPagesCount);

		PDFCosArray kids = destinationPages.getAsCosArray(PDFCosNames.Kids, null);
		kids.add(sourcePages);

		// The source root now hangs under the destination root, so boxes it inherits are looked up
		// from there.
		sourcePages.put(PDFCosNames.Parent, destinationPages);
	}

	/**
	 * Walks the page tree and wraps the contents of every page in a q/Q pair,
	 * clipped to the page's crop box or, if it has none, its media box. Boxes
	 * not set on a node are inherited from its parent.
	 */
	public static void applyClipBoxes(PDFCosDictionary pageParent, PDFCosArray parentMediaBox, PDFCosArray parentCropBox) {
		if (pageParent == null) {
			return;
		}

		PDFCosArray parentMB = pageParent.getAsCosArray(PDFCosNames.MediaBox, null);
		if (parentMB == null) {
			parentMB = parentMediaBox;
		}
		PDFCosArray parentCB = pageParent.getAsCosArray(PDFCosNames.CropBox, null);
		if (parentCB == null) {
			parentCB = parentCropBox;
		}
		PDFCosArray kids = pageParent.getAsCosArray(PDFCosNames.Kids, null);

		// A node without Kids is treated as a page. A box set on a node overrides the one passed
		// down from its parent.
		if (kids != null) {
			for (int i = 0; i < kids.length(); i++) {
				PDFCosDictionary child = kids.getAsCosDictionary(i, null);
				applyClipBoxes(child, parentMB, parentCB);
			}
		} else {
			wrapContentWithClip(pageParent, parentMB, parentCB);
		}
	}

	private static void wrapContentWithClip(PDFCosDictionary page, PDFCosArray parentMB, PDFCosArray parentCB) {
		// Contents may be a single stream or an array. It is turned into an array so streams can
		// be added before and after it. A page with no content gets an empty array.
		PDFCosArray contents = page.getAsCosArray(PDFCosNames.Contents, null);

		// Convert Contents to array if it is a single stream
		if (contents == null) {
			contents = new PDFCosArray();
			PDFCosStream content = page.getAsCosStream(PDFCosNames.Contents, null);
			if (content != null) {
				contents.add(content);
			}
			page.put(PDFCosNames.Contents, contents);
		}

		// build a q stream
		PDFCosStream newContent = new PDFCosStream();
		newContent.setInternalStream(new PDFBlockStream());
		PdfStreamWriter.writeAscii(newContent.getInternalStream(), " q\n");

		// Prepend the q stream before other contents. This stream will push the
		// current gstate
		// into the gstate stack and allocate a new gstate to avoid altering
		// initial gstate
		// properties.
		contents.insert(0, newContent);

		// build Q stream
		newContent = new PDFCosStream();
		newContent.setInternalStream(new PDFBlockStream());
		PdfStreamWriter.writeAscii(newContent.getInternalStream(), " Q\n");
		PDFStandardRectangle cliprect = new PDFStandardRectangle((parentCB != null ? parentCB : parentMB));
		PdfStreamWriter.addPageStamps(newContent, cliprect);

		// Append Q stream to restore the graphics state
		contents.add(newContent);
	}

	private void mergeOutlines(PDFFile destinationFile, PDFFile sourceFile) {
		PDFCosDictionary destinationOutlines = destinationFile.getDocumentCatalog().getAsCosDictionary(
				PDFCosNames.Outlines, null);
		PDFCosDictionary sourceOutlines = sourceFile.getDocumentCatalog().getAsCosDictionary(PDFCosNames.Outlines, null);

		// With no destination outline, the source outline (possibly null) is used as is.
		if (destinationOutlines == null) {
			// if the destination has no outlines, just set the second file
			// outlines
			destinationFile.getDocumentCatalog().put(PDFCosNames.Outlines, sourceOutlines);

		} else {

			if (sourceOutlines != null) {

				PDFCosDictionary lastCD = destinationOutlines.getAsCosDictionary(PDFCosNames.Last, null);

				if (lastCD == null) {
					// no outline
					destinationFile.getDocumentCatalog().put(PDFCosNames.Outlines, sourceOutlines);
				} else {
					PDFCosDictionary firstCD = sourceOutlines.getAsCosDictionary(PDFCosNames.First,
							null);

					if (firstCD != null) {

						// update count

						int firstOutlinesCount = (int) destinationOutlines.getAsNumber(PDFCosNames.Count, 0.0);
						int secondOutlinesCount = (int) sourceOutlines.getAsNumber(PDFCosNames.Count, 0.0);
						int newCount = firstOutlinesCount + secondOutlinesCount;

						destinationOutlines.put(PDFCosNames.Count, new PDFCosNumber(newCount));

						lastCD.put(PDFCosNames.Next, firstCD);
						firstCD.put(PDFCosNames.Prev, lastCD);

						destinationOutlines.put(PDFCosNames.Last, sourceOutlines.get(PDFCosNames.Last));
						// Only top-level items are given the new Parent. Deeper items keep their
						// own parents.
						while (firstCD != null) {
							firstCD.put(PDFCosNames.Parent, destinationOutlines);
							firstCD = firstCD.getAsCosDictionary(PDFCosNames.Next, null);
						}
					}
				}
			}
		}
	}

	private void mergeOptionalContent(PDFFile destinationFile, PDFFile sourceFile) {
		PDFCosDictionary destOCProps = destinationFile.getDocumentCatalog().getAsCosDictionary(
				PDFCosNames.OCProperties, null);
		PDFCosDictionary sourceOCProps = sourceFile.getDocumentCatalog().getAsCosDictionary(PDFCosNames.OCProperties,
				null);

		if (sourceOCProps == null) {
			// Nothing to merge
			return;
		}

		// With no destination properties, the source dictionary is used by reference, unchanged.
		if (destOCProps == null) {
			destinationFile.getDocumentCatalog().put(PDFCosNames.OCProperties, sourceOCProps);
		} else {
			// merge OCGs
			PDFCosArray ocgs1 = destOCProps.getAsCosArray(PDFCosNames.OCGs, null);
			PDFCosArray ocgs2 = sourceOCProps.getAsCosArray(PDFCosNames.OCGs, null);

			if (ocgs2 != null) {
				if (ocgs1 == null) {
					destOCProps.put(PDFCosNames.OCGs, ocgs2);
				} else {
					// Arrays are concatenated without removing duplicates; the same holds for
					// Configs and the D arrays.
					ocgs1.addRange(ocgs2);
				}
			}

			// merge D (default configuration)
			PDFCosDictionary d1 = destOCProps.getAsCosDictionary(PDFCosNames.D, null);
			PDFCosDictionary d2 = sourceOCProps.getAsCosDictionary(PDFCosNames.D, null);

			if (d2 != null) {
				if (d1 == null) {
					destOCProps.put(PDFCosNames.D, d2);
				} else {
					mergeOCConfig(d1, d2);
				}
			}

			// merge Configs
			PDFCosArray configs1 = destOCProps.getAsCosArray(PDFCosNames.Configs, null);
			PDFCosArray configs2 = sourceOCProps.getAsCosArray(PDFCosNames.Configs, null);

			if (configs2 != null) {
				if (configs1 == null) {
					destOCProps.put(PDFCosNames.Configs, configs2);
				} else {
					configs1.addRange(configs2);
				}
			}
		}
	}

	private void mergeOCConfig(PDFCosDictionary d1, PDFCosDictionary d2) {
		// Single-valued entries keep the destination value, and the source only fills gaps. Array
		// entries are concatenated.
		copyIfAbsent(d1, d2, PDFCosNames.Name);
		copyIfAbsent(d1, d2, PDFCosNames.Creator);
		copyIfAbsent(d1, d2, PDFCosNames.BaseState);
		mergeArrayEntry(d1, d2, PDFCosNames.ON);
		mergeArrayEntry(d1, d2, PDFCosNames.OFF);
		copyIfAbsent(d1, d2, PDFCosNames.Intent);
		mergeArrayEntry(d1, d2, PDFCosNames.AS);
		mergeArrayEntry(d1, d2, PDFCosNames.Order);
		copyIfAbsent(d1, d2, PDFCosNames.ListMode);
		mergeArrayEntry(d1, d2, PDFCosNames.RBGroups);
		mergeArrayEntry(d1, d2, PDFCosNames.Locked);
	}

	private void copyIfAbsent(PDFCosDictionary d1, PDFCosDictionary d2, PDFCosName key) {
		PDFCosObject v1 = d1.get(key);
		PDFCosObject v2 = d2.get(key);

		if (v2 != null && v1 == null) {
			d1.put(key, v2);
		}
	}

	private void mergeArrayEntry(PDFCosDictionary d1, PDFCosDictionary d2, PDFCosName key) {
		// A value that is not an array counts as absent.
		PDFCosArray a1 = (d1.get(key) instanceof PDFCosArray ? (PDFCosArray) d1.get(key) : null);
		PDFCosArray a2 = (d2.get(key) instanceof PDFCosArray ? (PDFCosArray) d2.get(key) : null);

		if (a2 != null) {
			if (a1 == null) {
				d1.put(key, a2);
			} else {
				a1.addRange(a2);
			}
		}
	}

	private void appendNameTree(PDFNameTree dstNameTree, PDFCosDictionary srcDictionary, PDFCosName dictionaryKind) {

		if (srcDictionary != null) {
			// A missing entry, or one that is not a dictionary, adds nothing.
			PDFCosDictionary srcDestinationsCD = srcDictionary.get(dictionaryKind) instanceof PDFCosDictionary ? (PDFCosDictionary) srcDictionary
					.get(dictionaryKind) : null;

			if (srcDestinationsCD != null) {
				PDFNameTree srcNameTree = new PDFNameTree(srcDestinationsCD);
				// The source tree is flattened so its entries can be appended one by one; order is
				// fixed later in buildNameTrees.
				srcNameTree.flattenNameTree();
				dstNameTree.appendFlatNameTree(srcNameTree);
			}
		}
	}

	private PDFCosDictionary buildNameTrees() {

		PDFCosDictionary namesCD = new PDFCosDictionary();

		// Entries from all files are sorted only here, once, after every append. Empty trees are
		// left out of the Names dictionary.
		if (!destinationsTree.isEmpty()) {
			destinationsTree.sortTree();
			destinationsTree.unflattenTree(32);
			namesCD.put(PDFCosNames.Dests, destinationsTree.getCosNameTree());
		}
		if (!javaScriptTree.isEmpty()) {
			javaScriptTree.sortTree();
			javaScriptTree.unflattenTree(32);
			namesCD.put(PDFCosNames.JavaScript, javaScriptTree.getCosNameTree());
		}
		if (!embeddedFilesTree.isEmpty()) {
			embeddedFilesTree.sortTree();
			embeddedFilesTree.unflattenTree(32);
			namesCD.put(PDFCosNames.EmbeddedFiles, embeddedFilesTree.getCosNameTree());
		}

		return namesCD;
	}

	private void mergeAcroForm(PDFFile destinationFile, PDFFile sourceFile) {
		PDFCosDictionary destAcroForm = destinationFile.getDocumentCatalog().getAsCosDictionary(PDFCosNames.AcroForm,
				null);
		PDFCosDictionary sourceAcroForm = sourceFile.getDocumentCatalog()
				.getAsCosDictionary(PDFCosNames.AcroForm, null);

		if (sourceAcroForm == null) {
			// nothing to merge
			return;
		}

		// With no destination AcroForm, the source form is used whole.
		if (destAcroForm == null) {
			// destination doc doesnt have an AcroForm, so let's just use
			// whatever the source has
			destinationFile.getDocumentCatalog().put(PDFCosNames.AcroForm, sourceAcroForm);
		} else {
			// get the list of fields for the destination AcroForm
			PDFCosArray destFields = destAcroForm.getAsCosArray(PDFCosNames.Fields, null);

			if (destFields == null) {
				// destination doesnt have any fields, just create an empty
				// array
				destFields = new PDFCosArray();
				destAcroForm.put(PDFCosNames.Fields, destFields);
			}

			// get the fields from the source AcroForm and merge them into the
			// destination
			PDFCosArray sourceFields = sourceAcroForm.getAsCosArray(PDFCosNames.Fields, null);

			// Each top-level source field is merged by partial name into the destination Fields.
			if (sourceFields != null) {
				if (sourceFields.length() > 0) {
					// merge the (hierarchical) fields
					for (int i = 0; i < sourceFields.length(); i++) {
						PDFCosDictionary sourceFieldDict = sourceFields.getAsCosDictionary(i, null);
						mergeFormField(sourceFieldDict, destFields);
					}
				}
			}
		}
	}

	private void mergeFormField(PDFCosDictionary sourceFieldDict, PDFCosArray destFieldsArray) {
		// handle case where sourceFieldDict is null
		if (sourceFieldDict == null) {
			return;
		}

		String sourceFieldDictName = sourceFieldDict.getAsString(PDFCosNames.T, "");
		boolean foundMatchingField = false;

		// A field without a partial name can't be matched, so it is always added as a new field.
		if (sourceFieldDictName.equals("")) {
			destFieldsArray.add(sourceFieldDict);
			return;
		}

		for (int i = 0; i < destFieldsArray.length(); i++) {
			PDFCosDictionary destFieldDict = destFieldsArray.getAsCosDictionary(i, null);
			String destFieldDictName = destFieldDict.getAsString(PDFCosNames.T, "");

			// fields are matched by their partial name
			if (destFieldDictName.equals(sourceFieldDictName)) {
				foundMatchingField = true;
				PDFCosArray sourceFieldKids = sourceFieldDict.getAsCosArray(PDFCosNames.Kids, null);
				PDFCosArray destFieldKids = destFieldDict.getAsCosArray(PDFCosNames.Kids, null);

				// Both have kids, so matching goes down one level by partial name.
				if (sourceFieldKids != null && destFieldKids != null) {
					// if source and destination have kids, recurse
					for (int j = 0; j < sourceFieldKids.length(); j++) {
						PDFCosDictionary sourceKid = sourceFieldKids.getAsCosDictionary(j, null);
						mergeFormField(sourceKid, destFieldKids);
					}
				} else if (sourceFieldKids == null && destFieldKids == null) {
					// if both source and destination are widgets

					// if they're not already converted, add a widget dict to
					// both source and destination
					FormFieldUtils.ensureWidgetAnnotation(destFieldDict);
					repointAnnotations(destFieldDict);

					FormFieldUtils.ensureWidgetAnnotation(sourceFieldDict);
					repointAnnotations(sourceFieldDict);
					sourceFieldKids = sourceFieldDict.getAsCosArray(PDFCosNames.Kids, null);

					// add all the widget dictionaries
					setKidsParent(sourceFieldKids, destFieldDict);
					destFieldDict.getAsCosArray(PDFCosNames.Kids, null).addRange(sourceFieldKids);

				} else if (sourceFieldKids == null && destFieldKids != null) {
					// if source is a widget and dest has kids

					// if the source widget is not converted, convert it and add
					// the annotation to the destination's kids
					FormFieldUtils.ensureWidgetAnnotation(sourceFieldDict);
					repointAnnotations(sourceFieldDict);
					setKidsParent(sourceFieldDict.getAsCosArray(PDFCosNames.Kids, null), destFieldDict);
					destFieldKids.addRange(sourceFieldDict.getAsCosArray(PDFCosNames.Kids, null));
				} else {
					// if dest is widget and source has kids

					// if the dest widget is not converted, convert it and add
					// the source's kids to the destination's kids
					FormFieldUtils.ensureWidgetAnnotation(destFieldDict);
					repointAnnotations(destFieldDict);
					setKidsParent(sourceFieldKids, destFieldDict);
					destFieldDict.getAsCosArray(PDFCosNames.Kids, null).addRange(sourceFieldKids);
				}

				break;
			}
		}

		// A field with no partial-name match is added as a new top-level entry or kid.
		if (!foundMatchingField) {
			// add fields we don't have yet to the destination
			destFieldsArray.add(sourceFieldDict);
		}
	}

	private void setKidsParent(PDFCosArray kids, PDFCosDictionary parent) {
		for (int k = 0; k < kids.length(); k++) {
			PDFCosDictionary kid = kids.getAsCosDictionary(k, null);
			if (kid != null) {
				kid.put(PDFCosNames.Parent, parent);
			}
		}
	}

	private void repointAnnotations(PDFCosDictionary destFieldDict) {
		// This reads the first kid after ensureWidgetAnnotation has built it, and takes that
		// widget's page from P.
		PDFCosDictionary rewriteDict = destFieldDict.getAsCosArray(PDFCosNames.Kids, null).getAsCosDictionary(0, null);
		PDFCosDictionary destPageDict = rewriteDict.getAsCosDictionary(PDFCosNames.P, null);

		if (destPageDict != null) {
			PDFCosArray destAnnotsArray = destPageDict.getAsCosArray(PDFCosNames.Annots, null);

			if (destAnnotsArray == null) {
				// if nobody pointed to this dictionary before, we need to
				// create the annotations array
				destAnnotsArray = new PDFCosArray();
				destPageDict.put(PDFCosNames.Annots, destAnnotsArray);
			}

			// The page's Annots array is compared by reference. Only the first entry that is the
			// field dictionary itself is replaced by the widget. A page without Annots ends up
			// with an empty array.
			for (int k = 0; k < destAnnotsArray.length(); k++) {
				if (destAnnotsArray.get(k) == destFieldDict) {
					// replace old parent dict reference with new one
					destAnnotsArray.set(k, rewriteDict);
					break;
				}
			}
		}
	}
}
