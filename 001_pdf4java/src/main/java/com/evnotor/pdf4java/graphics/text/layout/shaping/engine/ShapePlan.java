package com.evnotor.pdf4java.graphics.text.layout.shaping.engine;

/// The plan to shape a text in a font: the features and the data of the script's shaper.
public class ShapePlan
{
    private final Object shaperData;

    public ShapePlan(Object shaperData)
    {
        this.shaperData = shaperData;
    }

    /// Returns the data of the script's shaper (an IndicPlan for Indic scripts).
    public Object getShaperData()
    {
        return shaperData;
    }
}
