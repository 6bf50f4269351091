package com.evnotor.pdf4java.render.contentstream;

import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.graphics.internal.PDFGraphicsState;
import com.evnotor.pdf4java.render.font.FontResource;
import com.evnotor.pdf4java.render.font.TextGlyph;

import java.util.ArrayList;

/// The graphics state of a render: the PDF state plus the loaded font, the patterns and soft mask
/// in use, the text matrices of the current run and the clip bookkeeping.
public class ExtendedGraphicsState extends PDFGraphicsState
{
    private int clipDepth;
    private int btCount;
    private ColorPattern strokePattern;
    private ColorPattern fillPattern;
    private SoftMaskData softMask;
    private PDFMatrix trm = new PDFMatrix();
    private PDFMatrix currentTextDrawMatrix = new PDFMatrix();
    private Path currentTextClipPath;
    private FontResource font;
    private ArrayList<TextGlyph> currentTextRun = new ArrayList<TextGlyph>();
    private boolean isFormXObject;
    private String id;

    public ExtendedGraphicsState()
    {
    }

    public ExtendedGraphicsState(ExtendedGraphicsState source)
    {
        updateFromGraphicsState(source);
    }

    /// Copies every value of the source; the matrices are copied, the run and clip path shared.
    public void updateFromGraphicsState(ExtendedGraphicsState source)
    {
        super.updateFromGraphicsState(source);
        clipDepth = source.clipDepth;
        btCount = source.btCount;
        strokePattern = source.strokePattern;
        fillPattern = source.fillPattern;
        softMask = source.softMask;
        trm = new PDFMatrix(source.trm);
        currentTextDrawMatrix = new PDFMatrix(source.currentTextDrawMatrix);
        currentTextClipPath = source.currentTextClipPath;
        font = source.font;
        currentTextRun = source.currentTextRun;
        isFormXObject = source.isFormXObject;
        id = source.id;
    }

    public int getClipDepth()
    {
        return clipDepth;
    }

    public void setClipDepth(int value)
    {
        clipDepth = value;
    }

    public int getBTCount()
    {
        return btCount;
    }

    public void setBTCount(int value)
    {
        btCount = value;
    }

    public ColorPattern getStrokePattern()
    {
        return strokePattern;
    }

    public void setStrokePattern(ColorPattern value)
    {
        strokePattern = value;
    }

    public ColorPattern getFillPattern()
    {
        return fillPattern;
    }

    public void setFillPattern(ColorPattern value)
    {
        fillPattern = value;
    }

    public SoftMaskData getSoftMask()
    {
        return softMask;
    }

    public void setSoftMask(SoftMaskData value)
    {
        softMask = value;
    }

    /// The text rendering matrix of the current run, without its translation.
    public PDFMatrix getTrm()
    {
        return trm;
    }

    public void setTrm(PDFMatrix value)
    {
        trm = value;
    }

    /// The text matrix moved along by the glyphs drawn.
    public PDFMatrix getCurrentTextDrawMatrix()
    {
        return currentTextDrawMatrix;
    }

    public void setCurrentTextDrawMatrix(PDFMatrix value)
    {
        currentTextDrawMatrix = value;
    }

    /// The glyphs of clipping text modes, gathered until they are applied.
    public Path getCurrentTextClipPath()
    {
        return currentTextClipPath;
    }

    public void setCurrentTextClipPath(Path value)
    {
        currentTextClipPath = value;
    }

    public FontResource getFont()
    {
        return font;
    }

    public void setFont(FontResource value)
    {
        font = value;
    }

    public ArrayList<TextGlyph> getCurrentTextRun()
    {
        return currentTextRun;
    }

    public void setCurrentTextRun(ArrayList<TextGlyph> value)
    {
        currentTextRun = value;
    }

    public boolean isFormXObject()
    {
        return isFormXObject;
    }

    public void setIsFormXObject(boolean value)
    {
        isFormXObject = value;
    }

    public String getID()
    {
        return id;
    }

    public void setID(String value)
    {
        id = value;
    }
}
