package com.evnotor.pdf4java.render;

import com.evnotor.pdf4java.core.cmaps.PDFSystemCmapFactory;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.internal.PDFCustomCosNames;
import com.evnotor.pdf4java.core.encodings.PDFCmap;
import com.evnotor.pdf4java.core.encodings.PDFCmapFactory;
import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentGroupDefaultState;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentProperties;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFRenderingSurface;

import java.util.HashMap;

/// What a render draws and how: content kinds, annotations and form fields, optional content,
/// image resampling, error handling, font substitutes and the surface drawn on.
public class PDFRendererSettings
{
    private PDFRendererImageOptions imageOptions = new PDFRendererImageOptions();
    private PDFRenderingSurface renderingSurface;
    private PDFLayerRenderTarget layerRenderTarget = PDFLayerRenderTarget.VIEW;
    private PDFCosDictionary cosOptionalContentProperties;
    private PDFFontSubstitution fontSubstitution = new PDFFontSubstitution();
    private PDFCmapFactory cmapFactory = new PredefinedCmaps();
    private HashMap<Long, Object> globalCache = new HashMap<Long, Object>();
    /// The document whose fonts globalCache holds.
    Object cachedDocument;
    private PDFRenderingErrorHandling errorHandling = PDFRenderingErrorHandling.IGNORE_PAGE_CONTENT_ERRORS;
    private int renderThreadCount;
    private boolean renderText = true;
    private boolean renderImages = true;
    private boolean renderGraphics = true;
    private boolean renderFormFields = true;
    private boolean renderAnnotations = true;

    public PDFRendererImageOptions getImageOptions()
    {
        return imageOptions;
    }

    public void setImageOptions(PDFRendererImageOptions value)
    {
        imageOptions = value;
    }

    /// The surface the page is drawn on; null lets the renderer make an RGBA one of the page size.
    public PDFRenderingSurface getRenderingSurface()
    {
        return renderingSurface;
    }

    public void setRenderingSurface(PDFRenderingSurface value)
    {
        renderingSurface = value;
    }

    public PDFLayerRenderTarget getLayerRenderTarget()
    {
        return layerRenderTarget;
    }

    public void setLayerRenderTarget(PDFLayerRenderTarget value)
    {
        layerRenderTarget = value;
    }

    /// The /OCProperties whose groups carry the state they are drawn in; null draws every group.
    public PDFCosDictionary getCosOptionalContentProperties()
    {
        return cosOptionalContentProperties;
    }

    /// Draws each group in the state its default state (ON or OFF) gives it; null draws every group.
    public void setOptionalContentProperties(PDFOptionalContentProperties value)
    {
        cosOptionalContentProperties = value != null ? value.getCosOptionalContentProperties() : null;
        for (int i = 0; value != null && i < value.getOcgs().size(); i++)
        {
            boolean off = value.getOcgs().get(i).getDefaultState() == PDFOptionalContentGroupDefaultState.OFF;
            value.getOcgs().get(i).getCosOC().put(PDFCustomCosNames.ViewState, new PDFCosName(off ? "/OFF" : "/ON"));
        }
    }

    public PDFFontSubstitution getFontSubstitution()
    {
        return fontSubstitution;
    }

    public void setFontSubstitution(PDFFontSubstitution value)
    {
        fontSubstitution = value;
    }

    public PDFCmapFactory getCmapFactory()
    {
        return cmapFactory;
    }

    public void setCmapFactory(PDFCmapFactory value)
    {
        cmapFactory = value;
    }

    /// Fonts loaded by earlier renders, by object number, so pages of one document share them.
    public HashMap<Long, Object> getGlobalCache()
    {
        return globalCache;
    }

    public PDFRenderingErrorHandling getErrorHandling()
    {
        return errorHandling;
    }

    public void setErrorHandling(PDFRenderingErrorHandling value)
    {
        errorHandling = value;
    }

    public int getRenderThreadCount()
    {
        return renderThreadCount;
    }

    public void setRenderThreadCount(int value)
    {
        renderThreadCount = value;
    }

    public boolean getRenderText()
    {
        return renderText;
    }

    public void setRenderText(boolean value)
    {
        renderText = value;
    }

    public boolean getRenderImages()
    {
        return renderImages;
    }

    public void setRenderImages(boolean value)
    {
        renderImages = value;
    }

    public boolean getRenderGraphics()
    {
        return renderGraphics;
    }

    public void setRenderGraphics(boolean value)
    {
        renderGraphics = value;
    }

    public boolean getRenderFormFields()
    {
        return renderFormFields;
    }

    public void setRenderFormFields(boolean value)
    {
        renderFormFields = value;
    }

    public boolean getRenderAnnotations()
    {
        return renderAnnotations;
    }

    public void setRenderAnnotations(boolean value)
    {
        renderAnnotations = value;
    }

    /// The CMaps of 002, and any other Adobe CMap from the resources.
    private static class PredefinedCmaps implements PDFCmapFactory
    {
        private final PDFSystemCmapFactory system = new PDFSystemCmapFactory();

        public PDFCmap getCmap(String name)
        {
            try
            {
                return system.getCmap(name);
            }
            catch (RuntimeException e)
            {
                return PDFSystemCmap.loadPredefinedCmap(name.substring(1));
            }
        }
    }
}
