package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.annotations.PDFAnnotation;
import com.evnotor.pdf4java.annotations.PDFPopupAnnotation;
import com.evnotor.pdf4java.core.cos.IPDFCosObjectContainer;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosBoolean;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosDocumentCatalog;
import com.evnotor.pdf4java.core.cos.PDFCosIndirectReference;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosRawString;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.internal.CosOutputWriter;
import com.evnotor.pdf4java.core.internal.utility.CodePointUtils;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.core.internal.xml.XfdfAnnotationContext;
import com.evnotor.pdf4java.core.internal.xml.XmlDocument;
import com.evnotor.pdf4java.core.internal.xml.XmlName;
import com.evnotor.pdf4java.core.internal.xml.XmlNode;
import com.evnotor.pdf4java.core.io.FileMode;
import com.evnotor.pdf4java.core.io.FileStream;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.security.PDFNoCryptSecurityHandler;
import com.evnotor.pdf4java.internal.contentstream.FormFieldUtils;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Use this class to programmatically fill-out and modify the contents of a PDF document form.
 */
public class PDFForm {
	private boolean hadAcroForm;
	private PDFFormFillOptions formFillOptions;
	private PDFCosDictionary cosForm;
	private PDFFixedDocument document;
	private PDFFieldCollection fields;
	private PDFCalculatedFieldCollection calculatedFields;

//#region Constructors

	/**
	 * Create a PDFForm for the input document
	 *
	 * @param document The document
	 * @param docCatalog The document catalog
	 */
	public PDFForm(PDFFixedDocument document, PDFCosDictionary docCatalog) {
		this.document = document;
		this.hadAcroForm = true;

		// Get the form or create a new one if it does not exist
		this.cosForm = docCatalog.getAsCosDictionary(PDFCosNames.AcroForm, null);
		// A document without an AcroForm gets an empty one, with an empty Fields array, linked
		// into the catalog right away.
		if (this.cosForm == null) {
			hadAcroForm = false;
			this.cosForm = new PDFCosDictionaryContainer();
			this.cosForm.put(PDFCosNames.Fields, new PDFCosArray());
			docCatalog.put(PDFCosNames.AcroForm, this.cosForm);
		}

		this.fields = new PDFFieldCollection(this, null);
		this.calculatedFields = new PDFCalculatedFieldCollection(this);
		this.formFillOptions = new PDFFormFillOptions();
	}

//#endregion

//#region Properties

	/**
	 * Get form fill options
	 */
	public PDFFormFillOptions getFormFillOptions() {
		return formFillOptions;
	}

	/**
	 * Set form fill options
	 *
	 * @param options New options
	 */
	public void setFormFillOptions(PDFFormFillOptions options) throws IllegalArgumentException {
		if (options == null) {
			throw new IllegalArgumentException("options cannot be null");
		}
		this.formFillOptions = options;
	}

	/**
	 * Get the {@link PDFCosDictionary} of the form
	 */
	public PDFCosDictionary getCosForm() {
		return this.cosForm;
	}

	/**
	 * Get the document of this form
	 */
	public PDFFixedDocument getDocument() {
		return this.document;
	}

	/**
	 * Get the complete list of fields
	 */
	public PDFFieldCollection getFields() {
		return this.fields;
	}

	/**
	 * Get a field by its fully qualified name
	 *
	 * @param name Fully qualified field identifier
	 */
	public PDFField getField(String name) {
		return this.fields.get(name);
	}

	/**
	 * Get a field by its index in the list
	 *
	 * @param index The index
	 */
	public PDFField getField(int index) {
		return this.fields.get(index);
	}

	/**
	 * Get the list of fields that are calculated via JavaScript
	 *
	 * @return The list of calculated fields
	 */
	public PDFCalculatedFieldCollection getCalculatedFields() {
		return this.calculatedFields;
	}

	/**
	 * Get a value indicating if the form should request the viewer to regenerate fields appearance
	 *
	 * @return true if fields appearance should be regenerated when viewer is loading the PDF file; otherwise, false
	 */
	public boolean getNeedAppearances() {
		// An absent NeedAppearances entry reads as false.
		return this.cosForm.getAsBool(PDFCosNames.NeedAppearances, false);
	}

	/**
	 * Set a value indicating if the form should request the viewer to regenerate fields appearance
	 *
	 * Default is false
	 *
	 * @param value true if fields appearance should be regenerated when viewer is loading the PDF file; otherwise, false
	 */
	public void setNeedAppearances(boolean value) {
		this.cosForm.put(PDFCosNames.NeedAppearances, new PDFCosBoolean(value));
	}

//#endregion

//#region Methods

	/**
	 * Add a field to the {@link #getFields()} collection or associate its widgets with an existing
	 * field with the same name.
	 *
	 * @param widget The field to add/merge
	 * @param fullName The fully qualified field identifier
	 */
	void mergeField(PDFField widget, String fullName) {
		// When the constructor had to create the AcroForm, the catalog is flagged as modified so
		// that the new AcroForm entry gets written out.
		if (!hadAcroForm) {
			this.document.getPDFFile().getDocumentCatalog().setModified(true);
		}

		PDFField field = this.fields.get(fullName);
		// A field with this full name already exists: the new field's widgets are moved to it,
		// as kids of its dictionary.
		if (field != null) {
			field.prepareForMerge();
			widget.prepareForMerge();
			for (int i = 0; i < widget.getWidgets().size(); i++) {
				field.adoptWidget(widget.getWidgets().get(i));
			}

			return;
		}

		PDFCosDictionary parent = null;

		PDFCosArray kids = this.cosForm.getAsCosArray(PDFCosNames.Fields, null);

		ArrayList<PDFCosDictionary> intermediateFields = widget.getIntermediateFields();
		// Precondition: getIntermediateFields() is non-empty and ordered from the top-level field
		// down to the leaf, because matching starts at the root Fields array and descends one Kids
		// level per entry. If the top entry is already in Fields, the whole chain is already
		// linked into the tree, so there is nothing to merge.
		if (kids.indexOf(intermediateFields.get(0)) != -1) {
			return;
		}

		// Walk the chain level by level, matching each entry by its partial name T against the
		// current Kids array. For "A.B.C" with "A" and "B" already present, A and B match and C is
		// attached under the existing B.
		for (int i = 0; i < intermediateFields.size(); i++) {
			// Find matching field
			boolean found = false;
			String name = intermediateFields.get(i).getAsString(PDFCosNames.T, "");
			for (int j = 0; j < kids.length(); j++) {
				PDFCosDictionary candidate = kids.getAsCosDictionary(j, null);
				if (candidate != null && candidate.getAsString(PDFCosNames.T, "").equals(name)) {
					found = true;
					parent = candidate;
					kids = parent.getAsCosArray(PDFCosNames.Kids, null);
					break;
				}
			}

			// If this is a new field
			if (!found) {
				// No match at this level, add field and return
				if (parent != null) {
					intermediateFields.get(i).put(PDFCosNames.Parent, parent);
				}
				else {
					intermediateFields.get(i).remove(PDFCosNames.Parent);
				}
				kids.add(intermediateFields.get(i));
				return;
			}

			// If this was the last intermediate field
			// Merge the widget with the existing one
			if (i + 1 == intermediateFields.size()) {
				FormFieldUtils.ensureWidgetAnnotation(parent);
				FormFieldUtils.ensureWidgetAnnotation(intermediateFields.get(i));

				PDFCosArray newKids = parent.getAsCosArray(PDFCosNames.Kids, null);
				PDFCosArray widgetKids = (PDFCosArray) intermediateFields.get(i).get(PDFCosNames.Kids);
				for (int j = 0; j < widgetKids.length(); j++) {
					PDFCosDictionary w = widgetKids.getAsCosDictionary(j, null);
					newKids.add(w);
					w.put(PDFCosNames.Parent, parent);
				}
			}

			// Failed to get Kids entry of intermediate field.
			else if (kids == null) {
				return;
			}
		}
	}

	/**
	 * Detach a field from its parents, removing parents that are left without kids
	 *
	 * @param field The field
	 */
	void detachField(PDFField field) {
		PDFCosDictionary kid = field.getCosField();
		PDFCosDictionary parent = kid.getAsCosDictionary(PDFCosNames.Parent, null);
		// Climb toward the root and remove the kid from its parent's Kids. Stop as soon as a
		// parent still has other kids, since that parent must stay. A parent left empty becomes
		// the next kid to remove. A top-level field gets cosForm as its Parent in loadFields, and
		// cosForm has Fields but no Kids, so the climb ends there with that field still in kid.
		while (parent != null) {
			PDFCosArray kids = parent.getAsCosArray(PDFCosNames.Kids, null);
			if (kids == null) {
				break;
			}

			kid.put(PDFCosNames.Parent, null);
			kids.remove(kid);

			if (kids.length() > 0) {
				kid = null;
				break;
			}

			kid = parent;
			parent = kid.getAsCosDictionary(PDFCosNames.Parent, null);
		}

		// kid is non-null only when the whole chain up to a top-level node became empty. That node
		// is then removed from the form's Fields array.
		if (kid != null) {
			((PDFCosArray) this.getCosForm().get(PDFCosNames.Fields))
					.remove(kid);
		}
	}

	/**
	 * Initialize form by collecting fields and fill-in data in the file
	 */
	public void loadFields() {
		// Ignore if the object is missing
		if (this.cosForm == null) {
			return;
		}

		this.fields.clear();

		// Get the Fields array
		PDFCosArray rootFields = this.cosForm.getAsCosArray(PDFCosNames.Fields, null);
		// Iterate backwards so that removeAt does not shift entries that have not been visited
		// yet. Entries that are not dictionaries are dropped from Fields.
		for (int i = rootFields.length() - 1; i >= 0; i--) {
			PDFCosDictionary field = rootFields.getAsCosDictionary(i, null);
			if (field != null) {
				// Top-level fields get the form dictionary as their Parent, which detachField
				// relies on to stop climbing. The modified flag is reset so this link alone does
				// not count as a change.
				field.put(PDFCosNames.Parent, this.cosForm);
				field.setModified(false);
			} else {
				rootFields.removeAt(i);
			}
		}

		FormFieldUtils.collectFields(rootFields, this.fields, true);
		for (int i = 0; i < this.fields.size(); i++) {
			PDFField field = this.fields.get(i);
			field.setForm(this);
			for (int j = 0 ; j < field.getWidgets().size(); j++) {
				// Find the page that holds the widget
				int widgetLocation = -1;
				// Each widget is searched across all pages, so the cost grows with pages ×
				// widgets. A widget is located either by identity in Annots, or, for dictionaries
				// read from the file, by matching the source object number of an indirect
				// reference. The first matching page wins. Widgets on no page are left unattached.
				for (int k = 0; k < this.document.getPages().size(); k++) {
					PDFCosDictionary pagePdfCos = this.document.getPages().get(k).getContentStreamContainer();
					PDFCosArray annots = pagePdfCos.getAsCosArray(PDFCosNames.Annots, null);
					if (annots == null) {
						PDFCosIndirectReference r = pagePdfCos.getAsCosIndirectReference(PDFCosNames.Annots, null);
						if (r != null) {
							annots = this.document.getPDFFile().getCosFile()
									.resolveObject(r, this.document.getPDFFile().getCosFile().getParser(), true, "");
						}
					}

					if (annots != null) {
						if (annots.indexOf(field.getWidgets().get(j).getCosAnnotation()) != -1) {
							widgetLocation = k;
						} else if (field.getWidgets().get(j).getCosAnnotation() instanceof PDFCosDictionaryContainer) {
							PDFCosDictionaryContainer wcontainer = (PDFCosDictionaryContainer) field.getWidgets().get(j).getCosAnnotation();
							for (int l = 0; l < annots.length(); l++) {
								PDFCosIndirectReference r = annots.getAsCosIndirectReference(l, null);
								if (r != null && r.getObjectNumber() == wcontainer.getSourceObjectNumber()) {
									widgetLocation = k;
								}
							}
						}
					}

					if (widgetLocation != -1) {
						break;
					}
				}

				if (widgetLocation >= 0) {
					// A field with several widgets on the page is listed once.
					if (this.document.getPages().get(widgetLocation).getFields().get(field.getName()) != field)
						this.document.getPages().get(widgetLocation).getFields().addFieldToCollection(field);
					field.getWidgets().get(j).setPage(this.document.getPages().get(widgetLocation));
				}
			}
		}

		// Set initial state values
		HashMap<PDFCosDictionary, Boolean> dic = new HashMap<PDFCosDictionary, Boolean>();
		// One key is used for the whole pass, and dic makes sure each dictionary is visited once
		// even if it is reachable through several Kids arrays.
		this.applyModifiedState(this.cosForm.getAsCosArray(PDFCosNames.Fields, null), false, dic, new Random().nextInt());
	}

	/**
	 * The fields collection is emptied and the catalog's AcroForm is replaced by a new dictionary
	 * with an empty Fields array.
	 */
	public void clearForm() {
		this.fields.clear();
		this.cosForm = new PDFCosDictionaryContainer();
		this.cosForm.put(PDFCosNames.Fields, new PDFCosArray());
		this.document.getPDFFile().getDocumentCatalog().put(PDFCosNames.AcroForm, this.cosForm);
	}

	/**
	 * Recursively sets the modified state on every field dictionary reachable through Kids, as
	 * well as on each AP dictionary and its N entry.
	 */
	void applyModifiedState(PDFCosArray arr, boolean status, HashMap<PDFCosDictionary, Boolean> dic, int key) {
		for (int i = 0; i < arr.length(); i++) {
			PDFCosDictionary item = arr.getAsCosDictionary(i, null);
			if (item != null && !dic.containsKey(item)) {
				item.setModified(status);
				dic.put(item, true);

				PDFCosArray kids = item.getAsCosArray(PDFCosNames.Kids, null);
				if (kids != null) {
					this.applyModifiedState(kids, status, dic, key);
				}

				PDFCosDictionary n = item.getAsCosDictionary(PDFCosNames.AP, null);
				if (n != null) {
					n.forceModifiedReset(status, key);
					n = n.getAsCosDictionary(PDFCosNames.N, null);
					if (n != null) {
						n.setModified(status);
						n.forceModifiedReset(status, key);
					}
				}
			}
		}
	}

	/**
	 * Import field values from an external data file
	 *
	 * @param path The path to the file
	 * @param format The format of the file
	 * @param type The types of data to import
	 */
	public void importData(String path, PDFFormDataFormat format, int type) {
		try (FileStream file = new FileStream(path, FileMode.OPEN_READ)) {
			this.importData(file, format, type);
		}
	}

	/**
	 * Import field values from an external data file
	 *
	 * @param stream The stream containing the file
	 * @param format The format of the file
	 * @param type The types of data to import
	 */
	public void importData(Stream stream, PDFFormDataFormat format, int type) {
		// The formats are checked independently, and an unrecognized format does nothing. XML
		// import ignores type.
		if (format == PDFFormDataFormat.FDF) {
			FdfData fdf = FdfData.parse(stream);
			applyFdfData(fdf, type);
		}

		if (format == PDFFormDataFormat.XFDF) {
			XfdfData xfdf = XfdfData.parse(stream);
			applyXfdfData(xfdf, type);
		}

		if (format == PDFFormDataFormat.XML) {
			this.importXmlData((stream));
		}
	}

	/**
	 * type is a bit set: 1 imports field values, 2 imports annotations, 3 imports both.
	 */
	void applyFdfData(FdfData data, int type) {
		// Import field values
		if ((type & 1) == 1) {
			for (int i = 0; i < data.getFields().size(); i++) {
				FdfField f = data.getFields().get(i);
				PDFField p = this.fields.get(f.getFullName());
				if (p != null) {
					// A field that fails to update is skipped so that the remaining fields are
					// still imported.
					try {
						p.updateFromFDFField(f);
					} catch (Exception e1) {
						// Fields that fail to update are skipped
					}
				}
			}
		}

		// Import annotations (annots)
		if ((type & 2) == 2) {
			for (int i = 0; i < data.getAnnotations().size(); i++) {
				PDFAnnotation annot = data.getAnnotations().get(i);
				// Page is a zero-based index; annotations with a missing (-1) or out-of-range page
				// are dropped. The entry is removed because it only carries placement within the
				// data file.
				int page = (int) annot.getCosAnnotation().getAsNumber(PDFCosNames.Page, -1.0);
				if (page >= 0 && page < this.document.getPages().size()) {
					annot.getCosAnnotation().remove(PDFCosNames.Page);
					this.document.getPage(page).getAnnotations().add(annot);
				}
			}
		}
	}

	void applyXfdfData(XfdfData data, int type) {
		// Import field values
		if ((type & 1) == 1) {
			XfdfFieldList currentLevel = data.getFields();
			if (currentLevel != null) {
				for (int i = 0; i < currentLevel.size(); i++) {
					PDFField p = this.fields.get(currentLevel.get(i).getFullName());
					if (p != null) {
						try {
							p.updateFromXFDFField(currentLevel.get(i));
						} catch (Exception ignored) {
							// Fields that fail to update are skipped
						}
					}
				}
			}
		}

		// Import annotations (annots)
		if ((type & 2) == 2) {
			ArrayList root = data.getAnnotationNodes();
			if (root != null) {
				XfdfAnnotationContext context = new XfdfAnnotationContext();
				for (int i = 0; i < root.size(); i++) {
					PDFAnnotation annot = PDFAnnotation.createFromXFDF((XmlNode) root.get(i), context);
					// Elements that are no annotation the library knows are skipped.
					if (annot == null) {
						continue;
					}
					int page = (int) annot.getCosAnnotation().getAsNumber(PDFCosNames.Page, -1.0);
					if (page >= 0 && page < this.document.getPages().size()) {
						annot.getCosAnnotation().remove(PDFCosNames.Page);
						this.document.getPage(page).getAnnotations().add(annot);
						// The popup read inside its parent's element goes on the same page.
						if (annot.getPopup() != null) {
							annot.getPopup().getCosAnnotation().remove(PDFCosNames.Page);
							this.document.getPage(page).getAnnotations().add(annot.getPopup());
						}
					}
				}
			}
		}
	}

	private void importXmlData(Stream stream) throws IllegalArgumentException {
		XmlDocument data = new XmlDocument();
		data.load(stream);
		// The qualified root name must be exactly "fields", which is the root written by
		// exportXmlData.
		if (!data.getRoot().getName().getQualifiedName().equals("fields")) {
			throw new IllegalArgumentException("The XML form data stream is not valid");
		}

		applyXmlFields(data.getRoot().getChildren());
	}

	private void applyXmlFields(ArrayList<XmlNode> data) {
		XmlName originalKey = new XmlName("xfdf:original");
		for (int i = 0; i < data.size(); i++) {
			boolean found = false;

			String name = data.get(i).getValue();
			String[] value = new String[] {name};

			// Check for explicit value field
			if (!data.get(i).getChildren().isEmpty()) {
				ArrayList<String> vals = new ArrayList<String>();
				for (int k = 0; k < data.get(i).getChildren().size(); k++) {
					if (data.get(i).getChildren().get(k).getName().getLocalName().equals("value")) {
						vals.add(data.get(i).getChildren().get(k).getValue());
					}
				}

				if (!vals.isEmpty()) {
					value = vals.toArray(new String[0]);
					found = true;
				}
			}

			// Search your way up the tree for the fully qualified name
			XmlNode node = data.get(i).getParent();
			String fn = "";
			// Only a node with explicit value children contributes its own name. For any other
			// node the name comes from its ancestors alone, and the node's own value is used.
			if (found) {
				if (data.get(i).getAttributes().containsKey(originalKey)) {
					fn = String.valueOf(data.get(i).getAttributes().get(originalKey));
				} else {
					fn = data.get(i).getName().getLocalName();
				}
			}
			while (!node.getName().getQualifiedName().equals("fields")) {
				if (!fn.isEmpty()) {
					fn = "." + fn;
				}

				if (node.getAttributes().containsKey(originalKey)) {
					fn = node.getAttributes().get(originalKey) + fn;
				} else {
					fn = node.getName().getQualifiedName() + fn;
				}

				node = node.getParent();
			}

			PDFField field = this.fields.get(fn);
			if (field != null) {
				try {
					field.updateFromXMLField(value);
				} catch (Exception ignored) {}
			}

			// Nodes with explicit values are not descended into. All others are, so values nested
			// at any depth are reached.
			if (data.get(i).getChildren() != null && !found) {
				this.applyXmlFields(data.get(i).getChildren());
			}
		}
	}

	/**
	 * Export the field values and annotations to an external data file
	 *
	 * @param path The path to the outputs file
	 * @param format The format of the file
	 * @param href The associated PDF file
	 * @param type The types of data to export
	 */
	public void exportData(String path, PDFFormDataFormat format, String href, int type) {
		try (FileStream fout = new FileStream(path, FileMode.CREATE_NEW)) {
			this.exportData(fout, format, href, type);
		}
	}

	/**
	 * Export the field values and annotations to an external data file
	 *
	 * @param stream The outputs stream
	 * @param format The format of the file
	 * @param href The associated PDF file
	 * @param type The types of data to export
	 */
	public void exportData(Stream stream, PDFFormDataFormat format, String href, int type) {
		if (format == PDFFormDataFormat.FDF) {
			this.exportFdf(stream, href, type);
		}
		if (format == PDFFormDataFormat.XFDF) {
			this.exportXfdf(stream, href, type);
		}
		if (format == PDFFormDataFormat.XML) {
			this.exportXmlData(stream);
		}
	}

	private void exportFdf(Stream stream, String href, int type) {
		CosOutputWriter fout = new CosOutputWriter(1, stream, new PDFNoCryptSecurityHandler(), false);
		fout.initialize(new long[2]);

		PdfStreamWriter.writeAscii(stream, "%FDF-1.2\n");

		// Create trailer
		long objectNo = 1;
		PDFCosDictionaryContainer trailerDic = new PDFCosDictionaryContainer();
		// The trailer dictionary is numbered first, as object 1, so that "/Root 1 0 R" written at
		// the end refers to it.
		objectNo = trailerDic.assignObjectNumber(fout, objectNo);

		PDFCosDictionary fdfDic = new PDFCosDictionary();
		trailerDic.put(PDFCosNames.FDF, fdfDic);
		fdfDic.put(PDFCosNames.F, new PDFCosString(href));
		PDFCosArray idArr = new PDFCosArray();
		// Precondition: the document ID holds at least 32 bytes. The first 16 and the next 16 are
		// written as the two ID strings.
		idArr.add(new PDFCosRawString(CodePointUtils.toHexString(this.document.getID(), 0, 16)));
		idArr.add(new PDFCosRawString(CodePointUtils.toHexString(this.document.getID(), 16, 16)));
		fdfDic.put(PDFCosNames.ID, idArr);

		// Export file fields
		if ((type & 1) == 1) {
			PDFCosArray fields = new PDFCosArray();
			fdfDic.put(PDFCosNames.Fields, fields);
			PDFCosArray arrFields = this.cosForm.getAsCosArray(PDFCosNames.Fields, null);
			if (arrFields != null) {
				for (int i = 0; i < arrFields.length(); i++) {
					this.buildFdfFields(fields, arrFields.getAsCosDictionary(i, null));
				}
			}
		}

		// Export file annotations
		if ((type & 2) == 2) {
			PDFCosArray arrAnnots = new PDFCosArray();
			fdfDic.put(PDFCosNames.Annots, arrAnnots);
			for (int i = 0; i < this.document.getPages().size(); i++) {
				PDFPage p = this.document.getPage(i);
				for (int j = 0; j < p.getAnnotations().size(); j++) {
					PDFCosDictionary annotDic = p.getAnnotation(j).getCosAnnotation();
					String annotType = annotDic.getAsString(PDFCosNames.Subtype, "");
					// Widgets are exported through Fields. Link, Movie, PrinterMark, Screen and
					// TrapNet annotations are not exported at all.
					if (!(annotType.equals("/Link") ||
							annotType.equals("/Movie") ||
							annotType.equals("/Widget") ||
							annotType.equals("/PrinterMark") ||
							annotType.equals("/Screen") ||
							annotType.equals("/TrapNet"))) // exclude these annotation types
					{
						// The shallow clone is edited in place of the page's annotation
						// dictionary. Page holds the zero-based page index that the FDF and XFDF
						// import uses to place the annotation again.
						PDFCosDictionary annot = (PDFCosDictionary) annotDic.shallowClone();
						annot.remove(PDFCosNames.P);
						annot.put(PDFCosNames.Page, new PDFCosNumber(i));
						arrAnnots.add(annot);
					}
				}
			}
		}

		// Write to file
		HashMap<?, ?> objs  = PDFCosDocumentCatalog.transformPDFObjectGraphIntoList(trailerDic);
		// All objects get numbers before any object is written, so references between objects can
		// be resolved. objectNo is the next free number, hence the -1.
		for (Map.Entry<?, ?> entry : objs.entrySet()) {
			IPDFCosObjectContainer pdfObject = (IPDFCosObjectContainer) entry.getKey();
			objectNo = pdfObject.assignObjectNumber(fout, objectNo);
		}
		fout.setLastObjectNumber(objectNo - 1);
		for (Map.Entry<?, ?> entry : objs.entrySet()) {
			IPDFCosObjectContainer pdfObject = (IPDFCosObjectContainer) entry.getKey();
			pdfObject.write(fout, pdfObject.getNumber());
		}
		PdfStreamWriter.writeAscii(stream, "trailer\n<</Root 1 0 R>>\n");
		stream.flush();
	}

	/**
	 * Only T, Kids and V are copied. A dictionary without T is skipped together with its whole
	 * subtree.
	 */
	private void buildFdfFields(PDFCosArray arr, PDFCosDictionary field) {
		PDFCosObject name = field.get(PDFCosNames.T);
		if (name != null) {
			PDFCosDictionary newField = new PDFCosDictionary();
			newField.put(PDFCosNames.T, name);
			PDFCosArray kids = field.getAsCosArray(PDFCosNames.Kids, null);
			if (kids != null) {
				PDFCosArray newKids = new PDFCosArray();
				newField.put(PDFCosNames.Kids, newKids);
				for (int i = 0; i < kids.length(); i++) {
					this.buildFdfFields(newKids, kids.getAsCosDictionary(i, null));
				}
			}

			if (field.get(PDFCosNames.V) != null) {
				newField.put(PDFCosNames.V, field.get(PDFCosNames.V));
			}

			arr.add(newField);
		}
	}

	private void exportXfdf(Stream stream, String href, int type) {
		XMLOutputFactory factory = XMLOutputFactory.newInstance();

		try {
			// Create the stream writer
			XMLStreamWriter reader = factory.createXMLStreamWriter(stream.asOutputStream());

			// Write head
			reader.writeStartElement("", "xfdf", "http://ns.adobe.com/xfdf/");
			reader.writeAttribute("xmlns", "http://ns.adobe.com/xfdf/");

			// Write reference
			reader.writeStartElement("f");
			reader.writeAttribute("href", href);
			reader.writeEndElement();

			// Write file identifiers
			reader.writeStartElement("ids");
			String id = CodePointUtils.toHexString(this.document.getID(), 0, 16);
			reader.writeAttribute("original", id.substring(1, id.length() - 1));
			id = CodePointUtils.toHexString(this.document.getID(), 16, 16);
			reader.writeAttribute("modified", id.substring(1, id.length() - 1));
			reader.writeEndElement();

			// Export file fields
			if ((type & 1) == 1) {
				reader.writeStartElement("fields");
				PDFCosArray arrFields = this.cosForm.getAsCosArray(PDFCosNames.Fields, null);
				if (arrFields != null) {
					for (int i = 0; i < arrFields.length(); i++) {
						this.writeXfdfField(reader, arrFields.getAsCosDictionary(i, null));
					}
				}

				reader.writeEndElement();
			}

			// Export file annotations
			if ((type & 2) == 2) {
				reader.writeStartElement("annots");
				for (int i = 0; i < this.document.getPages().size(); i++) {
					PDFPage p = this.document.getPage(i);
					for (int j = 0; j < p.getAnnotations().size(); j++) {
						// A popup with a parent goes out inside its parent's element only.
						if (!(p.getAnnotation(j) instanceof PDFPopupAnnotation && p.getAnnotation(j).getCosAnnotation().get(PDFCosNames.Parent) != null)) {
							p.getAnnotation(j).exportAsXFDF(reader, i);
						}
					}
				}
				reader.writeEndElement();
			}

			// Close document
			reader.writeEndElement();
			reader.flush();
		} catch (XMLStreamException ignored) { }

		stream.flush();
	}

	/**
	 * Write the field in XFDF format recursively
	 * @param reader The XML writer
	 * @param field The field
	 * @throws XMLStreamException Failed to write field
	 */
	private void writeXfdfField(XMLStreamWriter reader, PDFCosDictionary field) throws XMLStreamException {
		String name = field.getAsString(PDFCosNames.T, "");
		String value = field.getAsString(PDFCosNames.V, "");
		PDFCosArray valueArr = field.getAsCosArray(PDFCosNames.V, null);
		PDFCosArray kids = field.getAsCosArray(PDFCosNames.Kids, null);
		// A node is written when it has a name or kids, so a nameless widget without kids is left
		// out.
		if (!name.isEmpty() || kids != null) {
			reader.writeStartElement("field");
			reader.writeAttribute("name", name);
			if (kids != null) {
				for (int i = 0; i < kids.length(); i++) {
					this.writeXfdfField(reader, kids.getAsCosDictionary(i, null));
				}
			}

			// Write values
			if (valueArr != null) {
				for (int i = 0; i < valueArr.length(); i++) {
					reader.writeStartElement("value");
					reader.writeCharacters(valueArr.get(i).toString());
					reader.writeEndElement();
				}
			}
			else if (!value.isEmpty()) {
				reader.writeStartElement("value");
				// A value starting with "/" is a PDF name: the slash is dropped and the rest is
				// decoded.
				if (value.startsWith("/")) {
					value = Utils.decodePDFName(value.substring(1));
				}
				reader.writeCharacters(value);
				reader.writeEndElement();
			}

			reader.writeEndElement();
		}
	}

	private void exportXmlData(Stream stream) {
		XMLOutputFactory factory = XMLOutputFactory.newInstance();

		try {
			// Create the stream writer
			XMLStreamWriter reader = factory.createXMLStreamWriter(stream.asOutputStream());

			// Write xml declaration
			PdfStreamWriter.writeAscii(stream,"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");

			// Write the root element
			reader.writeStartElement("fields");
			// The namespace is declared on the root so that the xfdf:original attributes written
			// below resolve to it.
			reader.writeNamespace("xfdf", "http://ns.adobe.com/xfdf-transition/");

			// Write the fields
			PDFCosArray arrFields = this.cosForm.getAsCosArray(PDFCosNames.Fields, null);
			if (arrFields != null) {
				for (int i = 0; i < arrFields.length(); i++) {
					writeXmlField(reader, arrFields.getAsCosDictionary(i, null));
				}
			}

			reader.writeEndElement();
			reader.flush();
		} catch (XMLStreamException ignored) { }

		stream.flush();
	}

	/**
	 * Write field in XML format recursively
	 *
	 * @param xmlWriter The XML writer
	 * @param field The Field
	 * @throws XMLStreamException Failed to write field
	 */
	private void writeXmlField(XMLStreamWriter xmlWriter, PDFCosDictionary field) throws XMLStreamException {
		String name = field.getAsString(PDFCosNames.T, "");
		String value = field.getAsString(PDFCosNames.V, "");
		PDFCosArray valueArr = field.getAsCosArray(PDFCosNames.V, null);
		PDFCosArray kids = field.getAsCosArray(PDFCosNames.Kids, null);

		// Unlike XFDF export, a nameless field is skipped together with its subtree.
		if (!name.isEmpty()) {
			// A field name that is not a usable element name is sanitized, and the exact name is
			// kept in xfdf:original for import. For example, "1st Name" becomes <stName
			// xfdf:original="1st Name">. A name that sanitizes to nothing, such as "123", falls
			// back to "field".
			String aux = sanitizeXmlName(name);
			if (!aux.equals(name)) {
				if (aux.isEmpty()) {
					xmlWriter.writeStartElement("field");
				} else {
					xmlWriter.writeStartElement(aux);
				}

				xmlWriter.writeAttribute("http://ns.adobe.com/xfdf-transition/", "original", name);
			} else {
				xmlWriter.writeStartElement(name);
			}

			if (kids != null) {
				for (int i = 0; i < kids.length(); i++) {
					writeXmlField(xmlWriter, kids.getAsCosDictionary(i, null));
				}
			}

			// Write values
			if (valueArr != null) {
				for (int i = 0; i < valueArr.length(); i++) {
					xmlWriter.writeStartElement("value");
					xmlWriter.writeCharacters(valueArr.get(i).toString());
					xmlWriter.writeEndElement();
				}
			}
			else if (!value.isEmpty()) {
				if (value.startsWith("/")) {
					value = Utils.decodePDFName(value.substring(1));
				}
				xmlWriter.writeCharacters(value);
			}

			xmlWriter.writeEndElement();
		}
	}

	/**
	 * Strip leading digits and all non letter/digit characters so the name can be used as an XML element name
	 */
	private String sanitizeXmlName(String aux) {
		StringBuilder sb = new StringBuilder();
		int i;
		for (i = 0; i < aux.length(); i++) {
			if (!Character.isDigit(aux.charAt(i))) {
				break;
			}
		}

		for (; i < aux.length(); i++) {
			if (Character.isLetterOrDigit(aux.charAt(i))) {
				sb.append(aux.charAt(i));
			}
		}

		return sb.toString();
	}

	/**
	 * Flatten fields into the page content streams
	 */
	public void flattenFields() {
		for (int i = 0; i < this.document.getPages().size(); i++) {
			this.document.getPages().get(i).flattenFormFields(false);
		}

		this.clearForm();
	}

	/**
	 * Flatten a field into the page content stream
	 *
	 * @param field The field to flatten
	 */
	public void flattenField(PDFField field) {
		this.flattenField(field, null);
	}

	/**
	 * Flatten a field into the page content stream
	 *
	 * @param field The field to flatten
	 * @param parent The parent structure element that will contain the flattened appearance
	 */
	public void flattenField(PDFField field, PDFStructureElement parent) {
		// Get widgets
		for (int i = field.getWidgets().size() - 1; i >= 0; i--) {
			field.getWidgets().get(i).flatten(parent);
		}
	}

//#endregion
}
