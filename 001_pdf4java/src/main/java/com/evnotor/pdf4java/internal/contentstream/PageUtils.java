package com.evnotor.pdf4java.internal.contentstream;

import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.internal.IntegerCosNumber;
import com.evnotor.pdf4java.core.cos.internal.OtfFontCosDelegate;
import com.evnotor.pdf4java.core.cos.internal.PDFCustomCosNames;
import com.evnotor.pdf4java.core.filters.PDFFilter;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.graphics.PDFDisplayRectangle;
import com.evnotor.pdf4java.graphics.PDFPoint;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;
import com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfFont;

import java.util.HashMap;
import java.util.Map;

/**
 * Internal helper methods for converting points and performing other utility-type operations.
 */
public class PageUtils {

    /**
     * Converts a PDF point to a display point based on the page's configuration.
     * @param p A point in PDF coordinates.
     * @param page The {@link PDFPage} which configuration will be used to convert the point.
     * @return A point that has been mapped to display coordinates.
     */
    public static PDFPoint toDisplayPoint(PDFPoint p, PDFPage page) {
        PDFStandardRectangle pageBox = page.getCropBox();
        if (pageBox == null) {
            pageBox = page.getMediaBox();
        }
        PDFPoint result = new PDFPoint(p.getX(), p.getY());
        convertPointToDisplayInPlace(result, pageBox.getLLX(), pageBox.getLLY(), pageBox.getURX(), pageBox.getURY(), page.getRotation());
        return result;
    }

    /**
     * Converts a PDF point to a display point based on a rectangle.
     * @param p A point in PDF coordinates that will be modified in-place.
     * @param llx The PDF rectangle's lower-left X coordinate.
     * @param lly The PDF rectangle's lower-left Y coordinate.
     * @param urx The PDF rectangle's upper-right X coordinate.
     * @param ury The PDF rectangle's upper-right Y coordinate.
     * @param rotation The rotation to apply to the converted point.
     */
    public static void convertPointToDisplayInPlace(PDFPoint p, double llx, double lly, double urx, double ury, int rotation) {
        double normalizedX = 0;
        double normalizedY = 0;
        switch (rotation) {
            case 0:
                normalizedX = p.getX() - llx;
                normalizedY = ury - p.getY();
                break;
            case 180:
            case -180:
                normalizedX = urx - p.getX();
                normalizedY = p.getY() - lly;
                break;
            case 90:
            case -270:
                normalizedX = p.getY() - lly;
                normalizedY = p.getX() - llx;
                break;
            case 270:
            case -90:
                normalizedX = ury - p.getY();
                normalizedY = urx - p.getX();
                break;
        }
        p.setX(normalizedX);
        p.setY(normalizedY);
    }

    /**
     * Converts a display point to a PDF point based on the page's configuration.
     * @param p A point in display coordinates.
     * @param page The {@link PDFPage} which configuration will be used to convert the point.
     * @return A point that has been mapped to PDF coordinates.
     */
    public static PDFPoint toPdfPoint(PDFPoint p, PDFPage page) {
        PDFStandardRectangle pageBox = page.getCropBox();
        if (pageBox == null) {
            pageBox = page.getMediaBox();
        }
        return convertPointToPdf(p, pageBox.getLLX(), pageBox.getLLY(), pageBox.getURX(), pageBox.getURY(), page.getRotation());
    }

    /**
     * Converts a display point to a PDF point based on a rectangle.
     * @param p A point in display coordinates.
     * @param llx The PDF rectangle's lower-left X coordinate.
     * @param lly The PDF rectangle's lower-left Y coordinate.
     * @param urx The PDF rectangle's upper-right X coordinate.
     * @param ury The PDF rectangle's upper-right Y coordinate.
     * @param rotation The rotation to apply to the converted point.
     * @return A converted PDF point.
     */
    public static PDFPoint convertPointToPdf(PDFPoint p, double llx, double lly, double urx, double ury, int rotation) {
        double pdfX = 0;
        double pdfY = 0;
        switch (rotation) {
            case 0:
                pdfX = llx + p.getX();
                pdfY = ury - p.getY();
                break;
            case 180:
            case -180:
                pdfX = urx - p.getX();
                pdfY = lly + p.getY();
                break;
            case 90:
            case -270:
                pdfX = llx + p.getY();
                pdfY = lly + p.getX();
                break;
            case 270:
            case -90:
                pdfX = urx - p.getY();
                pdfY = ury - p.getX();
                break;
        }
        return new PDFPoint(pdfX, pdfY);
    }

    /**
     * Converts a PDF rectangle to a display rectangle based on the page's configuration.
     * @param rect A rectangle in PDF coordinates.
     * @param page The {@link PDFPage} which configuration will be used to convert the rectangle.
     * @return A rectangle that has been mapped to display coordinates.
     */
    public static PDFDisplayRectangle toDisplayRectangle(PDFStandardRectangle rect, PDFPage page) {
        PDFPoint md1 = toDisplayPoint(rect.getLL(), page);
        PDFPoint md2 = toDisplayPoint(rect.getUR(), page);

        double x = Math.min(md1.getX(), md2.getX());
        double y = Math.min(md1.getY(), md2.getY());
        double w = Math.abs(md2.getX() - md1.getX());
        double h = Math.abs(md2.getY() - md1.getY());

        return new PDFDisplayRectangle(x, y, w, h);
    }

    /**
     * Converts a display rectangle to a PDF rectangle based on the page's configuration.
     * @param rect A rectangle in display coordinates.
     * @param page The {@link PDFPage} which configuration will be used to convert the rectangle.
     * @return A rectangle that has been mapped to PDF coordinates.
     */
    public static PDFStandardRectangle toPdfRectangle(PDFDisplayRectangle rect, PDFPage page) {
        PDFPoint md1 = toPdfPoint(new PDFPoint(rect.getLeft(), rect.getTop()), page);
        PDFPoint md2 = toPdfPoint(new PDFPoint(rect.getLeft() + rect.getWidth(), rect.getTop() + rect.getHeight()), page);
        return new PDFStandardRectangle(md1.getX(), md1.getY(), md2.getX(), md2.getY());
    }

    /**
     * Iterates through all embedded fonts and calls their {@link OtfFont#getFontSubset(PDFBlockStream)}
     * method to obtain a font subset and ensure that the font's internal structures are synchronized to the
     * contents of the document.
     * @param resourceDictionary A Resources dictionary.
     * @param visited A lookup table holding dictionaries that have already been visited. This is used to prevent infinite
     *                recursion and multiple scans of the same resource dictionaries.
     * @param sessionID A session identifier. Used to prevent multiple scans of the same dictionaries (even on different
     *                  references).
     */
    public static void subsetEmbeddedFonts(PDFCosDictionary resourceDictionary,
                                           HashMap<PDFCosDictionary,PDFCosDictionary> visited, int sessionID) {
        if (visited.containsKey(resourceDictionary)) {
            return;
        }
        else {
            visited.put(resourceDictionary, resourceDictionary);
        }

        PDFCosDictionary fontDictionary = resourceDictionary.getAsCosDictionary(PDFCosNames.Font, null);
        if (fontDictionary != null) {
            String[] keys = fontDictionary.getKeys();
            for (int i = 0; i < keys.length; i++) {
                PDFCosDictionary fontDict = fontDictionary.getAsCosDictionary(PDFCosNames.getMatchingName(keys[i]),null);
                if (fontDict != null) {
                    PDFCosObject t = fontDict.get(PDFCustomCosNames.TrueTypeParser);
                    OtfFontCosDelegate fontParser = t instanceof OtfFontCosDelegate ? (OtfFontCosDelegate) t : null;
                    if (fontParser != null) {
                        // check session ID to determine whether this font's subset structures were already computed
                        PDFCosNumber sessionIDNumber = fontDict.getAsCosNumber(PDFCustomCosNames.SessionID, null);
                        if (sessionIDNumber != null && sessionIDNumber.getValue() == sessionID) {
                            continue;
                        }

                        OtfFont font = (OtfFont)fontParser.getFont();
                        if (fontDict.getAsString(PDFCosNames.Encoding, "").equals("/Identity-H")) {
                            fontDict.put(PDFCosNames.ToUnicode, font.getToUnicodeCMap());
                        }
                        if (font.getEmbedFontData()) {
                            PDFBlockStream cidSetStream = new PDFBlockStream();
                            PDFBlockStream content = font.getFontSubset(cidSetStream);
                            boolean subsetFont = font.getAllowFontSubsetting();

                            if (!subsetFont) {
                                stripSubsetPrefix(fontDict, PDFCosNames.BaseFont);
                            }

                            PDFCosDictionary fontDescriptor = fontDict.getAsCosDictionary(
                                    PDFCosNames.FontDescriptor, null);
                            if (fontDescriptor == null) {
                                PDFCosArray descendants = fontDict.getAsCosArray(PDFCosNames.DescendantFonts, null);
                                if (descendants != null) {
                                    PDFCosDictionary descendantFont = descendants.getAsCosDictionary(0, null);
                                    if (descendantFont != null) {
                                        if (!subsetFont) {
                                            stripSubsetPrefix(descendantFont, PDFCosNames.BaseFont);
                                        }

                                        fontDescriptor = descendantFont.getAsCosDictionary(PDFCosNames.FontDescriptor,
                                                null);
                                    }
                                }
                            }

                            if (fontDescriptor != null) {
                                if (!subsetFont) {
                                    stripSubsetPrefix(fontDescriptor, PDFCosNames.FontName);
                                }
                                PDFCosStream fontFile = new PDFCosStream();
                                fontFile.setInternalStream(PDFFilter.flateEncode(content));
                                fontFile.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);
                                fontFile.put(PDFCosNames.Length1, new PDFCosNumber(content.getLength()));
                                fontDescriptor.put(PDFCosNames.FontFile2, fontFile);

                                if (cidSetStream.getLength() > 0) {
                                    PDFCosStream cidSetFile = new PDFCosStream();
                                    cidSetFile.setInternalStream(PDFFilter.flateEncode(cidSetStream));
                                    cidSetFile.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);
                                    fontDescriptor.put(PDFCosNames.CIDSet, cidSetFile);
                                }
                            }
                            fontDict.put(PDFCustomCosNames.SessionID, new IntegerCosNumber(sessionID));
                        }
                    }
                }
            }
        }

        PDFCosDictionary xObjectDictionary = resourceDictionary.getAsCosDictionary(PDFCosNames.XObject, null);
        if (xObjectDictionary != null) {
            String[] keys = xObjectDictionary.getKeys();
            PDFCosDictionary xobjectDict = null;
            for (int i = 0; i < keys.length; i++) {
                xobjectDict = xObjectDictionary.getAsCosDictionary(PDFCosNames.getMatchingName(keys[i]), null);
                if (xobjectDict != null) {
                    String subtype = xobjectDict.getAsString(PDFCosNames.Subtype, "");
                    if (subtype.equals("/Form")) {
                        PDFCosDictionary subResources = xobjectDict.getAsCosDictionary(PDFCosNames.Resources, null);
                        if (subResources != null) {
                            subsetEmbeddedFonts(subResources, visited, sessionID);
                        }
                    }
                }
            }
        }
    }

    private static void stripSubsetPrefix(PDFCosDictionary dictionary, PDFCosName key) {
        String name = dictionary.getAsString(key, "");
        int plusSign = name.indexOf("+");
        if (plusSign != -1) {
            name = "/" + name.substring(plusSign + 1);
            dictionary.put(key, new PDFCosName(name));
        }
    }

    /**
     * Merges two resource dictionaries.
     * @param dict1 Resource dictionary 1.
     * @param dict2 Resource dictionary 2.
     * @return A resource dictionary which contains the aggregated unique contents of both dictionaries.
     */
    public static PDFCosDictionary mergeResources(PDFCosDictionary dict1, PDFCosDictionary dict2) {
        PDFCosDictionary result = new PDFCosDictionary();
        mergeResourceEntry(PDFCosNames.Font, result, dict1);
        mergeResourceEntry(PDFCosNames.XObject, result, dict1);
        mergeResourceEntry(PDFCosNames.ExtGState, result, dict1);
        mergeResourceEntry(PDFCosNames.Shading, result, dict1);
        mergeResourceEntry(PDFCosNames.Pattern, result, dict1);
        mergeResourceEntry(PDFCosNames.Properties, result, dict1);
        mergeResourceEntry(PDFCosNames.ColorSpace, result, dict1);
        mergeProcSets(result, dict1);

        result.setModified(false);

        mergeResourceEntry(PDFCosNames.Font, result, dict2);
        mergeResourceEntry(PDFCosNames.XObject, result, dict2);
        mergeResourceEntry(PDFCosNames.ExtGState, result, dict2);
        mergeResourceEntry(PDFCosNames.Shading, result, dict2);
        mergeResourceEntry(PDFCosNames.Pattern, result, dict2);
        mergeResourceEntry(PDFCosNames.Properties, result, dict2);
        mergeResourceEntry(PDFCosNames.ColorSpace, result, dict2);
        mergeProcSets(result, dict2);

        return result;
    }

    private static void mergeResourceEntry(PDFCosName resourceName, PDFCosDictionary destDict, PDFCosDictionary sourceDict) {
        if (sourceDict == null || sourceDict.get(resourceName) == null) {
            return;
        }
        PDFCosDictionary dest = destDict.get(resourceName) instanceof PDFCosDictionary ? (PDFCosDictionary)destDict.get(resourceName) : null;
        if (dest == null) {
            dest = new PDFCosDictionary();
            destDict.put(resourceName, dest);
        }

        PDFCosDictionary source = sourceDict.get(resourceName) instanceof PDFCosDictionary ? (PDFCosDictionary)sourceDict.get(resourceName) : null;
        if (source != null) {
            for (Map.Entry<PDFCosName, PDFCosObject> entry : source.getItems().entrySet()) {
                if (dest.get(entry.getKey()) == null) {
                    dest.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private static void mergeProcSets(PDFCosDictionary destDict, PDFCosDictionary sourceDict) {
        if (sourceDict == null || sourceDict.get(PDFCosNames.ProcSet) == null) {
            return;
        }
        PDFCosArray dest = destDict.getAsCosArray(PDFCosNames.ProcSet, null);
        if (dest == null) {
            dest = new PDFCosArray();
            destDict.put(PDFCosNames.ProcSet, dest);
        }

        PDFCosArray source = sourceDict.getAsCosArray(PDFCosNames.ProcSet, null);
        if (source != null) {
            PDFCosName cn;
            for (int i = 0; i < source.length(); i++) {
                cn = source.getAsCosName(i, null);
                if (cn != null) {
                    if (dest.indexOf(cn) == -1) {
                        dest.add(cn);
                    }
                }
            }
        }
    }

    /**
     * Returns the value that applies to a named field in a given dictionary. If the field is not explicitly specified
     * within the dictionary, then the first parent dictionary that contains it will be used, if possible.
     * @param dict The {@link PDFCosDictionary} to start searching from.
     * @param keyName The name of a field that is applicable to the given dictionary.
     * @return The {@link PDFCosObject} object that applies to the given dictionary or <code>null</code> if no object
     * could be found.
     */
    public static PDFCosObject getInheritedEntry(PDFCosDictionary dict, PDFCosName keyName) {
        PDFCosObject result = null;
        result = dict.get(keyName);
        if (result == null) {
            PDFCosDictionary parent = dict.get(PDFCosNames.Parent) instanceof PDFCosDictionary ?
                    (PDFCosDictionary) dict.get(PDFCosNames.Parent) : null;
            while (parent != null) {
                result = parent.get(keyName);
                if (result != null) {
                    break;
                }
                else {
                    PDFCosDictionary np = parent.getAsCosDictionary(PDFCosNames.Parent, null);
                    if (np == parent) {
                        break;
                    }
                    parent = np;
                }
            }
        }
        return result;
    }

    /**
     * Returns the PDF box to use for a given page dictionary. If the page dictionary does not specify a 'CropBox' then
     * the 'MediaBox' is used. The 'CropBox' and 'MediaBox' are found from the specified page dictionary or, if
     * necessary, an ancestor dictionary that inherits the value.
     * @param page The page's dictionary. If a 'CropBox' is present then the {@link PDFCosArray} for the value will be returned.
     *             If not and an 'MediaBox' is present then the {@link PDFCosArray} for its value will be returned instead.
     *             If no dictionary matches the descriptions above then <code>null</code> is returned.
     * @return A {@link PDFCosArray} for the page box value or a <code>null</code> reference if no matching entry could
     * be found.
     */
    public static PDFCosArray getPageBox(PDFCosDictionary page) {
        PDFCosArray pb = getInheritedEntry(page, PDFCosNames.CropBox) instanceof PDFCosArray ?
                (PDFCosArray)getInheritedEntry(page, PDFCosNames.CropBox) : null;
        if (pb == null) {
            pb = getInheritedEntry(page, PDFCosNames.MediaBox) instanceof PDFCosArray ?
                    (PDFCosArray)getInheritedEntry(page, PDFCosNames.MediaBox) : null;
        }
        return pb;
    }

    /// The /Contents of a page as an array: a single stream is wrapped in one; null when absent.
    public static PDFCosArray getContentsArray(PDFCosDictionary page) {
        PDFCosArray contents = page.getAsCosArray(PDFCosNames.Contents, null);
        PDFCosStream stream = page.getAsCosStream(PDFCosNames.Contents, null);
        if (contents == null && stream != null) {
            contents = new PDFCosArray();
            contents.add(stream);
        }
        return contents;
    }

}
