package com.evnotor.pdf4java.annotations;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.graphics.colors.PDFCmykColor;
import com.evnotor.pdf4java.graphics.colors.PDFColor;
import com.evnotor.pdf4java.graphics.colors.PDFGrayColor;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;

/// The border of an annotation: width, style and dash pattern in a /BS dictionary, plus a color.
///
/// The color is kept under /BC in the /BS dictionary. Once the border is attached to an
/// annotation it is also handed to the annotation, which stores it where its kind needs it
/// (/C, or /MK /BC for widgets), and it is read back from there; a color set before the
/// border was attached is handed over on attach.
public class PDFAnnotationBorder
{
    private final PDFCosDictionary cosBorder;
    private PDFAnnotation annotation;
    private boolean colorPending;

    /// Creates a solid border of width 1.
    public PDFAnnotationBorder()
    {
        cosBorder = new PDFCosDictionary();
        cosBorder.put(PDFCosNames.W, new PDFCosNumber(1.0));
        cosBorder.put(PDFCosNames.S, PDFCosNames.S);
    }

    /// Wraps a loaded /BS dictionary.
    public PDFAnnotationBorder(PDFCosDictionary border)
    {
        cosBorder = border;
    }

    /// Gets the /BS dictionary.
    public PDFCosDictionary getCosAnnotationBorder()
    {
        return cosBorder;
    }

    /// Attaches the border to its annotation and hands it a color set before.
    public void setAnnotation(PDFAnnotation value)
    {
        annotation = value;
        if (annotation != null && colorPending)
        {
            colorPending = false;
            annotation.setAnnotationColor(readColor());
        }
    }

    /// Gets the border width (/W), 1 when absent.
    public double getWidth()
    {
        return cosBorder.getAsNumber(PDFCosNames.W, 1.0);
    }

    public void setWidth(double value)
    {
        cosBorder.put(PDFCosNames.W, new PDFCosNumber(value));
        updateAppearance();
    }

    /// Gets the border style (/S), solid when absent.
    public PDFAnnotationBorderStyle getStyle()
    {
        return PDFAnnotationBorderStyle.fromValue(cosBorder.getAsString(PDFCosNames.S, "/S"));
    }

    public void setStyle(PDFAnnotationBorderStyle value)
    {
        cosBorder.put(PDFCosNames.S, value.getValue());
        updateAppearance();
    }

    /// Gets the dash pattern (/D), or null when absent.
    public double[] getDashPattern()
    {
        PDFCosArray dash = cosBorder.getAsCosArray(PDFCosNames.D, null);
        return dash != null ? dash.toDoubleArray() : null;
    }

    public void setDashPattern(double[] value)
    {
        cosBorder.put(PDFCosNames.D, value != null ? new PDFCosArray(value) : null);
        updateAppearance();
    }

    /// Gets the border color, or null when none is set.
    public PDFColor getColor()
    {
        return annotation != null ? annotation.getBorderColor() : readColor();
    }

    /// Sets the border color; null removes it.
    public void setColor(PDFColor value)
    {
        cosBorder.put(PDFCosNames.BC, value != null ? new PDFCosArray(value.getColorComponents()) : null);
        colorPending = annotation == null;
        if (annotation != null)
        {
            annotation.setAnnotationColor(value);
            updateAppearance();
        }
    }

    private PDFColor readColor()
    {
        PDFCosArray bc = cosBorder.getAsCosArray(PDFCosNames.BC, null);
        if (bc == null)
            return null;

        double[] c = bc.toDoubleArray();
        switch (c.length)
        {
            case 1:
                return new PDFGrayColor(c[0]);
            case 3:
                return new PDFRgbColor((int) (c[0] * 255 + 0.5), (int) (c[1] * 255 + 0.5), (int) (c[2] * 255 + 0.5));
            case 4:
                return new PDFCmykColor(c[0], c[1], c[2], c[3]);
            default:
                return null;
        }
    }

    private void updateAppearance()
    {
        if (annotation != null)
            annotation.createAnnotationAppearance(true);
    }
}
