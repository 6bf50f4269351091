/*
 * Models a PDF redaction annotation whose state lives in the cosAnnotation dictionary: the border
 * under BS, the interior color under IC and an overlay form under RO, each mirrored by a Java
 * field or getter. Changing the border, the interior color or the rectangle rebuilds the
 * appearance through createAnnotationAppearance. That method writes a normal-state form that draws
 * the rectangle outline, plus a second form, shared by the rollover and down states, built by
 * buildOverlayStream. Both forms are flate-encoded and stored under AP. XFDF export writes a
 * redact element with color, width, interior-color, default appearance and hex overlay data, and
 * importFromXFDF reads these back into the dictionary.
 */
package com.evnotor.pdf4java.annotations;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.filters.PDFFilter;
import com.evnotor.pdf4java.core.internal.utility.CodePointUtils;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.core.internal.xml.XfdfAnnotationContext;
import com.evnotor.pdf4java.core.internal.xml.XmlNode;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.graphics.PDFFormXObject;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;
import com.evnotor.pdf4java.graphics.colors.PDFColor;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.internal.contentstream.ContentStreamOperators;

import java.util.HashMap;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Figura y trabaja com anotaciones de Redaccion.<br>
 * 	Las anotaciones redaccion identifican el contenido que se eliminará del
 * documento.
 */
public class PDFRedactionAnnotation extends PDFMarkupAnnotation {
	/**
	 * Wraps the BS entry and is null when the dictionary has none; the appearance code then falls
	 * back to a width of 1 and no stroke color.
	 */
	private PDFAnnotationBorder border;
	/**
	 * Form built on the RO stream; when set, the rollover/down appearance paints it instead of
	 * filling with the interior color, and XFDF export writes its bytes.
	 */
	private PDFFormXObject overlayAppearance;

	/**
	 * Constructor por defecto.
	 */
	public PDFRedactionAnnotation() {
		// Seeds a 1-by-1 rectangle and black C and IC arrays so the appearance built at the end of
		// this constructor has a size and a fill color.
		cosAnnotation.put(PDFCosNames.Subtype, PDFCosNames.Redact);
		cosAnnotation.put(PDFCosNames.Rect, new PDFCosArray(new double[]{0,0,1,1}));
		cosAnnotation.put(PDFCosNames.C, new PDFCosArray(new double[]{0,0,0}));
		cosAnnotation.put(PDFCosNames.IC, new PDFCosArray(new double[]{0,0,0}));
		this.type = PDFAnnotationType.REDACTION;
		createAnnotationAppearance(true);
	}

	/**
	 * Constructor.
	 * @param diccionario Diccionario del objecto de la figura.
	 */
	public PDFRedactionAnnotation(PDFCosDictionary diccionario) {
		// Loading path: the existing dictionary is wrapped as is and no appearance is rebuilt
		// here.
		super(diccionario);
		// The border object exists only when BS is present; otherwise getBorder returns null.
		PDFCosDictionary BS = diccionario.getAsCosDictionary(PDFCosNames.BS, null);
		if (BS != null) {
			border = new PDFAnnotationBorder(BS);
			border.setAnnotation(this);
		}
		this.type = PDFAnnotationType.REDACTION;

		// Overlay appearance
		PDFCosStream RO = diccionario.getAsCosStream(PDFCosNames.RO, null);
		if (RO != null) {
			overlayAppearance = new PDFFormXObject(RO);
			// Clears the modified flag on the RO stream after wrapping it, so loading the
			// annotation leaves that stream flagged as unchanged.
			RO.setModified(false);
		}
	}

	/**
	 * @return Regresa el color de interior del cuadro de redacción de la anotación redacción.
	 */
	public PDFRgbColor getOverlayInteriorColor() {
		PDFRgbColor color = null;
		// With no IC entry the method returns null.
		PDFCosArray valor = cosAnnotation.getAsCosArray(PDFCosNames.IC, null);
		if (valor != null) {
			double[] v = valor.toDoubleArray();
			// Picks the color by component count: one value is gray copied to all three channels,
			// three are RGB, four use only the first three as RGB, and any other count gives null.
			// Adding .5 before the int cast rounds, e.g. gray 0.5 gives (int)(127.5+.5) = 128 per
			// channel.
			switch (v.length) {
			case 1:
				color = new PDFRgbColor((int)((v[0]*255)+.5),(int)((v[0]*255)+.5), (int)((v[0]*255)+.5));
				break;
			case 3:
			case 4:
				color = new PDFRgbColor((int)((v[0]*255)+.5), (int)((v[1]*255)+.5), (int)((v[2]*255)+.5));
				break;
			}
		}
		return color;
	}

	/**
	 * Establece el color de interior el cuadro de redacción de la anotación redacción.
	 * @param val El valor del color de interior.
	 */
	public void setOverlayInteriorColor(PDFRgbColor val) {
		if (val != null) {
			// A null color removes IC, after which getOverlayInteriorColor returns null and the
			// overlay rectangle is written with no paint operator.
			double[] components = val.getColorComponents();
			this.cosAnnotation.put(PDFCosNames.IC, new PDFCosArray(components));
		} else {
			this.cosAnnotation.remove(PDFCosNames.IC);
		}
		createAnnotationAppearance(true);
	}

	/**
	 * Regresa el borde del cuadro de redacción de la anotación redacción.
	 * 
	 * @return The border
	 */
	public PDFAnnotationBorder getBorder() {
		return border;
	}

	/**
	 * Establece el borde del cuadro de redacción de la anotación redacción.
	 * El borde predeterminado es un borde de 1 punto.
	 * 
	 * @param value
	 *            The new border
	 */
	public void setBorder(PDFAnnotationBorder value) {
		// A non-null border is stored under BS, linked back to this annotation and the appearance
		// is rebuilt; null only removes BS.
		this.border = value;
		if (this.border != null) {
			this.cosAnnotation.put(PDFCosNames.BS, border.getCosAnnotationBorder());
			border.setAnnotation(this);
			createAnnotationAppearance(true);
		} else {
			this.cosAnnotation.remove(PDFCosNames.BS);
		}
	}

	/**
	 * @return Regresa la imagen de fondo del cuadro de redacción.
	 */
	public PDFFormXObject getOverlayAppearance() {
		return overlayAppearance;
	}

	/**
	 * Establece la imágen que se mostrará en el cuadro de redacción.
	 * @param val Una instancia PDFFormXObject.
	 */
	public void setOverlayAppearance(PDFFormXObject val) {
		// Only RO is updated here; the AP entry picks up the new overlay the next time
		// createAnnotationAppearance runs, since buildOverlayStream is called from there.
		overlayAppearance = val;
		if (overlayAppearance != null) {
			cosAnnotation.put(PDFCosNames.RO, overlayAppearance.getContentStreamContainer());
		} else {
			cosAnnotation.remove(PDFCosNames.RO);
		}
	}

	@Override
	public void setPDFRectangle(PDFStandardRectangle val) {
		// Rebuilds after the base class stores the rectangle so BBox and the drawn rectangle match
		// the new size.
		super.setPDFRectangle(val);
		createAnnotationAppearance(true);
	}



	@Override
	public void createAnnotationAppearance(boolean forceCreation) {
		// Does nothing while the inherited initializing flag is set.
		if (initializing) {
			return;
		}

		PDFCosStream formStream = new PDFCosStream();
		formStream.put(PDFCosNames.Type, PDFCosNames.XObject);
		formStream.put(PDFCosNames.Subtype, PDFCosNames.Form);
		formStream.put(PDFCosNames.FormType, new PDFCosNumber(1.0));

		PDFCosArray procSet = new PDFCosArray();
		procSet.add(PDFCosNames.PDF);
		PDFCosDictionary resources = new PDFCosDictionary();
		resources.put(PDFCosNames.ProcSet, procSet);
		String contentGs = "";

		// check the opacity
		double opacity = getOpacity();
		// Only opacity in [0, 1) adds an ExtGState named Opacity with both stroke (CA) and fill
		// (ca) alpha and prefixes the content with "/Opacity gs"; 1.0 or out-of-range values add
		// nothing.
		if (opacity < 1.0 && opacity >= 0.0) {
			PDFCosDictionaryContainer pdfCosDictionaryContainer = new PDFCosDictionaryContainer();
			pdfCosDictionaryContainer.put(PDFCosNames.Type,
					PDFCosNames.ExtGState);

			pdfCosDictionaryContainer.put(PDFCosNames.CA, new PDFCosNumber(
					opacity));
			pdfCosDictionaryContainer.put(PDFCosNames.ca, new PDFCosNumber(
					opacity));
			PDFCosDictionary pdfCosDictionary1 = new PDFCosDictionary();
			pdfCosDictionary1.put(new PDFCosName("/Opacity"),
					pdfCosDictionaryContainer);
			resources.put(PDFCosNames.ExtGState, pdfCosDictionary1);

			contentGs = "/Opacity gs\r\n";
		}
		formStream.put(PDFCosNames.Resources, resources);

		PDFStandardRectangle rect = getPDFRectangle();
		double width = rect.getWidth();
		double height = rect.getHeight();

		int rotation = getRotation();
		double[] localRect = null;
		// For a quarter turn the sides swap, e.g. a 100x40 rectangle at rotation 90 gives BBox 0 0
		// 40 100; 180 keeps 100x40.
		if (rotation == 90 || rotation == -90 || rotation == 270 || rotation == -270) {
			width = rect.getHeight();
			height = rect.getWidth();
		}
		localRect = new double[] { 0, 0, width, height };
		formStream.put(PDFCosNames.BBox, new PDFCosArray(localRect));

		// The Matrix entry is derived from the local BBox and the rotation, so the form is laid
		// out unrotated inside BBox.
		double[] matrix = ContentStreamOperators.rotationMatrix(localRect, rotation);
		formStream.put(PDFCosNames.Matrix, new PDFCosArray(matrix));

		formStream.setInternalStream(new PDFBlockStream());
		PdfStreamWriter.writeAscii(formStream.getInternalStream(), contentGs);

		// The index works as bit flags: +1 fill, +2 stroke, giving "" (path only), f, S or B. This
		// method can only add 2, so it writes "" or S.
		String[] drawOps = new String[] { "", "f", "S", "B" };
		int drawOp = 0;

		// Si el color es dibujado o no.
		double bw = 1;
		PDFColor strokeColor = null;
		if (border != null) {
			bw = border.getWidth();
			strokeColor = border.getColor();
		}
		if (strokeColor != null && bw > 0) {
			// The inherited values buffer receives the components and the call returns how many;
			// the true flag is used here where the color feeds S, false in the overlay where it
			// feeds f.
			int componentCount = strokeColor.getColorComponents(values, 0);
			PdfStreamWriter.writeColor(formStream.getInternalStream(), values, 0, componentCount, true);
			drawOp += 2;
		}
		if (bw > 0) {
			PdfStreamWriter.writeReal(formStream.getInternalStream(), bw);
			PdfStreamWriter.writeAscii(formStream.getInternalStream(), "w\n");
		}
		// Insets the rectangle by half the line width so the stroke stays inside BBox: width 100,
		// height 40, bw 2 gives 1 1 98 38 re.
		PdfStreamWriter.writeReals(formStream.getInternalStream(), bw/2, bw/2, width - bw, height - bw);
		PdfStreamWriter.writeAscii(formStream.getInternalStream(), "re\n");
		PdfStreamWriter.writeAscii(formStream.getInternalStream(), drawOps[drawOp]+"\n");

		// Encoding happens only after all content is written, and the Filter entry is set to match
		// the encoded bytes.
		formStream.setInternalStream(PDFFilter.flateEncode(formStream.getInternalStream()));
		formStream.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);

		// Prepara el diccionario AP para los estados normales, abajo y las apariencias R
		PDFCosDictionary formAppearanceDict = new PDFCosDictionary();
		// N holds the outline form; R and D below point at the same overlay stream object.
		formAppearanceDict.put(PDFCosNames.N, formStream);

		PDFCosStream overlayStream = buildOverlayStream();
		formAppearanceDict.put(PDFCosNames.R, overlayStream);
		formAppearanceDict.put(PDFCosNames.D, overlayStream);

		cosAnnotation.put(PDFCosNames.AP, formAppearanceDict);

		// Crea el objeto de apariencia para el estado normal
		normalAppearance = new PDFAnnotationAppearance(formStream);
	}

	/**
	 * Builds the form used for the rollover and down states, with the same BBox and Matrix as the
	 * normal form but no opacity state.
	 */
	public PDFCosStream buildOverlayStream() {
		PDFCosStream formStream = new PDFCosStream();
		formStream.put(PDFCosNames.Type, PDFCosNames.XObject);
		formStream.put(PDFCosNames.Subtype, PDFCosNames.Form);
		formStream.put(PDFCosNames.FormType, new PDFCosNumber(1.0));

		PDFCosArray procSet = new PDFCosArray();
		procSet.add(PDFCosNames.PDF);
		PDFCosDictionary resources = new PDFCosDictionary();
		resources.put(PDFCosNames.ProcSet, procSet);
		formStream.put(PDFCosNames.Resources, resources);

		PDFStandardRectangle rect = getPDFRectangle();
		double width = rect.getWidth();
		double height = rect.getHeight();

		int rotation = getRotation();
		double[] localRect = null;
		if (rotation == 90 || rotation == -90 || rotation == 270 || rotation == -270) {
			width = rect.getHeight();
			height = rect.getWidth();
		}
		localRect = new double[] { 0, 0, width, height };
		formStream.put(PDFCosNames.BBox, new PDFCosArray(localRect));

		double[] matrix = ContentStreamOperators.rotationMatrix(localRect, rotation);
		formStream.put(PDFCosNames.Matrix, new PDFCosArray(matrix));

		formStream.setInternalStream(new PDFBlockStream());

		if (this.overlayAppearance != null) {
			PDFCosDictionary xobjectResources = new PDFCosDictionary();
			resources.put(PDFCosNames.XObject, xobjectResources);
			// Registers the overlay form under the name OverlayAppearance so the Do operator below
			// can reference it.
			xobjectResources.put(new PDFCosName("/OverlayAppearance"), overlayAppearance.getContentStreamContainer());

			// Scales the overlay to fill the BBox: a 200x100 BBox with a 100x50 overlay writes 2 0
			// 0 2 0 0 cm.
			PdfStreamWriter.writeReals(formStream.getInternalStream(),
					width/overlayAppearance.getWidth(),
					0, 0, height/overlayAppearance.getHeight(), 0, 0);
			PdfStreamWriter.writeAscii(formStream.getInternalStream(), " cm\n/OverlayAppearance Do");
		} else {
			// With width 0 the rectangle covers the whole BBox, 0 0 width height.
			double bw = 0;
			String[] drawOps = new String[] { "", "f", "S", "B" };
			int drawOp = 0;

			// Check if the color is drawn or not.
			PDFColor interiorColor = getOverlayInteriorColor();
			if (interiorColor != null) {
				int componentCount = interiorColor.getColorComponents(values, 0);
				PdfStreamWriter.writeColor(formStream.getInternalStream(), values, 0, componentCount, false);
				drawOp++;
			}
			PdfStreamWriter.writeReals(formStream.getInternalStream(), bw/2, bw/2, width - bw, height - bw);
			PdfStreamWriter.writeAscii(formStream.getInternalStream(), "re\n");
			PdfStreamWriter.writeAscii(formStream.getInternalStream(), drawOps[drawOp]+"\n");
		}

		formStream.setInternalStream(PDFFilter.flateEncode(formStream.getInternalStream()));
		formStream.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);
		return formStream;
	}

	@Override
	protected boolean writeXFDFStartElement(XMLStreamWriter xmlWriter) {
		try {
			// Returns false when the writer throws, so the caller can tell that the element was
			// not started.
			xmlWriter.writeStartElement("redact");
		} catch (XMLStreamException e) {
			return false;
		}
		return true;
	}

	@Override
	protected void writeXFDFAttributes(XMLStreamWriter writer) {
		super.writeXFDFAttributes(writer);
		try {
			if (border != null) {
				PDFColor color = border.getColor();
				if (color != null) {
					// Locale.US keeps a dot as decimal separator and %f writes six decimals, e.g.
					// width 1 becomes "1.000000".
					writer.writeAttribute("color", color.toRgbColor().toHex());
				}
				writer.writeAttribute("width", String.format(Locale.US, "%f", border.getWidth()));
			}

			PDFColor interiorColor = getOverlayInteriorColor();
			if (interiorColor != null) {
				writer.writeAttribute("interior-color", interiorColor.toRgbColor().toHex());
			}
		} catch (XMLStreamException e) {
			// ingora las excepciones
		}
	}

	@Override
	protected void writeXFDFChildNodes(XMLStreamWriter writer, int flags) {
		super.writeXFDFChildNodes(writer, flags);
		try {
			writer.writeStartElement("defaultappearance");
			// An absent DA writes an empty element, so defaultappearance is always present.
			writer.writeCharacters(cosAnnotation.getAsString(PDFCosNames.DA, ""));
			writer.writeEndElement();

			if (this.overlayAppearance != null) {
				PDFCosStream contentStreamContainer = (PDFCosStream) overlayAppearance.getContentStreamContainer();
				// These are the stream's stored bytes, still in the encoding named by its Filter
				// entry; the filter attribute carries those names so import can restore them.
				byte[] streamData = contentStreamContainer.getInternalStream().toArray();

				writer.writeStartElement("data");
				writer.writeAttribute("mode", "raw");
				writer.writeAttribute("encoding", "hex");
				writer.writeAttribute("length", String.valueOf(streamData.length));

				String filter = "";
				// Names lose their leading slash. An array yields each name followed by a comma,
				// e.g. [/FlateDecode] gives "FlateDecode,"; no Filter gives "".
				PDFCosName filterName = contentStreamContainer.getAsCosName(PDFCosNames.Filter, null);
				if (filterName != null) {
					filter = filterName.getValue().substring(1);
				} else {
					PDFCosArray array = contentStreamContainer.getAsCosArray(PDFCosNames.Filter, null);
					if (array != null) {
						for (int i = 0; i < array.length(); i++) {
							filterName = array.getAsCosName(i, null);
							if (filterName != null) {
								filter += filterName.getValue().substring(1);
								filter += ",";
							}
						}
					}
				}
				writer.writeAttribute("filter", filter);

				StringBuilder stringBuffer = new StringBuilder();
				// The text holds two hex digits per byte, while the length attribute counts bytes.
				CodePointUtils.appendHex(streamData, 0, streamData.length, stringBuffer);
				writer.writeCharacters(stringBuffer.toString());
				writer.writeEndElement();
			}
		} catch (XMLStreamException e) {
			// ingora las excepciones
		}
	}

	@Override
	public void importFromXFDF(XmlNode node, XfdfAnnotationContext context) {
		super.importFromXFDF(node, context);
		// Attribute keys are looked up through context.getName.
		HashMap attrs = node.getAttributes();
		String value;
		// A fresh border is always installed, so after import BS exists even when neither color
		// nor width attribute is given.
		setBorder(new PDFAnnotationBorder());
		value = (String) attrs.get(context.getName("color"));
		if (value != null) {
			border.setColor(PDFRgbColor.fromHex(value));
		}
		value = (String) attrs.get(context.getName("width"));
		if (value != null) {
			// An unparsable width becomes 0, which skips the w operator and any stroke in the
			// normal appearance, since both require a width above 0.
			border.setWidth(Utils.doubleParseWithDefault(value, 0));
		}

		value = (String) attrs.get(context.getName("interior-color"));
		if (value != null) {
			setOverlayInteriorColor(PDFRgbColor.fromHex(value));
		}

		XmlNode subNode = node.getChild("defaultappearance");
		if (subNode != null) {
			// The element text is stored as the DA string unchanged.
			cosAnnotation.put(PDFCosNames.DA, new PDFCosString(subNode.getText()));
		}

		// Overlay bytes are taken from a data child, or from overlayappearance when data is
		// absent.
		subNode = node.getChild("data");
		if (subNode == null)
			subNode = node.getChild("overlayappearance");
		if (subNode != null) {
			HashMap subAttrs = subNode.getAttributes();
			value = (String) subAttrs.get(context.getName("mode"));
			// Only the encoding attribute selects decoding, hex or ascii; any other value leaves
			// streamData null and no overlay is set.
			value = (String) subAttrs.get(context.getName("encoding"));
			String content = subNode.getText();
			byte[] streamData = null;
			if ("hex".equals(value)) {
				// Whitespace is stripped, then each pair of digits becomes one byte: "0A ff" gives
				// 0x0A and 0xFF. An odd trailing digit is dropped by the division, and a pair that
				// fails to parse becomes 0.
				content = content.replace("\n", "");
				content = content.replace("\r", "");
				content = content.replace(" ", "");
				streamData = new byte[content.length() / 2];
				for (int i = 0; i < streamData.length; i++) {
					streamData[i] = (byte) Utils.hexIntParseWithDefault(content.substring(2 * i, 2 * i + 2), 0);
				}
			} else if ("ascii".equals(value)) {
				streamData = CodePointUtils.decodeAscii(content);
			}

			if (streamData != null) {
				PDFStandardRectangle rect = getPDFRectangle();
				// The new form is sized to the current rectangle and the decoded bytes are written
				// from position 0 of its stream before it becomes the RO entry.
				PDFAnnotationAppearance appearance = new PDFAnnotationAppearance(rect.getWidth(), rect.getHeight());
				((PDFCosStream) appearance.getContentStreamContainer()).getInternalStream().setPosition(0);
				((PDFCosStream) appearance.getContentStreamContainer()).getInternalStream().write(streamData, 0, streamData.length);
				setOverlayAppearance(appearance);

				value = (String) subAttrs.get(context.getName("filter"));
				if (value != null) {
					PDFCosArray array = new PDFCosArray();
					// Only FlateDecode is recognized; other names are dropped, so the Filter array
					// may end up empty.
					String[] names = Utils.stringSplit(value, "\\,", true);
					for (int i=0; i < names.length; i++) {
						switch (names[i]) {
						case "FlateDecode":
							array.add(PDFCosNames.FlateDecode);
							break;
						}
					}
					appearance.getContentStreamContainer().put(PDFCosNames.Filter, array);
				}
			}
		}
	}
}
