/*
 * Writes PDF content-stream operators as ASCII text into a caller's Stream, and computes the
 * geometry those operators need. The pure geometry helpers are point rotation about a pivot with y
 * measured downward, four-pass polygon clipping against an axis-aligned box, Bezier arc
 * approximation and orientation matrices. The single-operator writers each emit operands, then an
 * operator and a newline. The shape builders rotate every point with rotatePoint and then chain
 * moveTo, lineTo and curveTo. No state is kept between calls, so callers must order the calls as
 * PDF requires: q before Q, BT before ET, each marked-content begin before its EMC, and a path
 * before its paint or clip operator.
 */
package com.evnotor.pdf4java.internal.contentstream;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.internal.CosOutputWriter;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.security.PDFNoCryptSecurityHandler;
import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.graphics.PDFPoint;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFGrayColorSpace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class ContentStreamOperators
{
	private static final int ZERO = 0;
	private static final int ONE = 1;

	/**
	 * Rotates the point (endX, endY) around (x, y) by the given angle in
	 * degrees and stores the result in res at offSet.
	 */
	public static void rotatePoint(double x, double y, double endX, double endY,
			double angle, double[] res, final int offSet)
	{
		// The coordinates arrive by value, so res may be the same array the point was read from;
		// the shape builders below rotate their arrays in place this way.
		res[offSet] = endX;
		res[offSet + 1] = endY;
		double radius = Math.sqrt((endX - x) * (endX - x) + (endY - y) * (endY - y));
		// The angle of the point about the pivot uses y - endY, so y is treated as growing
		// downward, and the sine is subtracted below for the same reason. Example: pivot (0,0),
		// point (10,0) and angle 90 give radius 10, arg 0, and the result (about 0, -10).
		double arg = Math.atan2(y - endY, endX - x) * 180.0 / Math.PI;
		// Angles stay in degrees until they are used and are converted to radians only inside cos
		// and sin.
		angle = arg + angle;
		res[offSet] = x + radius * Math.cos(angle * Math.PI / 180.0);
		res[offSet + 1] = y - radius * Math.sin(angle * Math.PI / 180.0);

	}

	public static boolean allPointsInside(PDFStandardRectangle rect, PDFPoint[] polygon) {
		// Returns true only when every vertex passes isPointInRectangle, and an empty polygon
		// gives true. After the first failure the && short-circuit skips further calls, though the
		// loop still runs to the end.
		boolean allInside = true;
		for (int i = 0; i < polygon.length; ++i)
		{
			allInside = allInside && rect.isPointInRectangle(polygon[i]);
		}
		return allInside;
	}

	/**
	 * Tests if the given polygon is visible inside the given rectangle.
	 *
	 * @param rect
	 *            the rectangle
	 * @param polygon
	 *            the polygon
	 * @return a boolean value
	 */
	public static boolean isPolygonVisible(PDFStandardRectangle rect, PDFPoint[] polygon)
	{
		// Visibility is decided only by whether the rectangle's own clipPolygon returns any
		// vertex.
		PDFPoint[] clip = rect.clipPolygon(polygon);

		return clip.length > 0;
	}

	public static PDFPoint[] clipPolygon(PDFPoint[] rect, PDFPoint[] polygon)
	{
		// Clips in four passes, each working on the previous pass's output: keep y <= rect[1].y,
		// then x <= rect[1].x, then y >= rect[0].y, then x >= rect[0].x. rect[0] is therefore the
		// minimum corner and rect[1] the maximum. The input array is copied into a new list, so it
		// is not changed. Example: with rect (0,0) to (10,10) and the triangle (5,5), (15,5),
		// (5,15), the first pass gives (5,5), (15,5), (10,10), (5,10); the second gives (5,5),
		// (10,5), (10,10), (5,10); the last two leave it unchanged.
		ArrayList list = new ArrayList<PDFPoint>(Arrays.asList(polygon));
		ArrayList low = clipBelowY(rect[ONE].getY(), list);
		ArrayList left = clipLeftOfX(rect[ONE].getX(), low);
		ArrayList high = clipAboveY(rect[ZERO].getY(), left);
		ArrayList right = clipRightOfX(rect[ZERO].getX(), high);
		// When every vertex is clipped away, the result is a zero-length array, not null.
		PDFPoint[] polyClip = (PDFPoint[]) right.toArray(new PDFPoint[0]);

		return polyClip;
	}

	/**
	 * Clips a polygon under the given y value.
	 *
	 * @param y
	 *            the y value
	 * @param poly
	 *            the polygon
	 * @return the clipped polygon
	 */
	private static ArrayList<PDFPoint> clipBelowY(double y, ArrayList<PDFPoint> poly)
	{
		// Walks each edge from a vertex to the next, wrapping from the last vertex back to the
		// first. A vertex on or below y is kept, and an edge that strictly crosses y adds its
		// crossing point after the current vertex. Because the crossing test is strict, a vertex
		// lying exactly on y is kept once and adds no second point. An empty list returns empty,
		// and a single point pairs with itself.
		ArrayList<PDFPoint> polyClip = new ArrayList<PDFPoint>();
		for (int i = 0; i < poly.size(); ++i)
		{
			PDFPoint pointCurrent = poly.get(i);
			PDFPoint pointNext = i == poly.size() - 1 ? poly.get(0)
					: poly.get(i + 1);
			if (pointCurrent.getY() <= y)
			{
				polyClip.add(pointCurrent);
			}
			if ((pointCurrent.getY() < y && pointNext.getY() > y)
					|| (pointCurrent.getY() > y && pointNext.getY() < y))
			{
				// A vertical edge has no finite slope for lineCoefficients, so its crossing is
				// taken directly at the shared x.
				if (pointCurrent.getX() == pointNext.getX())
				{
					polyClip.add(new PDFPoint(pointCurrent.getX(), y));
				}
				else
				{
					// Here the ends differ in x and lie strictly on both sides of y, so the slope
					// is finite and nonzero. Example: edge (15,5) to (5,15) at y 10 gives (10,10).
					polyClip.add(intersectAtY(y, pointCurrent, pointNext));
				}
			}
		}

		return polyClip;
	}

	/**
	 * Clips a polygon left of the given x value.
	 *
	 * @param x
	 *            the x value
	 * @param poly
	 *            the polygon to be clipped
	 * @return the clipped polygon
	 */
	private static ArrayList<PDFPoint> clipLeftOfX(double x, ArrayList<PDFPoint> poly)
	{
		// Same walk as clipBelowY with the axes swapped: a vertex with x at or left of the line is
		// kept, and a strict crossing of the vertical line adds the crossing point.
		ArrayList<PDFPoint> polyClip = new ArrayList<PDFPoint>();
		for (int i = 0; i < poly.size(); ++i)
		{
			PDFPoint pointCurrent = poly.get(i);
			PDFPoint pointNext = i == poly.size() - 1 ? poly.get(0)
					: poly.get(i + 1);
			if (pointCurrent.getX() <= x)
			{
				polyClip.add(pointCurrent);
			}
			if ((pointCurrent.getX() < x && pointNext.getX() > x)
					|| (pointCurrent.getX() > x && pointNext.getX() < x))
			{
				// A horizontal edge crosses at its own y, so that value is used directly. Example:
				// edge (5,5) to (15,5) at x 10 gives (10,5).
				if (pointCurrent.getY() == pointNext.getY())
				{
					polyClip.add(new PDFPoint(x, pointCurrent.getY()));
				}
				else
				{
					// The ends lie strictly on both sides of x, so their x values differ and
					// lineCoefficients has a nonzero divisor.
					polyClip.add(intersectAtX(x, pointCurrent, pointNext));
				}
			}
		}

		return polyClip;
	}

	/**
	 * Clips a polygon above the given y value.
	 *
	 * @param y
	 *            the y value
	 * @param poly
	 *            the polygon
	 * @return the clipped polygon
	 */
	private static ArrayList<PDFPoint> clipAboveY(double y, ArrayList<PDFPoint> poly)
	{
		// Mirror of clipBelowY: keeps vertices at or above y. The crossing test lists the same two
		// cases, only in the other order.
		ArrayList<PDFPoint> polyClip = new ArrayList<PDFPoint>();
		for (int i = 0; i < poly.size(); ++i)
		{
			PDFPoint pointCurrent = poly.get(i);
			PDFPoint pointNext = i == poly.size() - 1 ? poly.get(0)
					: poly.get(i + 1);
			if (pointCurrent.getY() >= y)
			{
				polyClip.add(pointCurrent);
			}
			if ((pointCurrent.getY() > y && pointNext.getY() < y)
					|| (pointCurrent.getY() < y && pointNext.getY() > y))
			{
				// A vertical edge crosses at its own x, so the slope is not needed.
				if (pointCurrent.getX() == pointNext.getX())
				{
					polyClip.add(new PDFPoint(pointCurrent.getX(), y));
				}
				else
				{
					polyClip.add(intersectAtY(y, pointCurrent, pointNext));
				}
			}
		}

		return polyClip;
	}

	/**
	 * Clips a polygon right of the given x value.
	 *
	 * @param x
	 *            the x value
	 * @param poly
	 *            the polygon to be clipped
	 * @return the clipped polygon
	 */
	private static ArrayList<PDFPoint> clipRightOfX(double x, ArrayList<PDFPoint> poly)
	{
		// Mirror of clipLeftOfX: keeps vertices at or right of x and adds the crossing of each
		// edge that strictly spans the line.
		ArrayList<PDFPoint> polyClip = new ArrayList<PDFPoint>();
		for (int i = 0; i < poly.size(); ++i)
		{
			PDFPoint pointCurrent = poly.get(i);
			PDFPoint pointNext = i == poly.size() - 1 ? poly.get(0)
					: poly.get(i + 1);
			if (pointCurrent.getX() >= x)
			{
				polyClip.add(pointCurrent);
			}
			if ((pointCurrent.getX() < x && pointNext.getX() > x)
					|| (pointCurrent.getX() > x && pointNext.getX() < x))
			{
				// A horizontal edge crosses at its own y, which avoids the slope computation.
				if (pointCurrent.getY() == pointNext.getY())
				{
					polyClip.add(new PDFPoint(x, pointCurrent.getY()));
				}
				else
				{
					polyClip.add(intersectAtX(x, pointCurrent, pointNext));
				}
			}
		}

		return polyClip;
	}

	/**
	 * Calculates the x intersection of the line between p1 and p2 with a
	 * vertical line with the ascisa x.
	 *
	 * @param x
	 *            ascisa of the vertical line
	 * @param p1
	 *            a point of the line
	 * @param p2
	 *            a point of the line
	 * @return PDFPoint of the intersection
	 */
	private static PDFPoint intersectAtX(double x, PDFPoint p1, PDFPoint p2)
	{
		// One-element arrays serve as out parameters, receiving the slope and the intercept from
		// lineCoefficients.
		double a[] = new double[1];
		double b[] = new double[1];
		lineCoefficients(p1, p2, a, b);

		PDFPoint p = new PDFPoint();
		p.setX(x);
		// Evaluates y = a*x + b at the given x. Example: edge (5,5) to (15,15) gives a 1 and b 0,
		// so x 10 yields (10,10).
		p.setY(a[0] * x + b[0]);

		return p;
	}

	/**
	 * Calulates the y intersection of the line between p1 and p2 with an
	 * horizontal line with ordinate y.
	 *
	 * @param y
	 *            the ordinate of the horizontal line
	 * @param p1
	 *            a point of the line
	 * @param p2
	 *            a point of the line
	 * @return PDFPoint of the intersection
	 */
	private static PDFPoint intersectAtY(double y, PDFPoint p1, PDFPoint p2)
	{
		double[] a1 = new double[1];
		double[] b1 = new double[1];
		lineCoefficients(p1, p2, a1, b1);

		PDFPoint p = new PDFPoint();
		// Solves y = a*x + b for x, so a must not be zero. The clip passes call this only for
		// edges whose ends lie strictly on both sides of y and differ in x. Example: edge (15,5)
		// to (5,15) gives a -1 and b 20, so y 10 yields x 10.
		p.setX((y - b1[ZERO]) / a1[ZERO]);
		p.setY(y);

		return p;
	}

	/**
	 * Calculates the line coefficients y = ax + b of the line between the
	 * PDFPoints p1 and p2.
	 *
	 * @param p1
	 *            a point of the line
	 * @param p2
	 *            a point of the line
	 * @param a
	 *            the line slope to be calculated
	 * @param b
	 *            the y intercept to be calculated
	 */
	private static void lineCoefficients(PDFPoint p1, PDFPoint p2, double[] a, double[] b)
	{
		// Both lines divide by p2.x - p1.x, so vertical edges must be kept out, as the clip passes
		// do. b is the two-point line solved at x 0: (y1*x2 - y2*x1) / (x2 - x1). For (15,5) and
		// (5,15) that is (25 - 225) / (-10) = 20.
		a[0] = (p2.getY() - p1.getY()) / (p2.getX() - p1.getX());
		b[0] = (p1.getY() * p2.getX() - p2.getY() * p1.getX()) / (p2.getX() - p1.getX());
	}

	public static double matrixRotationAngle(double[] matrix)
	{
		// The six values are wrapped in a PDFMatrix, and the angle comes from its
		// getRotationAngle.
		return new PDFMatrix(matrix).getRotationAngle();
	}

	/**
	 * Generates a transformation matrix for the given bounding box with the
	 * given orientation. The bounding box smallest x and y values are set to
	 * zero.
	 *
	 * @param rect
	 *            the rectangle
	 * @param orientation
	 *            one of the possible orientation: 0, 90, 180 or 270 degree
	 * @return the matrix, or null for any other orientation
	 */
	public static double[] rotationMatrix(double[] rect, int orientation)
	{
		double[] retval = null;

		// rect is read as x0, y0, x1, y1, with x0, y0 the small corner. The result uses the PDF
		// order a b c d e f, mapping (x, y) to (a*x + c*y + e, b*x + d*y + f). Example at 90 with
		// rect 10, 20, 110, 220: (x, y) becomes (220 - y, x - 10), so (10,20) goes to (200,0) and
		// (110,220) to (0,100), and the box lands on 0..200 by 0..100.
		switch (orientation)
		{
		case 0:
			retval = new double[] { 1, 0, 0, 1, -rect[0], -rect[1] };
			break;
		case 90:
			retval = new double[] { 0, 1, -1, 0, rect[3], -rect[0] };
			break;
		case 180:
			retval = new double[] { -1, 0, 0, -1, rect[2], rect[3] };
			break;
		case 270:
			retval = new double[] { 0, -1, 1, 0, -rect[1], rect[2] };
			break;
		}

		return retval;
	}

	/**
	 * Approximates an elliptic arc with Bezier segments of at most 90 degrees
	 * each; every segment takes 8 values (start, two control points, end).
	 */
	public static double[] bezierArcPoints(double x, double y, double w, double h,
			double angle1, double extent)
	{
		int nSegments;
		double angle2;
		// A sweep of up to 90 degrees in either direction is one segment; a larger sweep is cut
		// into equal parts. Example: extent 200 gives ceil(200 / 90) = 3 segments of about 66.67
		// degrees each and a 24-value array.
		if (Math.abs(extent) <= 90.0)
		{
			angle2 = extent;
			nSegments = 1;
		}
		else
		{
			nSegments = (int) Math.ceil(Math.abs(extent) / 90.0);
			angle2 = extent / nSegments;
		}
		double[] pointsArray = new double[8 * nSegments];

		double xRadius = w / 2.0;
		double yRadius = h / 2.0;

		double a1 = angle2 * Math.PI / 360.0;
		// k is the control-arm length for a unit circle, 4/3 * (1 - cos(t/2)) / sin(t/2) for a
		// segment sweep t; dividing by 360 instead of 180 already halves the angle. For a
		// 90-degree segment a1 is pi/4 and k is about 0.5523. Math.abs keeps k positive, and the
		// branch below handles the sign of the sweep.
		double k = Math.abs((4.0 / 3.0) * (1.0 - Math.cos(a1)) / Math.sin(a1));
		for (int i = 0; i < nSegments; ++i)
		{
			// The centre is offset by half the size, so (x, y) is the bounding-box corner, not the
			// centre; the value is the same for every segment.
			double xCenter = x + w / 2.0;
			double yCenter = y + h / 2.0;
			double startRad = (angle1 + i * angle2) * Math.PI / 180.0;
			double endRad = (angle1 + (i + 1) * angle2) * Math.PI / 180.0;
			double cos1 = Math.cos(startRad);
			double cos2 = Math.cos(endRad);
			double sin1 = Math.sin(startRad);
			double sin2 = Math.sin(endRad);
			// For a positive sweep the first control point leaves the start toward increasing
			// angle and the second approaches the end from the other side; for a negative sweep
			// both arms flip. Sines are subtracted, so angle 90 lands at yCenter - yRadius. Each
			// segment starts at the previous segment's end.
			if (angle2 > 0.0)
			{
				pointsArray[8 * i] = xCenter + xRadius * cos1;
				pointsArray[8 * i + ONE] = yCenter - yRadius * sin1;
				pointsArray[8 * i + 2] = xCenter + xRadius * (cos1 - k * sin1);
				pointsArray[8 * i + 3] = yCenter - yRadius * (sin1 + k * cos1);
				pointsArray[8 * i + 4] = xCenter + xRadius * (cos2 + k * sin2);
				pointsArray[8 * i + 5] = yCenter - yRadius * (sin2 - k * cos2);
				pointsArray[8 * i + 6] = xCenter + xRadius * cos2;
				pointsArray[8 * i + 7] = yCenter - yRadius * sin2;
			}
			else
			{
				pointsArray[8 * i] = xCenter + xRadius * cos1;
				pointsArray[8 * i + ONE] = yCenter - yRadius * sin1;
				pointsArray[8 * i + 2] = xCenter + xRadius * (cos1 + k * sin1);
				pointsArray[8 * i + 3] = yCenter - yRadius * (sin1 - k * cos1);
				pointsArray[8 * i + 4] = xCenter + xRadius * (cos2 - k * sin2);
				pointsArray[8 * i + 5] = yCenter - yRadius * (sin2 + k * cos2);
				pointsArray[8 * i + 6] = xCenter + xRadius * cos2;
				pointsArray[8 * i + 7] = yCenter - yRadius * sin2;
			}
		}
		return pointsArray;
	}

	public static void writePageRotation(Stream pdfStream, double width, double height, double viewRectWidth, double viewRectHeight, int rotation)
	{
		// Only 0, 90, 180, 270 and -90 emit anything; any other value writes nothing. Each case
		// writes a translation, built from a literal prefix plus two numbers, followed by one or
		// two more cm operators. Under PDF rules, a later cm acts first on the coordinates drawn
		// afterward.
		if (rotation == 0)
		{
			
			PdfStreamWriter.writeAscii(pdfStream, "1 0 0 1 ");
			PdfStreamWriter.writeReals(pdfStream, width, viewRectHeight);
			PdfStreamWriter.writeAscii(pdfStream, "cm\n");
			
			// Mirrors y after the translation by (width, viewRectHeight), so later content is
			// drawn with y growing downward from that origin.
			PdfStreamWriter.writeAscii(pdfStream, "1 0 0 -1 0 0 cm\n");
			
		}
		if (rotation == 90)
		{
			PdfStreamWriter.writeAscii(pdfStream, "1 0 0 1 ");
			PdfStreamWriter.writeReals(pdfStream, width, height);
			PdfStreamWriter.writeAscii(pdfStream, "cm\n");

			
			// 0 1 -1 0 turns the axes by 90 degrees, and the y mirror on the next line then
			// applies before that turn to later coordinates.
			PdfStreamWriter.writeAscii(pdfStream, "0 1 -1 0 0 0 cm\n");
			PdfStreamWriter.writeAscii(pdfStream, "1 0 0 -1 0 0 cm\n");
		}
		if (rotation == 180)
		{
			PdfStreamWriter.writeAscii(pdfStream, "1 0 0 1 ");
			PdfStreamWriter.writeReals(pdfStream, viewRectWidth, height);
			PdfStreamWriter.writeAscii(pdfStream, "cm\n");

			
			// Mirrors x only, after the translation by (viewRectWidth, height); this case writes
			// no y mirror.
			PdfStreamWriter.writeAscii(pdfStream, "-1 0 0 1 0 0 cm\n");
		}
		// -90 is handled the same as 270.
		if ((rotation == 270) || (rotation == -90))
		{
			PdfStreamWriter.writeAscii(pdfStream, "1 0 0 1 ");
			PdfStreamWriter.writeReals(pdfStream, viewRectWidth, viewRectHeight);
			PdfStreamWriter.writeAscii(pdfStream, "cm\n");

			
			PdfStreamWriter.writeAscii(pdfStream, "0 -1 1 0 0 0 cm\n");
			PdfStreamWriter.writeAscii(pdfStream, "1 0 0 -1 0 0 cm\n");
		}
		
	}

	public static void setLineWidth(Stream pdfStream, double width)
	{
		// Operators with numeric operands put no space before the operator letter, while name
		// operands, as in setExtGState, get an explicit space; the separation after numbers is
		// left to PdfStreamWriter.
		PdfStreamWriter.writeReal(pdfStream, width);
		PdfStreamWriter.writeAscii(pdfStream, "w\n");		
	}

	public static void setMiterLimit(Stream pdfStream, double miterLimit)
	{
		PdfStreamWriter.writeReal(pdfStream, miterLimit);
		PdfStreamWriter.writeAscii(pdfStream, "M\n");		
	}

	public static void setLineCap(Stream pdfStream, int lineCap)
	{
		// The int code is written as a real number and is passed through without a range check.
		PdfStreamWriter.writeReal(pdfStream, (double) lineCap);
		PdfStreamWriter.writeAscii(pdfStream, "J\n");
	}

	public static void setLineJoin(Stream pdfStream, int lineJoin)
	{
		PdfStreamWriter.writeReal(pdfStream, (double) lineJoin);
		PdfStreamWriter.writeAscii(pdfStream, "j\n");	
	}

	public static void setDashPattern(Stream pdfStream, double[] lengths, double phase)
	{
		// null means a solid line, written as an empty array with phase 0. A non-null empty array
		// also gives [] but keeps the given phase.
		if (lengths == null)
		{
			PdfStreamWriter.writeAscii(pdfStream, "[] 0 d\n");
		}
		else
		{
			PdfStreamWriter.writeAscii(pdfStream, "[");
			PdfStreamWriter.writeReals(pdfStream, lengths);
			PdfStreamWriter.writeAscii(pdfStream, "] ");
			PdfStreamWriter.writeReal(pdfStream, phase);
			PdfStreamWriter.writeAscii(pdfStream, "d\n");		
		}
	}

	public static void concatenateMatrix(Stream pdfStream, double a, double b, double c, double d, double e, double f)
	{
		// cm multiplies the given matrix into the current transformation, and the change lasts
		// until the enclosing Q restores the state.
		PdfStreamWriter.writeReals(pdfStream, a, b, c, d, e, f);
		PdfStreamWriter.writeAscii(pdfStream, "cm\n");
		
	}

	public static void setExtGState(Stream pdfStream, String name)
	{		
		// The name is written as given, so it must already carry its leading slash and name an
		// ExtGState resource.
		PdfStreamWriter.writeAscii(pdfStream, name);
		PdfStreamWriter.writeAscii(pdfStream, " gs\n");

		
	}

	public static void saveState(Stream pdfStream)
	{
		// Every q written here needs a later restoreState in the same stream. drawXObject writes
		// its own q and Q pair.
		PdfStreamWriter.writeAscii(pdfStream, "q\n");
		
	}

	public static void restoreState(Stream pdfStream)
	{
		PdfStreamWriter.writeAscii(pdfStream, "Q\n");
		
	}

	public static void clipNonZero(Stream pdfStream)
	{
		// W followed by n makes the path just built the clip with the nonzero rule and ends it
		// without painting, so a path must come directly before this call.
		PdfStreamWriter.writeAscii(pdfStream, "W\nn\n");
		
	}

	public static void clipEvenOdd(Stream pdfStream)
	{
		// Same as clipNonZero but with the even-odd rule.
		PdfStreamWriter.writeAscii(pdfStream, "W*\nn\n");
		
	}

	public static void setStrokeColorSpace(Stream pdfStream, String oname)
	{
		// The name is written unchanged, for example "/DeviceGray" as drawXObject passes it.
		PdfStreamWriter.writeAscii(pdfStream, oname);
		PdfStreamWriter.writeAscii(pdfStream, " CS\n");
		
	}

	public static void setFillColorSpace(Stream pdfStream, String colorSpaceName)
	{
		PdfStreamWriter.writeAscii(pdfStream, colorSpaceName);
		PdfStreamWriter.writeAscii(pdfStream, " cs\n");
		
	}

	public static void setStrokeColor(Stream pdfStream, PDFColorSpace colorSpace, double[] components, int offset, int length)
	{
		// Writes length components starting at offset, then the operator the colour space reports
		// for stroking. The component count must match what that space expects.
		PdfStreamWriter.writeReals(pdfStream, components, offset, length);
		PdfStreamWriter.writeAscii(pdfStream, colorSpace.getStrokeOperator() + "\n");
		
	}

	public static void setStrokeColorN(Stream pdfStream, PDFColorSpace colorSpace, String oname, double[] components, int offset, int length)
	{
		// Both the components and the pattern name are optional. When both are given, the numbers
		// come before the name, the operand order SCN takes for uncoloured patterns.
		if (components != null)
		{
			PdfStreamWriter.writeReals(pdfStream, components, offset, length);
		}
		if (oname != null)
		{
			PdfStreamWriter.writeAscii(pdfStream, oname + " ");
		}
		PdfStreamWriter.writeAscii(pdfStream, "SCN\n");
		
	}

	public static void setFillColor(Stream pdfStream, PDFColorSpace colorSpace , double[] components, int offset, int length)
	{
		// The fill counterpart of setStrokeColor, using the colour space's fill operator.
		PdfStreamWriter.writeReals(pdfStream, components, offset, length);
		PdfStreamWriter.writeAscii(pdfStream, colorSpace.getFillOperator() + "\n");
		
	}

	public static void setFillColorN(Stream pdfStream, PDFColorSpace colorSpace, String oname, double[] components, int offset, int length)
	{
		// The fill counterpart of setStrokeColorN, ending with scn.
		if (components != null)
		{
			PdfStreamWriter.writeReals(pdfStream, components, offset, length);
		}
		if (oname != null)
		{
			PdfStreamWriter.writeAscii(pdfStream, oname + " ");
		}
		PdfStreamWriter.writeAscii(pdfStream, "scn\n");
		
	}

	public static void strokePath(Stream pdfStream)
	{
		// The painting operators below each end the current path: S strokes, f fills with the
		// nonzero rule, f* with even-odd, B and B* fill and then stroke, and n paints nothing.
		PdfStreamWriter.writeAscii(pdfStream, "S\n");
		
	}

	public static void fillPath(Stream pdfStream)
	{
		PdfStreamWriter.writeAscii(pdfStream, "f\n");
		
	}

	public static void fillPathEvenOdd(Stream pdfStream)
	{
		PdfStreamWriter.writeAscii(pdfStream, "f*\n");
		
	}

	public static void fillAndStrokePath(Stream pdfStream)
	{
		PdfStreamWriter.writeAscii(pdfStream, "B\n");
		
	}

	public static void fillAndStrokePathEvenOdd(Stream pdfStream)
	{
		PdfStreamWriter.writeAscii(pdfStream, "B*\n");
		
	}

	public static void endPath(Stream pdfStream)
	{
		PdfStreamWriter.writeAscii(pdfStream, "n\n");
	}

	public static void paintShading(Stream pdfStream, String oname)
	{
		// The name must carry its slash and name a shading resource; sh paints within the current
		// clip and needs no path.
		PdfStreamWriter.writeAscii(pdfStream, oname);
		PdfStreamWriter.writeAscii(pdfStream, " sh\n");	
	}

	public static void closePath(Stream pdfStream)
	{
		// h closes the current subpath with a straight line back to its start.
		PdfStreamWriter.writeAscii(pdfStream, "h\n");
		
	}

	public static void moveTo(Stream pdfStream, double x, double y)
	{
		// m starts a new subpath and sets the current point that the line and curve operators
		// continue from.
		PdfStreamWriter.writeReals(pdfStream, x, y);
		PdfStreamWriter.writeAscii(pdfStream, "m\n");
		
	}

	public static void lineTo(Stream pdfStream, double x, double y)
	{
		PdfStreamWriter.writeReals(pdfStream, x, y);
		PdfStreamWriter.writeAscii(pdfStream, "l\n");
		
	}

	public static void curveTo(Stream pdfStream, double x1, double y1, double x2, double y2, double x3, double y3)
	{
		// c takes two control points and an end point, and the current point is the curve's start.
		PdfStreamWriter.writeReals(pdfStream, x1, y1, x2, y2, x3, y3);
		PdfStreamWriter.writeAscii(pdfStream, "c\n");
		
	}

	public static void curveToFirstImplicit(Stream pdfStream, double x1, double y1, double x2, double y2)
	{
		// v uses the current point as the first control point, so only the second control point
		// and the end are written.
		PdfStreamWriter.writeReals(pdfStream, x1, y1, x2, y2);
		PdfStreamWriter.writeAscii(pdfStream, "v\n");
		
	}

	public static void curveToEndImplicit(Stream pdfStream, double x, double y, double x2, double y2)
	{
		// y makes the end point double as the second control point, so only one control point and
		// the end are written. rotatedChamferedRectangle uses it for each corner.
		PdfStreamWriter.writeReals(pdfStream, x, y, x2, y2);
		PdfStreamWriter.writeAscii(pdfStream, "y\n");
		
	}

	public static void moveAndLineTo(Stream pdfStream, double x1, double y1, double x2, double y2)
	{
		moveTo(pdfStream, x1, y1);
		lineTo(pdfStream, x2, y2);
		
	}

	public static void rotatedRectangle(Stream pdfstream, double x, double y, double width, double height, double angle)
	{
		
	
		// The starting values of these arrays are overwritten by rotatePoint. (x, y) is the pivot,
		// so it is written unrotated. Example: x = y = 0, width 100, height 50 and angle 90 give
		// corners of about (0,-100), (50,-100) and (50,0), so the outline runs (0,0), (0,-100),
		// (50,-100), (50,0) and closes.
		double[] firstCorner = new double[] { x + width, y };
		double[] secondCorner = new double[] { x + width, y + height };
		double[] thirdCorner = new double[] { x, y + height };		
		rotatePoint(x, y, x + width, y, angle, firstCorner, 0);
		rotatePoint(x, y, x + width, y + height, angle, secondCorner, 0);
		rotatePoint(x, y, x, y + height, angle, thirdCorner, 0);
		moveTo(pdfstream, x, y);
		lineTo(pdfstream, firstCorner[0], firstCorner[ONE]);
		lineTo(pdfstream, secondCorner[0], secondCorner[ONE]);
		lineTo(pdfstream, thirdCorner[0], thirdCorner[ONE]);
		// closePath draws the fourth side back to (x, y).
		closePath(pdfstream);
		
	}

	public static void rotatedChamferedRectangle(Stream pdfstream, double x, double y, double width, double height, double cornerWidth, double cornerHeight, double angle)
	{
		
		// (x, y) is the corner the box grows from by width and height, and it is also the rotation
		// pivot. cornerWidth/2 and cornerHeight/2 are the cut lengths along x and y. Example,
		// unrotated: with x = y = 0, width 100, height 50, cornerWidth 20 and cornerHeight 10, the
		// path starts at (10,0), lines to (90,0), curves with control (100,0) to (100,5), and so
		// on round to (10,0).
		double xInit = x;
		double yInit = y;
		double[] firstCorner = new double[] { x + width, y };
		double[] secondCorner = new double[] { x + width, y + height };
		double[] thirdCorner = new double[] { x, y + height };
		double[] firstMedium = new double[] { xInit + (cornerWidth / 2), yInit };
		double[] firstChamferCorner = new double[] { firstCorner[0] - (cornerWidth / 2), firstCorner[ONE] };
		double[] secondMedium = new double[] { firstCorner[0], firstCorner[ONE] + (cornerHeight / 2) };
		double[] thirdMedium = new double[] { secondCorner[0], secondCorner[ONE] - (cornerHeight / 2) };
		double[] secondChamferCorner = new double[] { secondCorner[0] - (cornerWidth / 2), secondCorner[ONE] };
		double[] fourthMedium = new double[] { thirdCorner[0] + (cornerWidth / 2), thirdCorner[ONE] };
		double[] fifthMedium = new double[] { thirdCorner[0], thirdCorner[ONE] - (cornerHeight / 2) };
		double[] sixthMedium = new double[] { xInit, yInit + (cornerHeight / 2) };
		// Every point turns about (x, y), as in rotatedRectangle. (xInit, yInit) equals that
		// pivot, so it stays fixed and is used unrotated as the control point of the last curve.
		rotatePoint(x, y, firstCorner[0], firstCorner[ONE], angle, firstCorner, 0);
		rotatePoint(x, y, secondCorner[0], secondCorner[ONE], angle, secondCorner, 0);
		rotatePoint(x, y, thirdCorner[0], thirdCorner[ONE], angle, thirdCorner, 0);
		rotatePoint(x, y, firstMedium[0], firstMedium[ONE], angle, firstMedium, 0);
		rotatePoint(x, y, firstChamferCorner[0], firstChamferCorner[ONE], angle, firstChamferCorner, 0);
		rotatePoint(x, y, secondMedium[0], secondMedium[ONE], angle, secondMedium, 0);
		rotatePoint(x, y, thirdMedium[0], thirdMedium[ONE], angle, thirdMedium, 0);
		rotatePoint(x, y, secondChamferCorner[0], secondChamferCorner[ONE], angle, secondChamferCorner, 0);
		rotatePoint(x, y, fourthMedium[0], fourthMedium[ONE], angle, fourthMedium, 0);
		rotatePoint(x, y, fifthMedium[0], fifthMedium[ONE], angle, fifthMedium, 0);
		rotatePoint(x, y, sixthMedium[0], sixthMedium[ONE], angle, sixthMedium, 0);

		moveTo(pdfstream, firstMedium[0], firstMedium[ONE]);
		lineTo(pdfstream, firstChamferCorner[0], firstChamferCorner[ONE]);
		// Each y operator uses the true corner as its only control point and a point on the next
		// side as its end, so every corner is replaced by a curve pulled toward it.
		curveToEndImplicit(pdfstream, firstCorner[0], firstCorner[ONE], secondMedium[0], secondMedium[ONE]);
		lineTo(pdfstream, thirdMedium[0], thirdMedium[ONE]);
		curveToEndImplicit(pdfstream, secondCorner[0], secondCorner[ONE], secondChamferCorner[0], secondChamferCorner[ONE]);
		lineTo(pdfstream, fourthMedium[0], fourthMedium[ONE]);
		curveToEndImplicit(pdfstream, thirdCorner[0], thirdCorner[ONE], fifthMedium[0], fifthMedium[ONE]);
		lineTo(pdfstream, sixthMedium[0], sixthMedium[ONE]);
		// The last curve ends at firstMedium, where the path began, but no h is written.
		curveToEndImplicit(pdfstream, xInit, yInit, firstMedium[0], firstMedium[ONE]);
	}

	public static void roundedRectangle(Stream pdfstream, double x, double y, double width, double height, double cornerWidth, double cornerHeight, double angle)
	{
		
		// 0.55 approximates the cubic Bezier quarter-circle constant. cornerWidth/2 and
		// cornerHeight/2 are the horizontal and vertical corner radii, (x, y) is the origin and
		// pivot, and width and height are the box size.
		double kappa = 0.55;
		double cornerPoint = cornerWidth / 2;
		double sideCornerPoint = cornerHeight / 2;
		// Example with x = y = 0, width 100, height 50, cornerWidth 20 and cornerHeight 10:
		// cornerPoint is 10 and sideCornerPoint 5. The bottom edge runs from (10,0) to (90,0), and
		// the first corner curve uses controls (95.5,0) and (100,2.25) and ends at (100,5).
		double[] firstCorner = new double[] { x + cornerPoint, y };
		double[] firstSideCorner = new double[] { x + width - cornerPoint, y };
		double[] firstCornerControl = new double[] { firstSideCorner[0] + kappa * cornerPoint, y };
		double[] rightMedium = new double[] { x + width, y + sideCornerPoint - kappa * sideCornerPoint };
		double[] secondSideCorner = new double[] { x + width, y + sideCornerPoint };
		double[] thirdSideCorner = new double[] { x + width, y + height - sideCornerPoint };
		double[] secondCornerControl = new double[] { x + width, thirdSideCorner[ONE] + kappa * sideCornerPoint };
		double[] secondCorner = new double[] { x + width - cornerPoint + kappa * cornerPoint, y + height };
		double[] thirdCorner = new double[] { x + width - cornerPoint, y + height };
		double[] fourthCorner = new double[] { x + cornerPoint, y + height };
		double[] thirdCornerControl = new double[] { fourthCorner[0] - kappa * cornerPoint, y + height };
		double[] leftMedium = new double[] { x, y + height - sideCornerPoint + kappa * sideCornerPoint };
		double[] fourthSideCorner = new double[] { x, y + height - sideCornerPoint };
		double[] fifthSideCorner = new double[] { x, y + sideCornerPoint };
		double[] fourthCornerControl = new double[] { x, fifthSideCorner[ONE] - kappa * sideCornerPoint };
		double[] sixthCornerControl = new double[] { x + cornerPoint - kappa * cornerPoint, y };
		// finalPoint is a separate copy of firstCorner, so after the same rotation the closing
		// curve ends exactly where the path began.
		double[] finalPoint = new double[] { firstCorner[0], firstCorner[ONE] };

		
		// All points turn about (x, y), so the rounded box rotates around its origin corner, not
		// its centre.
		rotatePoint(x, y, firstCorner[0], firstCorner[ONE], angle, firstCorner, 0);
		rotatePoint(x, y, firstSideCorner[0], firstSideCorner[ONE], angle, firstSideCorner, 0);
		rotatePoint(x, y, firstCornerControl[0], firstCornerControl[ONE], angle, firstCornerControl, 0);
		rotatePoint(x, y, rightMedium[0], rightMedium[ONE], angle, rightMedium, 0);
		rotatePoint(x, y, secondSideCorner[0], secondSideCorner[ONE], angle, secondSideCorner, 0);
		rotatePoint(x, y, thirdSideCorner[0], thirdSideCorner[ONE], angle, thirdSideCorner, 0);
		rotatePoint(x, y, secondCornerControl[0], secondCornerControl[ONE], angle, secondCornerControl, 0);
		rotatePoint(x, y, secondCorner[0], secondCorner[ONE], angle, secondCorner, 0);
		rotatePoint(x, y, thirdCorner[0], thirdCorner[ONE], angle, thirdCorner, 0);
		rotatePoint(x, y, fourthCorner[0], fourthCorner[ONE], angle, fourthCorner, 0);
		rotatePoint(x, y, thirdCornerControl[0], thirdCornerControl[ONE], angle, thirdCornerControl, 0);
		rotatePoint(x, y, leftMedium[0], leftMedium[ONE], angle, leftMedium, 0);
		rotatePoint(x, y, fourthSideCorner[0], fourthSideCorner[ONE], angle, fourthSideCorner, 0);
		rotatePoint(x, y, fifthSideCorner[0], fifthSideCorner[ONE], angle, fifthSideCorner, 0);
		rotatePoint(x, y, fourthCornerControl[0], fourthCornerControl[ONE], angle, fourthCornerControl, 0);
		rotatePoint(x, y, sixthCornerControl[0], sixthCornerControl[ONE], angle, sixthCornerControl, 0);
		rotatePoint(x, y, finalPoint[0], finalPoint[ONE], angle, finalPoint, 0);

		
		moveTo(pdfstream, firstCorner[0], firstCorner[ONE]);
		lineTo(pdfstream, firstSideCorner[0], firstSideCorner[ONE]);
		curveTo(pdfstream, firstCornerControl[0], firstCornerControl[ONE], rightMedium[0], rightMedium[ONE], secondSideCorner[0], secondSideCorner[ONE]);
		lineTo(pdfstream, thirdSideCorner[0], thirdSideCorner[ONE]);
		curveTo(pdfstream, secondCornerControl[0], secondCornerControl[ONE], secondCorner[0], secondCorner[ONE], thirdCorner[0], thirdCorner[ONE]);
		lineTo(pdfstream, fourthCorner[0], fourthCorner[ONE]);
		curveTo(pdfstream, thirdCornerControl[0], thirdCornerControl[ONE], leftMedium[0], leftMedium[ONE], fourthSideCorner[0], fourthSideCorner[ONE]);
		lineTo(pdfstream, fifthSideCorner[0], fifthSideCorner[ONE]);
		// The closing corner curve ends at finalPoint, and no h follows.
		curveTo(pdfstream, fourthCornerControl[0], fourthCornerControl[ONE], sixthCornerControl[0], sixthCornerControl[ONE], finalPoint[0], finalPoint[ONE]);
		
	}

	public static void appendPolygon(Stream pdfstream, double[] points)
	{
		// points holds x, y pairs; the length must be even and at least 2, or the reads run past
		// the end of the array. A single pair gives a move followed by a close.
		moveTo(pdfstream, points[0], points[ONE]);
		for (int i = 2; i < points.length; i += 2)
		{
			lineTo(pdfstream, points[i], points[i + ONE]);
			
		}
		closePath(pdfstream);
		
	}

	public static void appendPolygons(Stream pdfstream, double[][] polygons)
	{
		// Each polygon becomes its own closed subpath in one path, so the fill rule chosen later
		// decides how overlaps and holes are painted.
		for (int i = 0; i < polygons.length; ++i)
		{
			appendPolygon(pdfstream, polygons[i]);
		}
		
	}

	public static void ellipse(Stream pdfstream, double x, double y, double width, double height, double angle)
	{
	
		// (x, y) is the bounding box corner and the pivot, and width and height are its size.
		// The four curves run from the right middle through the middle of the y + height side,
		// the left middle and the middle of the y side back to the start. Several of the Medium
		// arrays hold control points.
		double kappa = 0.55;
		double xRadius = width / 2;
		double yRadius = height / 2;
		// Example with x = y = 0, width 100 and height 50: xRadius is 50 and yRadius 25. The path
		// starts at (100,25), and the first curve uses controls (100,38.75) and (77.5,50) and ends
		// at (50,50).
		double[] firstMedium = new double[] { x + width, y + yRadius };
		double[] firstControlPoint = new double[] { x + width, y + yRadius + kappa * yRadius };
		double[] secondControlPoint = new double[] { x + xRadius + kappa * xRadius, y + height };
		double[] secondMedium = new double[] { x + xRadius, y + height };
		double[] leftControlPoint = new double[] { x + xRadius - kappa * xRadius, y + height };
		double[] thirdMedium = new double[] { x, y + yRadius + kappa * yRadius };
		double[] fourthMedium = new double[] { x, y + yRadius };
		double[] fifthMedium = new double[] { x, y + yRadius - kappa * yRadius };
		double[] rightControlPoint = new double[] { x + xRadius - kappa * xRadius, y };
		double[] sixthMedium = new double[] { x + xRadius, y };
		double[] seventhMedium = new double[] { x + xRadius + kappa * xRadius, y };
		double[] eighthMedium = new double[] { x + width, y + yRadius - kappa * yRadius };
		double[] secondFirstMedium = new double[] { x + width, y + yRadius };
		// Each point turns about (x, y), the bounding-box corner, so a rotated ellipse also moves
		// its centre.
		rotatePoint(x, y, firstMedium[0], firstMedium[ONE], angle, firstMedium, 0);
		rotatePoint(x, y, firstControlPoint[0], firstControlPoint[ONE], angle, firstControlPoint, 0);
		rotatePoint(x, y, secondControlPoint[0], secondControlPoint[ONE], angle, secondControlPoint, 0);
		rotatePoint(x, y, secondMedium[0], secondMedium[ONE], angle, secondMedium, 0);
		rotatePoint(x, y, leftControlPoint[0], leftControlPoint[ONE], angle, leftControlPoint, 0);
		rotatePoint(x, y, thirdMedium[0], thirdMedium[ONE], angle, thirdMedium, 0);
		rotatePoint(x, y, fourthMedium[0], fourthMedium[ONE], angle, fourthMedium, 0);
		rotatePoint(x, y, fifthMedium[0], fifthMedium[ONE], angle, fifthMedium, 0);
		rotatePoint(x, y, rightControlPoint[0], rightControlPoint[ONE], angle, rightControlPoint, 0);
		rotatePoint(x, y, sixthMedium[0], sixthMedium[ONE], angle, sixthMedium, 0);
		rotatePoint(x, y, seventhMedium[0], seventhMedium[ONE], angle, seventhMedium, 0);
		rotatePoint(x, y, eighthMedium[0], eighthMedium[ONE], angle, eighthMedium, 0);
		rotatePoint(x, y, secondFirstMedium[0], secondFirstMedium[ONE], angle, secondFirstMedium, 0);

		
		moveTo(pdfstream, firstMedium[0], firstMedium[ONE]);
		curveTo(pdfstream, firstControlPoint[0], firstControlPoint[ONE], secondControlPoint[0], secondControlPoint[ONE], secondMedium[0], secondMedium[ONE]);
		curveTo(pdfstream, leftControlPoint[0], leftControlPoint[ONE], thirdMedium[0], thirdMedium[ONE], fourthMedium[0], fourthMedium[ONE]);
		curveTo(pdfstream, fifthMedium[0], fifthMedium[ONE], rightControlPoint[0], rightControlPoint[ONE], sixthMedium[0], sixthMedium[ONE]);
		// The last curve ends at secondFirstMedium, a copy of firstMedium, so the outline meets
		// its start, but no h is written.
		curveTo(pdfstream, seventhMedium[0], seventhMedium[ONE], eighthMedium[0], eighthMedium[ONE], secondFirstMedium[0], secondFirstMedium[ONE]);
		
	}

	/**
	 * Appends an arc. Type 0 starts with a move, type 1 starts at the centre
	 * and is closed, type 2 is closed, type 3 continues the current path when
	 * force is set and is then closed.
	 */
	public static void arcPath(Stream pdfstream, double x, double y, double width, double height, double startAngle, double angleExtent, double angle, int type, boolean force)
	{
		
		int nSegments;
		double pieAngle;
		// Splits the sweep as bezierArcPoints does: at most 90 degrees per segment, in equal
		// parts.
		if (Math.abs(angleExtent) <= 90.0)
		{
			pieAngle = angleExtent;
			nSegments = ONE;
		}
		else
		{
			nSegments = (int) Math.ceil(Math.abs(angleExtent) / 90.0);
			pieAngle = angleExtent / nSegments;
		}
		double xRadius = width / 2;
		double yRadius = height / 2;
		// 1.3333333333333333 is 4/3, so this is the same arm length k as in bezierArcPoints, taken
		// from half the segment angle.
		double kappa = Math.abs(1.3333333333333333 * (1 - Math.cos(pieAngle * Math.PI / 360)) / Math.sin(pieAngle * Math.PI / 360));
		boolean valFirst = true;
		for (int i = 0; i < nSegments; i++)
		{
			// The centre is rebuilt on each pass because the rotation below overwrites it in
			// place.
			double[] originPoint = new double[] { x + (width / 2), y + (height / 2) };
			double aar = (startAngle + i * pieAngle) * Math.PI / 180;
			double ara = (startAngle + (i + 1) * pieAngle) * Math.PI / 180;
			double cos1 = Math.cos(aar);
			double cos2 = Math.cos(ara);
			double sin1 = Math.sin(aar);
			double sin2 = Math.sin(ara);
			double[] pointList = null;
			if (pieAngle > 0)
			{
				pointList = new double[] { originPoint[0] + xRadius * cos1, originPoint[ONE] - yRadius * sin1, originPoint[0] + xRadius * (cos1 - kappa * sin1), originPoint[ONE] - yRadius * (sin1 + kappa * cos1),
						originPoint[0] + xRadius * (cos2 + kappa * sin2), originPoint[ONE] - yRadius * (sin2 - kappa * cos2), originPoint[0] + xRadius * cos2, originPoint[ONE] - yRadius * sin2 };
			}
			else
			{
				pointList = new double[] { originPoint[0] + xRadius * cos1, originPoint[ONE] - yRadius * sin1, originPoint[0] + xRadius * (cos1 + kappa * sin1), originPoint[ONE] - yRadius * (sin1 - kappa * cos1),
						originPoint[0] + xRadius * (cos2 - kappa * sin2), originPoint[ONE] - yRadius * (sin2 + kappa * cos2), originPoint[0] + xRadius * cos2, originPoint[ONE] - yRadius * sin2 };
			}
			// Points are rotated around (x, y), the bounding box origin, not around the arc
			// centre, so the centre moves as well.
			rotatePoint(x, y, originPoint[0], originPoint[ONE], angle, originPoint, 0);
			rotatePoint(x, y, pointList[0], pointList[ONE], angle, pointList, 0);
			rotatePoint(x, y, pointList[2], pointList[3], angle, pointList, 2);
			rotatePoint(x, y, pointList[4], pointList[5], angle, pointList, 4);
			rotatePoint(x, y, pointList[6], pointList[7], angle, pointList, 6);
			// Only the first segment writes a starting operator; each later curve begins where the
			// previous one ended.
			if (valFirst)
			{
				switch (type)
				{
				case 0:
				case 2:
				case 3:
					// Type 3 with force joins the current path with a line to the arc's start.
					// Without force it takes the move, like types 0 and 2.
					if (type == 3 && force)
					{
						lineTo(pdfstream, pointList[0], pointList[ONE]);
						break;
					}
					moveTo(pdfstream, pointList[0], pointList[ONE]);
					break;
				// Pie: move to the rotated centre, then a line to the arc's start, so after
				// closing the shape is a wedge.
				case 1:
					moveTo(pdfstream, originPoint[0], originPoint[ONE]);
					lineTo(pdfstream, pointList[0], pointList[ONE]);
					break;
				// Any other type writes no starting operator, so the first curve follows whatever
				// current point already exists.
				default:
					break;
				}
				valFirst = false;
			}
			curveTo(pdfstream, pointList[2], pointList[3], pointList[4], pointList[5], pointList[6], pointList[7]);
		}
		// && binds tighter than ||, so this reads as type 1, type 2, or type 3 with force. Type 0
		// and type 3 without force stay open.
		if (type == 1 || type == 2 || type == 3 && force)
		{
			closePath(pdfstream);
		}
		
	}

	/**
	 * Appends an arc traversed in reverse direction; with force set the path
	 * continues from the current point instead of starting with a move.
	 */
	public static void arcCurves(Stream pdfstream, double x, double y, double width, double height, double startAngle, double arcAngle, double angle, boolean force)
	{
		
		int nSegments;
		double pieAngle;
		if (Math.abs(arcAngle) <= 90.0)
		{
			pieAngle = arcAngle;
			nSegments = ONE;
		}
		else
		{
			nSegments = (int) Math.ceil(Math.abs(arcAngle) / 90.0);
			pieAngle = arcAngle / nSegments;
		}
		double xRadius = width / 2;
		double yRadius = height / 2;
		double kappa = Math.abs(1.3333333333333333 * (1 - Math.cos(pieAngle * Math.PI / 360)) / Math.sin(pieAngle * Math.PI / 360));
		// Values are pushed y first, then x, so that reversing the whole list later yields x, y
		// pairs.
		ArrayList<Double> arrayList = new ArrayList<Double>();
		boolean valFirst = true;
		double[] pointList = null;
		for (int i = 0; i < nSegments; i++)
		{
			double[] originPoint = new double[] { x + (width / 2), y + (height / 2) };
			double aar = (startAngle + i * pieAngle) * Math.PI / 180;
			double ara = (startAngle + (i + 1) * pieAngle) * Math.PI / 180;
			double cos1 = Math.cos(aar);
			double cos2 = Math.cos(ara);
			double sin1 = Math.sin(aar);
			double sin2 = Math.sin(ara);
			if (pieAngle > 0)
			{
				pointList = new double[] { originPoint[0] + xRadius * cos1, originPoint[ONE] - yRadius * sin1, originPoint[0] + xRadius * (cos1 - kappa * sin1), originPoint[ONE] - yRadius * (sin1 + kappa * cos1),
						originPoint[0] + xRadius * (cos2 + kappa * sin2), originPoint[ONE] - yRadius * (sin2 - kappa * cos2), originPoint[0] + xRadius * cos2, originPoint[ONE] - yRadius * sin2 };
			}
			else
			{
				pointList = new double[] { originPoint[0] + xRadius * cos1, originPoint[ONE] - yRadius * sin1, originPoint[0] + xRadius * (cos1 + kappa * sin1), originPoint[ONE] - yRadius * (sin1 - kappa * cos1),
						originPoint[0] + xRadius * (cos2 - kappa * sin2), originPoint[ONE] - yRadius * (sin2 + kappa * cos2), originPoint[0] + xRadius * cos2, originPoint[ONE] - yRadius * sin2 };
			}
			rotatePoint(x, y, pointList[0], pointList[ONE], angle, pointList, 0);
			rotatePoint(x, y, pointList[2], pointList[3], angle, pointList, 2);
			rotatePoint(x, y, pointList[4], pointList[5], angle, pointList, 4);
			rotatePoint(x, y, pointList[6], pointList[7], angle, pointList, 6);
			if (valFirst)
			{
				// The arc's start point is recorded once; every segment after it adds only its two
				// controls and its end.
				arrayList.add(pointList[ONE]);
				arrayList.add(pointList[0]);
				valFirst = false;
			}
			arrayList.add(pointList[3]);
			arrayList.add(pointList[2]);
			arrayList.add(pointList[5]);
			arrayList.add(pointList[4]);
			arrayList.add(pointList[7]);
			arrayList.add(pointList[6]);
		}
		if (force)
		{
			// With force, the last pair pushed, the far end point of the arc, is dropped, so after
			// reversal there is no move target and the curves begin from the current point.
			arrayList.remove(arrayList.size() - 1);
			arrayList.remove(arrayList.size() - 1);
		}
		// Example for one segment with start P0, controls P1 and P2, and end P3: the list y0 x0 y1
		// x1 y2 x2 y3 x3 reverses to x3 y3 x2 y2 x1 y1 x0 y0, giving a move to P3 and a curve with
		// controls P2, P1 that ends at P0.
		Collections.reverse(arrayList);
		int i = 0;
		if (!force)
		{
			moveTo(pdfstream, arrayList.get(i++), arrayList.get(i++));
		}
		// Without force the move takes the first two values. Either way, 6 * nSegments values
		// remain, one curve for every six.
		for (; i < arrayList.size(); i += 6)
		{
			curveTo(pdfstream, arrayList.get(i), arrayList.get(i + ONE), arrayList.get(i + 2), arrayList.get(i + 3), arrayList.get(i + 4), arrayList.get(i + 5));
			
		}
		
	}

	public static void moveAndCurveTo(Stream pdfstream, double x, double y, double x1, double y1, double x2, double y2, double x3, double y3)
	{
		moveTo(pdfstream, x, y);
		curveTo(pdfstream, x1, y1, x2, y2, x3, y3);
	}

	public static void appendCurvePath(Stream pdfstream, double[] points)
	{
		// points is a start pair followed by groups of six values, two control points and an end.
		// A final group shorter than six reads past the array.
		moveTo(pdfstream, points[0], points[ONE]);
		for (int i = 2; i < points.length; i += 6)
		{
			curveTo(pdfstream, points[i], points[i + ONE], points[i + 2], points[i + 3], points[i + 4], points[i + 5]);
		}
		closePath(pdfstream);
		
	}

	public static void drawXObject(Stream pdfstream, String xObjectName, double x, double y, double width, double height, double angle, double scaleX, double scaleY, int flipWidth, int flipHeight, boolean colorSpaceInvert)
	{
		
		// With localAngle = -angle, the cm matrix below is cos a, -sin a, sin a, cos a. It maps
		// the x axis to (cos a, -sin a), the same turn rotatePoint gives for angle a.
		double localAngle = -angle;
		double sinVal = Math.sin(Math.PI * localAngle / 180.0);
		double cosVal = Math.cos(Math.PI * localAngle / 180.0);
		// firstPoint is the translation, (x, y) moved by height along the rotated y axis. The flip
		// cases pick another corner instead.
		double[] firstPoint = new double[] { x - height * sinVal, y + height * cosVal };
		// Example with angle 0, x 10, y 20, width 30 and height 40: with no flips firstPoint is
		// (10,60); with both flips (40,20); with only the width flip (10,20); with only the height
		// flip (40,60).
		if (flipWidth == -1 && flipHeight == -1)
		{
			rotatePoint(x, y, x + width, y, -localAngle, firstPoint, 0);
		}
		else if (flipWidth == -1)
		{
			firstPoint[0] = x;
			firstPoint[ONE] = y;
		}
		else if (flipHeight == -1)
		{
			rotatePoint(x, y, x + width, y + height, -localAngle, firstPoint, 0);
		}

		// q here and Q after Do keep the colour and matrix changes from leaking into later
		// content.
		PdfStreamWriter.writeAscii(pdfstream, "q\n");
		if (colorSpaceInvert)
		{
			// new double[1] holds 0.0, and DeviceGray 0 is black, so fill and stroke are both set
			// to black inside the saved state.
			setFillColorSpace(pdfstream, "/DeviceGray");

			setFillColor(pdfstream, new PDFGrayColorSpace(), new double[1],0, 1);

			setStrokeColorSpace(pdfstream, "/DeviceGray");

			setStrokeColor(pdfstream, new PDFGrayColorSpace(), new double[1], 0, 1);
		}
		PdfStreamWriter.writeReals(pdfstream, cosVal, sinVal, -sinVal, cosVal, firstPoint[0], firstPoint[ONE]);
		PdfStreamWriter.writeAscii(pdfstream, "cm\n");
		// Scales the unit square to scaleX by scaleY. The y scale is -scaleY * flipWidth, so with
		// no flip the object's y axis runs against user y. flipWidth and flipHeight are expected
		// to be 1 or -1.
		PdfStreamWriter.writeReals(pdfstream, scaleX * flipHeight, 0.0, 0.0, -scaleY * flipWidth, 0.0, 0.0);
		PdfStreamWriter.writeAscii(pdfstream, "cm\n");
		// The name is written as given, so it must carry its slash and name an XObject resource.
		PdfStreamWriter.writeAscii(pdfstream, xObjectName + " Do\nQ\n");
		
	}

	public static void showText(Stream pdfstream, byte[] encoded, String fontName, double fontSize, int renderMode, double charSpacing, double horizontalScaling, double x, double y, double angle)
	{
		
		// Emits BT, Tm, Tr, Tc and Tz, then Tf, TJ and ET.
		beginText(pdfstream, renderMode, charSpacing, horizontalScaling, x, y, angle);
		setFont(pdfstream, fontName, fontSize);
		writeTextArray(pdfstream, encoded);
		endText(pdfstream);
	}

	public static void beginText(Stream pdfstream, int renderMode, double charSpacing, double horizontalScaling, double x, double y, double angle)
	{
		
		double localAngle = -angle;
		double sinVal = Math.sin(Math.PI * localAngle / 180.0);
		double cosVal = Math.cos(Math.PI * localAngle / 180.0);
		// Must be closed by endText; showText pairs the two calls.
		PdfStreamWriter.writeAscii(pdfstream, "BT\n");
		
		// With localAngle = -angle the matrix is cos a, -sin a, -sin a, -cos a. For angle 0 that
		// is 1 0 0 -1 x y: the text y axis is mirrored, so glyphs stand upright when user y
		// points down.
		PdfStreamWriter.writeReals(pdfstream, cosVal, sinVal, sinVal, -cosVal, x, y);
		PdfStreamWriter.writeAscii(pdfstream, "Tm\n");
		
		// The render mode is joined into the string directly, so it appears as a plain integer,
		// unlike the real numbers written by PdfStreamWriter.
		PdfStreamWriter.writeAscii(pdfstream, renderMode + " Tr\n");
		// Character spacing and horizontal scaling are written with every begin, so each text
		// block sets them again.
		setCharSpacing(pdfstream, charSpacing);
		setHorizontalScaling(pdfstream, horizontalScaling);
		
	}

	public static void setTextRenderMode(Stream pdfstream, int mode)
	{
		// Written through writeLong; a separator before Tr, as in the other numeric operators, is
		// left to PdfStreamWriter.
		PdfStreamWriter.writeLong(pdfstream, mode);
		PdfStreamWriter.writeAscii(pdfstream, "Tr\n");
		
	}

	public static void writeTextArray(Stream pdfstream, byte[] data)
	{
		// Passes the full array length.
		writeTextArray(pdfstream, data, data.length);
	}

	public static void writeTextArray(Stream pdfstream, byte[] encoded, int length)
	{
		
		pdfstream.writeByte((byte) '[');
		
		// The bytes go out unchanged between the brackets, so they must already be valid TJ array
		// content, such as string operands with optional numeric adjustments. length counts bytes
		// from the start of the array.
		pdfstream.write(encoded, 0, length);
		
		PdfStreamWriter.writeAscii(pdfstream, "] TJ\n");
		
	}

	public static void setWordSpacing(Stream pdfstream, double spacing)
	{
		PdfStreamWriter.writeReal(pdfstream, spacing);
		PdfStreamWriter.writeAscii(pdfstream, "Tw\n");
		
	}

	public static void moveText(Stream pdfstream, double x, double y)
	{
		// Td offsets from the start of the current line, not from the last glyph.
		PdfStreamWriter.writeReals(pdfstream, x, y);
		PdfStreamWriter.writeAscii(pdfstream, "Td\n");
		
	}

	public static void setFont(Stream pdfstream, String fontCoded, double fontSize)
	{
		// The font name is written as given, so it must carry its slash and name a font resource.
		PdfStreamWriter.writeAscii(pdfstream, fontCoded+ " ");
		PdfStreamWriter.writeReal(pdfstream, fontSize);
		PdfStreamWriter.writeAscii(pdfstream, "Tf\n");
	}

	public static void endText(Stream pdfstream)
	{
		PdfStreamWriter.writeAscii(pdfstream, "ET\n");
		
	}

	public static void setCharSpacing(Stream pdfstream, double spacing)
	{
		// Tc adds this amount after each glyph, in unscaled text space units.
		PdfStreamWriter.writeReal(pdfstream, spacing);
		PdfStreamWriter.writeAscii(pdfstream, "Tc\n");
		
	}

	public static void setHorizontalScaling(Stream pdfstream, double scaling)
	{
		// Tz takes a percentage, where 100 means normal width.
		PdfStreamWriter.writeReal(pdfstream, scaling);
		PdfStreamWriter.writeAscii(pdfstream, "Tz\n");
		
	}

	public static void beginMarkedContent(Stream pdfstream, String mcid)
	{

		// startsWith throws NullPointerException on a null tag. The flag passed to encodePDFName
		// says whether the tag already begins with a slash.
		String codedMcid = Utils.encodePDFName(mcid,mcid.startsWith("/"));
		PdfStreamWriter.writeAscii(pdfstream, codedMcid + " BMC\n");
		
	}

	public static void beginMarkedContentWithProperties(Stream pdfstream, String mcid, PDFCosDictionary dict)
	{
		String codedMcid = Utils.encodePDFName(mcid,mcid.startsWith("/"));
		PdfStreamWriter.writeAscii(pdfstream,codedMcid + " ");
		// The property dictionary is written inline between the tag and BDC, giving the tag,
		// dictionary, BDC form of PDF marked content.
		dict.save(new CosOutputWriter(0,pdfstream,new PDFNoCryptSecurityHandler(),false),0L);
		PdfStreamWriter.writeAscii(pdfstream," BDC\n");
	}

	public static void beginOptionalContent(Stream pdfstream, String mcid)
	{
		// mcid is written unencoded after /OC, unlike the tags above, so it must already be a name
		// that refers to an entry in the Properties resources.
		PdfStreamWriter.writeAscii(pdfstream, "/OC " + mcid + " BDC\n");
		
	}

	public static void endMarkedContent(Stream pdfstream)
	{
		// Closes the innermost open BMC or BDC, so begins and ends must nest.
		PdfStreamWriter.writeAscii(pdfstream, "EMC\n");
		
	}

}
