package com.evnotor.pdf4java.annotations;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.filters.PDFFilter;
import com.evnotor.pdf4java.core.internal.xml.XfdfAnnotationContext;
import com.evnotor.pdf4java.core.internal.xml.XmlNode;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.graphics.PDFDisplayRectangle;
import com.evnotor.pdf4java.graphics.PDFPoint;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;
import com.evnotor.pdf4java.graphics.colors.PDFCmykColor;
import com.evnotor.pdf4java.graphics.colors.PDFColor;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpaceType;
import com.evnotor.pdf4java.graphics.colors.PDFGrayColor;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.internal.contentstream.ContentStreamOperators;
import com.evnotor.pdf4java.internal.contentstream.PageUtils;

import java.util.HashMap;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A line annotation
 */
public class PDFLineAnnotation extends PDFMarkupAnnotation {
    /**
     * Create a line annotation
     */
    public PDFLineAnnotation() {
        // Default properties
        cosAnnotation.put(PDFCosNames.Subtype, PDFCosNames.Line);
        // The defaults are a red RGB line color and a line from (0,0) to (1,1). Rect is not padded
        // until a point or the width is set.
        cosAnnotation.put(PDFCosNames.C, new PDFCosArray(new double[] { 1, 0, 0 }));
        cosAnnotation.put(PDFCosNames.Rect, new PDFCosArray(new double[] { 0, 0, 1, 1 }));
        cosAnnotation.put(PDFCosNames.L, new PDFCosArray(new double[] { 0, 0, 1, 1 }));

        // Regenerate the appearance
        this.type = PDFAnnotationType.LINE;
        // The appearance is built only after the defaults are in place, so the first AP reflects
        // them.
        createAnnotationAppearance(true);
    }

    /**
     * Create a line annotation from a PDFCosDictionary
     * @param dict line annotation dictionary
     */
    public PDFLineAnnotation(PDFCosDictionary dict) {
        // The existing AP from the dictionary is kept; no appearance is regenerated here.
        super(dict);
        type = PDFAnnotationType.LINE;
    }

    // region Properties

    /**
     * Get the interior color of the annotation
     * @return interior color of the annotation
     */
    public PDFColor getInteriorColor() {
        PDFColor ret = null;

        // Get the IC array
        PDFCosArray icArray = cosAnnotation.getAsCosArray(PDFCosNames.IC, null);
        if (icArray != null) {
            // Convert to a double[]
            double values[] = icArray.toDoubleArray();

            // Convert the double values into a color
            switch (values.length) {
                case 1:
                    ret = new PDFGrayColor(values[0]);
                    break;
                case 3:
                    // RGB components in 0..1 are scaled to 0..255 with rounding. Example: 0.5
                    // gives (int)(127.5 + 0.5) = 128. Any array length other than 1, 3 or 4 yields
                    // null.
                    ret = new PDFRgbColor((int) (values[0] * 255 + 0.5), (int) (values[1] * 255 + 0.5), (int) (values[2] * 255 + 0.5));
                    break;
                case 4:
                    ret = new PDFCmykColor(values[0], values[1], values[2], values[3]);
                    break;
            }
        }

        return ret;
    }

    /**
     * Set the interior color of the annotation
     * @param color new interior color of the annotation
     */
    public void setInteriorColor(PDFColor color) {
        // Generate the IC array
        if (color != null) {
            PDFColorSpaceType type = color.getColorSpace().getType();
            // Only these spaces are accepted, since the getter can only read back arrays of length
            // 1, 3 or 4.
            if (type != PDFColorSpaceType.GRAY && type != PDFColorSpaceType.RGB && type != PDFColorSpaceType.CMYK) {
                throw new IllegalArgumentException("InteriorColor must be Gray, RGB or CMYK.");
            }

            // Get the gray/rgb/cmyk components from the color
            double values[] = color.getColorComponents();
            cosAnnotation.put(PDFCosNames.IC, new PDFCosArray(values));
        }
        else {
            // The color is null, remove the IC array from the dictionary
            cosAnnotation.put(PDFCosNames.IC, null);
        }

        // Regenerate the appearance
        createAnnotationAppearance(true);
    }

    /**
     * Get the line color of the annotation
     * @return line color of the annotation
     */
    public PDFColor getLineColor() {
        PDFColor ret = null;

        // Get the C array
        PDFCosArray cArray = cosAnnotation.getAsCosArray(PDFCosNames.C, null);
        if (cArray != null) {
            // Convert to a double[]
            double values[] = cArray.toDoubleArray();

            // Convert the double values into a color
            switch (values.length) {
                case 1:
                    ret = new PDFGrayColor(values[0]);
                    break;
                case 3:
                    ret = new PDFRgbColor((int) (values[0] * 255 + 0.5), (int) (values[1] * 255 + 0.5), (int) (values[2] * 255 + 0.5));
                    break;
                case 4:
                    ret = new PDFCmykColor(values[0], values[1], values[2], values[3]);
                    break;
            }
        }

        return ret;
    }

    /**
     * Set the line color of the annotation
     * @param color new line color of the annotation
     */
    public void setLineColor(PDFColor color) {
        // Generate the C array
        if (color != null) {
            PDFColorSpaceType type = color.getColorSpace().getType();
            if (type != PDFColorSpaceType.GRAY && type != PDFColorSpaceType.RGB && type != PDFColorSpaceType.CMYK) {
                throw new IllegalArgumentException("LineColor must be Gray, RGB or CMYK.");
            }

            // Get the gray/rgb/cmyk components from the color
            double values[] = color.getColorComponents();
            cosAnnotation.put(PDFCosNames.C, new PDFCosArray(values));
        }
        else {
            // The color is null, remove the C array from the dictionary
            cosAnnotation.put(PDFCosNames.C, null);
        }

        // Regenerate the appearance
        createAnnotationAppearance(true);
    }

    /**
     * Get the line width of the annotation
     * @return line width of the annotation
     */
    public double getLineWidth() {
        // A missing BS dictionary or missing W both mean width 1.
        double ret = 1;

        // Get the BS dictionary
        PDFCosDictionary bsDict = cosAnnotation.getAsCosDictionary(PDFCosNames.BS, null);
        if (bsDict != null) {
            // Get the line width
            ret = bsDict.getAsNumber(PDFCosNames.W, 1.0);
        }

        return ret;
    }

    /**
     * Set the line width of the annotation
     * @param lineWidth new line width of the annotation
     */
    public void setLineWidth(double lineWidth) {
        // Check line width
        if (lineWidth < 0) {
            // Zero is allowed. The appearance then draws no stroke.
            throw new IllegalArgumentException("lineWidth cannot be less than 0");
        }

        // Get the BS dictionary
        PDFCosDictionary bsDict = cosAnnotation.getAsCosDictionary(PDFCosNames.BS, null);
        if (bsDict == null) {
            // If the BS dictionary doesn't exist, create it
            bsDict = new PDFCosDictionary();
            cosAnnotation.put(PDFCosNames.BS, bsDict);

            // Set the S name directly as it is required
            bsDict.put(PDFCosNames.S, PDFCosNames.S);
        }

        // Set the W name
        bsDict.put(PDFCosNames.W, new PDFCosNumber(lineWidth));

        // Recalculate the Rect
        PDFCosArray lArray = cosAnnotation.getAsCosArray(PDFCosNames.L, null);
        if (lArray != null && lArray.length() == 4) {
            double llx, lly, urx, ury;
            llx = lArray.getAsNumber(0);
            lly = lArray.getAsNumber(1);
            urx = lArray.getAsNumber(2);
            ury = lArray.getAsNumber(3);
            // The width is read back after being stored, so a BS dictionary that already existed
            // yields the new value here too.
            double w = getLineWidth();

            // Rect is the line's bounding box padded by five line widths on every side. Five
            // widths is the largest arrow leg, so endings stay inside. Example: L (10,20)-(110,50)
            // with width 2 gives Rect (0,10,120,60).
            cosAnnotation.put(PDFCosNames.Rect,
                    new PDFCosArray(new double[]
                            {
                                    Math.min(llx, urx) - w * 5,
                                    Math.min(lly, ury) - w * 5,
                                    Math.max(llx, urx) + w * 5,
                                    Math.max(lly, ury) + w * 5
                            }));
        }

        // Regenerate the appearance
        createAnnotationAppearance(true);
    }

    /**
     * Get the start line style of the annotation
     * @return start line style of the annotation
     */
    public PDFLineEndStyle getStartLineStyle() {
        PDFLineEndStyle style = PDFLineEndStyle.NONE;

        // Get the LE array
        PDFCosArray leArray = cosAnnotation.getAsCosArray(PDFCosNames.LE, null);
        if (leArray != null) {
            // Get the first style from the array
            PDFCosName startLineStyle = leArray.getAsCosName(0, null);
            style = PDFLineEndStyle.fromString(startLineStyle != null ? startLineStyle.getValue() : "");
        }

        return style;
    }

    /**
     * Set the start line style of the annotation
     * @param style new start line style of the annotation
     */
    public void setStartLineStyle(PDFLineEndStyle style) {
        // Get the LE array
        PDFCosArray leArray = cosAnnotation.getAsCosArray(PDFCosNames.LE, null);
        if (leArray == null) {
            // If the LE array doesn't exist, create it using the default values
            leArray = new PDFCosArray();
            // Both LE entries are created together so index 0 and index 1 always exist for set().
            // The side not being changed keeps /None.
            leArray.add(new PDFCosName("/None"));
            leArray.add(new PDFCosName("/None"));

            cosAnnotation.put(PDFCosNames.LE, leArray);
        }

        // Change the first style
        leArray.set(0, new PDFCosName(style.toString()));

        // Regenerate the appearance
        createAnnotationAppearance(true);
    }

    /**
     * Get the end line style of the annotation
     * @return end line style of the annotation
     */
    public PDFLineEndStyle getEndLineStyle() {
        PDFLineEndStyle style = PDFLineEndStyle.NONE;

        // Get the LE array
        PDFCosArray leArray = cosAnnotation.getAsCosArray(PDFCosNames.LE, null);
        if (leArray != null) {
            // Get the second style from the array
            PDFCosName endLineStyle = leArray.getAsCosName(1, null);
            style = PDFLineEndStyle.fromString(endLineStyle != null ? endLineStyle.getValue() : "");
        }

        return style;
    }

    /**
     * Set the end line style of the annotation
     * @param style new end line style of the annotation
     */
    public void setEndLineStyle(PDFLineEndStyle style) {
        // Get the LE array
        PDFCosArray leArray = cosAnnotation.getAsCosArray(PDFCosNames.LE, null);
        if (leArray == null) {
            // If the LE array doesn't exist, create it using the default values
            leArray = new PDFCosArray();
            // Both LE entries are created together so index 0 and index 1 always exist for set().
            // The side not being changed keeps /None.
            leArray.add(new PDFCosName("/None"));
            leArray.add(new PDFCosName("/None"));

            cosAnnotation.put(PDFCosNames.LE, leArray);
        }

        // Change the second style
        leArray.set(1, new PDFCosName(style.toString()));

        // Regenerate the appearance
        createAnnotationAppearance(true);
    }

    /**
     * The display rectangle cannot be set for line annotations
     * @param rect display rectangle
     * @throws IllegalStateException always
     */
    @Override
    public void setDisplayRectangle(PDFDisplayRectangle rect) throws IllegalStateException {
        // Use the setStartPoint() / setEndPoint() methods instead.
        throw new IllegalStateException("displayRectangle property cannot be set for line annotations, use the setStartPoint / setEndPoint methods instead.");
    }

    /**
     * Get the start point of the annotation
     * @return start point of the annotation
     */
    public PDFPoint getStartPoint() {
        PDFPoint ret = null;

        // Get the L array
        PDFCosArray lArray = cosAnnotation.getAsCosArray(PDFCosNames.L, null);
        if (lArray != null && lArray.length() == 4) {
            ret = new PDFPoint();
            ret.setX(lArray.getAsNumber(0));
            ret.setY(lArray.getAsNumber(1));

            // If the annotation has been added to a page, translate the point
            if (page != null) {
                // Off a page, the raw PDF coordinates from L are returned. On a page, they are
                // converted to display coordinates.
                ret = PageUtils.toDisplayPoint(ret, page);
            }
        }

        return ret;
    }

    /**
     * Set the start point of the annotation
     * @param pt new start point of the annotation
     */
    public void setStartPoint(PDFPoint pt) {
        if (pt == null) {
            throw new NullPointerException("point cannot be null.");
        }
        else if (page == null) {
            // The display-to-PDF conversion needs the page, so points can only be set once the
            // annotation is on a page.
            throw new IllegalStateException("The annotation must be added to a page before calling the setStartPoint method.");
        }

        // Get the L array
        PDFCosArray lArray = cosAnnotation.getAsCosArray(PDFCosNames.L, null);
        // A missing or malformed L is replaced with (0,0)-(1,1) before one end is overwritten. So
        // the other end of a fresh array is 1,1 or 0,0.
        if (lArray == null || lArray.length() != 4) {
            // If the L array is invalid, create it
            lArray = new PDFCosArray();
            lArray.add(new PDFCosNumber(0.0));
            lArray.add(new PDFCosNumber(0.0));
            lArray.add(new PDFCosNumber(1.0));
            lArray.add(new PDFCosNumber(1.0));

            cosAnnotation.put(PDFCosNames.L, lArray);
        }

        // Translate the point
        PDFPoint pdfPt = PageUtils.toPdfPoint(pt, page);
        lArray.set(0, new PDFCosNumber(pdfPt.getX()));
        lArray.set(1, new PDFCosNumber(pdfPt.getY()));

        // Recalculate the Rect
        double llx, lly, urx, ury;
        llx = pdfPt.getX();
        lly = pdfPt.getY();
        urx = lArray.getAsNumber(2);
        ury = lArray.getAsNumber(3);
        double w = getLineWidth();

        // Rect is rebuilt from the new start point and the stored end point, with the same
        // five-width padding as setLineWidth.
        cosAnnotation.put(PDFCosNames.Rect,
                new PDFCosArray(new double[]
                        {
                                Math.min(llx, urx) - w * 5,
                                Math.min(lly, ury) - w * 5,
                                Math.max(llx, urx) + w * 5,
                                Math.max(lly, ury) + w * 5
                        }));

        // Regenerate the appearance
        createAnnotationAppearance(true);
    }

    /**
     * Set the start point of the annotation
     * @param x x coordinate of the new start point of the annotation
     * @param y y coordinate of the new start point of the annotation
     */
    public void setStartPoint(double x, double y) {
        setStartPoint(new PDFPoint(x, y));
    }

    /**
     * Get the end point of the annotation
     * @return end point of the annotation
     */
    public PDFPoint getEndPoint() {
        PDFPoint ret = null;

        // Get the L array
        PDFCosArray lArray = cosAnnotation.getAsCosArray(PDFCosNames.L, null);
        if (lArray != null && lArray.length() == 4) {
            ret = new PDFPoint();
            ret.setX(lArray.getAsNumber(2));
            ret.setY(lArray.getAsNumber(3));

            // If the annotation has been added to a page, translate the point
            if (page != null) {
                ret = PageUtils.toDisplayPoint(ret, page);
            }
        }

        return ret;
    }

    /**
     * Set the end point of the annotation
     * @param pt new end point of the annotation
     */
    public void setEndPoint(PDFPoint pt) {
        if (pt == null) {
            throw new NullPointerException("point cannot be null.");
        }
        else if (page == null) {
            throw new IllegalStateException("The annotation must be added to a page before calling the setEndPoint method.");
        }

        // Get the L array
        PDFCosArray lArray = cosAnnotation.getAsCosArray(PDFCosNames.L, null);
        if (lArray == null || lArray.length() != 4) {
            // If the L array is invalid, create it
            lArray = new PDFCosArray();
            lArray.add(new PDFCosNumber(0.0));
            lArray.add(new PDFCosNumber(0.0));
            lArray.add(new PDFCosNumber(1.0));
            lArray.add(new PDFCosNumber(1.0));

            cosAnnotation.put(PDFCosNames.L, lArray);
        }

        // Translate the point
        PDFPoint pdfPt = PageUtils.toPdfPoint(pt, page);
        lArray.set(2, new PDFCosNumber(pdfPt.getX()));
        lArray.set(3, new PDFCosNumber(pdfPt.getY()));

        // Recalculate the Rect
        double llx, lly, urx, ury;
        llx = lArray.getAsNumber(0);
        lly = lArray.getAsNumber(1);
        urx = pdfPt.getX();
        ury = pdfPt.getY();
        double w = getLineWidth();

        // Rect is rebuilt from the stored start point and the new end point, with the same
        // five-width padding as setLineWidth.
        cosAnnotation.put(PDFCosNames.Rect,
                new PDFCosArray(new double[]
                        {
                                Math.min(llx, urx) - w * 5,
                                Math.min(lly, ury) - w * 5,
                                Math.max(llx, urx) + w * 5,
                                Math.max(lly, ury) + w * 5
                        }));

        // Regenerate the appearance
        createAnnotationAppearance(true);
    }

    /**
     * Set the end point of the annotation
     * @param x x coordinate of the new end point of the annotation
     * @param y y coordinate of the new end point of the annotation
     */
    public void setEndPoint(double x, double y) {
        setEndPoint(new PDFPoint(x, y));
    }

    // region Appearance

    /**
     * Create the Normal AP
     * @param createNewStream not used, a new appearance stream is always created
     */
    @Override
    public void createAnnotationAppearance(boolean createNewStream) {
        // If the appearance is locked, don't do anything
        if (initializing) {
            // While the appearance is locked, the stored AP and the appearance field are left
            // untouched. createNewStream is ignored either way.
            return;
        }

        // Create the appearance stream, set the stream dictionary properties
        PDFCosStream formStream = new PDFCosStream();
        formStream.put(PDFCosNames.Type, PDFCosNames.XObject);
        formStream.put(PDFCosNames.Subtype, PDFCosNames.Form);
        formStream.put(PDFCosNames.FormType, new PDFCosNumber(1.0));

        // Create a ProcSet array containing only the PDF name
        PDFCosArray procSet = new PDFCosArray();
        procSet.add(PDFCosNames.PDF);
        PDFCosDictionary resources = new PDFCosDictionary();
        resources.put(PDFCosNames.ProcSet, procSet);

        // Set the opacity
        String opacityString = "";
        double alpha = getOpacity();
        // The ExtGState is added only for alpha in [0,1). CA sets stroking opacity and ca sets
        // fill opacity, so both the line and the interior are affected.
        if (alpha < 1 && alpha >= 0) {
            // Create an ExtGState with the new alpha values
            PDFCosDictionaryContainer extGState = new PDFCosDictionaryContainer();
            extGState.put(PDFCosNames.Type, PDFCosNames.ExtGState);
            extGState.put(PDFCosNames.CA, new PDFCosNumber(alpha));
            extGState.put(PDFCosNames.ca, new PDFCosNumber(alpha));

            // Add the ExtGState to the resource dictionary
            PDFCosDictionary extGStateDict = new PDFCosDictionary();
            extGStateDict.put(new PDFCosName("/Opacity"), extGState);
            resources.put(PDFCosNames.ExtGState, extGStateDict);

            opacityString = "/Opacity gs\r\n";
        }
        formStream.put(PDFCosNames.Resources, resources);

        // Create the content data
        formStream.setInternalStream(new PDFBlockStream());
        // The gs operator goes first in the content so the opacity applies to everything drawn
        // after it.
        PdfStreamWriter.writeAscii(formStream.getInternalStream(), opacityString);

        // If the rotation is 90 or 270 we need to inverse the anchor size
        double width, height;
        PDFStandardRectangle rect = getPDFRectangle();
        width = rect.getWidth();
        height = rect.getHeight();

        // Apply the rotation
        int rotate = getRotation();
        // A quarter-turn rotation swaps the box's width and height. The scale below maps the
        // unswapped rect onto the swapped box. Example: a 100x40 rect rotated 90 gives width 40,
        // height 100, ratioX 2.5, ratioY 0.4, and writes "0.4 0 0 2.5 0 0 cm".
        if (rotate == 90 || rotate == -90 || rotate == 270|| rotate == -270) {
            width = rect.getHeight();
            height = rect.getWidth();

            double ratioX = rect.getWidth() / width;
            double ratioY = rect.getHeight() / height;
            PdfStreamWriter.writeReals(formStream.getInternalStream(), ratioY, 0.0, 0.0, ratioX);
            PdfStreamWriter.writeAscii(formStream.getInternalStream(), "0 0 cm\n");
        }

        // Add the FormX data
        double bbox[] = new double[] { 0, 0, width, height };
        formStream.put(PDFCosNames.BBox, new PDFCosArray(bbox));
        double matrix[] = ContentStreamOperators.rotationMatrix(bbox, rotate);
        formStream.put(PDFCosNames.Matrix, new PDFCosArray(matrix));

        double lineWidth = getLineWidth();

        // Get the colors and write them to the stream
        String operators[] = new String[] { "", "f", "S", "B" };
        // This indexes the operators array: 0 adds no paint operator, 1 fills, 2 strokes, 3 fills
        // and strokes. Stroking adds 2 and an interior color adds 1. So a line color plus an
        // interior color gives 3 ("B").
        int operator = 0;
        PDFColor lineColor = getLineColor();
        // A zero line width means no stroke color is written, even when C is set. The operator is
        // then left at fill-only or none.
        if (lineColor != null && lineWidth > 0) {
            int count = lineColor.getColorComponents(values, 0);

            // Write the color to the stream
            PdfStreamWriter.writeColor(formStream.getInternalStream(), values, 0, count, true);

            // Change the operator to the stroke operator
            operator = 2;
        }
        // The interior color is written after the line color so that the operator arithmetic above
        // can add to what the stroke step set.
        PDFColor interiorColor = getInteriorColor();
        if (interiorColor != null) {
            int count = interiorColor.getColorComponents(values, 0);

            // Write the interior color to the stream
            PdfStreamWriter.writeColor(formStream.getInternalStream(), values, 0, count, false);

            // Change the operator to fill or fill and stroke, depending if the line color was set
            operator += 1;
        }

        // Set the line width
        if (lineWidth > 0) {
            PdfStreamWriter.writeReal(formStream.getInternalStream(), lineWidth);
            PdfStreamWriter.writeAscii(formStream.getInternalStream(), "w\n");
        }

        // Draw the line
        PDFCosArray lArray = cosAnnotation.getAsCosArray(PDFCosNames.L, null);
        if (lArray != null && lArray.length() == 4) {
            // Translate the line to 0,0
            PDFPoint pt1 = new PDFPoint(lArray.getAsNumber(0) - rect.getLLX(), lArray.getAsNumber(1)- rect.getLLY());
            PDFPoint pt2 = new PDFPoint(lArray.getAsNumber(2) - rect.getLLX(), lArray.getAsNumber(3) - rect.getLLY());

            // Draw the start point
            PDFPoint lineStart = drawStartEnding(formStream.getInternalStream(), pt1, pt2);

            // Draw the end point
            PDFPoint lineEnd = drawEndEnding(formStream.getInternalStream(), pt1, pt2);

            // Draw the line
            PdfStreamWriter.writeReals(formStream.getInternalStream(), lineStart.getX(), lineStart.getY());
            PdfStreamWriter.writeAscii(formStream.getInternalStream(), "m\n");
            PdfStreamWriter.writeReals(formStream.getInternalStream(), lineEnd.getX(), lineEnd.getY());
            PdfStreamWriter.writeAscii(formStream.getInternalStream(), "l " + operators[operator] + "\n");
        }

        // Compress the content
        formStream.setInternalStream(PDFFilter.flateEncode(formStream.getInternalStream()));
        // The Filter entry must match the encoding just applied, or readers will misread the
        // content.
        formStream.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);

        // Set the new AP
        PDFCosDictionary ap = new PDFCosDictionary();
        // AP is replaced with a dictionary holding only N, so any other appearance states
        // previously in AP are dropped.
        ap.put(PDFCosNames.N, formStream);
        cosAnnotation.put(PDFCosNames.AP, ap);
        normalAppearance = new PDFAnnotationAppearance(formStream);
    }

    /**
     * Draw the start ending and return the start point of the line (without the ending)
     * @param contentStream content stream of the annots xobject
     * @param pt1 start point
     * @param pt2 end point
     * @return start point without the ending
     */
    private PDFPoint drawStartEnding(Stream contentStream, PDFPoint pt1, PDFPoint pt2) {
        PDFPoint pdfPoint = null;

        // Check the start line ending style
        PDFLineEndStyle style = getStartLineStyle();
        switch (style) {
            case NONE:
                pdfPoint = pt1;
                break;
            case OPEN_ARROW:
                pdfPoint = drawArrowEnding(contentStream, pt1, pt2, true);
                break;
            case CLOSED_ARROW:
                pdfPoint = drawArrowEnding(contentStream, pt1, pt2, false);
                break;
            case CIRCLE:
                pdfPoint = drawCircleEnding(contentStream, pt1, pt2);
                break;
        }

        return pdfPoint;
    }

    /**
     * Draw the end ending and return the end point of the line (without the ending)
     * @param contentStream content stream of the annots xobject
     * @param pt1 start point
     * @param pt2 end point
     * @return end point without the ending
     */
    private PDFPoint drawEndEnding(Stream contentStream, PDFPoint pt1, PDFPoint pt2) {
        PDFPoint pdfPoint = null;

        // Check the end line ending style
        PDFLineEndStyle style = getEndLineStyle();
        switch (style) {
            case NONE:
                pdfPoint = pt2;
                break;
            case OPEN_ARROW:
                // The arguments are swapped, so the ending is measured from pt2 back toward pt1.
                // This mirrors the start ending.
                pdfPoint = drawArrowEnding(contentStream, pt2, pt1, true);
                break;
            case CLOSED_ARROW:
                pdfPoint = drawArrowEnding(contentStream, pt2, pt1, false);
                break;
            case CIRCLE:
                pdfPoint = drawCircleEnding(contentStream, pt2, pt1);
                break;
        }

        return pdfPoint;
    }

    /**
     * Draw an arrow ending
     * @param contentStream content stream of the annots xobject
     * @param pt1 start point (on which we draw an ending)
     * @param pt2 end point (up to which we extend the line)
     * @param open true = open arrow, false = closed arrow
     * @return modified endpoint (an open end point if open = true, a closed point if open = false)
     */
    private PDFPoint drawArrowEnding(Stream contentStream, PDFPoint pt1, PDFPoint pt2, boolean open) {
        // Arrow size
        double lineWidth = getLineWidth();
        // The arrow leg is the shorter of a third of the line length and five line widths, so
        // short lines keep a visible shaft. Example: pt1 (0,0), pt2 (30,0), width 1 gives base =
        // min(10, 5) = 5.
        double base = Math.min(Math.sqrt((pt1.getX() - pt2.getX()) * (pt1.getX() - pt2.getX()) + (pt1.getY() - pt2.getY()) * (pt1.getY() - pt2.getY())) / 3, lineWidth * 5);

        // Get the angle between x1,y1 and x2,y2
        double angle = Math.atan2(pt1.getY() - pt2.getY(), pt2.getX() - pt1.getX());

        // Draw the base point
        double baseX = pt1.getX() + base * Math.cos(angle);
        double baseY = pt1.getY() - base * Math.sin(angle);

        // Draw the arrow
        // Base point - base/2*sin(angle)
        // Base point + base/2*cos(angle)
        double aX = baseX - base / 2.0 * Math.sin(angle);
        // The two wing points sit base/2 either side of the base point, across the line. With the
        // example above (angle 0, base point (5,0)) they are a = (5,-2.5) and b = (5,2.5), and the
        // tip is pt1.
        double aY = baseY - base / 2.0 * Math.cos(angle);
        double bX = baseX + base / 2.0 * Math.sin(angle);
        double bY = baseY + base / 2.0 * Math.cos(angle);
        // Draw the arrow line
        PdfStreamWriter.writeReals(contentStream, aX, aY);
        PdfStreamWriter.writeAscii(contentStream, "m ");
        PdfStreamWriter.writeReals(contentStream, pt1.getX(), pt1.getY());
        PdfStreamWriter.writeAscii(contentStream, "l ");
        PdfStreamWriter.writeReals(contentStream, bX, bY);
        PdfStreamWriter.writeAscii(contentStream, "l ");

        // Close the path if it's a closed arrow
        if (!open) {
            PdfStreamWriter.writeAscii(contentStream, "h ");
        }

        // An open arrow returns the tip, so the shaft runs all the way to pt1. A closed arrow
        // returns the base point, so the shaft stops at the closed triangle. Example: (0,0) for
        // open, (5,0) for closed.
        return open ? pt1 : new PDFPoint(baseX, baseY);
    }

    /**
     * Draw a circle ending
     * @param contentStream content stream of the annots xobject
     * @param pt1 point on which the circle is centered
     * @param pt2 other point of the line
     * @return point where the line meets the circle
     */
    private PDFPoint drawCircleEnding(Stream contentStream, PDFPoint pt1, PDFPoint pt2) {
        // Circle size
        double lineWidth = getLineWidth();
        // The circle size is the shorter of a third of the line length and three line widths.
        // Example: a 30-unit line with width 2 gives min(10, 6) = 6.
        double diameter = Math.min(Math.sqrt((pt1.getX() - pt2.getX()) * (pt1.getX() - pt2.getX()) + (pt1.getY() - pt2.getY()) * (pt1.getY() - pt2.getY())) / 3, lineWidth * 3);

        double angle = Math.atan2(pt1.getY() - pt2.getY(), pt2.getX() - pt1.getX());

        // Get the intersection of the line and the circle
        double intersectionX = pt1.getX() + diameter * Math.cos(angle);
        // This is the point `diameter` away from pt1 toward pt2, where the shaft meets the circle.
        // It uses the same y-down angle convention as the arrow ending.
        double intersectionY = pt1.getY() - diameter * Math.sin(angle);

        // Draw a circle in the content stream using 4 bezier curves
        double kappa = 0.552299976348877;
        // Move to starting point
        PdfStreamWriter.writeReals(contentStream, pt1.getX() + diameter, pt1.getY());
        PdfStreamWriter.writeAscii(contentStream, "m\n");
        // Bezier curve 1
        PdfStreamWriter.writeReals(contentStream,
                pt1.getX() + diameter,        pt1.getY() + diameter * kappa, //c1
                pt1.getX() + diameter * kappa, pt1.getY() + diameter,        //c2
                pt1.getX(),                    pt1.getY() + diameter);        //ep
        PdfStreamWriter.writeAscii(contentStream, "c\n");
        // Bezier curve 2
        PdfStreamWriter.writeReals(contentStream,
                pt1.getX() - diameter * kappa, pt1.getY() + diameter,        //c3
                pt1.getX() - diameter,        pt1.getY() + diameter * kappa, //c4
                pt1.getX() - diameter,        pt1.getY());                  //ep
        PdfStreamWriter.writeAscii(contentStream, "c\n");
        // Bezier curve 3
        PdfStreamWriter.writeReals(contentStream,
                pt1.getX() - diameter,        pt1.getY() - diameter * kappa, //c5
                pt1.getX() - diameter * kappa, pt1.getY() - diameter,        //c6
                pt1.getX(),                    pt1.getY() - diameter);        //ep
        PdfStreamWriter.writeAscii(contentStream, "c\n");
        // Bezier curve 4
        PdfStreamWriter.writeReals(contentStream,
                pt1.getX() + diameter * kappa, pt1.getY() - diameter,        //c7
                pt1.getX() + diameter,        pt1.getY() - diameter * kappa, //c8
                pt1.getX() + diameter,        pt1.getY());                  //ep
        PdfStreamWriter.writeAscii(contentStream, "c\n");

        return new PDFPoint(intersectionX, intersectionY);
    }

    @Override
    protected boolean writeXFDFStartElement(XMLStreamWriter writer) {
        try {
            writer.writeStartElement("line");
            return true;
        } catch (XMLStreamException e) {
            // A failure is reported as false rather than thrown, so the caller decides whether to
            // continue.
            return false;
        }
    }

    @Override
    protected void writeXFDFAttributes(XMLStreamWriter writer) {
        super.writeXFDFAttributes(writer);

        try {
            // Interior color
            PDFColor interiorColor = getInteriorColor();
            if (interiorColor != null) {
                // Every color is exported as RGB hex, so gray or CMYK colors come back as RGB
                // after an XFDF round trip.
                PDFRgbColor rgb = interiorColor.toRgbColor();

                // Write the values
                writer.writeAttribute("interior-color", rgb.toHex());
            }

            // Line color
            PDFColor lineColor = getLineColor();
            if (lineColor != null) {
                PDFRgbColor rgb = lineColor.toRgbColor();

                // Write the values
                writer.writeAttribute("color", rgb.toHex());
            }

            // Line width
            writer.writeAttribute("width", String.format(Locale.US, "%f", getLineWidth()));

            // Get the L array
            PDFCosArray lArray = cosAnnotation.getAsCosArray(PDFCosNames.L, null);
            if (lArray != null && lArray.length() == 4) {
                // These are raw PDF coordinates from L, not the display coordinates that
                // getStartPoint returns on a page.
                writer.writeAttribute("start", String.format(Locale.US, "%f,%f", lArray.getAsNumber(0), lArray.getAsNumber(1)));
                writer.writeAttribute("end", String.format(Locale.US, "%f,%f", lArray.getAsNumber(2), lArray.getAsNumber(3)));
            }

            // Start line style
            writer.writeAttribute("head", getStartLineStyle().toString().substring(1));

            // End line style
            writer.writeAttribute("tail", getEndLineStyle().toString().substring(1));

        } catch (XMLStreamException ignored) {
        }
    }

    @Override
    public void importFromXFDF(XmlNode element, XfdfAnnotationContext names) {
        super.importFromXFDF(element, names);

        HashMap hm = element.getAttributes();
        String val;

        // Interior color
        val = (String) hm.get(names.get("interior-color"));
        if (val != null) {
            setInteriorColor(PDFRgbColor.fromHex(val));
        }

        // Line color
        val = (String) hm.get(names.get("color"));
        if (val != null) {
            setLineColor(PDFRgbColor.fromHex(val));
        }

        // Start
        val = (String) hm.get(names.get("start"));
        if (val != null) {
            // A missing y defaults to 0, and a missing or unparsable value defaults to 0 as well.
            String[] values = Utils.stringSplit(val, "\\,", true);

            double x = 0;
            double y = 0;
            if (values.length > 0) {
                x = Utils.doubleParseWithDefault(values[0], 0.0);
            }
            if (values.length > 1) {
                y = Utils.doubleParseWithDefault(values[1], 0.0);
            }

            // Change the values in the L array
            PDFCosArray lArray = cosAnnotation.getAsCosArray(PDFCosNames.L, null);
            // L is edited directly, so Rect is not recomputed here. This relies on L already
            // holding four entries. The appearance picks up the new points only if a later setter
            // in this method regenerates it.
            lArray.set(0, new PDFCosNumber(x));
            lArray.set(1, new PDFCosNumber(y));
        }

        // End
        val = (String) hm.get(names.get("end"));
        if (val != null) {
            String[] values = Utils.stringSplit(val, "\\,", true);

            double x = 0;
            double y = 0;
            if (values.length > 0) {
                x = Utils.doubleParseWithDefault(values[0], 0.0);
            }
            if (values.length > 1) {
                y = Utils.doubleParseWithDefault(values[1], 0.0);
            }

            // Change the values in the L array
            PDFCosArray lArray = cosAnnotation.getAsCosArray(PDFCosNames.L, null);
            lArray.set(2, new PDFCosNumber(x));
            lArray.set(3, new PDFCosNumber(y));
        }

        // Line width, after the points: it rebuilds Rect from L
        val = (String) hm.get(names.get("width"));
        if (val != null) {
            // An unparsable width becomes 0, which removes the stroke from the appearance.
            setLineWidth(Utils.doubleParseWithDefault(val, 0.0));
        }

        // Head
        val = (String) hm.get(names.get("head"));
        if (val != null) {
            // XFDF gives the style name without the leading slash that fromString is fed here.
            // Applying it regenerates the appearance with the L values imported above.
            setStartLineStyle(PDFLineEndStyle.fromString("/" + val));
        }

        // Tail
        val = (String) hm.get(names.get("tail"));
        if (val != null) {
            setEndLineStyle(PDFLineEndStyle.fromString("/" + val));
        }
    }

    // endregion
}
