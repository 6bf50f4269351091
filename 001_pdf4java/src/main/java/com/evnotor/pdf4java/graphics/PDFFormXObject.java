package com.evnotor.pdf4java.graphics;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.graphics.images.PDFImage;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElement;

/// A form XObject: a content stream with its own resources, drawn with PDFCanvas.drawFormXObject.
/// The form stream is this container's content stream container.
public class PDFFormXObject extends PDFContentStreamContainer
{
    private PDFCanvas canvas;
    private PDFCosArray displayTransform;
    private PDFStructureElement structureElement;

    /// Creates an empty form with the bounding box [0 0 width height].
    public PDFFormXObject(double width, double height)
    {
        super(createFormStream(width, height));
    }

    /// Wraps an existing form XObject stream.
    public PDFFormXObject(PDFCosStream formStream)
    {
        super(formStream);
    }

    /// Creates a form that draws the image upright, applying its orientation.
    public PDFFormXObject(PDFImage image)
    {
        super(createImageForm(image));
    }

    private static PDFCosStream createFormStream(double width, double height)
    {
        PDFCosStream stream = new PDFCosStream();
        stream.put(PDFCosNames.Type, PDFCosNames.XObject);
        stream.put(PDFCosNames.Subtype, PDFCosNames.Form);
        stream.put(PDFCosNames.BBox, new PDFCosArray(new double[] { 0, 0, width, height }));
        stream.setInternalStream(new PDFBlockStream());
        return stream;
    }

    /// Matrices [a b c d] of the image's unit square in a form of logical size W x H, for the
    /// orientations 1 to 8; each entry is a multiple of W (even index) or H (odd index), and
    /// the translation follows from the signs.
    private static final int[][] ORIENTATION_MATRICES = {
        { 1, 0, 0, 1 }, { -1, 0, 0, 1 }, { -1, 0, 0, -1 }, { 1, 0, 0, -1 },
        { 0, -1, -1, 0 }, { 0, -1, 1, 0 }, { 0, 1, 1, 0 }, { 0, 1, -1, 0 } };

    private static PDFCosStream createImageForm(PDFImage image)
    {
        int w = image.getLogicalWidth();
        int h = image.getLogicalHeight();
        PDFCosStream stream = createFormStream(w, h);
        PDFCosDictionary xobjects = new PDFCosDictionary();
        xobjects.put(PDFCosNames.getMatchingName("/Im0"), image.getCosImage());
        PDFCosDictionary resources = new PDFCosDictionary();
        resources.put(PDFCosNames.XObject, xobjects);
        stream.put(PDFCosNames.Resources, resources);
        int[] m = ORIENTATION_MATRICES[image.getOrientation().getValue() - 1];
        // a negative factor moves the image back into the box by W or H
        int a = m[0] * w, b = m[1] * h, c = m[2] * w, d = m[3] * h;
        int e = Math.max(0, -a) + Math.max(0, -c);
        int f = Math.max(0, -b) + Math.max(0, -d);
        byte[] content = ("q " + a + " " + b + " " + c + " " + d + " " + e + " " + f + " cm /Im0 Do Q\n")
            .getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        stream.getInternalStream().write(content, 0, content.length);
        return stream;
    }

    /// Gets the canvas that draws into the form's content stream. Like a page canvas it draws in
    /// display space: from the top-left corner of the form as shown, y down (the content starts
    /// with that transform, `1 0 0 -1 0 h cm` for a new form). Content the form already holds
    /// stays under the canvas, kept apart by q and Q. clearGraphics drops all of it.
    public PDFCanvas getCanvas()
    {
        if (canvas == null)
        {
            PDFCosStream stream = (PDFCosStream)contentStreamContainer;
            byte[] content = stream.getDecodedStream().toArray();
            stream.remove(PDFCosNames.Filter);
            stream.remove(PDFCosNames.DecodeParms);
            stream.setInternalStream(new PDFBlockStream());
            canvas = new PDFCanvas(this);
            canvas.setCanvasCosStream(stream);
            if (content.length > 0)
            {
                PdfStreamWriter.writeAscii(stream.getInternalStream(), "q\n");
                stream.getInternalStream().write(content, 0, content.length);
                PdfStreamWriter.writeAscii(stream.getInternalStream(), "\nQ\n");
            }
            // display space -> the shown box (the bounding box through /Matrix) -> form space
            PDFMatrix matrix = getMatrix() != null ? getMatrix() : new PDFMatrix();
            double[] b = getBoundingBox();
            double[] box = matrix.transformRectangle(b[0], b[1], b[2], b[3]);
            matrix.invert();
            PDFMatrix d = new PDFMatrix(1, 0, 0, -1, box[0], box[3]);
            d.multiply(matrix, true);
            double[] m = { d.getM11(), d.getM12(), d.getM21(), d.getM22(), d.getTX(), d.getTY() };
            displayTransform = new PDFCosArray(m);
            PdfStreamWriter.writeReals(stream.getInternalStream(), m[0], m[1], m[2], m[3], m[4], m[5]);
            PdfStreamWriter.writeAscii(stream.getInternalStream(), "cm\n");
        }
        return canvas;
    }

    /// The transform from the canvas's display space to form space, as a /Matrix array (patterns
    /// painted on the form use it, so their space is the display space too).
    public PDFCosArray getDisplayTransform()
    {
        getCanvas();
        return displayTransform;
    }

    private double[] getBoundingBox()
    {
        PDFCosArray bbox = contentStreamContainer.getAsCosArray(PDFCosNames.BBox, null);
        return bbox != null && bbox.length() == 4 ? bbox.toDoubleArray() : new double[4];
    }

    /// Gets the width of the bounding box.
    public double getWidth()
    {
        double[] bbox = getBoundingBox();
        return Math.abs(bbox[2] - bbox[0]);
    }

    /// Gets the height of the bounding box.
    public double getHeight()
    {
        double[] bbox = getBoundingBox();
        return Math.abs(bbox[3] - bbox[1]);
    }

    /// Gets the form matrix (/Matrix), or null when the form has none.
    public PDFMatrix getMatrix()
    {
        PDFCosArray matrix = contentStreamContainer.getAsCosArray(PDFCosNames.Matrix, null);
        return matrix != null && matrix.length() == 6 ? new PDFMatrix(matrix.toDoubleArray()) : null;
    }

    /// Gets the group of the form (/Group), or null.
    public PDFGroupXObject getTransparencyGroup()
    {
        PDFCosDictionary group = contentStreamContainer.getAsCosDictionary(PDFCosNames.Group, null);
        return group != null ? new PDFTransparencyGroup(group) : null;
    }

    /// Sets the group of the form; null removes it.
    public void setTransparencyGroup(PDFGroupXObject value)
    {
        contentStreamContainer.put(PDFCosNames.Group, value != null ? value.getCosGroup() : null);
    }

    /// Gets the structure element the form is tagged with, or null.
    public PDFStructureElement getStructureElement()
    {
        return structureElement;
    }

    public void setStructureElement(PDFStructureElement value)
    {
        structureElement = value;
    }
}
