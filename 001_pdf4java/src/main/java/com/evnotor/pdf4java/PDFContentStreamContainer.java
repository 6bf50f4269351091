package com.evnotor.pdf4java;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.graphics.PDFExtendedGraphicState;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentBase;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentGroup;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentSet;
import com.evnotor.pdf4java.graphics.patterns.PDFPattern;
import com.evnotor.pdf4java.graphics.shadings.PDFShading;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElement;

/// An object with a content stream and a resources dictionary (a page, a form XObject, an appearance).
public class PDFContentStreamContainer
{
    /// The dictionary of the page or stream that holds the content and its /Resources.
    protected PDFCosDictionaryContainer contentStreamContainer;

    public PDFContentStreamContainer(PDFCosDictionaryContainer contentStreamContainer)
    {
        this.contentStreamContainer = contentStreamContainer;
    }

    /// The dictionary of the page or stream that holds the content and its /Resources.
    public PDFCosDictionaryContainer getContentStreamContainer()
    {
        return contentStreamContainer;
    }

    /// The /Resources dictionary, or null.
    public PDFCosDictionary getResourcesDictionary()
    {
        return contentStreamContainer != null ? contentStreamContainer.getAsCosDictionary(PDFCosNames.Resources, null) : null;
    }

    /// Called before a canvas draws foreign graphics into the container's content.
    public void beginCanvasGraphics()
    {
    }

    /// Called after a canvas drew foreign graphics into the container's content.
    public void endCanvasGraphics()
    {
    }

    /// The optional content group or membership dictionary named in the /Properties resources, or null.
    public PDFOptionalContentBase getOptionalContentGroup(String name)
    {
        PDFCosDictionary oc = getPropertyResource(new PDFCosName(name));
        if (oc == null)
            return null;
        String type = oc.getAsString(PDFCosNames.Type, "");
        if (type.equals("/OCG"))
            return new PDFOptionalContentGroup(oc);
        if (type.equals("/OCMD"))
            return new PDFOptionalContentSet(oc);
        return null;
    }

    /// The resource `name` of `category` in `resources`; `resources` may also be the dictionary that owns a /Resources entry.
    public static PDFCosObject getResource(PDFCosDictionary resources, PDFCosName category, PDFCosName name)
    {
        if (resources == null || category == null || name == null)
            return null;
        PDFCosDictionary ownResources = resources.getAsCosDictionary(PDFCosNames.Resources, null);
        if (ownResources != null)
            resources = ownResources;
        PDFCosDictionary categoryDictionary = resources.getAsCosDictionary(category, null);
        return categoryDictionary != null ? categoryDictionary.get(name) : null;
    }

    public PDFCosObject getColorSpaceResource(PDFCosName name)
    {
        return getResource(contentStreamContainer, PDFCosNames.ColorSpace, name);
    }

    public PDFCosDictionary getFontResource(PDFCosName name)
    {
        return asDictionary(getResource(contentStreamContainer, PDFCosNames.Font, name));
    }

    public PDFCosDictionary getPatternResource(PDFCosName name)
    {
        return asDictionary(getResource(contentStreamContainer, PDFCosNames.Pattern, name));
    }

    public PDFCosDictionary getPropertyResource(PDFCosName name)
    {
        return asDictionary(getResource(contentStreamContainer, PDFCosNames.Properties, name));
    }

    public PDFCosDictionary getGraphicsStateResource(PDFCosName name)
    {
        return asDictionary(getResource(contentStreamContainer, PDFCosNames.ExtGState, name));
    }

    public PDFCosDictionary getShadingResource(PDFCosName name)
    {
        return asDictionary(getResource(contentStreamContainer, PDFCosNames.Shading, name));
    }

    public PDFCosObject getXObjectResource(PDFCosName name)
    {
        return getResource(contentStreamContainer, PDFCosNames.XObject, name);
    }

    /// The font's resource name (with its leading '/'), registering the font when needed.
    public String getFontResourceName(PDFFont font)
    {
        return getResourceName(PDFCosNames.Font, "F", font.getCosFont());
    }

    /// The XObject's resource name (with its leading '/'), registering it when needed.
    public String getXObjectResourceName(PDFCosDictionary xObject)
    {
        return getResourceName(PDFCosNames.XObject, "X", xObject);
    }

    /// The shading's resource name (with its leading '/'), registering it when needed.
    public String getShadingResourceName(PDFShading shading)
    {
        return getResourceName(PDFCosNames.Shading, "Sh", shading.getCosShading());
    }

    /// The graphics state's resource name (with its leading '/'), registering it when needed.
    public String getExtGStateResourceName(PDFExtendedGraphicState extGState)
    {
        return getResourceName(PDFCosNames.ExtGState, "GS", extGState.getCosExtGState());
    }

    /// The pattern's resource name (with its leading '/'), registering it when needed.
    public String getPatternResourceName(PDFPattern pattern)
    {
        return getResourceName(PDFCosNames.Pattern, "P", pattern.getCosPattern());
    }

    /// The optional content group's or set's resource name (with its leading '/') in
    /// /Properties, registering it when needed.
    public String getOptionalContentResourceName(PDFOptionalContentBase optionalContent)
    {
        return getResourceName(PDFCosNames.Properties, "OC", optionalContent.getCosOC());
    }

    /// The colour space's resource name (with its leading '/'), registering it when needed.
    public String getColorSpaceResourceName(PDFCosObject cosColorSpace)
    {
        return getResourceName(PDFCosNames.ColorSpace, "CS", cosColorSpace);
    }

    /// Registers the XObject under a new resource name and returns that name (with its leading '/').
    public String addXObject(PDFCosStream xObject)
    {
        PDFCosDictionary xObjects = getCategory(PDFCosNames.XObject);
        String name = newResourceName(xObjects, "X");
        xObjects.put(new PDFCosName(name), xObject);
        return name;
    }

    /// Called when marked-content sequence `mcid` of this container is drawn for `structureElement`.
    /// Nothing is kept here: the element holds the sequence as a child, and PDFStructureTree builds
    /// the parent tree from the children.
    public void mapMarkedContentIdentifierToStructureElement(int mcid, PDFStructureElement structureElement)
    {
    }

    /// The name under which `resource` is stored in `category`; a new name is made when it is not there yet.
    protected String getResourceName(PDFCosName category, String prefix, PDFCosObject resource)
    {
        PDFCosDictionary categoryDictionary = getCategory(category);
        for (String key : categoryDictionary.getKeys())
        {
            if (categoryDictionary.get(new PDFCosName(key)) == resource)
                return key;
        }
        String name = newResourceName(categoryDictionary, prefix);
        categoryDictionary.put(new PDFCosName(name), resource);
        return name;
    }

    private PDFCosDictionary getCategory(PDFCosName category)
    {
        PDFCosDictionary resources = getResourcesDictionary();
        if (resources == null)
        {
            resources = new PDFCosDictionary();
            contentStreamContainer.put(PDFCosNames.Resources, resources);
        }
        PDFCosDictionary categoryDictionary = resources.getAsCosDictionary(category, null);
        if (categoryDictionary == null)
        {
            categoryDictionary = new PDFCosDictionary();
            resources.put(category, categoryDictionary);
        }
        return categoryDictionary;
    }

    private static String newResourceName(PDFCosDictionary categoryDictionary, String prefix)
    {
        int i = categoryDictionary.size();
        while (categoryDictionary.get(new PDFCosName("/" + prefix + i)) != null)
            i++;
        return "/" + prefix + i;
    }

    private static PDFCosDictionary asDictionary(PDFCosObject value)
    {
        return value instanceof PDFCosDictionary ? (PDFCosDictionary)value : null;
    }
}
