/*
 * Rewrites a page's content-stream operators so that colors are given in DeviceRGB.
 * transformOperator gets each operator in order and keeps the current stroke and fill color spaces
 * in two stacks that grow on save and shrink on restore. It appends the original or a replacement
 * operator to cache. Color-space names are resolved from the container's /Resources /ColorSpace
 * dictionary and remembered per container in colorSpaceCache. Color operands in other spaces go
 * through that space's convertToRgb into the byte buffer and are rescaled to 0..1, and images
 * whose space is neither gray nor RGB are rebuilt through convertStreamColorSpace.
 */
package com.evnotor.pdf4java.transforms;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.content.images.PDFVisualImage;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.filters.PDFFilter;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.graphics.colors.PDFCmykColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpaceType;
import com.evnotor.pdf4java.graphics.colors.PDFGrayColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFIndexedColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColorSpace;
import com.evnotor.pdf4java.graphics.operators.PDFBeginImageDataOperator;
import com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperator;
import com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperatorType;
import com.evnotor.pdf4java.graphics.operators.PDFDisplayImageXObjectOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetCmykFillOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetCmykStrokeOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetFillColorNOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetFillColorOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetFillColorSpaceOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetGrayFillOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetGrayStrokeOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetRgbFillOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetRgbStrokeOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetStrokeColorNOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetStrokeColorOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetStrokeColorSpaceOperator;
import com.evnotor.pdf4java.internal.imaging.PDFImageDecoder;

import java.util.ArrayList;
import java.util.HashMap;

public class PDFConvertToRgbTransform extends PDFPageTransform {

	/**
	 * Stack of stroke color spaces with one entry per open save level; the last entry is the
	 * current space. The constructor and setup seed it with a gray space, and restore never
	 * removes the bottom entry, so it is never empty.
	 */
	private ArrayList<PDFColorSpace> strokeColorSpaces;
	/**
	 * Fill counterpart of strokeColorSpaces, kept in step with it by the same save and restore
	 * handling.
	 */
	private ArrayList<PDFColorSpace> fillColorSpaces;
	/**
	 * For each container, maps a color-space operand name to its resolved PDFColorSpace, so a name
	 * is looked up in the resources and built only once per container.
	 */
	private HashMap<PDFContentStreamContainer, HashMap<PDFCosName, PDFColorSpace>> colorSpaceCache;
	
	/**
	 * True until the first operator of a page is handled; four operators that select DeviceRGB
	 * with black for stroke and fill are then emitted ahead of it.
	 */
	private boolean defaultsPending;
	
	public PDFConvertToRgbTransform() {
		strokeColorSpaces = new ArrayList<PDFColorSpace>();
		strokeColorSpaces.add(new PDFGrayColorSpace());
		fillColorSpaces = new ArrayList<PDFColorSpace>();
		fillColorSpaces.add(new PDFGrayColorSpace());
		
		colorSpaceCache = new HashMap<PDFContentStreamContainer, HashMap<PDFCosName, PDFColorSpace>>();
		
		defaultsPending = true;
	}
	
	@Override
	protected void transformOperator(PDFContentStreamOperator op, ArrayList<PDFContentStreamOperator> cache) {
		// Converted operands are written as three-component set-color operators, which only fit a
		// DeviceRGB current space, so RGB is made explicit before anything else on the page even
		// if no colorspace operator follows.
		if(defaultsPending) {
			cache.add(new PDFSetStrokeColorSpaceOperator(PDFCosNames.DeviceRGB));
			cache.add(new PDFSetStrokeColorOperator(new double[] {0, 0, 0}));
			cache.add(new PDFSetFillColorSpaceOperator(PDFCosNames.DeviceRGB));
			cache.add(new PDFSetFillColorOperator(new double[] {0, 0, 0}));
			defaultsPending = false;
		}
		if(op.getType() == PDFContentStreamOperatorType.SAVE_GRAPHICS_STATE) {
			// Save duplicates the top entry, so a space chosen inside the saved level is dropped
			// again on restore.
			strokeColorSpaces.add(strokeColorSpaces.get(strokeColorSpaces.size() - 1));
			fillColorSpaces.add(fillColorSpaces.get(fillColorSpaces.size() - 1));
		}
		else if(op.getType() == PDFContentStreamOperatorType.RESTORE_GRAPHICS_STATE) {
			// The size guard keeps the bottom entry, so an unbalanced restore still leaves a
			// current space to read.
			if(strokeColorSpaces.size() > 1)
				strokeColorSpaces.remove(strokeColorSpaces.size() - 1);
			if(fillColorSpaces.size() > 1)
				fillColorSpaces.remove(fillColorSpaces.size() - 1);
		}
		else if(op.getType() == PDFContentStreamOperatorType.SET_STROKE_COLORSPACE || op.getType() == PDFContentStreamOperatorType.SET_FILL_COLORSPACE) {
			PDFColorSpace colorSpace = null;
			PDFCosName colorSpaceID = null;
			PDFSetStrokeColorSpaceOperator op1 = (op instanceof PDFSetStrokeColorSpaceOperator) ? (PDFSetStrokeColorSpaceOperator) op : null;
			if(op1 != null) {
				colorSpaceID = op1.getColorSpaceID();
			}
			else {
				PDFSetFillColorSpaceOperator op2 = (PDFSetFillColorSpaceOperator) op;
				colorSpaceID = op2.getColorSpaceID();
			}
			
			// The per-container map is created on first use.
			if(!colorSpaceCache.containsKey(container)) {
				colorSpaceCache.put(container, new HashMap<PDFCosName, PDFColorSpace>());
			}
			HashMap<PDFCosName, PDFColorSpace> colorSpaces = colorSpaceCache.get(container);
			if(colorSpaces.containsKey(colorSpaceID)) {
				colorSpace = colorSpaces.get(colorSpaceID);
			}
			else {
				// Device names and Pattern are built from the name alone. Any other name is looked
				// up in the current container's /Resources /ColorSpace, and if that fails
				// colorSpace stays null and the operator passes through unchanged with both stacks
				// untouched.
				if(colorSpaceID.getValue().equals("/DeviceRGB") || colorSpaceID.getValue().equals("/DeviceCMYK") || colorSpaceID.getValue().equals("/DeviceGray") || colorSpaceID.getValue().equals("/Pattern")) {
					colorSpace = PDFColorSpace.createFromCosColorSpace(colorSpaceID);
				}
				else {
					PDFCosDictionary resources = container.getContentStreamContainer().getAsCosDictionary(PDFCosNames.Resources, null);
					if(resources != null) {
						PDFCosDictionary resColorSpaces = resources.getAsCosDictionary(PDFCosNames.ColorSpace, null);
						if(resColorSpaces != null) {
							PDFCosObject colorSpaceObj = resColorSpaces.get(colorSpaceID);
							if(colorSpaceObj != null) {
								colorSpace = PDFColorSpace.createFromCosColorSpace(colorSpaceObj); 
							}
						}
					}
				}				
			}
			if(colorSpace != null) {
				// Indexed spaces get init() here, before they are cached or used by convertToRgb
				// for later operands.
				if(colorSpace.getType() == PDFColorSpaceType.INDEXED) {
					colorSpace.init();
				}
				// The stack records the real space so later operands can be converted from it,
				// while the emitted operator selects DeviceRGB; a Pattern selection is passed
				// through unchanged.
				if(op.getType() == PDFContentStreamOperatorType.SET_STROKE_COLORSPACE) {
					strokeColorSpaces.set(strokeColorSpaces.size() - 1, colorSpace);
					if(colorSpace.getType() != PDFColorSpaceType.PATTERN) {
						op = new PDFSetStrokeColorSpaceOperator(PDFCosNames.DeviceRGB);
					}
				}
				else {
					fillColorSpaces.set(fillColorSpaces.size() - 1, colorSpace);
					if(colorSpace.getType() != PDFColorSpaceType.PATTERN) {
						op = new PDFSetFillColorSpaceOperator(PDFCosNames.DeviceRGB);
					}
				}
				// Only a successfully resolved space is cached, so an unresolved name is looked up
				// again each time it appears.
				colorSpaces.put(colorSpaceID, colorSpace);
			}
		}
		else if(op.getType() == PDFContentStreamOperatorType.SET_STROKE_COLOR) {
			// The & 0xFF reads each output byte as 0..255 before scaling; a byte of 0xCC is 204,
			// giving 204 / 255 = 0.8. With an RGB current space the operands are kept as they are.
			if(strokeColorSpaces.get(strokeColorSpaces.size() - 1).getType() != PDFColorSpaceType.RGB) {
				PDFSetStrokeColorOperator op1 = (PDFSetStrokeColorOperator) op;
				strokeColorSpaces.get(strokeColorSpaces.size() - 1).convertToRgb(op1.getColorComponents(), 0, buffer, 0);
				double[] c = new double[3];
				for(int i = 0; i < 3; i++) {
					c[i] = (buffer[i] & 0xFF) / 255.0;
				}
				op = new PDFSetStrokeColorOperator(c);
			}
		}
		else if(op.getType() == PDFContentStreamOperatorType.SET_FILL_COLOR) {
			if(fillColorSpaces.get(fillColorSpaces.size() - 1).getType() != PDFColorSpaceType.RGB) {
				PDFSetFillColorOperator op1 = (PDFSetFillColorOperator) op;
				fillColorSpaces.get(fillColorSpaces.size() - 1).convertToRgb(op1.getColorComponents(), 0, buffer, 0);
				double[] c = new double[3];
				for(int i = 0; i < 3; i++) {
					c[i] = (buffer[i] & 0xFF) / 255.0;
				}
				op = new PDFSetFillColorOperator(c);
			}
		}
		else if(op.getType() == PDFContentStreamOperatorType.SET_STROKE_COLOR_N) {
			// Under Pattern the operands name a pattern, so they are left alone along with RGB
			// ones; otherwise the result is a plain three-component set-color operator rather than
			// the N form.
			if(strokeColorSpaces.get(strokeColorSpaces.size() - 1).getType() != PDFColorSpaceType.RGB && strokeColorSpaces.get(strokeColorSpaces.size() - 1).getType() != PDFColorSpaceType.PATTERN) {
				PDFSetStrokeColorNOperator op1 = (PDFSetStrokeColorNOperator) op;
				strokeColorSpaces.get(strokeColorSpaces.size() - 1).convertToRgb(op1.getColorComponents(), 0, buffer, 0);
				double[] c = new double[3];
				for(int i = 0; i < 3; i++) {
					c[i] = (buffer[i] & 0xFF) / 255.0;
				}
				op = new PDFSetStrokeColorOperator(c);
			}
		}
		else if(op.getType() == PDFContentStreamOperatorType.SET_FILL_COLOR_N) {
			if(fillColorSpaces.get(fillColorSpaces.size() - 1).getType() != PDFColorSpaceType.PATTERN && fillColorSpaces.get(fillColorSpaces.size() - 1).getType() != PDFColorSpaceType.RGB) {
				PDFSetFillColorNOperator op1 = (PDFSetFillColorNOperator) op;
				fillColorSpaces.get(fillColorSpaces.size() - 1).convertToRgb(op1.getColorComponents(), 0, buffer, 0);
				double[] c = new double[3];
				for(int i = 0; i < 3; i++) {
					c[i] = (buffer[i] & 0xFF) / 255.0;
				}
				op = new PDFSetFillColorOperator(c);
			}
		}
		else if(op.getType() == PDFContentStreamOperatorType.SET_RGB_STROKE) {
			// The operands are already RGB; only the stack is updated, so later set-color operands
			// are not converted from a stale space.
			strokeColorSpaces.set(strokeColorSpaces.size() - 1, new PDFRgbColorSpace());
		}
		else if(op.getType() == PDFContentStreamOperatorType.SET_RGB_FILL) {
			fillColorSpaces.set(fillColorSpaces.size() - 1, new PDFRgbColorSpace());
		}
		else if(op.getType() == PDFContentStreamOperatorType.SET_GRAY_STROKE) {
			// Gray becomes equal RGB components, so a gray of 0.5 is emitted as 0.5 0.5 0.5. The
			// stack records gray so that later one-component set-color operands are converted from
			// gray.
			PDFSetGrayStrokeOperator op1 = (PDFSetGrayStrokeOperator) op;
			strokeColorSpaces.set(strokeColorSpaces.size() - 1, new PDFGrayColorSpace());
			op = new PDFSetRgbStrokeOperator(op1.getG(), op1.getG(), op1.getG());
		}
		else if(op.getType() == PDFContentStreamOperatorType.SET_GRAY_FILL) {
			PDFSetGrayFillOperator op1 = (PDFSetGrayFillOperator) op;
			fillColorSpaces.set(fillColorSpaces.size() - 1, new PDFGrayColorSpace());
			op = new PDFSetRgbFillOperator(op1.getG(), op1.getG(), op1.getG());
		}
		else if(op.getType() == PDFContentStreamOperatorType.SET_CMYK_STROKE) {
			PDFSetCmykStrokeOperator op1 = (PDFSetCmykStrokeOperator) op;
			strokeColorSpaces.set(strokeColorSpaces.size() - 1, new PDFCmykColorSpace());
			// The four operands go through a fresh CMYK space into the first three bytes of
			// buffer, while the stack keeps CMYK for later set-color operands.
			double[] cmyk = new double[] {op1.getC(), op1.getM(), op1.getY(), op1.getK()};
			new PDFCmykColorSpace().convertToRgb(cmyk, 0, buffer, 0);
			double[] rgb = new double[3];
			for(int i = 0; i < 3; i++) {
				rgb[i] = ((buffer[i] & 0xFF) / 255.0);
			}
			
			op = new PDFSetRgbStrokeOperator(rgb[0], rgb[1], rgb[2]);
		}
		else if(op.getType() == PDFContentStreamOperatorType.SET_CMYK_FILL) {
			PDFSetCmykFillOperator op1 = (PDFSetCmykFillOperator) op;
			fillColorSpaces.set(fillColorSpaces.size() - 1, new PDFCmykColorSpace());
			double[] cmyk = new double[] {op1.getC(), op1.getM(), op1.getY(), op1.getK()};
			new PDFCmykColorSpace().convertToRgb(cmyk, 0, buffer, 0);
			double[] rgb = new double[3];
			for(int i = 0; i < 3; i++) {
				rgb[i] = ((buffer[i] & 0xFF) / 255.0);
			}
			
			op = new PDFSetRgbFillOperator(rgb[0], rgb[1], rgb[2]);
		}
		else if(op.getType() == PDFContentStreamOperatorType.BEGIN_IMAGE_DATA) {
			// An inline image is wrapped in a temporary stream built from its dictionary items and
			// data, converted without deflate, and its data and dictionary are updated from the
			// result. Filter and DecodeParms are set to null because the new data is written
			// unfiltered.
			PDFBeginImageDataOperator op1 = (op instanceof PDFBeginImageDataOperator) ? (PDFBeginImageDataOperator) op : null;
			PDFColorSpace colorSpace = PDFColorSpace.createFromCosColorSpace(op1.getImageDictionary().get(PDFCosNames.ColorSpace));
			if(colorSpace != null && colorSpace.getType() != PDFColorSpaceType.GRAY && colorSpace.getType() != PDFColorSpaceType.RGB && op1.getImageData() != null) {
				PDFCosStream stream = new PDFCosStream(op1.getImageDictionary().getItems());
				stream.setInternalStream(new PDFBlockStream());
				stream.getInternalStream().write(op1.getImageData(), 0, op1.getImageData().length);
				PDFCosStream source = stream;
				stream = convertStreamColorSpace(stream, colorSpace, false);
				op1.setImageData(((PDFBlockStream) stream.getDecodedStream()).toArray());				
				op1.getImageDictionary().put(PDFCosNames.ColorSpace, stream.get(PDFCosNames.ColorSpace));
				op1.getImageDictionary().put(PDFCosNames.BitsPerComponent, stream.get(PDFCosNames.BitsPerComponent));
				op1.getImageDictionary().put(PDFCosNames.Filter, null);
				op1.getImageDictionary().put(PDFCosNames.DecodeParms, null);
				// Only a newly built stream has fresh RGB samples; for CalGray, CalRGB and Indexed
				// the same stream comes back with its samples kept, so its Decode entry stays.
				if(stream != source) {
					op1.getImageDictionary().put(PDFCosNames.Decode, null);
				}
			}
		}
		else if(op.getType() == PDFContentStreamOperatorType.DISPLAY_XOBJECT) {
			PDFDisplayImageXObjectOperator op1 = (op instanceof PDFDisplayImageXObjectOperator) ? (PDFDisplayImageXObjectOperator) op : null;
			if(op1 != null) {
				// The image is found by name in the current container's /Resources /XObject, and a
				// converted stream is stored back under the same name, flate-encoded.
				PDFCosDictionary resources = container.getContentStreamContainer().getAsCosDictionary(PDFCosNames.Resources, null);
				if(resources != null) {
					PDFCosDictionary xObjects = resources.getAsCosDictionary(PDFCosNames.XObject, null);
					if(xObjects != null) {
						PDFCosStream xObject = (xObjects.get(op1.getImageID()) instanceof PDFCosStream) ? (PDFCosStream) xObjects.get(op1.getImageID()) : null;
						if(xObject != null) {
							PDFColorSpace colorSpace = PDFColorSpace.createFromCosColorSpace(xObject.get(PDFCosNames.ColorSpace));
							if(colorSpace != null && colorSpace.getType() != PDFColorSpaceType.GRAY && colorSpace.getType() != PDFColorSpaceType.RGB) {
								xObject = convertStreamColorSpace(xObject, colorSpace, true);
								xObjects.put(op1.getImageID(), xObject);
							}
						}
					}
				}
			}
		}
		// Every operator, original or replacement, is appended exactly once, after any defaults.
		cache.add(op);
	}

	@Override
	protected void setup() {
		// Each page starts from the initial state; a form or appearance goes on from its caller's.
		if(container == page) {
			// Resetting here keeps one page's color-space state out of the next page and makes the
			// RGB defaults emit again at the head of each page.
			defaultsPending = true;
			strokeColorSpaces.clear();
			strokeColorSpaces.add(new PDFGrayColorSpace());
			fillColorSpaces.clear();
			fillColorSpaces.add(new PDFGrayColorSpace());
		}
	}

	@Override
	protected void cleanUp() {
		PDFCosDictionary resources = container.getContentStreamContainer().getAsCosDictionary(PDFCosNames.Resources, null);
		if(resources != null) {
		}
	}
	
	/**
	 * CalGray and CalRGB are only relabeled as their device counterparts, keeping the samples. An
	 * Indexed space with a base other than gray or RGB gets its table converted to RGB and its
	 * base set to RGB on the color-space object, and the stream is returned as is. Every other
	 * space is decoded and rebuilt as a new RGB stream, so callers compare identity to tell which
	 * case ran.
	 */
	private PDFCosStream convertStreamColorSpace(PDFCosStream xObject, PDFColorSpace colorSpace, boolean deflate) {
		if(colorSpace.getType() == PDFColorSpaceType.CALGRAY) {
			xObject.put(PDFCosNames.ColorSpace, PDFCosNames.DeviceGray);
		}
		else if(colorSpace.getType() == PDFColorSpaceType.CALRGB) {
			xObject.put(PDFCosNames.ColorSpace, PDFCosNames.DeviceRGB);
		}
		else if(colorSpace.getType() == PDFColorSpaceType.INDEXED) {
			PDFIndexedColorSpace indexedColorSpace = (PDFIndexedColorSpace) colorSpace;
			if(indexedColorSpace.getBaseColorSpace().getType() != PDFColorSpaceType.GRAY && indexedColorSpace.getBaseColorSpace().getType() != PDFColorSpaceType.RGB) {
				indexedColorSpace.init();
				byte[] rgbColors = indexedColorSpace.getRgbColorTable();
				indexedColorSpace.setBaseColorSpace(new PDFRgbColorSpace());
				indexedColorSpace.setColorTable(rgbColors);
			}
		}
		else {
			// The masks are read before decoding because the rebuilt stream starts from an empty
			// dictionary and would otherwise lose them.
			PDFCosObject sMask = xObject.get(PDFCosNames.SMask);
			PDFCosObject mask = xObject.get(PDFCosNames.Mask);
			PDFVisualImage image = PDFImageDecoder.decode(xObject);
			xObject = toRgbImageStream(image, deflate);
			xObject.put(PDFCosNames.SMask, sMask);
			xObject.put(PDFCosNames.Mask, mask);
		}
		return xObject;
	}
	
	/**
	 * Each pixel's numComponents bytes are scaled to 0..1 and converted to three RGB bytes; a 100
	 * by 50 CMYK image reads 4 bytes per pixel and writes 15000 bytes. Samples are converted only
	 * at 8 bits per component, and the loop stops at the first short read, dropping a trailing
	 * partial pixel.
	 */
	private PDFCosStream toRgbImageStream(PDFVisualImage image, boolean deflate) {
		PDFBlockStream stream = new PDFBlockStream();
		int numComponents = image.getColorSpace().getColorComponentCount();
		if(image.getBitsPerComponent() == 8) {
			double[] comp = new double[numComponents];
			while(image.getImageStream().read(buffer, 0, numComponents) == numComponents) {
				for(int i = 0; i < numComponents; i++) {
					comp[i] = (buffer[i] & 0xFF) / 255.0;
				}
				image.getColorSpace().convertToRgb(comp, 0, buffer, 0);
				stream.write(buffer, 0, 3);
			}
		}
		// The stream is rewound before it becomes the image data or the input to flateEncode.
		stream.setPosition(0);
		PDFCosStream newImage = new PDFCosStream();
		newImage.put(PDFCosNames.Type, PDFCosNames.XObject);
		newImage.put(PDFCosNames.Subtype, PDFCosNames.Image);
		newImage.put(PDFCosNames.Width, new PDFCosNumber(image.getWidth()));
		newImage.put(PDFCosNames.Height, new PDFCosNumber(image.getHeight()));
		newImage.put(PDFCosNames.ColorSpace, PDFCosNames.DeviceRGB);
		newImage.put(PDFCosNames.BitsPerComponent, new PDFCosNumber(8.0));
		// Image XObjects ask for deflate and are stored with FlateDecode; inline images get the
		// raw bytes because their caller clears Filter.
		if(deflate) {
			newImage.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);
			PDFBlockStream internalStream = PDFFilter.flateEncode(stream);
			newImage.setInternalStream(internalStream);
		}
		else {
			newImage.setInternalStream(stream);
		}
		
		return newImage;
	}
}
