package com.evnotor.pdf4java.graphics.svg;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.internal.xml.XmlDocument;
import com.evnotor.pdf4java.core.internal.xml.XmlElement;
import com.evnotor.pdf4java.core.internal.xml.XmlName;
import com.evnotor.pdf4java.core.io.FileMode;
import com.evnotor.pdf4java.core.io.FileStream;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.PDFCanvas;
import com.evnotor.pdf4java.graphics.PDFDisplayRectangle;
import com.evnotor.pdf4java.graphics.PDFExtendedGraphicState;
import com.evnotor.pdf4java.graphics.PDFFillMode;
import com.evnotor.pdf4java.graphics.PDFFormXObject;
import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.graphics.PDFPath;
import com.evnotor.pdf4java.graphics.PDFPen;
import com.evnotor.pdf4java.graphics.PDFPoint;
import com.evnotor.pdf4java.graphics.colors.PDFColor;
import com.evnotor.pdf4java.graphics.colors.PDFPatternColor;
import com.evnotor.pdf4java.graphics.colors.PDFPatternColorSpace;
import com.evnotor.pdf4java.graphics.images.PDFImage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// An SVG drawing as a form XObject. The SVG is read from its stream and drawn into the form
/// the first time the drawing is used (PDFCanvas.drawFormXObject renders it when needed).
///
/// Drawn: svg, g, a, use, image, rect, circle, ellipse, line, polyline, polygon and path, with
/// transforms, clip paths, fills, strokes, opacities and gradients; text is not drawn.
public class PDFSvgDrawing extends PDFFormXObject
{
    /// The attributes of a use element that are not lent to the element it references.
    private static final List<String> USE_OWN = Arrays.asList("x", "y", "width", "height", "id", "href", "xlink:href", "transform");
    /// The elements drawn; definitions, styles, text and others are not.
    private static final List<String> DRAWN = Arrays.asList("svg", "g", "a", "use", "image", "rect", "circle", "ellipse",
        "line", "polyline", "polygon", "path");
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

    private Stream svgStream;
    private boolean rendered;
    /// True when the stream was opened here (from a file) and is closed after reading.
    private boolean ownsStream;
    /// The folder, ending with its separator, that image file names are relative to, or null.
    private String resourceLocation;

    /// Creates a drawing from an SVG document.
    public PDFSvgDrawing(Stream svgStream)
    {
        super(0, 0);
        this.svgStream = svgStream;
    }

    /// Creates a drawing from an SVG file; image files it names are looked up beside it.
    public PDFSvgDrawing(String fileName)
    {
        this(new FileStream(fileName, FileMode.OPEN_READ));
        ownsStream = true;
        resourceLocation = new File(fileName).getAbsoluteFile().getParent() + File.separator;
    }

    /// True once the SVG has been drawn into the form.
    public boolean isRendered()
    {
        return rendered;
    }

    /// Reads the SVG and draws it into the form, setting the form's size.
    public void renderSvgDrawing()
    {
        XmlDocument document = new XmlDocument();
        try
        {
            document.load(svgStream);
        }
        finally
        {
            if (ownsStream)
                svgStream.close();
        }
        XmlElement root = document.getRoot();
        double[] viewBox = numbers(root, "viewBox");
        if (viewBox.length != 4 || viewBox[2] <= 0 || viewBox[3] <= 0)
            viewBox = null;
        double width = size(root, "width", viewBox, 2);
        double height = size(root, "height", viewBox, 3);
        getContentStreamContainer().put(PDFCosNames.BBox, new PDFCosArray(new double[] { 0, 0, width, height }));

        // The form's space is PDF's (y up); its canvas, like the SVG, draws down from the top.
        PDFMatrix ctm = new PDFMatrix(1, 0, 0, -1, 0, height);
        PDFMatrix viewport = new PDFMatrix();
        if (viewBox != null)
        {
            // The viewBox fills the viewport; unless preserveAspectRatio is "none" it keeps its
            // proportions and is centred (xMidYMid meet).
            double sx = width / viewBox[2];
            double sy = height / viewBox[3];
            double tx = 0, ty = 0;
            if (!"none".equals(root.getAttributes().get(new XmlName("preserveAspectRatio"))))
            {
                sx = sy = Math.min(sx, sy);
                tx = (width - viewBox[2] * sx) / 2;
                ty = (height - viewBox[3] * sy) / 2;
            }
            viewport = new PDFMatrix(sx, 0, 0, sy, tx - viewBox[0] * sx, ty - viewBox[1] * sy);
        }
        ctm.multiply(viewport);
        getCanvas().multiplyTransform(viewport.getM11(), 0, 0, viewport.getM22(), viewport.getTX(), viewport.getTY());
        draw(root, ctm);
        rendered = true;
    }

    /// A size of the root: its attribute, or the viewBox's for a percentage or none.
    private static double size(XmlElement root, String name, double[] viewBox, int index)
    {
        boolean[] percent = new boolean[1];
        double value = SvgUtils.getLengthWithPercent(root, new XmlName(name), 0, percent);
        return (percent[0] || value <= 0) && viewBox != null ? viewBox[index] : value;
    }

    /// The numbers of a list attribute, without the empty entries.
    private static double[] numbers(XmlElement element, String name)
    {
        return Arrays.stream(SvgUtils.getNumberList(element, new XmlName(name), new double[0]))
            .filter(v -> !Double.isNaN(v)).toArray();
    }

    private static double length(XmlElement element, String name)
    {
        return SvgUtils.getLength(element, new XmlName(name), 0);
    }

    /// Draws the element; ctm maps its user space to the form's space.
    private void draw(XmlElement element, PDFMatrix ctm)
    {
        String tag = element.getTagName().getName();
        if (!DRAWN.contains(tag) || "none".equals(SvgUtils.getInheritedAttribute(element, new XmlName("display"))))
            return;
        PDFCanvas canvas = getCanvas();
        canvas.saveGraphicsState();
        // A use element applies its own transform here, before its x and y offset.
        PDFMatrix transform = SvgUtils.parseTransform(element, new XmlName("transform"));
        if (transform != null)
        {
            canvas.multiplyTransform(transform.getM11(), transform.getM12(), transform.getM21(), transform.getM22(),
                transform.getTX(), transform.getTY());
            ctm = new PDFMatrix(ctm);
            ctm.multiply(transform);
        }
        XmlElement clip = SvgUtils.findClipPath(element, new XmlName("clip-path"));
        if (clip != null)
        {
            PDFPath clipPath = new PDFPath();
            for (XmlElement shape : clip.getElements())
                addShape(shape, clipPath, new double[4]);
            canvas.setClip(clipPath);
        }
        XmlName href = element.getAttributes().containsKey(new XmlName("href")) ? new XmlName("href") : new XmlName("xlink:href");
        switch (tag)
        {
            case "svg":
            case "g":
            case "a":
                for (XmlElement child : element.getElements())
                    draw(child, ctm);
                break;
            case "use":
                // The use's transform, applied above, is kept from the lookup, which would write it
                // onto the shared definition for every later use.
                Object useTransform = element.getAttributes().remove(new XmlName("transform"));
                XmlElement target = SvgUtils.findReferencedElement(element, href);
                if (useTransform != null)
                    element.getAttributes().put(new XmlName("transform"), useTransform);
                if (target != null)
                {
                    canvas.translateTransform(length(element, "x"), length(element, "y"));
                    ctm = new PDFMatrix(ctm);
                    ctm.multiply(PDFMatrix.translatedMatrix(length(element, "x"), length(element, "y")));
                    // The referenced element inherits from the use: the use's other attributes
                    // that it lacks are lent to it while it is drawn.
                    ArrayList<Object> lent = new ArrayList<>();
                    for (Object name : element.getAttributes().keySet())
                        if (!target.getAttributes().containsKey(name) && !USE_OWN.contains(name.toString()))
                            lent.add(name);
                    for (Object name : lent)
                        target.getAttributes().put(name, element.getAttributes().get(name));
                    draw(target, ctm);
                    for (Object name : lent)
                        target.getAttributes().remove(name);
                }
                break;
            case "image":
                PDFImage image = SvgUtils.loadImage(element, href, resourceLocation);
                if (image != null)
                    canvas.drawImage(image, length(element, "x"), length(element, "y"), length(element, "width"), length(element, "height"));
                break;
            default:
                PDFPath path = new PDFPath();
                double[] box = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
                addShape(element, path, box);
                paint(element, path, box, ctm);
        }
        canvas.restoreGraphicsState();
    }

    /// Paints the shape's path with the element's stroke, fill and opacities.
    private void paint(XmlElement element, PDFPath path, double[] box, PDFMatrix ctm)
    {
        PDFPen[] pen = new PDFPen[1];
        PDFBrush[] brush = new PDFBrush[1];
        SvgUtils.applyStrokeAndFill(element, new XmlName("stroke"), new XmlName("fill"),
            new PDFDisplayRectangle(box[0], box[1], box[2] - box[0], box[3] - box[1]), pen, brush);
        if (element.getTagName().getName().equals("line"))
            brush[0] = null;
        // Gradients are given in the element's user space, not the form's.
        placePattern(pen[0] != null ? pen[0].getColor() : null, ctm);
        placePattern(brush[0] != null ? brush[0].getColor() : null, ctm);
        double opacity = SvgUtils.parseRatio(element, new XmlName("opacity"));
        double fillAlpha = opacity * SvgUtils.parseRatio(element, new XmlName("fill-opacity"));
        double strokeAlpha = opacity * SvgUtils.parseRatio(element, new XmlName("stroke-opacity"));
        if (fillAlpha < 1 || strokeAlpha < 1)
        {
            PDFExtendedGraphicState state = new PDFExtendedGraphicState();
            state.setFillAlpha(fillAlpha);
            state.setStrokeAlpha(strokeAlpha);
            getCanvas().setExtendedGraphicState(state);
        }
        boolean evenOdd = "evenodd".equals(SvgUtils.getInheritedAttribute(element, new XmlName("fill-rule")));
        getCanvas().drawPath(pen[0], brush[0], path, evenOdd ? PDFFillMode.EVEN_ODD : PDFFillMode.NON_ZERO_WINDING);
    }

    private static void placePattern(PDFColor color, PDFMatrix ctm)
    {
        if (color instanceof PDFPatternColor)
            ((PDFPatternColorSpace)color.getColorSpace()).getPattern().getCosPattern().put(PDFCosNames.Matrix,
                new PDFCosArray(new double[] { ctm.getM11(), ctm.getM12(), ctm.getM21(), ctm.getM22(), ctm.getTX(), ctm.getTY() }));
    }

    /// Adds the outline of a basic shape or path element to the path and widens box (left, top,
    /// right, bottom) to hold it; other elements add nothing.
    private static void addShape(XmlElement element, PDFPath path, double[] box)
    {
        switch (element.getTagName().getName())
        {
            case "rect":
                double x = length(element, "x"), y = length(element, "y");
                double w = length(element, "width"), h = length(element, "height");
                // A missing corner radius takes the other one.
                double rx = SvgUtils.getLength(element, new XmlName("rx"), -1);
                double ry = SvgUtils.getLength(element, new XmlName("ry"), rx);
                rx = rx < 0 ? ry : rx;
                if (rx > 0)
                    path.addRoundRectangle(x, y, w, h, Math.min(rx, w / 2), Math.min(ry, h / 2));
                else
                    path.addRectangle(x, y, w, h);
                include(box, x, y);
                include(box, x + w, y + h);
                break;
            case "circle":
            case "ellipse":
                double r = length(element, "r");
                rx = SvgUtils.getLength(element, new XmlName("rx"), r);
                ry = SvgUtils.getLength(element, new XmlName("ry"), r);
                double cx = length(element, "cx"), cy = length(element, "cy");
                path.addEllipse(cx - rx, cy - ry, 2 * rx, 2 * ry);
                include(box, cx - rx, cy - ry);
                include(box, cx + rx, cy + ry);
                break;
            case "line":
                path.moveTo(length(element, "x1"), length(element, "y1"));
                path.lineTo(length(element, "x2"), length(element, "y2"));
                include(box, length(element, "x1"), length(element, "y1"));
                include(box, length(element, "x2"), length(element, "y2"));
                break;
            case "polyline":
            case "polygon":
                double[] points = numbers(element, "points");
                for (int i = 0; i + 1 < points.length; i += 2)
                {
                    if (i == 0)
                        path.moveTo(points[i], points[i + 1]);
                    else
                        path.lineTo(points[i], points[i + 1]);
                    include(box, points[i], points[i + 1]);
                }
                if (points.length >= 2 && element.getTagName().getName().equals("polygon"))
                    path.closeSubpath();
                break;
            case "path":
                Object data = element.getAttributes().get(new XmlName("d"));
                if (data != null)
                    addPathData((String)data, path, box);
                break;
        }
    }

    private static void include(double[] box, double x, double y)
    {
        box[0] = Math.min(box[0], x);
        box[1] = Math.min(box[1], y);
        box[2] = Math.max(box[2], x);
        box[3] = Math.max(box[3], y);
    }

    /// Adds the path data ("M 10 10 L 20 20 ..."); drawing stops at the first error, as SVG asks.
    private static void addPathData(String d, PDFPath path, double[] box)
    {
        PathReader in = new PathReader(d);
        char command = ' ';
        // current point, subpath start, last cubic and quadratic control points
        double x = 0, y = 0, startX = 0, startY = 0, cx = 0, cy = 0, qx = 0, qy = 0;
        try
        {
            while (in.more())
            {
                char c = d.charAt(in.position);
                if (Character.isLetter(c))
                {
                    command = c;
                    in.position++;
                }
                else if (command == ' ')
                    return;
                boolean relative = Character.isLowerCase(command);
                double ox = relative ? x : 0, oy = relative ? y : 0;
                double x0 = x, y0 = y;
                char upper = Character.toUpperCase(command);
                switch (upper)
                {
                    case 'M':
                        x = ox + in.number();
                        y = oy + in.number();
                        path.moveTo(x, y);
                        startX = x;
                        startY = y;
                        // further pairs are lines
                        command = relative ? 'l' : 'L';
                        break;
                    case 'L':
                    case 'H':
                    case 'V':
                        x = upper == 'V' ? x : ox + in.number();
                        y = upper == 'H' ? y : oy + in.number();
                        path.lineTo(x, y);
                        break;
                    case 'C':
                    case 'S':
                    case 'Q':
                    case 'T':
                        // S and T reflect the previous control point; Q and T become cubics.
                        double x1 = upper == 'S' ? 2 * x - cx : upper == 'T' ? 2 * x - qx : ox + in.number();
                        double y1 = upper == 'S' ? 2 * y - cy : upper == 'T' ? 2 * y - qy : oy + in.number();
                        double x2 = upper == 'C' || upper == 'S' ? ox + in.number() : x1;
                        double y2 = upper == 'C' || upper == 'S' ? oy + in.number() : y1;
                        x = ox + in.number();
                        y = oy + in.number();
                        if (upper == 'Q' || upper == 'T')
                        {
                            qx = x1;
                            qy = y1;
                            path.curveTo(x0 + 2 * (x1 - x0) / 3, y0 + 2 * (y1 - y0) / 3, x + 2 * (x1 - x) / 3, y + 2 * (y1 - y) / 3, x, y);
                        }
                        else
                            path.curveTo(x1, y1, x2, y2, x, y);
                        include(box, x1, y1);
                        include(box, x2, y2);
                        cx = x2;
                        cy = y2;
                        break;
                    case 'A':
                        double rx = in.number(), ry = in.number(), rotation = in.number();
                        boolean large = in.flag(), sweep = in.flag();
                        x = ox + in.number();
                        y = oy + in.number();
                        addArc(path, box, x0, y0, x, y, rx, ry, rotation, large, sweep);
                        break;
                    case 'Z':
                        path.closeSubpath();
                        x = startX;
                        y = startY;
                        command = ' ';
                        break;
                    default:
                        return;
                }
                include(box, x, y);
                if (upper != 'C' && upper != 'S')
                {
                    cx = x;
                    cy = y;
                }
                if (upper != 'Q' && upper != 'T')
                {
                    qx = x;
                    qy = y;
                }
            }
        }
        catch (NumberFormatException e)
        {
            // the path is drawn up to the error
        }
    }

    /// Adds an elliptical arc from (x0, y0) to (x, y) as Bézier curves of at most 90 degrees.
    private static void addArc(PDFPath path, double[] box, double x0, double y0, double x, double y,
        double rx, double ry, double rotation, boolean large, boolean sweep)
    {
        if (x0 == x && y0 == y)
            return;
        if (rx == 0 || ry == 0)
        {
            path.lineTo(x, y);
            return;
        }
        double[] arc = SvgUtils.arcToCenter(new PDFPoint(x0, y0), new PDFPoint(x, y), rx, ry, rotation, large, sweep);
        int segments = Math.max(1, (int)Math.ceil(Math.abs(arc[5]) / 90 - 1e-9));
        double step = arc[5] / segments * Math.PI / 180;
        double k = 4.0 / 3 * Math.tan(step / 4);
        double cos = Math.cos(rotation * Math.PI / 180), sin = Math.sin(rotation * Math.PI / 180);
        double t = arc[4] * Math.PI / 180;
        for (int i = 0; i < segments; i++, t += step)
        {
            // point and tangent of the ellipse at t and t + step
            double[] a = new double[4], b = new double[4];
            arcPoint(arc, cos, sin, t, a);
            arcPoint(arc, cos, sin, t + step, b);
            double ex = i == segments - 1 ? x : b[0], ey = i == segments - 1 ? y : b[1];
            path.curveTo(a[0] + k * a[2], a[1] + k * a[3], ex - k * b[2], ey - k * b[3], ex, ey);
            include(box, ex, ey);
            include(box, a[0] + k * a[2], a[1] + k * a[3]);
            include(box, ex - k * b[2], ey - k * b[3]);
        }
    }

    private static void arcPoint(double[] arc, double cos, double sin, double t, double[] result)
    {
        double ex = arc[0] * Math.cos(t), ey = arc[1] * Math.sin(t);
        double dx = -arc[0] * Math.sin(t), dy = arc[1] * Math.cos(t);
        result[0] = arc[2] + ex * cos - ey * sin;
        result[1] = arc[3] + ex * sin + ey * cos;
        result[2] = dx * cos - dy * sin;
        result[3] = dx * sin + dy * cos;
    }

    /// Reads the numbers and flags of path data; a missing number throws NumberFormatException.
    private static class PathReader
    {
        private final String data;
        private final Matcher matcher;
        private int position;

        PathReader(String data)
        {
            this.data = data;
            this.matcher = NUMBER.matcher(data);
        }

        /// Skips white space and commas; true when something follows.
        boolean more()
        {
            while (position < data.length() && (Character.isWhitespace(data.charAt(position)) || data.charAt(position) == ','))
                position++;
            return position < data.length();
        }

        double number()
        {
            more();
            if (!matcher.region(position, data.length()).lookingAt())
                throw new NumberFormatException("path data");
            position = matcher.end();
            return Double.parseDouble(matcher.group());
        }

        /// An arc flag: one digit, which may touch the next number ("a5 5 0 0110 10").
        boolean flag()
        {
            if (!more() || (data.charAt(position) != '0' && data.charAt(position) != '1'))
                throw new NumberFormatException("path data");
            return data.charAt(position++) == '1';
        }
    }
}
