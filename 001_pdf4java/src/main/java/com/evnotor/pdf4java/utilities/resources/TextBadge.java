/*
 * Builds a form XObject that shows one line of text inside a rounded outline over a gradient fill,
 * all colored from a single base color. It also reports the size such a badge takes. Both methods
 * size the badge from the same measured text width plus a fixed margin, so measureBadge returns
 * the size that createBadge will use.
 */
package com.evnotor.pdf4java.utilities.resources;

import com.evnotor.pdf4java.graphics.PDFContentStream;
import com.evnotor.pdf4java.graphics.PDFExtendedGraphicState;
import com.evnotor.pdf4java.graphics.PDFFormXObject;
import com.evnotor.pdf4java.graphics.PDFPath;
import com.evnotor.pdf4java.graphics.PDFPen;
import com.evnotor.pdf4java.graphics.PDFPoint;
import com.evnotor.pdf4java.graphics.PDFSize;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFont;
import com.evnotor.pdf4java.graphics.fonts.builtin.measure.DefaultTextMeasurer;
import com.evnotor.pdf4java.graphics.fonts.builtin.measure.TextMeasurer;
import com.evnotor.pdf4java.graphics.shadings.PDFAxialShading;

/**
 * Creates a badge-like form XObject with rounded border and gradient fill.
 */
public class TextBadge {
    private static final double FONT_SIZE = 24;
    private static final double MARGIN = 10;

    /**
     * Draws the outline first, then the clipped gradient, then the text, and compresses the canvas
     * last. An opacity below 1 is applied to everything drawn after it, while 1 or more adds no
     * transparency state. For example, text measuring 100 points gives a badge 120 points wide.
     */
    public static PDFFormXObject createBadge(String badgeText, PDFRgbColor baseColor, double opacity) {
        TextMeasurer measurer = new DefaultTextMeasurer();
        
        double textWidth = measurer.measureWidth(badgeText, FONT_SIZE);
        double badgeWidth = textWidth + (MARGIN * 2);
        double badgeHeight = FONT_SIZE + (MARGIN * 2); // ~44 points

        PDFFormXObject badge = new PDFFormXObject(badgeWidth, badgeHeight);

        if (opacity < 1.0) {
            PDFExtendedGraphicState ext = new PDFExtendedGraphicState();
            ext.setStrokeAlpha(opacity);
            ext.setFillAlpha(opacity);
            badge.getCanvas().setExtendedGraphicState(ext);
        }

        // Rounded Rectangle Border
        PDFPen pen = new PDFPen(baseColor, 2.0);
        PDFPath path = new PDFPath();
        // Inset by half pen width so the stroked outline stays fully inside the badge
        path.addRoundRectangle(pen.getWidth() / 2.0, pen.getWidth() / 2.0, badge.getWidth() - pen.getWidth(), badge.getHeight() - pen.getWidth(), 20.0, 20.0);
        badge.getCanvas().drawPath(pen, path);

        // Gradient Fill
        badge.getCanvas().saveGraphicsState();
        badge.getCanvas().setClip(path);
        PDFAxialShading gradient = new PDFAxialShading();
        gradient.setStartPoint(new PDFPoint(0, 0));
        gradient.setEndPoint(new PDFPoint(badge.getWidth(), badge.getHeight()));
        // The gradient runs from the corner at (0, 0) to (width, height), which is set before the
        // axis flip below. Its end colors are the base color lightened by 0.9 and 0.7.
        gradient.setStartColor(baseColor.makeLighterColor(0.9));
        gradient.setEndColor(baseColor.makeLighterColor(0.7));
        badge.getCanvas().drawShading(gradient);
        badge.getCanvas().restoreGraphicsState();

        // Text
        // Flip the y axis so the text coordinates start at the top-left corner of the badge.
        badge.getCanvas().translateTransform(0, badge.getHeight());
        badge.getCanvas().scaleTransform(1, -1);

        PDFContentStream textSegment = new PDFContentStream(badge.getCanvas());
        double[] fillColorComponents = baseColor.getColorComponents();
        // The measurer's font, Helvetica, registered in the badge's resources
        String fontName = badge.getFontResourceName(new PDFStandardFont()).substring(1);
        String textContent = measurer.buildTextContent(badgeText, FONT_SIZE, fontName);
        
        textSegment.setRgbFillColor(fillColorComponents[0], fillColorComponents[1], fillColorComponents[2]);
        // The horizontal offset centers the text: (width - textWidth) / 2 equals MARGIN, which is
        // 10 points. The vertical offset is half the height left over after the font's height in
        // units is scaled by the given factor and FONT_SIZE.
        textSegment.concatenateMatrix(1, 0, 0, 1, (badge.getWidth() - textWidth) / 2, (badge.getHeight() - (measurer.getHeightInFontUnits() * 0.000488 * FONT_SIZE)) / 2);
        // getBytes with no argument encodes the text using the platform's default charset.
        textSegment.writeBytes(textContent.getBytes());

        // Must be the last call, after all drawing on the canvas is done.
        badge.getCanvas().compressAndClose();
        return badge;
    }

    /**
     * Measures with a fresh measurer and the same constants as createBadge, without building any
     * content, so callers can lay out a badge before creating it.
     */
    public static PDFSize measureBadge(String badgeText) {
        TextMeasurer measurer = new DefaultTextMeasurer();
        double textWidth = measurer.measureWidth(badgeText, FONT_SIZE);
        return new PDFSize(textWidth + (MARGIN * 2), FONT_SIZE + (MARGIN * 2)); // ~44 points
    }
}
