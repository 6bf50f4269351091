package com.evnotor.pdf4java.graphics.optionalcontent;

import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;

/// The optional content properties of a document (/OCProperties): all groups (/OCGs) and the
/// default configuration (/D) with its ON, OFF, Locked and Order lists.
public class PDFOptionalContentProperties
{
    private PDFCosDictionary cosOptionalContentProperties;
    private PDFOptionalContentGroupCollection ocgs;
    private PDFOptionalContentGroupCollection onOcgs;
    private PDFOptionalContentGroupCollection offOcgs;
    private PDFOptionalContentGroupCollection lockedOcgs;
    private PDFOptionalContentDisplayTree displayTree;

    /// Creates empty properties.
    public PDFOptionalContentProperties()
    {
        this(new PDFCosDictionary());
    }

    /// Properties over an /OCProperties dictionary read from a file: each group of /OCGs starts in
    /// the state and lock the default configuration (/D) gives it.
    public PDFOptionalContentProperties(PDFCosDictionary cosOptionalContentProperties)
    {
        this.cosOptionalContentProperties = cosOptionalContentProperties;
        PDFCosDictionary configuration = cosOptionalContentProperties.getAsCosDictionary(PDFCosNames.D, null);
        if (configuration == null)
        {
            configuration = new PDFCosDictionary();
            cosOptionalContentProperties.put(PDFCosNames.D, configuration);
        }
        PDFCosArray groups = cosOptionalContentProperties.getAsCosArray(PDFCosNames.OCGs, null);
        PDFCosArray off = configuration.getAsCosArray(PDFCosNames.OFF, null);
        PDFCosArray locked = configuration.getAsCosArray(PDFCosNames.Locked, null);
        PDFCosArray order = configuration.getAsCosArray(PDFCosNames.Order, null);
        ocgs = new PDFOptionalContentGroupCollection(put(cosOptionalContentProperties, PDFCosNames.OCGs));
        onOcgs = new PDFOptionalContentGroupCollection(put(configuration, PDFCosNames.ON));
        offOcgs = new PDFOptionalContentGroupCollection(put(configuration, PDFCosNames.OFF));
        lockedOcgs = new PDFOptionalContentGroupCollection(put(configuration, PDFCosNames.Locked));
        displayTree = new PDFOptionalContentDisplayTree(order != null ? order : new PDFCosArray());
        for (int i = 0; groups != null && i < groups.length(); i++)
        {
            PDFCosDictionary cosGroup = groups.getAsCosDictionary(i, null);
            if (cosGroup == null)
                continue;
            PDFOptionalContentGroup group = new PDFOptionalContentGroup(cosGroup);
            boolean isOff = off != null && off.indexOf(cosGroup) >= 0;
            group.setDefaultState(isOff ? PDFOptionalContentGroupDefaultState.OFF : PDFOptionalContentGroupDefaultState.ON);
            group.setIsLocked(locked != null && locked.indexOf(cosGroup) >= 0);
            ocgs.add(group);
            (isOff ? offOcgs : onOcgs).add(group);
            if (group.isLocked())
                lockedOcgs.add(group);
        }
    }

    private static PDFCosArray put(PDFCosDictionary dictionary, PDFCosName key)
    {
        PDFCosArray array = new PDFCosArray();
        dictionary.put(key, array);
        return array;
    }

    /// Gets the /OCProperties dictionary.
    public PDFCosDictionary getCosOptionalContentProperties()
    {
        return cosOptionalContentProperties;
    }

    /// Gets all optional content groups of the document.
    public PDFOptionalContentGroupCollection getOcgs()
    {
        return ocgs;
    }

    /// Gets the groups that are on when the document is opened.
    public PDFOptionalContentGroupCollection getOnOcgs()
    {
        return onOcgs;
    }

    /// Gets the groups that are off when the document is opened.
    public PDFOptionalContentGroupCollection getOffOcgs()
    {
        return offOcgs;
    }

    /// Gets the groups a user cannot switch.
    public PDFOptionalContentGroupCollection getLockedOcgs()
    {
        return lockedOcgs;
    }

    /// Gets the order in which viewers list the groups.
    public PDFOptionalContentDisplayTree getDisplayTree()
    {
        return displayTree;
    }

    /// Records that content of the page is drawn in the group or set registered under the
    /// resource name: the page lists it, and the page's document lists its groups (new groups
    /// also go at the end of the display order).
    public static void registerOnPage(PDFPage page, String name, PDFOptionalContentBase optionalContent)
    {
        PDFOptionalContentGroupCollection pageGroups = page.getOptionalContentGroups();
        if (pageGroups.get(name) == null)
        {
            pageGroups.setAllowChanges(true);
            pageGroups.add(name, optionalContent);
            pageGroups.setAllowChanges(false);
        }
        if (page.getDocument() == null)
            return;
        if (page.getDocument().getOptionalContentProperties() == null)
            page.getDocument().setOptionalContentProperties(new PDFOptionalContentProperties());
        PDFOptionalContentProperties properties = page.getDocument().getOptionalContentProperties();
        PDFOptionalContentGroupCollection groups = optionalContent instanceof PDFOptionalContentSet ?
            ((PDFOptionalContentSet)optionalContent).getOptionalContentGroups() : null;
        for (int i = 0; i < (groups != null ? groups.size() : 1); i++)
        {
            PDFOptionalContentBase group = groups != null ? groups.get(i) : optionalContent;
            if (properties.getOcgs().findByCosOC(group.getCosOC()) == null)
            {
                properties.getOcgs().add(group);
                properties.getDisplayTree().getNodes().getArray().add(group.getCosOC());
            }
        }
    }
}
