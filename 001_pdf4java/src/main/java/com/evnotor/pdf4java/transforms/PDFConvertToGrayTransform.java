/*
 * Rewrites a page's content stream operator by operator so that everything it paints comes out in
 * gray. It keeps two stacks of current color spaces, one for stroke and one for fill, that follow
 * the graphics-state save and restore operators. Color-setting operators are rewritten as gray
 * ones using the weights 0.21, 0.72 and 0.07. Inline images and image XObjects are re-encoded as
 * DeviceGray, or get a gray color table if they are indexed. Shadings are converted in place, and
 * color spaces resolved from resource names are cached per content stream container.
 */
package com.evnotor.pdf4java.transforms;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.content.images.PDFVisualImage;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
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
import com.evnotor.pdf4java.graphics.colors.PDFColorUtility;
import com.evnotor.pdf4java.graphics.colors.PDFGrayColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFIndexedColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFPatternColorSpace;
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
import com.evnotor.pdf4java.graphics.shadings.PDFShading;
import com.evnotor.pdf4java.internal.imaging.PDFImageDecoder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds per-run state across calls to the transformOperator hook. setup resets the state at each
 * page, while forms and appearances continue from their caller's state.
 */
public class PDFConvertToGrayTransform extends PDFPageTransform
{
	/**
	 * Stack of stroke color spaces; the last element is the current one. Restore never pops the
	 * bottom entry, so it always holds at least one element.
	 */
	private ArrayList<PDFColorSpace> strokeColorSpaces;
	/**
	 * Fill counterpart of strokeColorSpaces, with the same stack rule.
	 */
	private ArrayList<PDFColorSpace> fillColorSpaces;
	/**
	 * Scratch buffer reused by every conversion to a device color. It has room for the four CMYK
	 * components with spare.
	 */
	private double[] deviceColorBuffer;
	/**
	 * Resolved color spaces keyed first by container and then by resource name, so a name is
	 * looked up in the Resources dictionary only once per container.
	 */
	private HashMap<PDFContentStreamContainer, HashMap<PDFCosName, PDFColorSpace>> colorSpaceCache;
	
	
	/**
	 * Creates a PDFConvertToGrayTransform instance
	 */
	public PDFConvertToGrayTransform()
	{
		// Both stacks start with DeviceGray, the initial color space the PDF standard gives a
		// graphics state.
		this.strokeColorSpaces = new ArrayList<PDFColorSpace>();
		strokeColorSpaces.add(new PDFGrayColorSpace());
		this.fillColorSpaces = new ArrayList<PDFColorSpace>();
		fillColorSpaces.add(new PDFGrayColorSpace());
		this.colorSpaceCache = new HashMap<PDFContentStreamContainer, HashMap<PDFCosName, PDFColorSpace>>();
		this.deviceColorBuffer = new double[8];
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.evnotor.pdf4java.transforms.PDFPageTransform#transformOperator(com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperator, java.util.ArrayList)
	 */
	@Override
	protected void transformOperator(PDFContentStreamOperator operator,
			ArrayList<PDFContentStreamOperator> outputOperators)
	{
		// Save pushes a copy of the current top reference, so a later set only replaces the new
		// top and restore brings back the old entry.
		if (operator.getType() == PDFContentStreamOperatorType.SAVE_GRAPHICS_STATE)
		{
			strokeColorSpaces.add(strokeColorSpaces.get(strokeColorSpaces.size() - 1));
			fillColorSpaces.add(fillColorSpaces.get(fillColorSpaces.size() - 1));
		}
		else if (operator.getType() == PDFContentStreamOperatorType.RESTORE_GRAPHICS_STATE)
		{
			// Restore pops only while more than one entry remains, so an unbalanced Q cannot empty
			// the stack.
			if (strokeColorSpaces.size() > 1)
				strokeColorSpaces.remove(strokeColorSpaces.size() - 1);
			if (fillColorSpaces.size() > 1)
				fillColorSpaces.remove(fillColorSpaces.size() - 1);
		}
		else if (operator.getType() == PDFContentStreamOperatorType.SET_STROKE_COLORSPACE ||
				operator.getType() == PDFContentStreamOperatorType.SET_FILL_COLORSPACE)
		{
			// A SET_STROKE_COLORSPACE operator is expected as the stroke class; anything else
			// reaching this branch is cast to the fill class to read the name.
			PDFSetStrokeColorSpaceOperator ssc = 
				(operator instanceof PDFSetStrokeColorSpaceOperator ? 
						(PDFSetStrokeColorSpaceOperator)operator : null);
			PDFCosName colorSpaceID = ssc != null ?
					ssc.getColorSpaceID() : ((PDFSetFillColorSpaceOperator)operator).getColorSpaceID();
			
			PDFColorSpace cs = null;
			// The per-container map is created on first use, because each container resolves names
			// against its own Resources.
			if (!this.colorSpaceCache.containsKey(this.container))
				this.colorSpaceCache.put(this.container, new HashMap<PDFCosName, PDFColorSpace>());
			HashMap<PDFCosName, PDFColorSpace> containerColorSpaceCache = this.colorSpaceCache.get(this.container);
			if (containerColorSpaceCache.containsKey(colorSpaceID))
				cs = containerColorSpaceCache.get(colorSpaceID);
			else if (colorSpaceID.getValue().equals("/DeviceRGB") ||
					colorSpaceID.getValue().equals("/DeviceCMYK") ||
					colorSpaceID.getValue().equals("/DeviceGray"))
			{
				// Device color space names are built directly and need no resource lookup.
				cs = PDFColorSpace.createFromCosColorSpace(colorSpaceID);
			}
			else if (colorSpaceID.getValue().equals("/Pattern"))
				cs = new PDFPatternColorSpace((PDFCosArray)null);
			else
			{
				// Other names are looked up in the container's Resources/ColorSpace dictionary. A
				// missing Resources, ColorSpace dictionary or entry leaves cs null.
				PDFCosDictionary resources = this.container.getContentStreamContainer().getAsCosDictionary(PDFCosNames.Resources, null);
				if (resources != null)
				{
					PDFCosDictionary colorSpace = resources.getAsCosDictionary(PDFCosNames.ColorSpace, null);
					if (colorSpace != null)
					{
						PDFCosObject csObject = colorSpace.get(colorSpaceID);
						if (csObject != null)
							cs = PDFColorSpace.createFromCosColorSpace(csObject);
					}
				}
			}
			
			// When the name could not be resolved, the operator passes through unchanged and the
			// stack keeps its previous top.
			if (cs != null)
			{
				// Indexed spaces are initialised before use so that later SC/SCN conversions can
				// map an index to a device color.
				if (cs.getType() == PDFColorSpaceType.INDEXED)
					cs.init();
				
				if (operator.getType() == PDFContentStreamOperatorType.SET_STROKE_COLORSPACE)
				{
					strokeColorSpaces.set(strokeColorSpaces.size() - 1, cs);
					// A pattern color space keeps the original operator, because the pattern name
					// given by a later SCN must still resolve. All other spaces are switched to
					// DeviceGray.
					if (cs.getType() != PDFColorSpaceType.PATTERN)
						operator = new PDFSetStrokeColorSpaceOperator(PDFCosNames.DeviceGray);
				}
				else
				{
					fillColorSpaces.set(fillColorSpaces.size() - 1, cs);
					if (cs.getType() != PDFColorSpaceType.PATTERN)
						operator = new PDFSetFillColorSpaceOperator(PDFCosNames.DeviceGray);
				}
				
				// The entry is stored after the type checks, so a later lookup of the same name in
				// this container takes the cache branch above.
				containerColorSpaceCache.put(colorSpaceID, cs);
			}
		}
		else if (operator.getType() == PDFContentStreamOperatorType.SET_STROKE_COLOR)
		{
			PDFSetStrokeColorOperator ssc = (PDFSetStrokeColorOperator)operator;
			PDFColorSpace cs = strokeColorSpaces.get(strokeColorSpaces.size() - 1);
			// The operands are interpreted in the current stroke space and converted to that
			// space's compatible device color in the shared buffer.
			cs.convertToCompatibleDeviceColor(ssc.getColorComponents(), 0, this.deviceColorBuffer, 0);
			
			double[] grayComps = new double[1];
			// The weights sum to 1.0, so white stays 1.0. For example, RGB (1, 0, 0) gives 0.21
			// and (0.5, 0.5, 0.5) gives 0.5.
			if (cs.getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.RGB)
				grayComps[0] = 0.21 * this.deviceColorBuffer[0] + 0.72 * this.deviceColorBuffer[1] + 0.07 * this.deviceColorBuffer[2];
			else if (cs.getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.CMYK)
			{
				double[] rgbComps = new double[3];
				// CMYK goes through RGB first so that the same luminance weights apply.
				PDFColorUtility.convertCmykToRgb(this.deviceColorBuffer, 0, rgbComps);
				grayComps[0] = 0.21 * rgbComps[0] + 0.72 * rgbComps[1] + 0.07 * rgbComps[2];
			}
			else if (cs.getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.GRAY)
				grayComps[0] = this.deviceColorBuffer[0];
			
			// An SC with one component is valid here because the color space operator was already
			// rewritten to DeviceGray. If the compatible type is none of the three, the gray stays
			// 0.0.
			operator = new PDFSetStrokeColorOperator(grayComps);
		}
		else if (operator.getType() == PDFContentStreamOperatorType.SET_FILL_COLOR)
		{
			// Fill counterpart of the SET_STROKE_COLOR branch.
			PDFSetFillColorOperator sf = (PDFSetFillColorOperator)operator;
			PDFColorSpace cs = fillColorSpaces.get(fillColorSpaces.size() - 1);
			cs.convertToCompatibleDeviceColor(sf.getColorComponents(), 0, this.deviceColorBuffer, 0);
			
			double[] grayComps = new double[1];
			if (cs.getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.RGB)
				grayComps[0] = 0.21 * this.deviceColorBuffer[0] + 0.72 * this.deviceColorBuffer[1] + 0.07 * this.deviceColorBuffer[2];
			else if (cs.getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.CMYK)
			{
				double[] rgbComps = new double[3];
				PDFColorUtility.convertCmykToRgb(this.deviceColorBuffer, 0, rgbComps);
				grayComps[0] = 0.21 * rgbComps[0] + 0.72 * rgbComps[1] + 0.07 * rgbComps[2];
			}
			else if (cs.getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.GRAY)
				grayComps[0] = this.deviceColorBuffer[0];
			
			operator = new PDFSetFillColorOperator(grayComps);
		}
		else if (operator.getType() == PDFContentStreamOperatorType.SET_STROKE_COLOR_N)
		{
			PDFSetStrokeColorNOperator ssc = (PDFSetStrokeColorNOperator)operator;
			PDFColorSpace cs = strokeColorSpaces.get(strokeColorSpaces.size() - 1);
			// For a pattern space the SCN operands name a pattern, so the operator is left as it
			// is.
			if (cs.getType() != PDFColorSpaceType.PATTERN)
			{
				cs.convertToCompatibleDeviceColor(ssc.getColorComponents(), 0, this.deviceColorBuffer, 0);
				
				double[] grayComps = new double[1];
				if (cs.getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.RGB)
					grayComps[0] = 0.21 * this.deviceColorBuffer[0] + 0.72 * this.deviceColorBuffer[1] + 0.07 * this.deviceColorBuffer[2];
				else if (cs.getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.CMYK)
				{
					double[] rgbComps = new double[3];
					PDFColorUtility.convertCmykToRgb(this.deviceColorBuffer, 0, rgbComps);
					grayComps[0] = 0.21 * rgbComps[0] + 0.72 * rgbComps[1] + 0.07 * rgbComps[2];
				}
				else if (cs.getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.GRAY)
					grayComps[0] = this.deviceColorBuffer[0];
				
				// The converted color is emitted as SC with a single component rather than SCN.
				operator = new PDFSetStrokeColorOperator(grayComps);
			}
		}
		else if (operator.getType() == PDFContentStreamOperatorType.SET_FILL_COLOR_N)
		{
			PDFSetFillColorNOperator sf = (PDFSetFillColorNOperator)operator;
			PDFColorSpace cs = fillColorSpaces.get(fillColorSpaces.size() - 1);
			// As in the stroke case, pattern fills keep their original SCN.
			if (cs.getType() != PDFColorSpaceType.PATTERN)
			{
				cs.convertToCompatibleDeviceColor(sf.getColorComponents(), 0, this.deviceColorBuffer, 0);
				
				double[] grayComps = new double[1];
				if (cs.getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.RGB)
					grayComps[0] = 0.21 * this.deviceColorBuffer[0] + 0.72 * this.deviceColorBuffer[1] + 0.07 * this.deviceColorBuffer[2];
				else if (cs.getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.CMYK)
				{
					double[] rgbComps = new double[3];
					PDFColorUtility.convertCmykToRgb(this.deviceColorBuffer, 0, rgbComps);
					grayComps[0] = 0.21 * rgbComps[0] + 0.72 * rgbComps[1] + 0.07 * rgbComps[2];
				}
				else if (cs.getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.GRAY)
					grayComps[0] = this.deviceColorBuffer[0];
				
				operator = new PDFSetFillColorOperator(grayComps);
			}
		}
		else if (operator.getType() == PDFContentStreamOperatorType.SET_GRAY_STROKE)
			strokeColorSpaces.set(strokeColorSpaces.size() - 1, new PDFGrayColorSpace());
		else if (operator.getType() == PDFContentStreamOperatorType.SET_GRAY_FILL)
			fillColorSpaces.set(fillColorSpaces.size() - 1, new PDFGrayColorSpace());
		else if (operator.getType() == PDFContentStreamOperatorType.SET_CMYK_STROKE)
		{
			// The stack records CMYK, so a later SC/SCN is read with four components. For example,
			// K alone produces whatever gray the CMYK-to-RGB conversion yields for black, weighted
			// as above.
			PDFSetCmykStrokeOperator sc = (PDFSetCmykStrokeOperator)operator;
			strokeColorSpaces.set(strokeColorSpaces.size() - 1, new PDFCmykColorSpace());
			double[] cmykComps = new double[] { sc.getC(), sc.getM(), sc.getY(), sc.getK() };
			double[] rgbComps = new double[3];
			PDFColorUtility.convertCmykToRgb(cmykComps, 0, rgbComps);
			double grayComp = 0.21 * rgbComps[0] + 0.72 * rgbComps[1] + 0.07 * rgbComps[2];
			operator = new PDFSetGrayStrokeOperator(grayComp);
		}
		else if (operator.getType() == PDFContentStreamOperatorType.SET_CMYK_FILL)
		{
			PDFSetCmykFillOperator sc = (PDFSetCmykFillOperator)operator;
			fillColorSpaces.set(fillColorSpaces.size() - 1, new PDFCmykColorSpace());
			double[] cmykComps = new double[] { sc.getC(), sc.getM(), sc.getY(), sc.getK() };
			double[] rgbComps = new double[3];
			PDFColorUtility.convertCmykToRgb(cmykComps, 0, rgbComps);
			double grayComp = 0.21 * rgbComps[0] + 0.72 * rgbComps[1] + 0.07 * rgbComps[2];
			operator = new PDFSetGrayFillOperator(grayComp);
		}
		else if (operator.getType() == PDFContentStreamOperatorType.SET_RGB_STROKE)
		{
			// For example, RGB (0.2, 0.4, 0.6) becomes 0.042 + 0.288 + 0.042 = 0.372 under G.
			PDFSetRgbStrokeOperator sc = (PDFSetRgbStrokeOperator)operator;
			strokeColorSpaces.set(strokeColorSpaces.size() - 1, new PDFRgbColorSpace());
			double grayComp = 0.21 * sc.getR() + 0.72 * sc.getG() + 0.07 * sc.getB();
			operator = new PDFSetGrayStrokeOperator(grayComp);
		}
		else if (operator.getType() == PDFContentStreamOperatorType.SET_RGB_FILL)
		{
			PDFSetRgbFillOperator sc = (PDFSetRgbFillOperator)operator;
			fillColorSpaces.set(fillColorSpaces.size() - 1, new PDFRgbColorSpace());
			double grayComp = 0.21 * sc.getR() + 0.72 * sc.getG() + 0.07 * sc.getB();
			operator = new PDFSetGrayFillOperator(grayComp);
		}
		else if (operator.getType() == PDFContentStreamOperatorType.BEGIN_IMAGE_DATA)
		{
			// Inline images whose color space resolves to something other than DeviceGray and that
			// carry data are converted. A null color space or gray image passes unchanged.
			PDFBeginImageDataOperator bi = (PDFBeginImageDataOperator)operator;
			PDFColorSpace cs = PDFColorSpace.createFromCosColorSpace(bi.getImageDictionary().get(PDFCosNames.ColorSpace));
			if (cs != null && cs.getType() != PDFColorSpaceType.GRAY && bi.getImageData() != null)
			{
				// A temporary stream is built from the inline dictionary and raw bytes, so the
				// same conversion path as for XObjects can be used.
				PDFCosStream imageStream = new PDFCosStream(bi.getImageDictionary().getItems());
				imageStream.setInternalStream(new PDFBlockStream());
				imageStream.getInternalStream().write(bi.getImageData(), 0, bi.getImageData().length);
				PDFCosStream processedImage = this.convertImageStream(imageStream, cs, false);
				// With flateEncode false the converted data is an unfiltered block stream, which
				// is read back as a byte array for the operator.
				bi.setImageData(((PDFBlockStream)processedImage.getDecodedStream()).toArray());
				// The dictionary must describe the new data, so the ColorSpace and bit depth are
				// taken from the processed stream, and the data is now stored without a filter.
				bi.getImageDictionary().put(PDFCosNames.ColorSpace, processedImage.get(PDFCosNames.ColorSpace));
				bi.getImageDictionary().put(PDFCosNames.BitsPerComponent, processedImage.get(PDFCosNames.BitsPerComponent));
				bi.getImageDictionary().put(PDFCosNames.Filter, null);
			}
		}
		else if (operator.getType() == PDFContentStreamOperatorType.DISPLAY_XOBJECT)
		{
			// Only image XObject display operators are converted; other Do operators fall through
			// unchanged.
			PDFDisplayImageXObjectOperator dxo = operator instanceof PDFDisplayImageXObjectOperator ?
					(PDFDisplayImageXObjectOperator)operator : null;
			if (dxo != null)
			{
				PDFCosDictionary resources = this.container.getContentStreamContainer().getAsCosDictionary(PDFCosNames.Resources, null);
				if (resources != null)
				{
					PDFCosDictionary xObject = resources.getAsCosDictionary(PDFCosNames.XObject, null);
					if (xObject != null)
					{
						// The name must resolve to a stream in the container's XObject resources;
						// otherwise nothing is changed.
						PDFCosStream xObjectStream = xObject.get(dxo.getImageID()) instanceof PDFCosStream ?
								(PDFCosStream)xObject.get(dxo.getImageID()) : null;
						if (xObjectStream != null)
						{
							PDFColorSpace cs = PDFColorSpace.createFromCosColorSpace(xObjectStream.get(PDFCosNames.ColorSpace));
							if (cs != null && cs.getType() != PDFColorSpaceType.GRAY)
							{
								PDFCosStream processedImage = this.convertImageStream(xObjectStream, cs, true);
								// Because the resource entry is replaced, a later Do of the same
								// name finds DeviceGray and is not converted again.
								xObject.put(dxo.getImageID(), processedImage);
							}
						}
					}
				}
			}
		}
		
		// Every input operator yields exactly one output operator, either the rewritten one or the
		// original.
		outputOperators.add(operator);
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.evnotor.pdf4java.transforms.PDFPageTransform#transformShading(com.evnotor.pdf4java.graphics.shadings.PDFShading)
	 */
	@Override
	protected void transformShading(PDFShading shading)
	{
		// Shadings already in DeviceGray or CalGray, or with no color space, are left alone; all
		// others are converted in place.
		if (shading.getColorSpace() != null &&
				shading.getColorSpace().getType() != PDFColorSpaceType.GRAY && 
				shading.getColorSpace().getType() != PDFColorSpaceType.CALGRAY)
			shading.convertToGray();
	}
	
	
	@Override
	protected void setup()
	{
		// Each page starts from the initial state; a form or appearance goes on from its caller's.
		if (this.container == this.page)
		{
			// Resetting to a single DeviceGray entry drops any state left unbalanced by the
			// previous page.
			strokeColorSpaces.clear();
			strokeColorSpaces.add(new PDFGrayColorSpace());
			fillColorSpaces.clear();
			fillColorSpaces.add(new PDFGrayColorSpace());
		}
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.evnotor.pdf4java.transforms.PDFPageTransform#cleanUp()
	 */
	@Override
	protected void cleanUp()
	{
		PDFCosDictionary resources = this.container.getContentStreamContainer().getAsCosDictionary(PDFCosNames.Resources, null);
		if (resources != null)
		{
		}
	}
	
	
	/*
	 * Converts an image stream to gray. Indexed color spaces get a gray color table,
	 * other images are decoded and re-encoded as DeviceGray keeping their masks.
	 */
	private PDFCosStream convertImageStream(PDFCosStream imageStream, PDFColorSpace imageStreamColorSpace, boolean flateEncode)
	{
		// For indexed images the stream itself is returned; only the color space object is changed
		// in place. Indexed spaces that already have a gray base need no change.
		PDFCosStream processedImage = imageStream;
		if (imageStreamColorSpace.getType() == PDFColorSpaceType.INDEXED)
		{
			PDFIndexedColorSpace indexedCs = (PDFIndexedColorSpace)imageStreamColorSpace;
			if (indexedCs.getBaseColorSpace().getCompatibleDeviceColorSpaceType() != PDFColorSpaceType.GRAY)
			{
				indexedCs.init();
				byte[] rgbColorTable = indexedCs.getRgbColorTable();
				// The RGB table holds three bytes per entry, so a 256-entry palette is 768 bytes
				// and yields 256 gray bytes.
				int colorCount = rgbColorTable.length / 3;
				byte[] grayColorTable = new byte[colorCount];
				// Bytes are masked with 0xFF to read them unsigned and rounded by adding 0.5. For
				// example, (200, 100, 50) gives 42 + 72 + 3.5 + 0.5, stored as 118.
				for (int i = 0; i < colorCount; i++)
					grayColorTable[i] = (byte)(0.21 * (rgbColorTable[3 * i] & 0xFF) + 
							0.72 * (rgbColorTable[(3 * i) + 1] & 0xFF) + 
							0.07 * (rgbColorTable[(3 * i) + 2] & 0xFF) + 0.5);
				indexedCs.setBaseColorSpace(new PDFGrayColorSpace());
				indexedCs.setColorTable(grayColorTable);
			}
		}
		else
		{
			// The masks are read before decoding because convertVisualImage builds a fresh
			// dictionary, and they are copied onto it afterwards.
			PDFCosObject sMask = imageStream.get(PDFCosNames.SMask);
			PDFCosObject mask = imageStream.get(PDFCosNames.Mask);
			PDFVisualImage image = PDFImageDecoder.decode(processedImage);
			processedImage = this.convertVisualImage(image, flateEncode);
			processedImage.put(PDFCosNames.SMask, sMask);
			processedImage.put(PDFCosNames.Mask, mask);
		}
		
		return processedImage;
	}
	
	
	/*
	 * Builds an 8 bit DeviceGray image XObject from a decoded image.
	 * Only 8 bits per component images get pixel data.
	 */
	private PDFCosStream convertVisualImage(PDFVisualImage vi, boolean flateEncode)
	{
		// Gray output is one byte per pixel, written row after row.
		PDFBlockStream imageDataStream = new PDFBlockStream();
		int colorSpaceComponentCount = vi.getColorSpace().getColorComponentCount();
		int rowWidth = vi.getWidth();
		int rowCount = vi.getHeight();
		boolean isRgb = vi.getColorSpace().getType() == PDFColorSpaceType.RGB;
		// The row length is computed in long so that an overflow is caught. For example, width
		// 1,000,000,000 with 4 components is 4e9, which exceeds Integer.MAX_VALUE, and the pixel
		// loop is skipped.
		long rowLength = (long)rowWidth * colorSpaceComponentCount;
		
		// Pixel data is produced only for 8-bit images within these bounds. Otherwise the data
		// stream stays empty while the dictionary still carries the width and height.
		if (vi.getBitsPerComponent() == 8 && rowWidth >= 0 && colorSpaceComponentCount > 0 &&
				(!isRgb || colorSpaceComponentCount >= 3) && rowLength <= Integer.MAX_VALUE)
		{
			double[] colorComps = new double[colorSpaceComponentCount];
			double[] rgbComps = new double[3];
			double grayComp = 0;
			// One row buffer is reused for all rows, sized to width times the component count.
			byte[] imageData = new byte[(int)rowLength];
			for (int i = 0; i < rowCount; i++)
			{
				vi.getImageStream().read(imageData, 0, imageData.length);
				
				for (int j = 0; j < rowWidth; j++)
				{
					if (isRgb)
					{
						// The RGB path reads a fixed stride of three bytes per pixel, which is why
						// at least three components are required.
						grayComp = 0.21 * (imageData[j * 3] & 0xFF) + 
							0.72 * (imageData[(j * 3) + 1] & 0xFF) + 
							0.07 * (imageData[(j * 3) + 2] & 0xFF);
						imageDataStream.writeByte((byte)(grayComp + 0.5));
					}
					else
					{
						// Other spaces are normalised to the range 0 to 1 and passed through the
						// color space's device conversion, reusing the same weights.
						for (int k = 0; k < colorSpaceComponentCount; k++)
							colorComps[k] = (imageData[(j * colorSpaceComponentCount) + k] & 0xFF) / 255.0;
						vi.getColorSpace().convertToCompatibleDeviceColor(colorComps, 0, this.deviceColorBuffer, 0);
						if (vi.getColorSpace().getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.RGB)
							grayComp = 0.21 * this.deviceColorBuffer[0] + 0.72 * this.deviceColorBuffer[1] + 
								0.07 * this.deviceColorBuffer[2];
						else if (vi.getColorSpace().getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.CMYK)
						{
							PDFColorUtility.convertCmykToRgb(this.deviceColorBuffer, 0, rgbComps);
							grayComp = 0.21 * rgbComps[0] + 0.72 * rgbComps[1] + 0.07 * rgbComps[2];
						}
						else if (vi.getColorSpace().getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.GRAY)
							grayComp = this.deviceColorBuffer[0];
						// The 0 to 1 gray is scaled back to a byte with rounding; 0.5 becomes 128.
						imageDataStream.writeByte((byte)(grayComp * 255 + 0.5));
					}
				}
			}
		}
		
		// The stream is rewound so the encoder, or a later reader, starts at the first byte.
		imageDataStream.setPosition(0L);
		PDFCosStream image = new PDFCosStream();
		image.put(PDFCosNames.Type, PDFCosNames.XObject);
		image.put(PDFCosNames.Subtype, PDFCosNames.Image);
		image.put(PDFCosNames.Width, new PDFCosNumber(vi.getWidth()));
		image.put(PDFCosNames.Height, new PDFCosNumber(vi.getHeight()));
		image.put(PDFCosNames.ColorSpace, PDFCosNames.DeviceGray);
		image.put(PDFCosNames.BitsPerComponent, new PDFCosNumber(8.0));
		// XObjects are stored Flate-compressed. Inline image data stays raw because its Filter
		// entry is cleared.
		if (flateEncode)
		{
			image.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);
			image.setInternalStream(PDFFilter.flateEncode(imageDataStream));
		}
		else
			image.setInternalStream(imageDataStream);
		
		return image;
	}
}
