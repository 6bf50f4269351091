package com.evnotor.pdf4java.graphics.formattedcontent.layout;

import java.util.ArrayList;

/// The laid-out lines of formatted content.
public class FormattedLineCollection extends ArrayList<FormattedLine>
{
    private double totalHeight;

    /// Returns the height of all lines with their spacing.
    public double getTotalHeight()
    {
        return totalHeight;
    }

    public void setTotalHeight(double value)
    {
        totalHeight = value;
    }
}
