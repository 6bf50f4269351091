/*
 * Brings the catalog's COS dictionaries in line with the document model: XMP metadata, optional
 * content configuration, the Names trees for attachments, JavaScript and named destinations,
 * outlines, page labels, per-page font subsetting and form resources. Each static method takes the
 * document and works on its own, with no shared state besides the catalog and its Names
 * dictionary. The three Names sync methods each touch only their own key and drop Names once it is
 * empty. Several methods save and restore the catalog's modified flag so that cleanup removals do
 * not mark it as changed.
 */
package com.evnotor.pdf4java.internal;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPageCollection;
import com.evnotor.pdf4java.core.PDFFile;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.destinations.PDFNamedDestinationCollection;
import com.evnotor.pdf4java.document.PDFDocumentFileAttachmentCollection;
import com.evnotor.pdf4java.document.PDFDocumentInformation;
import com.evnotor.pdf4java.document.PDFJavaScriptBlockCollection;
import com.evnotor.pdf4java.document.PDFXmpMetadata;
import com.evnotor.pdf4java.forms.PDFForm;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentGroupDefaultState;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentGroupExportState;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentGroupPrintState;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentGroupVisibilityState;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentProperties;
import com.evnotor.pdf4java.internal.contentstream.PageUtils;

public class DocumentPreparer {

	/**
	 * XMP is refreshed from document information only when both objects exist; if either is null
	 * nothing changes.
	 */
	public static void updateXmpMetadata(PDFFixedDocument document) {
		PDFXmpMetadata xmp = document.getXmpMetadata();
		PDFDocumentInformation info = document.getDocumentInformation();

		if (xmp != null && info != null) {
			xmp.updateMetadataFromDocumentInformation(info);
		}
	}

	public static void fixOptionalContentGroups(PDFFixedDocument document) {
		PDFFile pdfFile = document.getPDFFile();

		// Captured before any change so that the else branch can remove OCProperties and still
		// leave the catalog's modified flag as it was.
		boolean catalogModified = pdfFile.getDocumentCatalog().getModified();

		PDFOptionalContentProperties ocProperties = document.getOptionalContentProperties();
		// Needs at least one group; with no properties or an empty group list, OCProperties is
		// dropped from the catalog instead.
		if (ocProperties != null && !ocProperties.getOcgs().isEmpty()) {
			PDFCosArray asViewHidden = new PDFCosArray();
			PDFCosArray asPrintHidden = new PDFCosArray();
			PDFCosArray asExportHidden = new PDFCosArray();

			// ON, OFF and Locked are cleared and refilled, so a group whose default state is neither ON
			// nor OFF ends up in neither list.
			ocProperties.getOnOcgs().clear();
			// Events on the ON and OFF lists stay suspended while they are refilled and are
			// resumed after the loop; the Locked list is refilled without suspending.
			ocProperties.getOnOcgs().setSuspendEvents(true);

			ocProperties.getOffOcgs().clear();
			ocProperties.getOffOcgs().setSuspendEvents(true);

			ocProperties.getLockedOcgs().clear();

			// Per group, the default state picks ON or OFF, the locked flag picks Locked, and each
			// usage state that differs from its default adds the group's COS object to the
			// matching hidden list; for example, a group that is ON with a non-default print state
			// ends up only in ON and asPrintHidden.
			for (int i = 0; i < ocProperties.getOcgs().size(); i++) {
				if (ocProperties.getOcgs().get(i).getDefaultState() == PDFOptionalContentGroupDefaultState.ON) {
					ocProperties.getOnOcgs().add(ocProperties.getOcgs().get(i));
				} else if (ocProperties.getOcgs().get(i).getDefaultState() == PDFOptionalContentGroupDefaultState.OFF) {
					ocProperties.getOffOcgs().add(ocProperties.getOcgs().get(i));
				}

				if (ocProperties.getOcgs().get(i).isLocked()) {
					ocProperties.getLockedOcgs().add(ocProperties.getOcgs().get(i));
				}

				// Let's check the states:
				if (ocProperties.getOcgs().get(i)
						.getVisibilityState() != PDFOptionalContentGroupVisibilityState.VISIBLE_WHEN_ON) {
					asViewHidden.add(ocProperties.getOcgs().get(i).getCosOC());
				}

				if (ocProperties.getOcgs().get(i)
						.getPrintState() != PDFOptionalContentGroupPrintState.PRINT_WHEN_VISIBLE) {
					asPrintHidden.add(ocProperties.getOcgs().get(i).getCosOC());
				}

				if (ocProperties.getOcgs().get(i)
						.getExportState() != PDFOptionalContentGroupExportState.EXPORT_WHEN_VISIBLE) {
					asExportHidden.add(ocProperties.getOcgs().get(i).getCosOC());
				}
			}

			ocProperties.getOnOcgs().setSuspendEvents(false);
			ocProperties.getOffOcgs().setSuspendEvents(false);

			// The D configuration dictionary receives both the Order entry and, when needed, the
			// AS entry built below.
			PDFCosDictionary dCfgDict = ocProperties.getCosOptionalContentProperties()
					.getAsCosDictionary(PDFCosNames.D, null);

			// We will always export the order (the display tree)
			dCfgDict.put(PDFCosNames.Order, ocProperties.getDisplayTree().getNodes().getArray());

			// AS is created only when a hidden list is non-empty; each block below needs its own
			// list to be non-empty, which implies that condition, so as is set whenever it is
			// used.
			PDFCosArray as = null;

			if (asViewHidden.length() > 0 || asPrintHidden.length() > 0 || asExportHidden.length() > 0) {
				as = new PDFCosArray();
				dCfgDict.put(PDFCosNames.AS, as);
			}

			// Each usage dictionary names the same usage in Event and Category and lists the
			// hidden groups under OCGs; with two groups hidden only for print, AS holds a single
			// dictionary with Event Print, Category [Print] and those two groups.
			if (asViewHidden.length() > 0) {
				PDFCosArray asCategory = new PDFCosArray();
				asCategory.add(PDFCosNames.View);

				PDFCosDictionary asViewDict = new PDFCosDictionary();
				asViewDict.put(PDFCosNames.Event, PDFCosNames.View);
				asViewDict.put(PDFCosNames.OCGs, asViewHidden);
				asViewDict.put(PDFCosNames.Category, asCategory);

				as.add(asViewDict);
			}

			if (asPrintHidden.length() > 0) {
				PDFCosArray asCategory = new PDFCosArray();
				asCategory.add(PDFCosNames.Print);

				PDFCosDictionary asPrintDict = new PDFCosDictionary();
				asPrintDict.put(PDFCosNames.Event, PDFCosNames.Print);
				asPrintDict.put(PDFCosNames.OCGs, asPrintHidden);
				asPrintDict.put(PDFCosNames.Category, asCategory);

				as.add(asPrintDict);
			}

			if (asExportHidden.length() > 0) {
				PDFCosArray asCategory = new PDFCosArray();
				asCategory.add(PDFCosNames.Export);

				PDFCosDictionary asExportDict = new PDFCosDictionary();
				asExportDict.put(PDFCosNames.Event, PDFCosNames.Export);
				asExportDict.put(PDFCosNames.OCGs, asExportHidden);
				asExportDict.put(PDFCosNames.Category, asCategory);

				as.add(asExportDict);
			}
		} else {
			pdfFile.getDocumentCatalog().remove(PDFCosNames.OCProperties);

			// Restore original state of modified flag: (does not mark as modified)
			pdfFile.getDocumentCatalog().setModified(catalogModified);
		}
	}

	/**
	 * A null collection leaves the catalog alone; an empty one removes EmbeddedFiles; otherwise
	 * Names and EmbeddedFiles are created as needed and the attachments array is stored under
	 * Names, after sort runs.
	 */
	public static void syncFileAttachments(PDFFixedDocument document) {
		PDFFile pdfFile = document.getPDFFile();

		PDFDocumentFileAttachmentCollection fileAttachments = document.getFileAttachments();
		PDFCosDictionary names = pdfFile.getDocumentCatalog().getAsCosDictionary(PDFCosNames.Names, null);

		if (fileAttachments != null) {
			if (fileAttachments.isEmpty()) {
				// Remove attachments tree:
				if (names != null) {
					names.remove(PDFCosNames.EmbeddedFiles);

					// Names is dropped only when no key is left, so JavaScript or Dests entries
					// written by the other sync methods survive.
					if (names.size() == 0) {
						pdfFile.getDocumentCatalog().remove(PDFCosNames.Names);
					}
				}

				return;
			}

			if (names == null) {
				names = new PDFCosDictionary();
				pdfFile.getDocumentCatalog().put(PDFCosNames.Names, names);
			}

			PDFCosDictionary embeddedFiles = names.getAsCosDictionary(PDFCosNames.EmbeddedFiles, null);

			if (embeddedFiles == null) {
				embeddedFiles = new PDFCosDictionaryContainer();
				names.put(PDFCosNames.EmbeddedFiles, embeddedFiles);
			}

			fileAttachments.sort();

			embeddedFiles.put(PDFCosNames.Names, fileAttachments.getCosFileAttachmentsArray());
		}
	}

	/**
	 * Follows the same null, empty and non-empty rules as the attachment sync, applied to the
	 * JavaScript key of Names.
	 */
	public static void syncJavaScriptBlocks(PDFFixedDocument document) {
		PDFFile pdfFile = document.getPDFFile();

		PDFCosDictionary names = pdfFile.getDocumentCatalog().getAsCosDictionary(PDFCosNames.Names, null);
		PDFJavaScriptBlockCollection javaScriptBlocks = document.getJavaScriptBlocks();

		if (javaScriptBlocks != null) {
			if (javaScriptBlocks.isEmpty()) {
				// Remove blocks tree:
				if (names != null) {
					names.remove(PDFCosNames.JavaScript);

					if (names.size() == 0) {
						pdfFile.getDocumentCatalog().remove(PDFCosNames.Names);
					}
				}

				return;
			}

			if (names == null) {
				names = new PDFCosDictionary();
				pdfFile.getDocumentCatalog().put(PDFCosNames.Names, names);
			}

			// Holds the JavaScript entry of Names, created as a container dictionary when missing.
			PDFCosDictionary embeddedFiles = names.getAsCosDictionary(PDFCosNames.JavaScript, null);

			if (embeddedFiles == null) {
				embeddedFiles = new PDFCosDictionaryContainer();
				names.put(PDFCosNames.JavaScript, embeddedFiles);
			}

			javaScriptBlocks.sort();

			embeddedFiles.put(PDFCosNames.Names, javaScriptBlocks.getCosJavaScriptArray());
		}
	}

	/**
	 * Acts only when Outlines exists and carries the source marker key; the marker is removed in
	 * every such case, the whole Outlines entry goes as well when the document outline is empty,
	 * and the catalog's modified flag is put back afterwards.
	 */
	public static void removeOutlineSourceMarker(PDFFixedDocument document) {
		PDFFile pdfFile = document.getPDFFile();

		PDFCosDictionary outlines = pdfFile.getDocumentCatalog().getAsCosDictionary(PDFCosNames.Outlines, null);

		if (outlines != null && outlines.get(new PDFCosName("/Source:PDF4NET")) != null) {
			// Reset catalog modified also
			boolean modified = pdfFile.getDocumentCatalog().getModified();

			if (document.getOutline().isEmpty()) {
				pdfFile.getDocumentCatalog().remove(PDFCosNames.Outlines);
			}

			// Let's remove it if it is there:
			outlines.remove(new PDFCosName("/Source:PDF4NET"));

			// Restore the catalog modified state:
			pdfFile.getDocumentCatalog().setModified(modified);
		}
	}

	/**
	 * Page labels are removed only when there are no labeling ranges; the catalog's modified flag
	 * is saved and restored around the removal.
	 */
	public static void removeEmptyPageLabels(PDFFixedDocument document) {
		if (document.getPageLabelingRanges().isEmpty()) {
			PDFFile pdfFile = document.getPDFFile();

			// Reset catalog modified also
			boolean modified = pdfFile.getDocumentCatalog().getModified();

			// Let's remove the page labels if it is there:
			pdfFile.getDocumentCatalog().remove(PDFCosNames.PageLabels);

			// Restore the catalog modified state:
			pdfFile.getDocumentCatalog().setModified(modified);
		}
	}

	/**
	 * Uses the same null, empty and non-empty rules as the other Names sync methods, on the Dests
	 * key, and sorts destinations before storing the array.
	 */
	public static void syncNamedDestinations(PDFFixedDocument document) {
		PDFFile pdfFile = document.getPDFFile();

		PDFCosDictionary names = pdfFile.getDocumentCatalog().getAsCosDictionary(PDFCosNames.Names, null);
		PDFNamedDestinationCollection namedDestinations = document.getNamedDestinations();

		if (namedDestinations != null) {
			if (namedDestinations.isEmpty()) {
				// Remove dests tree:
				if (names != null) {
					names.remove(PDFCosNames.Dests);

					if (names.size() == 0) {
						pdfFile.getDocumentCatalog().remove(PDFCosNames.Names);
					}
				}

				return;
			}

			if (names == null) {
				names = new PDFCosDictionary();
				pdfFile.getDocumentCatalog().put(PDFCosNames.Names, names);
			}

			PDFCosDictionary dests = names.getAsCosDictionary(PDFCosNames.Dests, null);

			if (dests == null) {
				dests = new PDFCosDictionaryContainer();
				names.put(PDFCosNames.Dests, dests);
			}

			namedDestinations.sortDestinations();

			dests.put(PDFCosNames.Names, namedDestinations.getCosNamedDestinations());
			dests.put(PDFCosNames.Kids, null);
		}
	}

	/**
	 * Calls subsetFonts with the same session id on every page, in index order; nothing happens
	 * when the page collection is null.
	 */
	public static void applyToPages(PDFFixedDocument document, int sessionID) {
		PDFPageCollection pages = document.getPages();

		if (pages != null) {
			for (int i = 0; i < pages.size(); i++) {
				document.getPages().get(i).subsetFonts(sessionID);
			}
		}
	}

	/**
	 * Folds each top-level field's DR into the form's DR through PageUtils.mergeResources,
	 * carrying the result from field to field, and writes DR back even when the form has no Fields
	 * array.
	 */
	public static void mergeFormResources(PDFFixedDocument document) {
		PDFForm form = document.getForm();

		if (form != null) {
			PDFCosDictionary drDict = form.getCosForm().getAsCosDictionary(PDFCosNames.DR, null);
			PDFCosArray fields = form.getCosForm().getAsCosArray(PDFCosNames.Fields, null);

			if (fields != null) {
				for (int i = 0; i < fields.length(); i++) {
					PDFCosDictionary fDict = fields.getAsCosDictionary(i, null);
					if (fDict != null) {
						// The field's modified flag is restored after Parent is cleared, so this
						// cleanup does not mark the field dictionary as changed.
						boolean modified = fDict.getModified();
						fDict.put(PDFCosNames.Parent, null);
						fDict.setModified(modified);

						PDFCosDictionary fieldDrDict = fDict.getAsCosDictionary(PDFCosNames.DR, null);

						if (fieldDrDict != null) {
							drDict = PageUtils.mergeResources(drDict, fieldDrDict);
						}
					}
				}
			}

			form.getCosForm().put(PDFCosNames.DR, drDict);
		}
	}
}
