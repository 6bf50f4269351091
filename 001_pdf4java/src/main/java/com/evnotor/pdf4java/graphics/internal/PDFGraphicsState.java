/*
 * Holds every value that the PDF graphics state operators set, from the matrices and colours to
 * the text parameters, starting from the PDF initial values. Create and updateFromGraphicsState
 * copy one state into another: they build new matrix objects and clone the arrays, so a saved copy
 * does not change with the live state, but colour spaces, the font dictionary and the clipping
 * path stay shared. The two update methods compare a pen or brush with the recorded values, write
 * operators only for what differs, and record the new values; updateColor handles the colour part
 * for both. The setters store what they are given, without copying or checking.
 */
package com.evnotor.pdf4java.graphics.internal;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.content.visualobjects.PDFPathVisualObject;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.graphics.PDFBlendMode;
import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.PDFFormXObject;
import com.evnotor.pdf4java.graphics.PDFLineCap;
import com.evnotor.pdf4java.graphics.PDFLineJoin;
import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.graphics.PDFPen;
import com.evnotor.pdf4java.graphics.colors.PDFColor;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpaceType;
import com.evnotor.pdf4java.graphics.colors.PDFGrayColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFPatternColorSpace;
import com.evnotor.pdf4java.graphics.patterns.PDFPattern;
import com.evnotor.pdf4java.graphics.fonts.PDFTextRenderingMode;
import com.evnotor.pdf4java.internal.contentstream.ContentStreamOperators;

import java.util.Arrays;

/// The PDF graphics state: the values content stream operators set. Content parsers track it
/// while reading; a canvas tracks what it has written, so update(...) writes only what changed.
/// Initial values are those of PDF: identity CTM, DeviceGray black, line width 1, miter limit
/// 10, solid line, opaque, horizontal scaling 1 (Tz / 100).
public class PDFGraphicsState
{
    /**
     * The setters keep the matrix object they are passed, so a caller that later changes that
     * matrix also changes this state; only updateFromGraphicsState builds new ones.
     */
    private PDFMatrix ctm = new PDFMatrix();
    private PDFMatrix tm = new PDFMatrix();
    private PDFMatrix tlm = new PDFMatrix();
    /**
     * The colour space objects go with the ID strings below, and the IDs are what updateColor
     * compares. An ID is the space's own name for a device space and a container resource name
     * otherwise. A null colour space makes updateColor write the colour space operator again.
     */
    private PDFColorSpace strokeColorSpace = new PDFGrayColorSpace();
    private PDFColorSpace fillColorSpace = new PDFGrayColorSpace();
    private String strokeColorSpaceID = "/DeviceGray";
    private String fillColorSpaceID = "/DeviceGray";
    /**
     * An empty string means that the current colour is not a pattern; otherwise it holds the
     * pattern's resource name, which updateColor compares.
     */
    private String strokePatternColorID = "";
    private String fillPatternColorID = "";
    /**
     * The single component 0 matches the initial DeviceGray black. updateColor sets the array to
     * null when the colour space changes, so the Arrays.equals test that follows fails and the
     * colour is written again.
     */
    private double[] strokeColor = new double[1];
    private double[] fillColor = new double[1];
    private double lineWidth = 1;
    private PDFLineCap lineCap = PDFLineCap.FLAT;
    private PDFLineJoin lineJoin = PDFLineJoin.MITER;
    private double miterLimit = 10;
    /**
     * An empty array means a solid line. update compares it with Arrays.equals and treats a pen's
     * null dash pattern as this empty array.
     */
    private double[] dashPattern = new double[0];
    private double dashPhase = 0;
    private double strokeAlpha = 1;
    private double fillAlpha = 1;
    private PDFBlendMode blendMode = PDFBlendMode.NORMAL;
    private boolean strokeOverprint = false;
    private boolean fillOverprint = false;
    private int overprintMode = 0;
    /**
     * Neither update method reads or writes this field; it is only stored and copied.
     */
    private String extGraphicsStateID = "";
    private PDFPathVisualObject clippingPath = null;
    private PDFCosDictionary fontDictionary = null;
    private String fontDictionaryID = "";
    private double fontSize = 0;
    private PDFTextRenderingMode textRenderingMode = PDFTextRenderingMode.FILL_TEXT;
    private double characterSpacing = 0;
    private double wordSpacing = 0;
    /**
     * Stored as a fraction, not as the percentage that Tz takes.
     */
    private double horizontalScaling = 1;
    private double textLeading = 0;
    private double textRise = 0;

    /// Creates a graphics state with the PDF initial values.
    public PDFGraphicsState()
    {
    }

    /// Creates a copy of the graphics state; the matrices and colour arrays are copied too.
    public static PDFGraphicsState Create(PDFGraphicsState source)
    {
        // Starts from the initial values and then overwrites every field from the source, so the
        // copy has none of the initial values left.
        PDFGraphicsState state = new PDFGraphicsState();
        state.updateFromGraphicsState(source);
        return state;
    }

    /// Copies all values of the source into this state; the matrices and colour arrays are
    /// copied too.
    public void updateFromGraphicsState(PDFGraphicsState source)
    {
        // Builds new matrices from the source's, so later changes to the source's matrix objects
        // do not reach the copy.
        ctm = new PDFMatrix(source.ctm);
        tm = new PDFMatrix(source.tm);
        tlm = new PDFMatrix(source.tlm);
        // Colour space objects are shared with the source, not copied.
        strokeColorSpace = source.strokeColorSpace;
        fillColorSpace = source.fillColorSpace;
        strokeColorSpaceID = source.strokeColorSpaceID;
        fillColorSpaceID = source.fillColorSpaceID;
        strokePatternColorID = source.strokePatternColorID;
        fillPatternColorID = source.fillPatternColorID;
        // Clones the arrays so that the copy keeps its values when the source's array is edited in
        // place; the null check lets a colour that was set to null through a setter be copied as
        // null.
        strokeColor = source.strokeColor != null ? source.strokeColor.clone() : null;
        fillColor = source.fillColor != null ? source.fillColor.clone() : null;
        lineWidth = source.lineWidth;
        lineCap = source.lineCap;
        lineJoin = source.lineJoin;
        miterLimit = source.miterLimit;
        dashPattern = source.dashPattern != null ? source.dashPattern.clone() : null;
        dashPhase = source.dashPhase;
        strokeAlpha = source.strokeAlpha;
        fillAlpha = source.fillAlpha;
        blendMode = source.blendMode;
        strokeOverprint = source.strokeOverprint;
        fillOverprint = source.fillOverprint;
        overprintMode = source.overprintMode;
        extGraphicsStateID = source.extGraphicsStateID;
        // The clipping path and the font dictionary are shared references, so a change made to
        // either object is seen by both states.
        clippingPath = source.clippingPath;
        fontDictionary = source.fontDictionary;
        fontDictionaryID = source.fontDictionaryID;
        fontSize = source.fontSize;
        textRenderingMode = source.textRenderingMode;
        characterSpacing = source.characterSpacing;
        wordSpacing = source.wordSpacing;
        horizontalScaling = source.horizontalScaling;
        textLeading = source.textLeading;
        textRise = source.textRise;
    }

    public PDFMatrix getCTM()
    {
        return ctm;
    }

    public void setCTM(PDFMatrix value)
    {
        ctm = value;
    }

    public PDFMatrix getTm()
    {
        return tm;
    }

    public void setTm(PDFMatrix value)
    {
        tm = value;
    }

    public PDFMatrix getTlm()
    {
        return tlm;
    }

    public void setTlm(PDFMatrix value)
    {
        tlm = value;
    }

    public PDFColorSpace getStrokeColorSpace()
    {
        return strokeColorSpace;
    }

    public void setStrokeColorSpace(PDFColorSpace value)
    {
        strokeColorSpace = value;
    }

    public PDFColorSpace getFillColorSpace()
    {
        return fillColorSpace;
    }

    public void setFillColorSpace(PDFColorSpace value)
    {
        fillColorSpace = value;
    }

    public String getStrokeColorSpaceID()
    {
        return strokeColorSpaceID;
    }

    public void setStrokeColorSpaceID(String value)
    {
        strokeColorSpaceID = value;
    }

    public String getFillColorSpaceID()
    {
        return fillColorSpaceID;
    }

    public void setFillColorSpaceID(String value)
    {
        fillColorSpaceID = value;
    }

    public String getStrokePatternColorID()
    {
        return strokePatternColorID;
    }

    public void setStrokePatternColorID(String value)
    {
        strokePatternColorID = value;
    }

    public String getFillPatternColorID()
    {
        return fillPatternColorID;
    }

    public void setFillPatternColorID(String value)
    {
        fillPatternColorID = value;
    }

    public double[] getStrokeColor()
    {
        return strokeColor;
    }

    public void setStrokeColor(double[] value)
    {
        strokeColor = value;
    }

    public double[] getFillColor()
    {
        return fillColor;
    }

    public void setFillColor(double[] value)
    {
        fillColor = value;
    }

    public double getLineWidth()
    {
        return lineWidth;
    }

    public void setLineWidth(double value)
    {
        lineWidth = value;
    }

    public PDFLineCap getLineCap()
    {
        return lineCap;
    }

    public void setLineCap(PDFLineCap value)
    {
        lineCap = value;
    }

    public PDFLineJoin getLineJoin()
    {
        return lineJoin;
    }

    public void setLineJoin(PDFLineJoin value)
    {
        lineJoin = value;
    }

    public double getMiterLimit()
    {
        return miterLimit;
    }

    public void setMiterLimit(double value)
    {
        miterLimit = value;
    }

    public double[] getDashPattern()
    {
        return dashPattern;
    }

    public void setDashPattern(double[] value)
    {
        dashPattern = value;
    }

    public double getDashPhase()
    {
        return dashPhase;
    }

    public void setDashPhase(double value)
    {
        dashPhase = value;
    }

    public double getStrokeAlpha()
    {
        return strokeAlpha;
    }

    public void setStrokeAlpha(double value)
    {
        strokeAlpha = value;
    }

    public double getFillAlpha()
    {
        return fillAlpha;
    }

    public void setFillAlpha(double value)
    {
        fillAlpha = value;
    }

    public PDFBlendMode getBlendMode()
    {
        return blendMode;
    }

    public void setBlendMode(PDFBlendMode value)
    {
        blendMode = value;
    }

    public boolean isStrokeOverprint()
    {
        return strokeOverprint;
    }

    public void setStrokeOverprint(boolean value)
    {
        strokeOverprint = value;
    }

    public boolean isFillOverprint()
    {
        return fillOverprint;
    }

    public void setFillOverprint(boolean value)
    {
        fillOverprint = value;
    }

    public int getOverprintMode()
    {
        return overprintMode;
    }

    public void setOverprintMode(int value)
    {
        overprintMode = value;
    }

    public String getExtGraphicsStateID()
    {
        return extGraphicsStateID;
    }

    public void setExtGraphicsStateID(String value)
    {
        extGraphicsStateID = value;
    }

    public PDFPathVisualObject getClippingPath()
    {
        return clippingPath;
    }

    public void setClippingPath(PDFPathVisualObject value)
    {
        clippingPath = value;
    }

    public PDFCosDictionary getFontDictionary()
    {
        return fontDictionary;
    }

    public void setFontDictionary(PDFCosDictionary value)
    {
        fontDictionary = value;
    }

    public String getFontDictionaryID()
    {
        return fontDictionaryID;
    }

    public void setFontDictionaryID(String value)
    {
        fontDictionaryID = value;
    }

    public double getFontSize()
    {
        return fontSize;
    }

    public void setFontSize(double value)
    {
        fontSize = value;
    }

    public PDFTextRenderingMode getTextRenderingMode()
    {
        return textRenderingMode;
    }

    public void setTextRenderingMode(PDFTextRenderingMode value)
    {
        textRenderingMode = value;
    }

    public double getCharacterSpacing()
    {
        return characterSpacing;
    }

    public void setCharacterSpacing(double value)
    {
        characterSpacing = value;
    }

    public double getWordSpacing()
    {
        return wordSpacing;
    }

    public void setWordSpacing(double value)
    {
        wordSpacing = value;
    }

    public double getHorizontalScaling()
    {
        return horizontalScaling;
    }

    public void setHorizontalScaling(double value)
    {
        horizontalScaling = value;
    }

    public double getTextLeading()
    {
        return textLeading;
    }

    public void setTextLeading(double value)
    {
        textLeading = value;
    }

    public double getTextRise()
    {
        return textRise;
    }

    public void setTextRise(double value)
    {
        textRise = value;
    }

    /// Gets the PostScript name of the current font (its /BaseFont without the '/'), or "".
    public String getPostScriptFontName()
    {
        // A missing /BaseFont or a missing font dictionary gives "". A stored value such as
        // "/Helvetica" becomes "Helvetica", and a value without a leading slash is returned
        // unchanged.
        String name = fontDictionary != null ? fontDictionary.getAsString(PDFCosNames.BaseFont, "") : "";
        return name.startsWith("/") ? name.substring(1) : name;
    }

    /// Writes the pen's settings that differ from this state (w, J, j, d, stroke colour space
    /// and colour) and records them. A null pen writes nothing.
    public void update(Stream stream, PDFPen pen, PDFContentStreamContainer container)
    {
        // A null pen leaves both the stream and the recorded state untouched.
        if (pen == null)
            return;
        // Each setting is checked on its own, so only the operators for changed settings are
        // written. The recorded value is updated before the operator is written, so the state
        // keeps matching the stream.
        if (lineWidth != pen.getWidth())
        {
            lineWidth = pen.getWidth();
            ContentStreamOperators.setLineWidth(stream, lineWidth);
        }
        if (lineCap != pen.getLineCap())
        {
            lineCap = pen.getLineCap();
            ContentStreamOperators.setLineCap(stream, lineCap.getValue());
        }
        if (lineJoin != pen.getLineJoin())
        {
            lineJoin = pen.getLineJoin();
            ContentStreamOperators.setLineJoin(stream, lineJoin.getValue());
        }
        // The join tested here is the one just recorded. With a round or bevel join, a different
        // miter limit on the pen is neither written nor recorded, and miterLimit keeps its old
        // value until a pen with a miter join is applied.
        if (lineJoin == PDFLineJoin.MITER && miterLimit != pen.getMiterLimit())
        {
            miterLimit = pen.getMiterLimit();
            ContentStreamOperators.setMiterLimit(stream, miterLimit);
        }
        // A pen with no dash pattern counts as a solid line. For example, a recorded [] with phase
        // 0 and a pen with null dashes and offset 0 write nothing, while a pen with [3, 2] and
        // offset 0 writes the pattern [3 2] with phase 0.
        double[] dashes = pen.getDashPattern() != null ? pen.getDashPattern() : new double[0];
        if (dashPhase != pen.getDashOffset() || !Arrays.equals(dashPattern, dashes))
        {
            // The clone keeps later edits to the pen's array from changing the recorded pattern
            // without a new operator being written.
            dashPattern = dashes.clone();
            dashPhase = pen.getDashOffset();
            ContentStreamOperators.setDashPattern(stream, dashPattern, dashPhase);
        }
        // A pen without a colour leaves the stroke colour space and colour as they are.
        if (pen.getColor() != null)
            updateColor(stream, pen.getColor(), true, container);
    }

    /// Writes the brush's fill colour space and colour when they differ from this state and
    /// records them. A null brush writes nothing.
    public void update(Stream stream, PDFBrush brush, PDFContentStreamContainer container)
    {
        // A missing brush or a brush without a colour leaves the fill colour space and colour as
        // they are.
        if (brush == null || brush.getColor() == null)
            return;
        updateColor(stream, brush.getColor(), false, container);
    }

    /// Writes the colour space (a resource name unless it is a device space or /Pattern) and
    /// the colour, with the pattern's resource name for a pattern colour, when they differ from
    /// the recorded stroke or fill values, and records them.
    private void updateColor(Stream stream, PDFColor color, boolean stroke, PDFContentStreamContainer container)
    {
        // The cell of an uncoloured tiling pattern is painted in the colour given where the
        // pattern is used: it sets none.
        if (container.getContentStreamContainer() != null && container.getContentStreamContainer().getAsNumber(PDFCosNames.PaintType, 1) == 2)
            return;
        // A device space, meaning one with no COS object or one that is only a name, uses its own
        // ID. Any other space uses the resource name the container gives for its COS object, which
        // is the name written by the colour space operator.
        PDFColorSpace space = color.getColorSpace();
        PDFCosObject cosSpace = space.getCosColorSpace();
        String spaceID = cosSpace == null || cosSpace instanceof PDFCosName ? space.getID() : container.getColorSpaceResourceName(cosSpace);
        String patternID = "";
        // For a pattern space, a pattern that has no /Matrix gets the display transform of the
        // page's canvas or of the form XObject. A /Matrix that is already set is kept, and other
        // container types add none. The pattern's resource name then marks this as a pattern
        // colour.
        if (space.getType() == PDFColorSpaceType.PATTERN)
        {
            PDFPattern pattern = ((PDFPatternColorSpace)space).getPattern();
            if (container instanceof PDFPage && pattern.getCosPattern().get(PDFCosNames.Matrix) == null)
                pattern.getCosPattern().put(PDFCosNames.Matrix, ((PDFPage)container).getCanvas().getDisplayTransform());
            if (container instanceof PDFFormXObject && pattern.getCosPattern().get(PDFCosNames.Matrix) == null)
                pattern.getCosPattern().put(PDFCosNames.Matrix, ((PDFFormXObject)container).getDisplayTransform());
            patternID = container.getPatternResourceName(pattern);
        }
        // The comparisons and the copies below both use these components.
        double[] components = color.getColorComponents();
        // The colour space is rewritten when none is recorded or its ID differs, and the recorded
        // colour is cleared so that the colour is always written after a space change. For
        // example, going from /DeviceGray [0] to a resource space with one component 0 writes the
        // space and then the colour, even though the components are equal.
        if ((stroke ? strokeColorSpace : fillColorSpace) == null || !spaceID.equals(stroke ? strokeColorSpaceID : fillColorSpaceID))
        {
            if (stroke)
            {
                strokeColorSpace = space;
                strokeColorSpaceID = spaceID;
                strokeColor = null;
                ContentStreamOperators.setStrokeColorSpace(stream, spaceID);
            }
            else
            {
                fillColorSpace = space;
                fillColorSpaceID = spaceID;
                fillColor = null;
                ContentStreamOperators.setFillColorSpace(stream, spaceID);
            }
        }
        // The stroke colour is rewritten when the components or the pattern name differ. Without a
        // pattern it uses the plain colour operator; with a pattern it uses the N form that
        // carries the pattern's name along with the components.
        if (stroke && (!Arrays.equals(strokeColor, components) || !patternID.equals(strokePatternColorID)))
        {
            // The clone keeps later changes to the colour's component array from changing the
            // recorded value.
            strokeColor = components.clone();
            strokePatternColorID = patternID;
            if (patternID.isEmpty())
                ContentStreamOperators.setStrokeColor(stream, space, components, 0, components.length);
            else
                ContentStreamOperators.setStrokeColorN(stream, space, patternID, components, 0, components.length);
        }
        // This is the fill side of the stroke step above: the same comparison, the same recording,
        // and the same choice between the plain and the pattern form.
        if (!stroke && (!Arrays.equals(fillColor, components) || !patternID.equals(fillPatternColorID)))
        {
            fillColor = components.clone();
            fillPatternColorID = patternID;
            if (patternID.isEmpty())
                ContentStreamOperators.setFillColor(stream, space, components, 0, components.length);
            else
                ContentStreamOperators.setFillColorN(stream, space, patternID, components, 0, components.length);
        }
    }
}
