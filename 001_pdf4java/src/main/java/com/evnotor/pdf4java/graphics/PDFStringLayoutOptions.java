package com.evnotor.pdf4java.graphics;

import com.evnotor.pdf4java.graphics.text.PDFTextDirection;

/// Where and how a string is laid out: its position, an optional box to wrap into, alignment,
/// rotation and direction.
public class PDFStringLayoutOptions
{
    private double x = 0;
    private double y = 0;
    private double width = 0;
    private double height = 0;
    private double[] xs = null;
    private double rotation = 0;
    private PDFStringHorizontalAlign horizontalAlign = PDFStringHorizontalAlign.LEFT;
    private PDFStringVerticalAlign verticalAlign = PDFStringVerticalAlign.TOP;
    private PDFTextDirection textDirection = PDFTextDirection.LEFT_TO_RIGHT;
    private double lineSpacingAdjustment = 0;
    private boolean forceLongWordsWrap = false;

    /// Creates options for a single left-to-right line at (0, 0).
    public PDFStringLayoutOptions()
    {
    }

    /// The x coordinate of the text position (left of the line or box).
    public double getX()
    {
        return x;
    }

    public void setX(double value)
    {
        x = value;
    }

    /// The y coordinate of the text position (top of the line or box).
    public double getY()
    {
        return y;
    }

    public void setY(double value)
    {
        y = value;
    }

    /// The width of the layout box; 0 or less draws a single line.
    public double getWidth()
    {
        return width;
    }

    public void setWidth(double value)
    {
        width = value;
    }

    /// The height of the layout box.
    public double getHeight()
    {
        return height;
    }

    public void setHeight(double value)
    {
        height = value;
    }

    /// Explicit x positions of the glyphs, or null.
    public double[] getXs()
    {
        return xs;
    }

    public void setXs(double[] value)
    {
        xs = value;
    }

    /// The rotation in degrees around the text position.
    public double getRotation()
    {
        return rotation;
    }

    public void setRotation(double value)
    {
        rotation = value;
    }

    public PDFStringHorizontalAlign getHorizontalAlign()
    {
        return horizontalAlign;
    }

    public void setHorizontalAlign(PDFStringHorizontalAlign value)
    {
        horizontalAlign = value;
    }

    public PDFStringVerticalAlign getVerticalAlign()
    {
        return verticalAlign;
    }

    public void setVerticalAlign(PDFStringVerticalAlign value)
    {
        verticalAlign = value;
    }

    public PDFTextDirection getTextDirection()
    {
        return textDirection;
    }

    public void setTextDirection(PDFTextDirection value)
    {
        textDirection = value;
    }

    /// Extra space added between lines.
    public double getLineSpacingAdjustment()
    {
        return lineSpacingAdjustment;
    }

    public void setLineSpacingAdjustment(double value)
    {
        lineSpacingAdjustment = value;
    }

    /// Whether words wider than the box are broken.
    public boolean getForceLongWordsWrap()
    {
        return forceLongWordsWrap;
    }

    public void setForceLongWordsWrap(boolean value)
    {
        forceLongWordsWrap = value;
    }
}
