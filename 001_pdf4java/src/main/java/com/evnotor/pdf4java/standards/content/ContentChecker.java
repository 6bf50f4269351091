package com.evnotor.pdf4java.standards.content;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.content.internal.PDFContentParser;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperatorType;

import java.util.ArrayList;
import java.util.HashSet;

/// Parses page content and records which device colour families it uses (PDF/A output intent check).
public class ContentChecker extends PDFContentParser
{
    private boolean rgb, cmyk, gray;

    public ContentChecker(PDFContentStreamContainer contentStreamContainer, byte[] workBuffer)
    {
        super(contentStreamContainer, workBuffer);
    }

    /// Device colours come from rg/RG, k/K and g/G, from cs/CS with a device space (named or through the
    /// /ColorSpace resources of the context page) and from images shown with Do.
    @Override
    public void handleOperator(PDFContentStreamOperatorType operatorType, double[] operandValues, ArrayList<PDFCosObject> operands, HashSet<PDFCosDictionary> seenObjects)
    {
        switch (operatorType)
        {
            case SET_RGB_FILL:
            case SET_RGB_STROKE:
                rgb = true;
                break;
            case SET_CMYK_FILL:
            case SET_CMYK_STROKE:
                cmyk = true;
                break;
            case SET_GRAY_FILL:
            case SET_GRAY_STROKE:
                gray = true;
                break;
            case SET_FILL_COLORSPACE:
            case SET_STROKE_COLORSPACE:
                if (operands.size() == 1 && operands.get(0) instanceof PDFCosName)
                {
                    PDFCosName name = (PDFCosName)operands.get(0);
                    PDFCosObject resource = context instanceof PDFCosDictionary
                        ? PDFContentStreamContainer.getResource((PDFCosDictionary)context, PDFCosNames.ColorSpace, name) : null;
                    markColorSpace(resource != null ? resource : name);
                }
                break;
            case DISPLAY_XOBJECT:
                if (operands.size() == 1 && operands.get(0) instanceof PDFCosName && context instanceof PDFCosDictionary)
                {
                    PDFCosObject xobject = PDFContentStreamContainer.getResource((PDFCosDictionary)context, PDFCosNames.XObject, (PDFCosName)operands.get(0));
                    if (xobject instanceof PDFCosStream && ((PDFCosStream)xobject).getAsString(PDFCosNames.Subtype, "").equals("/Image"))
                        markColorSpace(((PDFCosStream)xobject).get(PDFCosNames.ColorSpace));
                }
                break;
        }
    }

    /// Marks a device space given by name, or the base of an /Indexed space.
    private void markColorSpace(PDFCosObject colorSpace)
    {
        if (colorSpace instanceof PDFCosArray)
        {
            PDFCosArray array = (PDFCosArray)colorSpace;
            PDFCosName family = array.getAsCosName(0, null);
            if (family != null && family.getValue().equals("/Indexed") && array.length() > 1)
                markColorSpace(array.get(1));
        }
        else if (colorSpace instanceof PDFCosName)
        {
            String name = ((PDFCosName)colorSpace).getValue();
            rgb |= name.equals("/DeviceRGB");
            cmyk |= name.equals("/DeviceCMYK");
            gray |= name.equals("/DeviceGray");
        }
    }

    /// True when the parsed content paints with RGB colours.
    public boolean usesRgb()
    {
        return rgb;
    }

    /// True when the parsed content paints with CMYK colours.
    public boolean usesCmyk()
    {
        return cmyk;
    }

    /// True when the parsed content paints with gray colours.
    public boolean usesGray()
    {
        return gray;
    }
}
