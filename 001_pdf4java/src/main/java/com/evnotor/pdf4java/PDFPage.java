package com.evnotor.pdf4java;

import com.evnotor.pdf4java.actions.PDFAction;
import com.evnotor.pdf4java.annotations.PDFAnnotation;
import com.evnotor.pdf4java.annotations.PDFAnnotationCollection;
import com.evnotor.pdf4java.annotations.PDFAnnotationType;
import com.evnotor.pdf4java.annotations.PDFMarkupAnnotation;
import com.evnotor.pdf4java.annotations.PDFPopupAnnotation;
import com.evnotor.pdf4java.core.cos.IPDFCosObjectContainer;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosIndirectReference;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.internal.PDFCustomCosNames;
import com.evnotor.pdf4java.core.exceptions.PDFInvalidDataException;
import com.evnotor.pdf4java.core.filters.PDFFilter;
import com.evnotor.pdf4java.core.internal.CosFileReader;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.document.PDFPageSize;
import com.evnotor.pdf4java.document.PDFPageTabOrder;
import com.evnotor.pdf4java.document.PDFXmpMetadata;
import com.evnotor.pdf4java.forms.PDFField;
import com.evnotor.pdf4java.forms.PDFFieldCollection;
import com.evnotor.pdf4java.forms.PDFFieldWidget;
import com.evnotor.pdf4java.forms.PDFFieldWidgetVisibility;
import com.evnotor.pdf4java.graphics.PDFDisplayRectangle;
import com.evnotor.pdf4java.graphics.PDFGroupXObject;
import com.evnotor.pdf4java.graphics.PDFPageCanvas;
import com.evnotor.pdf4java.graphics.PDFPageCanvasPosition;
import com.evnotor.pdf4java.graphics.PDFPoint;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;
import com.evnotor.pdf4java.graphics.PDFTransparencyGroup;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentBase;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentGroup;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentGroupCollection;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentGroupDefaultState;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentSet;
import com.evnotor.pdf4java.internal.contentstream.ContentStreamOperators;
import com.evnotor.pdf4java.internal.contentstream.FontCollector;
import com.evnotor.pdf4java.internal.contentstream.FormFieldUtils;
import com.evnotor.pdf4java.internal.contentstream.PageUtils;
import com.evnotor.pdf4java.spatial.PDFViewportCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A page in a PDF document.
 */
public class PDFPage extends PDFContentStreamContainer
{
	private boolean evaluationMessageAdded;
	private PDFFixedDocument document;
	private PDFXmpMetadata xmpMetadata;
	private PDFAnnotationCollection annotations;
	private PDFFieldCollection fields;
	private PDFPageCanvas canvas;
	private PDFPageCanvas underCanvas;
	private PDFPageCanvas overCanvas;
	private PDFStandardRectangle mediaBox;
	private PDFStandardRectangle cropBox;
	private PDFStandardRectangle artBox;
	private PDFStandardRectangle trimBox;
	private PDFStandardRectangle bleedBox;
	private PDFViewportCollection viewports;
	private PDFOptionalContentGroupCollection optionalContentGroups;
	private PDFAction openAction;
	private PDFAction closeAction;
	private PDFGroupXObject group;

	public PDFPage(PDFCosDictionaryContainer page, int canvasSetupFlags, boolean createAnnotationCollection, boolean createFieldCollection)
	{
		super(page);

		loadPageBoxes(this.getContentStreamContainer());
		loadPageActions();

		// Annotation and field collections stay null unless requested. loadAnnotations and
		// linkFormWidgets both require them to be present.
		if (canvasSetupFlags > 0)
			this.setupCanvases(canvasSetupFlags);
		if (createAnnotationCollection)
			annotations = new PDFAnnotationCollection(this);
		if (createFieldCollection)
			fields = new PDFFieldCollection(null, this);

		PDFCosStream metadata = page.getAsCosStream(PDFCosNames.Metadata, null);
		if (metadata != null)
			xmpMetadata = new PDFXmpMetadata(metadata);

		PDFCosArray viewports = page.getAsCosArray(PDFCosNames.VP, null);
		if (viewports != null)
			this.viewports = new PDFViewportCollection(viewports);

		// The page-level group collection starts empty here and is filled by
		// loadOptionalContentStates.
		optionalContentGroups = new PDFOptionalContentGroupCollection(false);
	}

	// Creates a new page with the Letter page size
	public PDFPage()
	{
		this(PDFPageSize.LETTER);
	}

	// Creates a new page with the given page size (Letter size when null)
	public PDFPage(PDFPageSize pageSize)
	{
		// The new page has a single content stream, the over canvas, and no under canvas.
		super(new PDFCosDictionaryContainer());

		overCanvas = new PDFPageCanvas(this, false, false);

		contentStreamContainer.put(PDFCosNames.Type, PDFCosNames.Page);
		contentStreamContainer.put(PDFCosNames.Resources, new PDFCosDictionary());
		PDFCosArray contents = new PDFCosArray();
		contentStreamContainer.put(PDFCosNames.Contents, contents);
		contents.add(overCanvas.getCanvasCosStream());

		// Letter size, 612 by 792 points, is used when pageSize is null.
		double width = 612;
		double height = 792;
		if (pageSize != null)
		{
			width = pageSize.getWidth();
			height = pageSize.getHeight();
		}
		this.setMediaBox(new PDFStandardRectangle(0, 0, width, height));
		overCanvas.setupContentTransform(cropBox != null ? cropBox : mediaBox);

		canvas = overCanvas;
		annotations = new PDFAnnotationCollection(this);
		fields = new PDFFieldCollection(null, this);

		optionalContentGroups = new PDFOptionalContentGroupCollection(false);
	}

	public PDFPage(PDFPage sourcePage) 
		throws IllegalArgumentException
	{
		super(null);
		
		if (sourcePage == null)
			throw new IllegalArgumentException("Source page cannot be null");

		contentStreamContainer=new PDFCosDictionaryContainer();
		// A page of a loaded file is read in full first: references into that file mean nothing elsewhere.
		if (sourcePage.getDocument() != null && sourcePage.getDocument().getPDFFile().getCosFile() != null)
			sourcePage.getDocument().getPDFFile().getCosFile().resolveReferencesDeep(sourcePage.getCosPage(), false, true);
		// Entries are shallow-cloned so the copy's dictionary can change without altering the
		// source's top-level entries.
		for (Map.Entry<PDFCosName,PDFCosObject> entry : sourcePage.getContentStreamContainer().getItems().entrySet())
			contentStreamContainer.put(entry.getKey(), entry.getValue().shallowClone());
		// Boxes and rotation resolved on the source are written directly when the dictionary lacks
		// them. Because getRotation returns 0 when absent, the copy always gets an explicit
		// Rotate.
		if (contentStreamContainer.get(PDFCosNames.MediaBox)==null && sourcePage.getMediaBox()!=null)
			contentStreamContainer.put(PDFCosNames.MediaBox,sourcePage.getMediaBox().getCosRectangle());
		if (contentStreamContainer.get(PDFCosNames.CropBox)==null && sourcePage.getCropBox()!=null)
			contentStreamContainer.put(PDFCosNames.CropBox,sourcePage.getCropBox().getCosRectangle());
		if (contentStreamContainer.get(PDFCosNames.Rotate)==null)
			contentStreamContainer.put(PDFCosNames.Rotate,new PDFCosNumber(sourcePage.getRotation()));
		
		this.loadPageBoxes(this.getContentStreamContainer());
		this.loadPageActions();
		this.setupCanvases(3);
		
		annotations=new PDFAnnotationCollection(this);
		fields=new PDFFieldCollection(null,this);
		
		PDFCosStream mStream = contentStreamContainer.get(PDFCosNames.Metadata) instanceof PDFCosStream ? (PDFCosStream)contentStreamContainer.get(PDFCosNames.Metadata) : null;
		if (mStream != null)
			this.xmpMetadata = new PDFXmpMetadata(mStream);
		
		PDFCosArray vArray = contentStreamContainer.getAsCosArray(PDFCosNames.VP, null);
		if (vArray != null)
			this.viewports = new PDFViewportCollection(vArray);
		
		loadAnnotations(null);
		
		// Without a source document, widgets are linked against an empty AcroForm.
		this.linkFormWidgets(sourcePage.getDocument()!=null ? sourcePage.getDocument().getForm().getCosForm() : new PDFCosDictionary());
		
		this.optionalContentGroups = new PDFOptionalContentGroupCollection(false);
		PDFCosDictionary cosOptionalContentProperties;
		if (sourcePage.getDocument() != null && sourcePage.getDocument().getOptionalContentProperties() != null)
			cosOptionalContentProperties = sourcePage.getDocument().getOptionalContentProperties().getCosOptionalContentProperties();
		else
			cosOptionalContentProperties = new PDFCosDictionary();
		this.loadOptionalContentStates(cosOptionalContentProperties);
	}

	/**
	 * Public API method: Gets whether an evaluation message has already been added to the page object.
	 * @return True when an evaluation message has been added, otherwise false.
	 */
	public boolean getIsEvaluationMessageAdded()
	{
		return evaluationMessageAdded;
	}

	/**
	 * Public API method: Specify whether an evaluation message has been added to the page object.
	 * @param value True when an evaluation message has been added, otherwise false.
	 */
	public void setIsEvaluationMessageAdded(boolean value)
	{
		evaluationMessageAdded = value;
	}

	/**
	 * Private API method: Reads page-level properties.
	 * @param page The PDFCosDictionary representation of the page.
	 */
	private void loadPageBoxes(PDFCosDictionaryContainer page)
		throws PDFInvalidDataException
	{
		// Strip the Type entry from the resources dictionary
		PDFCosDictionary resources = page.getAsCosDictionary(PDFCosNames.Resources, null);
		if (resources != null)
			resources.remove(PDFCosNames.Type);
			
		PDFCosObject mediaO = PageUtils.getInheritedEntry(page, PDFCosNames.MediaBox);
		PDFCosArray media = (mediaO instanceof PDFCosArray) ? (PDFCosArray)mediaO : null;
		if (media != null)
		{
			if (media.length() < 4)
				throw new PDFInvalidDataException("Invalid page definition. MediaBox array does not have 4 elements.");
			this.mediaBox = this.readRectangle(media);
		}
		else
			setMediaBox(new PDFStandardRectangle(0, 0, 612, 792));

		PDFCosObject cropO = PageUtils.getInheritedEntry(page, PDFCosNames.CropBox);
		PDFCosArray crop = (cropO instanceof PDFCosArray) ? (PDFCosArray)cropO : null;
		if (crop != null)
		{
			if (crop.length() < 4)
				throw new PDFInvalidDataException("Invalid page definition. CropBox array does not have 4 elements.");
			this.cropBox = this.readRectangle(crop);
			// The crop box is clamped to lie inside the media box. Example: media [0 0 612 792]
			// with crop [-5 0 700 792] yields crop [0 0 612 792].
			if (this.cropBox.getLLX() < mediaBox.getLLX())
				this.cropBox.setLLX(mediaBox.getLLX());
			if (this.cropBox.getLLY() < mediaBox.getLLY())
				this.cropBox.setLLY(mediaBox.getLLY());
			if (this.cropBox.getURX() > mediaBox.getURX())
				this.cropBox.setURX(mediaBox.getURX());
			if (this.cropBox.getURY() > mediaBox.getURY())
				this.cropBox.setURY(mediaBox.getURY());
		}

		PDFCosObject artO = PageUtils.getInheritedEntry(page, PDFCosNames.ArtBox);
		PDFCosArray art = (artO instanceof PDFCosArray) ? (PDFCosArray)artO : null;
		// Art, trim and bleed boxes need exactly four entries and are otherwise ignored. Media and
		// crop boxes throw when they have fewer than four.
		if (art != null && art.length() == 4)
			this.artBox = new PDFStandardRectangle(art);

		PDFCosObject trimO = PageUtils.getInheritedEntry(page, PDFCosNames.TrimBox);
		PDFCosArray trim = (trimO instanceof PDFCosArray) ? (PDFCosArray)trimO : null;
		if (trim != null && trim.length() == 4)
			this.trimBox = new PDFStandardRectangle(trim);

		PDFCosObject bleedO = PageUtils.getInheritedEntry(page, PDFCosNames.BleedBox);
		PDFCosArray bleed = (bleedO instanceof PDFCosArray) ? (PDFCosArray)bleedO : null;
		if (bleed != null && bleed.length() == 4)
			this.bleedBox = new PDFStandardRectangle(bleed);

		PDFCosObject rotateO = PageUtils.getInheritedEntry(page, PDFCosNames.Rotate);
		PDFCosNumber rotate = (rotateO instanceof PDFCosNumber) ? (PDFCosNumber)rotateO : null;
		if (rotate != null)
		{
			// Rotation is reduced to 0..359, so -90 gives 270 and 450 gives 90. Any other value,
			// such as 45, is rewritten as 0. A valid value is left exactly as stored in the
			// dictionary.
			int rot = (int)rotate.getValue() % 360;
			if (rot < 0)
				rot += 360;
			if (rot != 0 && rot != 90 && rot != 180 && rot != 270)
				this.setRotation(0);
		}

		PDFCosDictionary groupDic = page.getAsCosDictionary(PDFCosNames.Group, null);
		// A Group dictionary is always read as a transparency group.
		if (groupDic != null)
			group = new PDFTransparencyGroup(groupDic);
	}

	private PDFStandardRectangle readRectangle(PDFCosArray media)
	{
		double[] mediaBox = new double[]{0, 0, 612, 792};
		// Up to four numeric entries are taken in order and non-numbers are skipped. Slots that
		// get no number keep the Letter defaults 0, 0, 612, 792.
		for (int x = 0, filled = 0; x < media.length(); x++)
		{
			PDFCosNumber value = media.getAsCosNumber(x, null);
			if (value != null)
			{
				mediaBox[filled++] = value.getValue();
				if (filled == mediaBox.length) 
					break;
			}
		}
		// A degenerate box is widened to Letter size from its own origin. Example: [10 10 10 800]
		// becomes a URX of 622 and keeps a URY of 800.
		if (Math.abs(mediaBox[2] - mediaBox[0]) < 0.001)
			mediaBox[2] = mediaBox[0] + 612;
		if (Math.abs(mediaBox[3] - mediaBox[1]) < 0.001)
			mediaBox[3] = mediaBox[1] + 792;
		return new PDFStandardRectangle(mediaBox);
	}

	public void loadOptionalContentStates(PDFCosDictionary optionalContentProperties)
	{
		PDFCosArray offArray = null;
		PDFCosArray onArray = null;
		PDFCosArray lockedArray = null;
		if (optionalContentProperties != null)
		{
			// Default states come from the D dictionary's ON, OFF and Locked arrays. A missing or
			// malformed entry leaves that array null.
			PDFCosDictionary defaultProperties = optionalContentProperties.get(PDFCosNames.D) instanceof PDFCosDictionary ? (PDFCosDictionary)optionalContentProperties.get(PDFCosNames.D) : null;
			if (defaultProperties != null)
			{
				onArray = defaultProperties.get(PDFCosNames.ON) instanceof PDFCosArray ? (PDFCosArray)defaultProperties.get(PDFCosNames.ON) : null;
				offArray = defaultProperties.get(PDFCosNames.OFF) instanceof PDFCosArray ? (PDFCosArray)defaultProperties.get(PDFCosNames.OFF) : null;
				lockedArray = defaultProperties.get(PDFCosNames.Locked) instanceof PDFCosArray ? (PDFCosArray)defaultProperties.get(PDFCosNames.Locked) : null;
			}
		}
		PDFCosDictionary resources = this.contentStreamContainer.getAsCosDictionary(PDFCosNames.Resources, null);
		if (resources != null)
		{
			PDFCosDictionary pageProperties = resources.getAsCosDictionary(PDFCosNames.Properties, null);
			if (pageProperties != null)
			{
				// The group collection rejects changes except inside this window. Any add made
				// after setAllowChanges(false) must reopen it first.
				this.optionalContentGroups.setAllowChanges(true);
				for (Map.Entry<PDFCosName,PDFCosObject> entry : pageProperties.getItems().entrySet())
				{
					PDFCosDictionaryContainer entryObject = (entry.getValue() instanceof PDFCosDictionaryContainer) ? (PDFCosDictionaryContainer)entry.getValue() : null;
					if (entryObject != null)
					{
						String type=entryObject.getAsString(PDFCosNames.Type, "");
						// Only /OCG and /OCMD property entries become groups, keyed by their
						// resource name. Other entries, and non-dictionaries, are skipped.
						if (type.equals("/OCG")) // OC Group
						{
							PDFOptionalContentGroup group = new PDFOptionalContentGroup(entryObject);
							this.optionalContentGroups.add(entry.getKey().getValue(), group);
							this.applyDefaultState(group, onArray, offArray, lockedArray);
						}
						else if (type.equals("/OCMD")) // OC Membership Dictionary
						{
							PDFOptionalContentSet set = new PDFOptionalContentSet(entryObject);
							this.optionalContentGroups.add(entry.getKey().getValue(), set);
							PDFCosArray groups = entryObject.getAsCosArray(PDFCosNames.OCGs, null);
							if (groups != null)
							{
								// Only groups stored directly as dictionaries in OCGs are added to
								// the set. Indirect references in that array are not followed.
								for (int x = 0; x < groups.length(); x++)
								{
									PDFCosDictionary entryOCGroup = groups.getAsCosDictionary(x, null);
									if (entryOCGroup != null && entryOCGroup.getAsString(PDFCosNames.Type, "").equals("/OCG"))
									{
										PDFOptionalContentGroup ocGroup = new PDFOptionalContentGroup(entryOCGroup);
										set.getOptionalContentGroups().add(ocGroup);
										this.applyDefaultState(ocGroup, onArray, offArray, lockedArray);
									}
								}
							}
						}
					}
				}
				this.optionalContentGroups.setAllowChanges(false);
			}
		}
	}

	private void applyDefaultState(PDFOptionalContentGroup ocGroup, PDFCosArray onArray, PDFCosArray offArray, PDFCosArray lockedArray)
	{
		PDFCosDictionaryContainer ocCosGroup = (PDFCosDictionaryContainer)ocGroup.getCosOC();
		// With no ON array, every group defaults to ON. OFF is applied after ON, so a group listed
		// in both ends up OFF. Locked is independent of the on/off state.
		if (onArray != null)
		{
			for (int y=0;y<onArray.length();y++)
			{
				PDFCosIndirectReference onOCGroup = onArray.getAsCosIndirectReference(y, null);
				// Groups are matched by object number alone. The generation number is not
				// compared.
				if (onOCGroup != null && onOCGroup.getObjectNumber() == ocCosGroup.getOriginalObjectNumber())
					ocGroup.setDefaultState(PDFOptionalContentGroupDefaultState.ON);
			}
		}
		else
			ocGroup.setDefaultState(PDFOptionalContentGroupDefaultState.ON);
		if (offArray != null)
		{
			for (int y=0;y<offArray.length();y++)
			{
				PDFCosIndirectReference offOCGroup = offArray.getAsCosIndirectReference(y, null);
				if (offOCGroup != null && offOCGroup.getObjectNumber() == ocCosGroup.getOriginalObjectNumber())
					ocGroup.setDefaultState(PDFOptionalContentGroupDefaultState.OFF);
			}
		}
		if (lockedArray != null)
		{
			for (int y=0;y<lockedArray.length();y++)
			{
				PDFCosIndirectReference lockedOCGroup = lockedArray.getAsCosIndirectReference(y, null);
				if (lockedOCGroup != null && lockedOCGroup.getObjectNumber() == ocCosGroup.getOriginalObjectNumber())
					ocGroup.setIsLocked(true);
			}
		}
	}

	/**
	 * Private API method: Prepares canvas streams that can be directly appended to the page object.
	 * @param canvas The canvas layers to be activated (1 = over canvas, 2 = under canvas, 3 = both).
	 */
	public void setupCanvases(int canvas)
	{
		PDFCosArray contents = null;
		if (contentStreamContainer.get(PDFCosNames.Contents) == null)
		{
			contents = new PDFCosArray();
			contentStreamContainer.put(PDFCosNames.Contents, contents);
		}
		else
			contents = contentStreamContainer.getAsCosArray(PDFCosNames.Contents, null);
		// Contents is normalized to an array. A single stream or reference is wrapped in a new
		// array, so canvases can be inserted around it.
		if (contents == null)
		{
			contents = new PDFCosArray();
			PDFCosStream contentsStream = contentStreamContainer.getAsCosStream(PDFCosNames.Contents, null);
			if (contentsStream != null)
				contents.add(contentsStream);
			else
			{
				PDFCosIndirectReference contentsReference = contentStreamContainer.getAsCosIndirectReference(PDFCosNames.Contents, null);
				if (contentsReference != null)
					contents.add(contentsReference);
			}
			contentStreamContainer.put(PDFCosNames.Contents, contents);
		}
		for (int x = 0; x < contents.length(); x++)
		{
			PDFCosStream stream = contents.getAsCosStream(x, null);
			if (stream != null)
				stream.remove(PDFCustomCosNames.Type);
		}

		// Flag 2 builds the under canvas and flag 1 the over canvas. When both are set, the over
		// canvas is built last and becomes the active canvas.
		if ((canvas & 2) == 2)
		{
			underCanvas = new PDFPageCanvas(this, true, false);
			underCanvas.getActiveGraphicsState().setStrokeColorSpace(null);
			underCanvas.getActiveGraphicsState().setFillColorSpace(null);
			this.canvas = underCanvas;
		}
		if ((canvas & 1) == 1)
		{
			overCanvas = new PDFPageCanvas(this, false, true);
			overCanvas.getActiveGraphicsState().setStrokeColorSpace(null);
			overCanvas.getActiveGraphicsState().setFillColorSpace(null);
			this.canvas = overCanvas;
		}
		if ((canvas & 2) == 2)
		{
			// The under canvas stream is inserted first so it paints beneath existing content. The
			// over stream is appended so it paints on top. Example: [S] becomes [under, S, over].
			contents.insert(0,underCanvas.getCanvasCosStream());
			underCanvas.setupContentTransform(cropBox != null ? cropBox : mediaBox);
		}
		if (((canvas & 1) == 1))
		{
			contents.add(overCanvas.getCanvasCosStream());
			overCanvas.setupContentTransform(cropBox != null ? cropBox : mediaBox);
		}
	}
	
	/**
	 * Private API method: Reads and fixes the annotation collection.
	 */
	public void loadAnnotations(CosFileReader cosFile)
	{
		PDFAnnotation annotation = null;
		PDFCosDictionary annotationDictionary = null;
		PDFCosArray annots = contentStreamContainer.getAsCosArray(PDFCosNames.Annots, null);
		if (annots == null)
		{
			PDFCosIndirectReference annotsReference = contentStreamContainer.getAsCosIndirectReference(PDFCosNames.Annots, null);
			if (annotsReference != null)
			{
				// cosFile is dereferenced only when Annots, or one of its entries, is an indirect
				// reference. With all-direct annotations, null is accepted.
				PDFCosObject annotsO = cosFile.getObject(annotsReference, cosFile.getSecurityHandler(), true, "");
				if (annotsO instanceof PDFCosArray)
					annots = (PDFCosArray)annotsO;
			}
		}
		if (annots == null)
			return;
		for (int x = 0; x < annots.length(); x++)
		{
			annotation = null;
			annotationDictionary = annots.getAsCosDictionary(x, null);
			if (annotationDictionary == null)
			{
				PDFCosIndirectReference ref = annots.getAsCosIndirectReference(x, null);
				if (ref != null)
				{
					PDFCosObject refO = cosFile.getObject(ref, cosFile.getSecurityHandler(), true, "");
					if (refO instanceof PDFCosDictionary)
						annotationDictionary = (PDFCosDictionary)refO;
				}
			}
			if (annotationDictionary != null)
			{
				// Each loaded annotation gets its P entry pointed at this page dictionary. The
				// modified flag is cleared afterwards, so this fixup alone does not mark the
				// annotation as changed.
				annotationDictionary.put(PDFCosNames.P, this.getContentStreamContainer());
				String subtype = annotationDictionary.getAsString(PDFCosNames.Subtype, "");
				if (subtype.isEmpty() && !annotationDictionary.getAsString(PDFCosNames.Type, "").equals("/Annot"))
				{
					// Replace a non-annotation entry by its kids
					PDFCosArray kids = annotationDictionary.getAsCosArray(PDFCosNames.Kids, null);
					if (kids != null)
					{
						// A non-annotation entry (no Subtype, Type not /Annot) is replaced in
						// place by its kid dictionaries. The kids go right after it, then it is
						// removed and x steps back, so the next pass visits the first kid.
						// Example: [A, F, B] where F has kids K1 and K2 becomes [A, F, K1, K2, B],
						// then [A, K1, K2, B], and the loop resumes at K1. Kids that are not
						// direct dictionaries are dropped.
						for (int y = 0, inserted = 1; y < kids.length(); y++)
						{
							annotationDictionary = kids.getAsCosDictionary(y, null);
							if (annotationDictionary != null)
								annots.insert(x + (inserted++), annotationDictionary);
						}
					}
					annots.removeAt(x);
					x--;
				}
				else
				{
					if (subtype.equals("/Widget") && this.fields != null)
					{
						// A widget already registered with a page field is reused. Otherwise a
						// field is built from the widget dictionary alone, so the annotation still
						// ends up as a field widget.
						annotation = fields.findWidgetAnnotation(annotationDictionary);
						if (annotation == null) // Fix links to unregistered fields.
						{
							PDFField field1 = FormFieldUtils.createField(annotationDictionary, false, true);
							if (!field1.getWidgets().isEmpty())
								annotation = field1.getWidgets().get(0);
						}
					}
					if (annotation == null)
						annotation = PDFAnnotation.createFromCosAnnotation(annotationDictionary);
					annotations.add(annotation);
					annotationDictionary.setModified(false);
				}
			}
		}
		
		// Link popup parents and in-reply-to annotations once all annotations are loaded
		for (int x = 0; x < annotations.size(); x++)
		{
			if (annotations.get(x).getType() == PDFAnnotationType.POPUP)
			{
				PDFPopupAnnotation popup = (PDFPopupAnnotation)annotations.get(x);
				PDFCosObject parent = popup.getCosAnnotation().get(PDFCosNames.Parent);
				if (parent != null)
				{
					for (int y = 0; y < annotations.size(); y++)
						if (parent == annotations.get(y).getCosAnnotation())
						{
							popup.setParent(annotations.get(y));
							break;
						}
				}
			}
		}
		for (int x = 0; x < annotations.size(); x++)
		{
			if (annotations.get(x) instanceof PDFMarkupAnnotation)
			{
				PDFMarkupAnnotation markupAnnotation = (PDFMarkupAnnotation)annotations.get(x);
				PDFCosObject irt = markupAnnotation.getCosAnnotation().get(PDFCosNames.IRT);
				if (irt != null)
				{
					for (int y = 0; y < annotations.size(); y++)
						if (irt == annotations.get(y).getCosAnnotation())
						{
							markupAnnotation.setInReplyTo(annotations.get(y));
							break;
						}
				}
			}
		}
	}

	private void loadPageActions()
	{
		PDFCosDictionary actions = contentStreamContainer.getAsCosDictionary(PDFCosNames.AA, null);
		if (actions != null)
		{
			openAction = loadAction(actions, PDFCosNames.O, openAction);
			closeAction = loadAction(actions, PDFCosNames.C, closeAction);
		}
	}

	private PDFAction loadAction(PDFCosDictionary actionsDictionary, PDFCosName key, PDFAction action)
	{
		PDFCosDictionary actionDictionary = actionsDictionary.getAsCosDictionary(key, null);
		// When the key is absent, the incoming action is returned unchanged.
		if (actionDictionary != null)
			action = PDFAction.createAction(actionDictionary);
		return action;
	}

	/// Stores `action` under `key` in the /AA dictionary of `owner` (a page, or the document catalog).
	static void storeAction(PDFCosDictionary owner, PDFCosName key, PDFAction action)
	{
		// A null action removes its key, and the AA dictionary itself is removed once it becomes
		// empty.
		if (action != null)
		{
			PDFCosDictionary actions = owner.getAsCosDictionary(PDFCosNames.AA, null);
			if (actions == null)
			{
				actions = new PDFCosDictionary();
				owner.put(PDFCosNames.AA, actions);
			}
			actions.put(key, action.getCosAction());
		}
		else
		{
			PDFCosDictionary actions = owner.getAsCosDictionary(PDFCosNames.AA, null);
			if (actions != null)
			{
				actions.remove(key);
				if (actions.size() == 0)
					owner.remove(PDFCosNames.AA);
			}
		}
	}

	/**
	 * Links the page's widget annotations to their form fields and adds the fields to the page's field collection.
	 * @param acroForm The AcroForm node from the document's catalog.
	 */
	public void linkFormWidgets(PDFCosDictionary acroForm)
	{
		// The loading flag surrounds the adds, so the collection treats them as loading rather
		// than as user edits.
		this.fields.setIsCollectionLoading(true);
		PDFCosDictionary widget = null;
		for (int x = 0; x < this.annotations.size(); x++)
		{
			if (this.annotations.get(x).getCosAnnotation().getAsString(PDFCosNames.Subtype, "").equals("/Widget"))
			{
				// A widget the merge helper rejects (null) stays a plain annotation and gets no
				// field.
				widget = FormFieldUtils.mergeInheritedFieldAttributes(this.annotations.get(x).getCosAnnotation(), acroForm);
				if (widget != null)
				{
					widget.put(PDFCosNames.AcroForm, acroForm);
					PDFField field = FormFieldUtils.createField(widget, true, true);
					// The annotation slot is replaced by the field's first widget, so the
					// annotation list and the field share one widget object.
					this.annotations.set(x, field.getWidgets().get(0));
					this.fields.add(field);
				}
			}
		}
		this.fields.setIsCollectionLoading(false);
	}
	
	public void flattenFormFields(boolean fontsEmbedded)
	{
		PDFCosStream formLayer = null;
		boolean isNewFormLayer = true;
		if (contentStreamContainer != null)
		{
			PDFCosArray contents = contentStreamContainer.getAsCosArray(PDFCosNames.Contents, null);
			// Find the existing form fields layer of the page
			for (int x = 0; x < contents.length(); x++)
			{
				PDFCosStream layer = contents.getAsCosStream(x, null);
				// If several streams carry the form-layer marker, the last one wins. A found layer
				// is already in Contents and is not added again.
				if (layer != null && layer.getAsString(PDFCustomCosNames.Type, "").equals(PDFCustomCosNames.FormFieldsLayer.getValue()))
				{
					formLayer = layer;
					isNewFormLayer = false;
				}
			}
			// Create a new form canvas if it is not already present
			if (formLayer == null)
			{
				formLayer = new PDFCosStream();
				formLayer.put(PDFCustomCosNames.Type, PDFCustomCosNames.FormFieldsLayer);
				formLayer.setInternalStream(new PDFBlockStream());
				PdfStreamWriter.writeAscii(formLayer.getInternalStream(), "% Form fields layer\r\n");
			}
			// Draw the visible widgets into the form layer and remove all widgets from the page
			boolean anyVisibleLayer = false;
			// x advances only past non-widgets. Removing a widget shifts the next annotation into
			// index x.
			for (int x = 0; x < annotations.size(); )
			{
				PDFFieldWidget annotation = annotations.get(x) instanceof PDFFieldWidget ? (PDFFieldWidget)annotations.get(x) : null;
				if (annotation != null)
				{
					if (annotation.getVisibility() == PDFFieldWidgetVisibility.VISIBLE || annotation.getVisibility() == PDFFieldWidgetVisibility.VISIBLE_NON_PRINTABLE)
					{
						annotation.drawAppearance(formLayer.getInternalStream(), fontsEmbedded, true);
						anyVisibleLayer = true;
					}
					annotations.remove(annotation);
				}
				else
					x++;
			}
			// Every field is dropped from the page, including fields whose widgets were hidden and
			// therefore not drawn. A field left without widgets on any page leaves the form too.
			for (int x = 0; document != null && x < fields.size(); x++)
			{
				fields.get(x).getWidgets().removeIf(widget -> widget.getPage() == null);
				if (fields.get(x).getWidgets().isEmpty())
					document.getForm().getFields().remove(fields.get(x));
			}
			fields.clear();
			// A newly created layer is attached only when some widget was visible. It is still
			// flate-encoded either way.
			if (anyVisibleLayer && isNewFormLayer)
				contents.add(formLayer);
			formLayer.setInternalStream(PDFFilter.flateEncode(formLayer.getInternalStream()));
			formLayer.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);
			// The marker is removed once the layer is finished. A later call will therefore not
			// find this layer and will build a new one.
			formLayer.remove(PDFCustomCosNames.Type);
		}
	}

	/**
	 * Subsets the fonts used by the page resources and by the page annotations.
	 */
	public void subsetFonts(int sessionID)
	{
		PDFCosDictionary res = this.getResourcesDictionary();
		if (res != null)
			PageUtils.subsetEmbeddedFonts(res, new HashMap<PDFCosDictionary, PDFCosDictionary>(), sessionID);
		if (annotations != null)
			for (int x = 0; x < annotations.size(); x++)
				annotations.get(x).subsetAppearanceFonts(sessionID);
	}

	/**
	 * Private API method: Starts graphics canvas handling.
	 */
	@Override
	public void beginCanvasGraphics()
	{
		ContentStreamOperators.restoreState(canvas.getCanvasCosStream().getInternalStream());
	}

	/**
	 * Private API method: Finishes graphics canvas handling.
	 */
	@Override
	public void endCanvasGraphics()
	{
		ContentStreamOperators.saveState(canvas.getCanvasCosStream().getInternalStream());

		// The page transform uses the crop box when present, otherwise the media box, together
		// with the current rotation.
		PDFStandardRectangle box = this.cropBox != null ? cropBox : mediaBox;
		ContentStreamOperators.writePageRotation(canvas.getCanvasCosStream().getInternalStream(), box.getLLX(), box.getLLY(), box.getURX(), box.getURY(), this.getRotation());
	}

	private void stripImages(PDFCosDictionary resources, HashMap<PDFCosStream, Boolean> processedXObjects)
	{
		PDFCosDictionary xObjects = resources.get(PDFCosNames.XObject) instanceof PDFCosDictionary ? (PDFCosDictionary)resources.get(PDFCosNames.XObject) : null;
		if (xObjects != null)
			for (String key : xObjects.getKeys())
			{
				PDFCosName xObjectKey = new PDFCosName(key);
				PDFCosStream xObjectStream = xObjects.getAsCosStream(xObjectKey, null);
				// The processed map stops shared XObjects from being visited twice and stops
				// cycles through nested form resources.
				if (xObjectStream != null && !processedXObjects.containsKey(xObjectStream))
				{
					processedXObjects.put(xObjectStream, true);
					if (xObjectStream.getAsString(PDFCosNames.Subtype, "").equals("/Image"))
						xObjects.remove(xObjectKey);
					PDFCosDictionary xObjectResources = xObjectStream.getAsCosDictionary(PDFCosNames.Resources, null);
					if (xObjectResources != null)
						stripImages(xObjectResources, processedXObjects);
				}
			}
	}

	/**
	 * Private API method: Wraps the page's content streams in a q/Q pair and appends the page stamps.
	 */
	void wrapContentStreams()
	{
		// The flag makes wrapping happen at most once per page, however often save runs.
		if (!evaluationMessageAdded)
		{
			evaluationMessageAdded = true;
			PDFCosArray contentsStreamArray = contentStreamContainer.getAsCosArray(PDFCosNames.Contents, null);
			if (contentsStreamArray == null)
			{
				contentsStreamArray = new PDFCosArray();
				PDFCosObject contentsStream = contentStreamContainer.get(PDFCosNames.Contents);
				if (contentsStream != null)
					contentsStreamArray.add(contentsStream);
				contentStreamContainer.put(PDFCosNames.Contents, contentsStreamArray);
			}
			PDFCosStream pushStack = new PDFCosStream();
			pushStack.setInternalStream(new PDFBlockStream());
			PdfStreamWriter.writeAscii(pushStack.getInternalStream(), " q\n"); // Save the graphics state before the existing content
			// q goes before all existing content and Q after it, so the page's leftover graphics
			// state is restored before the stamps are drawn.
			contentsStreamArray.insert(0, pushStack);
			PDFCosStream popStack = new PDFCosStream();
			popStack.setInternalStream(new PDFBlockStream());
			PdfStreamWriter.writeAscii(popStack.getInternalStream(), " Q\n");
			// Stamps are positioned against the crop box, or the media box when there is no crop
			// box.
			PdfStreamWriter.addPageStamps(popStack, cropBox != null ? cropBox : mediaBox);
			contentsStreamArray.add(popStack);
		}
	}

	/**
	 * Public API method: Gets the page object that is internally represented by the current instance.
	 * @return The page object that is internally represented by the current instance.
	 */
	public PDFCosDictionary getCosPage()
	{
		return contentStreamContainer;
	}

	/**
	 * Public API method: Gets the document owner of the current page.
	 * @return The document owner of the current page.
	 */
	public PDFFixedDocument getDocument()
	{
		return document;
	}

	/**
	 * Private API method: Specifies the document owner of the current page.
	 * @param fixedFile The document owner of the current page.
	 */
	void setDocument(PDFFixedDocument fixedFile)
	{
		this.document = fixedFile;
	}

	/**
	 * Public API method: Gets the XMP metadata read from the page.
	 * @return The XMP metadata read from the page.
	 */
	public PDFXmpMetadata getXmpMetadata()
	{
		return xmpMetadata;
	}

	/**
	 * Public API method: Sets the XMP metadata for the current page.
	 * @param value The XMP metadata for the current page.
	 */
	public void setXmpMetadata(PDFXmpMetadata value)
	{
		xmpMetadata = value;
		if (xmpMetadata != null)
			(contentStreamContainer).put(PDFCosNames.Metadata, xmpMetadata.getCosXmpMetadata());
		else
			(contentStreamContainer).put(PDFCosNames.Metadata, null);
	}

	/**
	 * Public API method: Gets the list of annotations attached to the current page.
	 * @return The list of annotations attached to the current page.
	 */
	public PDFAnnotationCollection getAnnotations()
	{
		return this.annotations;
	}

	/**
	 * Public API method: Adds the annotation to the annotation collection attached to the current page.
	 * @param annotation The annotation to be added to the annotation collection attached to the current page.
	 */
	public void addAnnotation(PDFAnnotation annotation)
	{
		this.annotations.add(annotation);
	}

	/**
	 * Public API method: Gets the annotation with the specified index.
	 * @param index The index of the annotation in the annotation collection to get.
	 * @return The annotation with the specified index.
	 */
	public PDFAnnotation getAnnotation(int index)
	{
		return this.annotations.get(index);
	}

	/**
	 * Public API method: Gets the list of form fields whose widgets are represented on the current page.
	 * @return The list of form fields whose widgets are represented on the current page.
	 */
	public PDFFieldCollection getFields()
	{
		return this.fields;
	}

	/**
	 * Public API method: Gets the field with the specified qualified name.
	 * @param qualifiedName The qualified name of the field to get.
	 * @return The field with the specified qualified name.
	 */
	public PDFField getField(String qualifiedName)
	{
		return this.fields.get(qualifiedName);
	}

	/**
	 * Public API method: Adds a new field to the list of form fields attached to this page.
	 * @param field The field to be added to the list of form fields attached to the current page.
	 */
	public void addField(PDFField field)
	{
		this.fields.add(field);
	}

	/**
	 * Public API method: Gets the canvas instance that was most recently created on the page.
	 * @return The canvas instance that was most recently created on the page.
	 */
	public PDFPageCanvas getCanvas()
	{
		return canvas;
	}
	
	/**
	 * Private API method: When no canvas is specified and the under canvas is active, switches back to the page's over canvas and drops the under canvas.
	 */
	public void releaseCanvas(PDFPageCanvas canvas)
	{
		// Only a null argument has an effect, and only while the under canvas is active. The over
		// canvas becomes active and the under canvas is dropped.
		if (this.canvas == underCanvas && canvas == null)
		{
			this.canvas = overCanvas;
			underCanvas = null;
		}
	}

	/**
	 * Public API method: Gets the predefined page size constant whose values match the page's current cropbox (or mediabox if the cropbox is not specified).
	 * @return The predefined page size constant whose values match the page's current cropbox (or mediabox if the cropbox is not specified).
	 */
	public PDFPageSize getPageSize()
	{
		PDFStandardRectangle crop = cropBox;
		if (crop == null)
			crop = mediaBox;
		return PDFPageSize.getPredefinedPageSize(crop.getWidth(), crop.getHeight());
	}

	/**
	 * Public API method: Changes the page's media box to the dimensions of the predefined page size and sets the crop box to match it.
	 * @param pageSize The predefined page size to apply to the media box.
	 * @throws IllegalArgumentException The pageSize argument is null.
	 */
	public void setPageSize(PDFPageSize pageSize) 
		throws IllegalArgumentException
	{
		if (pageSize == null)
			throw new IllegalArgumentException("pageSize cannot be set to null.");

		if (mediaBox == null)
			mediaBox = new PDFStandardRectangle(0, 0, pageSize.getWidth(), pageSize.getHeight());
		else
			mediaBox = new PDFStandardRectangle(mediaBox.getLLX(), mediaBox.getLLY(), mediaBox.getLLX() + pageSize.getWidth(), mediaBox.getLLY() + pageSize.getHeight());
		contentStreamContainer.put(PDFCosNames.MediaBox, mediaBox.getCosRectangle());
		this.setCropBox(new PDFStandardRectangle(mediaBox.getLLX(), mediaBox.getLLY(), mediaBox.getURX(), mediaBox.getURY()));
	}

	/**
	 * Public API method: Gets the visible region of the page, represents the intersection between the cropbox and the mediabox.
	 * @return The visible region of the page, represents the intersection between the cropbox and the mediabox.
	 */
	public PDFStandardRectangle getVisibleBox()
	{
		PDFStandardRectangle visibleBox = null;
		PDFStandardRectangle crop = this.cropBox;
		PDFStandardRectangle media = this.mediaBox;
		if (crop != null && media != null)
		{
			// An empty intersection falls back to a Letter box at the origin.
			visibleBox=PDFStandardRectangle.intersect(crop, media);
			if (visibleBox.getWidth()==0 || visibleBox.getHeight()==0)
				visibleBox=new PDFStandardRectangle(0, 0, 612, 792);
		}
		else if (crop == null)
			visibleBox = media;
		else
			visibleBox = crop;
		return visibleBox;
	}

	/**
	 * Public API method: Gets the media box of the page (defines the dimensions of the page objects).
	 * @return The media box of the page.
	 */
	public PDFStandardRectangle getMediaBox()
	{
		return mediaBox;
	}

	/**
	 * Public API method: Sets the media box of the page (defines the dimensions of the page objects).
	 * @param value The media box of the page.
	 * @throws IllegalArgumentException The value argument is null.
	 */
	public void setMediaBox(PDFStandardRectangle value)
	{
		if (value == null)
			throw new IllegalArgumentException("MediaBox cannot be null.");
		// Reassigning the same instance does not rewrite the dictionary entry.
		if (mediaBox != value)
		{
			mediaBox = value;
			(contentStreamContainer).put(PDFCosNames.MediaBox, mediaBox.getCosRectangle());
		}
		// Canvases follow the media box only when there is no crop box, because the crop box takes
		// precedence.
		if (cropBox == null)
		{
			if (underCanvas != null)
				underCanvas.setupContentTransform(mediaBox);
			if (overCanvas != null)
				overCanvas.setupContentTransform(mediaBox);
		}
	}

	/**
	 * Public API method: Gets the crop box of the page (defines the bounds of the displayed/printed page).
	 * @return The crop box of the page, or null when it is not set.
	 */
	public PDFStandardRectangle getCropBox()
	{
		return cropBox;
	}

	/**
	 * Public API method: Sets the crop box of the page (defines the bounds of the displayed/printed page).
	 * @param value The crop box of the page.
	 */
	public void setCropBox(PDFStandardRectangle value)
	{
		if (value == null)
		{
			(contentStreamContainer).remove(PDFCosNames.CropBox);
			cropBox = value;
		}
		else if (cropBox != value)
		{
			cropBox = value;
			(contentStreamContainer).put(PDFCosNames.CropBox, cropBox.getCosRectangle());
		}
		// Canvases are always re-transformed, falling back to the media box when the crop box is
		// cleared.
		if (underCanvas != null)
			underCanvas.setupContentTransform(cropBox != null ? cropBox : mediaBox);
		if (overCanvas != null)
			overCanvas.setupContentTransform(cropBox != null ? cropBox : mediaBox);
	}

	/**
	 * Public API method: Gets the art box of the page (defines the extents of the meaningful content).
	 * @return The art box of the page, or null when it is not set.
	 */
	public PDFStandardRectangle getArtBox()
	{
		return artBox;
	}

	/**
	 * Public API method: Sets the art box of the page (defines the extents of the meaningful content).
	 * @param value The art box of the page.
	 */
	public void setArtBox(PDFStandardRectangle value)
	{
		if (value == null)
		{
			(contentStreamContainer).remove(PDFCosNames.ArtBox);
			artBox = value;
		}
		else if (artBox != value)
		{
			artBox = value;
			(contentStreamContainer).put(PDFCosNames.ArtBox, artBox.getCosRectangle());
		}
	}

	/**
	 * Public API method: Gets the trim box of the page (defines the intended dimensions of the finished page after trimming).
	 * @return The trim box of the page, or null when it is not set.
	 */
	public PDFStandardRectangle getTrimBox()
	{
		return trimBox;
	}

	/**
	 * Public API method: Sets the trim box of the page (defines the intended dimensions of the finished page after trimming).
	 * @param value The trim box of the page.
	 */
	public void setTrimBox(PDFStandardRectangle value)
	{
		if (value == null)
		{
			(contentStreamContainer).remove(PDFCosNames.TrimBox);
			trimBox = value;
		}
		else if (trimBox != value)
		{
			trimBox = value;
			(contentStreamContainer).put(PDFCosNames.TrimBox, trimBox.getCosRectangle());
		}
	}

	/**
	 * Public API method: Gets the bleed box of the page (defines the extents of the page's contents with the bleed area).
	 * @return The bleed box of the page, or null when it is not set.
	 */
	public PDFStandardRectangle getBleedBox()
	{
		return bleedBox;
	}

	/**
	 * Public API method: Sets the bleed box of the page (defines the extents of the page's contents with the bleed area).
	 * @param value The bleed box of the page.
	 */
	public void setBleedBox(PDFStandardRectangle value)
	{
		if (value == null)
		{
			contentStreamContainer.remove(PDFCosNames.BleedBox);
			bleedBox = value;
		}
		else if (bleedBox != value)
		{
			bleedBox = value;
			contentStreamContainer.put(PDFCosNames.BleedBox, bleedBox.getCosRectangle());
		}
	}

	/**
	 * Public API method: Gets the page width defined as the size of the cropbox (or mediabox if the cropbox is not set), adjusted by the current page rotation.
	 * @return The page width defined as the size of the cropbox (or mediabox if the cropbox is not set), adjusted by the current page rotation.
	 */
	public double getWidth()
	{
		int rotation = Math.abs(this.getRotation());
		PDFStandardRectangle box = this.getCropBox();
		if (box == null)
			box = this.getMediaBox();
		return rotation == 0 || rotation == 180 ? box.getWidth() : box.getHeight();
	}

	/**
	 * Public API method: Sets the page width defined as the size of the cropbox (or mediabox if the cropbox is not set), adjusted by the current page rotation.
	 * @param value The page width defined as the size of the cropbox (or mediabox if the cropbox is not set), adjusted by the current page rotation.
	 * @throws IllegalArgumentException The value argument is less than or equal to zero.
	 */
	public void setWidth(double value) 
		throws IllegalArgumentException
	{
		if (value <= 0)
			throw new IllegalArgumentException("Width");

		int rotation = Math.abs(getRotation());
		// At 90 or 270 degrees the displayed width is the box height. The media box is changed in
		// place along with the crop box.
		boolean transpose = rotation == 90 || rotation == 270;
		PDFStandardRectangle newCrop = this.getCropBox();
		if (newCrop == null)
			newCrop = new PDFStandardRectangle(mediaBox.getLLX(), mediaBox.getLLY(), mediaBox.getURX(), mediaBox.getURY());
		if (transpose)
		{
			newCrop.setHeight(value);
			mediaBox.setHeight(value);
		}
		else
		{
			newCrop.setWidth(value);
			mediaBox.setWidth(value);
		}
		this.setCropBox(newCrop);
	}

	/**
	 * Public API method: Gets the page height defined as the size of the cropbox (or mediabox if the cropbox is not set), adjusted by the current page rotation.
	 * @return The page height defined as the size of the cropbox (or mediabox if the cropbox is not set), adjusted by the current page rotation.
	 */
	public double getHeight()
	{
		int rot = Math.abs(this.getRotation());
		PDFStandardRectangle box = this.getCropBox();
		if (box == null)
			box = this.getMediaBox();
		return rot == 0 || rot == 180 ? box.getHeight() : box.getWidth();
	}

	/**
	 * Public API method: Sets the page height defined as the size of the cropbox (or mediabox if the cropbox is not set), adjusted by the current page rotation.
	 * @param value The page height defined as the size of the cropbox (or mediabox if the cropbox is not set), adjusted by the current page rotation.
	 * @throws IllegalArgumentException The value argument is less than or equal to zero.
	 */
	public void setHeight(double value)
		throws IllegalArgumentException
	{
		if (value <= 0)
			throw new IllegalArgumentException("Height");
		int rot = Math.abs(this.getRotation());
		// At 90 or 270 degrees the displayed height is the box width. The media box is changed in
		// place along with the crop box.
		boolean transpose = rot == 90 || rot == 270;
		PDFStandardRectangle newCrop = this.getCropBox();
		if (newCrop == null)
			newCrop = new PDFStandardRectangle(mediaBox.getLLX(), mediaBox.getLLY(), mediaBox.getURX(), mediaBox.getURY());
		if (transpose)
		{
			newCrop.setWidth(value);
			mediaBox.setWidth(value);
		}
		else
		{
			newCrop.setHeight(value);
			mediaBox.setHeight(value);
		}
		this.setCropBox(newCrop);
	}

	/**
	 * Public API method: Gets the rotation of the page (0, 90, 180, 270).
	 * @return The rotation of the page (0, 90, 180, 270).
	 */
	public int getRotation()
	{
		PDFCosObject rotateO = PageUtils.getInheritedEntry(contentStreamContainer, PDFCosNames.Rotate);
		PDFCosNumber rotate = rotateO instanceof PDFCosNumber ? (PDFCosNumber)rotateO : null;
		// The cast truncates, so 90.7 reads as 90. Java's % keeps the sign, so -90 % 360 is -90,
		// which is shifted to 270.
		int rotation = rotate != null ? (int)rotate.getValue() : 0;
		rotation %= 360;
		if (rotation < 0)
			rotation += 360;
		return rotation;
	}

	/**
	 * Public API method: Sets the rotation of the page (0, 90, 180, 270).
	 * @param value The rotation of the page (0, 90, 180, 270).
	 * @throws IllegalArgumentException - The specified value is not a valid choice of rotation.
	 */
	public void setRotation(int value)
		throws IllegalArgumentException
	{
		if (value != 0 && value != 90 && value != 180 && value != 270)
			throw new IllegalArgumentException("Rotation");
		// Canvases are re-transformed only when the normalized rotation actually changes.
		if (this.getRotation() != value)
		{
			contentStreamContainer.put(PDFCosNames.Rotate, new PDFCosNumber(value));
			if (underCanvas != null)
				underCanvas.setupContentTransform(cropBox != null ? cropBox : mediaBox);
			if (overCanvas != null)
				overCanvas.setupContentTransform(cropBox != null ? cropBox : mediaBox);
		}
	}

	/**
	 * Element UserUnit determines the size of user space units, in multiples of 1/72 inch. Default value: 1.0.
	 */
	public double getUserUnit()
	{
		PDFCosObject userUnitO = PageUtils.getInheritedEntry(contentStreamContainer, PDFCosNames.UserUnit);
		PDFCosNumber userUnit = userUnitO instanceof PDFCosNumber ? (PDFCosNumber)userUnitO : null;
		double value = userUnit != null ? userUnit.getValue() : 1.0;
		// Negative values fall back to 1.0, and zero is returned as stored.
		if (value < 0)
			value = 1.0;
		return value;
	}

	/**
	 * Element UserUnit determines the size of user space units, in multiples of 1/72 inch. Default value: 1.0.
	 * @throws IllegalArgumentException The value cannot be negative or zero.
	 */
	public void setUserUnit(double value)
		throws IllegalArgumentException
	{
		if (value <= 0)
			throw new IllegalArgumentException("UserUnit");
		contentStreamContainer.put(PDFCosNames.UserUnit, new PDFCosNumber(value));
	}

	/**
	 * Public API method: Gets the viewports linked to the current page.
	 * @return The viewports linked to the current page.
	 */
	public PDFViewportCollection getViewports()
	{
		return viewports;
	}

	/**
	 * Public API method: Sets the viewports linked to the current page.
	 * @param value The viewports to be linked to the current page.
	 */
	public void setViewports(PDFViewportCollection value)
	{
		viewports = value;
		if (viewports != null)
			(contentStreamContainer).put(PDFCosNames.VP, viewports.getCosViewports());
		else
			(contentStreamContainer).remove(PDFCosNames.VP);
	}

	/**
	 * Public API method: Gets the optional content groups associated with the page.
	 * @return The optional content groups associated with the page.
	 */
	public PDFOptionalContentGroupCollection getOptionalContentGroups()
	{
		return optionalContentGroups;
	}

	/**
	 * Public API method: Gets the page's tab order.
	 * @return The page's tab order. Default value: Row order.
	 */
	public PDFPageTabOrder getTabOrder()
	{
		// A missing Tabs entry means row order.
		return PDFPageTabOrder.fromString((contentStreamContainer).getAsString(PDFCosNames.Tabs, "/R"));
	}

	/**
	 * Public API method: Sets the page's tab order.
	 * @param value The page's tab order.
	 */
	public void setTabOrder(PDFPageTabOrder value)
	{
		(contentStreamContainer).put(PDFCosNames.Tabs, new PDFCosName(value.toString()));
	}

	/**
	 * Public API method: Initial action that shall be performed when the page is opened.
	 * @return The initial action that shall be performed when the page is opened. Default value: null.
	 */
	public PDFAction getOpenAction()
	{
		return openAction;
	}

	/**
	 * Public API method: Initial action that shall be performed when the page is opened.
	 * @param value The initial action that shall be performed when the page is opened.
	 */
	public void setOpenAction(PDFAction value)
	{
		openAction = value;
		storeAction(contentStreamContainer, PDFCosNames.O, openAction);
	}

	/**
	 * Public API method: Action that shall be performed when the page is closed.
	 * @return The action that shall be performed when the page is closed. Default value: null.
	 */
	public PDFAction getCloseAction()
	{
		return closeAction;
	}

	/**
	 * Public API method: Action that shall be performed when the page is closed.
	 * @param value The action that shall be performed when the page is closed.
	 */
	public void setCloseAction(PDFAction value)
	{
		closeAction = value;
		storeAction(contentStreamContainer, PDFCosNames.C, closeAction);
	}

	/**
	 * Public API method: Gets the group attributes dictionary indicating that the page belongs to a group.
	 * @return The group attributes dictionary indicating that the page belongs to a group. Default value: null.
	 */
	public PDFGroupXObject getGroup()
	{
		return group;
	}

	/**
	 * Public API method: Sets the group attributes dictionary indicating that the page belongs to a group.
	 * @param value The group attributes dictionary indicating that the page belongs to a group.
	 */
	public void setGroup(PDFGroupXObject value)
	{
		group = value;
		contentStreamContainer.put(PDFCosNames.Group, group != null ? group.getCosGroup() : null);
	}

	@Override
	public PDFOptionalContentBase getOptionalContentGroup(String name)
	{
		return optionalContentGroups.get(name);
	}

	/**
	 * Public API method: Combines all page content streams into a single stream.
	 */
	public void mergeGraphicsStreams()
	{
		PDFCosArray contentStreams = contentStreamContainer.getAsCosArray(PDFCosNames.Contents, null);
		if (contentStreams != null)
		{
			PDFBlockStream stream = new PDFBlockStream();
			for (int x = 0; x < contentStreams.length(); x++)
			{
				((PDFCosStream)contentStreams.get(x)).getDecodedStream().writeTo(stream);
				stream.writeByte((byte)' ');
			}
			PDFCosStream contentsStream = new PDFCosStream();
			contentsStream.setInternalStream(PDFFilter.flateEncode(stream));
			contentsStream.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);
			contentStreamContainer.put(PDFCosNames.Contents, contentsStream);
		}
	}

	public void setCanvasPosition(PDFPageCanvasPosition position)
	{
		// Without an under canvas the active canvas stays as it is.
		if (underCanvas != null)
			canvas = position == PDFPageCanvasPosition.OVER_EXISTING_PAGE_CONTENT ? overCanvas : underCanvas;
	}

	/**
	 * Public API method: Loads the canvas graphics streams from the document's file (for previously existing documents).
	 */
	public void loadCanvas()
	{
		if (document == null)
			return;
		// Runs only while no canvas exists. Indirect Contents is resolved before setupCanvases, so
		// the under and over streams wrap real stream objects rather than references.
		if (this.getCanvas() == null)
		{
			// Resolve the referenced content streams from the document's file.
			PDFCosIndirectReference contentReference = contentStreamContainer.getAsCosIndirectReference(PDFCosNames.Contents, null);
			if (contentReference != null)
			{
				PDFCosObject contentsO = document.getPDFFile().getCosFile().getObject(contentReference, document.getSecurityHandler(), true, "");
				contentStreamContainer.put(PDFCosNames.Contents, contentsO);
			}

			PDFCosArray contents = contentStreamContainer.getAsCosArray(PDFCosNames.Contents, null);
			if (contents != null)
			{
				PDFCosIndirectReference reference = null;
				for (int i = 0; i < contents.length(); i++)
				{
					reference = contents.getAsCosIndirectReference(i, null);
					if (reference != null)
						contents.set(i, document.getPDFFile().getCosFile().getObject(reference, document.getSecurityHandler(), true, ""));
				}
			}
			this.setupCanvases(3);

			// Also load resources from the page body
			PDFCosDictionary resources = contentStreamContainer.getAsCosDictionary(PDFCosNames.Resources, null);
			if (resources == null)
			{
				PDFCosIndirectReference reference = contentStreamContainer.getAsCosIndirectReference(PDFCosNames.Resources, null);
				if (reference != null)
				{
					resources = (PDFCosDictionary)document.getPDFFile().getCosFile().getObject(reference, document.getSecurityHandler(), true, "");
					contentStreamContainer.put(PDFCosNames.Resources, resources);
				}
			}
			// Resources are resolved deeply so later edits work on the loaded objects instead of
			// references.
			if (resources != null)
				document.getPDFFile().getCosFile().resolveReferencesDeep(resources, false, true);
		}
	}

	/**
	 * Saves the page to the underlying document.
	 */
	public void save()
	{
		if (document==null)
			throw new IllegalStateException("The page must be included in a document before it can be saved.");
		if (document.getSaveSession()==null)
			throw new IllegalStateException("Save procedure must be initiated using PDFDocument.BeginSave before saving the page.");
		
		// Wrapping must happen before the object graph is collected, so the added q/Q streams are
		// numbered and written.
		wrapContentStreams();
		
		if (document.getSaveSession().getDocumentValidator() != null)
			document.getSaveSession().getDocumentValidator().validateDocument(document, false);
		
		HashMap contentObjects = document.getPDFFile().getDocumentCatalog().transformPageObjectGraphIntoList(contentStreamContainer);

		// Assign the object numbers for the page objects
		long objectNumber = document.getSaveSession().getNextObjectNumber();
		for (Map.Entry obj : (Set<Map.Entry>)contentObjects.entrySet())
		{
			// assignObjectNumber returns the next free number. The last used number is therefore
			// one less. Example: starting at 10 with three objects returns 13, and the last used
			// number is 12.
			objectNumber = ((IPDFCosObjectContainer)obj.getKey()).assignObjectNumber(document.getSaveSession(), objectNumber);
		}
		document.getSaveSession().setLastObjectNumber(objectNumber - 1);
		// Write the objects to the output document
		for (Map.Entry obj : (Set<Map.Entry>)contentObjects.entrySet())
		{
			PDFCosDictionaryContainer dicContainer = obj.getKey() instanceof PDFCosDictionaryContainer ? (PDFCosDictionaryContainer)obj.getKey() : null;
			// Containers marked with TrueTypeParser still receive numbers but are not written
			// here.
			if (dicContainer != null && dicContainer.get(PDFCustomCosNames.TrueTypeParser) != null)
				continue;
			((IPDFCosObjectContainer)obj.getKey()).write(document.getSaveSession(), ((IPDFCosObjectContainer)obj.getKey()).getNumber());
		}
		document.getSaveSession().setNextObjectNumber(objectNumber);

		// Release the saved page content
		this.annotations = null;
		this.underCanvas = null;
		this.overCanvas = null;
		this.canvas = null;
		
		// Keep only the parent, resources and type entries in the page dictionary
		PDFCosDictionary res=contentStreamContainer.get(PDFCosNames.Resources) instanceof PDFCosDictionary ? (PDFCosDictionary)contentStreamContainer.get(PDFCosNames.Resources):null;
		PDFCosObject parent=contentStreamContainer.get(PDFCosNames.Parent);
		contentStreamContainer.clearObject();
		contentStreamContainer.put(PDFCosNames.Parent,parent);
		contentStreamContainer.put(PDFCosNames.Resources,res);
		contentStreamContainer.put(PDFCosNames.Type, PDFCosNames.Page);
		if (res!=null)
			this.stripImages(res, new HashMap<PDFCosStream, Boolean>());
	}

	/**
	 * Writes the images of the page to the document being saved and releases their stream data.
	 */
	public void saveImages()
	{
		if (document==null)
			throw new IllegalStateException("The page must be included in a document before images can be saved.");
		if (document.getSaveSession()==null)
			throw new IllegalStateException("Save procedure must be initiated using PDFDocument.BeginSave before saving the images.");
		ArrayList<IPDFCosObjectContainer> contentObjects = new ArrayList<IPDFCosObjectContainer>();
		PDFCosDictionary pageResources = contentStreamContainer.getAsCosDictionary(PDFCosNames.Resources, null);
		if (pageResources != null)
		{
			PDFCosDictionary xObjectDictionary = pageResources.getAsCosDictionary(PDFCosNames.XObject, null);
			if (xObjectDictionary != null)
			{
				for (Map.Entry<PDFCosName, PDFCosObject> entry1 : xObjectDictionary.getItems().entrySet())
				{
					PDFCosStream xObjectStream = entry1.getValue() instanceof PDFCosStream ? (PDFCosStream)entry1.getValue() : null;
					// Only XObjects listed directly in the page resources are gathered, together
					// with the objects they reference.
					if (xObjectStream != null)
						for (Map.Entry graphEntry : (Set<Map.Entry>)document.getPDFFile().getDocumentCatalog().transformPageObjectGraphIntoList(xObjectStream).entrySet())
							contentObjects.add((IPDFCosObjectContainer)graphEntry.getKey());
				}
			}
		}
		// Assign the object numbers for the image objects
		long objectNumber = document.getSaveSession().getNextObjectNumber();
		for (int x = 0; x < contentObjects.size(); x++)
			objectNumber = contentObjects.get(x).assignObjectNumber(document.getSaveSession(), objectNumber);
		document.getSaveSession().setLastObjectNumber(objectNumber - 1);
		// Write the objects to the output document
		for (int x = 0; x < contentObjects.size(); x++)
			contentObjects.get(x).write(document.getSaveSession(), contentObjects.get(x).getNumber());
		document.getSaveSession().setNextObjectNumber(objectNumber);
		// Release the stream data of the written objects
		for (int x = 0; x < contentObjects.size(); x++)
		{
			PDFCosStream stream = contentObjects.get(x) instanceof PDFCosStream ? (PDFCosStream)contentObjects.get(x) : null;
			if (stream != null)
				stream.setInternalStream(null);
		}
	}

	/**
	 * Writes the filtered content streams of the page to the document being saved and releases their stream data.
	 */
	public void saveCanvas()
	{
		if (document == null)
			throw new IllegalStateException("The page must be included in a document before images can be saved.");
		if (document.getSaveSession()==null)
			throw new IllegalStateException("Save procedure must be initiated using PDFDocument.BeginSave before saving the images.");
		long objectNumber = document.getSaveSession().getNextObjectNumber();
		PDFCosArray contents = contentStreamContainer.getAsCosArray(PDFCosNames.Contents, null);
		for (int x = 0; x < contents.length(); x++)
		{
			PDFCosStream stream = contents.getAsCosStream(x, null);
			// Only streams with a Filter entry are numbered and written here. Other content
			// streams are left for the page save.
			if (stream != null && stream.get(PDFCosNames.Filter) != null)
				objectNumber = stream.setObjectNumber(document.getSaveSession(), objectNumber);
		}
		document.getSaveSession().setLastObjectNumber(objectNumber - 1);
		for (int x = 0; x < contents.length(); x++)
		{
			PDFCosStream stream = contents.getAsCosStream(x, null);
			if (stream != null && stream.get(PDFCosNames.Filter) != null)
			{
				stream.save(document.getSaveSession(), stream.getObjectNumber());
				stream.setInternalStream(null);
			}
		}
		document.getSaveSession().setNextObjectNumber(objectNumber);
	}
	
	/**
	 * Public API method: Gets all fonts used directly on the page and on added annotations.
	 * @return A hash set containing all fonts linked to the page objects.
	 */
	public HashSet<PDFCosDictionary> getPageFonts(boolean includeInvisibleFonts, boolean includeAnnotationFonts)
	{
		// Every font of the page resources; the normal appearances of annotations add theirs on request,
		// those of hidden annotations only with includeInvisibleFonts.
		HashSet<PDFCosDictionary> fonts = FontCollector.collectPageFonts(this, true, true, new HashSet<PDFCosDictionary>());
		for (int x = 0; includeAnnotationFonts && annotations != null && x < annotations.size(); x++)
		{
			PDFCosDictionary annotation = annotations.get(x).getCosAnnotation();
			PDFCosDictionary appearances = annotation.getAsCosDictionary(PDFCosNames.AP, null);
			PDFCosDictionary normal = appearances != null ? appearances.getAsCosDictionary(PDFCosNames.N, null) : null;
			if (normal == null || (!includeInvisibleFonts && ((int)annotation.getAsNumber(PDFCosNames.F, 0) & 2) != 0))
				continue;
			ArrayList<PDFCosDictionary> streams = new ArrayList<PDFCosDictionary>();
			if (normal instanceof PDFCosStream)
				streams.add(normal);
			else
				for (String state : normal.getKeys())
					if (normal.getAsCosStream(new PDFCosName(state), null) != null)
						streams.add(normal.getAsCosStream(new PDFCosName(state), null));
			for (PDFCosDictionary stream : streams)
				if (stream.getAsCosDictionary(PDFCosNames.Resources, null) != null)
					FontCollector.collectResourceFonts(stream.getAsCosDictionary(PDFCosNames.Resources, null), true, true, fonts);
		}
		return fonts;
	}
	
	public PDFPoint convertDisplayPointToStandardPoint(PDFPoint displayPoint)
	{
		return PageUtils.toPdfPoint(displayPoint, this);
	}
	
	public PDFPoint convertStandardPointToDisplayPoint(PDFPoint pdfPoint)
	{
		return PageUtils.toDisplayPoint(pdfPoint, this);
	}
	
	public PDFStandardRectangle convertDisplayRectangleToStandardRectangle(PDFDisplayRectangle displayRectangle)
	{
		if (displayRectangle==null)
			return null;
		PDFPoint ll=this.convertDisplayPointToStandardPoint(new PDFPoint(displayRectangle.getLeft(),displayRectangle.getTop()));
		PDFPoint ur=this.convertDisplayPointToStandardPoint(new PDFPoint(displayRectangle.getLeft()+displayRectangle.getWidth(),displayRectangle.getTop()+displayRectangle.getHeight()));
		// Display coordinates start at the top-left corner, so the y order flips. min and max
		// rebuild a well-formed rectangle. A null input gives null.
		return new PDFStandardRectangle(Math.min(ll.getX(), ur.getX()), Math.min(ll.getY(), ur.getY()), Math.max(ll.getX(), ur.getX()), Math.max(ll.getY(), ur.getY()));
	}
	
	public PDFDisplayRectangle convertStandardRectangleToDisplayRectangle(PDFStandardRectangle pdfRectangle)
	{
		PDFPoint ll=convertStandardPointToDisplayPoint(pdfRectangle.getLL());
		PDFPoint ur=convertStandardPointToDisplayPoint(pdfRectangle.getUR());
		// Width and height are taken as absolute differences, so the result does not depend on the
		// point order after conversion.
		return new PDFDisplayRectangle(Math.min(ll.getX(), ur.getX()), Math.min(ll.getY(), ur.getY()), Math.abs(ur.getX()-ll.getX()), Math.abs(ur.getY()-ll.getY()));
	}
}
