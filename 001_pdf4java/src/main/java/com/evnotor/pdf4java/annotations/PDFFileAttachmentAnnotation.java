/*
 * Models a PDF file attachment annotation: it keeps an embedded file (bytes, name, description,
 * dates, MIME type) behind a file specification and draws a fixed 20 by 20 icon for it. Icon,
 * interior color, outline color and opacity live in the annotation dictionary. setIcon (for the
 * four standard names) and both color setters call createAnnotationAppearance, which rebuilds the
 * normal appearance stream from those values and the static path strings. The single-rectangle
 * setDisplayRectangle throws, so setPosition places the icon and keeps its size at 20 by 20 to
 * match the appearance bounding box. The XFDF methods export and import the same attributes plus
 * the embedded bytes, which travel as hex together with their stream filter names.
 */
package com.evnotor.pdf4java.annotations;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.internal.PDFCustomCosNames;
import com.evnotor.pdf4java.core.filters.PDFFilter;
import com.evnotor.pdf4java.core.internal.xml.XmlElement;
import com.evnotor.pdf4java.core.internal.xml.XmlNode;
import com.evnotor.pdf4java.core.internal.xml.XfdfAnnotationContext;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.core.internal.utility.CodePointUtils;
import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.document.filespec.FileSpec;
import com.evnotor.pdf4java.document.filespec.EmbeddedFile;
import com.evnotor.pdf4java.document.filespec.EmbeddedFileStream;
import com.evnotor.pdf4java.graphics.PDFDisplayRectangle;
import com.evnotor.pdf4java.graphics.PDFPoint;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;
import com.evnotor.pdf4java.graphics.colors.PDFCmykColor;
import com.evnotor.pdf4java.graphics.colors.PDFColor;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpaceType;
import com.evnotor.pdf4java.graphics.colors.PDFGrayColor;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.internal.contentstream.PageUtils;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class PDFFileAttachmentAnnotation extends PDFMarkupAnnotation
{
	/**
	 * Standard icon names, as getIcon returns them without the leading slash; only these four get
	 * a drawn appearance and trigger a rebuild in setIcon.
	 */
	public static final String PUSH_PIN = "PushPin";
	public static final String GRAPH = "Graph";
	public static final String PAPER_CLIP = "Paperclip";
	public static final String TAG = "Tag";
	
	/**
	 * Holds the embedded file chain; the no-argument constructor always sets it, while the
	 * dictionary constructor leaves it null when the dictionary has no FS dictionary.
	 */
	private FileSpec fileSpec;
	
	/**
	 * Creates a new file attachment annotation with empty contents.
	 */
	public PDFFileAttachmentAnnotation()
	{
		super();
				
		// Builds the file spec, embedded file and stream chain up front, so setPayload, the XFDF
		// import and the date setters find every link present.
		EmbeddedFileStream efs = new EmbeddedFileStream();
		EmbeddedFile ef = new EmbeddedFile();
		ef.setEmbeddedFileStream(efs);
		
		fileSpec = new FileSpec();
		fileSpec.setEmbeddedFile(ef);

		// These entries are the defaults: PushPin icon, a 20 by 20 rectangle at the origin and an
		// interior color of 1 1 1, which getInteriorColor reads back as RGB 255, 255, 255 (1 * 255
		// + 0.5 truncated).
		cosAnnotation.put(PDFCosNames.Subtype, PDFCosNames.FileAttachment);
		cosAnnotation.put(PDFCosNames.Name, PDFCosNames.PushPin);
		cosAnnotation.put(PDFCosNames.FS, fileSpec.getCosObject());		
		cosAnnotation.put(PDFCosNames.Rect, new PDFCosArray(new double[] { 0, 0, 20, 20 }));
		cosAnnotation.put(PDFCosNames.C, new PDFCosArray(new double[] { 1, 1, 1 })); // interior color
		
		setZoomable(false);
		setCanRotate(true);
		setPrintable(true);
				
		this.type = PDFAnnotationType.FILE_ATTACHMENT;
		
		// Runs last so the appearance sees the icon and colors just set; it returns at once while
		// the inherited initializing flag is set.
		createAnnotationAppearance(true);
	}
	
	public PDFFileAttachmentAnnotation(PDFCosDictionary annotationDictionary)
	{
		super(annotationDictionary);		
		
		this.type = PDFAnnotationType.FILE_ATTACHMENT;
		
		// Only a dictionary stored under FS is wrapped; any other value leaves fileSpec null.
		PDFCosDictionary fsObject = annotationDictionary.getAsCosDictionary(PDFCosNames.FS, null);
		
		if(fsObject != null)
			this.fileSpec = new FileSpec(fsObject);
	}
	
	/**
	 * Gets the name of an icon that shall be used in displaying the annotation. 
	 * Standard icon names are "PushPin", "Graph", "Paperclip" and "Tag".
	 */
	public String getIcon()
	{
		// PDF names are stored with a leading slash, so substring(1) turns "/PushPin" into
		// "PushPin"; the default "/" lets a missing Name entry pass through the same strip.
		String iconName = cosAnnotation.getAsString(PDFCosNames.Name, "/").substring(1);
		return Utils.decodePDFName(iconName);
	}
	
	/**
	 * Sets the name of an icon that shall be used in displaying the annotation.
	 * For the standard icons "PushPin", "Graph", "Paperclip" and "Tag" the
	 * normal appearance is rebuilt.
	 */
	public void setIcon(String value) throws IllegalArgumentException
	{
		if(value == null || value.isEmpty())
			throw new IllegalArgumentException("icon cannot be null or empty");
		
		// The slash is added here to form a name object, mirroring the strip done in getIcon.
		cosAnnotation.put(PDFCosNames.Name, new PDFCosName("/" + value));
		
		// A non-standard icon is stored but the current appearance stays, since
		// createAnnotationAppearance has no path for such a name.
		if(value.equals(GRAPH) || value.equals(PAPER_CLIP) || value.equals(PUSH_PIN) || value.equals(TAG))
		{
			createAnnotationAppearance(true);
		}
	}
	
	/**
	 * Gets the bytes of the embedded file. If no embedded file is set,
	 * this returns null.
	 */
	public byte[] getPayload()
	{
		byte[] result = null;
		
		// Each link of the chain is checked, so a partial chain returns null instead of throwing.
		if(fileSpec != null && fileSpec.getEmbeddedFile() != null &&
		   fileSpec.getEmbeddedFile().getEmbeddedFileStream() != null)
		{
			result = fileSpec.getEmbeddedFile().getEmbeddedFileStream().getData();
		}
		
		return result;
	}
	
	/**
	 * Sets the file spec content and updates modification and creation date.
	 * If a file spec is not already set, this creates one.
	 */
	public void setPayload(byte[] value)
	{
		// Missing links are created in order from the file spec down to the stream, so the data
		// always has a place to go.
		if(fileSpec == null)
			fileSpec = new FileSpec();
		
		if(fileSpec.getEmbeddedFile() == null)
			fileSpec.setEmbeddedFile(new EmbeddedFile());
		
		if(fileSpec.getEmbeddedFile().getEmbeddedFileStream() == null)
			fileSpec.getEmbeddedFile().setEmbeddedFileStream(new EmbeddedFileStream());
		
		fileSpec.getEmbeddedFile().getEmbeddedFileStream().setData(value);
		
		// Both dates are stamped with the current time on every call, so the creation date is
		// reset along with the modification date.
		fileSpec.getEmbeddedFile().getEmbeddedFileStream().setModificationDate(LocalDateTime.now());
		fileSpec.getEmbeddedFile().getEmbeddedFileStream().setCreationDate(LocalDateTime.now());
	}
	
	/**
	 * Gets the file name.
	 */
	public String getFileName()
	{
		return fileSpec.getFileName();
	}
	
	/**
	 * Sets the file name.
	 */
	public void setFileName(String value)
	{
		fileSpec.setFileName(value);
	}
	
	/** 
	 * Gets the size of the attachment payload, or -1 if there is none.
	 */
	public int getSize()
	{
		// Returns -1 only when there is no payload at all; an empty payload array gives 0.
		if (getPayload() != null)
		{
			return getPayload().length;
		}
		else
		{
			return -1;
		}
	}
	
	/**
	 * Gets the description.
	 */
	public String getDescription()
	{
		return fileSpec.getDescription();
	}
	
	/**
	 * Sets the description.
	 */
	public void setDescription(String value)
	{
		fileSpec.setDescription(value);
	}
	
	/**
	 * Gets the interior color of the annotation. If null, no color is set.
	 * Can be of device gray, RGB or CMYK color.
	 */
	public PDFColor getInteriorColor()
	{
		PDFColor result = null;
		
		// The component count picks the color space: 1 is gray, 3 is RGB, 4 is CMYK; any other
		// count, such as 2, yields null as if no color were set.
		PDFCosArray colorArray = cosAnnotation.getAsCosArray(PDFCosNames.C, null);
		if(colorArray != null)
		{
			double[] color = colorArray.toDoubleArray();
			
			switch(color.length)
			{
			case 1:
				result = new PDFGrayColor(color[0]);
				break;
				
			case 3:
				// RGB components in 0..1 are scaled to 0..255 with rounding: 0.5 gives 127.5 + 0.5
				// = 128, and 1 gives 255.
				result = new PDFRgbColor(
						(int)(color[0] * 255 + 0.5),
						(int)(color[1] * 255 + 0.5),
						(int)(color[2] * 255 + 0.5));
				break;
				
			case 4:
				result = new PDFCmykColor(
						color[0],
						color[1],
						color[2],
						color[3]);
				break;
			}
		}
		
		return result;
	}
	
	public void setInteriorColor(PDFColor value)
	{
		if(value != null)
		{
			// Only gray, RGB and CMYK are accepted, because getInteriorColor maps the stored array
			// back by its length alone.
			PDFColorSpaceType colorSpaceType = value.getColorSpace().getType();
			
			if(colorSpaceType != PDFColorSpaceType.GRAY &&
			   colorSpaceType != PDFColorSpaceType.RGB &&
			   colorSpaceType != PDFColorSpaceType.CMYK)
			{
				throw new IllegalArgumentException("InteriorColor must be Gray, RGB or CMYK.");
			}
			
			double[] components = value.getColorComponents();
			
			cosAnnotation.put(PDFCosNames.C, new PDFCosArray(components));
		}
		else
		{
			// Null removes C, so the rebuilt appearance writes no interior color.
			cosAnnotation.remove(PDFCosNames.C);
		}
		
		// Runs in both branches so the drawn icon reflects the new color or its removal.
		createAnnotationAppearance(true);
	}
	
	/**
	 * Gets the outline color. Default is black.
	 */
	public PDFColor getOutlineColor()
	{
		// Starts as black and is only replaced by a decoded color, so this never returns null; a
		// missing entry or an array of another length gives black.
		PDFColor result = new PDFRgbColor(0, 0, 0);
		
		// The outline color is kept under a custom key in the annotation dictionary and decoded
		// the same way as C in getInteriorColor.
		PDFCosArray colorArray = cosAnnotation.getAsCosArray(PDFCustomCosNames.OutlineColor, null);
		if(colorArray != null)
		{
			double[] color = colorArray.toDoubleArray();
			
			switch(color.length)
			{
			case 1:
				result = new PDFGrayColor(color[0]);
				break;
				
			case 3:
				result = new PDFRgbColor(
						(int)(color[0] * 255 + 0.5),
						(int)(color[1] * 255 + 0.5),
						(int)(color[2] * 255 + 0.5));
				break;
				
			case 4:
				result = new PDFCmykColor(
						color[0],
						color[1],
						color[2],
						color[3]);
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Sets the outline color.
	 */
	public void setOutlineColor(PDFColor value)
	{
		if(value == null)
		{
			// Removing the entry makes getOutlineColor fall back to black, and the appearance is
			// rebuilt with that.
			cosAnnotation.remove(PDFCustomCosNames.OutlineColor);
			
			createAnnotationAppearance(true);
		}
		else
		{
			PDFColorSpaceType colorSpaceType = value.getColorSpace().getType();
			
			if(colorSpaceType != PDFColorSpaceType.GRAY &&
			   colorSpaceType != PDFColorSpaceType.RGB &&
			   colorSpaceType != PDFColorSpaceType.CMYK)
			{
				throw new IllegalArgumentException("OutlineColor must be Gray, RGB or CMYK.");
			}
			
			double[] components = value.getColorComponents();
			
			cosAnnotation.put(PDFCustomCosNames.OutlineColor, new PDFCosArray(components));
			
			createAnnotationAppearance(true);
		}
	}
	
	/**
	 * Sets the normal appearance of the annotation.
	 */
	@Override
	public void setNormalAppearance(PDFAnnotationAppearance value)
	{
		// The reference check skips all work when the same appearance object is set again.
		if(normalAppearance != value)
		{
			normalAppearance = value;
			if(normalAppearance != null)
			{
				PDFCosDictionary apDict = new PDFCosDictionary();
				apDict.put(PDFCosNames.N, normalAppearance.getContentStreamContainer());
				cosAnnotation.put(PDFCosNames.AP, apDict);
				// With an explicit appearance in place, the annotation no longer flags that one
				// must be generated.
				needsAppearance = false;
				
				PDFDisplayRectangle dRect = getDisplayRectangle();
				if(dRect != null)
				{
					// if the AP has new dimensions, apply them to the annotation rectangle
					dRect.setWidth(normalAppearance.getWidth());
					dRect.setHeight(normalAppearance.getHeight());
					// The PDF Rect is only updated when the annotation sits on a page, because
					// converting display coordinates needs the page; otherwise only the display
					// rectangle changes.
					if(page != null)
					{
						PDFStandardRectangle pRect = PageUtils.toPdfRectangle(dRect, page);
						cosAnnotation.put(PDFCosNames.Rect, pRect.getCosRectangle());
					}
				}
			}    
			else
			{
				cosAnnotation.put(PDFCosNames.AP, null);
			}    
		}
	}
	
	/**
	 * Gets the left-top position.
	 */
	public PDFPoint getPosition()
	{
		PDFDisplayRectangle dRect = getDisplayRectangle();
		// Display coordinates are used, so this is the left-top corner as shown, not the origin of
		// the PDF Rect.
		return dRect == null ? null : new PDFPoint(dRect.getLeft(), dRect.getTop()); 
	}
	
	/**
	 * Sets the left-top position.
	 */
	public void setPosition(PDFPoint value)
	{
		if(value == null)
			throw new NullPointerException("position cannot be null");
		
		// The size is fixed at 20 by 20 to match the appearance bounding box; the superclass
		// four-argument overload is called directly, bypassing the overridden single-argument
		// setDisplayRectangle that throws.
		super.setDisplayRectangle(value.getX(), value.getY(), 20, 20);
	}
	
	/**
	 * Sets the left-top position.
	 */
	public void setPosition(double x, double y)
	{
		super.setDisplayRectangle(x, y, 20, 20);
	}
	
	/**
	 * Not supported for file attachment annotations; always throws.
	 * Use the setPosition method instead.
	 */
	@Override
	public void setDisplayRectangle(PDFDisplayRectangle value) throws IllegalStateException
	{
		// Blocks resizing, since the icon appearance is always drawn in a 20 by 20 box.
		throw new IllegalStateException("displayRectangle cannot be set for file attachment annotations, use the setPosition method instead.");
	}
	
	/**
	 * PDF content operators in the 0..20 space of the appearance bounding box: flatness, line
	 * width, miter limit, round joins, butt caps and a solid dash, then the frame rectangle filled
	 * and stroked with B in the current colors.
	 */
	private static String graphFrame = " 0 i " +
			"0.39 w " +
			"4 M " +
			"1 j " +
			"0 J []0 d  19.65 0.24 m 0.27 0.24 l 0.27 19.62 l 19.65 19.62 l 19.65 0.24 l h B ";

	/**
	 * Four bar rectangles filled with f only; the caller switches the fill color to the outline
	 * color before writing them.
	 */
	private static String graphBarsFill = " " +
			"4.98 1.35 m 1.89 1.35 l 1.89 14.53 l 4.98 14.53 l 4.98 1.35 l h f " +
			"9.43 1.35 m 6.34 1.35 l 6.34 10.24 l 9.43 10.24 l 9.43 1.35 l h f " +
			"13.88 1.35 m 10.79 1.35 l 10.79 17.60 l 13.88 17.60 l 13.88 1.35 l h f " +
			"18.34 1.35 m 15.24 1.35 l 15.24 13.16 l 18.34 13.16 l 18.34 1.35 l h f ";

	/**
	 * The same four bars shifted about 0.54 left and 0.55 up, drawn with B so they are filled and
	 * stroked in the colors current at that point.
	 */
	private static String graphBarsOutline = "4.44 1.90 m 1.34 1.90 l 1.34 15.07 l 4.44 15.07 l 4.44 1.90 l h B 8.89 1.90 m 5.79 1.90 l 5.79 10.78 l 8.89 10.78 l 8.89 1.90 l h B 13.34 1.90 m 10.25 1.90 l 10.25 18.14 l 13.34 18.14 l 13.34 1.90 l h B 17.79 1.90 m 14.70 1.90 l 14.70 13.70 l 17.79 13.70 l 17.79 1.90 l h B ";

	/**
	 * Paperclip outline built from Bezier curves (c), closed with h and then filled and stroked
	 * with B using the colors written before it.
	 */
	private static String paperclipPath =
			" 0 i " +
			"0.59 w " +
			"4 M " +
			"1 j " +
			"0 J []0 d  " +
			"0.51 13.63 m 0.51 13.25 0.48 4.38 0.48 3.74 c 0.48 3.29 0.49 1.93 1.38 1.05 c 1.89 0.55 2.59 0.31 3.45 0.32 c " +
			"5.46 0.36 6.60 1.61 6.57 3.76 c 6.56 4.66 6.57 10.39 6.57 10.45 c 6.57 10.70 6.36 10.90 6.11 10.90 c " +
			"5.86 10.90 5.65 10.70 5.65 10.44 c 5.65 10.21 5.64 4.66 5.65 3.75 c 5.67 2.09 4.95 1.27 3.44 1.24 c " +
			"2.83 1.23 2.35 1.39 2.03 1.71 c 1.40 2.32 1.40 3.39 1.40 3.75 c 1.40 4.37 1.43 13.24 1.43 13.63 c " +
			"1.43 13.97 1.52 15.65 3.03 15.65 c 3.91 15.65 4.29 15.09 4.29 13.77 c 4.29 13.63 l " +
			"4.30 13.30 4.28 9.30 4.27 7.24 c 4.27 7.23 4.27 7.22 4.27 7.21 c " +
			"4.28 7.00 4.25 6.32 3.96 6.03 c 3.87 5.94 3.76 5.89 3.60 5.90 c " +
			"2.85 5.91 2.86 7.23 2.86 7.24 c 2.84 10.81 l " +
			"2.83 11.07 2.63 11.27 2.37 11.27 c 2.12 11.27 1.92 11.06 1.92 10.81 c 1.94 7.24 l " +
			"1.93 6.47 2.26 5.00 3.59 4.98 c 3.99 4.97 4.35 5.12 4.62 5.40 c " +
			"5.21 6.01 5.20 7.06 5.19 7.24 c 5.19 7.50 5.22 13.24 5.20 13.66 c 5.20 13.77 l " +
			"5.21 14.92 4.92 15.61 4.51 16.03 c 4.08 16.45 3.53 16.57 3.03 16.57 c " +
			"1.05 16.57 0.52 14.72 0.51 13.63 c h B";
						
										
	/**
	 * A needle triangle and the pin head are drawn with B, then the line width drops to 0.20 and
	 * two thin lines are stroked with S; v and y are Bezier forms that reuse the current point or
	 * the end point as a control point.
	 */
	private static String pushPinPath =
			" 0 i " +
			"0.61 w " +
			"4 M " +
			"1 j " +
			"0 J []0 d  " +
			"6.63 6.35 m 7.04 0.36 l 7.40 6.35 l B " +
			"11.95 19.58 m 12.63 19.53 9.78 16.31 y 9.78 10.26 l 14.37 7.11 13.51 6.42 v " +
			"12.74 6.16 1.40 6.22 0.52 6.41 c " +
			"-0.51 7.17 4.33 10.25 y 4.33 16.31 l 1.42 19.58 2.16 19.58 v 2.91 19.58 11.27 19.63 11.95 19.58 c h B " +
			"0.20 w  " +
			"4.31 16.39 m 6.08 16.21 7.08 16.22 v 8.02 16.23 9.65 16.39 y S " +
			"4.53 10.11 m 6.16 10.28 7.29 10.28 v 8.40 10.29 9.86 10.11 y S ";

	/**
	 * The tag shape and its small round hole are written twice: first filled with f before any
	 * line style is set, then, once the line style is set, stroked with S.
	 */
	private static String tagOutline = " 0 i " +
			" 18.32 15.63 m " +
			"5.48 15.63 l " +
			"4.78 15.63 4.41 15.03 y " +
			"1.75 9.23 l " +
			"1.54 8.89 1.44 8.44 1.44 8.00 c " +
			"1.44 7.97 l " +
			"1.44 7.54 1.54 7.09 1.75 6.75 c " +
			"4.42 0.94 l " +
			"4.78 0.35 5.48 0.35 v " +
			"18.32 0.35 l " +
			"19.02 0.35 19.58 0.95 19.58 1.69 c " +
			"19.58 14.29 l " +
			"19.58 15.03 19.02 15.63 18.32 15.63 c " +
			"3.73 7.00 m " +
			"3.18 7.00 2.74 7.44 2.74 7.98 c " +
			"2.74 8.52 3.18 8.96 3.73 8.96 c " +
			"4.28 8.96 4.72 8.52 4.72 7.98 c " +
			"4.72 7.44 4.28 7.00 3.73 7.00 c h f " +
			"0.59 w " +
			"4 M " +
			"1 j " +
			"0 J []0 d  " +
			"18.32 15.63 m " +
			"5.48 15.63 l " +
			"4.78 15.63 4.41 15.03 y " +
			"1.75 9.23 l " +
			"1.54 8.89 1.44 8.44 1.44 8.00 c " +
			"1.44 7.97 l " +
			"1.44 7.54 1.54 7.09 1.75 6.75 c " +
			"4.42 0.94 l " +
			"4.78 0.35 5.48 0.35 v " +
			"18.32 0.35 l " +
			"19.02 0.35 19.58 0.95 19.58 1.69 c " +
			"19.58 14.29 l " +
			"19.58 15.03 19.02 15.63 18.32 15.63 c " +
			"3.73 7.00 m " +
			"3.18 7.00 2.74 7.44 2.74 7.98 c " +
			"2.74 8.52 3.18 8.96 3.73 8.96 c " +
			"4.28 8.96 4.72 8.52 4.72 7.98 c " +
			"4.72 7.44 4.28 7.00 3.73 7.00 c h S ";

	/**
	 * Three horizontal bars filled with f, then two open curves and one small closed loop stroked
	 * with S; the caller writes the outline color with the false flag just before this.
	 */
	private static String tagLines = " 7.52 11.86 m " +
			"7.40 11.86 7.30 11.71 7.30 11.53 c " +
			"7.30 11.34 7.40 11.19 7.52 11.19 c " +
			"16.28 11.19 l " +
			"16.40 11.19 16.50 11.34 16.50 11.53 c " +
			"16.50 11.71 16.40 11.86 16.28 11.86 c " +
			"7.52 11.86 l h f " +
			"7.52 8.30 m " +
			"7.40 8.30 7.30 8.15 7.30 7.96 c " +
			"7.30 7.78 7.40 7.63 7.52 7.63 c " +
			"16.28 7.63 l " +
			"16.40 7.63 16.50 7.78 16.50 7.96 c " +
			"16.50 8.15 16.40 8.30 16.28 8.30 c " +
			"7.52 8.30 l h f " +
			"7.52 4.74 m " +
			"7.40 4.74 7.30 4.59 7.30 4.40 c " +
			"7.30 4.21 7.40 4.06 7.52 4.06 c " +
			"13.94 4.06 l " +
			"14.06 4.06 14.16 4.21 14.16 4.40 c " +
			"14.16 4.59 14.06 4.74 13.94 4.74 c " +
			"7.52 4.74 l h f " +
			"3.03 8.77 m " +
			"3.47 8.41 3.32 7.89 v " +
			"3.17 7.36 1.16 7.29 0.68 6.30 c " +
			"0.20 5.30 0.68 2.90 y S " +
			"2.45 1.90 m " +
			"1.08 5.77 0.68 7.47 v " +
			"0.33 8.96 1.71 9.16 y S " +
			"1.28 6.43 m " +
			"1.28 6.32 1.08 6.24 0.83 6.24 c " +
			"0.58 6.24 0.38 6.32 0.38 6.43 c " +
			"0.38 6.54 0.58 6.63 0.83 6.63 c " +
			"1.08 6.63 1.28 6.54 1.28 6.43 c h S ";
	
	/**
	 * Creates a default appearance.
	 */
	@Override
	public void createAnnotationAppearance(boolean onlyIfDirty)
	{
		// Returns without building anything while the inherited initializing flag is set.
		if(initializing)
			return;
		
		// The appearance is a Form XObject with FormType 1 and its own resources, so it draws
		// independently of the page resources.
		PDFCosStream newAppearanceStream = new PDFCosStream();
		newAppearanceStream.put(PDFCosNames.Type, PDFCosNames.XObject);
		newAppearanceStream.put(PDFCosNames.Subtype, PDFCosNames.Form);
		newAppearanceStream.put(PDFCosNames.FormType, new PDFCosNumber(1.0));
		
		// Only /PDF is listed because the path strings use path and color operators only, with no
		// text or images.
		PDFCosArray procSet = new PDFCosArray();
		procSet.add(PDFCosNames.PDF);
		
		PDFCosDictionary gsDict = new PDFCosDictionary();
		PDFCosDictionary resources = new PDFCosDictionary();
		resources.put(PDFCosNames.ProcSet, procSet);
		
		String transparencyGsName = "";
		
		// opacity
		double opacity = getOpacity();
		// An ExtGState is only added for opacity in [0, 1); for example 0.5 stores CA and ca of
		// 0.5 and prefixes the content with "/Opacity gs", while 1 or an out-of-range value draws
		// opaque with no graphics state.
		if(opacity < 1 && opacity >= 0)
		{
			PDFCosDictionaryContainer gsObject = new PDFCosDictionaryContainer();
			gsObject.put(PDFCosNames.Type, PDFCosNames.ExtGState);
			gsObject.put(PDFCosNames.CA, new PDFCosNumber(opacity)); //stroking alpha constant
			gsObject.put(PDFCosNames.ca, new PDFCosNumber(opacity)); //nonstroking alpha constant
			
			transparencyGsName = "/Opacity gs\r\n";
			
			gsDict.put(new PDFCosName("/Opacity"), gsObject);
			resources.put(PDFCosNames.ExtGState, gsDict);
		}
		
		newAppearanceStream.put(PDFCosNames.Resources, resources);
		
		// The bounding box is fixed at 20 by 20, the same size setPosition forces and the range
		// the path strings are drawn in.
		double[] bBox = new double[] { 0, 0, 20, 20 };
		newAppearanceStream.put(PDFCosNames.BBox, new PDFCosArray(bBox));
		
		newAppearanceStream.setInternalStream(new PDFBlockStream());
		// Written before any drawing so the opacity covers every later operator; when no opacity
		// applies this writes nothing.
		PdfStreamWriter.writeAscii(newAppearanceStream.getInternalStream(), transparencyGsName);

		int length;
		
		// Components are filled into the inherited values buffer and length is their count; the
		// outline color is written with the flag true and the interior with false, setting the
		// colors that the following path operators use.
		PDFColor outlineColor = getOutlineColor();
		if(outlineColor != null)
		{
			length = outlineColor.getColorComponents(values, 0);
			PdfStreamWriter.writeColor(newAppearanceStream.getInternalStream(), values, 0, length, true);
		}
		
		PDFColor interiorColor = getInteriorColor();
		if(interiorColor != null)
		{
			length = interiorColor.getColorComponents(values, 0);
			PdfStreamWriter.writeColor(newAppearanceStream.getInternalStream(), values, 0, length, false);
		}
						
		// Each case writes its path strings in a fixed order, and color writes between them change
		// the current color for the next path; an icon outside the four names adds no path,
		// leaving only the color setup.
		switch(getIcon())
		{
		case GRAPH:
			// For Graph the frame uses the initial colors, then the outline color is written with
			// false before the filled bars and again with true after them, and the interior color
			// is rewritten with false before the bar outlines.
			if(outlineColor != null)
			{
				length = outlineColor.getColorComponents(values, 0);
				PdfStreamWriter.writeAscii(newAppearanceStream.getInternalStream(), graphFrame);
				PdfStreamWriter.writeColor(newAppearanceStream.getInternalStream(), values, 0, length, false);
				PdfStreamWriter.writeAscii(newAppearanceStream.getInternalStream(), graphBarsFill);
				PdfStreamWriter.writeColor(newAppearanceStream.getInternalStream(), values, 0, length, true);
			}
			
			if(interiorColor != null)
			{
				length = interiorColor.getColorComponents(values, 0);
				PdfStreamWriter.writeColor(newAppearanceStream.getInternalStream(), values, 0, length, false);
			}
			
			PdfStreamWriter.writeAscii(newAppearanceStream.getInternalStream(), graphBarsOutline);	
			break;
			
		case PAPER_CLIP:
			PdfStreamWriter.writeAscii(newAppearanceStream.getInternalStream(), paperclipPath);
			break;
			
		case PUSH_PIN:
			PdfStreamWriter.writeAscii(newAppearanceStream.getInternalStream(), pushPinPath);
			break;
			
		case TAG:
			// For Tag the shape uses the initial colors, then the outline color is written with
			// false so the tag lines take it.
			if(outlineColor != null)
			{
				length = outlineColor.getColorComponents(values, 0);
				PdfStreamWriter.writeAscii(newAppearanceStream.getInternalStream(), tagOutline);
				PdfStreamWriter.writeColor(newAppearanceStream.getInternalStream(), values, 0, length, false);
			}
			PdfStreamWriter.writeAscii(newAppearanceStream.getInternalStream(), tagLines);				
			break;
		}		
		
		// Compression runs only after every write, since the block stream is replaced by its
		// Flate-encoded form; the Filter entry must match it so readers decode the content.
		newAppearanceStream.setInternalStream(PDFFilter.flateEncode(newAppearanceStream.getInternalStream()));
		newAppearanceStream.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);
		
		PDFCosDictionary appearanceDictionary = new PDFCosDictionary();
		appearanceDictionary.put(PDFCosNames.N, newAppearanceStream);
		// A fresh AP dictionary holding only N replaces any earlier one, so other appearance
		// entries are dropped.
		cosAnnotation.put(PDFCosNames.AP, appearanceDictionary);
				
		// refresh normalAppearance
		normalAppearance = new PDFAnnotationAppearance(newAppearanceStream);
	}

	@Override
	protected boolean writeXFDFStartElement(XMLStreamWriter xmlWriter)
	{
		// An XMLStreamException is swallowed and reported only through the false return value.
		try
		{
			xmlWriter.writeStartElement("fileattachment");
			return true;
		}
		catch(XMLStreamException e)
		{
		}
		
		return false;
	}

	@Override
	protected void writeXFDFAttributes(XMLStreamWriter xmlWriter)
	{
		// Superclass attributes come first; an XMLStreamException below ends the method silently,
		// keeping whatever attributes were already written.
		super.writeXFDFAttributes(xmlWriter);
		
		try
		{			
			// color
			PDFColor color = getInteriorColor();
			if (color != null)
			{
				// The interior color is converted to RGB for the hex attribute, so a gray or CMYK
				// color is exported as its RGB equivalent and comes back as RGB on import.
				xmlWriter.writeAttribute("color", color.toRgbColor().toHex());
			}
			// icon
			xmlWriter.writeAttribute("icon", getIcon());
			// size
			byte[] data = getPayload();
			// Locale.US keeps the digits plain ASCII; a missing payload is written as 0 rather
			// than the -1 that getSize returns.
			xmlWriter.writeAttribute("size", data != null ? String.format(Locale.US, "%d", data.length) : "0");
			
			// creation and modification
			EmbeddedFileStream efs = fileSpec != null && fileSpec.getEmbeddedFile() != null ? fileSpec.getEmbeddedFile().getEmbeddedFileStream() : null;
			if (efs != null)
			{
				LocalDateTime mDate = efs.getModificationDate();
				// Dates equal to LocalDateTime.MIN get no attribute; after setPayload both dates
				// hold the current time and are written.
				if(mDate != LocalDateTime.MIN)
					xmlWriter.writeAttribute("modification", CodePointUtils.formatDate(mDate));
				
				LocalDateTime cDate = efs.getCreationDate();
				if(cDate != LocalDateTime.MIN)
					xmlWriter.writeAttribute("creation", CodePointUtils.formatDate(cDate));
				
				String file = getFileName();
				if (!Utils.stringIsNullOrEmpty(file))
					xmlWriter.writeAttribute("file", file);
				if (efs.getMimeType() != null)
					xmlWriter.writeAttribute("mimetype", efs.getMimeType());
			}
		}
		catch (XMLStreamException exc)
		{
		}
	}

	@Override
	protected void writeXFDFChildNodes(XMLStreamWriter xmlWriter, int objectNumber)
	{
		super.writeXFDFChildNodes(xmlWriter, objectNumber);
		
		try
		{
			// The data element is written even without an embedded stream, carrying length 0 in
			// that case.
			xmlWriter.writeStartElement("data");
			xmlWriter.writeAttribute("mode", "raw");
			xmlWriter.writeAttribute("encoding", "hex");
			
			EmbeddedFileStream efs = fileSpec != null && fileSpec.getEmbeddedFile() != null ? fileSpec.getEmbeddedFile().getEmbeddedFileStream() : null;
			if (efs != null)
			{
				// The bytes are taken as stored, still encoded by any stream filters, which is why
				// the filter attribute follows; the cast requires the internal stream to be a
				// PDFBlockStream.
				PDFBlockStream rawStream = (PDFBlockStream) efs.getStream().getInternalStream();
				byte[] rawData = rawStream.toArray();
				
				xmlWriter.writeAttribute("length", String.valueOf(rawData.length));
				
				String filters = "";
				// Filter may be a single name or an array, with leading slashes stripped: a single
				// name gives "FlateDecode", while an array puts a comma after each name, so
				// [/FlateDecode] gives "FlateDecode,".
				PDFCosName filterName = efs.getStream().getAsCosName(PDFCosNames.Filter, null);
				if (filterName != null)
				{
					filters = filterName.getValue().substring(1);
				}
				else
				{
					PDFCosArray filterArray = efs.getStream().getAsCosArray(PDFCosNames.Filter, null);
					if (filterArray != null)
					{
						for (int i = 0; i < filterArray.length(); i++)
						{
							filterName = filterArray.getAsCosName(i, null);
							if (filterName != null)
								filters += filterName.getValue().substring(1) + ",";
						}
					}
				}
				xmlWriter.writeAttribute("filter", filters);
				
				StringBuilder hexData = new StringBuilder();
				// Each byte becomes two hex digits, so the text is twice the length attribute in
				// characters.
				CodePointUtils.appendHex(rawData, 0, rawData.length, hexData);
				
				xmlWriter.writeCharacters(hexData.toString());
			}
			else
			{
				xmlWriter.writeAttribute("length", "0");
			}
			
			xmlWriter.writeEndElement(); // data
		}
		catch (XMLStreamException exc)
		{
		}
	}

	@Override
	public void importFromXFDF(XmlNode xfdfElement, XfdfAnnotationContext XFDFNames)
	{
		super.importFromXFDF(xfdfElement, XFDFNames);
		
		// Attribute names are looked up through XFDFNames.getName, so the context decides the key
		// under which each name is stored.
		HashMap<String, String> attributes = xfdfElement.getAttributes();
		String s;
		
		s = attributes.get(XFDFNames.getName("color"));
		// The color is parsed as RGB hex; setInteriorColor and setIcon each rebuild the
		// appearance.
		if (s != null)
			setInteriorColor(PDFRgbColor.fromHex(s));
		
		s = attributes.get(XFDFNames.getName("icon"));
		if (s != null)
			setIcon(s);
		
		s = attributes.get(XFDFNames.getName("modification"));
		// This and the efs lookup below need the file spec, embedded file and stream to exist
		// already, as the no-argument constructor creates them.
		if (s != null)
			fileSpec.getEmbeddedFile().getEmbeddedFileStream().setModificationDate(CodePointUtils.parseDate(s));
		
		s = attributes.get(XFDFNames.getName("creation"));
		if (s != null)
			fileSpec.getEmbeddedFile().getEmbeddedFileStream().setCreationDate(CodePointUtils.parseDate(s));
		
		s = attributes.get(XFDFNames.getName("file"));
		if (s != null)
			setFileName(s);
		
		EmbeddedFileStream efs = fileSpec.getEmbeddedFile().getEmbeddedFileStream();
		
		s = attributes.get(XFDFNames.getName("mimetype"));
		if (s != null)
			efs.setMimeType(s);
		
		byte[] data = null;
		
		XmlElement dataElement = xfdfElement.getChild("data");
		if(dataElement != null)
		{
			attributes = dataElement.getAttributes();
			s = attributes.get(XFDFNames.getName("mode"));
			if (s == null)
				s = attributes.get(XFDFNames.getName("MODE"));
			String encoding = attributes.get(XFDFNames.getName("encoding"));
			// Only the encoding attribute picks the decoding: hex and ascii are handled, and any
			// other value leaves data null.
			s = dataElement.getText();
			
			if ("hex".equals(encoding))
			{
				// Line breaks and spaces are removed so each character pair is one byte; "4A 4B\n"
				// becomes "4A4B", giving 0x4A and 0x4B, and an odd final character is dropped
				// because length / 2 rounds down.
				s = s.replace("\n", "");
				s = s.replace("\r", "");
				s = s.replace(" ", "");
				data = new byte[s.length() / 2];
				for (int i = 0; i < data.length; i++)
				{
					// A pair that does not parse as hex becomes 0 through the default, so
					// malformed text still yields an array of the computed length.
					data[i] = (byte) Utils.hexIntParseWithDefault(s.substring(2 * i, 2 * i + 2), 0);
				}
			}
			else if ("ascii".equals(encoding))
			{
				data = CodePointUtils.decodeAscii(s);
			}
			
			// The stream content is replaced even when decoding gave no data, leaving it empty;
			// decoded bytes are written unchanged, still in the form named by the filter
			// attribute.
			efs.getStream().setInternalStream(new PDFBlockStream());
			if (data != null)
			{
				efs.getStream().getInternalStream().setPosition(0);
				efs.getStream().getInternalStream().write(data, 0, data.length);
			}
			
			// Only FlateDecode is recognized and other names are dropped; the empty entry after a
			// trailing comma, as the export writes, falls to the default case. When the attribute
			// is present, /Filter is replaced by the array, which may be empty.
			s = attributes.get(XFDFNames.getName("filter"));
			if (s != null)
			{
				PDFCosArray filters = new PDFCosArray();
				String[] sArray = Utils.stringSplit(s, "\\,", true);
				for (int i = 0; i < sArray.length; i++)
				{
					switch (sArray[i])
					{
						case "FlateDecode":
							filters.add(PDFCosNames.FlateDecode);
							break;
						default:
							break;
					}
				}
				efs.getStream().put(PDFCosNames.Filter, filters);
			}
		}
	}
}
