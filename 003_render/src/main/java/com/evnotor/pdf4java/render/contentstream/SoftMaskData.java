package com.evnotor.pdf4java.render.contentstream;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.graphics.PDFFormXObject;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpace;
import com.evnotor.pdf4java.pdffunctions.PDFFunction;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFRenderingSurface;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFRenderingSurfaceBoundingBox;

/// A soft mask dictionary (/SMask of an ExtGState): its group, whether the mask is its luminosity
/// or its alpha, the backdrop and transfer function, and the mask surfaces rendered from it.
public class SoftMaskData
{
    private static final PDFCosName G = new PDFCosName("/G");

    private final Group group;
    private final boolean luminosity;
    private final double[] backdrop;
    private final PDFFunction transferFunction;
    private final PDFRenderingSurface[] surfaces = new PDFRenderingSurface[8];
    private final PDFRenderingSurfaceBoundingBox[] bounds = new PDFRenderingSurfaceBoundingBox[8];

    private SoftMaskData(PDFCosStream group, PDFCosDictionary smask, int depth)
    {
        this.group = new Group(group, depth);
        luminosity = smask.getAsString(PDFCosNames.S, "/Luminosity").equals("/Luminosity");
        PDFCosArray bc = smask.getAsCosArray(PDFCosNames.BC, null);
        int n = this.group.getColorSpace() != null ? this.group.getColorSpace().getColorComponentCount() : 1;
        backdrop = bc != null ? bc.toDoubleArray() : new double[n];
        transferFunction = PDFFunction.createFromCosFunction(smask.get(PDFCosNames.TR));
    }

    /// The soft mask of the dictionary, or null when it has no group.
    public static SoftMaskData create(PDFCosDictionary smask, int depth)
    {
        PDFCosStream group = smask.getAsCosStream(G, null);
        return group != null && group.getAsCosArray(PDFCosNames.BBox, null) != null ? new SoftMaskData(group, smask, depth) : null;
    }

    public Group getGroup()
    {
        return group;
    }

    public boolean isLuminosity()
    {
        return luminosity;
    }

    public double[] getBackdrop()
    {
        return backdrop;
    }

    /// The /TR function, or null for the identity.
    public PDFFunction getTransferFunction()
    {
        return transferFunction;
    }

    /// The mask surface of each layer, set while the render runs.
    public PDFRenderingSurface[] getSurfaces()
    {
        return surfaces;
    }

    public PDFRenderingSurfaceBoundingBox[] getBounds()
    {
        return bounds;
    }

    /// The form XObject drawn to make the mask, with the colour space of its group.
    public static class Group extends PDFFormXObject
    {
        private final PDFColorSpace colorSpace;

        Group(PDFCosStream form, int depth)
        {
            super(form);
            PDFCosDictionary group = form.getAsCosDictionary(PDFCosNames.Group, null);
            colorSpace = group != null ? PDFColorSpace.createFromCosColorSpace(group.get(PDFCosNames.CS), depth) : null;
        }

        public PDFCosDictionary getCosDictionary()
        {
            return getContentStreamContainer();
        }

        public PDFColorSpace getColorSpace()
        {
            return colorSpace;
        }
    }
}
