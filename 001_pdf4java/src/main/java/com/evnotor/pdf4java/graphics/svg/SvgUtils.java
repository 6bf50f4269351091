/*
 * Converts SVG attribute text into PDF drawing objects: colors, gradient shadings, pens and
 * brushes, images with optional soft masks, transform matrices and arc geometry. The lookup
 * methods resolve a "url(#id)" or "#id" reference by climbing from the element's parent through
 * its ancestors. At each ancestor they check its children and the children of any "defs" child,
 * and they stop at the nearest ancestor level that yields a match. applyStrokeAndFill drives the
 * paint path: getInheritedAttribute supplies cascaded values, resolvePaint turns url references
 * into shading-pattern colors through findGradient and createGradientFunction, and parseColor,
 * parseLength and the cap and join parsers handle plain values. Every method is static and the
 * class has no fields, so the XML tree is the only state the methods share.
 */
package com.evnotor.pdf4java.graphics.svg;

import com.evnotor.pdf4java.core.internal.xml.XmlElement;
import com.evnotor.pdf4java.core.internal.xml.XmlName;
import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.PDFDisplayRectangle;
import com.evnotor.pdf4java.graphics.PDFLineCap;
import com.evnotor.pdf4java.graphics.PDFLineJoin;
import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.graphics.PDFPatternBrush;
import com.evnotor.pdf4java.graphics.PDFPatternPen;
import com.evnotor.pdf4java.graphics.PDFPen;
import com.evnotor.pdf4java.graphics.PDFPoint;
import com.evnotor.pdf4java.graphics.colors.PDFColor;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpaceType;
import com.evnotor.pdf4java.graphics.colors.PDFPatternColor;
import com.evnotor.pdf4java.graphics.colors.PDFPatternColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColorSpace;
import com.evnotor.pdf4java.graphics.images.PDFImage;
import com.evnotor.pdf4java.graphics.images.PDFJpegImage;
import com.evnotor.pdf4java.graphics.images.PDFPngImage;
import com.evnotor.pdf4java.graphics.images.masks.PDFSoftMask;
import com.evnotor.pdf4java.graphics.patterns.PDFShadingPattern;
import com.evnotor.pdf4java.graphics.shadings.PDFAxialShading;
import com.evnotor.pdf4java.graphics.shadings.PDFRadialShading;
import com.evnotor.pdf4java.pdffunctions.PDFExponentialFunction;
import com.evnotor.pdf4java.pdffunctions.PDFFunction;
import com.evnotor.pdf4java.pdffunctions.PDFStitchingFunction;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers that turn SVG attributes into PDF colors, pens, images and transforms.
 * findReferencedElement writes attributes into the XML tree it searches, so a definition can
 * change after it has been referenced.
 */
class SvgUtils {
	/**
	 * Searches only the children of "defs" elements and does not check the matched element's tag;
	 * the tag-filtered finders also match direct children of an ancestor. Example: "url(#clip1)"
	 * is cut to "#clip1" and then to "clip1". Returns null when the attribute is absent or no id
	 * matches.
	 */
	public static XmlElement findReferencedElement(XmlElement element, XmlName attName) {
		XmlElement xElem = null;
		XmlName xatt = new XmlName("id");
		String xa = (String)element.getAttributes().get(attName);
		if (xa != null) {
			if (xa.startsWith("url("))
				xa = xa.substring(4, xa.length() - 1);
			if (xa.startsWith("#"))
				xa = xa.substring(1);
			
			XmlElement parent = element.getParent();
			while (parent != null) {
				// The break below leaves only the loop over one defs element's children. With
				// several "defs" elements under one ancestor, a match in a later one therefore
				// replaces an earlier match.
				for (int i = 0; i < parent.getElements().size(); i++) {
					if (parent.getElements().get(i).getTagName().getName().equals("defs")) {
						XmlElement defsElem = parent.getElements().get(i);
						for (int k = 0; k < defsElem.getElements().size(); k++) {
							String id = (String)defsElem.getElements().get(k).getAttributes().get(xatt);
							if (xa.equals(id)) {
								xElem = defsElem.getElements().get(k);
								break;
							}
						}
					}
				}
				
				// Ends the climb at the first ancestor level that produced a match, so a nearer
				// definition wins over one with the same id higher up.
				if (xElem != null)
					break;
				
				parent = parent.getParent();
			}
		}
		
		// The referencing element's mask and transform values overwrite any the definition already
		// had, and they stay on it after this call returns.
		if (xElem != null) {
			XmlName matt = new XmlName("mask");
			if (element.getAttributes().containsKey(matt))
				xElem.getAttributes().put(matt, element.getAttributes().get(matt));
			XmlName tatt = new XmlName("transform");
			if (element.getAttributes().containsKey(tatt))
				xElem.getAttributes().put(tatt, element.getAttributes().get(tatt));
		}
		return xElem;
	}
	
	/**
	 * Unlike findReferencedElement, this reads the reference through getInheritedAttribute, so an
	 * ancestor's attribute, style or stylesheet rule can supply it, and an empty result counts as
	 * no reference. A candidate must have both the given tag and the id, whether it is a direct
	 * child of an ancestor or a child of one of its "defs" elements.
	 */
	public static XmlElement findReferencedElementByTag(XmlElement element, XmlName attName, String tagName) {
		XmlElement xElem = null;
		
		XmlName xatt = new XmlName("id");
		String xa = getInheritedAttribute(element, attName);
		if (!Utils.stringIsNullOrEmpty(xa)) {
			if (xa.startsWith("url("))
				xa = xa.substring(4, xa.length() - 1);
			if (xa.startsWith("#"))
				xa = xa.substring(1);
			
			XmlElement parent = element.getParent();
			while (parent != null) {
				for (int i = 0; i < parent.getElements().size(); i++) {
					// A direct-child match leaves the loop over this ancestor's children at once.
					// A match inside defs only leaves the inner loop, so later children of the
					// same ancestor are still examined and can replace it.
					if (parent.getElements().get(i).getTagName().getName().equals(tagName) &&
							xa.equals((String)parent.getElements().get(i).getAttributes().get(xatt))) {
						xElem = parent.getElements().get(i);
						break;
					}
					
					if (parent.getElements().get(i).getTagName().getName().equals("defs")) {
						XmlElement defsElem = parent.getElements().get(i);
						for (int k = 0; k < defsElem.getElements().size(); k++) {
							String id = (String)defsElem.getElements().get(k).getAttributes().get(xatt);
							if (defsElem.getElements().get(k).getTagName().getName().equals(tagName) &&
									xa.equals(id)) {
								xElem = defsElem.getElements().get(k);
								break;
							}
						}
					}
				}
				
				if (xElem != null)
					break;
				
				parent = parent.getParent();
			}
		}
		
		return xElem;
	}
	
	/**
	 * Performs the same search as findReferencedElementByTag with the tag fixed to "clipPath". The
	 * reference is read from the element's own attribute only, with no inheritance, and a missing
	 * attribute gives null.
	 */
	public static XmlElement findClipPath(XmlElement element, XmlName attName) {
		XmlElement xElem = null;
		XmlName xatt = new XmlName("id");
		String xa = (String)element.getAttributes().get(attName);
		if (xa != null) {
			if (xa.startsWith("url("))
				xa = xa.substring(4, xa.length() - 1);
			if (xa.startsWith("#"))
				xa = xa.substring(1);
			
			XmlElement parent = element.getParent();
			while (parent != null) {
				for (int i = 0; i < parent.getElements().size(); i++) {
					if (parent.getElements().get(i).getTagName().getName().equals("clipPath") &&
							xa.equals((String)parent.getElements().get(i).getAttributes().get(xatt))) {
						xElem = parent.getElements().get(i);
						break;
					}
					
					if (parent.getElements().get(i).getTagName().getName().equals("defs")) {
						XmlElement defsElem = parent.getElements().get(i);
						for (int k = 0; k < defsElem.getElements().size(); k++) {
							String id = (String)defsElem.getElements().get(k).getAttributes().get(xatt);
							if (defsElem.getElements().get(k).getTagName().getName().equals("clipPath") &&
									xa.equals(id)) {
								xElem = defsElem.getElements().get(k);
								break;
							}
						}
					}
				}
				
				if (xElem != null)
					break;
				
				parent = parent.getParent();
			}
		}
		
		return xElem;
	}
	
	/**
	 * Returns null when the attribute is absent, names an http source, has an unsupported media
	 * type or extension, or names a file that is missing, lies outside the resource folder or
	 * cannot be read.
	 */
	public static PDFImage loadImage(XmlElement element, XmlName attName, String resourceLocation) {
		PDFImage image = null;

		XmlName xatt = new XmlName("id");
		String xa = (String)element.getAttributes().get(attName);
		if (xa != null) {
			// Data URI form: the text before the first comma holds the media type and encoding, as
			// in "data:image/png;base64,...". Only base64 payloads are decoded; a png type builds
			// a PDFPngImage and a jpg or jpeg type a PDFJpegImage.
			if (xa.startsWith("data")) {
				int i = xa.indexOf(',');
				if (i != -1) {
					String attrib = xa.substring(0, i);
					String base64 = xa.substring(i + 1);
					if (attrib.contains("base64")) {
						// Base64.getDecoder().decode throws IllegalArgumentException on malformed
						// text, and nothing in this method catches it.
						byte[] imageBytes = Base64.getDecoder().decode(base64);
						MemoryStream ms = new MemoryStream(imageBytes);
						if (attrib.contains("image/png"))
							image = new PDFPngImage(ms);
						if (attrib.contains("image/jpg") ||
							attrib.contains("image/jpeg"))
							image = new PDFJpegImage(ms);
					}
				}
			} else if (!xa.startsWith("http")) {
				// The path is built by plain concatenation, so the folder string must end with its
				// own separator: "res" plus "a.png" gives "resa.png".
				String path = xa;
				if (resourceLocation != null)
					path = resourceLocation + path;
				
				File f = new File(path);
				// The file is read only if its canonical path lies under the resource folder. The
				// image kind is chosen from the path's extension, and an IOException leaves the
				// image null.
				if (f.exists() && isInsideFolder(f, resourceLocation)) {
					try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
						byte[] imageBytes = new byte[(int)raf.length()];
						raf.read(imageBytes, 0, imageBytes.length);
						MemoryStream ms = new MemoryStream(imageBytes);
						if (path.endsWith(".png"))
							image = new PDFPngImage(ms);
						else if (path.endsWith(".jpg") || path.endsWith(".jpeg"))
							image = new PDFJpegImage(ms);
						
					} catch (IOException e) {
					}
				}
			}
		}
		
		// The mask reference is resolved with inheritance. Only when the mask's first child is an
		// "image" is that child loaded, recursively through this method with the same attribute
		// name and folder. It is applied as a soft mask only if it has 8 bits per component and
		// one color component; otherwise the image is returned unmasked.
		if (image != null) {
			// first check if there's a mask attribute
			XmlElement maskElement = findReferencedElementByTag(element, new XmlName("mask"), "mask");			
			if (maskElement != null && maskElement.getElements().size() > 0 && maskElement.getElements().get(0).getTagName().getName().equals("image")) {
				PDFImage maskImage = loadImage(maskElement.getElements().get(0), attName, resourceLocation);
				if (maskImage != null &&
					maskImage.getBitsPerComponent() == 8 &&
					maskImage.getColorSpace().getColorComponentCount() == 1) {
						// TODO: support other types of masks
						PDFSoftMask sMask = new PDFSoftMask(maskImage);
						image.setMask(sMask);
				}
			}
		}
		
		return image;
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * test. Path.startsWith matches whole name elements, so "/res" does not contain "/resources".
	 * With a null folder the base is the current working directory, and any IOException counts as
	 * outside.
	 */
	private static boolean isInsideFolder(File file, String folder) {
		try {
			File base = new File(folder != null ? folder : "").getCanonicalFile();
			return file.getCanonicalFile().toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Finds the nearest linearGradient or radialGradient with the referenced id, reading the
	 * reference with inheritance. The scan order for each ancestor matches
	 * findReferencedElementByTag.
	 */
	public static XmlElement findGradient(XmlElement element, XmlName attName) {
		XmlElement xElem = null;
		XmlName xatt = new XmlName("id");
		String xa = getInheritedAttribute(element, attName);
		if (!Utils.stringIsNullOrEmpty(xa)) {
			if (xa.startsWith("url("))
				xa = xa.substring(4, xa.length() - 1);
			if (xa.startsWith("#"))
				xa = xa.substring(1);
			
			XmlElement parent = element.getParent();
			while (parent != null) {
				for (int i = 0; i < parent.getElements().size(); i++) {
					if ((parent.getElements().get(i).getTagName().getName().equals("linearGradient") ||
							parent.getElements().get(i).getTagName().getName().equals("radialGradient")) &&
							xa.equals((String)parent.getElements().get(i).getAttributes().get(xatt))) {
						xElem = parent.getElements().get(i);
						break;
					}
					
					if (parent.getElements().get(i).getTagName().getName().equals("defs")) {
						XmlElement defsElem = parent.getElements().get(i);
						for (int k = 0; k < defsElem.getElements().size(); k++) {
							String id = (String)defsElem.getElements().get(k).getAttributes().get(xatt);
							if ((defsElem.getElements().get(k).getTagName().getName().equals("linearGradient") ||
									defsElem.getElements().get(k).getTagName().getName().equals("radialGradient")) &&								
									xa.equals(id)) {
								xElem = defsElem.getElements().get(k);
								break;
							}
						}
					}
				}
				
				if (xElem != null)
					break;
				
				parent = parent.getParent();
			}
		}
		
		// An xlink:href chain is followed recursively. The geometry attributes listed below are
		// copied from the referencing gradient onto a copy of the referenced one, which is
		// returned so its stops are used; the shared element itself keeps its own values.
		if (xElem != null) {
			XmlName hatt = new  XmlName("xlink:href");
			if (xElem.getAttributes().containsKey(hatt)) {				
				XmlElement xElemH = findGradient(xElem, hatt);
				if (xElemH != null) {
					XmlElement copy = new XmlElement(xElemH.getDocument(), xElemH.getTagName());
					copy.getAttributes().putAll(xElemH.getAttributes());
					// The copy holds the same child stop objects, not copies of them, so a change
					// to a stop shows through both gradients.
					copy.getElements().addAll(xElemH.getElements());
					xElemH = copy;
					copyAttributes(xElem, xElemH, new String[] { "gradientUnits", "x1", "y1", "x2", "y2", "cx", "cy", "r", "fx", "fy" });
				}
				// When the xlink:href target cannot be found, xElemH is null and the whole lookup
				// returns null, even though the referencing gradient itself was found.
				xElem = xElemH;
			}
		}
		
		return xElem;
	}
	
	/**
	 * For each listed name present on the source, the source's value overwrites the target's.
	 * Names absent on the source leave the target unchanged.
	 */
	private static void copyAttributes(XmlElement from, XmlElement to, String[] attributeNames) {
		for (int i = 0; i < attributeNames.length; i++) {
			XmlName a = new XmlName(attributeNames[i]);
			if (from.getAttributes().containsKey(a))
				to.getAttributes().put(a, from.getAttributes().get(a));
		}
	}

	/**
	 * Returns defaultColor when no gradient is found; otherwise it returns a new pattern color
	 * built for the given bounding box.
	 */
	public static PDFColor resolvePaint(XmlElement element, XmlName attName, PDFDisplayRectangle boundingBox, PDFColor defaultColor) {
		PDFColor color = defaultColor;
		
		XmlElement xElem = findGradient(element, attName);
		if (xElem != null) {
			if (xElem.getTagName().getName().equals("linearGradient"))
				color = createLinearGradient(xElem, boundingBox);
			if (xElem.getTagName().getName().equals("radialGradient"))
				color = createRadialGradient(xElem, boundingBox);
		}
		
		return color;
	}
	
	/**
	 * Builds an axial shading from (x1,y1) to (x2,y2) that is extended past both ends. With
	 * objectBoundingBox units, also used when gradientUnits is missing, the fractions are mapped
	 * into the box. For a box with left 10, top 20, width 100 and height 50, the defaults give a
	 * start of (10,20) and an end of (110,20). Other units use the values as given.
	 */
	private static PDFColor createLinearGradient(XmlElement gradientElement, PDFDisplayRectangle boundingBox) {
		// TODO: use gradientTransform
		
		double x1 = getFraction(gradientElement, "x1", 0.0d);
		double y1 = getFraction(gradientElement, "y1", 0.0d);
		double x2 = getFraction(gradientElement, "x2", 1.0d);
		double y2 = getFraction(gradientElement, "y2", 0.0d);			
		String attValue = (String)gradientElement.getAttributes().get(new XmlName("gradientUnits"));
		
		if (attValue == null)
			attValue = "objectBoundingBox";
		
		// TODO: compute transformation matrix to apply on shading pattern
		if (attValue.equals("objectBoundingBox")) {
			// in boundingBox coordinates
			x1 = boundingBox.getLeft() + boundingBox.getWidth() * x1;
			y1 = boundingBox.getTop() + boundingBox.getHeight() * y1;
			x2 = boundingBox.getLeft() + boundingBox.getWidth() * x2;
			y2 = boundingBox.getTop() + boundingBox.getHeight() * y2;
		}
		
		PDFFunction function = createGradientFunction(gradientElement);
		PDFAxialShading shading = new PDFAxialShading();
		shading.setExtendStart(true);
		shading.setExtendEnd(true);
		shading.setColorSpace(new PDFRgbColorSpace());
		shading.setFunction(function);
		shading.setStartPoint(new PDFPoint(x1, y1));
		shading.setEndPoint(new PDFPoint(x2, y2));

		// The shading is wrapped in a pattern and a pattern color space and returned as a
		// PDFPatternColor. applyStrokeAndFill turns such a color into a pattern pen or brush when
		// its color space reports the PATTERN type.
		PDFShadingPattern pattern = new PDFShadingPattern(shading);
		PDFPatternColorSpace pcs = new PDFPatternColorSpace(pattern);
		return new PDFPatternColor(pcs);
	}
	
	/**
	 * Builds a radial shading from a zero-radius circle at the focal point to a circle of radius r
	 * at the center. In box units the radius is scaled by the box width only, so for a 200 by 50
	 * box the default r of 0.5 gives 100 whatever the height.
	 */
	private static PDFColor createRadialGradient(XmlElement gradientElement, PDFDisplayRectangle boundingBox) {
		// TODO: use gradientTransform
		
		double cx = getFraction(gradientElement, "cx", 0.5d);
		double cy = getFraction(gradientElement, "cy", 0.5d);
		double r = getFraction(gradientElement, "r", 0.5d);			
		// The focal point defaults to the center.
		double fx = getFraction(gradientElement, "fx", cx);
		double fy = getFraction(gradientElement, "fy", cy);
		String gradientUnits = (String)gradientElement.getAttributes().get(new XmlName("gradientUnits"));
		
		if (gradientUnits == null)
			gradientUnits = "objectBoundingBox";
		
		// TODO: compute transformation matrix to apply on shading pattern

		if (gradientUnits.equals("objectBoundingBox")) {
			// in boundingBox coordinates
			cx = boundingBox.getLeft() + boundingBox.getWidth() * cx;
			cy = boundingBox.getTop() + boundingBox.getHeight() * cy;
			r = boundingBox.getWidth() * r;
			fx = boundingBox.getLeft() + boundingBox.getWidth() * fx;
			fy = boundingBox.getTop() + boundingBox.getHeight() * fy;
		}
		
		PDFFunction function = createGradientFunction(gradientElement);
		PDFRadialShading shading = new PDFRadialShading();
		shading.setExtendStart(true);
		shading.setExtendEnd(true);
		shading.setColorSpace(new PDFRgbColorSpace());
		shading.setFunction(function);
		shading.setStartCircleCenter(new PDFPoint(fx, fy));
		shading.setStartCircleRadius(0.0d);
		shading.setEndCircleCenter(new PDFPoint(cx, cy));
		shading.setEndCircleRadius(r);
		
		
		PDFShadingPattern pattern = new PDFShadingPattern(shading);
		PDFPatternColorSpace pcs = new PDFPatternColorSpace(pattern);
		return new PDFPatternColor(pcs);
	}
	
	/**
	 * Reads a gradient coordinate; a percentage is turned into a fraction, so "50%" gives 0.5.
	 */
	private static double getFraction(XmlElement gradientElement, String name, double defaultValue) {
		boolean[] isPercent = new boolean[1];
		// A unit suffix is still converted by parseLengthWithUnit, so "1cm" yields about 28.35
		// rather than a fraction.
		double value = getLengthWithPercent(gradientElement, new XmlName(name), defaultValue, isPercent);
		return isPercent[0] ? value / 100.0d : value;
	}
	
	/**
	 * Builds a color function over the domain 0 to 1 from the gradient's children, each taken as a
	 * stop. Each stop has an offset, 0 by default with percentages divided by 100, and a
	 * stop-color, black by default. At least one child is required, because the padding steps read
	 * the first offset.
	 */
	private static PDFFunction createGradientFunction(XmlElement gradientElement) {
		PDFFunction function = null;
		
		// generate color transform function
		ArrayList<Double> offsets = new ArrayList<Double>();
		ArrayList<PDFColor> colors = new ArrayList<PDFColor>();
		boolean[] isRatio = new boolean[1];
		isRatio[0] = false;
		for (int i = 0; i < gradientElement.getElements().size(); i++) {
			XmlElement stopElement = gradientElement.getElements().get(i);
			double offset = SvgUtils.getLengthWithPercent(stopElement, new XmlName("offset"), 0.0d, isRatio);
			if (isRatio[0])
				offset /= 100.0d;
			offsets.add(offset);
			colors.add(SvgUtils.getColorAttribute(stopElement, new XmlName("stop-color"), PDFRgbColor.BLACK));
		}
		// Padding repeats the edge colors so the function covers all of 0 to 1. Example: red at
		// 0.2 and blue at 0.8 become offsets 0, 0.2, 0.8, 1 with colors red, red, blue, blue.
		if (offsets.get(0) > 0.0d) {
			// insert default at the beginning
			offsets.add(0, 0.0d);
			colors.add(0, colors.get(0));
		}
		if (offsets.get(offsets.size() - 1) < 1.0d) {
			// insert default at the end
			offsets.add(1.0d);
			colors.add(colors.get(colors.size() - 1));
		}
		// Exactly two entries, such as a single stop padded at one end, give one linear
		// interpolation with exponent 1 between the two colors.
		if (offsets.size() == 2) {
			PDFExponentialFunction f = new PDFExponentialFunction();
			f.setExponent(1.0d);
			f.setDomain(new double[] { 0.0d, 1.0d });
			f.setC0(colors.get(0).getColorComponents());
			f.setC1(colors.get(1).getColorComponents());
			function = f;
		} else {
			// Otherwise one linear subfunction is made for each neighboring color pair and the
			// subfunctions are stitched. Each maps its own subinterval to 0 to 1, hence one 0,1
			// pair in encode per subfunction. The red and blue example gives three subfunctions
			// and encode 0,1,0,1,0,1.
			PDFStitchingFunction f = new PDFStitchingFunction();
			f.setDomain(new double[] { 0.0d, 1.0d });
			ArrayList<Double> encode = new ArrayList<Double>();
			for (int i = 0; i < colors.size() - 1; i++) {
				PDFExponentialFunction e = new PDFExponentialFunction();
				e.setExponent(1.0d);
				e.setDomain(new double[] { 0.0d, 1.0d });
				e.setC0(colors.get(i).getColorComponents());
				e.setC1(colors.get(i + 1).getColorComponents());
				f.getFunctions().add(e);
				encode.add(0.0d);
				encode.add(1.0d);
			}

			double[] encodeArray = new double[encode.size()];
			for (int i = 0; i < encodeArray.length; i++)
				encodeArray[i] = encode.get(i);
			f.setEncode(encodeArray);

			// remove first and last offset
			offsets.remove(offsets.size() - 1);
			offsets.remove(0);
			// The bounds are the inner offsets only, one fewer than the subfunctions, so the
			// example gives 0.2 and 0.8. Offsets are used in document order, without sorting.
			double[] bounds = new double[offsets.size()];
			for (int i = 0; i < bounds.length; i++)
				bounds[i] = offsets.get(i);
			f.setBounds(bounds);
			function = f;
		}
		return function;
	}
	
	/**
	 * Results come back through the one-element arrays pen and brush, where null means that part
	 * is not painted. An unset stroke means no pen, while an unset fill gives a black brush.
	 */
	public static void applyStrokeAndFill(XmlElement element, XmlName strokeAttribute, XmlName fillAttribute, PDFDisplayRectangle boundingBox, PDFPen[] pen, PDFBrush[] brush) {
		// default stroke and fill (not painted)
		PDFColor stroke = null;
		PDFColor fill = null;
		PDFLineCap cap = PDFLineCap.FLAT;
		PDFLineJoin join = PDFLineJoin.MITER;
		
		// default line width (a line with no width will not be rendered)
		double lineWidth = 1.0d;

		// stroke
		String str = SvgUtils.getInheritedAttribute(element, strokeAttribute);
		// getInheritedAttribute returns "" when nothing is set, and parseColor returns its default
		// for "", so a missing stroke stays null. A url value that resolves to no gradient also
		// gives null, because the default passed is null.
		if (str.startsWith("url")) {
			// uses a gradient
			stroke = SvgUtils.resolvePaint(element, strokeAttribute, boundingBox, null);
		} else
			stroke = SvgUtils.parseColor(str, null);
		
		// line width
		str = SvgUtils.getInheritedAttribute(element, new XmlName("stroke-width"));
		// Stroke width goes through parseLength, so "2mm" becomes about 5.67 points.
		if (str.length() > 0)
			lineWidth = SvgUtils.parseLength(str, lineWidth);
		
		// line cap
		str = SvgUtils.getInheritedAttribute(element, new XmlName("stroke-linecap"));
		if (str.length() > 0)
			cap = SvgUtils.parseLineCap(str, cap);
		
		// line join
		str = SvgUtils.getInheritedAttribute(element, new XmlName("stroke-linejoin"));
		if (str.length() > 0)
			join = SvgUtils.parseLineJoin(str, join);
		
		// dash offset
		double dashOffset = Utils.doubleParseWithDefault(getInheritedAttribute(element, new XmlName("stroke-dashoffset")), 0.0d);
			
		// dash pattern
		double[] dashPattern = null;
		// The dash list is split on commas and whitespace, and entries that fail to parse are
		// dropped, so "5, 3" gives 5 and 3. If none parse, the pattern is an empty array rather
		// than null.
		str = SvgUtils.getInheritedAttribute(element, new XmlName("stroke-dasharray"));
		if (str.length() > 0) {
			ArrayList<Double> dash = new ArrayList<Double>(8);
			String[] dp = Utils.stringSplit(str, "\\,|\\s", true);
			double[] v = new double[1];
			for (int i = 0; i < dp.length; i++) {
				if (Utils.doubleTryParse(dp[i], v))
					dash.add(v[0]);
			}
			dashPattern = new double[dash.size()];
			for (int i = 0; i < dashPattern.length; i++)
				dashPattern[i] = dash.get(i);
		}
		
		// fill color
		PDFColor f = PDFRgbColor.BLACK;
		// Unlike stroke, an unset or empty fill falls back to black, and only "none" or an
		// unresolved url gives null.
		str = SvgUtils.getInheritedAttribute(element, fillAttribute);
		if (str.startsWith("url")) {
			// uses a gradient
			fill = SvgUtils.resolvePaint(element, fillAttribute, boundingBox, null);
		} else
			fill = SvgUtils.parseColor(str, PDFRgbColor.BLACK);
		
		// Only a fill-opacity of exactly 0 has an effect here, removing the brush. Other values
		// leave the fill color unchanged.
		double fillOpacity = Utils.doubleParseWithDefault(getInheritedAttribute(element, new XmlName("fill-opacity")), 1.0d);
		if (fillOpacity == 0.0d)
			fill = null;
		
		// decide if fill is a color brush or a pattern brush
		brush[0] = (fill == null) ? null : (fill.getColorSpace().getType() != PDFColorSpaceType.PATTERN) ? new PDFBrush(fill) : new PDFPatternBrush((fill instanceof PDFPatternColor) ? (PDFPatternColor)fill : null);
		// decide if stroke is a color pen or a pattern pen
		pen[0] = (stroke == null || lineWidth == 0.0d) ? null : (stroke.getColorSpace().getType() != PDFColorSpaceType.PATTERN) ? new PDFPen(stroke, lineWidth) : new PDFPatternPen((stroke instanceof PDFPatternColor) ? (PDFPatternColor)stroke : null, lineWidth);
		// A PATTERN-typed color becomes a pattern brush or pen, and a zero width suppresses the
		// pen. Cap, join and dashes are set only on a pen that exists, so without a stroke these
		// values are discarded.
		if (pen[0] != null) {
			pen[0].setLineCap(cap);
			pen[0].setLineJoin(join);
			pen[0].setDashOffset(dashOffset);
			pen[0].setDashPattern(dashPattern);
		}
	}
	
	/**
	 * "butt" and any unknown value return defaultValue. applyStrokeAndFill passes FLAT, so "butt"
	 * yields the flat cap.
	 */
	public static PDFLineCap parseLineCap(String lineCap, PDFLineCap defaultValue) {
		PDFLineCap cap = defaultValue;
		switch (lineCap) {
		case "round": cap = PDFLineCap.ROUND; break;
		case "square": cap = PDFLineCap.SQUARE; break;
		case "butt": break; // keeps the default value
		}
		return cap;
	}
	
	/**
	 * "miter" and any unknown value return defaultValue, which applyStrokeAndFill sets to MITER.
	 */
	public static PDFLineJoin parseLineJoin(String lineJoin, PDFLineJoin defaultValue) {
		PDFLineJoin join = defaultValue;
		switch (lineJoin) {
		case "round": join = PDFLineJoin.ROUND; break;
		case "bevel": join = PDFLineJoin.BEVEL; break;
		case "miter": break; // keeps the default value
		}
		return join;
	}
	
	/**
	 * Reads an inherited ratio: "50%" gives 0.5 and "0.3" gives 0.3, while a missing or unparsable
	 * value gives 1.0.
	 */
	public static double parseRatio(XmlElement element, XmlName attribute) {
		double[] ratio = new double[1];
		ratio[0] = 1.0d;
		String str = SvgUtils.getInheritedAttribute(element, attribute);
		if (!Utils.stringIsNullOrEmpty(str)) {
			double factor = 1.0d;
			if (str.endsWith("%")) {
				factor = 100.0d;
				str = str.substring(0, str.length() - 1);
			}
			if (!Utils.doubleTryParse(str, ratio))
				ratio[0] = 1.0d;
			else
				ratio[0] = ratio[0] / factor;
		}
		return ratio[0];
	}
	
	public static double parseLength(String lengthStr, double defaultValue) {
		return parseLengthWithUnit(lengthStr, defaultValue, new boolean[1]);
	}
	
	/**
	 * Converts a length to PDF points. A trailing percent sign is stripped and reported through
	 * isPercent[0] without scaling, so "50%" returns 50 with the flag set. The inch factor is 72,
	 * cm uses 72/2.54 and mm uses 72/25.4, so "2.54cm" gives 72.
	 */
	public static double parseLengthWithUnit(String lengthStr, double defaultValue, boolean[] isPercent) {
		isPercent[0] = false;
		double[] val = new double[1];
		val[0] = defaultValue;
		double scale = 1.0d;		
		lengthStr = lengthStr.trim();
		if (lengthStr.endsWith("%")) {
			scale = 1.0d;
			isPercent[0] = true;
			lengthStr = lengthStr.substring(0, lengthStr.length() - 1);
		}
		// The percent sign is removed before the unit test, so "50%" reaches this step as plain
		// "50" and keeps a scale of 1.
		if (lengthStr.endsWith("cm")) {
			scale = 28.346456692913385d;
			lengthStr = lengthStr.substring(0, lengthStr.length() - 2);
		} else if (lengthStr.endsWith("mm")) {
			scale = 2.834645669291339d;
			lengthStr = lengthStr.substring(0, lengthStr.length() - 2);
		} else if (lengthStr.endsWith("in")) {
			scale = 72.0d;
			lengthStr = lengthStr.substring(0, lengthStr.length() - 2);
		}
		// px, pt and em are taken as PDF points
		else if (lengthStr.endsWith("px")) {
			scale = 1.0d;
			lengthStr = lengthStr.substring(0, lengthStr.length() - 2);
		}
		else if (lengthStr.endsWith("pt") || lengthStr.endsWith("em")) {
			scale = 1.0d;
			lengthStr = lengthStr.substring(0, lengthStr.length() - 2);
		}
		Utils.doubleTryParse(lengthStr, val);
		return val[0] * scale;
	}
	
	public static double getLength(XmlElement element, XmlName att, double defaultValue) {
		return getLengthWithPercent(element, att, defaultValue, new boolean[1]);
	}
	
	/**
	 * The flag is cleared first, so a missing attribute reports false together with defaultValue.
	 * The value comes from the element only and is not inherited.
	 */
	public static double getLengthWithPercent(XmlElement element, XmlName att, double defaultValue, boolean[] isPercent) {
		isPercent[0] = false;
		double value = defaultValue;
		String str = (String)element.getAttributes().get(att);
		if (str != null)
			value = parseLengthWithUnit(str, defaultValue, isPercent);
		return value;
	}
	
	/**
	 * Splits on whitespace, semicolons and commas and converts each piece with parseLength, so
	 * units become points, with NaN as the fallback passed for each piece. defaultValue is
	 * returned only when the attribute is missing.
	 */
	public static double[] getNumberList(XmlElement element, XmlName att, double[] defaultValue) {
		double[] values = defaultValue;
		String str = (String)element.getAttributes().get(att);
		if (str != null) {
			String[] vals = Utils.stringSplit(str, "\\s|;|,", false);
			values = new double[vals.length];
			for (int i = 0; i < vals.length; i++)
				values[i] = parseLength(vals[i], Double.NaN);
		}
		return values;
	}
	
	/**
	 * Reads the element's own attribute without inheritance. The text "none" yields null rather
	 * than the default.
	 */
	public static PDFColor getColorAttribute(XmlElement element, XmlName att, PDFColor defaultValue) {
		PDFColor dc = defaultValue;
		String str = (String)element.getAttributes().get(att);
		if (str != null)
			dc = parseColor(str, dc);
		return dc;
	}
	
	/**
	 * Returns null for "none", and the default for empty text and for any text it does not
	 * recognize. Otherwise it returns a new RGB color. Named colors are compared exactly after
	 * trimming, so case matters.
	 */
	public static PDFColor parseColor(String str, PDFColor defaultValue) {
		// TODO: parse icc-color(...)
		PDFColor color = defaultValue;
		str = str.trim();
		if (str.equals("none")) {
			color = null;
		} else if (str.equals("")) {
			// ignore
		} else if (str.startsWith("#")) {
			// Seven characters mean two hex digits per channel; any other length is read with one
			// digit per channel, which is then doubled. "#f80" gives 15*16+15 = 255, then 136 and
			// 0.
			int r = 0, g = 0, b = 0;
			int s = str.length() == 7 ? 2 : 1;
			r = Utils.hexIntParseWithDefault(str.substring(1, 1 + s), 0);
			g = Utils.hexIntParseWithDefault(str.substring(1 + s, 1 + s + s), 0);
			b = Utils.hexIntParseWithDefault(str.substring(1 + s + s, 1 + s + s + s), 0);
			if (s == 1) {
				r = r * 16 + r;
				g = g * 16 + g;
				b = b * 16 + b;
			}
			color = new PDFRgbColor(r, g, b);
		} else if (str.startsWith("rgb")) {
			int r = 0, g = 0, b = 0;			
			// Parentheses are stripped and the rest is split on commas, so "rgb(255, 0, 0)" gives
			// red. Any count other than three parts keeps the default.
			String[] rgb = Utils.stringSplit(str.substring("rgb".length()).replace("(", "").replace(")", ""), "\\,", true);
			if (rgb.length == 3) {
				r = Utils.intParseWithDefault(rgb[0], 0);
				g = Utils.intParseWithDefault(rgb[1], 0);
				b = Utils.intParseWithDefault(rgb[2], 0);
				color = new PDFRgbColor(r, g, b);
			}
		} else if (str.equals("aliceblue")) {
			color = new PDFRgbColor(240, 248, 255);
		} else if (str.equals("antiquewhite")) {
			color = new PDFRgbColor(250, 235, 215);
		} else if (str.equals("aqua")) {
			color = new PDFRgbColor(0, 255, 255);
		} else if (str.equals("aquamarine")) {
			color = new PDFRgbColor(127, 255, 212);
		} else if (str.equals("azure")) {
			color = new PDFRgbColor(240, 255, 255);
		} else if (str.equals("beige")) {
			color = new PDFRgbColor(245, 245, 220);
		} else if (str.equals("bisque")) {
			color = new PDFRgbColor(255, 228, 196);
		} else if (str.equals("black")) {
			color = new PDFRgbColor(0, 0, 0);
		} else if (str.equals("blanchedalmond")) {
			color = new PDFRgbColor(255, 235, 205);
		} else if (str.equals("blue")) {
			color = new PDFRgbColor(0, 0, 255);
		} else if (str.equals("blueviolet")) {
			color = new PDFRgbColor(138, 43, 226);
		} else if (str.equals("brown")) {
			color = new PDFRgbColor(165, 42, 42);
		} else if (str.equals("burlywood")) {
			color = new PDFRgbColor(222, 184, 135);
		} else if (str.equals("cadetblue")) {
			color = new PDFRgbColor(95, 158, 160);
		} else if (str.equals("chartreuse")) {
			color = new PDFRgbColor(127, 255, 0);
		} else if (str.equals("chocolate")) {
			color = new PDFRgbColor(210, 105, 30);
		} else if (str.equals("coral")) {
			color = new PDFRgbColor(255, 127, 80);
		} else if (str.equals("cornflowerblue")) {
			color = new PDFRgbColor(100, 149, 237);
		} else if (str.equals("cornsilk")) {
			color = new PDFRgbColor(255, 248, 220);
		} else if (str.equals("crimson")) {
			color = new PDFRgbColor(220, 20, 60);
		} else if (str.equals("cyan")) {
			color = new PDFRgbColor(0, 255, 255);
		} else if (str.equals("darkblue")) {
			color = new PDFRgbColor(0, 0, 139);
		} else if (str.equals("darkcyan")) {
			color = new PDFRgbColor(0, 139, 139);
		} else if (str.equals("darkgoldenrod")) {
			color = new PDFRgbColor(184, 134, 11);
		} else if (str.equals("darkgray")) {
			color = new PDFRgbColor(169, 169, 169);
		} else if (str.equals("darkgreen")) {
			color = new PDFRgbColor(0, 100, 0);
		} else if (str.equals("darkgrey")) {
			color = new PDFRgbColor(169, 169, 169);
		} else if (str.equals("darkkhaki")) {
			color = new PDFRgbColor(189, 183, 107);
		} else if (str.equals("darkmagenta")) {
			color = new PDFRgbColor(139, 0, 139);
		} else if (str.equals("darkolivegreen")) {
			color = new PDFRgbColor(85, 107, 47);
		} else if (str.equals("darkorange")) {
			color = new PDFRgbColor(255, 140, 0);
		} else if (str.equals("darkorchid")) {
			color = new PDFRgbColor(153, 50, 204);
		} else if (str.equals("darkred")) {
			color = new PDFRgbColor(139, 0, 0);
		} else if (str.equals("darksalmon")) {
			color = new PDFRgbColor(233, 150, 122);
		} else if (str.equals("darkseagreen")) {
			color = new PDFRgbColor(143, 188, 143);
		} else if (str.equals("darkslateblue")) {
			color = new PDFRgbColor(72, 61, 139);
		} else if (str.equals("darkslategray")) {
			color = new PDFRgbColor(47, 79, 79);
		} else if (str.equals("darkslategrey")) {
			color = new PDFRgbColor(47, 79, 79);
		} else if (str.equals("darkturquoise")) {
			color = new PDFRgbColor(0, 206, 209);
		} else if (str.equals("darkviolet")) {
			color = new PDFRgbColor(148, 0, 211);
		} else if (str.equals("deeppink")) {
			color = new PDFRgbColor(255, 20, 147);
		} else if (str.equals("deepskyblue")) {
			color = new PDFRgbColor(0, 191, 255);
		} else if (str.equals("dimgray")) {
			color = new PDFRgbColor(105, 105, 105);
		} else if (str.equals("dimgrey")) {
			color = new PDFRgbColor(105, 105, 105);
		} else if (str.equals("dodgerblue")) {
			color = new PDFRgbColor(30, 144, 255);
		} else if (str.equals("firebrick")) {
			color = new PDFRgbColor(178, 34, 34);
		} else if (str.equals("floralwhite")) {
			color = new PDFRgbColor(255, 250, 240);
		} else if (str.equals("forestgreen")) {
			color = new PDFRgbColor(34, 139, 34);
		} else if (str.equals("fuchsia")) {
			color = new PDFRgbColor(255, 0, 255);
		} else if (str.equals("gainsboro")) {
			color = new PDFRgbColor(220, 220, 220);
		} else if (str.equals("ghostwhite")) {
			color = new PDFRgbColor(248, 248, 255);
		} else if (str.equals("gold")) {
			color = new PDFRgbColor(255, 215, 0);
		} else if (str.equals("goldenrod")) {
			color = new PDFRgbColor(218, 165, 32);
		} else if (str.equals("gray")) {
			color = new PDFRgbColor(128, 128, 128);
		} else if (str.equals("green")) {
			color = new PDFRgbColor(0, 128, 0);
		} else if (str.equals("greenyellow")) {
			color = new PDFRgbColor(173, 255, 47);
		} else if (str.equals("grey")) {
			color = new PDFRgbColor(128, 128, 128);
		} else if (str.equals("honeydew")) {
			color = new PDFRgbColor(240, 255, 240);
		} else if (str.equals("hotpink")) {
			color = new PDFRgbColor(255, 105, 180);
		} else if (str.equals("indianred")) {
			color = new PDFRgbColor(205, 92, 92);
		} else if (str.equals("indigo")) {
			color = new PDFRgbColor(75, 0, 130);
		} else if (str.equals("ivory")) {
			color = new PDFRgbColor(255, 255, 240);
		} else if (str.equals("khaki")) {
			color = new PDFRgbColor(240, 230, 140);
		} else if (str.equals("lavender")) {
			color = new PDFRgbColor(230, 230, 250);
		} else if (str.equals("lavenderblush")) {
			color = new PDFRgbColor(255, 240, 245);
		} else if (str.equals("lawngreen")) {
			color = new PDFRgbColor(124, 252, 0);
		} else if (str.equals("lemonchiffon")) {
			color = new PDFRgbColor(255, 250, 205);
		} else if (str.equals("lightblue")) {
			color = new PDFRgbColor(173, 216, 230);
		} else if (str.equals("lightcoral")) {
			color = new PDFRgbColor(240, 128, 128);
		} else if (str.equals("lightcyan")) {
			color = new PDFRgbColor(224, 255, 255);
		} else if (str.equals("lightgoldenrodyellow")) {
			color = new PDFRgbColor(250, 250, 210);
		} else if (str.equals("lightgray")) {
			color = new PDFRgbColor(211, 211, 211);
		} else if (str.equals("lightgreen")) {
			color = new PDFRgbColor(144, 238, 144);
		} else if (str.equals("lightgrey")) {
			color = new PDFRgbColor(211, 211, 211);
		} else if (str.equals("lightpink")) {
			color = new PDFRgbColor(255, 182, 193);
		} else if (str.equals("lightsalmon")) {
			color = new PDFRgbColor(255, 160, 122);
		} else if (str.equals("lightseagreen")) {
			color = new PDFRgbColor(32, 178, 170);
		} else if (str.equals("lightskyblue")) {
			color = new PDFRgbColor(135, 206, 250);
		} else if (str.equals("lightslategray")) {
			color = new PDFRgbColor(119, 136, 153);
		} else if (str.equals("lightslategrey")) {
			color = new PDFRgbColor(119, 136, 153);
		} else if (str.equals("lightsteelblue")) {
			color = new PDFRgbColor(176, 196, 222);
		} else if (str.equals("lightyellow")) {
			color = new PDFRgbColor(255, 255, 224);
		} else if (str.equals("lime")) {
			color = new PDFRgbColor(0, 255, 0);
		} else if (str.equals("limegreen")) {
			color = new PDFRgbColor(50, 205, 50);
		} else if (str.equals("linen")) {
			color = new PDFRgbColor(250, 240, 230);
		} else if (str.equals("magenta")) {
			color = new PDFRgbColor(255, 0, 255);
		} else if (str.equals("maroon")) {
			color = new PDFRgbColor(128, 0, 0);
		} else if (str.equals("mediumaquamarine")) {
			color = new PDFRgbColor(102, 205, 170);
		} else if (str.equals("mediumblue")) {
			color = new PDFRgbColor(0, 0, 205);
		} else if (str.equals("mediumorchid")) {
			color = new PDFRgbColor(186, 85, 211);
		} else if (str.equals("mediumpurple")) {
			color = new PDFRgbColor(147, 112, 219);
		} else if (str.equals("mediumseagreen")) {
			color = new PDFRgbColor(60, 179, 113);
		} else if (str.equals("mediumslateblue")) {
			color = new PDFRgbColor(123, 104, 238);
		} else if (str.equals("mediumspringgreen")) {
			color = new PDFRgbColor(0, 250, 154);
		} else if (str.equals("mediumturquoise")) {
			color = new PDFRgbColor(72, 209, 204);
		} else if (str.equals("mediumvioletred")) {
			color = new PDFRgbColor(199, 21, 133);
		} else if (str.equals("midnightblue")) {
			color = new PDFRgbColor(25, 25, 112);
		} else if (str.equals("mintcream")) {
			color = new PDFRgbColor(245, 255, 250);
		} else if (str.equals("mistyrose")) {
			color = new PDFRgbColor(255, 228, 225);
		} else if (str.equals("moccasin")) {
			color = new PDFRgbColor(255, 228, 181);
		} else if (str.equals("navajowhite")) {
			color = new PDFRgbColor(255, 222, 173);
		} else if (str.equals("navy")) {
			color = new PDFRgbColor(0, 0, 128);
		} else if (str.equals("oldlace")) {
			color = new PDFRgbColor(253, 245, 230);
		} else if (str.equals("olive")) {
			color = new PDFRgbColor(128, 128, 0);
		} else if (str.equals("olivedrab")) {
			color = new PDFRgbColor(107, 142, 35);
		} else if (str.equals("orange")) {
			color = new PDFRgbColor(255, 165, 0);
		} else if (str.equals("orangered")) {
			color = new PDFRgbColor(255, 69, 0);
		} else if (str.equals("orchid")) {
			color = new PDFRgbColor(218, 112, 214);
		} else if (str.equals("palegoldenrod")) {
			color = new PDFRgbColor(238, 232, 170);
		} else if (str.equals("palegreen")) {
			color = new PDFRgbColor(152, 251, 152);
		} else if (str.equals("paleturquoise")) {
			color = new PDFRgbColor(175, 238, 238);
		} else if (str.equals("palevioletred")) {
			color = new PDFRgbColor(219, 112, 147);
		} else if (str.equals("papayawhip")) {
			color = new PDFRgbColor(255, 239, 213);
		} else if (str.equals("peachpuff")) {
			color = new PDFRgbColor(255, 218, 185);
		} else if (str.equals("peru")) {
			color = new PDFRgbColor(205, 133, 63);
		} else if (str.equals("pink")) {
			color = new PDFRgbColor(255, 192, 203);
		} else if (str.equals("plum")) {
			color = new PDFRgbColor(221, 160, 221);
		} else if (str.equals("powderblue")) {
			color = new PDFRgbColor(176, 224, 230);
		} else if (str.equals("purple")) {
			color = new PDFRgbColor(128, 0, 128);
		} else if (str.equals("red")) {
			color = new PDFRgbColor(255, 0, 0);
		} else if (str.equals("rosybrown")) {
			color = new PDFRgbColor(188, 143, 143);
		} else if (str.equals("royalblue")) {
			color = new PDFRgbColor(65, 105, 225);
		} else if (str.equals("saddlebrown")) {
			color = new PDFRgbColor(139, 69, 19);
		} else if (str.equals("salmon")) {
			color = new PDFRgbColor(250, 128, 114);
		} else if (str.equals("sandybrown")) {
			color = new PDFRgbColor(244, 164, 96);
		} else if (str.equals("seagreen")) {
			color = new PDFRgbColor(46, 139, 87);
		} else if (str.equals("seashell")) {
			color = new PDFRgbColor(255, 245, 238);
		} else if (str.equals("sienna")) {
			color = new PDFRgbColor(160, 82, 45);
		} else if (str.equals("silver")) {
			color = new PDFRgbColor(192, 192, 192);
		} else if (str.equals("skyblue")) {
			color = new PDFRgbColor(135, 206, 235);
		} else if (str.equals("slateblue")) {
			color = new PDFRgbColor(106, 90, 205);
		} else if (str.equals("slategray")) {
			color = new PDFRgbColor(112, 128, 144);
		} else if (str.equals("slategrey")) {
			color = new PDFRgbColor(112, 128, 144);
		} else if (str.equals("snow")) {
			color = new PDFRgbColor(255, 250, 250);
		} else if (str.equals("springgreen")) {
			color = new PDFRgbColor(0, 255, 127);
		} else if (str.equals("steelblue")) {
			color = new PDFRgbColor(70, 130, 180);
		} else if (str.equals("tan")) {
			color = new PDFRgbColor(210, 180, 140);
		} else if (str.equals("teal")) {
			color = new PDFRgbColor(0, 128, 128);
		} else if (str.equals("thistle")) {
			color = new PDFRgbColor(216, 191, 216);
		} else if (str.equals("tomato")) {
			color = new PDFRgbColor(255, 99, 71);
		} else if (str.equals("turquoise")) {
			color = new PDFRgbColor(64, 224, 208);
		} else if (str.equals("violet")) {
			color = new PDFRgbColor(238, 130, 238);
		} else if (str.equals("wheat")) {
			color = new PDFRgbColor(245, 222, 179);
		} else if (str.equals("white")) {
			color = new PDFRgbColor(255, 255, 255);
		} else if (str.equals("whitesmoke")) {
			color = new PDFRgbColor(245, 245, 245);
		} else if (str.equals("yellow")) {
			color = new PDFRgbColor(255, 255, 0);
		} else if (str.equals("yellowgreen")) {
			color = new PDFRgbColor(154, 205, 50);
		}
		return color;
	}
	
	/**
	 * Splits declaration text such as "fill:red; stroke:blue" into fill=red and stroke=blue,
	 * trimming names and values. Entries with an empty name are skipped, and a later duplicate
	 * replaces an earlier one.
	 */
	public static HashMap<String, String> parseStyle(String str) {
		HashMap<String, String> styleMap = new HashMap<String, String>();
		String[] stylePart = Utils.stringSplit(str, "\\;", true);
		String name = "";
		for (int i = 0; i < stylePart.length; i++) {
			String[] styleDef = Utils.stringSplit(stylePart[i], "\\:", true);
			name = styleDef[0].trim();
			if (!name.equals(""))
				styleMap.put(name, styleDef[1].trim());
		}
		return styleMap;
	}
	
	/**
	 * Returns null when the attribute is absent. Otherwise it starts from new PDFMatrix() and
	 * applies each recognized function in the order written; unrecognized names such as skewX are
	 * skipped.
	 */
	public static PDFMatrix parseTransform(XmlElement element, XmlName attribute) {
		// TODO: implement skew transforms
		PDFMatrix transform = null;
		String trStr = (String)element.getAttributes().get(attribute);
		if (trStr != null) {
			transform = new PDFMatrix();
			PDFMatrix m = null;
			// Splitting on parentheses alternates names and argument lists, so "translate(10,20)
			// scale(2)" pairs "translate" with "10,20" and "scale" with "2". The loop walks the
			// parts two at a time.
			String[] parts = Utils.stringSplit(trStr, "\\(|\\)", true);
			for (int i = 0; i < parts.length - 1; i += 2) {
				String trType = parts[i].trim();
				String[] trVal = Utils.stringSplit(parts[i + 1].trim(), "\\s+|\\,", true);
				switch (trType) {
				// matrix takes six values. a and d are plain numbers defaulting to 1; the other
				// four go through parseLength defaulting to 0, so they may carry units.
				case "matrix":
					double a = Utils.doubleParseWithDefault(trVal[0], 1.0d);
					double b = parseLength(trVal[1], 0.0d);
					double c = parseLength(trVal[2], 0.0d);
					double d = Utils.doubleParseWithDefault(trVal[3], 1.0d);
					double e = parseLength(trVal[4], 0.0d);
					double f = parseLength(trVal[5], 0.0d);
					transform.multiply(new PDFMatrix(a, b, c, d, e, f));
					break;
				case "translate":
					double x = parseLength(trVal[0], 0.0d);
					double y = 0.0d;
					if (trVal.length > 1)
						y = parseLength(trVal[1], 0.0d);
					transform.translate(x, y);
					break;
				// Only the angle is read, and any center arguments after it are not used.
				case "rotate":
					double angle = Utils.doubleParseWithDefault(trVal[0], 0.0d); 
					transform.rotate(angle);
					break;
				case "scale":
					double sx = Utils.doubleParseWithDefault(trVal[0], 0.0d);
					// A single value scales both axes alike, so "scale(2)" gives sx = sy = 2.
					double sy = sx;
					if (trVal.length > 1)
						sy = Utils.doubleParseWithDefault(trVal[1], 0.0d);
					transform.scale(sx, sy);
					break;
				}
			}
		}
		return transform;
	}
	
	/**
	 * Walks from the element up through its ancestors and returns the value from the first level
	 * where the property is found, or "" if none has it. At one level the attribute comes first,
	 * then inline style, then the rule for "." plus the class value, then the rule for the tag
	 * name, because each later source adds only keys still missing.
	 */
	public static String getInheritedAttribute(XmlElement element, XmlName attName) {
		String val = "";
		HashMap<String, String> atts = new HashMap<String, String>();
		XmlName classAtt = new XmlName("class");
		XmlElement parent = element;
		while (parent != null) {
			String value = (String)parent.getAttributes().get(attName);
			if (value != null)
				atts.put(attName.getName(), value);
			
			// add style-embedded properties
			HashMap<String, String> a = parent.getStyle();			
			if (a != null) {
				for (Map.Entry<String, String> att : a.entrySet()) {
					if (!atts.containsKey(att.getKey()))
						atts.put(att.getKey(), att.getValue());
				}
			}

			
			if (parent.getDocument().getStyleSheet() != null) {
				// add list of class properties
				String cls = (String)parent.getAttributes().get(classAtt);
				// The whole class value is used as one key, so class="a b" looks up ".a b", not
				// ".a" and ".b".
				if (cls != null && parent.getDocument().getStyleSheet().containsKey("." + cls)) {
					HashMap<String, String> css = parent.getDocument().getStyleSheet().get("." + cls);
					for (Map.Entry<String, String> att : css.entrySet()) {
						if (!atts.containsKey(att.getKey()))
							atts.put(att.getKey(), att.getValue());
					}
				}
				
				// add list of tag properties
				if (parent.getDocument().getStyleSheet().containsKey(parent.getTagName().getName())) {
					HashMap<String, String> css = parent.getDocument().getStyleSheet().get(parent.getTagName().getName());
					for (Map.Entry<String, String> att : css.entrySet()) {
						if (!atts.containsKey(att.getKey()))
							atts.put(att.getKey(), att.getValue());
					}
				}
			}
			
			// atts keeps entries from lower levels, but only attName is read and the loop ends as
			// soon as it is found, so that carry-over never changes the result.
			val = atts.get(attName.getName());
			if (val != null)
				break;
			
			parent = parent.getParent();			
		}
		if (val == null)
			val = "";
		return val;
	}
	
	/**
	 * Example: from (0,0) to (2,0) with radii 1, no rotation, largeArc false and sweep true gives
	 * center (1,0), start angle 180 and sweep 180.
	 */
	public static double[] arcToCenter(PDFPoint startPoint, PDFPoint endPoint, double radiusX, double radiusY, double rotationX, boolean largeArc, boolean sweep) {
		// converts an endpoint arc to center form:
		// returns rx, ry, cx, cy, start angle and sweep angle (degrees)
		double[] sa = new double[6];
        double x1 = startPoint.getX();
        double y1 = startPoint.getY();
        double x2 = endPoint.getX();
        double y2 = endPoint.getY();

        double dx2 = (x1 - x2) / 2.0;
        double dy2 = (y1 - y2) / 2.0;

        double a = rotationX * Math.PI / 180;
        double cosa = Math.cos(a);
        double sina = Math.sin(a);

        // Rotating the half-difference by minus rotationX puts the endpoints into the ellipse's
        // axis frame, where they sit at (x1a,y1a) and (-x1a,-y1a) around the chord's midpoint.
        double x1a = cosa * dx2 + sina * dy2;
        double y1a = - sina * dx2 + cosa * dy2;

        double rx = Math.abs(radiusX);
        double ry = Math.abs(radiusY);
        double rxsq = rx * rx;
        double rysq = ry * ry;
        double x1asq = x1a * x1a;
        double y1asq = y1a * y1a;
        double rca = x1asq / rxsq + y1asq / rysq;
        // Radii too small to span the endpoints are scaled by sqrt(rca), the smallest factor that
        // lets the ellipse reach both, which leaves sq at 0. Example: endpoints 4 apart with radii
        // 1 give x1a = -2 and rca = 4, so both radii become 2.
        if (rca > 1.0d) {
             rca = Math.sqrt(rca);
             rx *= rca;
             ry *= rca;
             rxsq = rx * rx;
             rysq = ry * ry;
        }
        // Two centers fit the endpoints, and the sign picks one: equal largeArc and sweep flags
        // select the negative root.
        double sign = (largeArc == sweep) ? -1 : 1;
        double sq = (rxsq * rysq - rxsq * y1asq - rysq * x1asq) / (rxsq * y1asq + rysq * x1asq);
        // After radii were scaled, rounding can push sq slightly below zero. Clamping keeps sqrt
        // from giving NaN and puts the center at the midpoint.
        if (sq < 0.0d) sq = 0;
        double coef = sign * Math.sqrt(sq);
        double cxa = coef * (rx * y1a / ry);
        double cya = coef * - (ry * x1a / rx);
        double sx2 = (x1 + x2) / 2.0;
        double sy2 = (y1 + y2) / 2.0;
        // The frame-space center is rotated back by rotationX and shifted to the chord's midpoint
        // to give the user-space center.
        double cx = sx2 + (cosa * cxa - sina * cya);
        double cy = sy2 + (sina * cxa + cosa * cya);
        
        // Dividing by the radii makes the angles those of the ellipse's parameter, so the
        // points at them are the endpoints.
        double ux = (x1a - cxa) / rx;
        double uy = (y1a - cya) / ry;
        double vx = -(x1a + cxa) / rx;
        double vy = -(y1a + cya) / ry;

        double l = Math.sqrt(ux * ux + uy * uy);
        // acos gives only 0 to 180 degrees, so the sign of uy extends theta to the range -180 to
        // 180.
        double sign2 = (uy < 0.0d) ? -1.0d : 1.0d;
        double theta = sign2 * Math.acos(ux / l);

        theta = theta * 180.0d / Math.PI;
        // The sign of the cross product of u and v gives the direction of the turn from start to
        // end.
        double delta = (ux * vy - uy * vx < 0.0d) ? -1.0d : 1.0d;
        double l2 = Math.sqrt((ux * ux + uy * uy) * (vx * vx + vy * vy));
        // Rounding can carry the cosine of a half turn past -1, where acos gives NaN.
        double arg2 = Math.max(-1.0d, Math.min(1.0d, (ux * vx + uy * vy) / l2));
        delta *= Math.acos(arg2);
        delta = delta * 180 / Math.PI;
        // sweep false forces a negative delta and sweep true a positive one, by going the other
        // way round with a full turn added or removed.
        if (!sweep && delta > 0.0d) {
        	 delta -= 360.0d;
        } else if (sweep && delta < 0.0d) {
        	 delta += 360.0d;
        }
        
        // Java's % keeps the sign of the dividend, so a negative angle such as -90 stays negative
        // after the reduction.
        delta = delta % 360.0d;
        theta = theta % 360.0d;
        
        sa[0] = rx;
        sa[1] = ry;
        sa[2] = cx;
        sa[3] = cy;
        sa[4] = theta;
        sa[5] = delta;
        
        return sa;
	}
}
